/*
 * Spreads the subproblems of one FJSSTT problem over Akka actors, one NgMPPSExperimentJobActor per
 * job, and gathers their solutions. The constructor builds the actor system and the actors. One of
 * the configure methods must then send each actor its subproblem and solver settings before
 * updateAndSolve asks every actor to solve with the given multipliers. Finally shutdown stops the
 * actors and the system. Index i in actorList is the job index throughout.
 */
package at.syvefen.NgMPPS.Util;

import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.actor.PoisonPill;
import akka.actor.Props;
import akka.pattern.Patterns;
import akka.util.Timeout;

import at.ngmpps.fjsstt.model.problem.FJSSTTproblem;
import at.ngmpps.fjsstt.model.problem.subproblem.SubproblemSolverConfig;
import at.ngmpps.fjsstt.model.problem.subproblem.SubproblemSolverType;
import at.syvefen.NgMPPS.Actors.Messages.ExperimentManagerJobProtocol;
import at.syvefen.NgMPPS.Actors.NgMPPSExperimentJobActor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import scala.concurrent.Await;
import scala.concurrent.Future;

/**
 * Simple helper class that hands the subproblems of a problem to one job actor each
 * and collects their solutions
 *
 */
public class SubProblemHelper {
  private ActorSystem NgMPPSActorSystem;
  private List<ActorRef> actorList;
  private FJSSTTproblem problem;

  public SubProblemHelper(FJSSTTproblem problem) {
    this.problem = problem;

    //creates actor system and one NgMPPSExperimentJobActor per job
    NgMPPSActorSystem = ActorSystem.create("ngmpps");

    actorList = new ArrayList<>();
    for (int i = 0; i < problem.getJobs(); i++) {
      // Actor names "job"+i are unique within this system, and the number of actors is fixed here
      // by the job count of the constructor's problem.
      actorList.add(NgMPPSActorSystem.actorOf(Props.create(NgMPPSExperimentJobActor.class), "job" + i));
    }
  }

  public void configure(FJSSTTproblem problem) {
    this.problem = problem;
    // The loop runs over the actors created in the constructor, so the new problem needs at least
    // that many jobs for createSubproblem(i). With a null sender, any reply goes to dead letters.
    for (int i = 0; i < actorList.size(); i++) {
      // No solver type is passed here, unlike the two methods below.
      actorList.get(i).tell(new ExperimentManagerJobProtocol.Configure(problem.createSubproblem(i), new SubproblemSolverConfig(problem.getConfigurations())), null);
    }
  }

  public void configureVNSsubproblemSolver(FJSSTTproblem problem) {
    this.problem = problem;
    for (int i = 0; i < actorList.size(); i++) {
      // Same as configure, but it names the variable neighbourhood search solver.
      actorList
          .get(i)
          .tell(new ExperimentManagerJobProtocol.Configure(problem.createSubproblem(i), new SubproblemSolverConfig(
              SubproblemSolverType.VariableNeighbourhoodSearch, problem.getConfigurations())), null);
    }
  }

  public void configureDPsubproblemSolver(FJSSTTproblem problem) {
    this.problem = problem;
    for (int i = 0; i < actorList.size(); i++) {
      // Same as configure, but it names the dynamic programming solver.
      actorList.get(i).tell(
          new ExperimentManagerJobProtocol.Configure(problem.createSubproblem(i), new SubproblemSolverConfig(SubproblemSolverType.DynamicProgramming,
              problem.getConfigurations())), null);
    }
  }

  /**
   * Asks the actors one after another and waits for each answer, so subproblems are solved
   * sequentially, each within 10 hours. A failed or timed-out job is printed and stands as null,
   * so list position always matches job index.
   */
  public List<ExperimentManagerJobProtocol.SubProblemSolution> updateAndSolve(double[][] multipliers) {
    Timeout t = new Timeout(10, TimeUnit.HOURS);
    List<ExperimentManagerJobProtocol.SubProblemSolution> solList = new ArrayList<ExperimentManagerJobProtocol.SubProblemSolution>();
    for (int i = 0; i < actorList.size(); i++) {
      // Every actor receives the same multipliers array.
      Future<Object> future = Patterns.ask(actorList.get(i), new ExperimentManagerJobProtocol.UpdateMultipliersAndSolve(multipliers), t);
      try {
        // If an actor replies with another message type the cast throws, and the catch below
        // records that job as null as well.
        ExperimentManagerJobProtocol.SubProblemSolution sol = (ExperimentManagerJobProtocol.SubProblemSolution) Await.result(future, t.duration());
        solList.add(sol);
      } catch (Exception e) {
        e.printStackTrace();
        solList.add(null);
      }
    }
    return solList;
  }

  public void shutdown() {

    for (ActorRef actor : actorList) {
      // A PoisonPill is queued behind the messages already sent, so each actor handles those
      // before it stops.
      actor.tell(PoisonPill.getInstance(), ActorRef.noSender());
    }

    NgMPPSActorSystem.shutdown();
  }

}
