package at.syvefen.NgMPPS.Subproblem;

import at.ngmpps.fjsstt.model.problem.FJSSTTproblem;
import at.ngmpps.fjsstt.model.problem.subproblem.Bid;
import at.ngmpps.fjsstt.model.problem.subproblem.SubproblemInstance;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A schedule of one job in the VNS: machine and beginning slot of each operation. The moves in
 * Neighbourhoods change a neighbour's arrays in place, so each solution holds its own copies.
 */
public class VNSSubproblemSolution {

	static final Logger mLogger = LoggerFactory.getLogger(VNSSubproblemSolution.class);

	private final SubproblemInstance mSubproblem;
	private final int[] mMachineAssignments;
	private final int[] mBeginningTimesOffsets;
	/** 0 when the move that made this solution succeeded, -1 when it did not. */
	private int mErrorCode = 0;

	public VNSSubproblemSolution(SubproblemInstance subproblem) {
		this(subproblem, new int[subproblem.getOperations()], new int[subproblem.getOperations()]);
	}

	public VNSSubproblemSolution(SubproblemInstance subproblem, int[] machineAssignments, int[] beginningTimesOffsets) {
		mSubproblem = subproblem;
		mMachineAssignments = machineAssignments.clone();
		mBeginningTimesOffsets = beginningTimesOffsets.clone();
	}

	public int[] getMachineAssignments() {
		return mMachineAssignments;
	}

	public int[] getBeginningTimesOffsets() {
		return mBeginningTimesOffsets;
	}

	public int getErrorCode() {
		return mErrorCode;
	}

	public void setErrorCode(int errorCode) {
		mErrorCode = errorCode;
	}

	/**
	 * The objective value of the last operation plus the multipliers of every occupied slot;
	 * infinite when an operation lies outside the planning horizon.
	 */
	public double calcCost(FJSSTTproblem.Objective objective) {
		double[][] multipliers = mSubproblem.getMultipliers();
		double cost = 0;
		for (int op = 0; op < mSubproblem.getOperations(); op++) {
			int machine = mMachineAssignments[op];
			int end = mBeginningTimesOffsets[op] + mSubproblem.getProcessTimes()[op][machine];
			if (mBeginningTimesOffsets[op] < 0 || end > mSubproblem.getTimeSlots())
				return Double.POSITIVE_INFINITY;
			for (int t = mBeginningTimesOffsets[op]; t < end; t++)
				cost += multipliers[machine][t];
		}
		int lastOp = mSubproblem.getOperations() - 1;
		return cost + mSubproblem.calcObjectiveValue(objective, mBeginningTimesOffsets[lastOp], mMachineAssignments[lastOp]);
	}

	/**
	 * calcCost plus scalingInstability times the summed absolute change of the begin times from
	 * firstOp on, against the static schedule.
	 */
	public double calcCost_rescheduling(FJSSTTproblem.Objective objective, VNSSubproblemSolution staticSchedule,
			double scalingInstability, int firstOp) {
		int change = 0;
		for (int op = firstOp; op < mSubproblem.getOperations(); op++)
			change += Math.abs(mBeginningTimesOffsets[op] - staticSchedule.getBeginningTimesOffsets()[op]);
		return calcCost(objective) + scalingInstability * change;
	}

	public Bid convertToBid() {
		return toBid(calcCost(mSubproblem.getObjective()));
	}

	public Bid convertToBid_rescheduling(VNSSubproblemSolution staticSchedule, double scalingInstability, int firstOp) {
		return toBid(calcCost_rescheduling(mSubproblem.getObjective(), staticSchedule, scalingInstability, firstOp));
	}

	private Bid toBid(double price) {
		Bid bid = new Bid(mSubproblem.getJobID(), price, mMachineAssignments, mBeginningTimesOffsets);
		for (int op = 0; op < mSubproblem.getOperations(); op++) {
			int machine = mMachineAssignments[op];
			for (int t = mBeginningTimesOffsets[op]; t < mBeginningTimesOffsets[op] + mSubproblem.getProcessTimes()[op][machine]; t++)
				bid.getOccupiedTimeSlots().add(new int[] { machine, t });
		}
		return bid;
	}

	public void print(String label) {
		if (mLogger.isDebugEnabled())
			mLogger.debug("Job " + mSubproblem.getJobID() + " " + label + ": machines " + Arrays.toString(mMachineAssignments)
					+ ", begin times " + Arrays.toString(mBeginningTimesOffsets) + ", cost "
					+ calcCost(mSubproblem.getObjective()));
	}
}
