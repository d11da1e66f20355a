/*
 * Two message holders for a repair round trip: one sends a solution with the iteration number it
 * belongs to, the other returns the resulting solution, whose own iteration the search actor reads
 * to tell whether the last round is done.
 */
package at.syvefen.NgMPPS.Actors.Messages;

import at.ngmpps.fjsstt.model.problem.Solution;

public final class FeasibilityProtocol {
	
	public static final class RunFeasibilityRepair {
		private final Solution infeasibleSolution;
		private final int iteration;
		
		public RunFeasibilityRepair(Solution infeasibleSolution, int iteration) {
			this.infeasibleSolution = infeasibleSolution;
			this.iteration = iteration;
		}

		public Solution getInfeasibleSolution() {
			return infeasibleSolution;
		}

		public int getIteration() {
			return iteration;
		}
	}

	public static final class FeasibilityRepairFinished {
		private final Solution feasibleSolution;
		
		public FeasibilityRepairFinished(Solution feasibleSolution) {
			this.feasibleSolution = feasibleSolution;
		}

		public Solution getFeasibleSolution() {
			return feasibleSolution;
		}
	}

}
