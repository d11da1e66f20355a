/*
 * Exercises VNSSubproblemSolver and the Neighbourhoods moves on the small job from
 * DynamicProgrammingTest, with fixed random seeds. The feasible method is the reference check for
 * a valid schedule here and in DynamicProgrammingTest. Seeded random schedules and moves check
 * that every neighbour accepted with error code 0 is either feasible or priced as infinite, and
 * that feasible ones are priced by calcCost. solve is checked against the DP optimum, rescheduling
 * against its kept prefix, offset and change penalty, and solve_increasingShiftDistances on a job
 * with a single machine per operation.
 */
package at.syvefen.NgMPPS.Subproblem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import at.ngmpps.fjsstt.model.problem.FJSSTTproblem;
import at.ngmpps.fjsstt.model.problem.subproblem.Bid;
import at.ngmpps.fjsstt.model.problem.subproblem.SubproblemInstance;
import at.ngmpps.fjsstt.model.problem.subproblem.SubproblemSolverConfig;

import java.io.StringReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;

import org.junit.Test;

/** The VNS moves and solver: no infeasible neighbour passes as a move, and every price is calcCost. */
public class VNSTest {

	/** Alternative machines, inside the horizon, each operation after its predecessor and the travel. */
	static boolean feasible(SubproblemInstance in, int[] machine, int[] begin) {
		// Checks the operations in order and returns false at the first rule that is broken.
		for (int op = 0; op < in.getOperations(); op++) {
			if (!in.getAltMachines().get(op).contains(machine[op]) || begin[op] < 0
					|| begin[op] + in.getProcessTimes()[op][machine[op]] > in.getTimeSlots())
				return false;
			// An operation may start only after its predecessor ends and the travel is done; for
			// example, operation 0 on machine 0 at slot 0 (2 slots) means operation 1 on machine 1
			// starts at 0 + 2 + 1 = 3 or later.
			if (op > 0 && begin[op] < begin[op - 1] + in.getProcessTimes()[op - 1][machine[op - 1]]
					+ in.getTravelTimes()[machine[op - 1]][machine[op]])
				return false;
		}
		return true;
	}

	/**
	 * Only the execution time varies between tests; the other solver settings are fixed values in
	 * the properties text.
	 */
	static SubproblemSolverConfig config(int executionTime) throws Exception {
		Properties p = new Properties();
		p.load(new StringReader("SubproblemSolver.ExecutionIterations = 3\nSubproblemSolver.ExecutionTime = " + executionTime
				+ "\nSubproblemSolver.MaxSlacks = 2\nSubproblemSolver.MaxShakingDistance = 2\nSubproblemSolver.LS_iterations = 10"
				+ "\nSubproblemSolver.MaxShiftDistances = 4\nSubproblemSolver.LS_altMachine_tries = 1"));
		return new SubproblemSolverConfig(p);
	}

	@Test
	public void movesWithErrorCodeZeroAreFeasibleAndPricedByCalcCost() throws Exception {
		// A fixed seed makes the 2000 trials reproducible.
		Random r = new Random(7);
		SubproblemInstance in = DynamicProgrammingTest.instance(20, FJSSTTproblem.Objective.TARDINESS, 1);
		VNSSubproblemSolver solver = new VNSSubproblemSolver(in, config(0));
		for (int trial = 0; trial < 2000; trial++) {
			// Each random start must already be feasible before any move is made from it.
			VNSSubproblemSolution s = solver.createRandomSolution(r.nextInt(4), true);
			assertTrue(feasible(in, s.getMachineAssignments(), s.getBeginningTimesOffsets()));
			int op = r.nextInt(3);
			int distance = r.nextInt(4) + 1;
			// Every move starts from the same s; the two cascades without a distance get their own
			// copy, so whatever they do to their argument leaves s as it was.
			VNSSubproblemSolution[] moves = { Neighbourhoods.shiftOperationLeft(s, op, distance, in),
					Neighbourhoods.shiftOperationRight(s, op, distance, in),
					Neighbourhoods.cascadingLeftShifts(s, op, distance, in),
					Neighbourhoods.cascadingRightShifts(s, op, distance, in),
					Neighbourhoods.selectAlternativeMachineAM1(s, op, in),
					Neighbourhoods.cascadingLeftShifts(new VNSSubproblemSolution(in, s.getMachineAssignments(), s.getBeginningTimesOffsets()), op, in),
					Neighbourhoods.cascadingRightShifts(new VNSSubproblemSolution(in, s.getMachineAssignments(), s.getBeginningTimesOffsets()), op, in),
					solver.shake(r.nextInt(4) + 1, s) };
			for (VNSSubproblemSolution n : moves)
				if (n.getErrorCode() == 0 && n != s) {
					int[] m = n.getMachineAssignments();
					int[] b = n.getBeginningTimesOffsets();
					// a shake may reach past the horizon, which its cost tells
					boolean ok = feasible(in, m, b);
					assertTrue(ok || Double.isInfinite(n.calcCost(in.getObjective())));
					if (ok)
						assertEquals(n.calcCost(in.getObjective()), n.convertToBid().getPrice(), 1e-9);
				}
		}
	}

	@Test
	public void solveGivesAFeasibleBidNoCheaperThanTheDpOptimum() throws Exception {
		// Runs the solver with no execution time and with 5.
		for (int executionTime : new int[] { 0, 5 }) {
			SubproblemInstance in = DynamicProgrammingTest.instance(20, FJSSTTproblem.Objective.TARDINESS, 2);
			Bid bid = new VNSSubproblemSolver(in, config(executionTime)).solve();
			assertTrue(feasible(in, bid.getMachineAssignments(), bid.getBeginTimes()));
			assertEquals(in.calcCost(in.getObjective(), bid, in.getMultipliers()), bid.getPrice(), 1e-9);
			// The DP price is the optimum, so it is a lower bound for any VNS bid.
			assertTrue(bid.getPrice() >= new DynamicProgramming(in).solve().getPrice() - 1e-9);
		}
	}

	@Test
	public void reschedulingKeepsThePrefixStartsAfterTheOffsetAndPricesChanges() throws Exception {
		SubproblemInstance in = DynamicProgrammingTest.instance(30, FJSSTTproblem.Objective.TARDINESS, 4);
		// A feasible schedule: operation 0 on machine 0 at 0 ends at 2, operation 1 on machine 1
		// starts at 2 + 1 = 3 and ends at 5, and operation 2 on machine 1 starts at 6.
		VNSSubproblemSolution fixed = new VNSSubproblemSolution(in, new int[] { 0, 1, 1 }, new int[] { 0, 3, 6 });
		// The asserts below show what these arguments do: offset 12, the first operation kept, and
		// 0.5 charged per slot of change.
		Bid bid = new VNSSubproblemSolver(in, config(0)).solveRescheduling(fixed, 12, 1, 0.5);
		assertEquals(0, bid.getMachineAssignments()[0]);
		assertEquals(0, bid.getBeginTimes()[0]);
		assertTrue(bid.getBeginTimes()[1] >= 12);
		assertTrue(feasible(in, bid.getMachineAssignments(), bid.getBeginTimes()));
		VNSSubproblemSolution result = new VNSSubproblemSolution(in, bid.getMachineAssignments(), bid.getBeginTimes());
		// The change is the distance of operations 1 and 2 from their old begins 3 and 6; begins
		// of 12 and 14 would give 9 + 8 = 17 slots and add 8.5 to the price.
		int change = Math.abs(bid.getBeginTimes()[1] - 3) + Math.abs(bid.getBeginTimes()[2] - 6);
		assertEquals(result.calcCost(in.getObjective()) + 0.5 * change, bid.getPrice(), 1e-9);

		// a random restart whose tail overruns the horizon moves the tail only
		in = DynamicProgrammingTest.instance(12, FJSSTTproblem.Objective.TARDINESS, 4);
		VNSSubproblemSolver solver = new VNSSubproblemSolver(in, config(0));
		for (int trial = 0; trial < 20; trial++) {
			// Restarts that keep one operation of the fixed schedule must leave operation 0 at
			// machine 0 and slot 0, whatever the horizon does to the rest.
			VNSSubproblemSolution restart = solver.createRandomSolution(9, fixed, 1);
			assertEquals(0, restart.getMachineAssignments()[0]);
			assertEquals(0, restart.getBeginningTimesOffsets()[0]);
		}
		// a left shift of the first operation keeps it at or after the offset
		VNSSubproblemSolution late = new VNSSubproblemSolution(in, new int[] { 0, 1, 1 }, new int[] { 7, 10, 13 });
		for (int trial = 0; trial < 20; trial++) {
			VNSSubproblemSolution n = Neighbourhoods.cascadingLeftShifts(
					new VNSSubproblemSolution(in, late.getMachineAssignments(), late.getBeginningTimesOffsets()), 0, in, 5, late, 0.5, 0);
			assertTrue(n.getBeginningTimesOffsets()[0] >= 5);
		}
	}

	@Test
	public void increasingShiftDistancesSolveJobsWithoutAlternativeMachines() throws Exception {
		// Each operation has a single machine, so a schedule can change only by moving its begin
		// times.
		Map<Integer, List<Integer>> alt = new HashMap<Integer, List<Integer>>();
		alt.put(0, Arrays.asList(0));
		alt.put(1, Arrays.asList(1));
		alt.put(2, Arrays.asList(1));
		SubproblemInstance in = new SubproblemInstance(0, 3, 2, 20, alt, new int[][] { { 2, 3 }, { 0, 2 }, { 1, 2 } },
				new int[][] { { 0, 1 }, { 1, 0 } }, 5, 2, FJSSTTproblem.Objective.TARDINESS);
		Bid bid = new VNSSubproblemSolver(in, config(0)).solve_increasingShiftDistances();
		assertTrue(feasible(in, bid.getMachineAssignments(), bid.getBeginTimes()));
	}
}
