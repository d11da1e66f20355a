package at.syvefen.NgMPPS.Subproblem;

import at.ngmpps.fjsstt.model.problem.subproblem.Bid;
import at.ngmpps.fjsstt.model.problem.subproblem.SubproblemInstance;
import at.ngmpps.fjsstt.model.problem.subproblem.SubproblemSolverType;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class implements a dynamic programming approach to solve a subproblem instance over the begin times and
 * machine assignments of its operations.
 *
 */
public class DynamicProgramming implements SubproblemSolver{
	
	private SubproblemInstance subproblem;
	/**
	 * Indexed [operation][begin][machine]. Entries for machines outside an operation's
	 * alternatives stay null.
	 */
	private final Object[][][][] mV;                         // Each entry: {cost, b_n^*, m_n^*}
	private double mOptimumCost;                 // Optimum objective function value
	private final int[]           mOptimumBeginTimes;          // Optimum begin times of all operations
	private final int[]           mOptimumMachines;            // Optimum machine assignments of all operations
	private SubproblemSolverType  type = SubproblemSolverType.DynamicProgramming;
	static final Logger mLogger = LoggerFactory.getLogger(DynamicProgramming.class);

	/**
	 * Instantiates values for given problem and initializes the array that contains all values given by function
	 * V_j(b_j,m_j).
	 */
	public DynamicProgramming(SubproblemInstance subproblem) {
		this.subproblem = subproblem;
		mV = new Object[this.subproblem.getOperations()][this.subproblem.getTimeSlots()][this.subproblem.getMachines()][3];
		mOptimumBeginTimes = new int[this.subproblem.getOperations()];
		mOptimumMachines = new int[this.subproblem.getOperations()];
	}
	
	
	/**
	 * solves the subproblem and returns the bids (the occupied time slots and the costs)
	 * @return the bids for the subproblem.
	 */
	public Bid solve() { 
		// Reset so that each call to solve finds its optimum from scratch.
		mOptimumCost = Double.POSITIVE_INFINITY;
		int[] maxB = calcMaxBeginTimes();
		int lastOp = this.subproblem.getOperations()-1;

		// for the last operation
		for (int m : this.subproblem.getAltMachines().get(lastOp)) {
			for (int b = 0; b <= maxB[lastOp]; b++) {
				// Entries for the last operation hold only the cost, because there is no successor
				// to point to.
				Object[] entry = new Object[1];
				// The zone penalty applies only when both factor and length are positive, which
				// also keeps the zone length from being a divisor of 0.
				if(this.subproblem.getTimezoneFactor() > 0 && this.subproblem.getTimezoneLength() > 0){
					entry[0] =  this.subproblem.calcObjectiveValue(this.subproblem.getObjective(), b, m) + this.machineCost(b, lastOp, m, this.subproblem.getTimezoneFactor(), this.subproblem.getTimezoneLength());
				}else{
					entry[0] = this.subproblem.calcObjectiveValue(this.subproblem.getObjective(), b, m) + this.machineCost(b, lastOp, m);
				}
				mV[lastOp][b][m] = entry;
				// A job of one operation has its optimum here, as the loop below never runs.
				if (lastOp==0 && (Double)entry[0] < mOptimumCost) {
					mOptimumCost = (double) entry[0];
					mOptimumBeginTimes[0] = b;
					mOptimumMachines[0] = m;
				}
			}
		}
		mLogger.debug("last operation: done");

		// go through all the operations backwards, find the shortest path between two operations
		for (int j = lastOp-1; j >= 0; j--) {
			boolean scheduled = false;
			for (int m : this.subproblem.getAltMachines().get(j)) {
				for (int b = 0; b <= maxB[j]; b++) {
					// The completion time is the last occupied slot, e.g. b=2 and p=3 give 4; the
					// successor may then start at 5 plus the travel time.
					Object[] minSuccessorCost = theta(j, b + this.subproblem.getProcessTimes()[j][m] -1, m, maxB);
					// The operation counts as scheduled if at least one (begin, machine) pair
					// reaches the last operation at finite cost.
					if((Double)minSuccessorCost[0]<Double.POSITIVE_INFINITY) {
						scheduled = true; 
					}
					mLogger.debug("operation "+j+", on machine "+m+", begin time "+b);
					mLogger.debug("array minSuccessorCost is [cost,b,m] "+minSuccessorCost[0]+", "+minSuccessorCost[1]+", "+minSuccessorCost[2]);
					if(this.subproblem.getTimezoneFactor() > 0 && this.subproblem.getTimezoneLength() > 0){
						mV[j][b][m][0] = this.machineCost(b, j, m, this.subproblem.getTimezoneFactor(), this.subproblem.getTimezoneLength()) + (Double)minSuccessorCost[0];
					}else{
						mV[j][b][m][0] = this.machineCost(b, j, m) + (Double)minSuccessorCost[0];
					}
					mV[j][b][m][1] = minSuccessorCost[1];
					mV[j][b][m][2] = minSuccessorCost[2];
					// Only operation 0 decides the overall optimum. Strict < keeps the first
					// minimum found.
					if (j==0 && (Double)mV[j][b][m][0] < mOptimumCost) {
						mOptimumCost = (double) mV[j][b][m][0];
						if (b<0) {
							mLogger.error("Optimum Begin Times < 0: "+b);
						} 
						mOptimumBeginTimes[j] = b;
						mOptimumMachines[j] = m;
					}
				}	
			}
			// Unchecked exception; it ends solve without producing a bid.
			if(!scheduled) {
				throw new RuntimeException("operation "+j+" could not be scheduled, consider enlarging the planning horizon!");
			}
			mLogger.debug("operation "+j+" : done");
		}

		forwardTracing(mOptimumBeginTimes[0], mOptimumMachines[0]);
		this.printResults();
		return this.createBid();

	}

	/**
	 * Determines the shortest path leaving node <code>j</code>, arriving at the the following nodes (in the directed
	 * acyclic graph). If there is no path from node <code>j</code> to the sink, the returned cost is
	 * <p>
	 * <code>&infin;</code>.
	 *
	 * @param j   Source node
	 * @param c_j Completion time at node <code>j</code>
	 * @param m_j Machine assignment at node <code>j</code>
	 * @return Array with shortest path cost, following beginning time @ node j+1, following machine @ node j+1 (c_n,
	 * 	b_n^*, m_n^*
	 */
	private Object[] theta(int j, int c_j, int m_j, int[] maxB) {
		// minimal cost over all pairs (b_n,m_n)
		Object[] minCost = new Object[3];
		minCost[0] = Double.POSITIVE_INFINITY;
		// loop over successors - result: (b_n*, m_n*) optimal solution
		for (int n : this.subproblem.getAltMachines().get(j+1)) {
			// Candidates start after completion plus travel time from m_j to n. If none fits
			// before maxB, the cost stays infinite and the successor fields stay null.
			for (int b = c_j+1+this.subproblem.getTravelTimes()[m_j][n]; b <= maxB[j+1]; b++) {
				if ((double) mV[j+1][b][n][0] < (double) minCost[0]) {
					minCost[0] = mV[j+1][b][n][0];
					minCost[1] = b;
					minCost[2] = n;
				}
			}
		}
		return minCost;
	}

	/**
	 * Logs the results at debug level.
	 */
	public void printResults() {
		mLogger.debug("*** Printing results ***");
		mLogger.debug("Optimum cost: "+mOptimumCost);
		for (int j = 0; j < this.subproblem.getOperations(); j++) {
			mLogger.debug("Operation "+j);
			mLogger.debug("Beginning time: "+mOptimumBeginTimes[j]);
			mLogger.debug("Machine assignment: "+mOptimumMachines[j]);
		}
	}
	
	/**
	 * Traces the optimum bidding strategy forward starting at the first operation and updates the variables for the
	 * optimum beginning times and potential machine alternatives accordingly
	 *
	 * @param beginTime0 Optimum beginning time of first operation taken from the function minimizing V_0(b_0,m_0) for
	 *                   all b_0 and m_0
	 * @param machine0   Optimum machine assignment of first operation taken from the function minimizing V_0(b_0,m_0)
	 *                   for all b_0 and m_0
	 */
	private void forwardTracing(int beginTime0, int machine0) {
		int currentB = beginTime0;
		int currentM = machine0;
		for (int j = 0; j < this.subproblem.getOperations()-1; j++) {
			// Follows the successor begin time and machine stored during the backward pass.
			mOptimumBeginTimes[j+1] = (int)mV[j][currentB][currentM][1];
			mOptimumMachines[j+1] = (int ) mV[j][currentB][currentM][2];
			currentB = mOptimumBeginTimes[j+1];
			currentM = mOptimumMachines[j+1];
		}
	}
	
	public Bid createBid(){
		Bid bid = new Bid(this.subproblem.getJobID(),this.mOptimumCost, this.mOptimumMachines, this.mOptimumBeginTimes);
		for (int j=0; j < this.subproblem.getOperations(); j++){
			int optMachine = this.mOptimumMachines[j];
			// Occupies slots b..b+p-1, e.g. b=4 and p=3 give slots 4, 5 and 6.
			for (int t = this.mOptimumBeginTimes[j]; t <= (this.mOptimumBeginTimes[j] + this.subproblem.getProcessTimes()[j][optMachine]-1); t++){
				int[] tuple = {optMachine, t};
				bid.getOccupiedTimeSlots().add(tuple);
			}
		}
		return bid;
	}


	/**
	 * Generate an array with the latest beginning time for all operations in <code>subproblem</code> (not including
	 * the travel times to and from depots)
	 *
	 * @return latest possible beginning times per operation
	 */
	public int[] calcMaxBeginTimes() {
		int[] maxB = new int[this.subproblem.getOperations()];
		for (int i = 0; i < maxB.length; i++) {
			maxB[i] = 0;
		}
		for (int op = 0; op < this.subproblem.getOperations(); op++) {
			int minProcessTime = Integer.MAX_VALUE;
			for (int m : this.subproblem.getAltMachines().get(op)) {
				if(this.subproblem.getProcessTimes()[op][m] < minProcessTime) {
					minProcessTime = this.subproblem.getProcessTimes()[op][m];
				}
			}
			// Latest begin on the fastest machine, e.g. 10 slots with minimum p 3 gives 7, which
			// covers slots 7..9. Slower machines at that begin get infinite cost from machineCost.
			maxB[op] = this.subproblem.getTimeSlots() - minProcessTime;
		}
		return maxB;
	}
	
	private double machineCost(int beginTime, int operation, int machine) {
		double cost=0;
		int endTime = beginTime + this.subproblem.getProcessTimes()[operation][machine]-1;
		// An operation that would run past the horizon costs infinity, so no path passes through
		// it.
		if (endTime > this.subproblem.getTimeSlots()-1) {
			return Double.POSITIVE_INFINITY;
		}
		for(int t=beginTime; t<=endTime; t++) {
			cost += this.subproblem.getMultipliers()[machine][t];
		}
		return cost;
	}
	
	
	private double machineCost(int beginTime, int operation, int machine, double factor, int timeZoneLength) {
		double cost=0;
		int endTime = beginTime + this.subproblem.getProcessTimes()[operation][machine]-1;
		if (endTime > this.subproblem.getTimeSlots()-1) {
			return Double.POSITIVE_INFINITY;
		}
		for(int t=beginTime; t<=endTime; t++) {
			cost += this.subproblem.getMultipliers()[machine][t];
		}
		// Penalty per full zone is L²·factor, plus r²·factor for the remainder r. For example, p=7
		// and L=3 give 9f+9f+1f=19f, and p=6 and L=3 give 9f+9f+0.
		int zones = (this.subproblem.getProcessTimes()[operation][machine] / timeZoneLength) + 1;
		int lastZone = this.subproblem.getProcessTimes()[operation][machine] % timeZoneLength;
		for(int k = 1; k <= zones; k++){
			if(k < zones){
				cost = cost + ((timeZoneLength * timeZoneLength)*factor);
			}else{
				cost = cost +((lastZone * lastZone)*factor);
			}
		}
		return cost;
	}

	// GETTERS

	public SubproblemInstance getmProblem() {
		return this.subproblem;
	}


	public double getmOptimumCost() {
		return mOptimumCost;
	}


	public int[] getmOptimumBeginTimes() {
		return mOptimumBeginTimes;
	}


	public int[] getmOptimumMachines() {
		return mOptimumMachines;
	}


	public SubproblemSolverType getType() {
		return type;
	}
	
	
}
