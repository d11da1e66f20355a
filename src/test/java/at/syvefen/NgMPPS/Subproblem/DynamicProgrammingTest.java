/*
 * Checks DynamicProgramming against exhaustive enumeration on a three-operation job, with random
 * multipliers from fixed seeds, under every Objective value. The brute force prices schedules with
 * VNSSubproblemSolution.calcCost and filters them with VNSTest.feasible. The DP price must
 * therefore agree with the VNS pricing and with SubproblemInstance.calcCost, while the timezone
 * test compares it with calcAugmentedCost. A one-operation job is checked the same way against a
 * direct scan of its begin times.
 */
package at.syvefen.NgMPPS.Subproblem;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import at.ngmpps.fjsstt.model.problem.FJSSTTproblem;
import at.ngmpps.fjsstt.model.problem.subproblem.Bid;
import at.ngmpps.fjsstt.model.problem.subproblem.SubproblemInstance;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.junit.Test;

/** The DP optimum is the cheapest of all schedules of tiny instances, priced as every part prices it. */
public class DynamicProgrammingTest {

	/** Job 0: three operations on two machines, travel 1 between them, due at slot 5, weight 2. */
	static SubproblemInstance instance(int timeSlots, FJSSTTproblem.Objective objective, long seed) {
		// Operation 1 may run only on machine 1; operations 0 and 2 may run on either machine.
		Map<Integer, List<Integer>> alt = new HashMap<Integer, List<Integer>>();
		alt.put(0, Arrays.asList(0, 1));
		alt.put(1, Arrays.asList(1));
		alt.put(2, Arrays.asList(0, 1));
		// Operation 1 lists a process time of 0 on machine 0, but machine 0 is never allowed for
		// it, so that value is never used.
		SubproblemInstance instance = new SubproblemInstance(0, 3, 2, timeSlots, alt,
				new int[][] { { 2, 3 }, { 0, 2 }, { 1, 2 } }, new int[][] { { 0, 1 }, { 1, 0 } }, 5, 2, objective);
		// A fixed seed gives the DP and the brute force the same multipliers; each value is 0,
		// 0.5, 1 or 1.5.
		Random r = new Random(seed);
		double[][] multipliers = new double[2][timeSlots];
		for (double[] row : multipliers)
			for (int t = 0; t < timeSlots; t++)
				row[t] = r.nextInt(4) * 0.5;
		instance.setMultipliers(multipliers);
		return instance;
	}

	/** Cheapest feasible schedule by enumeration: machines and begin times of the three operations. */
	static double bruteForceOptimum(SubproblemInstance in) {
		// Stays infinite when no schedule fits the horizon.
		double best = Double.POSITIVE_INFINITY;
		int[] m = new int[3];
		int[] b = new int[3];
		// There are 2 * 1 * 2 machine choices times slots³ begin times; with 9 slots that is 4 *
		// 729 = 2916 candidates.
		for (int m0 : in.getAltMachines().get(0))
			for (int m1 : in.getAltMachines().get(1))
				for (int m2 : in.getAltMachines().get(2))
					for (int b0 = 0; b0 < in.getTimeSlots(); b0++)
						for (int b1 = 0; b1 < in.getTimeSlots(); b1++)
							for (int b2 = 0; b2 < in.getTimeSlots(); b2++) {
								m[0] = m0; m[1] = m1; m[2] = m2;
								b[0] = b0; b[1] = b1; b[2] = b2;
								// Infeasible candidates are skipped, so only valid schedules set
								// the minimum.
								if (VNSTest.feasible(in, m, b))
									best = Math.min(best, new VNSSubproblemSolution(in, m, b).calcCost(in.getObjective()));
							}
		return best;
	}

	@Test
	public void optimumIsTheCheapestScheduleUnderBothObjectives() {
		for (FJSSTTproblem.Objective objective : FJSSTTproblem.Objective.values())
			for (long seed = 0; seed < 5; seed++) {
				SubproblemInstance in = instance(9, objective, seed);
				Bid bid = new DynamicProgramming(in).solve();
				assertEquals(bruteForceOptimum(in), bid.getPrice(), 1e-9);
				assertEquals(true, VNSTest.feasible(in, bid.getMachineAssignments(), bid.getBeginTimes()));
				// The price the DP reports must equal the instance's own pricing of the bid.
				assertEquals(bid.getPrice(), in.calcCost(objective, bid, in.getMultipliers()), 1e-9);
				// Each operation occupies as many slots as its process time; for example, machines
				// 1, 1, 1 give 3 + 2 + 2 = 7 occupied slots.
				int slots = 0;
				for (int op = 0; op < 3; op++)
					slots += in.getProcessTimes()[op][bid.getMachineAssignments()[op]];
				assertEquals(slots, bid.getOccupiedTimeSlots().size());

				// a job of one operation, on machine 1 only
				SubproblemInstance one = new SubproblemInstance(1, 1, 2, 9, Collections.singletonMap(0, Arrays.asList(1)),
						new int[][] { { 0, 3 } }, in.getTravelTimes(), 5, 2, objective);
				one.setMultipliers(in.getMultipliers());
				double best = Double.POSITIVE_INFINITY;
				// The operation takes 3 slots on machine 1, so its begin time runs from 0 to 6:
				// seven candidates in 9 slots.
				for (int b = 0; b + 3 <= 9; b++)
					best = Math.min(best, new VNSSubproblemSolution(one, new int[] { 1 }, new int[] { b }).calcCost(objective));
				bid = new DynamicProgramming(one).solve();
				assertEquals(best, bid.getPrice(), 1e-9);
				// Machine 1 is the only alternative, so the bid must use it.
				assertArrayEquals(new int[] { 1 }, bid.getMachineAssignments());
				assertEquals(best, one.calcCost(objective, bid, one.getMultipliers()), 1e-9);
			}
	}

	@Test
	public void timezonePenaltyIsTheAugmentedCost() {
		SubproblemInstance in = instance(9, FJSSTTproblem.Objective.TARDINESS, 3);
		// With a timezone factor and length set, the DP price must include their penalty, so it is
		// compared with the augmented cost, not the plain cost.
		in.setTimezoneFactor(0.5);
		in.setTimezoneLength(2);
		Bid bid = new DynamicProgramming(in).solve();
		assertEquals(bid.getPrice(), in.calcAugmentedCost(in.getObjective(), bid, in.getMultipliers()), 1e-9);
	}
}
