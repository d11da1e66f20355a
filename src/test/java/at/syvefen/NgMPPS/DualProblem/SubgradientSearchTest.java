/*
 * Tests the subgradient searches on a small case of 2 jobs, 2 machines and 3 time slots, with bids
 * built by hand. From the occupied slots of the bids, the search derives subgradients per machine
 * and slot, their squared norm, the projected multiplier step and the step size. The simple
 * search's alpha halving and upper bound, and the surrogate search's acceptance of cheaper bids
 * and its step rule, are checked against numbers traced by hand.
 */
package at.syvefen.NgMPPS.DualProblem;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import at.ngmpps.fjsstt.model.problem.FJSSTTproblem;
import at.ngmpps.fjsstt.model.problem.Solution;
import at.ngmpps.fjsstt.model.problem.subproblem.Bid;

import java.util.Arrays;

import org.junit.Test;

/** Subgradients, the projected multiplier step, step sizes and their halving, the surrogate criterion. */
public class SubgradientSearchTest {

	static final FJSSTTproblem.Objective TARDINESS = FJSSTTproblem.Objective.TARDINESS;

	/** A bid of one operation per job on the given machine and slots. */
	static Bid bid(int job, double price, int machine, int... slots) {
		// The bid's machine and begin slot come from the first slot, and every listed slot, the
		// first included, is added as occupied; bid(0, 5, 0, 0, 1) holds machine 0 at slots 0 and
		// 1.
		Bid b = new Bid(job, price, new int[] { machine }, new int[] { slots[0] });
		for (int t : slots)
			b.getOccupiedTimeSlots().add(new int[] { machine, t });
		return b;
	}

	@Test
	public void subgradientsAndProjectedMultiplierStep() {
		SimpleSubgradientSearch search = new SimpleSubgradientSearch(10, 2, 3, 2, 2, 3, TARDINESS, 1);
		search.calcSubgradients(new Bid[] { bid(0, 5, 0, 0, 1), bid(1, 7, 0, 1, 2) });
		// capacity one per machine and slot: used slots minus one
		assertArrayEquals(new int[] { 0, 1, 0 }, search.mSubgradients[0]);
		// Machine 0 is used once at slot 0, twice at slot 1 and once at slot 2, giving {0, 1, 0}.
		// Machine 1 is unused and gives -1 everywhere, so the squared norm is 1 + 3 = 4.
		assertArrayEquals(new int[] { -1, -1, -1 }, search.mSubgradients[1]);
		assertEquals(4.0, search.calcSubgradientsQuadraticNorm(), 0);

		search.updateMultipliers(0.5);
		// From zero multipliers, a step of 0.5 gives 0.5 where the subgradient is 1, and the
		// negative entries are cut to 0.
		assertArrayEquals(new double[] { 0, 0.5, 0 }, search.getmPositiveMultipliers()[0], 0);
		// Both jobs now sit on machine 1 at slot 0, so machine 0 gets {-1, -1, -1} and machine 1
		// gets {1, -1, -1}.
		search.calcSubgradients(new Bid[] { bid(0, 5, 1, 0), bid(1, 7, 1, 0) });
		search.updateMultipliers(1.0);
		// max(0, lambda + s * g): 0.5 - 1 is cut to 0, the step before the cut is kept apart
		assertArrayEquals(new double[] { 0, 0, 0 }, search.getmPositiveMultipliers()[0], 0);
		assertArrayEquals(new double[] { 1, 0, 0 }, search.getmPositiveMultipliers()[1], 0);
		assertEquals(-0.5, search.mMultipliersBeforeProjection[0][1], 0);
		assertArrayEquals(new double[] { 0, 0.5, 0 }, search.mPreviousPositiveMultipliers[0], 0);
	}

	@Test
	public void simpleStepSizeAndHalvingWithoutImprovement() {
		SimpleSubgradientSearch search = new SimpleSubgradientSearch(10, 2, 3, 2, 2, 3, TARDINESS, 1);
		Bid[] bids = { bid(0, 1, 0, 0, 1), bid(1, 2, 0, 1, 2) };
		search.calcSubgradients(bids);
		search.calcCurrentObjectiveValue(bids, 0);
		// With zero multipliers, 3 equals the two bid prices 1 + 2.
		assertEquals(3.0, search.getmBestSolution().getObjectiveValue(), 0);
		// alpha * (upper boundary - current value) / ||g||^2
		assertEquals(2 * (10 - 3) / 4.0, search.calcStepsize(), 1e-12);

		// With no improvement since iteration 0, alpha 2 is halved at iterations 3 and 6, that is
		// every third iteration here.
		assertEquals(2.0, search.updateAlpha(2), 0);
		assertEquals(1.0, search.updateAlpha(3), 0);
		assertEquals(1.0, search.updateAlpha(5), 0);
		assertEquals(0.5, search.updateAlpha(6), 0);
		// an improvement restarts the count
		search.calcCurrentObjectiveValue(new Bid[] { bid(0, 4, 0, 0), bid(1, 4, 1, 0) }, 7);
		assertEquals(0.5, search.updateAlpha(9), 0);
		assertEquals(0.25, search.updateAlpha(10), 0);

		search.calcSubgradients(new Bid[] { bid(0, 1, 0, 0, 1, 2), bid(1, 1, 1, 0, 1, 2) });
		// Each machine is held by one job in all 3 slots, so every subgradient and the norm are 0,
		// and calcStepsize returns 0.1 instead of dividing by zero.
		assertEquals(0.1, search.calcStepsize(), 0);
	}

	@Test
	public void surrogateCriterionAcceptsOnlyCheaperBids() {
		SurrogateSubgradientSearch search = new SurrogateSubgradientSearch(true, 0, 1.0, 1, 0.5, 20, 0, 2, 2, 3, TARDINESS, 1);
		Bid b0 = bid(0, 5, 0, 0, 1);
		Bid b1 = bid(1, 7, 0, 1, 2);
		search.initialise(Arrays.asList(b0, b1));
		// The multipliers after initialise are summed for the dual cost checked at the end.
		double[][] lambda = search.getmPositiveMultipliers();
		double sum = 0;
		for (double[] row : lambda)
			for (double l : row)
				sum += l;

		// Job 0 bids 5, the same as its previous bid, and job 1 bids 9, above 7, so nothing is
		// cheaper and the previous bids stay.
		assertFalse(search.firstPostSolvePart(Arrays.asList(bid(0, 5, 1, 0), bid(1, 9, 1, 1)), 1));
		assertSame(b0, search.getmPreviousBids()[0]);
		Bid cheaper = bid(0, 4, 1, 0);
		// Job 0's bid of 4 is below 5 and replaces its previous bid; job 1's 8 is not below 7, so
		// b1 stays.
		assertTrue(search.firstPostSolvePart(Arrays.asList(cheaper, bid(1, 8, 1, 1)), 1));
		assertSame(cheaper, search.getmPreviousBids()[0]);
		assertSame(b1, search.getmPreviousBids()[1]);
		// The dual cost is the previous bids' prices minus the sum of all multipliers.
		assertEquals(4 + 7 - sum, search.calcDualCost(search.getmPreviousBids()), 1e-12);
	}

	@Test
	public void surrogateStepSizeFollowsAlphaAndSubgradientNorms() {
		SurrogateSubgradientSearch search = new SurrogateSubgradientSearch(true, 0, 2.0, 1, 0.5, 20, 0, 2, 2, 3, TARDINESS, 1);
		search.initialise(Arrays.asList(bid(0, 5, 0, 0, 1), bid(1, 7, 0, 1, 2)));
		// alpha_k = 1 - 1/(M k^(1 - 1/k^R))
		assertEquals(0.95, search.updateAlpha(1), 1e-12);
		assertEquals(0.975, search.updateAlpha(4), 1e-12);
		double previousNorm = Math.sqrt(search.calcSubgradientsQuadraticNorm());
		search.calcSubgradients(new Bid[] { bid(0, 5, 0, 0), bid(1, 7, 1, 1) });
		double norm = Math.sqrt(search.calcSubgradientsQuadraticNorm());
		// The step scales 2.0 by the latest alpha and by the previous over the current subgradient
		// norm.
		assertEquals(0.975 * 2.0 * previousNorm / norm, search.calcStepsize(), 1e-12);
	}

	@Test
	public void onlyABetterFeasibleScheduleMovesTheUpperBound() {
		SimpleSubgradientSearch search = new SimpleSubgradientSearch(100, 2, 3, 2, 2, 3, TARDINESS, 1);
		Solution first = new Solution(12, 2, 3, 2, 1);
		assertTrue(search.updateSolution(first));
		// An equal value is not an improvement, so the first solution keeps its place and the
		// bound drops only from 100 to 12.
		assertFalse(search.updateSolution(new Solution(12, 2, 3, 2, 1)));
		assertSame(first, search.getMinUpperBoundSolution());
		assertEquals(12, search.mUpperBoundary, 0);
	}
}
