/*
 * Builds a starting schedule when the given solution is null or its objective value is one of
 * several sentinel values; any other solution comes back unchanged. Each job's operations run back
 * to back, the first at slot 0. Each operation gets a machine drawn at random from its
 * alternatives. Clashes between jobs on a machine are not checked.
 */
package at.syvefen.NgMPPS.FeasibilityRepair;

import at.ngmpps.fjsstt.model.problem.FJSSTTproblem;
import at.ngmpps.fjsstt.model.problem.Solution;

import java.util.List;
import java.util.Random;

public class Util {

	
	
	public static Solution createInitialInfeasibleSolutionIfNeeded(FJSSTTproblem problem, Solution solution) {
		// A null problem returns the solution as given, even if it is null.
		if (problem != null
				&& (solution == null || solution.getObjectiveValue() == -1
						|| solution.getObjectiveValue() == Double.NEGATIVE_INFINITY
						|| solution.getObjectiveValue() == Double.POSITIVE_INFINITY
						|| solution.getObjectiveValue() == Double.MAX_VALUE
						|| solution.getObjectiveValue() == Double.MIN_VALUE)) {
			if (solution == null) {

				solution = new Solution(Double.NEGATIVE_INFINITY, problem.getMachines(), problem.getTimeSlots(),
						problem.getJobs(), problem.getMaxOperations());

			}

			// ------------- BRANCHING DUE TO | prec| ------------- //

			// if precedence constraints need to be satisfied, an operation must not begin
			// before its predecessor
			for (int i = 0; i < problem.getJobs(); i++) {
				for (int j = 0; j < problem.getOperations()[i]; j++) {
					if (j == 0) {
						solution.setOperationsBeginTimes(i, j, j);
						List<Integer> H_ij = problem.getAltMachines(i, j);
						Random r = new Random();
						int machine = r.nextInt(H_ij.size());
						solution.setOperationsMachineAssignments(i, j, H_ij.get(machine));
					} else {
						// The predecessor's machine, set one iteration earlier, fixes its process
						// time: begin 0 with process time 3 gives begin 3.
						solution.setOperationsBeginTimes(i, j,
								solution.getOperationsBeginTimes()[i][(j - 1)]
										+ problem.getProcessTimes()[i][(j - 1)][solution.getOperationsMachineAssignments()[i][(j
												- 1)]]);
						List<Integer> H_ij = problem.getAltMachines(i, j);
						Random r = new Random();
						int machine = r.nextInt(H_ij.size());
						solution.setOperationsMachineAssignments(i, j, H_ij.get(machine));
					}
				}
			}

		}
		return solution;
	}


}
