package at.ngmpps.fjsstt.model.problem;

import at.ngmpps.fjsstt.model.problem.subproblem.SubproblemInstance;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * A flexible job shop scheduling problem with transport times (FJSSTT). Jobs, operations and
 * machines are numbered from 0; times are integer time slots.
 */
public class FJSSTTproblem {

	public enum Objective {
		TARDINESS, COMPLETION_TIME
	}

	private final int problemId;
	private final int jobs;
	private final int machines;
	private final int[] operations;
	/** Indexed [job][operation][machine]; 0 where the machine is no alternative. */
	private final int[][][] processTimes;
	/** Indexed [fromMachine][toMachine]. */
	private final int[][] travelTimes;
	/** Indexed [job][operation]; the lists are the problem's own, so removing a machine is seen by all. */
	private final List<Integer>[][] altMachines;
	private final int[] dueDates;
	private final int[] jobWeights;
	private final Objective objective;
	private final Properties configurations;
	private int timeSlots;

	public FJSSTTproblem(int problemId, int machines, int[] operations, int[][][] processTimes,
			List<Integer>[][] altMachines, int[][] travelTimes, int[] dueDates, int[] jobWeights, int timeSlots,
			Objective objective, Properties configurations) {
		this.problemId = problemId;
		this.jobs = operations.length;
		this.machines = machines;
		this.operations = operations;
		this.processTimes = processTimes;
		this.altMachines = altMachines;
		this.travelTimes = travelTimes;
		this.dueDates = dueDates;
		this.jobWeights = jobWeights;
		this.timeSlots = timeSlots;
		this.objective = objective;
		this.configurations = configurations;
	}

	public int getProblemId() {
		return problemId;
	}

	public int getJobs() {
		return jobs;
	}

	public int getMachines() {
		return machines;
	}

	public int getMaxOperations() {
		int max = 0;
		for (int op : operations)
			max = Math.max(max, op);
		return max;
	}

	public int[] getOperations() {
		return operations;
	}

	public int[][][] getProcessTimes() {
		return processTimes;
	}

	public int[][] getTravelTimes() {
		return travelTimes;
	}

	public List<Integer> getAltMachines(int job, int op) {
		return altMachines[job][op];
	}

	public int[] getDueDates() {
		return dueDates;
	}

	public int[] getJobWeights() {
		return jobWeights;
	}

	public int getTimeSlots() {
		return timeSlots;
	}

	public void setTimeSlots(int timeSlots) {
		this.timeSlots = timeSlots;
	}

	public Objective getObjective() {
		return objective;
	}

	public Properties getConfigurations() {
		return configurations;
	}

	/**
	 * The subproblem of one job: its operations with their alternative machines and process times
	 * [op][machine], under multipliers that start at 0.
	 */
	public SubproblemInstance createSubproblem(int job) {
		Map<Integer, List<Integer>> alt = new HashMap<Integer, List<Integer>>();
		int[][] times = new int[operations[job]][];
		for (int op = 0; op < operations[job]; op++) {
			alt.put(op, altMachines[job][op]);
			times[op] = processTimes[job][op];
		}
		return new SubproblemInstance(job, operations[job], machines, timeSlots, alt, times, travelTimes,
				dueDates[job], jobWeights[job], objective);
	}
}
