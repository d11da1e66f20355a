/*
 * Declares the contract for subproblem solvers, each producing a Bid and reporting its
 * SubproblemSolverType.
 */
package at.syvefen.NgMPPS.Subproblem;

import at.ngmpps.fjsstt.model.problem.subproblem.Bid;
import at.ngmpps.fjsstt.model.problem.subproblem.SubproblemSolverType;

public interface SubproblemSolver {
    Bid solve();

    SubproblemSolverType getType();
}
