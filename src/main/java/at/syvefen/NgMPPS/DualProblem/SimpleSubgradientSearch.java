/*
 * Runs a subgradient search driven once per iteration by postSolve. postSolve orders the bids by
 * job, computes subgradients, evaluates the objective value and keeps the best Solution, may halve
 * the step parameter alpha, and finally updates the multipliers. The step size is alpha times
 * (upper boundary minus current objective) over a squared subgradient norm, taken either over all
 * machines or per machine. Alpha is halved only after exactly the configured number of iterations
 * since the last improvement or halving. A second objective routine takes job-specific price
 * arrays and keeps the larger of two price deductions.
 */
package at.syvefen.NgMPPS.DualProblem;

import at.ngmpps.fjsstt.factory.ProblemParser;
import at.ngmpps.fjsstt.model.problem.FJSSTTproblem;
import at.ngmpps.fjsstt.model.problem.Solution;
import at.ngmpps.fjsstt.model.problem.subproblem.Bid;
import at.syvefen.NgMPPS.Auction.Auction;

import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SimpleSubgradientSearch extends SubgradientSearch {

	final static Logger mLogger = LoggerFactory.getLogger(SimpleSubgradientSearch.class);

	public static final String UPPER_BOUNDARY_KEY = "SimpleSearch.UpperBoundary";
	public static final String ALPHA_KEY = "SimpleSearch.Alpha";
	public static final String ITERATIONS_UNTIL_HALVING_ALPHA_KEY = "SimpleSearch.IterationsUntilHalvingAlpha";
	public static final String ITERATIONS_UNTIL_FEASIBILITY_REPAIR_KEY = "SimpleSearch.IterationsUntilFeasibilityRepair";
	private double mAlpha;
	private int mIterationsUntilHalvingAlpha;
	/**
	 * Iteration of the last improvement or halving; updateAlpha counts from here.
	 */
	private int mLastAlphaUpdate;
	private Auction mAuction;

	public SimpleSubgradientSearch(double upperBoundary, double alpha, int itsUntilHalvingAlpha, int jobs, int machines, int timeSlots,
			FJSSTTproblem.Objective objective, int maxOperations) {
		this(upperBoundary, alpha, itsUntilHalvingAlpha, 0, jobs, machines, timeSlots, objective, maxOperations);
	}

	/**
	 * Uses an upper boundary of -1
	 */
	public SimpleSubgradientSearch(double alpha, int itsUntilHalvingAlpha, int jobs, int machines, int timeSlots,
			FJSSTTproblem.Objective objective, int maxOperations) {
		this(-1, alpha, itsUntilHalvingAlpha, 0, jobs, machines, timeSlots, objective, maxOperations);
	}

	/**
	 * The best-tardiness tracker starts at the upper boundary, and the feasibility-repair count is
	 * stored as the list-scheduling interval that Auction reads back.
	 */
	public SimpleSubgradientSearch(double upperBoundary, double alpha, int itsUntilHalvingAlpha, int itsUntilFeasibilityRepair, int jobs,
			int machines, int timeSlots, FJSSTTproblem.Objective objective, int maxOperations) {
		super(jobs, machines, timeSlots, objective, maxOperations);

		mUpperBoundary = upperBoundary;
		mAlpha = alpha;
		mIterationsUntilHalvingAlpha = itsUntilHalvingAlpha;
		mIterationsUntilListScheduling = itsUntilFeasibilityRepair;
		mLastAlphaUpdate = 0;
		mBestTardiness = mUpperBoundary;
	}

	public SimpleSubgradientSearch(double upperBoundary, double alpha, int itsUntilHalvingAlpha, int itsUntilFeasibilityRepair,
			Auction auction, int jobs, int machines, int timeSlots, FJSSTTproblem.Objective objective, int maxOperations) {
		this(upperBoundary, alpha, itsUntilHalvingAlpha, itsUntilFeasibilityRepair, jobs, machines, timeSlots, objective, maxOperations);
		// Only this constructor sets mAuction; the others leave it null.
		mAuction = auction;
	}

	public SimpleSubgradientSearch(Properties config, int jobs, int machines, int timeSlots, FJSSTTproblem.Objective objective,
			int maxOperations) {
		this(ProblemParser.getPropertyDouble(config, UPPER_BOUNDARY_KEY), ProblemParser.getPropertyDouble(config, ALPHA_KEY), ProblemParser
				.getPropertyInt(config, ITERATIONS_UNTIL_HALVING_ALPHA_KEY), ProblemParser.getPropertyInt(config,
				ITERATIONS_UNTIL_FEASIBILITY_REPAIR_KEY), jobs, machines, timeSlots, objective, maxOperations);

	}

	public double[][] updateMultipliers_V1() {
		// One step size per machine, each computed from that machine's row of subgradients only.
		double[] stepsize = new double[machines];

		for (int m = 0; m < this.machines; m++)
			stepsize[m] = calcStepsize_V1(m);

		return updateMultipliers(stepsize);
	}

	public void postSolve(int it, List<Bid> searchResult) {
		// sort bids according to their jobID
		Bid[] sortedBids = new Bid[searchResult.size()];
		for (Bid b : searchResult) {
			// Places each bid at the index of its job ID, so IDs must run from 0 to size minus 1;
			// a larger ID throws ArrayIndexOutOfBoundsException and a gap leaves a null entry.
			sortedBids[b.getJobID()] = b;
		}

		// STEP 2
		calcSubgradients(sortedBids);

		// STEP 3 - calculate possible better solutions
		calcCurrentObjectiveValue(sortedBids, it);

		// STEP 4
		updateAlpha(it);

		// update multipliers
		calcStepsizeAndUpdateMultipliers();
	}

	/**
	 * In this case mCurrentObjectiveValue = sum of bids - multipliers
	 * 
	 * Also creates mCurrentSolution !
	 * 
	 * @param bids
	 * @param iteration
	 */
	@Override
	public void calcCurrentObjectiveValue(Bid[] bids, int iteration) {

		// STEP 3-1: calculate current objective value by summing up all bids (LP-objective value)
		// and by substracting the multiplier values
		mCurrentObjectiveValue = 0;
		for (Bid bid : bids) {
			mCurrentObjectiveValue += bid.getPrice();
		}
		
		for (int m = 0; m < machines; m++)
			for (int t = 0; t < timeSlots; t++) {
				// Subtracts the positive multipliers held by the base class; e.g. bids summing to
				// 50 and multipliers summing to 12 give 38.
				mCurrentObjectiveValue -= mPositiveMultipliers[m][t];
			}

		mCurrentSolution = new Solution(mCurrentObjectiveValue, machines, timeSlots, jobs, maxOperations, bids, iteration, mSubgradients);

		// Only a strictly higher value counts, so a tie keeps the earlier best solution and its
		// iteration.
		if (mCurrentObjectiveValue > mBestSolution.getObjectiveValue()) {
			// yes => overwrite best solution; TODO: println "improved obj value to" ... or something
			mBestSolution = mCurrentSolution;
			mLastAlphaUpdate = iteration;
		}
	}

	@Override
	public void calcDiscriminationCurrentObjectiveValue(Bid[] bids, int iteration, double[][][] prices) {
		mCurrentObjectiveValue = 0;
		for (Bid bid : bids) {
			mCurrentObjectiveValue += bid.getPrice();
		}
		// Keeps the bid sum before the machine-side deductions so that the second, job-side
		// deduction starts from the same value.
		double mOtherCurrentObjectiveValue = mCurrentObjectiveValue;

		for (int m = 0; m < machines; m++) {
			for (int t = 0; t < timeSlots; t++) {
				// Starting at 0 means negative prices are never deducted; e.g. job prices 3 and 5
				// at one machine-slot deduct 5.
				double priceAtMT = 0;
				for (int i = 0; i < jobs; i++) {
					if (prices[i][m][t] > priceAtMT)
						priceAtMT = prices[i][m][t];
				}
				mCurrentObjectiveValue -= priceAtMT;
			}
		}

		// Job-side variant: for each job and slot, only the price of its most expensive machine is
		// deducted.
		for (int i = 0; i < jobs; i++) {
			for (int t = 0; t < timeSlots; t++) {
				double priceAtMT = 0;
				for (int m = 0; m < machines; m++) {
					if (prices[i][m][t] > priceAtMT)
						priceAtMT = prices[i][m][t];
				}
				mOtherCurrentObjectiveValue -= priceAtMT;
			}
		}

		// we take only the maximum of the two calculations into account
		if (mOtherCurrentObjectiveValue > mCurrentObjectiveValue)
			mCurrentObjectiveValue = mOtherCurrentObjectiveValue;

		mCurrentSolution = new Solution(mCurrentObjectiveValue, machines, timeSlots, jobs, maxOperations, bids, iteration, mSubgradients);

		// Unlike calcCurrentObjectiveValue, a tie also replaces the best solution and restarts the
		// halving count.
		if (mCurrentObjectiveValue >= mBestSolution.getObjectiveValue()) {
			// yes => overwrite best solution
			mBestSolution = mCurrentSolution;
			mLastAlphaUpdate = iteration;
			println("Improved best objective value: " + mBestSolution.getObjectiveValue() + ", iteration " + mBestSolution.getIteration());
		}
	}

	@Override
	public void calcAugmentedCurrentObjectiveValue(Bid[] bids, int iteration, double[][][] prices) {
	}

	@Override
	double calcStepsize() {
		double stepsize = 0;
		// Example: upper boundary 100, current value 80, alpha 2 and squared norm 10 give a step
		// of 4; a current value above the boundary yields a negative step.
		double enumerator = mUpperBoundary - mCurrentObjectiveValue;
		double denominator = 0;

		denominator = calcSubgradientsQuadraticNorm();

		if (denominator > 0)
			stepsize = mAlpha * enumerator / denominator;
		else {
			printlnError("*** error in stepsize calculation, denominator is 0, returning stepsize 0.1 ");
			// A non-positive norm returns a fixed 0.1 instead of dividing.
			return 0.1;
		}
		return stepsize;
	}

	double calcStepsize_V1(int machine) {
		double stepsize = 0;
		double enumerator = mUpperBoundary - mCurrentObjectiveValue;
		double denominator = 0;

		// Sums the squares over this machine's slots only; e.g. subgradients 1, -2 and 0 give 5.
		for (int t = 0; t < timeSlots; t++) {
			// squaring each subgradient
			denominator += mSubgradients[machine][t] * mSubgradients[machine][t];
		}

		if (denominator > 0)
			stepsize = mAlpha * enumerator / denominator;
		else {
			printlnError(("*** error in stepsize calculation, denominator is 0, returning stepsize 0.1 "));
			return 0.1;
		}
		return stepsize;
	}

	/**
	 * If no better solution for mIterationsUntilHalvingAlpha iterations => halve alpha
	 */
	@Override
	public double updateAlpha(int iteration) {
		// Both conditions are needed: the current value must not exceed the best, and the gap
		// since the last update must equal the configured count exactly; with a count of 5 and the
		// last update at iteration 3, iteration 8 halves alpha.
		if (mCurrentObjectiveValue <= mBestSolution.getObjectiveValue()
				&& iteration - mLastAlphaUpdate == mIterationsUntilHalvingAlpha) {
			mAlpha = mAlpha / 2;
			mLastAlphaUpdate = iteration;
		}
		return mAlpha;
	}

	@Override
	public double getmAlpha() {
		return mAlpha;
	}

	public void setmAlpha(double mAlpha) {
		this.mAlpha = mAlpha;
	}

	@Override
	public int getmIterationsUntilHalvingAlpha() {
		return mIterationsUntilHalvingAlpha;
	}

	public void setmIterationsUntilHalvingAlpha(int mIterationsUntilHalvingAlpha) {
		this.mIterationsUntilHalvingAlpha = mIterationsUntilHalvingAlpha;
	}
}
