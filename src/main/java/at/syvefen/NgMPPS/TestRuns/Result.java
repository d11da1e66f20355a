/*
 * Bundles a problem, its solution, the subgradient search and an optional auction with a numeric
 * ID, and writes experiment results as single semicolon-separated lines. Each print method
 * measures wall-clock milliseconds since a start stamp given by the caller, formats bounds,
 * iteration counts and run parameters with a German-locale Formatter, then prints and flushes one
 * line. Most columns come from the passed Result's search, but four methods take their objective
 * column from this instance's mSolution, so both must be set. The result ID stays 0 unless
 * setmResultID is called before printing.
 */
package at.syvefen.NgMPPS.TestRuns;

import at.ngmpps.fjsstt.model.problem.FJSSTTproblem;
import at.ngmpps.fjsstt.model.problem.Solution;
import at.syvefen.NgMPPS.Auction.Auction;
import at.syvefen.NgMPPS.DualProblem.SubgradientSearch;

import java.io.PrintWriter;
import java.util.Formatter;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class Result {
	
	public FJSSTTproblem mProblem;
	public Solution mSolution;
	public SubgradientSearch mSearch;
	public Auction mAuction;
	/**
	 * Written into every printed line; it is 0 unless setmResultID assigns it, because neither
	 * constructor sets it.
	 */
	public int mResultID;
	
	
	public Result(FJSSTTproblem pProblem, Solution pSolution, SubgradientSearch pSearch, Auction pAuction) {
		this.mProblem = pProblem;
		this.mSolution = pSolution;
		this.mSearch = pSearch;
		this.mAuction = pAuction;
	}
	
	/**
	 * Same as the four-argument constructor but with no auction, so mAuction is null.
	 */
	public Result(FJSSTTproblem pProblem, Solution pSolution, SubgradientSearch pSearch) {
		this.mProblem = pProblem;
		this.mSolution = pSolution;
		this.mSearch = pSearch;
		this.mAuction = null;
	}
	
	
	/**
	 * pTime must be a System.currentTimeMillis stamp taken at the run's start, because the elapsed
	 * column is the current time minus it.
	 */
	public void printResult(Result result, PrintWriter pWriter, long pTime, double pAlpha){
		StringBuilder pBuilder = new StringBuilder();
		// Locale.GERMANY with the comma flag writes a lower bound of 1234.5 under %,.4f as
		// "1.234,5000". The fields are separated by semicolons, so the decimal commas do not split
		// them.
		Formatter formatter = new Formatter(pBuilder, Locale.GERMANY);
		long timeElapsed = System.currentTimeMillis()-pTime;
		timeElapsed = TimeUnit.MILLISECONDS.convert(timeElapsed, TimeUnit.MILLISECONDS);
		// Columns are max lower bound, min upper bound, alpha, iterations until halving alpha, the
		// min upper bound's iteration, then fixed 0,00 and 0, elapsed ms, a fixed 0 and the ID.
		formatter.format("%1$,.4f;%2$,.1f;%3$,.3f;%4$d;%5$d;%6$,.2f;%7$d;%8$d;%9$d;%10$d", 
				  result.mSearch.getMaxLowerBoundSolution().getObjectiveValue(), 
				  result.mSearch.getMinUpperBoundSolution().getObjectiveValue(),
				  pAlpha,
				  result.mSearch.getmIterationsUntilHalvingAlpha(),
				  result.mSearch.getMinUpperBoundSolution().getIteration(),
				  0.00,
				  0,
				  timeElapsed,
				  0,
				  result.mResultID);
		
		String s = formatter.toString();
		pWriter.println(s);
		// Flushing after each line makes the row reach the underlying output at once, even if the
		// writer is not auto-flushing.
		pWriter.flush();
		formatter.close();
	}
	
	/**
	 * Seven columns; unlike printResult, the iteration column is taken from the max lower bound
	 * solution, and there are no fixed placeholder columns.
	 */
	public void printSecondTestResult(Result result, PrintWriter pWriter, long pTime, double pAlpha){
		StringBuilder pBuilder = new StringBuilder();
		Formatter formatter = new Formatter(pBuilder, Locale.GERMANY);
		long timeElapsed = System.currentTimeMillis()-pTime;
		timeElapsed = TimeUnit.MILLISECONDS.convert(timeElapsed, TimeUnit.MILLISECONDS);
		formatter.format("%1$,.4f;%2$,.1f;%3$,.3f;%4$d;%5$d;%6$d;%7$d", 
				  result.mSearch.getMaxLowerBoundSolution().getObjectiveValue(), 
				  result.mSearch.getMinUpperBoundSolution().getObjectiveValue(),
				  pAlpha,
				  result.mSearch.getmIterationsUntilHalvingAlpha(),
				  result.mSearch.getMaxLowerBoundSolution().getIteration(),
				  timeElapsed,
				  result.mResultID);
		
		String s = formatter.toString();
		pWriter.println(s);
		pWriter.flush();
		formatter.close();
	}
	
	/**
	 * pInit, pSub, r and m are written unchanged as columns three to six, followed by the lower
	 * bound's iteration, elapsed ms and the ID.
	 */
	public void printSecondTestResultSurrogate(Result result, PrintWriter pWriter, long pTime, double pInit, int pSub, double r, double m){
		StringBuilder pBuilder = new StringBuilder();
		Formatter formatter = new Formatter(pBuilder, Locale.GERMANY);
		long timeElapsed = System.currentTimeMillis()-pTime;
		timeElapsed = TimeUnit.MILLISECONDS.convert(timeElapsed, TimeUnit.MILLISECONDS);
		formatter.format("%1$,.4f;%2$,.1f;%3$,.3f;%4$d;%5$,.3f;%6$,.3f;%7$d;%8$d;%9$d", 
				  result.mSearch.getMaxLowerBoundSolution().getObjectiveValue(), 
				  result.mSearch.getMinUpperBoundSolution().getObjectiveValue(),
				  pInit,
				  pSub,
				  r,
				  m,
				  result.mSearch.getMaxLowerBoundSolution().getIteration(),
				  timeElapsed,
				  result.mResultID);

		String s = formatter.toString();
		pWriter.println(s);
		pWriter.flush();
		formatter.close();
		
	}
	
	/**
	 * Same layout as printSecondTestResultSurrogate with pCutTimezones and pFactor appended after
	 * the ID, so the ID is not the last column here.
	 */
	public void printSecondTestResultSurrogateDDD(Result result, PrintWriter pWriter, long pTime, double pInit, int pSub, double r, double m, int pCutTimezones, double pFactor){
		StringBuilder pBuilder = new StringBuilder();
		Formatter formatter = new Formatter(pBuilder, Locale.GERMANY);
		long timeElapsed = System.currentTimeMillis()-pTime;
		timeElapsed = TimeUnit.MILLISECONDS.convert(timeElapsed, TimeUnit.MILLISECONDS);
		formatter.format("%1$,.4f;%2$,.1f;%3$,.3f;%4$d;%5$,.3f;%6$,.3f;%7$d;%8$d;%9$d;%10$d;%11$,.2f", 
				  result.mSearch.getMaxLowerBoundSolution().getObjectiveValue(), 
				  result.mSearch.getMinUpperBoundSolution().getObjectiveValue(),
				  pInit,
				  pSub,
				  r,
				  m,
				  result.mSearch.getMaxLowerBoundSolution().getIteration(),
				  timeElapsed,
				  result.mResultID,
				  pCutTimezones,
				  pFactor);

		String s = formatter.toString();
		pWriter.println(s);
		pWriter.flush();
		formatter.close();
		
	}
	
	/**
	 * Same layout as printSecondTestResultSurrogate with pFactor appended after the ID.
	 */
	public void printSecondTestResultSurrogateWTD(Result result, PrintWriter pWriter, long pTime, double pInit, int pSub, double r, double m, double pFactor){
		StringBuilder pBuilder = new StringBuilder();
		Formatter formatter = new Formatter(pBuilder, Locale.GERMANY);
		long timeElapsed = System.currentTimeMillis()-pTime;
		timeElapsed = TimeUnit.MILLISECONDS.convert(timeElapsed, TimeUnit.MILLISECONDS);
		formatter.format("%1$,.4f;%2$,.1f;%3$,.3f;%4$d;%5$,.3f;%6$,.3f;%7$d;%8$d;%9$d;%10$,.2f", 
				  result.mSearch.getMaxLowerBoundSolution().getObjectiveValue(), 
				  result.mSearch.getMinUpperBoundSolution().getObjectiveValue(),
				  pInit,
				  pSub,
				  r,
				  m,
				  result.mSearch.getMaxLowerBoundSolution().getIteration(),
				  timeElapsed,
				  result.mResultID,
				  pFactor);

		String s = formatter.toString();
		pWriter.println(s);
		pWriter.flush();
		formatter.close();
		
	}
	
	
	/**
	 * The second column is this instance's mSolution objective, not the search's min upper bound
	 * as in printResult.
	 */
	public void printResultWTD(Result result, PrintWriter pWriter,  long pTime, double pAlpha,double pFactor){
		StringBuilder pBuilder = new StringBuilder();
		Formatter formatter = new Formatter(pBuilder, Locale.GERMANY);
		long timeElapsed = System.currentTimeMillis()-pTime;
		timeElapsed = TimeUnit.MILLISECONDS.convert(timeElapsed, TimeUnit.MILLISECONDS);
		// Column six carries pFactor and column nine a fixed 3, where printResultDDD writes 1,
		// printResultAPU 2 and printResult 0.
		formatter.format("%1$,.4f;%2$,.1f;%3$,.3f;%4$d;%5$d;%6$,.2f;%7$d;%8$d;%9$d;%10$d", 
				  result.mSearch.getMaxLowerBoundSolution().getObjectiveValue(), 
				  mSolution.getObjectiveValue(),
				  pAlpha,
				  result.mSearch.getmIterationsUntilHalvingAlpha(),
				  result.mSearch.getMinUpperBoundSolution().getIteration(),
				  pFactor,
				  0,
				  timeElapsed,
				  3,
				  result.mResultID);
		
		String s = formatter.toString();
		pWriter.println(s);
		pWriter.flush();
		formatter.close();
	}
	
	
	/**
	 * preceedingIterations fills the seventh column, which printResult leaves as 0.
	 */
	public void printResultDDD(Result result, PrintWriter pWriter,  long pTime, double pAlpha,double pFactor, int preceedingIterations){
		StringBuilder pBuilder = new StringBuilder();
		Formatter formatter = new Formatter(pBuilder, Locale.GERMANY);
		long timeElapsed = System.currentTimeMillis()-pTime;
		timeElapsed = TimeUnit.MILLISECONDS.convert(timeElapsed, TimeUnit.MILLISECONDS);
		formatter.format("%1$,.4f;%2$,.1f;%3$,.3f;%4$d;%5$d;%6$,.2f;%7$d;%8$d;%9$d;%10$d", 
				  result.mSearch.getMaxLowerBoundSolution().getObjectiveValue(), 
				  mSolution.getObjectiveValue(),
				  pAlpha,
				  result.mSearch.getmIterationsUntilHalvingAlpha(),
				  result.mSearch.getMinUpperBoundSolution().getIteration(),
				  pFactor,
				  preceedingIterations,
				  timeElapsed,
				  1,
				  result.mResultID);
		
		String s = formatter.toString();
		pWriter.println(s);
		pWriter.flush();
		formatter.close();
	}
	
	
	/**
	 * pTimezones fills the seventh column; the second column again comes from this instance's
	 * mSolution.
	 */
	public void printResultAPU(Result result, PrintWriter pWriter,  long pTime, double pAlpha,double pFactor, int pTimezones){
		StringBuilder pBuilder = new StringBuilder();
		Formatter formatter = new Formatter(pBuilder, Locale.GERMANY);
		long timeElapsed = System.currentTimeMillis()-pTime;
		timeElapsed = TimeUnit.MILLISECONDS.convert(timeElapsed, TimeUnit.MILLISECONDS);
		formatter.format("%1$,.4f;%2$,.1f;%3$,.3f;%4$d;%5$d;%6$,.2f;%7$d;%8$d;%9$d;%10$d", 
				  result.mSearch.getMaxLowerBoundSolution().getObjectiveValue(), 
				  mSolution.getObjectiveValue(),
				  pAlpha,
				  result.mSearch.getmIterationsUntilHalvingAlpha(),
				  result.mSearch.getMinUpperBoundSolution().getIteration(),
				  pFactor,
				  pTimezones,
				  timeElapsed,
				  2,
				  result.mResultID);
		
		String s = formatter.toString();
		pWriter.println(s);
		pWriter.flush();
		formatter.close();
	}
	
	
	/**
	 * Only this instance's mSolution and the parameters are used; no search values are read, so
	 * mSearch may be null here.
	 */
	public void printResultListScheduling(Result result, PrintWriter pWriter,  long pTime, int pPriorityRule, double pScaling, int pIterations, boolean pFeasible, boolean pExtended){
		StringBuilder pBuilder = new StringBuilder();
		Formatter formatter = new Formatter(pBuilder, Locale.GERMANY);
		long timeElapsed = System.currentTimeMillis()-pTime;
		timeElapsed = TimeUnit.MILLISECONDS.convert(timeElapsed, TimeUnit.MILLISECONDS);
		// The objective is rounded to one decimal, the sixth column is a fixed 0.0 shown as
		// "0,000", and %b writes the two flags as true or false.
		formatter.format("%1$,.1f;%2$d;%3$,.3f;%4$d;%5$d;%6$,.3f;%7$b;%8$b;%9$d", 
				  mSolution.getObjectiveValue(), 
				  pPriorityRule,
				  pScaling,
				  pIterations,
				  timeElapsed,
				  0.0,
				  pFeasible,
				  pExtended,
				  result.mResultID);
		
		String s = formatter.toString();
		pWriter.println(s);
		pWriter.flush();
		formatter.close();
	}

	public int getmResultID() {
		return mResultID;
	}

	public void setmResultID(int mResultID) {
		this.mResultID = mResultID;
	}

}
