/*
 * Plain message holders for a job-level solving exchange: one pairs a subproblem instance with its
 * solver configuration, one carries a two-dimensional multiplier matrix, and one returns a bid
 * together with a long duration. Each class keeps the references its constructor receives in final
 * fields, with no copying and no null checks.
 */
package at.syvefen.NgMPPS.Actors.Messages;

import at.ngmpps.fjsstt.model.problem.subproblem.Bid;
import at.ngmpps.fjsstt.model.problem.subproblem.SubproblemInstance;
import at.ngmpps.fjsstt.model.problem.subproblem.SubproblemSolverConfig;

public final class ExperimentManagerJobProtocol {

    public static final class Configure {
        private final SubproblemInstance instance;
        private final SubproblemSolverConfig config;

        public Configure(SubproblemInstance instance, SubproblemSolverConfig config) {

            this.instance = instance;
            this.config = config;
        }

        public SubproblemInstance getInstance() {
            return instance;
        }

        public SubproblemSolverConfig getConfig() {
            return config;
        }
    }

    public static final class UpdateMultipliersAndSolve {
        /**
         * The matrix is stored by reference, so later writes by the sender to the same array are
         * visible to whoever holds the message.
         */
        private final double[][] multipliers;

        public UpdateMultipliersAndSolve(final double[][] multipliers) {
            this.multipliers = multipliers;
        }

        public double[][] getMultipliers() {
            return multipliers;
        }
    }

    public static final class SubProblemSolution {
        private final Bid bid;
        private final long duration;

        public SubProblemSolution(Bid bid, long duration) {
            this.bid = bid;
            this.duration = duration;
        }

        public Bid getBid() {
            return bid;
        }

        public long getDuration() {
            return duration;
        }
    }

}
