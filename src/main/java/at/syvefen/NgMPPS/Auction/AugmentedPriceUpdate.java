/*
 * Gives every job the same prices, an unmodified copy of the multipliers, and leaves any
 * augmentation to the subproblems, which receive a timezone factor and length only when the
 * four-argument constructor is used.
 */
package at.syvefen.NgMPPS.Auction;

import at.ngmpps.fjsstt.model.problem.FJSSTTproblem;
import at.ngmpps.fjsstt.model.problem.subproblem.SubproblemInstance;
import at.syvefen.NgMPPS.DualProblem.SubgradientSearch;

public class AugmentedPriceUpdate extends Auction {

	int mTimezoneLength;
	double mFactor;

	/**
	 * Sets factor and length to 1 in the fields only; unlike the other constructor, it does not
	 * pass them to the subproblems.
	 */
	public AugmentedPriceUpdate(FJSSTTproblem problem, SubgradientSearch search) {
		super(problem, search);
		mTimezoneLength = 1;
		mFactor = 1;
	}

	public AugmentedPriceUpdate(FJSSTTproblem problem, SubgradientSearch search, double factor, int timezoneLength) {
		super(problem, search);
		mTimezoneLength = timezoneLength;
		mFactor = factor;
		// The superclass constructor has made one subproblem per job.
		for (SubproblemInstance subproblem : mSubproblems) {
			subproblem.setTimezoneFactor(mFactor);
			subproblem.setTimezoneLength(mTimezoneLength);
		}
	}

	@Override
	double[][][] priceDiscrimination(double mMultipliers[][], int it) {
		double jobSpecificPrices[][][];

		int nrJobs = mProblem.getJobs();
		jobSpecificPrices = new double[nrJobs][mProblem.getMachines()][mProblem.getTimeSlots()];

		// every job gets its own copy of the multipliers
		for (int i = 0; i < nrJobs; i++) {
			for (int m = 0; m < mProblem.getMachines(); m++) {
				// Row-wise copying gives each job its own arrays, so a multiplier of 3.0 at
				// machine 0, slot 2 becomes 3.0 in every job's matrix without sharing rows with
				// mMultipliers.
				System.arraycopy(mMultipliers[m], 0, jobSpecificPrices[i][m], 0, mProblem.getTimeSlots());
			}
			mSubproblems[i].setMultipliers(jobSpecificPrices[i]);
		}

		return jobSpecificPrices;
	}

	@Override
	public double getmFactor() {
		return mFactor;
	}

	@Override
	public int getmPreceedingIterations() {
		return mTimezoneLength;
	}

}
