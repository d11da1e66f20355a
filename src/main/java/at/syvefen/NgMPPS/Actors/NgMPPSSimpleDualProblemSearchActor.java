/*
 * Runs the rounds of a subgradient search over the dual problem by exchanging messages with one
 * actor per job. Job actors register with JobReady, and once as many distinct ids as jobs have
 * registered, each one gets the current multipliers and a StartIteration. Their bids are counted
 * down per round. When the last bid arrives, the search computes bounds, a feasibility repair is
 * requested, and the next round begins until iterations rounds have run. Each repaired schedule
 * updates the search, may be reported to the fjsstt actor as a SolutionReady, and is sent to every
 * job actor.
 */
package at.syvefen.NgMPPS.Actors;

import akka.actor.ActorRef;
import akka.japi.Creator;

import at.ngmpps.fjsstt.model.problem.FJSSTTproblem;
import at.ngmpps.fjsstt.model.problem.subproblem.Bid;
import at.syvefen.NgMPPS.Actors.Messages.FeasibilityProtocol;
import at.syvefen.NgMPPS.Actors.Messages.JobDualProblemSearchProtocol;
import at.syvefen.NgMPPS.Actors.Messages.JobMachineProtocol;
import at.syvefen.NgMPPS.Actors.Messages.MainSolveProtocol;
import at.syvefen.NgMPPS.DualProblem.SimpleSubgradientSearch;
import at.syvefen.NgMPPS.DualProblem.SubgradientSearch;

import java.util.Properties;

public class NgMPPSSimpleDualProblemSearchActor extends NgMPPSDualProblemSearchActor {

	/**
	 * Kept for the whole run: it supplies each round's multipliers and the bounds reported in
	 * SolutionReady.
	 */
	protected SimpleSubgradientSearch search;

	public NgMPPSSimpleDualProblemSearchActor(int problemId, int iterations, int jobs,
			Properties prop, int machines, int timeSlots,
			FJSSTTproblem.Objective objective, int maxOperations, ActorRef FJSSTTActor) {
		super(problemId, iterations, jobs, prop, machines, timeSlots, objective,
				maxOperations, FJSSTTActor);
		search = new SimpleSubgradientSearch(prop, jobs, machines, timeSlots, objective, maxOperations);
	}
	
	@Override
	public SubgradientSearch getSearch() {
		return search;
	}

	@Override
	public void onReceive(Object msg) throws Exception {
		if (msg instanceof JobDualProblemSearchProtocol.JobReady) {
			JobDualProblemSearchProtocol.JobReady job = (JobDualProblemSearchProtocol.JobReady) msg;
			jobActors.put(job.getJobId(), getSender());
			// Keyed by job id, so a repeated JobReady from the same job replaces its entry and
			// does not start the round early.
			if (jobActors.size() == jobs) {
				logger.info("All JobActors are ready; start solving");
				// Counts down the bids still owed this round; reaching 0 closes the round.
				missingSubProblemSolutions = jobs;
				double[][] multipliers = search.getmPositiveMultipliers();
				for (ActorRef jobActor : jobActors.values()) {
					jobActor.tell(new JobDualProblemSearchProtocol.MultiplierUpdate(multipliers), getSelf());
					jobActor.tell(new JobDualProblemSearchProtocol.StartIteration(), getSelf());
				}
			}
		} else if (msg instanceof JobDualProblemSearchProtocol.SubProblemSolved) {
			missingSubProblemSolutions--;
			JobDualProblemSearchProtocol.SubProblemSolved solution = (JobDualProblemSearchProtocol.SubProblemSolved) msg;
			Bid b = solution.getBid();
			bids.add(b);
		
			// The round closes only once every job actor has sent its bid for it.
			if (missingSubProblemSolutions == 0) {
				//SOLVE FOR UB AND LB
				search.postSolve(curIteration, bids);
				
				//FEASIBILITY REPAIR
				callFeasibilityRepair(curIteration);
				
				// curIteration runs from 0 to iterations-1. No new round is sent after the last
				// one, whose repair callFeasibilityRepair has just requested.
				curIteration++;
				// For example, with iterations 3, rounds 0, 1 and 2 run. After round 2,
				// curIteration becomes 3 and no StartIteration is sent.
				if(curIteration<iterations){
					// Bids of the finished round are dropped only after postSolve has used them.
					bids.clear();
					missingSubProblemSolutions = jobActors.size();
					double[][] multipliers = search.getmPositiveMultipliers();
					
					for (ActorRef jobActor : jobActors.values()) {
						jobActor.tell(new JobDualProblemSearchProtocol.MultiplierUpdate(multipliers), getSelf());
						jobActor.tell(new JobDualProblemSearchProtocol.StartIteration(), getSelf());
					}
				}
				
			}
		}else if(msg instanceof FeasibilityProtocol.FeasibilityRepairFinished){
			FeasibilityProtocol.FeasibilityRepairFinished finished = (FeasibilityProtocol.FeasibilityRepairFinished) msg;
			
			boolean betterSol = search.updateSolution(finished.getFeasibleSolution());
			// The repair of the last round (iteration 2 when iterations is 3) is reported with
			// finished set to true, whether or not it improved the bounds.
			if(finished.getFeasibleSolution().getIteration()==iterations-1){
				logger.info("FeasibilityRepairFinished && SolutionReady.finished: MaxLowerBound"+search.getMaxLowerBoundSolution()+ " MinUpperBound"+search.getMinUpperBoundSolution());
				FJSSTTActor.tell(new MainSolveProtocol.SolutionReady(problemId, search.getMaxLowerBoundSolution(), search.getMinUpperBoundSolution(),true), getSelf());
			}else{
				// Earlier rounds are reported only when updateSolution says the repaired schedule
				// improved the solution.
				if(betterSol){
					logger.info("FeasibilityRepairFinished && SolutionReady.better: MaxLowerBound"+search.getMaxLowerBoundSolution()+ " MinUpperBound"+search.getMinUpperBoundSolution());
					FJSSTTActor.tell(new MainSolveProtocol.SolutionReady(problemId, search.getMaxLowerBoundSolution(), search.getMinUpperBoundSolution(),false), getSelf());
				}
			}
			// SEND THE REPAIRED SCHEDULE TO ALL JOB ACTORS
			for(ActorRef jobActor:jobActors.values()){
				// Each job actor gets its own message carrying the begin-time and
				// machine-assignment tables of the repaired schedule.
				JobMachineProtocol.ScheduledJobs sj = new JobMachineProtocol.ScheduledJobs(null,finished.getFeasibleSolution().getOperationsBeginTimes(),finished.getFeasibleSolution().getOperationsMachineAssignments());
				jobActor.tell(sj, getSelf());
			}
		}else {
			unhandled(msg);
		}
	}


	/**
	 * Captures every constructor argument so Props.create can build the actor from this creator.
	 */
	public static final class NgMPPSSimpleDualProblemSearchActorCreator implements Creator<NgMPPSSimpleDualProblemSearchActor> {
		private static final long serialVersionUID = 1L;
		private final int jobs;
		private final Properties prop;
		private final int machines;
		private final int timeSlots;
		private final FJSSTTproblem.Objective objective;
		private final int maxOperations;
		private final ActorRef FJSSTTActor;
		private final int iterations;
		private final int problemId;

		public NgMPPSSimpleDualProblemSearchActorCreator(int problemId, int iterations,int jobs, Properties prop,
				int machines, int timeSlots, FJSSTTproblem.Objective objective,
				int maxOperations, ActorRef FJSSTTActor) {
			this.jobs = jobs;
			this.prop = prop;
			this.machines = machines;
			this.timeSlots = timeSlots;
			this.objective = objective;
			this.maxOperations = maxOperations;
			this.FJSSTTActor = FJSSTTActor;
			this.iterations = iterations;
			this.problemId = problemId;
		}

		@Override
		public NgMPPSSimpleDualProblemSearchActor create() throws Exception {
			return new NgMPPSSimpleDualProblemSearchActor(problemId,iterations,jobs, prop, machines, timeSlots, objective, maxOperations, FJSSTTActor);
		}
	}

}
