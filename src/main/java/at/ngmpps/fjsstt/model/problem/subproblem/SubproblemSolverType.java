/*
 * Names the two solvers that SubproblemSolverConfig chooses between.
 */
package at.ngmpps.fjsstt.model.problem.subproblem;

public enum SubproblemSolverType {
	DynamicProgramming, VariableNeighbourhoodSearch
}
