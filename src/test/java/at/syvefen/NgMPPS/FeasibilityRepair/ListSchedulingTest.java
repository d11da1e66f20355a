/*
 * Checks ListScheduling's repair of infeasible schedules, first on the wt3 problem and then on a
 * small problem written inline. After each repair ScheduleCheck.assertFeasible must pass, and the
 * objective value must equal one recomputed here from each job's last operation: weighted
 * tardiness in one test and weighted completion time in the other. A last test makes the extended
 * repair move an operation to a free machine, then checks that drawing an operation past the
 * horizon clears the success flag.
 */
package at.syvefen.NgMPPS.FeasibilityRepair;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import at.ngmpps.fjsstt.factory.ProblemParser;
import at.ngmpps.fjsstt.model.problem.FJSSTTproblem;
import at.ngmpps.fjsstt.model.problem.Solution;
import at.syvefen.NgMPPS.ScheduleCheck;
import at.syvefen.NgMPPS.UI.ConsoleProblemVisualiser;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

/** List scheduling turns overlapping schedules into feasible ones and prices them by the problem's objective. */
public class ListSchedulingTest {

	@Test
	public void repairedScheduleIsFeasibleAndItsTardinessIsTheObjective() {
		// WT3B's travel times differ by direction
		FJSSTTproblem problem = new ConsoleProblemVisualiser().init(new File("resources/Experiments/wt3/WT3B.properties"));
		// Repeated on 20 new initial solutions, so a repair that works only by chance is more
		// likely to show.
		for (int run = 0; run < 20; run++) {
			// every job from slot 0, operations back to back without travel: overlaps everywhere
			Solution infeasible = Util.createInitialInfeasibleSolutionIfNeeded(problem, null);
			// A copy of the begin times is taken before the repair to compare against afterwards.
			int[][] before = infeasible.clone().getOperationsBeginTimes();
			Solution repaired = new ListScheduling(problem, infeasible).listScheduling();

			ScheduleCheck.assertFeasible(problem, repaired);
			double tardiness = 0;
			for (int j = 0; j < problem.getJobs(); j++) {
				int last = problem.getOperations()[j] - 1;
				int m = repaired.getOperationsMachineAssignments()[j][last];
				// Completion is the last slot occupied, begin plus time minus one, so 3 slots from
				// slot 4 complete at slot 6.
				int completion = repaired.getOperationsBeginTimes()[j][last] + problem.getProcessTimes()[j][last][m] - 1;
				tardiness += problem.getJobWeights()[j] * Math.max(0, completion - problem.getDueDates()[j]);
			}
			assertEquals(tardiness, repaired.getObjectiveValue(), 0);
			// the repair works on a copy
			assertArrayEquals(before, infeasible.getOperationsBeginTimes());
		}
	}

	@Test
	public void underCompletionTimeTheWeightedCompletionTimesAreTheObjective() throws Exception {
		String wt3 = "resources/Experiments/wt3/";
		// The objective line is appended last, so it overrides any Objective key that WT3B sets
		// earlier.
		FJSSTTproblem problem = ProblemParser.parseStrings(new String(Files.readAllBytes(Paths.get(wt3 + "WT3.fjs")), "UTF-8"),
				new String(Files.readAllBytes(Paths.get(wt3 + "WT3B.properties")), "UTF-8") + "Problem.Objective = COMPLETION_TIME\n",
				new String(Files.readAllBytes(Paths.get(wt3 + "WT3B.transport")), "UTF-8"));
		Solution repaired = new ListScheduling(problem, Util.createInitialInfeasibleSolutionIfNeeded(problem, null)).listScheduling();
		ScheduleCheck.assertFeasible(problem, repaired);
		double completion = 0;
		for (int j = 0; j < problem.getJobs(); j++) {
			int last = problem.getOperations()[j] - 1;
			int m = repaired.getOperationsMachineAssignments()[j][last];
			// Unlike tardiness, nothing is cut at the due date: each weighted completion counts in
			// full.
			completion += problem.getJobWeights()[j] * (repaired.getOperationsBeginTimes()[j][last] + problem.getProcessTimes()[j][last][m] - 1);
		}
		assertEquals(completion, repaired.getObjectiveValue(), 0);
	}

	/** Machine 1 is busy for the whole horizon once job 0 is placed; job 1 may use machine 0 or 1. */
	@Test
	public void extendedSchedulingTakesAMachineWithRoomAndEachOperationOnce() throws Exception {
		// Job 0 has one operation only on machine 2, zero-based 1, lasting all 4 slots. Job 1's
		// single operation may use machine 1 or 2 for 2 slots. Due dates are 4 and 4, and weights
		// are 1 and 1.
		FJSSTTproblem problem = ProblemParser.parseStrings("2 2\n1 1 2 4\n1 2 1 2 2 2\n4 4\n1 1\n",
				"SubgradientSearch.NrTimeSlots = 4\n", null);
		Solution solution = new Solution(0, 2, 4, 2, 1);
		solution.setOperationsMachineAssignments(0, 0, 1);
		// Both jobs are put on machine 1, with job 1 from slot 1, so they overlap.
		solution.setOperationsMachineAssignments(1, 0, 1);
		solution.setOperationsBeginTimes(1, 0, 1);
		ListScheduling scheduling = new ListScheduling(problem, solution);
		Solution repaired = scheduling.listSchedulingExtended();
		ScheduleCheck.assertFeasible(problem, repaired);
		// Machine 1 has no free slot left, so job 1 must be moved to machine 0.
		assertEquals(0, repaired.getOperationsMachineAssignments()[1][0]);

		// an operation past the horizon is reported, not drawn
		scheduling.printJobScheduleMatrix(new int[][] { { 2 }, { 0 } }, new int[][] { { 1 }, { 0 } });
		// Job 0 beginning at slot 2 with 4 slots of processing ends past the 4-slot horizon, which
		// clears the success flag.
		assertFalse(scheduling.ismDidListSchedulingTerminateSuccessfully());
	}
}
