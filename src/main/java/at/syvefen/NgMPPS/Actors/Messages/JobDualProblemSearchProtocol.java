/*
 * Messages between the dual-search coordinator and its job actors. A job registers with JobReady;
 * the coordinator then sends MultiplierUpdate and StartIteration and expects SubProblemSolved
 * back. Between rounds, CalcCosts asks a job to price its previous bid, and CostsCalculated
 * returns the price with the job id so it can be stored per job.
 * QueryInitialMultipliersRescheduling is answered with a MultiplierUpdate holding the current
 * multipliers.
 */
package at.syvefen.NgMPPS.Actors.Messages;

import at.ngmpps.fjsstt.model.problem.FJSSTTproblem;
import at.ngmpps.fjsstt.model.problem.subproblem.Bid;

public final class JobDualProblemSearchProtocol {

    public static final class JobReady {
        private final int jobId;

        public JobReady(int jobId) {
            this.jobId = jobId;
        }

        public int getJobId() {
            return jobId;
        }
    }

    public static final class MultiplierUpdate {
        private final double[][] multipliers;

        public MultiplierUpdate(final double[][] multipliers) {
            this.multipliers = multipliers;
        }

        public double[][] getMultipliers() {
            return multipliers;
        }
    }

    public static final class StartIteration {
        public StartIteration() {
        }
    }

    public static final class SubProblemSolved {
        private final Bid bid;
        private final int totalMoves;
        private final int[] unsuccessfulMoves;

        /**
         * Bid-only form: totalMoves is set to Integer.MAX_VALUE as a marker that no move
         * statistics come with this bid, and the search actor skips accumulation for such
         * messages.
         */
        public SubProblemSolved(Bid bid) {
            this.bid = bid;
            this.unsuccessfulMoves = new int[4];
            for(int element : this.unsuccessfulMoves)
                element = 0;
            this.totalMoves = Integer.MAX_VALUE;
        }

        /**
         * Copies exactly the first four counters into a new array, so the message does not share
         * the caller's array; the argument needs at least four entries or the loop throws
         * ArrayIndexOutOfBoundsException.
         */
        public SubProblemSolved(Bid bid, int[] unsuccessfulMoves, int totalMoves) {
            this.bid = bid;
            this.unsuccessfulMoves = new int[4];
            for(int i=0; i<4; i++){
                this.unsuccessfulMoves[i] = unsuccessfulMoves[i];
            }
            this.totalMoves = totalMoves;
        }

        public Bid getBid() {
            return bid;
        }

        public int getTotalMoves() {
            return totalMoves;
        }

        public int[] getUnsuccessfulMoves() {
            return unsuccessfulMoves;
        }
    }

    public static final class CalcCosts {

        private final FJSSTTproblem.Objective objective;
        /**
         * The receiving job's previous bid, which the search actor looks up by job id in the
         * search's stored previous bids.
         */
        private final Bid subproblem_previousBid;

        public CalcCosts(final FJSSTTproblem.Objective objective, Bid previousBid) {
            this.objective = objective;
            this.subproblem_previousBid = previousBid;
        }

        public FJSSTTproblem.Objective getObjective() {
            return objective;
        }

        public Bid getSubproblem_previousBid() {
            return subproblem_previousBid;
        }
    }

    public static final class CostsCalculated {
        private final double price;
        private final int jobId;

        public CostsCalculated(final double price, final int jobId) {
            this.price = price;
            this.jobId = jobId;
        }

        public double getPrice() {
            return price;
        }

        public int getjobId() {
            return jobId;
        }
    }

    public static final class QueryInitialMultipliersRescheduling {}

    
}
