/*
 * Holds one schedule for all jobs as two [job][op] arrays filled from the jobs' bids, together
 * with a multiplier table copied at creation. The constructors all lead to the full one. clone
 * copies every array except a null subgradient table, so changing a clone's schedule or
 * multipliers leaves the original unchanged.
 */
package at.ngmpps.fjsstt.model.problem;

import at.ngmpps.fjsstt.model.problem.subproblem.Bid;

/**
 * A schedule of all jobs: begin time and machine of every operation, indexed [job][op], with its
 * objective value, the iteration it belongs to and the multipliers [machine][slot] it was found
 * under.
 */
public class Solution implements Cloneable {

	private double objectiveValue;
	private int iteration;
	private int[][] operationsBeginTimes;
	private int[][] operationsMachineAssignments;
	private int[][] subgradients;
	private double[][] multipliers;

	public Solution(double objectiveValue, int machines, int timeSlots, int jobs, int maxOperations) {
		// With no bids and no multipliers, every begin time, machine and multiplier is 0, and the
		// subgradients are null.
		this(objectiveValue, machines, timeSlots, jobs, maxOperations, null, 0, null, null);
	}

	public Solution(double objectiveValue, int machines, int timeSlots, int jobs, int maxOperations, Bid[] bids,
			int iteration, int[][] subgradients) {
		this(objectiveValue, machines, timeSlots, jobs, maxOperations, bids, iteration, subgradients, null);
	}

	public Solution(double objectiveValue, int machines, int timeSlots, int jobs, int maxOperations, Bid[] bids,
			int iteration, int[][] subgradients, double[][] multipliers) {
		this.objectiveValue = objectiveValue;
		this.iteration = iteration;
		// The subgradients are stored as passed, not copied, unlike the multipliers.
		this.subgradients = subgradients;
		// Every job gets maxOperations entries, so entries past a job's last operation stay 0.
		this.operationsBeginTimes = new int[jobs][maxOperations];
		this.operationsMachineAssignments = new int[jobs][maxOperations];
		if (bids != null) {
			for (Bid bid : bids) {
				// A null bid is skipped, which leaves that job's row all 0.
				if (bid == null)
					continue;
				int[] begin = bid.getBeginTimes();
				int[] machine = bid.getMachineAssignments();
				// A bid fills the row of its own job ID. If two bids share a job, the later one
				// overwrites the earlier. A bid with more than maxOperations entries makes
				// arraycopy throw.
				System.arraycopy(begin, 0, operationsBeginTimes[bid.getJobID()], 0, begin.length);
				System.arraycopy(machine, 0, operationsMachineAssignments[bid.getJobID()], 0, machine.length);
			}
		}
		// a copy: the search goes on changing its own multipliers after the solution is made
		this.multipliers = new double[machines][timeSlots];
		// timeSlots values are copied per machine, so the given table needs at least machines rows
		// of at least timeSlots values each.
		if (multipliers != null)
			for (int m = 0; m < machines; m++)
				System.arraycopy(multipliers[m], 0, this.multipliers[m], 0, timeSlots);
	}

	public double getObjectiveValue() {
		return objectiveValue;
	}

	public void setObjectiveValue(double objectiveValue) {
		this.objectiveValue = objectiveValue;
	}

	public int getIteration() {
		return iteration;
	}

	public void setIteration(int iteration) {
		this.iteration = iteration;
	}

	public int[][] getOperationsBeginTimes() {
		return operationsBeginTimes;
	}

	public int[][] getOperationsMachineAssignments() {
		return operationsMachineAssignments;
	}

	public void setOperationsBeginTimes(int job, int op, int value) {
		operationsBeginTimes[job][op] = value;
	}

	public void setOperationsMachineAssignments(int job, int op, int machine) {
		operationsMachineAssignments[job][op] = machine;
	}

	public double[][] getMultipliers() {
		return multipliers;
	}

	@Override
	public Solution clone() {
		try {
			Solution copy = (Solution) super.clone();
			copy.operationsBeginTimes = deepCopy(operationsBeginTimes);
			copy.operationsMachineAssignments = deepCopy(operationsMachineAssignments);
			copy.subgradients = subgradients == null ? null : deepCopy(subgradients);
			// The multipliers are never null here, because the constructor always allocates them;
			// only the subgradients can be null.
			copy.multipliers = new double[multipliers.length][];
			for (int m = 0; m < multipliers.length; m++)
				copy.multipliers[m] = multipliers[m].clone();
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Each row is cloned, so the rows must not be null.
	 */
	private static int[][] deepCopy(int[][] array) {
		int[][] copy = new int[array.length][];
		for (int i = 0; i < array.length; i++)
			copy[i] = array[i].clone();
		return copy;
	}

	@Override
	public String toString() {
		return "Solution[objectiveValue=" + objectiveValue + ", iteration=" + iteration + "]";
	}
}
