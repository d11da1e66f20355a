/*
 * Searches for a schedule of a single job's operations, a machine and a beginning time slot for
 * each, by Variable Neighbourhood Search, and returns the best one found as a Bid. The
 * constructors copy the search parameters into fields and collect the operations that have more
 * than one alternative machine; the setters may change the parameters before a solve. solve picks
 * a time-limited or an iteration-limited driver. Each driver builds a random start and then
 * repeatedly calls internalLoop, which perturbs the schedule with shake at growing distances and
 * improves the result with left shifts, machine changes and right shifts from Neighbourhoods.
 * solveRescheduling follows the same path but keeps the operations before firstOp as given by a
 * static schedule and costs candidates against it.
 */
package at.syvefen.NgMPPS.Subproblem;

import at.ngmpps.fjsstt.model.problem.subproblem.Bid;
import at.ngmpps.fjsstt.model.problem.subproblem.SubproblemInstance;
import at.ngmpps.fjsstt.model.problem.subproblem.SubproblemSolverConfig;
import at.ngmpps.fjsstt.model.problem.subproblem.SubproblemSolverType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Implementation of a Variable Neighbourhood Search algorithm for the sub-problems. */
public class VNSSubproblemSolver implements SubproblemSolver
{
    //TODO check randomness

    private SubproblemInstance mSubproblem;
    /**
     * Number of outer VNS passes run by solveCounting and solve_increasingShiftDistances;
     * solveDuration and solveRescheduling do not read it.
     */
    private int                mExecutionIterations;
    /**
     * Time budget in milliseconds, measured with System.currentTimeMillis; a positive value makes
     * solve use solveDuration, and zero or less selects solveCounting.
     */
    private int                mExecutionTime;
    /**
     * Inclusive upper bound on the random idle slots added between one operation's arrival and the
     * next operation's start in random schedules; createRandomInitialSolution_jobSlack also
     * compares the average available slack against it.
     */
    private int                mMaxSlack;
    static final Logger mLogger = LoggerFactory.getLogger(VNSSubproblemSolver.class);

    /**
     * Largest shake distance that reassigns machines; internalLoop also tries this value plus one,
     * which delays a tail of operations, and plus two, which draws a new random schedule.
     */
    private int mMaxShakingDistance;

    /**
     * Rounds of left-shift, machine-change and right-shift moves run after each shake.
     */
    private int mLS_iterations;
    /**
     * Bounds the random offset of the first operation in random schedules and the delay applied by
     * inflate, and is the largest shift distance in solve_increasingShiftDistances. inflate needs
     * it to be at least 1, since Random.nextInt requires a positive bound.
     */
    private int mMaxShiftDistance;
    /**
     * Number of alternative-machine moves each local search round attempts.
     */
    private int mLS_altMachine_tries;
    private SubproblemSolverType mType = SubproblemSolverType.VariableNeighbourhoodSearch;

    /**
     * Picks the operations moved in the local search of internalLoop and
     * internalLoop_rescheduling.
     */
    private final Random                                   mRNG = new Random();
    int []mUnsuccessfulMoves = new int[4];
    int mTotalMoves = 0;
    /**
     * Indices, from the constructor's firstOp upward, of operations with more than one alternative
     * machine. When the list is empty, shake returns its input unchanged and the internal loops
     * skip machine-change moves.
     */
    private final List<Integer> mOperationsAM;

    /**
     * Separate generator used by shake and inflate to choose operations, delays and the shift
     * direction of random restarts.
     */
    private final Random rng = new Random();

    /**
     * firstOp 0 makes every operation with alternatives eligible for machine changes and shakes.
     */
    public VNSSubproblemSolver(SubproblemInstance subproblem, final SubproblemSolverConfig config)
    {
        this(subproblem, config, 0);
    }

    public VNSSubproblemSolver(SubproblemInstance subproblem, final SubproblemSolverConfig config,
                               int firstOp)
    {
        mSubproblem = subproblem;

        mExecutionIterations = config.getExecutionIterations();
        mExecutionTime = config.getExecutionTime();
        // Slack and shift limits come from per-job arrays indexed by this subproblem's job ID, so
        // the config must hold an entry for that ID.
        mMaxSlack = config.getMaxSlacks()[subproblem.getJobID()];
        mMaxShakingDistance = config.getMaxShakingDistance();
        mLS_iterations = config.getLS_iterations();
        mMaxShiftDistance = config.getMaxShiftDistances()[subproblem.getJobID()];
        mLS_altMachine_tries = config.getLS_altMachine_tries();

        mOperationsAM = new ArrayList<>();
        // Operations with a single alternative machine are left out, because a machine change has
        // nowhere else to send them.
        for (int op = firstOp; op < mSubproblem.getOperations(); op++) {
            if (mSubproblem.getAltMachines().get(op).size() > 1) {
                mOperationsAM.add(op);
            }
        }
    }

    /**
     * Uses fixed default parameters instead of a config; mExecutionTime 20 is positive, so solve
     * runs the time-limited driver for about 20 ms.
     */
    public VNSSubproblemSolver(SubproblemInstance subproblem, int firstOp)
    {

        mSubproblem = subproblem;

        mExecutionIterations = 50;
        mExecutionTime = 20;
        mMaxSlack = 5;
        mMaxShakingDistance = 2;
        mLS_iterations = 150;
        mMaxShiftDistance = 50;
        mLS_altMachine_tries = 1;

        mOperationsAM = new ArrayList<>();
        for (int op = firstOp; op < mSubproblem.getOperations(); op++) {
            if (mSubproblem.getAltMachines().get(op).size() > 1) {
                mOperationsAM.add(op);
            }
        }
    }

    /** Simplest constructor, using default VNS parameters:
     * these parameters can be changed afterwards through the setters.
     *
     * @param subproblem
     */
    public VNSSubproblemSolver(SubproblemInstance subproblem)
    {
        this(subproblem, 0);
    }

    /** Prototype.
     *Current implementation of Variable Neighbourhood Search, outer loop.
     * VNS iterations will be performed (defined by the parameter mExecutionIterations),
     * while keeping the best solution in a tuple. Such solution can be updated in the internal
     * loop (shaking plus local search).
     */
    public Bid solve_increasingShiftDistances()
    {
        // This method picks its operations with its own generator, while shake still draws from
        // the field rng.
        Random rng = new Random( );

        /* start a tuple solution with a random solution */
        VNSSubproblemSolution solution = createRandomInitialSolution_jobSlack();
        mLogger.debug("Initial cost of random solution: " + solution.calcCost(mSubproblem.getObjective()));

        // Unlike mOperationsAM, this list always starts at op 0. Without such operations the local
        // search makes no alternative-machine move.
        List<Integer> operationsAM = new ArrayList<>();
        // Map.get returns null for an operation without an entry, so every index from 0 to
        // getOperations()-1 must be a key here.
        Map<Integer, List<Integer>> opsToAltMachines= mSubproblem.getAltMachines();
        for (int op = 0; op < mSubproblem.getOperations(); op++) {
            if (opsToAltMachines.get(op).size() > 1) operationsAM.add(op);
        }

        // Unlike internalLoop, k here only runs up to mMaxShakingDistance, so only
        // machine-reassigning shakes are used and never inflate or random restarts.
        for (int counter = 0; counter < mExecutionIterations; counter++)
        {
            mLogger.debug("VNS iteration #" + counter);
            // k advances only in the else branch at the end of the body, and a strictly better
            // shake result resets it to 1, so the loop ends after mMaxShakingDistance consecutive
            // failures.
            for (int k = 1; k <= mMaxShakingDistance; ) {
                //.shake
                VNSSubproblemSolution neighbour_shaking = shake(k, solution);
                double neighbour_shaking_cost = neighbour_shaking.calcCost(mSubproblem.getObjective());
                mLogger.debug(" *** SHAKING *** with distance " + k + ", resulting neighbour cost: " + neighbour_shaking_cost );



                //Local search
                for (int n= 0; n < mLS_iterations; n++) {

                    mLogger.debug("LS iteration #" + n);
                    // The shift distance starts at 1 in every local search round and grows by one
                    // after each pass that does not beat the shaken cost; with mMaxShiftDistance
                    // 3, the passes use distances 1, 2 and 3 unless one of them improves first.
                    int shiftDistance = 1;
                    // Each round starts over from the current shaken schedule, so moves accepted
                    // within a round carry over only if that round ends by adopting neighbour_LS.
                    VNSSubproblemSolution neighbour_LS= new VNSSubproblemSolution(mSubproblem,
                                                                                  neighbour_shaking.getMachineAssignments(),
                                                                                  neighbour_shaking.getBeginningTimesOffsets());
                    double neighbour_LS_cost = neighbour_shaking_cost;
                    int randOperation;
                    VNSSubproblemSolution neighbour_LS_LS;
                    while (shiftDistance <= mMaxShiftDistance)
                    {
                        //SHIFT LEFT
                        randOperation = rng.nextInt(mSubproblem.getOperations());
                        // The left, machine and right moves of one pass apply one after another to
                        // neighbour_LS, and each is accepted when its error code is 0 and its cost
                        // is not higher.
                        neighbour_LS_LS = Neighbourhoods
                                .cascadingLeftShifts(neighbour_LS, randOperation, shiftDistance, mSubproblem);
                        double neighbour_LS_LS_cost = neighbour_LS_LS.calcCost(mSubproblem.getObjective());

                        /* Check feasibility of the resulting schedule. In case it is improved by the shift,
                           replace neighbour_LS */
                        if (neighbour_LS_LS.getErrorCode() == 0 && neighbour_LS_LS_cost <= neighbour_LS_cost)
                        {
                            neighbour_LS = new VNSSubproblemSolution(mSubproblem,
                                                                     neighbour_LS_LS.getMachineAssignments(),
                                                                     neighbour_LS_LS.getBeginningTimesOffsets());
                            neighbour_LS_cost = neighbour_LS_LS_cost;
                            mLogger.debug("SL improved solution, cost: " + neighbour_LS_cost +
                                            " shift distance: " + shiftDistance);
                        }

                        //ALTERNATIVE MACHINES (FOR OPERATIONS THAT HAVE THEM)
                        for (int j= 0; j < mLS_altMachine_tries && operationsAM.size()!=0; j++)
                        {
                            //choose one operation with alternative machines
                            randOperation = operationsAM.get(rng.nextInt(operationsAM.size()));
                            neighbour_LS_LS = Neighbourhoods
                                    .selectAlternativeMachineAM1(neighbour_LS, randOperation, mSubproblem);
                            neighbour_LS_LS_cost = neighbour_LS_LS.calcCost(mSubproblem.getObjective());


                            if (neighbour_LS_LS.getErrorCode() == 0 && neighbour_LS_LS_cost <= neighbour_LS_cost)
                            {
                                neighbour_LS = new VNSSubproblemSolution(mSubproblem,
                                                                         neighbour_LS_LS.getMachineAssignments(),
                                                                         neighbour_LS_LS.getBeginningTimesOffsets());
                                neighbour_LS_cost = neighbour_LS_LS_cost;
                                mLogger.debug("AM improved solution, cost: " + neighbour_LS_cost);
                            }
                        }

                        //SHIFT RIGHT
                        randOperation = rng.nextInt(mSubproblem.getOperations());
                        neighbour_LS_LS = Neighbourhoods
                                .cascadingRightShifts(neighbour_LS, randOperation, shiftDistance, mSubproblem);
                        neighbour_LS_LS_cost = neighbour_LS_LS.calcCost(mSubproblem.getObjective());


                        if (neighbour_LS_LS.getErrorCode() == 0 && neighbour_LS_LS_cost <= neighbour_LS_cost)
                        {
                            neighbour_LS = new VNSSubproblemSolution(mSubproblem,
                                                                     neighbour_LS_LS.getMachineAssignments(),
                                                                     neighbour_LS_LS.getBeginningTimesOffsets());
                            neighbour_LS_cost = neighbour_LS_LS_cost;
                            mLogger.debug("SR improved solution, cost: " + neighbour_LS_cost +
                                            " shift distance: " + shiftDistance);
                        }

                        // Strictly beating the shaken cost adopts the local result as the new
                        // shaken schedule and sets shiftDistance past the limit to leave the while
                        // loop; an equal cost only moves on to the next distance.
                        if (neighbour_LS_cost < neighbour_shaking_cost){
                            //exit the shift loop and replace neighbour_shaking with neighbour_LS, and iterate again
                            shiftDistance = mMaxShiftDistance+1;
                            neighbour_shaking = new VNSSubproblemSolution(mSubproblem,
                                                                          neighbour_LS.getMachineAssignments(),
                                                                          neighbour_LS.getBeginningTimesOffsets());
                            neighbour_shaking_cost = neighbour_LS_cost;
                        }
                        else
                            shiftDistance++;
                    }
                }
                // find k such that neighbour_shaking is an 'improvement'
                if (neighbour_shaking_cost < solution.calcCost(mSubproblem.getObjective())){
                    // Keeps the best schedule; a strict improvement is required, so an equal-cost
                    // shake never replaces it.
                    solution = new VNSSubproblemSolution(mSubproblem,
                                                         neighbour_shaking.getMachineAssignments(),
                                                         neighbour_shaking.getBeginningTimesOffsets());
                    mLogger.debug("Local Search improved best solution, cost is " + neighbour_shaking_cost);
                    k = 1;
                }
                else k++;
            }
        }

        mLogger.debug("Final cost: " + solution.calcCost(mSubproblem.getObjective()));



        // Converts the best schedule found into the Bid returned to the caller.
        return solution.convertToBid();
    }


    @Override
    public Bid solve(){
        // The sign of mExecutionTime alone chooses the stopping rule.
        if (mExecutionTime > 0)
            return solveDuration();
        else
            return solveCounting();
    }

    /** Job solver method, using the number of VNS iterations to limit the search.
     */
    protected Bid solveCounting()
    {

        // Counters are cleared so that values read through the getters belong to this run.
        mTotalMoves = 0;
        for (int i = 0; i < mUnsuccessfulMoves.length; i++)
            mUnsuccessfulMoves[i] = 0;

        /* start a tuple solution with a random solution */
        VNSSubproblemSolution solution = createRandomSolution( 0, true );
        mLogger.debug("Job " + mSubproblem.getJobID() + ", initial cost of random solution: " + solution.calcCost(mSubproblem.getObjective()));

        // Every pass restarts the shake distance at 1; internalLoop replaces the schedule only
        // with a strictly cheaper one, so the cost never rises from one pass to the next.
        for (int counter = 0; counter < mExecutionIterations; counter++)
        {
            mLogger.debug("VNS iteration #" + counter);
            int k = 1;
            solution = internalLoop(solution, k);
        }

        mLogger.debug("Final cost: " + solution.calcCost(mSubproblem.getObjective()));
        solution.print("final");

        return solution.convertToBid();
    }

    /** Job solver method, using one duration parameter to limit the search.
     */
    public Bid solveDuration()
    {

        mTotalMoves = 0;
        long startTime = System.currentTimeMillis();

        /* start a tuple solution with a random solution */
        VNSSubproblemSolution solution = createRandomSolution( 0, true );
        mLogger.debug("Job " + mSubproblem.getJobID() + ", initial cost of random solution: " + solution.calcCost(mSubproblem.getObjective()));

        int counter = 0;
        long elapsedTime = 0;

        // Elapsed time is checked only after a whole internalLoop call, so a run can exceed
        // mExecutionTime by one pass; when mExecutionTime is positive, at least one pass runs
        // because elapsedTime starts at 0.
        while(elapsedTime<mExecutionTime)
        {
            counter++;
            mLogger.debug("***Elapsed time [ms]: " + elapsedTime + ", starting VNS iteration " + counter);


            int k = 1;
            solution = internalLoop(solution, k);

            elapsedTime = System.currentTimeMillis()-startTime;
        }

        mLogger.debug("Final cost: " + solution.calcCost(mSubproblem.getObjective()));
        solution.print("final");

        return solution.convertToBid();
    }

    /**
     * Runs shakes at distances k up to mMaxShakingDistance+2, each followed by mLS_iterations
     * rounds of local search, and returns either the input schedule or a strictly cheaper one. A
     * better shake result is adopted and k drops back to 1; otherwise k grows, so the method
     * returns once every distance from 1 has failed in a row. With mMaxShakingDistance 2,
     * distances 1 and 2 change machines, 3 inflates and 4 restarts randomly.
     */
    private VNSSubproblemSolution internalLoop(VNSSubproblemSolution solution, int k)
    {

        while (k <= mMaxShakingDistance + 2)
        {

            //.shake
            VNSSubproblemSolution neighbour_shaking = shake(k, solution);
            double neighbour_shaking_cost = neighbour_shaking.calcCost(mSubproblem.getObjective());
            mLogger.debug(" *** SHAKING *** with distance " + k + ", resulting neighbour cost: " + neighbour_shaking_cost );

            //Local search
            for (int n= 0; n < mLS_iterations; n++)
            {

                mLogger.debug("LS iteration #" + n);

                // Placeholders; the first move overwrites both before they are read.
                VNSSubproblemSolution neighbour_LS = null;
                double neighbour_LS_cost = Double.POSITIVE_INFINITY;
                int randOperation;

                //SHIFT LEFT
                randOperation = mRNG.nextInt(mSubproblem.getOperations());
                // The shift starts at an operation drawn from all operations, not only from those
                // with alternative machines.
                neighbour_LS = Neighbourhoods
                        .cascadingLeftShifts(neighbour_shaking, randOperation, mSubproblem);
                neighbour_LS_cost = neighbour_LS.calcCost(mSubproblem.getObjective());

                /* Check feasibility of the resulting schedule. In case it is improved by the shift,
                   replace neighbour_shaking */
                if (neighbour_LS.getErrorCode() == 0 && neighbour_LS_cost <= neighbour_shaking_cost)
                {
                    // Local search improves neighbour_shaking directly instead of a separate copy,
                    // so its cost never rises across rounds; ties are accepted, so the search can
                    // move along equal-cost schedules.
                    neighbour_shaking = new VNSSubproblemSolution(mSubproblem,
                                                                  neighbour_LS.getMachineAssignments(),
                                                                  neighbour_LS.getBeginningTimesOffsets());
                    neighbour_shaking_cost = neighbour_LS_cost;
                    mLogger.debug("SL improved solution, cost: " + neighbour_shaking_cost);
                }


                //ALTERNATIVE MACHINES (FOR OPERATIONS THAT HAVE THEM)
                for (int j= 0; j < mLS_altMachine_tries && mOperationsAM.size()!=0; j++)
                {
                    //choose one operation with alternative machines
                    randOperation = mOperationsAM.get(mRNG.nextInt(mOperationsAM.size()));

                    // The machine change starts from the current shaken schedule, which already
                    // includes any left shift accepted in this round.
                    neighbour_LS = Neighbourhoods
                            .selectAlternativeMachineAM1(neighbour_shaking, randOperation,
                                                         mSubproblem);
                    neighbour_LS_cost = neighbour_LS.calcCost(mSubproblem.getObjective());


                    if (neighbour_LS.getErrorCode() == 0 && neighbour_LS_cost <= neighbour_shaking_cost)
                    {
                        neighbour_shaking = new VNSSubproblemSolution(mSubproblem,
                                                                      neighbour_LS.getMachineAssignments(),
                                                                      neighbour_LS.getBeginningTimesOffsets());
                        neighbour_shaking_cost = neighbour_LS_cost;
                        mLogger.debug("AM improved solution, cost: " + neighbour_shaking_cost);
                    }
                }

                //SHIFT RIGHT
                randOperation = mRNG.nextInt(mSubproblem.getOperations());
                neighbour_LS = Neighbourhoods
                        .cascadingRightShifts(neighbour_shaking, randOperation, mSubproblem);
                neighbour_LS_cost = neighbour_LS.calcCost(mSubproblem.getObjective());

                // Same acceptance rule as above: error code 0 and a cost no higher than that of
                // the current shaken schedule.
                if (neighbour_LS.getErrorCode() == 0 && neighbour_LS_cost <= neighbour_shaking_cost)
                {
                    neighbour_shaking = new VNSSubproblemSolution(mSubproblem,
                                                                  neighbour_LS.getMachineAssignments(),
                                                                  neighbour_LS.getBeginningTimesOffsets());
                    neighbour_shaking_cost = neighbour_LS_cost;
                    mLogger.debug("SR improved solution, cost: " + neighbour_shaking_cost);
                }

            }
            // find k such that neighbour_shaking is an 'improvement'
            if (neighbour_shaking_cost < solution.calcCost(mSubproblem.getObjective()))
            {
                // The kept schedule is rebuilt from the shaken schedule's assignments and offsets
                // as a new object instead of keeping the neighbour object itself.
                solution = new VNSSubproblemSolution(mSubproblem,
                                                     neighbour_shaking.getMachineAssignments(),
                                                     neighbour_shaking.getBeginningTimesOffsets());
                mLogger.debug("Local Search improved best solution, cost is " + neighbour_shaking_cost);
                // A success restarts the neighbourhood sequence at the smallest shake.
                k = 1;
            }
            else k++;

        }
        return solution;
    }

    /**
     * Plain shake with firstOp 0 and no static schedule, so a random restart draws a whole new
     * schedule around the first operation's current start.
     */
    public VNSSubproblemSolution shake(int distance, VNSSubproblemSolution solution)
    {
        return shake(distance, solution, 0, 0, null);
    }

    public VNSSubproblemSolution shake(int distance,
                                       VNSSubproblemSolution solution,
                                       int firstOp,
                                       int timeOffset,
                                       VNSSubproblemSolution staticSchedule)
    {
        // This holds for every distance, including inflate and random restart, and leaves the
        // input's error code untouched.
        if (mOperationsAM.size() == 0)
        {
            mLogger.debug("+++ Shake method reports: no operations with alternative machines, shaking not possible, returning input solution.");
            return solution;
        }

        VNSSubproblemSolution neighbour = new VNSSubproblemSolution(mSubproblem,
                                                                    solution.getMachineAssignments(),
                                                                    solution.getBeginningTimesOffsets());
        // Distances up to the maximum reassign that many randomly chosen operations; the next
        // distance delays a tail of operations; any larger distance replaces the schedule with a
        // random one.
        if(distance <= mMaxShakingDistance)
        {
            // Operations are drawn with replacement, so the same operation may be changed twice.
            for (int i= 0; i < distance; i++)
            {
                int op = mOperationsAM.get(rng.nextInt(mOperationsAM.size()));
                neighbour = Neighbourhoods
                        .selectAlternativeMachineAM2(neighbour, op, mSubproblem, 1, timeOffset);
                if (neighbour.getErrorCode() == -1)
                {
                    // On a failed move the input solution is flagged with -1 and returned instead
                    // of the partial neighbour.
                    solution.setErrorCode(-1);
                    return solution;
                }
            }
        }

        else if (distance == mMaxShakingDistance + 1){
            // The operation to delay is taken from mOperationsAM, so a delayed tail only ever
            // starts at an operation with alternative machines.
            int op = mOperationsAM.get(rng.nextInt(mOperationsAM.size()));
            neighbour = inflate(neighbour, op);
        }

        else{
            //assumes that when distance == mMaxShakingDistance + 2 a random solution is required
            if (firstOp>0)
                neighbour = createRandomSolution(timeOffset, staticSchedule, firstOp);
            else{
                // In plain mode the restart is centred on the current first start: with
                // probability 0.8 it starts up to mMaxShiftDistance slots later, otherwise up to
                // that many slots earlier, clamped at 0.
                double probability_ShiftRight = 0.8;
                if (rng.nextDouble()<probability_ShiftRight)
                    neighbour = createRandomSolution(neighbour.getBeginningTimesOffsets()[0], true);
                else
                    neighbour = createRandomSolution(neighbour.getBeginningTimesOffsets()[0], false);
            }
        }

        // Resets the error code so the returned neighbour carries 0, the value the callers'
        // acceptance checks look for.
        neighbour.setErrorCode(0);
        return neighbour;
    }

    /** Delays the given operation and all following ones by the same random amount. */
    private VNSSubproblemSolution inflate(VNSSubproblemSolution neighbour, int op)
    {
        // The delay is drawn uniformly from 1 to mMaxShiftDistance inclusive.
        int inf = rng.nextInt(mMaxShiftDistance) + 1;

        // Adding the same delay to op and to every later operation keeps all the gaps between
        // them; for op 2 with a delay of 3, offsets 0, 5, 9, 14 become 0, 5, 12, 17. The offsets
        // array is changed in place and the same object is returned.
        for (int i = op; i < mSubproblem.getOperations(); i++) {
            neighbour.getBeginningTimesOffsets()[i] += inf;
        }

        return neighbour;
    }


    /**
     * This method calculates a shake for the current solution: a number of operations with alternative
     * machines, given by the 'distance' parameter, is picked randomly and assigned to another machine.
     * Note that the cost of the current solution (parameter solution) is not updated, as for
     * VNS search it is expected that an inner cycle will follow.
     * @param operationsAM Operations that have alternative machines
     * @param distance Distance of shake to perform.
     * @param solution Current solution for the neighbourhood
     * @return The neighbour of the current solution, according to the 'shake' implementation
     */
    public VNSSubproblemSolution shake_old(
            List<Integer> operationsAM, int distance, VNSSubproblemSolution solution)
    {
        //TODO add slack? Currently shake implementation uses existing slack between operations
        //or tries to shift - changes the structure originally given by slack

        if (operationsAM.size() == 0)
        {
            mLogger.debug("+++ Shake method reports: no operations with alternative machines, shaking not possible, returning input solution.");
            return solution;
        }

        // Same machine-change shake as shake uses for distances up to the maximum, but over the
        // given list, with no distance limit and no time offset passed to the move.
        VNSSubproblemSolution neighbour = new VNSSubproblemSolution(mSubproblem,
                                                                    solution.getMachineAssignments(),
                                                                    solution.getBeginningTimesOffsets());
        Random rng = new Random( );
        for (int i= 0; i < distance; i++)
        {
            int op = operationsAM.get(rng.nextInt(operationsAM.size()));
            neighbour = Neighbourhoods.selectAlternativeMachineAM2(neighbour, op, mSubproblem, 1);
            if (neighbour.getErrorCode() == -1)
            {
                solution.setErrorCode(-1);
                return solution;
            }
        }
        neighbour.setErrorCode(0);
        return neighbour;
    }

    /**
     * Builds a schedule from operation 0: random machines, a random start near startSlot, and then
     * each operation placed after its predecessor's completion, travel time and random slack.
     * shiftRight decides whether the first start lies at or after startSlot or at or before it,
     * never below 0. A schedule that runs past the horizon is pulled left as a block.
     */
    public VNSSubproblemSolution createRandomSolution(int startSlot, boolean shiftRight)
    {
        Random rng = new Random( );
        VNSSubproblemSolution solution = new VNSSubproblemSolution(mSubproblem);
        // Completion times are inclusive last slots, so an operation starting at b with process
        // time p completes at b+p-1.
        int precedingCompletionTime = -1;
        int travelTime = 0;
        int randomSlack = 0;
        for (int op =0; op < mSubproblem.getOperations(); op++)
        {
            List<Integer> opAltMachines = mSubproblem.getAltMachines().get(op);
            // The alternatives are copied into an ArrayList for index-based random selection; an
            // operation with no alternatives makes nextInt(0) throw.
            ArrayList<Integer> opAltMachinesList = new ArrayList<>();
            for (int machine : opAltMachines)
            { opAltMachinesList.add(machine); }

            int opRandomMachine = opAltMachinesList.get(rng.nextInt(opAltMachinesList.size()));
            solution.getMachineAssignments()[op] = opRandomMachine;
            if (op == 0)
            {
                if (shiftRight) {
                    // The start is drawn from startSlot to startSlot+mMaxShiftDistance inclusive.
                    solution.getBeginningTimesOffsets()[op] = startSlot + rng.nextInt(mMaxShiftDistance +1);
                }else{
                    // The earlier variant may fall below 0, so it is clamped.
                    solution.getBeginningTimesOffsets()[op] = startSlot - rng.nextInt(mMaxShiftDistance+1);
                    if (solution.getBeginningTimesOffsets()[op]<0)
                        solution.getBeginningTimesOffsets()[op]=0;
                }
                precedingCompletionTime =
                        solution.getBeginningTimesOffsets()[op] + mSubproblem.getProcessTimes()[op][opRandomMachine]-1;
            }
            if (op > 0)
            {
                // Travel time is looked up as [from machine][to machine] for the machines of
                // consecutive operations.
                travelTime = mSubproblem.getTravelTimes()[solution.getMachineAssignments()[op - 1]][solution.getMachineAssignments()[op]];

                /*TODO: random place the job within a CANDIDATE (time window)
                * instead of assigning slack randomly as the sum of "more tightly packing" operations.*/
                if (mMaxSlack > 0)
                {   //this assigns slack randomly between operations (visible local minima)
                    // Slack lies between 0 and mMaxSlack inclusive; a zero or negative mMaxSlack
                    // adds no slack.
                    randomSlack = rng.nextInt(mMaxSlack + 1);
                }
                else
                {
                    randomSlack = 0;
                }

                // With the predecessor completing at 6, travel 2 and slack 1, this operation
                // begins at 6+1+2+1 = 10.
                solution.getBeginningTimesOffsets()[op] = precedingCompletionTime + 1 + travelTime + randomSlack;
                precedingCompletionTime =
                        solution.getBeginningTimesOffsets()[op] + mSubproblem.getProcessTimes()[op][opRandomMachine]-1;
            }
        }

        //Adjustment
        if (precedingCompletionTime >= mSubproblem.getTimeSlots())
        {   int diff = precedingCompletionTime - mSubproblem.getTimeSlots() + 1;
            // diff moves the last completion to getTimeSlots()-1; with 100 slots and a last
            // completion of 104, diff is 5 and every start drops by 5.
            for (int j=0; j<mSubproblem.getOperations(); j++)
                solution.getBeginningTimesOffsets()[j] = solution.getBeginningTimesOffsets()[j]-diff;
            // This is only logged; the shifted schedule is still returned, even though it now
            // starts before startSlot and possibly below 0.
            if (solution.getBeginningTimesOffsets()[0] < startSlot) mLogger.error("VNSSubproblemSolver.createRandomSolution: not possible to create random solution in the time interval [" + startSlot + ", " + mSubproblem.getTimeSlots() + ")");
        }

        solution.print("random");
        return solution;
    }

    /**
     * Rescheduling variant: operations before firstOp keep the static schedule's machines and
     * starts, and only the remaining operations get random machines and starts no earlier than
     * startSlot.
     */
    public VNSSubproblemSolution createRandomSolution(int startSlot, VNSSubproblemSolution staticSchedule, int firstOp)
    {
        Random rng = new Random();
        VNSSubproblemSolution solution = new VNSSubproblemSolution(mSubproblem);
        // Copies a prefix of length firstOp from staticSchedule, for both starts and machines.
        System.arraycopy(staticSchedule.getBeginningTimesOffsets(), 0, solution.getBeginningTimesOffsets(), 0, firstOp);
        System.arraycopy(staticSchedule.getMachineAssignments(),    0, solution.getMachineAssignments(),    0, firstOp);

        int precedingCompletionTime = -1;
        int travelTime = 0;
        int randomSlack = 0;

        for (int op = firstOp; op < mSubproblem.getOperations(); op++)
        {
            List<Integer> opAltMachines = mSubproblem.getAltMachines().get(op);
            ArrayList<Integer> opAltMachinesList = new ArrayList<>();
            for (int machine : opAltMachines)
            { opAltMachinesList.add(machine); }

            int opRandomMachine = opAltMachinesList.get(rng.nextInt(opAltMachinesList.size()));
            solution.getMachineAssignments()[op] = opRandomMachine;

            //If first operation of re-scheduling job determine its time by taking into account the previous one
            if (op==firstOp && firstOp>0){
                travelTime = mSubproblem.getTravelTimes()
                        [solution.getMachineAssignments()[op-1]]
                        [solution.getMachineAssignments()[op]];
                int previousOpCompTime = solution.getBeginningTimesOffsets()[op-1]
                        +mSubproblem.getProcessTimes()[op-1][solution.getMachineAssignments()[op-1]]-1;
                // The first rescheduled operation may start neither before its fixed predecessor's
                // completion plus travel nor before startSlot; a predecessor completing at 40 with
                // travel 3 and startSlot 50 gives an earliest start of 50, plus 0 to mMaxSlack
                // slots. This draw has no check on mMaxSlack, so it needs mMaxSlack >= 0.
                int earliestBeginningTime = Math.max(previousOpCompTime+1+travelTime, startSlot);
                solution.getBeginningTimesOffsets()[op] = earliestBeginningTime+rng.nextInt(mMaxSlack +1);
            }

            // Reached only when firstOp is 0: the schedule starts at startSlot plus up to
            // mMaxShiftDistance slots, never earlier.
            if (op==0)
                solution.getBeginningTimesOffsets()[op] = startSlot+rng.nextInt(mMaxShiftDistance +1);

            //In op, if op is not first operation of re-scheduling job
            if (op > firstOp)
            {
                // Later operations chain on the completion time tracked through the loop, as in
                // the plain variant.
                travelTime = mSubproblem.getTravelTimes()
                        [solution.getMachineAssignments()[op-1]]
                        [solution.getMachineAssignments()[op]];

                if (mMaxSlack > 0)
                {   //this assigns slack randomly between operations (visible local minima)
                    randomSlack = rng.nextInt(mMaxSlack +1);
                }
                else
                {
                    randomSlack = 0;
                }

                solution.getBeginningTimesOffsets()[op] = precedingCompletionTime+1+travelTime+randomSlack;
            }

            //update the completion time of the preceding operation
            precedingCompletionTime = solution.getBeginningTimesOffsets()[op] + mSubproblem.getProcessTimes()[op][opRandomMachine]-1;
        }

        if (precedingCompletionTime >= mSubproblem.getTimeSlots())
        {
            int diff = precedingCompletionTime - mSubproblem.getTimeSlots() + 1;
            // This moves the rescheduled operations left; the prefix [0, firstOp) copied from
            // staticSchedule stays fixed.
            for (int j=firstOp; j<mSubproblem.getOperations(); j++)
                solution.getBeginningTimesOffsets()[j] = solution.getBeginningTimesOffsets()[j]-diff;
            // This is only logged; the schedule is returned even if the first rescheduled
            // operation now starts before startSlot.
            if (solution.getBeginningTimesOffsets()[firstOp] < startSlot) mLogger.error("VNSSubproblemSolver.createRandomSolution: not possible to create random solution in the time interval [" + startSlot + ", " + mSubproblem.getTimeSlots() + ")");
        }

        solution.print("random");
        return solution;
    }


    /** This computes a heuristic-based initial solution respecting the over-all due date
     * of the job: the longest possible duration of the job is estimated by choosing, from the first operation
     * to the last, the machine with the longest processing plus travel time.
     * The average slack between operations is computed as total available slack / (operations -1).
     * If that slack exceeds the maximum slack, the operations are placed backwards from the due date with random
     * machines; otherwise a random solution is created.
     *
     * @return the initial solution
     */
    public VNSSubproblemSolution createRandomInitialSolution_jobSlack()
    {
        Random rng = new Random();
        VNSSubproblemSolution solution = new VNSSubproblemSolution(mSubproblem);

        /////////////////////////////////////////
        // 1. First operation: follows maxTact. //
        /////////////////////////////////////////

        List<Integer> op_altMachines = mSubproblem.getAltMachines().get(0);

        // Longest processing time among operation 0's machines; ties keep the first machine found.
        int maxProcessTime = 0;
        // Stays -1 if no machine of operation 0 has a positive processing time.
        int predecessorMachine = -1;
        for (int machine_0:op_altMachines)
        {
            int processTime = mSubproblem.getProcessTimes()[0][machine_0];
            if (processTime > maxProcessTime)
            {
                maxProcessTime = processTime;
                predecessorMachine = machine_0;
            }
        }

        // Completion slot of operation 0 when it starts at slot 0.
        int predecessor_compTime = 0+maxProcessTime-1;


        ////////////////////////////////////////////////////////////////////////////////////////
        // 2. Other operations, successor of (first of) predecessor: follows max duration = tact.//
        ////////////////////////////////////////////////////////////////////////////////////////

        for (int op=1; op<mSubproblem.getOperations(); op++)
        {
            // Greedy chain: each step takes the machine with the largest travel plus processing
            // time from the machine chosen at the previous step, so the estimate follows one path
            // instead of checking every machine combination.
            int []max = maxTravelPlusProcessTime(predecessorMachine, op);
            predecessor_compTime +=max[0];
            predecessorMachine = max[1];
        }


        /////////////////////////////////////////////////////////////////////////////////
        // 3. Average slack between operations, based on the due date of the job.      //
        /////////////////////////////////////////////////////////////////////////////////
        int minJobSlack = Math.max(0, mSubproblem.getDueDate()-predecessor_compTime);
        // The slack is spread over operations-1 gaps. With a single operation the division is by
        // zero: a positive slack gives infinity, whose intValue is Integer.MAX_VALUE, and zero
        // slack gives NaN, whose intValue is 0.
        Double opAverageSlack = (double)minJobSlack/(mSubproblem.getOperations()-1);

        // A due date of 100 and an estimated completion of 60 over 5 operations give slack 40 and
        // an average of 10; with mMaxSlack 5 the backward branch runs.
        if (opAverageSlack.intValue() > mMaxSlack)
        {
            //stretch the schedule by using the avg calculated earlier
            int lastOp = mSubproblem.getOperations()-1;

            List<Integer> opAltMachines = mSubproblem.getAltMachines().get(lastOp);
            ArrayList<Integer> opAltMachinesList = new ArrayList<>();
            for (int machine : opAltMachines)
            { opAltMachinesList.add(machine); }

            int lastOpRandomMachine = opAltMachinesList.get(rng.nextInt(opAltMachinesList.size()));
            solution.getMachineAssignments()[lastOp] = lastOpRandomMachine;
            // Places the last operation so that it completes exactly in the due-date slot: start =
            // dueDate - p + 1.
            solution.getBeginningTimesOffsets()[lastOp] = mSubproblem.getDueDate() - mSubproblem.getProcessTimes()[lastOp][lastOpRandomMachine] + 1;

            // Walks backwards, placing each operation so that it finishes, travels to its
            // successor's machine and then idles avg-1 slots. With the successor starting at 91,
            // avg 5, processing 8 and travel 2, the start is 91-4-8-2 = 77, completing at 84;
            // slots 85 and 86 are travel and 87 to 90 are idle.
            for (int op = mSubproblem.getOperations()-2; op >= 0; op--)
            {
                opAltMachines = mSubproblem.getAltMachines().get(op);
                opAltMachinesList.clear();
                for (int machine : opAltMachines)
                { opAltMachinesList.add(machine); }

                int opRandomMachine = opAltMachinesList.get(rng.nextInt(opAltMachinesList.size()));
                solution.getMachineAssignments()[op] = opRandomMachine;

                //we schedule the intermediate operations with a common slack: I'm using the average slack minus 1 so it is enough the feasibility check in the outer loop (no recursive find slot function necessary)
                solution.getBeginningTimesOffsets()[op] = solution.getBeginningTimesOffsets()[op+1]
                        - (opAverageSlack.intValue()-1)
                        - mSubproblem.getProcessTimes()[op][opRandomMachine]
                        - mSubproblem.getTravelTimes()[opRandomMachine][solution.getMachineAssignments()[op+1]];



                // This is only logged; the negative start stays in the returned schedule.
                if (solution.getBeginningTimesOffsets()[op] < 0 ) mLogger.error("Error in creating random initial schedule, beginning time < 0, operation is " + op);
            }
        }

        else
        {
            // With too little room for stretching, it falls back to a forward random schedule
            // starting at or after slot 0.
            solution = createRandomSolution(0, true);
        }

        solution.print("random initial, average slack between operations is " + opAverageSlack.intValue());
        return solution;
    }


    /**
     * Returns {largest travel plus processing time from machine_operation1 to any machine of
     * operation2, that machine}; it returns {0, -1} if no value is positive, and ties keep the
     * first machine.
     */
    private int []maxTravelPlusProcessTime(int machine_operation1, int operation2)
    {
        int []result = {0, -1};

        List<Integer> opAltMachines = mSubproblem.getAltMachines().get(operation2);
        for (int machine_operation2:opAltMachines)
        {
            int dur = mSubproblem.getTravelTimes()[machine_operation1][machine_operation2]
                    + mSubproblem.getProcessTimes()[operation2][machine_operation2];

            if (dur > result[0])
            {
                result[0] = dur;
                result[1] = machine_operation2;
            }
        }

        return result;
    }

    public SubproblemInstance getmSubproblem(){
        return mSubproblem;
    }

    public int getExecutionIterations() {
        return mExecutionIterations;
    }

    public void setExecutionIterations(int mIterations) {
        this.mExecutionIterations = mIterations;
    }

    public int getExecutionTime() {
        return mExecutionTime;
    }

    public void setExecutionTime(int mExecutionTime) {
        this.mExecutionTime = mExecutionTime;
    }

    public int getMaxSlack() {
        return mMaxSlack;
    }

    public void setMaxSlack(int mMaxSlack) {
        this.mMaxSlack = mMaxSlack;
    }

    public int getMaxShakingDistance() {
        return mMaxShakingDistance;
    }

    public void setMaxShakingDistance(int mMaxShakingDistance) {
        this.mMaxShakingDistance = mMaxShakingDistance;
    }

    public int getLS_iterations() {
        return mLS_iterations;
    }

    public void setLS_iterations(int mLS_iterations) {
        this.mLS_iterations = mLS_iterations;
    }

    public int getMaxShiftDistance() {
        return mMaxShiftDistance;
    }

    public void setMaxShiftDistance(int mMaxShiftDistance) {
        this.mMaxShiftDistance = mMaxShiftDistance;
    }

    public int getLS_altMachine_tries() {
        return mLS_altMachine_tries;
    }

    public void setLS_altMachine_tries(int mLS_altMachine_tries) {
        this.mLS_altMachine_tries = mLS_altMachine_tries;
    }


    @Override
    public SubproblemSolverType getType() {
        return mType ;
    }


    /** Returns the counters of unsuccessful moves (array of length 4), reset in solveCounting.
     * @return Array of measures of unsuccessful moves with integer values
     */
    public int[] getUnsuccessfulMoves() {
        // Returns the array itself, so changes made by the caller reach the solver's counters.
        return mUnsuccessfulMoves;
    }

    public int getTotalMoves() {
        return mTotalMoves;
    }


    /** Job solver method, using one duration parameter to limit the search. */
    public Bid solveRescheduling(VNSSubproblemSolution staticSchedule, int timeOffset, int firstOp, double scalingInstability)
    {
        // Operations firstOp through the last are rescheduled. Shift moves draw only from this
        // range, so firstOp must be smaller than the operation count or nextInt throws.
        int opsRescheduling = mSubproblem.getOperations() - firstOp;

        long startTime = System.currentTimeMillis();


        /* start a tuple solution with a random solution */
        VNSSubproblemSolution solution = createRandomSolution(timeOffset, staticSchedule, firstOp);

        int counter = 0;
        long elapsedTime = 0;

        // Same time-limited loop as solveDuration; mExecutionTime must be positive for any pass to
        // run.
        while(elapsedTime<mExecutionTime)
        {
            counter++;
            mLogger.debug("***Elapsed time [ms]: " + elapsedTime + ", starting VNS iteration " + counter);

            int k = 1;
            // The static schedule, firstOp and scalingInstability are passed to every shake, move
            // and cost evaluation.
            solution = internalLoop_rescheduling(solution, k, staticSchedule, firstOp, timeOffset, scalingInstability, opsRescheduling);

            elapsedTime = System.currentTimeMillis()-startTime;
        }

        mLogger.debug("Final cost: " + solution.calcCost_rescheduling(mSubproblem.getObjective(),
                                                            staticSchedule,
                                                            scalingInstability,
                                                            firstOp));
        solution.print("final");

        // The Bid is built by the rescheduling conversion, which also receives the static schedule
        // and the instability scaling.
        return solution.convertToBid_rescheduling(staticSchedule, scalingInstability, firstOp);
    }


    /**
     * Rescheduling form of internalLoop, with the same shake sequence and acceptance rules. Costs
     * come from calcCost_rescheduling against the static schedule, and when firstOp is positive a
     * shake at distance mMaxShakingDistance+2 rebuilds only the operations from firstOp on.
     */
    private VNSSubproblemSolution internalLoop_rescheduling(
            VNSSubproblemSolution solution,
            int k,
            VNSSubproblemSolution staticSchedule,
            int firstOp,
            int timeOffset,
            double scalingInstability,
            int opsRescheduling)
    {

        while (k <= mMaxShakingDistance + 2)
        {

            //.shake
            VNSSubproblemSolution neighbour_shaking = shake(k, solution, firstOp, timeOffset, staticSchedule);
            double neighbour_shaking_cost = neighbour_shaking.calcCost_rescheduling(
                    mSubproblem.getObjective(), staticSchedule, scalingInstability, firstOp);
            mLogger.debug(" *** SHAKING *** with distance " + k + ", resulting neighbour cost: " + neighbour_shaking_cost );

            //Local search
            for (int n= 0; n < mLS_iterations; n++)
            {

                mLogger.debug("LS iteration #" + n);

                VNSSubproblemSolution neighbour_LS = null;
                double neighbour_LS_cost = Double.POSITIVE_INFINITY;
                int randOperation;

                //SHIFT LEFT, restricted to the operations being rescheduled
                randOperation = mRNG.nextInt(opsRescheduling)+firstOp;
                // Shifts start at a rescheduled operation: nextInt(opsRescheduling)+firstOp lies
                // in [firstOp, operations-1], so firstOp 3 with 7 operations picks 3 to 6.
                neighbour_LS = Neighbourhoods
                        .cascadingLeftShifts(neighbour_shaking, randOperation, mSubproblem,
                                timeOffset, staticSchedule, scalingInstability, firstOp);
                neighbour_LS_cost = neighbour_LS.calcCost_rescheduling(mSubproblem.getObjective(), staticSchedule, scalingInstability, firstOp);

                /* Check feasibility of the resulting schedule. In case it is improved by the shift,
                   replace neighbour_shaking */
                if (neighbour_LS.getErrorCode() == 0 && neighbour_LS_cost <= neighbour_shaking_cost)
                {
                    neighbour_shaking = new VNSSubproblemSolution(mSubproblem,
                                                                  neighbour_LS.getMachineAssignments(),
                                                                  neighbour_LS.getBeginningTimesOffsets());
                    neighbour_shaking_cost = neighbour_LS_cost;
                    mLogger.debug("SL improved solution, cost: " + neighbour_shaking_cost);
                }


                //ALTERNATIVE MACHINES (FOR OPERATIONS THAT HAVE THEM)
                for (int j= 0; j < mLS_altMachine_tries && mOperationsAM.size()!=0; j++)
                {
                    //choose one operation with alternative machines
                    randOperation = mOperationsAM.get(mRNG.nextInt(mOperationsAM.size()));

                    // Machine changes pick from mOperationsAM, whose range depends on the firstOp
                    // given to the constructor, not on this method's firstOp.
                    neighbour_LS = Neighbourhoods
                            .selectAlternativeMachineAM1(neighbour_shaking, randOperation,
                                                         mSubproblem, timeOffset);
                    neighbour_LS_cost = neighbour_LS.calcCost_rescheduling(mSubproblem.getObjective(), staticSchedule, scalingInstability, firstOp);


                    // Accepts moves with error code 0 that do not raise the rescheduling cost.
                    if (neighbour_LS.getErrorCode() == 0 && neighbour_LS_cost <= neighbour_shaking_cost)
                    {
                        neighbour_shaking = new VNSSubproblemSolution(mSubproblem,
                                                                      neighbour_LS.getMachineAssignments(),
                                                                      neighbour_LS.getBeginningTimesOffsets());
                        neighbour_shaking_cost = neighbour_LS_cost;
                        mLogger.debug("AM improved solution, cost: " + neighbour_shaking_cost);
                    }
                }

                //SHIFT RIGHT, restricted to the operations being rescheduled
                randOperation = mRNG.nextInt(opsRescheduling)+firstOp;
                neighbour_LS = Neighbourhoods
                        .cascadingRightShifts(neighbour_shaking, randOperation, mSubproblem,
                                              staticSchedule, scalingInstability, firstOp);
                neighbour_LS_cost = neighbour_LS.calcCost_rescheduling(mSubproblem.getObjective(), staticSchedule, scalingInstability, firstOp);

                if (neighbour_LS.getErrorCode() == 0 && neighbour_LS_cost <= neighbour_shaking_cost)
                {
                    neighbour_shaking = new VNSSubproblemSolution(mSubproblem,
                                                                  neighbour_LS.getMachineAssignments(),
                                                                  neighbour_LS.getBeginningTimesOffsets());
                    neighbour_shaking_cost = neighbour_LS_cost;
                    mLogger.debug("SR improved solution, cost: " + neighbour_shaking_cost);
                }

            }
            // find k such that neighbour_shaking is an 'improvement'
            if (neighbour_shaking_cost < solution.calcCost_rescheduling(mSubproblem.getObjective(),
                                                              staticSchedule,
                                                              scalingInstability,
                                                              firstOp))
            {
                // Kept only on a strict improvement under the rescheduling cost, which also resets
                // k to 1.
                solution = new VNSSubproblemSolution(mSubproblem,
                                                     neighbour_shaking.getMachineAssignments(),
                                                     neighbour_shaking.getBeginningTimesOffsets());
                mLogger.debug("Local Search improved best solution, cost is " + neighbour_shaking_cost);
                k = 1;
            }
            else k++;

        }
        return solution;
    }

}
