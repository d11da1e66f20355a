/*
 * Shared base for actors that drive the dual-problem subgradient search of an FJSSTT problem. It
 * holds the problem dimensions, a per-job cost array, the bid list, iteration counters and the
 * reference to the coordinating FJSSTT actor. Subclasses supply the SubgradientSearch through
 * getSearch. callFeasibilityRepair reads that search's schedule and solutions and asks the
 * coordinating actor to repair a solution at fixed intervals and on the final iteration. The
 * counters start at zero here and are not changed by the code below.
 */
package at.syvefen.NgMPPS.Actors;

import akka.actor.ActorRef;
import akka.actor.UntypedActor;

import at.ngmpps.fjsstt.model.problem.FJSSTTproblem;
import at.ngmpps.fjsstt.model.problem.Solution;
import at.ngmpps.fjsstt.model.problem.subproblem.Bid;
import at.syvefen.NgMPPS.Actors.Messages.FeasibilityProtocol;
import at.syvefen.NgMPPS.DualProblem.SubgradientSearch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class NgMPPSDualProblemSearchActor extends UntypedActor {

	static final Logger logger = LoggerFactory
			.getLogger(NgMPPSDualProblemSearchActor.class);

	final int jobs;
	final HashMap<Integer, ActorRef> jobActors;
	final Properties prop;
	final int machines;
	final int timeSlots;
	final FJSSTTproblem.Objective objective;
	final int maxOperations;
	final int iterations;
	final ActorRef FJSSTTActor;
	final int problemId;
	final List<Bid> bids;
	double[] costsArr;
	int missingSubProblemSolutions;
	int missingCosts;
	int curIteration;


	
	public NgMPPSDualProblemSearchActor(int problemId, int iterations,
			int jobs, Properties prop, int machines,
			int timeSlots, FJSSTTproblem.Objective objective, int maxOperations,
			ActorRef FJSSTTActor) {
		this.jobs = jobs;
		this.prop = prop;
		this.machines = machines;
		this.timeSlots = timeSlots;
		this.objective = objective;
		this.maxOperations = maxOperations;
		this.jobActors = new HashMap<>();
		this.bids = new ArrayList<>();
		// One cost slot per job, indexed by job number, so a problem with 4 jobs gets slots 0 to
		// 3.
		this.costsArr = new double[jobs];
		this.curIteration = 0;
		this.iterations = iterations;
		this.FJSSTTActor = FJSSTTActor;
		this.problemId = problemId;
	}
	
	/**
	 * Every call below goes through this, so a subclass must return a ready search object before
	 * callFeasibilityRepair runs.
	 */
	public abstract SubgradientSearch getSearch();

	/**
	 * Sends a repair request for the given zero-based iteration when it matches the
	 * list-scheduling interval or is the last iteration. With an interval of 5 and 12 iterations,
	 * requests go out at iterations 4, 9 and 11. An interval of zero or less disables the periodic
	 * case, leaving only the last iteration.
	 */
	void callFeasibilityRepair(int currentIteration) {
		final int mIterationsUntilListScheduling = getSearch()
				.getmIterationsUntilListScheduling();
		if ((mIterationsUntilListScheduling > 0 && ((currentIteration + 1) % mIterationsUntilListScheduling) == 0)
				|| (currentIteration >= iterations - 1)) {
			Solution currentSolution = getSearch().getmCurrentSolution();
			// Prefers the search's current solution and falls back to its best solution when no
			// current one exists; the reply from repair comes back to this actor.
			if (currentSolution != null) {
				this.FJSSTTActor.tell(
						new FeasibilityProtocol.RunFeasibilityRepair(currentSolution, currentIteration), getSelf());
			} else {
				this.FJSSTTActor.tell(
						new FeasibilityProtocol.RunFeasibilityRepair(getSearch()
								.getmBestSolution(), currentIteration), getSelf());
			}

		}

	}
	
	@Override
	public void preStart() throws Exception {
		super.preStart();
		logger.info("preStart: " + getSelf());
	}

	@Override
	public void postStop() throws Exception {
		super.postStop();
		logger.info("postStop: " + getSelf());
	}

}
