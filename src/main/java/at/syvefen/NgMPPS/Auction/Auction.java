/*
 * Base for auction variants that turn one machine-by-time-slot multiplier matrix into per-job
 * price matrices for a subgradient search. The constructor that takes a problem and a search sizes
 * the multiplier, previous-multiplier and slot-price arrays from the problem. It also builds one
 * subproblem per job and copies the feasibility-repair interval from the search. Each subclass
 * implements priceDiscrimination, which returns a jobs-by-machines-by-slots array and hands each
 * job's slice to that job's subproblem. The four visualiser calls forward to the
 * SubgradientSearch, so the search must be set before any of them is used.
 */
package at.syvefen.NgMPPS.Auction;

import at.ngmpps.fjsstt.model.problem.FJSSTTproblem;
import at.ngmpps.fjsstt.model.problem.Solution;
import at.ngmpps.fjsstt.model.problem.subproblem.SubproblemInstance;
import at.syvefen.NgMPPS.DualProblem.SubgradientSearch;
import at.syvefen.NgMPPS.UI.SolutionVisualiser;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;

public abstract class Auction implements SolutionVisualiser {

	// TODO Change to enum?
	public static final String AUCTION_TYPE_KEY = "Auction.AuctionType";
	public static final String AUCTION_TYPE_AUGMENTED_PRICE = "AugmentedPrice";
	public static final String AUCTION_TYPE_DEMAND_DEPENDENT = "DemandDependent";
	public static final String AUCTION_TYPE_WEIGHTED_TARDINESS = "WeightedTardiness";

	public static final String AUCTION_PARAMETER_1 = "Auction.Parameter.1";
	public static final String AUCTION_PARAMETER_2 = "Auction.Parameter.2";

	// referenced by subclasses
	FJSSTTproblem mProblem;
	SubproblemInstance[] mSubproblems;
	SubgradientSearch mSearch;
	int[][] mSubgradients;
	int mIterations;
	int mIterationsUntilFeasibilityRepair;
	double[][] mMultipliers;
	double[][] mPreviousMultipliers;
	double[][][] mSlotPrices;
	double mCurrentObjectiveValue;

	Solution mSolution;
	Solution mCurrentSolution;

	double mBestTardiness;

	FileWriter mOutput;
	PrintWriter mPrintWriter;

	public Auction(File propertiesFile) {
		this.init(propertiesFile);
	}

	public Auction(FJSSTTproblem problem, SubgradientSearch search) {
		mSearch = search;
		mProblem = problem;
		// Starting at negative infinity means the first real objective value compares as higher.
		mSolution = new Solution(Double.NEGATIVE_INFINITY, mProblem.getMachines(), mProblem.getTimeSlots(),
				mProblem.getJobs(), mProblem.getMaxOperations());
		mMultipliers = new double[mProblem.getMachines()][mProblem.getTimeSlots()];
		mPreviousMultipliers = new double[mProblem.getMachines()][mProblem.getTimeSlots()];
		mSlotPrices = new double[mProblem.getJobs()][mProblem.getMachines()][mProblem.getTimeSlots()];
		// one subproblem per job, which receives that job's prices
		mSubproblems = new SubproblemInstance[mProblem.getJobs()];
		for (int i = 0; i < mSubproblems.length; i++)
			mSubproblems[i] = mProblem.createSubproblem(i);
		// The repair interval is read once from the search's list-scheduling setting, so it is
		// fixed at construction and does not follow later changes on the search.
		mIterationsUntilFeasibilityRepair = search.getmIterationsUntilListScheduling();
	}

	@Override
	public FJSSTTproblem init(File propertiesFile) {
		return mProblem;
	}

	public Solution solve(int iterations) {
		return mSolution;
	}

	/**
	 * Receives the current multipliers and the iteration number; each shown subclass allocates a
	 * fresh jobs-by-machines-by-slots array rather than reusing mSlotPrices.
	 */
	abstract double[][][] priceDiscrimination(double[][] mMultipliers, int it);

	@Override
	public void showStatus(String status) {
		mSearch.showStatus(status);
	}

	@Override
	public void showMultipliers(double[][] multipliers) {
		mSearch.showMultipliers(multipliers);
	}

	@Override
	public String[][] showMachineAssignments(int[][] machAss, int[][] begTimes, int[][][] durationsJobOpMachine) {
		return mSearch.showMachineAssignments(machAss, begTimes, durationsJobOpMachine);
	}

	@Override
	public void clearMachineAssingments() {
		mSearch.clearMachineAssingments();
	}

	public int getmIterations() {
		return mIterations;
	}

	public void setmIterations(int mIterations) {
		this.mIterations = mIterations;
	}

	public abstract double getmFactor();

	/**
	 * Each subclass returns its own history parameter here: the weighted-tardiness variant returns
	 * 0, and the augmented variant returns its timezone length.
	 */
	public abstract int getmPreceedingIterations();

	public Solution getmSolution() {
		return mSolution;
	}

	public void setmSolution(Solution mSolution) {
		this.mSolution = mSolution;
	}

}
