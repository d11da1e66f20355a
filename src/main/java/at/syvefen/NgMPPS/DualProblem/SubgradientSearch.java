/*
 * Runs the shared steps of a subgradient search on a Lagrangian dual in which multipliers price
 * each machine and time-slot pair. Bids from job subproblems are counted into subgradients, one
 * per pair. A step size from a subclass then moves the multipliers, and they are projected back to
 * non-negative values. calcSubgradients must run before any norm or multiplier update, since those
 * read mSubgradients. The class also keeps the best lower-bound and feasible solutions and sends
 * status text to a SolutionVisualiser. It can also write semicolon-separated progress lines to a
 * file.
 */
package at.syvefen.NgMPPS.DualProblem;

import at.ngmpps.fjsstt.model.problem.FJSSTTproblem;
import at.ngmpps.fjsstt.model.problem.Solution;
import at.ngmpps.fjsstt.model.problem.subproblem.Bid;
import at.syvefen.NgMPPS.NgMPPSmain;
import at.syvefen.NgMPPS.Subproblem.VNSSubproblemSolver;
import at.syvefen.NgMPPS.UI.SolutionVisualiser;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SubgradientSearch implements SolutionVisualiser {
	
	final static Logger logger = LoggerFactory.getLogger(SubgradientSearch.class);
	
	public static final String SEARCH_TYPE_KEY = "SubgradientSearch.SearchType";
	public static final String SEARCH_TYPE_BOTH = "Both";
	public static final String SEARCH_TYPE_SURROGATE_SUBGRADIENT_SEARCH = "SurrogateSubgradientSearch";
	public static final String SEARCH_TYPE_SIMPLE_SUBGRADIENT_SEARCH = "SimpleSubgradientSearch";
	
	/**
	 * Null until calcSubgradients first runs, so the norm and update methods depend on that call.
	 * Each entry is the number of bids occupying the machine at that slot minus one: -1 means
	 * unused, positive means overbooked.
	 */
	int mSubgradients [][];	// current subgradients
	double mCurrentObjectiveValue;
	int mIterations;
	int mIterationsUntilListScheduling;
	
	protected Solution mBestSolution;
	protected Solution mBestFeasibleSchedule;
	
	double mBestTardiness;
	
	protected Solution mCurrentSolution;
	/**
	 * Written only by updateSolution, and only when a solution also beats mBestTardiness.
	 */
	double mUpperBoundary;
	
	double mPositiveMultipliers[][];	// current multipliers (feasible)
	/**
	 * Kept next to mPreviousPositiveMultipliers so that callers can measure the raw step before
	 * clipping at zero.
	 */
	double mMultipliersBeforeProjection[][];	// current multipliers (possibly infeasible)
	double mPreviousPositiveMultipliers[][];	// we always keep the previous feasible multipliers here
	
	FileWriter mOutput;
	PrintWriter mPrintWriter;
	
	protected SolutionVisualiser mShowHere;
	
	static final Logger mLogger = LoggerFactory.getLogger(VNSSubproblemSolver.class);
	
//	Problem parameters
	final int jobs;
	final int machines;
	final int timeSlots;
	final FJSSTTproblem.Objective objective;
	final int maxOperations;
	
	/**
	 * The fields are assigned before init() because init sizes its arrays from them; when a
	 * subclass is built, its own fields are still unset while init runs.
	 */
	public SubgradientSearch(int jobs, int machines, int timeSlots, FJSSTTproblem.Objective objective, int maxOperations) {
		this.jobs = jobs;
		this.machines = machines;
		this.timeSlots = timeSlots;
		this.objective = objective;
		this.maxOperations = maxOperations;
		init();
	}
	
	protected void init()
	{
		// Starts at negative infinity, so any real lower bound is larger.
		mBestSolution = new Solution(Double.NEGATIVE_INFINITY,
				machines, timeSlots, this.jobs, maxOperations	);
		
		// Java zero-fills these arrays, so the search starts from all-zero multipliers.
		mPositiveMultipliers = new double[machines][timeSlots];
		
		mPreviousPositiveMultipliers = new double[machines][timeSlots];
		
		mMultipliersBeforeProjection = new double[machines][timeSlots];
		
		try {
			// Without the flag, or if opening fails, mPrintWriter stays null and print() writes to
			// the visualiser only.
			if(NgMPPSmain.createOutputFiles){
				mOutput = new FileWriter("SG_output.txt");
				mPrintWriter = new PrintWriter(mOutput);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Starts at Double.MAX_VALUE so that the first feasible solution with a finite objective
		// passes the strict test in updateSolution; mBestTardiness starts equal to it.
		mBestFeasibleSchedule = new Solution(Double.MAX_VALUE,
				machines, timeSlots, this.jobs, maxOperations	);
		mBestTardiness = mBestFeasibleSchedule.getObjectiveValue();
	}
	
	/**
	 * Flushes and closes the progress file, but only if the garbage collector finalises this
	 * object.
	 */
	@Override
	protected void finalize() throws Throwable 
	{
		try
		{
			if( mPrintWriter != null )
			{
				mPrintWriter.flush();
				mPrintWriter.close();
			}
			if( mOutput != null )
			{
				mOutput.close();
			}
		}
		catch( IOException e )
		{				
			printlnError( e.getClass().getName() + ": " + e.getMessage() );
			e.printStackTrace();
		}
		
		super.finalize();
	}
	
	/**
	 * Euclidean distance over the machines x timeSlots grid, so both arrays must be at least that
	 * size. Example: entries 3 and 0 against 0 and 4 give sqrt(9+16)=5.
	 */
	public double calcMultipliersDistance( double[][] lambda1, double[][] lambda2 )
	{
		double distance = 0.0;
		for( int m = 0; m < machines; m++ )
			for( int t = 0; t < timeSlots; t++ )
				distance += (lambda1[m][t] - lambda2[m][t]) * (lambda1[m][t] - lambda2[m][t]);
		
		distance = Math.sqrt( distance );
		
		return distance;
	}
	
	public abstract void calcCurrentObjectiveValue( Bid[] bids, int iteration );
	public abstract void calcDiscriminationCurrentObjectiveValue( Bid[] bids, int iteration, double[][][] prices );
	public abstract void calcAugmentedCurrentObjectiveValue( Bid[] bids, int iteration, double[][][] prices );	
	
	/**
	 * Rebuilt from scratch on every call. Example: two bids on machine 0, slot 2 give 2-1=1 there,
	 * and a pair no bid uses gives 0-1=-1. Tuples outside the grid throw
	 * ArrayIndexOutOfBoundsException.
	 */
	public void calcSubgradients( Bid[] bids )
	{
		mSubgradients = new int[machines][timeSlots];
		
		//first calculate the sum of all schedules
		for( Bid bid : bids )
		{
			List<int[]> occupiedTimeSlots = bid.getOccupiedTimeSlots();
			for( int[] tuple : occupiedTimeSlots )
			{
				int m = tuple[0];
				int t = tuple[1];
				mSubgradients[m][t] ++;
			}
		}
		
		//then subtract 1 at every point
		for( int m = 0; m < machines; m++ )
			for( int t = 0; t < timeSlots; t++ )
				mSubgradients[m][t] --;
	}
	
	/**
	 * Returns the squared norm without a square root; the stepsize code takes the root itself.
	 * Example: entries -1 and 1 give 2.
	 */
	double calcSubgradientsQuadraticNorm()
	{
		//sum of the squared subgradients
		double qnorm = 0.0;
		for( int m = 0; m < machines; m++ )
			for( int t = 0; t < timeSlots; t++ )
				qnorm += mSubgradients[m][t]*mSubgradients[m][t];
		
		return qnorm;
	}	
	
	/**
	 * Euclidean norm of the projected (feasible) multipliers only.
	 */
	double calcMultiplierNorm() {
		double norm = 0.0;
		for (int m = 0; m < machines; m++)
			for (int k = 0; k < timeSlots; k++)
				norm += mPositiveMultipliers[m][k] * mPositiveMultipliers[m][k];

		norm = Math.sqrt(norm);
		return norm;
	}
	
	/**
	 * Called just before every multiplier update; implementations may keep state between calls.
	 */
	abstract double calcStepsize();

	/**
	 * The stepsize has to come first because the update uses it; both read the subgradients from
	 * the latest calcSubgradients.
	 */
	public double[][] calcStepsizeAndUpdateMultipliers() {
		double step = calcStepsize();
		double[][] multipliers = updateMultipliers(step);
		return multipliers;
	}

	/**
	 * Applies the same step to every machine by delegating to the per-machine overload.
	 */
	public double[][] updateMultipliers( double stepsize ) {
		double[] stepsizePerMachine = new double[machines];
		for (int m = 0; m < machines; m++)
			stepsizePerMachine[m] = stepsize;
		return updateMultipliers(stepsizePerMachine);
	}
	
	/**
	 * Projected step lambda' = max(0, lambda + s*g). Example: lambda 0.5, s 2, g -1 gives -1.5
	 * before projection and 0 after. The method returns the internal array itself, so later
	 * updates change what the caller holds.
	 */
	public double[][] updateMultipliers(double[] stepsizePerMachine)
	{		
		for( int m = 0; m < machines; m++ )
			for( int t = 0; t < timeSlots; t++ ){	
					mPreviousPositiveMultipliers[m][t] = mPositiveMultipliers[m][t];
					mMultipliersBeforeProjection[m][t] = mPreviousPositiveMultipliers[m][t]+stepsizePerMachine[m]*mSubgradients[m][t];
					mPositiveMultipliers[m][t] = Math.max(0, mMultipliersBeforeProjection[m][t]);
			}
		return mPositiveMultipliers;
	}
	
	/**
	 * Relies on mShowHere already being set, for example by an earlier println.
	 */
	@Override
	public void showMultipliers( double[][] multipliers )
	{		
		mShowHere.showMultipliers(multipliers);
	}
	
	/**
	 * Prints the current objective value, the multiplier distance and the iteration.
	 */
	public void print( double currentObjectiveValue, double multipliersDistance, int iteration )
	{
		if( mPrintWriter != null )
		{
			StringBuilder sb = new StringBuilder();
			Formatter formatter = new Formatter(sb, Locale.GERMANY);
			formatter.format("%1$,.4f;%2$,.4f;%3$d", currentObjectiveValue, multipliersDistance, iteration );
			mPrintWriter.println( formatter.toString() );
			mPrintWriter.flush();
			
			formatter.close();		
		}	
		println( "curr obj val: "+ currentObjectiveValue +", dist: " + multipliersDistance + ", it: " + iteration );
	}
	/**
	 * Prints the current objective value, the best feasible objective value, the multiplier distance and the iteration.
	 */
	public void print( double currentObjectiveValue, double bestFeasibleSchedule, double multipliersDistance, int iteration )
	{
		if( mPrintWriter != null )
		{
			StringBuilder sb = new StringBuilder();
			Formatter formatter = new Formatter(sb, Locale.GERMANY);
			// The best feasible value has one decimal place; the other doubles have four.
			formatter.format("%1$,.4f;%2$,.1f;%3$,.4f;%4$d", currentObjectiveValue, bestFeasibleSchedule, multipliersDistance, iteration);
			mPrintWriter.println( formatter.toString() );
			mPrintWriter.flush();
			
			formatter.close();
		}
		println( "curr obj val: "+ currentObjectiveValue +
				", best feas tardiness: "+ bestFeasibleSchedule +", dist: " + multipliersDistance + ", it: " + iteration );
	}
	
	@Override
	public void showStatus(String txt )
	{ 
		println( txt );
	}
	
	@Override
	public void clearMachineAssingments()
	{
		if( mShowHere != null )
			mShowHere.clearMachineAssingments();
	}
	
	@Override
	public String[][] showMachineAssignments(int[][] machAss, int[][] begTimes, int[][][] durationsJobOpMachine )
	{
		return mShowHere.showMachineAssignments(machAss, begTimes, durationsJobOpMachine);
	}
	
	/**
	 * Returns null when no visualiser has been set yet.
	 */
	@Override
	public FJSSTTproblem init( File propertiesFile )
	{
		if( mShowHere != null )
			return mShowHere.init( propertiesFile );
		return null;
	}

	
	/**
	 * Fetches the application's visualiser on first use, so status output works before any
	 * visualiser is assigned.
	 */
	public void println( String txt )
	{
		if( mShowHere == null )
			mShowHere = NgMPPSmain.getSolutionVisualiser();	
		mShowHere.showStatus( txt );
	}
	
	public void printlnError( String txt )
	{
		if( mShowHere == null )
			mShowHere = NgMPPSmain.getSolutionVisualiser();	
		mShowHere.showStatus( "ERROR: " + txt );
		mLogger.error(txt);
	}
	
	/**
	 * Returns the factor that scales the next stepsize; it must run before calcStepsize in each
	 * iteration.
	 */
	public abstract double updateAlpha( int iteration );
	
	public abstract double getmAlpha();

	/**
	 * Every subclass that does not override this returns -1.
	 */
	public int getmIterationsUntilHalvingAlpha() {
		return -1;
	}
	
	public int getmIterationsUntilListScheduling() {
		return mIterationsUntilListScheduling;
	}

	/**
	 * The base version reports the stored best solution; a subclass may report another.
	 */
	public Solution getMaxLowerBoundSolution()
	{
		return getmBestSolution();
	}

	public Solution getmBestSolution() {
		return mBestSolution;
	}
	
	public Solution getmCurrentSolution() {
		return mCurrentSolution;
	}
	
	public Solution getMinUpperBoundSolution()
	{
		return getmBestFeasibleSchedule();
	}

	public Solution getmBestFeasibleSchedule() {
		return mBestFeasibleSchedule;
	}

	public double getmBestTardiness() {
		return mBestTardiness;
	}

	public void setmBestTardiness(double mBestTardiness) {
		this.mBestTardiness = mBestTardiness;
	}

	protected void setmBestSolution(Solution mBestSolution) {
		this.mBestSolution = mBestSolution;
	}

	public int getmIterations() {
		return mIterations;
	}

	public void setmIterations(int mIterations) {
		this.mIterations = mIterations;
	}

	public void setmBestSchedule(Solution mBestSchedule) {
		this.mBestFeasibleSchedule = mBestSchedule;
	}

	public double[][] getmPositiveMultipliers() {
		return this.mPositiveMultipliers;
	}
	
	/**
	 * Updates the best feasible solution and the upper boundary.
	 * If the passed solution is not better than the best feasible solution it is discarded.
	 * @return true if the best feasible solution was updated, false otherwise
	 */
	public boolean updateSolution( Solution feasibleSolution ) {
		if (feasibleSolution.getObjectiveValue() < mBestFeasibleSchedule.getObjectiveValue()) {
			
			mBestFeasibleSchedule = feasibleSolution;
			if (feasibleSolution.getObjectiveValue() < mBestTardiness) {
				mUpperBoundary = mBestFeasibleSchedule.getObjectiveValue();
				mBestTardiness = mBestFeasibleSchedule.getObjectiveValue();
				logger.debug( "xxxxxxxxxx updating upper boundary" );
			}
			return true;
		}
		return false;
	}
	
}
