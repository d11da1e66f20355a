package at.ngmpps.fjsstt.factory;

/**
 * Built-in example problem sets, as the texts of their problem, configuration and transport files
 * for ProblemParser.parseStrings.
 */
public class ModelFactory {

	/**
	 * The three file contents of one problem set.
	 */
	public static class ProblemSet {
		private final String fjs;
		private final String properties;
		private final String transport;

		public ProblemSet(String fjs, String properties, String transport) {
			this.fjs = fjs;
			this.properties = properties;
			this.transport = transport;
		}

		public String getFjs() {
			return fjs;
		}

		public String getProperties() {
			return properties;
		}

		public String getTransport() {
			return transport;
		}
	}

	/**
	 * Five jobs on four machines with transport times, solved by the surrogate search with VNS
	 * subproblems; it repairs every few iterations, so a first schedule is there within seconds.
	 */
	public static ProblemSet createSrfgProblemSet() {
		String fjs = String.join("\n",
				"5 4",
				"3 2 1 4 2 5 1 3 3 2 2 2 4 3",
				"3 1 2 4 2 1 3 3 2 2 3 4 4 2",
				"2 2 3 3 4 2 2 1 5 2 4",
				"4 1 1 2 2 2 3 4 4 1 3 2 2 2 3 1 2",
				"3 2 2 3 3 4 1 4 2 2 1 3 4 2",
				"8 9 6 12 10",
				"3 1 2 1 2");
		String properties = String.join("\n",
				"SubgradientSearch.NrTimeSlots = 60",
				"SubgradientSearch.SearchType = SurrogateSubgradientSearch",
				"SurrogateSearch.FixedInitialStepsize = true",
				"SurrogateSearch.EstimatedOptimalDualCost = 20",
				"SurrogateSearch.InitialStepsize = 0.2",
				"SurrogateSearch.NoSubproblems = 2",
				"SurrogateSearch.R = 0.5",
				"SurrogateSearch.M = 20",
				"SurrogateSearch.IterationsUntilFeasibilityRepair = 5",
				"SubproblemSolver.type = VariableNeighbourhoodSearch",
				"SubproblemSolver.ExecutionIterations = 2",
				"SubproblemSolver.ExecutionTime = 0",
				"SubproblemSolver.MaxSlacks = 2 2 2 2 2",
				"SubproblemSolver.MaxShakingDistance = 2",
				"SubproblemSolver.LS_iterations = 10",
				"SubproblemSolver.MaxShiftDistances = 5 5 5 5 5",
				"SubproblemSolver.LS_altMachine_tries = 1");
		String transport = String.join("\n",
				"0 1 2 2",
				"1 0 1 2",
				"2 1 0 1",
				"2 2 1 0");
		return new ProblemSet(fjs, properties, transport);
	}
}
