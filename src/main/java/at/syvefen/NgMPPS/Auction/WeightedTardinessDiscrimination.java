/*
 * Scales each machine-slot multiplier per job by a normalized ratio of due date to weight, so jobs
 * with a late due date relative to their weight see higher prices.
 */
package at.syvefen.NgMPPS.Auction;

import at.ngmpps.fjsstt.model.problem.FJSSTTproblem;
import at.syvefen.NgMPPS.DualProblem.SubgradientSearch;

public class WeightedTardinessDiscrimination extends Auction {

	public double mScalingFactor;

	public WeightedTardinessDiscrimination(FJSSTTproblem problem, SubgradientSearch search) {
		super(problem, search);
		mScalingFactor = 0.535;
	}

	public WeightedTardinessDiscrimination(FJSSTTproblem problem, SubgradientSearch search, double factor) {
		super(problem, search);
		mScalingFactor = factor;
	}

	@Override
	double[][][] priceDiscrimination(double[][] mMultipliers, int it) {

		int nrJobs = mProblem.getJobs();
		// Starts at 0, so only positive ratios can become the normalizing maximum.
		double largestWeight = 0;
		double jobSpecificPrices[][][];
		jobSpecificPrices = new double[nrJobs][mProblem.getMachines()][mProblem.getTimeSlots()];
		double jobPriority[] = new double[nrJobs];

		// compute the division due date/weight
		for (int i = 0; i < nrJobs; i++) {
			jobPriority[i] = mProblem.getDueDates()[i] / mProblem.getJobWeights()[i];
			if (jobPriority[i] > largestWeight)
				largestWeight = jobPriority[i];
		}
		// normalize
		for (int i = 0; i < nrJobs; i++) {
			jobPriority[i] = jobPriority[i] / largestWeight;
		}

		for (int i = 0; i < nrJobs; i++) {
			for (int m = 0; m < mProblem.getMachines(); m++) {
				for (int k = 0; k < mProblem.getTimeSlots(); k++) {
					// The price is the multiplier times (1 + priority × scaling); e.g. due dates
					// 10 and 20 with weights 2 and 1 give ratios 5 and 20 and priorities 0.25 and
					// 1, so with scaling 0.535 a multiplier of 4 becomes 4.535 and 6.14.
					jobSpecificPrices[i][m][k] = mMultipliers[m][k] + mMultipliers[m][k] * jobPriority[i] * mScalingFactor;
				}
			}
			mSubproblems[i].setMultipliers(jobSpecificPrices[i]);
		}

		return jobSpecificPrices;
	}

	@Override
	public double getmFactor() {
		return mScalingFactor;
	}

	@Override
	public int getmPreceedingIterations() {
		return 0;
	}

}
