package at.syvefen.NgMPPS;

import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.actor.PoisonPill;
import akka.actor.Props;
import akka.pattern.Patterns;
import akka.util.Timeout;

import at.ngmpps.fjsstt.model.problem.FJSSTTproblem;
import at.syvefen.NgMPPS.Actors.Messages.JobMachineProtocol;
import at.syvefen.NgMPPS.Actors.Messages.MainSolveProtocol;
import at.syvefen.NgMPPS.Actors.NgMPPSMainActor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import scala.concurrent.Await;
import scala.concurrent.Future;

/**
 * Static registry that runs at most one main actor per problem ID in a shared actor system, and
 * keeps solutions after their actor is gone.
 */
public class ActorHelper {
	private static ActorSystem NgMPPSActorSystem = null;
	/**
	 * Entries leave this map when a solution is finished, on shutdown(problemId), when an ask
	 * to the actor fails, and all of them when the actor system shuts down.
	 */
	private static Map<Integer, ActorRef> mainActors = new ConcurrentHashMap<Integer, ActorRef>();
	/**
	 * Keeps finished results after their main actor is removed, so getCurrentSolution can still
	 * answer; emptied only by clearFinishedSolutions.
	 */
	private static Map<Integer, MainSolveProtocol.SolutionReady> finishedSolutions = new ConcurrentHashMap<Integer, MainSolveProtocol.SolutionReady>();
	
	// true wenn die Main Actors automatisch beendet werden wenn ein Result fertig ist.
	private static boolean shutDownMainActorWhenFinished = true;
	
	public synchronized static void startActorSystem(){
		// Also recreates the system after shutdownAgentSystem, which sets the field to null.
		if(NgMPPSActorSystem == null || NgMPPSActorSystem.isTerminated())
			NgMPPSActorSystem = ActorSystem.create("ngmpps");
	}
	
	public synchronized static void startActorSystem(boolean shutSystemDownWhenFinished){
		// The flag is static, so it applies to every problem, including ones already running.
		shutDownMainActorWhenFinished = shutSystemDownWhenFinished;
		startActorSystem();
	}	
	
	
	/**
	 * Stops all main actors and shuts the AgentSystem down if it is still up
	 * 
	 * @throws Throwable
	 */
	protected synchronized static void shutdownAgentSystem() throws Throwable {
		if(NgMPPSActorSystem != null && !NgMPPSActorSystem.isTerminated()) {
		   for( ActorRef main : mainActors.values() ){
			   main.tell(PoisonPill.getInstance() , ActorRef.noSender() );
		   }
		   // their problems can be solved again in the next system
		   mainActors.clear();
		   NgMPPSActorSystem.shutdown();
		   NgMPPSActorSystem = null;
		}
	}
	
	public static void failMachineActor(final int problemID, final int machineID, final int failTime){
		final ActorRef myMainActor = mainActors.get(problemID);
		if(myMainActor != null){
			final JobMachineProtocol.Failure message = new JobMachineProtocol.Failure(machineID, failTime);
			myMainActor.tell(message, ActorRef.noSender());
		}
	}

	/**
	 * Waits at most 10 s for the running actor; Await.result throws if no reply comes in time.
	 * Falls back to the stored finished solution, and returns null if there is neither.
	 */
	public static MainSolveProtocol.SolutionReady getCurrentSolution(int problemId) throws Exception {
		MainSolveProtocol.SolutionReady sol = null;
		final ActorRef main = mainActors.get(problemId);
		if(main != null){
			final Timeout t = new Timeout(10, TimeUnit.SECONDS);
			final Future<Object> future = Patterns.ask(main, new MainSolveProtocol.GetCurrentSolution(problemId), t);
			sol = (MainSolveProtocol.SolutionReady) Await.result(future, t.duration());
			tryshutdown(problemId, sol);
		}
		if(sol == null && finishedSolutions.containsKey(problemId))
			sol = finishedSolutions.get(problemId);
		return sol;
	}
	
	/**
	 * The ConcurrentHashMap entry set tolerates the removals made inside this loop. Asks run one
	 * after another, so N unresponsive actors can take N × 10 s.
	 */
	public List<MainSolveProtocol.SolutionReady> getRunningSolutions() {
		List<MainSolveProtocol.SolutionReady> result = new ArrayList<MainSolveProtocol.SolutionReady>();
		final Timeout t = new Timeout(10, TimeUnit.SECONDS);
		for(Map.Entry<Integer, ActorRef> entry : mainActors.entrySet()){
			final Integer problem = entry.getKey();
			final Future<Object> future = Patterns.ask(entry.getValue(), new MainSolveProtocol.GetCurrentSolution(problem), t);
			try {
				MainSolveProtocol.SolutionReady sol = (MainSolveProtocol.SolutionReady) Await.result(future, t.duration());
				result.add(sol);
				tryshutdown(problem, sol);
			} catch (Exception e) {
				// Only the registry entry is dropped; no PoisonPill is sent here.
				mainActors.remove(problem);
			}
		}
		return result;
	}

	public List<MainSolveProtocol.SolutionReady> getFinishedSolutions() {
		// A copy, so later puts or clearFinishedSolutions do not change the returned list.
		List<MainSolveProtocol.SolutionReady> result = new ArrayList<MainSolveProtocol.SolutionReady>(finishedSolutions.values());
		return result;
	}

	public void clearFinishedSolutions() {
		finishedSolutions.clear();
	}

	/**
	 * Only finished solutions move from the running map to the finished map. With
	 * shutDownMainActorWhenFinished false, the actor keeps running but can no longer be reached
	 * through this class.
	 */
	protected synchronized static void tryshutdown(int problemId, MainSolveProtocol.SolutionReady sol){
		if(sol!= null && sol.isFinished()){
			ActorRef main = mainActors.remove(problemId);
			finishedSolutions.put( problemId, sol );
			if( shutDownMainActorWhenFinished && main != null)
				main.tell(PoisonPill.getInstance() , ActorRef.noSender() );
		}
	}
	
	public static void shutdown(int problemId){
		ActorRef main = mainActors.remove(problemId);
		if(main != null)
			main.tell(PoisonPill.getInstance() , ActorRef.noSender() );		
	}
	
	public MainSolveProtocol.SolutionReadyUI getCurrentSolutionFiles(int problemId) throws Exception {
		MainSolveProtocol.SolutionReadyUI sol = null;
		final ActorRef main = mainActors.get(problemId);
		if(main != null){
			Timeout t = new Timeout(10, TimeUnit.SECONDS);
			Future<Object> future = Patterns.ask(main, new MainSolveProtocol.GetCurrentSolutionUI(problemId), t);
			sol = (MainSolveProtocol.SolutionReadyUI) Await.result(future, t.duration());
			// getCurrentSolution is called only for its tryshutdown side effect, which costs a
			// second ask. This method returns null when no actor is registered, even if a finished
			// solution is stored.
			if(sol.isFinished())
				getCurrentSolution(problemId);//force cleanup
		}
		return sol;
	}
	
	/**
	 * Main entry to use this ActorSystem. distributes the computation over various Actors
	 * 
	 * @param problem
	 * @param config
	 * @param iterations
	 * @param waitForEndResult
	 * @param keeprunning
	 * @return SolutionReady
	 * @throws Exception
	 */
	public synchronized static MainSolveProtocol.SolutionReady solve(FJSSTTproblem problem, Properties config, int iterations, boolean waitForEndResult, boolean keeprunning) throws Exception {
		MainSolveProtocol.SolutionReady sol = null;
		// A repeated call for the same problem ID starts nothing new and returns the current state
		// of the existing run.
		if( !mainActors.containsKey(problem.getProblemId()) ){

			startActorSystem();
			// actorOf rejects duplicate names. The map size alone can repeat after removals, so
			// the timestamp is added.
			ActorRef main = NgMPPSActorSystem.actorOf(
					Props.create(new NgMPPSMainActor.NgMPPSMainActorCreator(waitForEndResult)),
					"NgMPPSMainActor-Nr."+mainActors.size()+"-"+System.currentTimeMillis());
			mainActors.put(problem.getProblemId(), main);

			// The class lock is held for the whole wait, up to 10 hours. Other synchronized calls,
			// such as tryshutdown from getCurrentSolution, block until this solve returns.
			Timeout t = new Timeout(10, TimeUnit.HOURS);
			// "ask" an einen actor umwandeln.
			Future<Object> future = Patterns.ask(main, new MainSolveProtocol.Solve( problem, config, iterations), t);
			sol = (MainSolveProtocol.SolutionReady) Await.result(future, t.duration());
		}
		else
		{
			//In diesem Fall wurde vor kurzem schon mal das selbe problem rechnen gestartet
			sol = getCurrentSolution(problem.getProblemId());
		}
		
		// With keeprunning, the actor stays registered even when its solution is finished.
		if(!keeprunning)
			tryshutdown(problem.getProblemId(), sol);
		
		return sol;
	}

}
