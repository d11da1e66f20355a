package at.syvefen.NgMPPS.Auction;

import at.ngmpps.fjsstt.model.problem.FJSSTTproblem;
import at.ngmpps.fjsstt.model.problem.Solution;
import at.syvefen.NgMPPS.DualProblem.SubgradientSearch;

/**
 * This approach deals with price discrimination with respect to the demand of jobs for machines/time slots. Can also be seen as "anti
 * congestion" penalty.
 * 
 * The price of a machine/time slot for a job is raised if the job has been allocated to it in the preceding iterations, weighted by powers
 * of the demand factor.
 */
public class DemandDependentDiscrimination extends Auction {

	int mPrecedingIterations;
	// keeps track of the operations allocated in preceding iterations
	int mPreviousAssignments[][][][];
	int mCurrentIteration;
	double mDemandFactor;
	/**
	 * Hides Auction.mSearch; the forwarded visualiser calls in Auction use the inherited field.
	 */
	SubgradientSearch mSearch;

	public DemandDependentDiscrimination(FJSSTTproblem problem, SubgradientSearch search) {
		// Defaults: two remembered iterations, demand factor 0.2.
		this(problem, search, 2, 0.2);
	}

	public DemandDependentDiscrimination(FJSSTTproblem problem, SubgradientSearch search, int precedingIterations, double demandFactor) {
		super(problem, search);
		mPrecedingIterations = precedingIterations;
		mDemandFactor = demandFactor;
		// Ring buffer with one slot per remembered iteration and job; precedingIterations must be
		// at least 1 because slots are chosen modulo it.
		mPreviousAssignments = new int[mProblem.getJobs()][mPrecedingIterations][mProblem.getMachines()][mProblem.getTimeSlots()];
	}

	@Override
	double[][][] priceDiscrimination(double[][] multipliers, int it) {
		double jobSpecificPrices[][][];
		mCurrentIteration = it;
		// mCurrentSolution must be set before this is called.
		Solution newIteration = super.mCurrentSolution;
		int nrJobs = mProblem.getJobs();
		jobSpecificPrices = new double[nrJobs][super.mProblem.getMachines()][super.mProblem.getTimeSlots()];

		// Runs before the pricing loop, so the current iteration's allocation already counts.
		updatePreviousAssignments(newIteration);
		// constant approach: factor = 1 + sum of demandFactor^t over the preceding assignments
		for (int i = 0; i < nrJobs; i++) {
			for (int m = 0; m < mProblem.getMachines(); m++) {
				for (int k = 0; k < mProblem.getTimeSlots(); k++) {
					double factor = 1;

					// Slot (it+t) % n walks from oldest to newest, so with demandFactor below 1
					// older use weighs more. Example: n=2, factor 0.2, slot used in both: 1 + 0.2
					// + 0.04 = 1.24.
					for (int t = 1; t < mPrecedingIterations + 1; t++) {
						factor = factor + Math.pow(mDemandFactor, t)
								* mPreviousAssignments[i][(mCurrentIteration  + t) % mPrecedingIterations][m][k];
					}
					jobSpecificPrices[i][m][k] = multipliers[m][k]*factor;
				}
			}
			mSubproblems[i].setMultipliers(jobSpecificPrices[i]);
		}

		return jobSpecificPrices;
	}

	/**
	 * Updates the previous assignments, which has to be done either before or after adding the corresponding prices to the subproblems
	 */
	int[][][][] updatePreviousAssignments(Solution thisIteration) {

		// Clears only the slot of the current iteration, then marks every slot each operation
		// occupies; beginTime + processTime must not exceed the time-slot count.
		int[][] newMachineAssignments = thisIteration.getOperationsMachineAssignments();
		int[][] newBeginTimes = thisIteration.getOperationsBeginTimes();

		// reset old allocation info
		for (int i = 0; i < mProblem.getJobs(); i++)
			for (int m = 0; m < mProblem.getMachines(); m++)
				for (int k = 0; k < mProblem.getTimeSlots(); k++)
					mPreviousAssignments[i][(mCurrentIteration ) % mPrecedingIterations][m][k] = 0;

		for (int i = 0; i < mProblem.getJobs(); i++)
			for (int j = 0; j < mProblem.getOperations()[i]; j++)
				for (int k = 0; k < mProblem.getProcessTimes()[i][j][newMachineAssignments[i][j]]; k++)
					mPreviousAssignments[i][(mCurrentIteration ) % mPrecedingIterations][newMachineAssignments[i][j]][newBeginTimes[i][j]
							+ k] = 1;

		// Returns the live buffer, not a copy.
		return mPreviousAssignments;
	}

	@Override
	public double getmFactor() {
		return mDemandFactor;
	}

	@Override
	public int getmPreceedingIterations() {
		return mPrecedingIterations;
	}

	/**
	 * The buffer keeps the size given in the constructor, so only values up to that size keep the
	 * indices in range.
	 */
	public void setmPreceedingIterations(int mPrecedingIterations) {
		this.mPrecedingIterations = mPrecedingIterations;
	}

}
