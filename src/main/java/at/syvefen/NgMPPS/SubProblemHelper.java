/*
 * Runs one actor per job of a scheduling problem and relays subproblem work to them. The
 * constructor starts the actor system and the job actors, configure sends each actor its
 * subproblem, updateAndSolve asks every actor to solve with new multipliers and gathers the
 * replies in job order, and shutdown stops the system.
 */
package at.syvefen.NgMPPS;

import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.actor.Props;
import akka.pattern.Patterns;
import akka.util.Timeout;

import at.ngmpps.fjsstt.model.problem.FJSSTTproblem;
import at.ngmpps.fjsstt.model.problem.subproblem.SubproblemSolverConfig;
import at.syvefen.NgMPPS.Actors.Messages.ExperimentManagerJobProtocol;
import at.syvefen.NgMPPS.Actors.Messages.ExperimentManagerJobProtocol.SubProblemSolution;
import at.syvefen.NgMPPS.Actors.NgMPPSExperimentJobActor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import scala.concurrent.Await;
import scala.concurrent.Future;

public class SubProblemHelper {

	private FJSSTTproblem problem;
	private ActorSystem NgMPPSActorSystem;
	/**
	 * Index i holds the actor named "job"+i; the size is fixed by the job count of the problem
	 * given to the constructor, so later calls address exactly these actors.
	 */
	private List<ActorRef> actorList;
	
	public SubProblemHelper(FJSSTTproblem problem)
	{
		this.problem = problem;
		
		NgMPPSActorSystem = ActorSystem.create("ngmpps");
		
		this.actorList = new ArrayList<>();
		
		for(int i = 0 ; i < problem.getJobs() ; i++)
		{
			ActorRef currentJobActor = NgMPPSActorSystem.actorOf(Props.create(NgMPPSExperimentJobActor.class),"job"+i);
			
			actorList.add(currentJobActor);
		}		
	}
	
	
	public void configure(FJSSTTproblem problem)
	{
		this.problem = problem;
		
		for(int i = 0 ; i < actorList.size() ; i++)
		{
			// Sent without a sender and with no reply awaited: actor i gets subproblem i plus a
			// solver config built from the problem's configurations.
			actorList.get(i).tell(new ExperimentManagerJobProtocol.Configure(problem.createSubproblem(i), new SubproblemSolverConfig(problem.getConfigurations())), null);
		}
	}
	
	public List<SubProblemSolution> updateAndSolve(double[][] multipliers)
	{
		Timeout t = new Timeout(10, TimeUnit.HOURS);
		List<SubProblemSolution> solList = new ArrayList<>();
		
		for(int i = 0 ; i < actorList.size() ; i++)
		{
			// Each ask is awaited before the next is sent, so the jobs solve one after another and
			// the total wait can reach 10 hours per actor.
			Future<Object> future = Patterns.ask(actorList.get(i), new ExperimentManagerJobProtocol.UpdateMultipliersAndSolve(multipliers), t);
			
			try {
				// A timeout, or a reply that is not a SubProblemSolution, ends up in the catch
				// below.
				SubProblemSolution sol = (SubProblemSolution) Await.result(future, t.duration());
				solList.add(sol);
			} catch (Exception e) {
				e.printStackTrace();
				// keeps the list position equal to the job index
				solList.add(null);
			} 
		}
		
		return solList;
	}
	
	public void shutdown()
	{
		NgMPPSActorSystem.shutdown();
	}
}
