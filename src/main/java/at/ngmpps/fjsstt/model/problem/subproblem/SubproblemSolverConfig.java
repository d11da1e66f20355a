/*
 * Reads the SubproblemSolver.* settings once, in the constructor, into final fields. A missing
 * integer key gives 0, and a missing list key gives an empty array. getConfigString prints all the
 * settings on one line.
 */
package at.ngmpps.fjsstt.model.problem.subproblem;

import at.ngmpps.fjsstt.factory.ProblemParser;

import java.util.Arrays;
import java.util.Properties;

/**
 * The subproblem solver's settings, read from the SubproblemSolver.* keys of a configuration.
 */
public class SubproblemSolverConfig {

	public static final String TYPE_VNS = "VariableNeighbourhoodSearch";
	public static final String TYPE_DP = "DynamicProgramming";

	private final SubproblemSolverType type;
	private final int executionIterations;
	private final int executionTime;
	private final int[] maxSlacks;
	private final int maxShakingDistance;
	private final int LS_iterations;
	private final int[] maxShiftDistances;
	private final int LS_altMachine_tries;

	/**
	 * The type comes from SubproblemSolver.type; VNS unless it names dynamic programming.
	 */
	public SubproblemSolverConfig(Properties config) {
		// The value is trimmed and compared ignoring case, so "dynamicprogramming" selects
		// DynamicProgramming. A missing key or any other text selects VNS.
		this(TYPE_DP.equalsIgnoreCase(ProblemParser.getPropertyString(config, "SubproblemSolver.type"))
				? SubproblemSolverType.DynamicProgramming : SubproblemSolverType.VariableNeighbourhoodSearch, config);
	}

	public SubproblemSolverConfig(SubproblemSolverType type, Properties config) {
		this.type = type;
		// Text that is not an integer makes the constructor throw a NumberFormatException.
		executionIterations = ProblemParser.getPropertyInt(config, "SubproblemSolver.ExecutionIterations");
		executionTime = ProblemParser.getPropertyInt(config, "SubproblemSolver.ExecutionTime");
		// "2 2 2 2 2" gives [2, 2, 2, 2, 2]. The length is not checked against the number of jobs.
		maxSlacks = parseInts(ProblemParser.getPropertyString(config, "SubproblemSolver.MaxSlacks"));
		maxShakingDistance = ProblemParser.getPropertyInt(config, "SubproblemSolver.MaxShakingDistance");
		LS_iterations = ProblemParser.getPropertyInt(config, "SubproblemSolver.LS_iterations");
		maxShiftDistances = parseInts(ProblemParser.getPropertyString(config, "SubproblemSolver.MaxShiftDistances"));
		LS_altMachine_tries = ProblemParser.getPropertyInt(config, "SubproblemSolver.LS_altMachine_tries");
	}

	/** One integer per job, separated by spaces. */
	private static int[] parseInts(String value) {
		// The value arrives trimmed, so the split yields no empty leading token. An empty value
		// gives an empty array, where parseInt would otherwise fail on "".
		if (value.isEmpty())
			return new int[0];
		String[] parts = value.split("\\s+");
		int[] result = new int[parts.length];
		for (int i = 0; i < parts.length; i++)
			result[i] = Integer.parseInt(parts[i]);
		return result;
	}

	public SubproblemSolverType getType() {
		return type;
	}

	public int getExecutionIterations() {
		return executionIterations;
	}

	/** In milliseconds. */
	public int getExecutionTime() {
		return executionTime;
	}

	public int[] getMaxSlacks() {
		return maxSlacks;
	}

	public int getMaxShakingDistance() {
		return maxShakingDistance;
	}

	public int getLS_iterations() {
		return LS_iterations;
	}

	public int[] getMaxShiftDistances() {
		return maxShiftDistances;
	}

	public int getLS_altMachine_tries() {
		return LS_altMachine_tries;
	}

	/** The settings on one line, without ';', for the header of the experiment CSV. */
	public String getConfigString() {
		StringBuilder sb = new StringBuilder();
		sb.append("type=").append(type);
		sb.append(" ExecutionIterations=").append(executionIterations);
		sb.append(" ExecutionTime=").append(executionTime);
		// Arrays.toString separates values with ", ", so the result still contains no ';'.
		sb.append(" MaxSlacks=").append(Arrays.toString(maxSlacks));
		sb.append(" MaxShakingDistance=").append(maxShakingDistance);
		sb.append(" LS_iterations=").append(LS_iterations);
		sb.append(" MaxShiftDistances=").append(Arrays.toString(maxShiftDistances));
		sb.append(" LS_altMachine_tries=").append(LS_altMachine_tries);
		return sb.toString();
	}
}
