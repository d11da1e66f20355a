package at.syvefen.NgMPPS.Actors;

import akka.actor.ActorRef;
import akka.actor.Props;
import akka.actor.UntypedActor;
import akka.japi.Creator;

import at.syvefen.NgMPPS.Actors.Messages.JobMachineProtocol;
import at.syvefen.NgMPPS.Actors.Messages.MainSolveProtocol;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Top-level actor. It keeps one waiting client per problem id and the latest SolutionReady per
 * problem id, and passes solve, UI and failure messages on to its children.
 */
public final class NgMPPSMainActor extends UntypedActor {
	//LOGGING
	static final Logger logger = LoggerFactory.getLogger(NgMPPSMainActor.class);
	//CHILDREN
	private ActorRef fjssttactor,resourcemanageractor;
	//WAITINGCLIENTS
	protected Map<Integer, ActorRef> waitingForSolution;	
	//CURRENT SOLUTIONS
	protected Map<Integer,MainSolveProtocol.SolutionReady> currentSolutions;
	//SETTINGS
	private boolean waitForEndResult;
	
	/**
	 * 
	 * @param waitForEndResult if true, waiting clients only get the finished solution
	 */
	public NgMPPSMainActor(boolean waitForEndResult){
		currentSolutions = new ConcurrentHashMap<Integer, MainSolveProtocol.SolutionReady>();
		waitingForSolution = new ConcurrentHashMap<Integer, ActorRef>();
		this.waitForEndResult = waitForEndResult;
	}
	

	@Override
	public void onReceive(Object msg) throws Exception {
		if(msg instanceof MainSolveProtocol.Solve){
			//INIT ALL NEEDED ACTORS
			waitingForSolution.put(((MainSolveProtocol.Solve)msg).getProblem().getProblemId(),getSender());
			// Each Solve gets its own fjsstt actor and its own resource manager, which hands its
			// machines to that fjsstt actor. Akka names them, so a later Solve never reuses a name.
			fjssttactor = getContext().actorOf(Props.create(NgMPPSFJSSTTActor.class));
			resourcemanageractor = getContext().actorOf(Props.create(new NgMPPSResourceManagerActor.NgMPPSResourceManagerActorCreator(fjssttactor)));
			
			// This actor is the sender here, and the resource manager forwards the Solve to fjsstt
			// with that sender, so solutions come back to this actor.
			resourcemanageractor.tell(msg, getSelf());
		}else if(msg instanceof MainSolveProtocol.GetCurrentSolution){
			//IF THERE IS ALREADY A SOLUTION FOR THIS PROBLEMID
			if(currentSolutions.containsKey(((MainSolveProtocol.GetCurrentSolution) msg).getProblemId())){
				// Answered at once from the stored solution even if it is not finished. The client
				// waits only when nothing is stored yet.
				getSender().tell(currentSolutions.get(((MainSolveProtocol.GetCurrentSolution) msg).getProblemId()), getSelf());
			}else{
				waitingForSolution.put(((MainSolveProtocol.GetCurrentSolution) msg).getProblemId(), getSender());
			}
		}else if(msg instanceof MainSolveProtocol.GetCurrentSolutionUI){
			// Sent with the original sender so fjsstt answers the UI client directly. Before the
			// first Solve there is nothing to show.
			if(fjssttactor != null)
				fjssttactor.tell(msg, getSender()); // SEND ALL CURRENT SOLUTIONS FOR USER INTERFACE; 
		}else if(msg instanceof MainSolveProtocol.SolutionReady){
			//SOLUTION WAS UPDATED, SHIP TO CLIENT IF NEEDED!
			MainSolveProtocol.SolutionReady sol = (MainSolveProtocol.SolutionReady) msg;
			// The first solution for an id goes to a waiting client unless waitForEndResult is
			// set. After that, waiting clients are served only by a finished solution, and only
			// when waitForEndResult is set.
			if(!currentSolutions.containsKey(sol.getProblemId())){
				if(waitForEndResult){
					if(sol.isFinished() && waitingForSolution.containsKey(sol.getProblemId())){ // FINISHED == END RESULT
						// remove() takes the waiter and clears it in one step, so each registered
						// client gets at most one reply.
						waitingForSolution.remove(sol.getProblemId()).tell(msg, getSelf());
					}
				}else{
					if(waitingForSolution.containsKey(sol.getProblemId())){
							waitingForSolution.remove(sol.getProblemId()).tell(msg, getSelf());
					}	
				}
				
			}else{	
				if(waitForEndResult){
					if(sol.isFinished() && waitingForSolution.containsKey(sol.getProblemId())){ // FINISHED == END RESULT
						waitingForSolution.remove(sol.getProblemId()).tell(msg, getSelf());
					}
				}
			}
			// Stored after the shipping checks, so the containsKey above still tells whether an
			// earlier solution existed.
			currentSolutions.put(sol.getProblemId(), sol);
			logger.debug("Update Solution for Problem: "+sol.getProblemId()+" minUB:"+sol.getMinUpperBoundSolution()+ " maxLB:"+sol.getMaxLowerBoundSolution());
		}else if(msg instanceof JobMachineProtocol.Failure){
			if(fjssttactor != null)
				fjssttactor.tell(msg, getSelf());
		}else{
			logger.info("unhandled: "+msg);
			unhandled(msg);
		}
	}

	@Override
	public void preStart() throws Exception {
		super.preStart();
		logger.info("preStart: "+getSelf());
	}
	
	@Override
	public void postStop() throws Exception {
		super.postStop();
		logger.warn("postStop: "+getSelf());
	}

	
	
	/**
	 * Usage: final Props props = Props.create(new NgMPPSMainActorCreator(true));	
	 * final ActorRef mainActor = system.actorOf(props,"mainactor");
	 */
	public static final class NgMPPSMainActorCreator implements Creator<NgMPPSMainActor> {
		private static final long serialVersionUID = 1L;

		private final boolean waitForEndResult;
		
		public NgMPPSMainActorCreator(boolean waitForEndResult) {
			this.waitForEndResult = waitForEndResult;
		}

		public NgMPPSMainActor create() throws Exception {
			return new NgMPPSMainActor(waitForEndResult);
		}
	}

}
