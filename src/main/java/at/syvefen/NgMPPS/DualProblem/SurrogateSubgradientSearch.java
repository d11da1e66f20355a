/*
 * Surrogate subgradient search in which only a few jobs are re-optimised per round. A candidate
 * bid is kept only if its price is below that job's stored bid. Call order: initialise with one
 * bid per job, then loop getProblemList, solve those jobs, and call firstPostSolvePart. After
 * that, secondPostSolvePart recomputes the subgradients from the stored bids and moves the
 * multipliers. Each step size is the previous one scaled by alpha and by the ratio of the previous
 * to the current subgradient norm. The dual cost is the sum of the stored bid prices minus the sum
 * of the multipliers.
 */
package at.syvefen.NgMPPS.DualProblem;

import at.ngmpps.fjsstt.factory.ProblemParser;
import at.ngmpps.fjsstt.model.problem.FJSSTTproblem;
import at.ngmpps.fjsstt.model.problem.Solution;
import at.ngmpps.fjsstt.model.problem.subproblem.Bid;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SurrogateSubgradientSearch extends SubgradientSearch {

	public static final String FIXED_INITIAL_STEP_SIZE_KEY = "SurrogateSearch.FixedInitialStepsize";
	public static final String ESTIMATED_OPTIMAL_DUAL_COST_KEY = "SurrogateSearch.EstimatedOptimalDualCost";
	public static final String INITIAL_STEP_SIZE_KEY = "SurrogateSearch.InitialStepsize";
	public static final String NO_SUBPORBLEMS_KEY = "SurrogateSearch.NoSubproblems";
	public static final String R_KEY = "SurrogateSearch.R";
	public static final String M_KEY = "SurrogateSearch.M";
	public static final String ITERATIONS_UNTIL_FEASIBILITY_REPAIR_KEY = "SurrogateSearch.IterationsUntilFeasibilityRepair";
	public static final String NR_RUNS_KEY = "SurrogateSearch.NrRuns";
	
	final static Logger logger = LoggerFactory.getLogger("SurrogateLogger");
	
	/**
	 * Read only when the initial stepsize is not fixed, as the target in the initial stepsize
	 * formula.
	 */
	double mEstimatedOptimalDualCost;
	double mInitialStepsize;
	/**
	 * Number of jobs in each list from getProblemList; the constructor caps it at the job count.
	 */
	int mNoSubproblems;
	private final double mR;
	private final double mM;

	/**
	 * Indexed by job ID; holds the latest accepted bid for each job.
	 */
	private Bid[] mPreviousBids;
	private double mAlpha;
	
	/**
	 * The previous stepsize and squared subgradient norm are the inputs calcStepsize scales from;
	 * it overwrites both on every call.
	 */
	double mPreviousStepsize;
	double mPreviousSubgradients_quadrNorm;
	
	private final boolean mFixedInitialStepsize;
	
	/**
	 * A permutation of job IDs read in windows by getProblemList and rotated after each success.
	 */
	private int[] mSubproblems;
	/**
	 * Window cursor: loopCounter is the last index of the next window, loopEnd the stop bound, and
	 * loopDistance the stride.
	 */
	private int loopCounter;
	private int loopEnd;
	private int loopDistance;
	
	public SurrogateSubgradientSearch(boolean fixedInitialStepsize, double estimatedOptimalDualCost, double initialStepsize,
			int noSubproblems, double R, double M, int itsUntilFeasibilityRepair, 
			int jobs, int machines, int timeSlots, FJSSTTproblem.Objective objective, int maxOperations ) {
		super(jobs, machines, timeSlots, objective, maxOperations);
		
		mFixedInitialStepsize = fixedInitialStepsize;
		mEstimatedOptimalDualCost = estimatedOptimalDualCost;
		mInitialStepsize = initialStepsize;
		mNoSubproblems = noSubproblems;
		if (noSubproblems > this.jobs) {
			logger.error( "Surrogate search: set size of subproblems to be optimised simultaneously is greater than the number of jobs, setting set size equal to the number of jobs" );
			mNoSubproblems = this.jobs;
		}
		mR = R;
		mM = M;
		mIterationsUntilListScheduling = itsUntilFeasibilityRepair;
	}
	
	/**
	 * Reads every tuning value from the properties through ProblemParser under the keys above.
	 */
	public SurrogateSubgradientSearch(Properties config, 
			int jobs, int machines, int timeSlots, FJSSTTproblem.Objective objective, int maxOperations)
	{
		this(ProblemParser.getPropertyBool( config, FIXED_INITIAL_STEP_SIZE_KEY ),
			ProblemParser.getPropertyDouble( config, ESTIMATED_OPTIMAL_DUAL_COST_KEY ), 
			ProblemParser.getPropertyDouble( config, INITIAL_STEP_SIZE_KEY ),
			ProblemParser.getPropertyInt( config, NO_SUBPORBLEMS_KEY ),
			ProblemParser.getPropertyDouble( config, R_KEY),
			ProblemParser.getPropertyDouble( config, M_KEY),
			ProblemParser.getPropertyInt( config, ITERATIONS_UNTIL_FEASIBILITY_REPAIR_KEY),
			jobs, machines, timeSlots, objective, maxOperations);
	}
	
	/**
	 * Returns the solution built in the latest secondPostSolvePart or discrimination estimate, not
	 * a stored best.
	 */
	@Override
	public Solution getMaxLowerBoundSolution() {
		return getmCurrentSolution();
	}
	
	@Override
	public double updateAlpha( int iteration ){
		// p = 1 - 1/k^R and alpha = 1 - 1/(M*k^p). Example with M=10: k=1 gives p=0 and alpha 0.9;
		// with R=0.5, k=4 gives p=0.5 and alpha 0.95. For positive R and M, alpha approaches 1 as
		// k grows.
		double p = 1.0 - 1.0 / Math.pow(iteration, mR);
		mAlpha = 1.0 - 1.0 / (mM * Math.pow(iteration, p));	
		return mAlpha;
	}
	
	/**
	 * Generates a set of jobs to be optimised simultaneously
	 */
	public List<Integer> getProblemList() {
		// Returns mNoSubproblems consecutive entries of mSubproblems, then advances by that
		// stride. Example with 5 jobs and a window of 2: [0,1], then [2,3], then an empty list
		// that resets the cursor; the leftover entry is not returned in that pass. initialise must
		// run first.
		if (loopCounter >= loopEnd) {
			loopCounter = mNoSubproblems - 1;
			loopEnd = mSubproblems.length;
			loopDistance = mNoSubproblems;    
			return new ArrayList<Integer>();
		}    
		
		int firstSubproblem = loopCounter - mNoSubproblems + 1;
		int length = mNoSubproblems;
		
		List<Integer> list = new ArrayList<Integer>();
		for (int sub = firstSubproblem; sub < firstSubproblem + length; sub++) {
			list.add(mSubproblems[sub]);
		} 

		loopCounter += loopDistance;

		return list;
	}

	/**
	 * 
	 * @param searchResult Bids resulting from the local search
	 * @param curIteration current iteration
	 * @return true if the surrogate criterion was fulfilled for at least one problem
	 */
	public boolean firstPostSolvePart(List<Bid> searchResult, int curIteration) {
		List<Bid> successfulBids = new ArrayList<Bid>();
		for (Bid bid : searchResult) {
			double RHS = mPreviousBids[bid.getJobID()].getPrice();
			double LHS = bid.getPrice();
			if (LHS < RHS)
				successfulBids.add(bid);
			logger.debug( "Job " + bid.getJobID());
			logger.debug( "RHS " + RHS );
			logger.debug( "LHS " + LHS );
		}
		
		logger.debug( "--- total RHS: " );
		// Logs the dual cost before any replacement, for comparison with the cost logged after.
		logger.debug( "" + calcDualCost( mPreviousBids) );
		
		if (successfulBids.size() > 0) {
			for (Bid entry : successfulBids) {
				int job = entry.getJobID();
				mPreviousBids[job] = entry;
				
			}

			logger.debug( "surrogate criterion fulfilled" );
			logger.debug( "--- total LHS, new surrogate dual cost: " );
			// Recomputed from all stored bids under the current multipliers, after the accepted
			// bids are swapped in.
			mCurrentObjectiveValue = calcDualCost( mPreviousBids );
			logger.debug( "" + mCurrentObjectiveValue );
			
			//cycle the subproblems
			for (int i = 0; i < mNoSubproblems; i++) {
				int first = mSubproblems[0];
				for (int ii = 0; ii < mSubproblems.length - 1; ii++) {
					mSubproblems[ii] = mSubproblems[ii + 1];
				}
				mSubproblems[mSubproblems.length - 1] = first;
			}
			
			// Restarts the cursor at the first window of the rotated order.
			loopCounter = mNoSubproblems - 1;
			loopEnd = mSubproblems.length;
			loopDistance = mNoSubproblems;
			return true;
		}
		logger.warn( "Iteration " + curIteration + ": Approximate optimisation failed: no subproblem satisfied the surrogate criterion" );
		return false;
	}
	
	/**
	 * Subgradients come from the stored bids, and the solution snapshot captures the multipliers
	 * before they move. Then alpha, the stepsize and the projected update run in order.
	 */
	public void secondPostSolvePart( int it ) {
		super.calcSubgradients( mPreviousBids );
			
		mCurrentSolution = new Solution( mCurrentObjectiveValue, 
				machines, timeSlots, jobs, maxOperations, 
				mPreviousBids, it, mSubgradients, mPositiveMultipliers);

		// Must come before the stepsize, because calcStepsize multiplies by mAlpha.
		updateAlpha(it);
		calcStepsizeAndUpdateMultipliers();
		
		// Since the unprojected multipliers equal the previous ones plus step*g, this distance is
		// the stepsize times the subgradient norm.
		double distance = super
				.calcMultipliersDistance(mPreviousPositiveMultipliers,
						mMultipliersBeforeProjection);
		
		logger.debug( "Multiplier distance: " + distance );
		logger.debug( "Multiplier norm: " + super.calcMultiplierNorm() );
	}
	
	@Override
	@Deprecated
	public void calcCurrentObjectiveValue( Bid[] bids, int iteration ) {
		mCurrentObjectiveValue = 0; 
		for( Bid bid : bids )
			mCurrentObjectiveValue += bid.getPrice();
		
		//now subtract all the lambdas
		for( int m = 0; m < machines; m++ )
			for( int t = 0; t < timeSlots; t++ )
				mCurrentObjectiveValue -= mPositiveMultipliers[m][t];
		
		logger.debug( "" + mCurrentObjectiveValue );
	}
	
	/**
	 * Example: bid prices 5 and 7 with multipliers summing to 3 give 9.
	 */
	public double calcDualCost( Bid[] bids ) {
		double dualCost = 0;
		for( Bid bid : bids )
			dualCost += bid.getPrice();
		
		//now subtract all the lambdas
		for( int m = 0; m < machines; m++ )
			for( int t = 0; t < timeSlots; t++ )
				dualCost -= mPositiveMultipliers[m][t];
		
		return dualCost;
	}

	/*
	 * Estimation of the dual function: the highest price per machine and time slot,
	 * or per job and time slot, is subtracted from the sum of the bids, whichever gives the larger value.
	 */
	@Override
	public void calcDiscriminationCurrentObjectiveValue(Bid[] bids,
			int iteration, double[][][] prices) {
		mCurrentObjectiveValue = 0; 
		for( Bid bid : bids )
			mCurrentObjectiveValue += bid.getPrice();
		
		// Second running total, reduced by the per-job maxima while the first takes the
		// per-machine maxima.
		double mOtherCurrentObjectiveValue = mCurrentObjectiveValue;
		
		for( int m = 0; m < machines; m++ ){
			for( int t = 0; t < timeSlots; t++ ){
				// The maximum starts at 0, so negative prices never reduce the estimate; prices is
				// indexed [job][machine][slot].
				double priceAtMT = 0;
				for( int i = 0; i < jobs; i++ ){
					if( prices[i][m][t] > priceAtMT ){
						priceAtMT = prices[i][m][t];
					}
				}
				mCurrentObjectiveValue -= priceAtMT;
			}
		}
		
		for( int i = 0; i < jobs; i++ ){
			for( int t = 0; t < timeSlots; t++ ){
				double priceAtMT = 0;
				for( int m = 0; m < machines; m++ ){
					if( prices[i][m][t] > priceAtMT ){
						priceAtMT = prices[i][m][t];
					}
				}
				mOtherCurrentObjectiveValue -= priceAtMT;
			}
		}
		
		if( mOtherCurrentObjectiveValue > mCurrentObjectiveValue ){
			mCurrentObjectiveValue = mOtherCurrentObjectiveValue;
		}
		
		// This snapshot gets no multiplier array and takes mSubgradients from the latest
		// calcSubgradients.
		mCurrentSolution = new Solution( mCurrentObjectiveValue, 
				machines, timeSlots, jobs, maxOperations, 
				bids, iteration, mSubgradients);
	}
	
	/**
	 * Changes nothing, so the objective and current solution keep their earlier values.
	 */
	@Override
	public void calcAugmentedCurrentObjectiveValue(Bid[] bids, int iteration, double[][][] prices) {
		// intentionally empty
	}

	
	/**
	 * The bid array is reused when it already has one slot per job, so a job with no bid keeps its
	 * old entry, which is null on a new array. The permutation is reset to identity order.
	 */
	public Bid[] initialise( List<Bid> bids ) {
		if (mPreviousBids == null || mPreviousBids.length != jobs) {
			mPreviousBids = new Bid[jobs];
		}
		mSubproblems = new int[jobs];
		loopCounter = mNoSubproblems - 1;
		loopEnd = mSubproblems.length;
		loopDistance = mNoSubproblems;
		
		for (int i = 0; i < jobs; i++)
			mSubproblems[i] = i;

		for( Bid b : bids )
			mPreviousBids[ b.getJobID() ] = b;
		
		// Uses the multipliers as they stand, all zero after construction.
		mCurrentObjectiveValue = calcDualCost( mPreviousBids );
		
		if( mIterationsUntilListScheduling > 0 ){
			//TODO: implement listscheduling
		}
		
		calcSubgradients( mPreviousBids );
		
		mPreviousSubgradients_quadrNorm = calcSubgradientsQuadraticNorm();
		
		double stepsize;
		// Otherwise a Polyak-style step: estimate 100, current 80 and squared norm 40 give 0.5.
		if (mFixedInitialStepsize)
			stepsize = mInitialStepsize;
		else
			stepsize = (mEstimatedOptimalDualCost - mCurrentObjectiveValue) / mPreviousSubgradients_quadrNorm;

		mPreviousStepsize = stepsize;

		updateMultipliers(stepsize);
		
		return mPreviousBids;
	}
	
	/**
	 * s_k = alpha*s_(k-1)*||g_(k-1)||/||g_k||. Example: alpha 0.9, previous step 0.5, previous
	 * norm 4 and current norm 2 give 0.9. A zero current norm falls back to alpha times the
	 * previous step.
	 */
	@Override
	double calcStepsize() {
		double stepsize = 0.0;

		double previousSubgradients_norm = Math.sqrt(mPreviousSubgradients_quadrNorm);
		
		double subgradients_quadrNorm = calcSubgradientsQuadraticNorm();
		double subgradients_norm = Math.sqrt(subgradients_quadrNorm);

		if (subgradients_norm != 0) {
			stepsize = mAlpha * mPreviousStepsize * previousSubgradients_norm	/ subgradients_norm;
		} else
		{
			logger.warn("New subgradient norm is 0 (i.e. we found a feasible solution). Using subgradient norm from previous iteration for stepsize calculation.");
			stepsize = mAlpha * mPreviousStepsize;
		}

		mPreviousSubgradients_quadrNorm = subgradients_quadrNorm;
		mPreviousStepsize = stepsize;
		return stepsize;
	}

	public double getmEstimatedOptimalDualCost() {
		return mEstimatedOptimalDualCost;
	}

	public void setmEstimatedOptimalDualCost(double mEstimatedOptimalDualCost) {
		this.mEstimatedOptimalDualCost = mEstimatedOptimalDualCost;
	}
	
	@Override
	public double getmAlpha() {
		return mAlpha;
	}

	public Bid[] getmPreviousBids() {
		return mPreviousBids;
	}
	
	/**
	 * Overwrites prices in place on the stored bids by job position, so the array must not be
	 * longer than jobs.
	 */
	public void updatePrices( double[] prices ){
		for( int i = 0; i < prices.length; i++ ){
			mPreviousBids[i].setPrice(prices[i]);
		}
	}
}
