/*
 * Drives a surrogate subgradient search by exchanging messages with one actor per job. Once every
 * job has registered, it broadcasts multipliers and starts round 0, whose bids initialise the
 * search; each later round prices previous bids, re-solves the subproblems the search selects, and
 * updates multipliers until an update succeeds or no subproblem is left. Finished rounds go to
 * feasibility repair, whose results update the best bounds, are reported upstream and are pushed
 * back to the job actors as a schedule. Per-round ratios of unsuccessful VNS moves are recorded
 * along the way.
 */
package at.syvefen.NgMPPS.Actors;

import akka.actor.ActorRef;
import akka.japi.Creator;

import at.ngmpps.fjsstt.model.problem.FJSSTTproblem;
import at.ngmpps.fjsstt.model.problem.subproblem.Bid;
import at.syvefen.NgMPPS.Actors.Messages.FeasibilityProtocol.FeasibilityRepairFinished;
import at.syvefen.NgMPPS.Actors.Messages.JobDualProblemSearchProtocol.CalcCosts;
import at.syvefen.NgMPPS.Actors.Messages.JobDualProblemSearchProtocol.CostsCalculated;
import at.syvefen.NgMPPS.Actors.Messages.JobDualProblemSearchProtocol.JobReady;
import at.syvefen.NgMPPS.Actors.Messages.JobDualProblemSearchProtocol.MultiplierUpdate;
import at.syvefen.NgMPPS.Actors.Messages.JobDualProblemSearchProtocol.QueryInitialMultipliersRescheduling;
import at.syvefen.NgMPPS.Actors.Messages.JobDualProblemSearchProtocol.StartIteration;
import at.syvefen.NgMPPS.Actors.Messages.JobDualProblemSearchProtocol.SubProblemSolved;
import at.syvefen.NgMPPS.Actors.Messages.JobMachineProtocol.ScheduledJobs;
import at.syvefen.NgMPPS.Actors.Messages.MainSolveProtocol.SolutionReady;
import at.syvefen.NgMPPS.DualProblem.SubgradientSearch;
import at.syvefen.NgMPPS.DualProblem.SurrogateSubgradientSearch;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.math3.stat.descriptive.rank.Median;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NgMPPSSurrogateDualProblemSearchActor extends NgMPPSDualProblemSearchActor {
    /**
     * A separately named logger, so the median move-ratio report can be switched on without
     * enabling the main logger.
     */
    static final Logger surrogateLogger =
            LoggerFactory.getLogger("SurrogateLogger");
    /**
     * Created in the constructor; every handler in onReceive reads or updates it.
     */
    protected SurrogateSubgradientSearch search;
    /**
     * Four rows, one per move counter, and iterations+1 columns, one per round index
     * 0..iterations; each cell holds unsuccessful moves divided by total moves for that round, and
     * stays 0.0 when a round reported no moves.
     */
    double[][] moveRatios;
    /**
     * Per-round sums over all job replies that carry statistics; reset each time a round's ratios
     * are written.
     */
    double[] curIt_unsuccessfulMoves = new double[4];
    double curIt_totalMoves;


    public SubgradientSearch getSearch() {
        return search;
    }
    public NgMPPSSurrogateDualProblemSearchActor(final int problemId, final int iterations,
                                                 final int jobs,
                                                 final Properties prop,
                                                 final int machines,
                                                 final int timeSlots,
                                                 final FJSSTTproblem.Objective objective,
                                                 final int maxOperations, final ActorRef FJSSTTActor) {
        super(problemId, iterations, jobs, prop, machines, timeSlots, objective, maxOperations, FJSSTTActor);
        // Built after super(...) so the search uses the same job, machine, slot and operation
        // counts as the coordinator.
        this.search = new SurrogateSubgradientSearch(prop, jobs, machines, timeSlots, objective, maxOperations);

        this.moveRatios = new double[4][iterations+1];

    }

    @Override
    public void onReceive(Object msg) throws Exception {

        // ------------------------------------------------------------------ JobActor Registration ---- //
        if (msg instanceof JobReady) {
            final JobReady job = (JobReady) msg;
            // Registered under the job id, which later indexes the previous bids and the cost
            // array.
            jobActors.put(job.getJobId(), getSender());

            // Uses equality rather than at-least, so the start-up broadcast runs once, when the
            // registration count first reaches jobs.
            if (jobActors.size() == jobs) {
                // All JobActors have send JobReady message. Start solving
                logger.info("All JobActors are ready; start solving");

                // * Start 1. Main Loop Iteration
                missingSubProblemSolutions = jobs;

                // set counters to 0
                curIt_totalMoves = 0.0;
                for (int i=0; i < curIt_unsuccessfulMoves.length; i++)
                    curIt_unsuccessfulMoves[i] = 0;

                // The same multiplier array goes to every job; MultiplierUpdate is sent before
                // StartIteration because Akka keeps message order between one sender and one
                // receiver, so each job has its multipliers before it starts.
                double[][] multipliers = search.getmPositiveMultipliers();
                for (ActorRef jobActor : jobActors.values()) {
                    jobActor.tell(new MultiplierUpdate(multipliers), getSelf());
                    jobActor.tell(new StartIteration(), getSelf());
                }
            }
        }

        // ------ solutions for subproblems received, now update multipliers and start new iteration ---- //
        else if (msg instanceof SubProblemSolved) {
            // Counts down the replies still expected in the current round; the round's evaluation
            // below runs only when it reaches zero.
            missingSubProblemSolutions--;
            SubProblemSolved solution = (SubProblemSolved) msg;
            Bid b = solution.getBid();
            bids.add(b);

            // 2.b accumulate VNS-specific results for later use
            if(solution.getTotalMoves() != Integer.MAX_VALUE) {
                // Only the first four counters are read, matching the fixed length of the
                // message's array.
                for (int i=0; i < 4; i++) {
                    curIt_unsuccessfulMoves[i] += solution.getUnsuccessfulMoves()[i];
                }
                curIt_totalMoves += solution.getTotalMoves();
            }


            // Round 0 has no previous bids or prices yet, so its bids go to initialise rather than
            // to a multiplier update.
            if (missingSubProblemSolutions == 0 && curIteration == 0) {
                // Guards against 0.0/0.0, which would store NaN; for example, 5 unsuccessful moves
                // of the first kind out of 20 total gives moveRatios[0][0] = 0.25.
                if(curIt_totalMoves != 0) {
                    moveRatios[0][curIteration] = curIt_unsuccessfulMoves[0]/curIt_totalMoves;
                    moveRatios[1][curIteration] = curIt_unsuccessfulMoves[1]/curIt_totalMoves;
                    moveRatios[2][curIteration] = curIt_unsuccessfulMoves[2]/curIt_totalMoves;
                    moveRatios[3][curIteration] = curIt_unsuccessfulMoves[3]/curIt_totalMoves;
                }

                // reset counters for the next iteration
                curIt_totalMoves = 0;
                for (int i=0; i < curIt_unsuccessfulMoves.length; i++)
                    curIt_unsuccessfulMoves[i] = 0;


                // * End 1. Main Loop Iteration: initialise the search with the first bids

                search.initialise(bids);
                // Read after initialise so the broadcast carries the multipliers set up from the
                // first bids.
                double[][] multipliers = search.getmPositiveMultipliers();

                // now send the new multipliers (start new iteration)
                for (ActorRef jobActor : jobActors.values()) {
                    jobActor.tell(new MultiplierUpdate(multipliers), getSelf());
                }
                // Incremented before the check, so with iterations = 0 no cost round starts after
                // round 0.
                curIteration++;

                if (curIteration <= iterations) {
                    // Set before any CalcCosts is sent, so every CostsCalculated reply counts
                    // against the full job count.
                    missingCosts = jobActors.size();
                    // 2.1.1 calc costs
                    for (int i : jobActors.keySet()) {
                        // Each job gets its own previous bid, so every registered job id must be a
                        // valid index into getmPreviousBids().
                        jobActors.get(i).tell(new CalcCosts(objective, search.getmPreviousBids()[i]),getSelf());
                    }
                }
            }

            else if (missingSubProblemSolutions == 0) {

                // * Loop 2..n
                if(curIt_totalMoves != 0) {
                    moveRatios[0][curIteration] = curIt_unsuccessfulMoves[0]/curIt_totalMoves;
                    moveRatios[1][curIteration] = curIt_unsuccessfulMoves[1]/curIt_totalMoves;
                    moveRatios[2][curIteration] = curIt_unsuccessfulMoves[2]/curIt_totalMoves;
                    moveRatios[3][curIteration] = curIt_unsuccessfulMoves[3]/curIt_totalMoves;
                }

                // reset counters for the next iteration
                curIt_totalMoves = 0;
                for (int i=0; i < curIt_unsuccessfulMoves.length; i++)
                    curIt_unsuccessfulMoves[i] = 0;

                // Needs iterations >= 2, since round iterations-1 must reach this branch; it runs
                // each time that round completes, including after re-solves. Each median covers a
                // full row, so columns not yet written, including index iterations, count as 0.0.
                if(curIteration == iterations-1 && surrogateLogger.isDebugEnabled()) {
                    Median medianObject = new Median();
                    double[] medianValues = new double[4];
                    medianValues[0] = medianObject.evaluate(moveRatios[0]);
                    medianValues[1] = medianObject.evaluate(moveRatios[1]);
                    medianValues[2] = medianObject.evaluate(moveRatios[2]);
                    medianValues[3] = medianObject.evaluate(moveRatios[3]);

                    surrogateLogger.debug("Median values for VNS move ratios (median over iterations) [total, cascading left, alternative machine, cascading right] : "
                            + "[ "
                            + medianValues[0] + ", "
                            + medianValues[1] + ", "
                            + medianValues[2] + ", "
                            + medianValues[3] + " ]");
                }

                // 2.2 Multiplier update
                boolean successfulBid = search.firstPostSolvePart(bids, curIteration);

                // 2.3 (partial) evaluation per-job of updated multipliers (for better bid check)
                List<Integer> subProblems = new ArrayList<>();
                // The problem list is fetched only after an unsuccessful update; on success the
                // empty list stays and the round ends.
                if (!successfulBid) {
                    subProblems = search.getProblemList();
                }

                // An empty list also ends the round, since nothing would be re-solved and no reply
                // would ever arrive to continue.
                if (successfulBid || subProblems.size() == 0) {
                    // this iteration was finished
                    // 2.4 update solution info and Perform Feasibility Check Repair
                    search.secondPostSolvePart(curIteration);
                    // Repair is requested for the round just finished, before the counter moves
                    // on; its result comes back later as FeasibilityRepairFinished, possibly while
                    // the next round is already running.
                    callFeasibilityRepair(curIteration);
                    curIteration++;
                    if (curIteration <= iterations) {
                        // 2.1.1 calc costs = new-multipliers * previous bid
                        missingCosts = jobActors.size();
                        // Fetched after secondPostSolvePart so jobs price their previous bids with
                        // the updated multipliers, which each job receives before its CalcCosts.
                        double[][] multipliers = search.getmPositiveMultipliers();

                        for (int jobId : jobActors.keySet()) {
                            jobActors.get(jobId).tell(new MultiplierUpdate(multipliers),getSelf());
                            jobActors.get(jobId).tell(new CalcCosts(objective, search.getmPreviousBids()[jobId]),getSelf());
                        }
                    } else {
                        // * End Final Loop Iteration: the repair of the last iteration, iterations,
                        // was requested above
                    }
                } else {
                    // solve the remaining subproblems again
                    missingSubProblemSolutions = subProblems.size();
                    // Cleared so the next evaluation sees only the bids of the re-solved
                    // subproblems.
                    bids.clear();
                    for (int subProblem : subProblems) {
                        jobActors.get(subProblem).tell(new StartIteration(),getSelf());
                    }
                }
            }
        }

        // ------------------------------------ Reduced Bid Prices calculated  ---- //
        else if (msg instanceof CostsCalculated) {
            missingCosts--;
            CostsCalculated cost = (CostsCalculated) msg;
            // Stored by the job id carried in the message rather than by sender, so replies may
            // arrive in any order.
            costsArr[cost.getjobId()] = cost.getPrice();
            if (missingCosts == 0) {
                // Prices reach the search only after every job has answered, and the search alone
                // decides which subproblems run next.
                search.updatePrices(costsArr);
                List<Integer> subProblems = search.getProblemList();
                missingSubProblemSolutions = subProblems.size();
                bids.clear();
                for (int subProblem : subProblems) {
                    jobActors.get(subProblem).tell(new StartIteration(), getSelf());
                }
            }
        }

        // --------------------------------------------------------------- Feasibility Repair  ---- //
        else if (msg instanceof FeasibilityRepairFinished) {
            FeasibilityRepairFinished finished = (FeasibilityRepairFinished) msg;

            // Called for every repair result, including the last, so the bounds reported below
            // already include this solution.
            boolean betterSol = search.updateSolution(finished.getFeasibleSolution());

            // Iterations run from 0 to iterations, so only the repair of the last one is reported
            // as finished, whether or not it improved a bound.
            if (finished.getFeasibleSolution().getIteration() == iterations) {
                logger.info("FeasibilityRepairFinished && SolutionReady.finished: "
                        + "MaxLowerBound" + search.getMaxLowerBoundSolution()
                        + " MinUpperBound" + search.getMinUpperBoundSolution());
                FJSSTTActor.tell(
                        new SolutionReady(problemId, search.getMaxLowerBoundSolution(), search.getMinUpperBoundSolution(), true), getSelf());
            } else if(betterSol) {
                logger.info("FeasibilityRepairFinished && SolutionReady.better: "
                        + "MaxLowerBound" + search.getMaxLowerBoundSolution()
                        + " MinUpperBound" + search.getMinUpperBoundSolution());
                FJSSTTActor.tell(
                        new SolutionReady(problemId, search.getMaxLowerBoundSolution(), search.getMinUpperBoundSolution(), false), getSelf());
            }

            // ------------------------------------- Now reschedule the job actors  ---- //
            for (final ActorRef jobActor : jobActors.values()) {
                // Multipliers are passed as null; only the repaired begin times and machine
                // assignments are forwarded, in a new message per job actor built around the same
                // arrays.
                ScheduledJobs sj = new ScheduledJobs(null,
                        finished.getFeasibleSolution().getOperationsBeginTimes(),
                        finished.getFeasibleSolution().getOperationsMachineAssignments());
                // now forward scheduled jobs to all job actors
                jobActor.tell(sj, getSelf());
            }

        }


        // -------------------------------------------- Request InitialMultipliers for Rescheduling  ---- //
        else if (msg instanceof QueryInitialMultipliersRescheduling) {
            // Replies to whoever asked, which need not be a registered job, with the search's
            // current positive multipliers.
            MultiplierUpdate message = new MultiplierUpdate(search.getmPositiveMultipliers());
            this.getSender().tell(message, getSelf());
        } else
            unhandled(msg);
    }

    /**
     * Factory that stores the constructor arguments so Akka can build the actor later through the
     * Creator interface; create passes them on in the constructor's order.
     */
    public static final class NgMPPSSurrogateDualProblemSearchActorCreator implements Creator<NgMPPSSurrogateDualProblemSearchActor> {
        /**
         * Needed because akka.japi.Creator extends Serializable.
         */
        private static final long serialVersionUID = 1L;
        private final int jobs;
        private final Properties prop;
        private final int machines;
        private final int timeSlots;
        private final FJSSTTproblem.Objective objective;
        private final int maxOperations;
        private final ActorRef FJSSTTActor;
        private final int iterations;
        private final int problemId;

        public NgMPPSSurrogateDualProblemSearchActorCreator(final int problemId,
                                                            final int iterations,
                                                            final int jobs,
                                                            final Properties prop,
                                                            final int machines,
                                                            final int timeSlots,
                                                            final FJSSTTproblem.Objective objective,
                                                            final int maxOperations,
                                                            final ActorRef FJSSTTActor) {
            this.jobs = jobs;
            this.prop = prop;
            this.machines = machines;
            this.timeSlots = timeSlots;
            this.objective = objective;
            this.maxOperations = maxOperations;
            this.FJSSTTActor = FJSSTTActor;
            this.iterations = iterations;
            this.problemId = problemId;
        }

        @Override
        public NgMPPSSurrogateDualProblemSearchActor create() throws Exception {
            return new NgMPPSSurrogateDualProblemSearchActor(
                    problemId,
                    iterations,
                    jobs,
                    prop,
                    machines,
                    timeSlots,
                    objective,
                    maxOperations,
                    FJSSTTActor);
        }
    }
}
