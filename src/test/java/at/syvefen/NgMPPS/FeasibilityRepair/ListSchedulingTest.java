package at.syvefen.NgMPPS.FeasibilityRepair;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import at.ngmpps.fjsstt.model.problem.FJSSTTproblem;
import at.ngmpps.fjsstt.model.problem.Solution;
import at.syvefen.NgMPPS.ScheduleCheck;
import at.syvefen.NgMPPS.UI.ConsoleProblemVisualiser;

import java.io.File;

import org.junit.Test;

/** List scheduling turns overlapping schedules into feasible ones and prices them by weighted tardiness. */
public class ListSchedulingTest {

	@Test
	public void repairedScheduleIsFeasibleAndItsTardinessIsTheObjective() {
		// WT3B's travel times differ by direction
		FJSSTTproblem problem = new ConsoleProblemVisualiser().init(new File("resources/Experiments/wt3/WT3B.properties"));
		for (int run = 0; run < 20; run++) {
			// every job from slot 0, operations back to back without travel: overlaps everywhere
			Solution infeasible = Util.createInitialInfeasibleSolutionIfNeeded(problem, null);
			int[][] before = infeasible.clone().getOperationsBeginTimes();
			Solution repaired = new ListScheduling(problem, infeasible).listScheduling();

			ScheduleCheck.assertFeasible(problem, repaired);
			double tardiness = 0;
			for (int j = 0; j < problem.getJobs(); j++) {
				int last = problem.getOperations()[j] - 1;
				int m = repaired.getOperationsMachineAssignments()[j][last];
				int completion = repaired.getOperationsBeginTimes()[j][last] + problem.getProcessTimes()[j][last][m] - 1;
				tardiness += problem.getJobWeights()[j] * Math.max(0, completion - problem.getDueDates()[j]);
			}
			assertEquals(tardiness, repaired.getObjectiveValue(), 0);
			// the repair works on a copy
			assertArrayEquals(before, infeasible.getOperationsBeginTimes());
		}
	}
}
