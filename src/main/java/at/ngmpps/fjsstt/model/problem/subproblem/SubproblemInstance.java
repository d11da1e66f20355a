package at.ngmpps.fjsstt.model.problem.subproblem;

import at.ngmpps.fjsstt.model.problem.FJSSTTproblem;

import java.util.List;
import java.util.Map;

/**
 * One job's subproblem of the Lagrangian relaxation: schedule its operations on their alternative
 * machines at least cost, where each occupied machine slot costs its multiplier.
 */
public class SubproblemInstance {

	private final int jobID;
	private final int operations;
	private final int machines;
	private final int timeSlots;
	private final Map<Integer, List<Integer>> altMachines;
	/** Indexed [op][machine]. */
	private final int[][] processTimes;
	private final int[][] travelTimes;
	private final int dueDate;
	private final int weight;
	private final FJSSTTproblem.Objective objective;
	private double[][] multipliers;
	private double timezoneFactor;
	private int timezoneLength;

	public SubproblemInstance(int jobId, int operations, int machines, int timeSlots,
			Map<Integer, List<Integer>> altMachines, int[][] processTimes, int[][] travelTimes, int dueDate,
			int weight, FJSSTTproblem.Objective objective) {
		this.jobID = jobId;
		this.operations = operations;
		this.machines = machines;
		this.timeSlots = timeSlots;
		this.altMachines = altMachines;
		this.processTimes = processTimes;
		this.travelTimes = travelTimes;
		this.dueDate = dueDate;
		this.weight = weight;
		this.objective = objective;
		this.multipliers = new double[machines][timeSlots];
	}

	public int getJobID() {
		return jobID;
	}

	public int getOperations() {
		return operations;
	}

	public int getMachines() {
		return machines;
	}

	public int getTimeSlots() {
		return timeSlots;
	}

	public Map<Integer, List<Integer>> getAltMachines() {
		return altMachines;
	}

	public int[][] getProcessTimes() {
		return processTimes;
	}

	public int[][] getTravelTimes() {
		return travelTimes;
	}

	public int getDueDate() {
		return dueDate;
	}

	public FJSSTTproblem.Objective getObjective() {
		return objective;
	}

	public double[][] getMultipliers() {
		return multipliers;
	}

	public void setMultipliers(double[][] multipliers) {
		this.multipliers = multipliers;
	}

	public double getTimezoneFactor() {
		return timezoneFactor;
	}

	public void setTimezoneFactor(double timezoneFactor) {
		this.timezoneFactor = timezoneFactor;
	}

	public int getTimezoneLength() {
		return timezoneLength;
	}

	public void setTimezoneLength(int timezoneLength) {
		this.timezoneLength = timezoneLength;
	}

	/**
	 * The job's objective when its last operation begins at the given slot on the given machine;
	 * the completion slot is begin + process time - 1.
	 */
	public double calcObjectiveValue(FJSSTTproblem.Objective objective, int beginOfLastOp, int machineOfLastOp) {
		int completion = beginOfLastOp + processTimes[operations - 1][machineOfLastOp] - 1;
		if (objective == FJSSTTproblem.Objective.COMPLETION_TIME)
			return (double) weight * completion;
		return (double) weight * Math.max(0, completion - dueDate);
	}

	/**
	 * The bid's price under the given multipliers: its objective value plus the multipliers of
	 * every slot its operations occupy.
	 */
	public double calcCost(FJSSTTproblem.Objective objective, Bid bid, double[][] multipliers) {
		int[] machine = bid.getMachineAssignments();
		int[] begin = bid.getBeginTimes();
		double cost = calcObjectiveValue(objective, begin[operations - 1], machine[operations - 1]);
		for (int op = 0; op < operations; op++)
			for (int t = begin[op]; t < begin[op] + processTimes[op][machine[op]]; t++)
				cost += multipliers[machine[op]][t];
		return cost;
	}

	/**
	 * calcCost plus, per operation, the timezone penalty: factor * length^2 for each full zone of
	 * the process time and factor * rest^2 for the rest.
	 */
	public double calcAugmentedCost(FJSSTTproblem.Objective objective, Bid bid, double[][] multipliers) {
		double cost = calcCost(objective, bid, multipliers);
		for (int op = 0; op < operations; op++) {
			int p = processTimes[op][bid.getMachineAssignments()[op]];
			int rest = p % timezoneLength;
			cost += (p / timezoneLength) * timezoneLength * timezoneLength * timezoneFactor
					+ rest * rest * timezoneFactor;
		}
		return cost;
	}
}
