/*
 * Builds an AugmentedPriceUpdate for the WT3A problem on a surrogate subgradient search and prices
 * a multiplier matrix with one nonzero entry. Each job's subproblem must carry its own job id, the
 * timezone factor 2.0 and length 3 given to the constructor, and the price matrix returned for
 * that job.
 */
package at.syvefen.NgMPPS.Auction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import at.ngmpps.fjsstt.model.problem.FJSSTTproblem;
import at.syvefen.NgMPPS.DualProblem.SurrogateSubgradientSearch;
import at.syvefen.NgMPPS.UI.ConsoleProblemVisualiser;

import java.io.File;

import org.junit.Test;

/** An auction prices one subproblem per job. */
public class AuctionTest {

	@Test
	public void augmentedPricesReachEveryJobsSubproblem() {
		FJSSTTproblem problem = new ConsoleProblemVisualiser().init(new File("resources/Experiments/wt3/WT3A.properties"));
		AugmentedPriceUpdate auction = new AugmentedPriceUpdate(problem, new SurrogateSubgradientSearch(problem.getConfigurations(),
				problem.getJobs(), problem.getMachines(), problem.getTimeSlots(), problem.getObjective(), problem.getMaxOperations()), 2.0, 3);
		// Multipliers are indexed [machine][time slot]; only machine 1 at slot 4 is set.
		double[][] multipliers = new double[problem.getMachines()][problem.getTimeSlots()];
		multipliers[1][4] = 0.5;
		double[][][] prices = auction.priceDiscrimination(multipliers, 0);
		for (int j = 0; j < problem.getJobs(); j++) {
			assertEquals(j, auction.mSubproblems[j].getJobID());
			assertEquals(2.0, auction.mSubproblems[j].getTimezoneFactor(), 0);
			assertEquals(3, auction.mSubproblems[j].getTimezoneLength());
			// The subproblem holds the very array returned for its job, and the single multiplier
			// reaches every job unchanged at [1][4].
			assertSame(prices[j], auction.mSubproblems[j].getMultipliers());
			assertEquals(0.5, prices[j][1][4], 0);
		}
	}
}
