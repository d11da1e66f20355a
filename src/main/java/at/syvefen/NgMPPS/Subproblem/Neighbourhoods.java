package at.syvefen.NgMPPS.Subproblem;

import at.ngmpps.fjsstt.model.problem.FJSSTTproblem;
import at.ngmpps.fjsstt.model.problem.subproblem.SubproblemInstance;
import at.syvefen.NgMPPS.NgMPPSmain;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static VNS neighbourhood moves on one subproblem schedule. Each operation has a machine and a
 * beginning slot; its completion slot is inclusive (begin + process time - 1), and operation k+1
 * may not begin before completion of k + 1 + travel time between their machines. Moves return a
 * solution whose error code is 0 when a move was made and -1 when none was.
 */
public final class Neighbourhoods {

    /**
     * One unseeded generator shared by every move, so neighbourhoods differ from run to run.
     */
    private static final Random mRNG = new Random();
    final static Logger mLogger = LoggerFactory.getLogger(Neighbourhoods.class);

    /**
     * Same as the full overload with timeOffset 0.
     */
    public static VNSSubproblemSolution selectAlternativeMachineAM1(VNSSubproblemSolution solution, int operation, SubproblemInstance subproblem){
        return selectAlternativeMachineAM1(solution, operation, subproblem, 0);
    }


	/**
	 * This neighbourhood moves the given operation to a random alternative machine and relocates it to a random time
	 * within its feasibility range on that machine, i.e. between the completion of the preceding operation (plus travel
	 * time, and not before timeOffset) and the latest start that still allows the succeeding operation to begin on time.
	 * Alternative machines are tried in random order until a feasible interval is found.
	 *
	 * @param solution is the input solution
	 * @param operation is the operation to be moved to an alternative machine; alternative machines are obtained from
	 *        the subproblem instance
	 * @return returns a new solution for the given subproblem with error code 0, or one with error code -1 if no
	 *         neighbours were found
	 */
	public static VNSSubproblemSolution selectAlternativeMachineAM1(VNSSubproblemSolution solution, int operation, SubproblemInstance subproblem, int timeOffset)
	{
		// Error code starts at -1 so every early return below reports that no move was made; only
		// a successful relocation sets it to 0.
		VNSSubproblemSolution neighbour = new VNSSubproblemSolution(subproblem, solution.getMachineAssignments(),
				solution.getBeginningTimesOffsets());
		neighbour.setErrorCode(-1);
        // The set drops duplicate machine ids from the alternatives list.
        Set<Integer> operationAltMachines = new HashSet<>();
		//add alternative machines to the alternative machines list
		for (int machine : subproblem.getAltMachines().get(operation)) {
            operationAltMachines.add(machine);
        }

		// Exactly one machine means there is no alternative. An empty list passes this check,
		// leaves the loop below empty and still returns -1.
		if (operationAltMachines.size() == 1)
		{
			//there are no alternative machine for the selected operation, leave the solution as it was
            NgMPPSmain.getSolutionVisualiser().showStatus("No alternative machines for operation " + operation + ", exiting selectAlternativeMachine(); returning input solution");
			return neighbour;
		}

		//we don't need to consider again machine on which we just scheduled the operation
		operationAltMachines.remove(solution.getMachineAssignments()[operation]);

        // Copied to a list so a machine can be picked by random index and then dropped.
        ArrayList<Integer> operationAltMachinesList = new ArrayList<>();
		for (int machine: operationAltMachines) {
            operationAltMachinesList.add(machine);
        }
		while (!operationAltMachinesList.isEmpty())
		{
            // Declared as Integer, not int, so that remove(randomMachine) below removes the
            // machine by value rather than treating it as an index.
            Integer randomMachine;
			//select one randomly
			if (operationAltMachinesList.size() > 1)
			{
				//get a random machine
				randomMachine = operationAltMachinesList.get(mRNG.nextInt(operationAltMachinesList.size()));
			}
			else if (operationAltMachinesList.size() == 1)
			{
				//it's the only thing left to test
				randomMachine = operationAltMachinesList.get(0);
			}
			else
			{
				//this should never happen
				mLogger.error("error while moving operation to another machine, no move done, returning input solution");
				return neighbour;
			}

            int earliestBeginningTime;
			//now we need to find a feasible interval for the operation on the given alternative machine
			if (operation == 0)
			{
				//there's no operation to be completed previously...
				earliestBeginningTime = timeOffset;
			}
			else
			{
				// Inclusive last slot of the predecessor, e.g. begin 10 with process time 4
				// completes in slot 13.
				int precedingOpCompletionTime = solution.getBeginningTimesOffsets()[(operation - 1)] +
						subproblem.getProcessTimes()[(operation - 1)][solution.getMachineAssignments()[(operation - 1)]] - 1;
				// Travel is from the predecessor's machine to the candidate machine; with
				// completion 13 and travel 2 the earliest start is 16, raised to timeOffset if
				// that is later.
				earliestBeginningTime = Math.max(timeOffset, precedingOpCompletionTime + 1 + subproblem.getTravelTimes()[solution.getMachineAssignments()[operation - 1]][randomMachine]);
				if (earliestBeginningTime < 0){
                    mLogger.error("Neightbourhoods: selectAlternativeMachine: earliestBeginningTime<0 "+earliestBeginningTime);
                }
            }

            int latestBeginningTime;
			// For a non-last operation the successor keeps its slot, so the latest start must
			// leave room for processing on the new machine plus travel to the successor's machine.
			if (operation < subproblem.getOperations() - 1)
			{
				int travelTimeToSuccessor = subproblem.getTravelTimes()[randomMachine][solution.getMachineAssignments()[operation + 1]];
				// E.g. successor at 30, process time 5, travel 3: latest start 22, completion 26,
				// successor may begin at 26 + 1 + 3 = 30.
				latestBeginningTime = solution.getBeginningTimesOffsets()[operation + 1] -
						(subproblem.getProcessTimes()[operation][randomMachine] + travelTimeToSuccessor);
			}
			else
			{
				//this operation is the last one, and it is not succeeded by others
				latestBeginningTime = earliestBeginningTime + 3;
				// The last operation gets a window of 4 start slots (earliest to earliest + 3),
				// and the whole window must end inside the horizon.
				int latestCompletionTime = latestBeginningTime + subproblem.getProcessTimes()[operation][randomMachine] - 1;

				// Returns at once with error code -1; remaining alternative machines are not tried
				// for the last operation.
				if (latestCompletionTime >= subproblem.getTimeSlots())
				{
					//not enough time to reschedule and fit in the given planning horizon
					return neighbour;
				}

			}

			//check if we have a feasible interval
			//otherwise, remove randomMachine from possible alternatives

			if (latestBeginningTime >= earliestBeginningTime) //we have a feasible interval
			{

				//select one random slot of time to reschedule the operation
				int randomBeginTime = mRNG.nextInt(latestBeginningTime - earliestBeginningTime + 1) + earliestBeginningTime;

				//now change the solution: update the operation beginning time and assign a new machine
				neighbour.getBeginningTimesOffsets()[operation] = randomBeginTime;
				// Begin slot is drawn from both ends inclusive, e.g. earliest 16 and latest 22
				// give one of 7 slots 16..22.
				neighbour.getMachineAssignments()[operation] = randomMachine;
				neighbour.setErrorCode(0);
				return neighbour;
			}
			else
			{
				//we found no feasible rescheduling with the current alternative machine, remove it from available machines list
				operationAltMachinesList.remove(randomMachine);
			}

		}
		//we get here when we have checked every alternative machine and found no feasible solution, return the current
		//solution
		return neighbour;
	}

    /**
     * Same as the full overload with timeOffset 0.
     */
    public static VNSSubproblemSolution selectAlternativeMachineAM2(VNSSubproblemSolution solution, int operation, SubproblemInstance subproblem, int maxRandomSlack){
        return selectAlternativeMachineAM2(solution, operation, subproblem, maxRandomSlack, 0);
    }


    /**
     * This neighbourhood moves the given operation to a random alternative machine.
     *
     * The moved operation and all operations following it are then rescheduled one after another: each one begins after
     * the completion of its predecessor plus the travel time, plus a random slack between 0 and maxRandomSlack slots.
     * Feasibility with respect to the old schedule is not considered.
     *
     * The move may therefore exceed the planning horizon, which is only logged, but it diversifies with respect to the
     * AM1 neighbourhood.
     *
     * @param solution is the input solution
     * @param operation is the operation to be moved to an alternative machine; alternative machines are obtained from
     *        the subproblem instance
     * @return returns a new solution for the given subproblem with error code 0, or one with error code -1 if no
     *         alternative machine was available
     */
    public static VNSSubproblemSolution selectAlternativeMachineAM2(VNSSubproblemSolution solution, int operation, SubproblemInstance subproblem, int maxRandomSlack, int timeOffset)
    {
        // Unlike AM1 the error code starts at 0; only the no-alternative paths set -1.
        VNSSubproblemSolution neighbour = new VNSSubproblemSolution(subproblem, solution.getMachineAssignments(),
                solution.getBeginningTimesOffsets());
        neighbour.setErrorCode(0);

        Set<Integer> operationAltMachines = new HashSet<>();
        //add alternative machines to the alternative machines list
        for (int machine : subproblem.getAltMachines().get(operation)) {
            operationAltMachines.add(machine);
        }

        // Same alternative-machine rules as AM1; an empty alternatives list reaches the error
        // branch below.
        if (operationAltMachines.size() == 1)
        {
            //there are no alternative machine for the selected operation, leave the solution as it was
            NgMPPSmain.getSolutionVisualiser().showStatus("No alternative machines for operation " + operation + ", exiting selectAlternativeMachine(); returning input solution");
            neighbour.setErrorCode(-1);
            return neighbour;
        }

        //we don't need to consider again machine on which we just scheduled the operation
        operationAltMachines.remove(solution.getMachineAssignments()[operation]);

        ArrayList<Integer> operationAltMachinesList = new ArrayList<>();
        for (int machine: operationAltMachines) {
            operationAltMachinesList.add(machine);
        }
        // Only one machine is drawn; there is no retry because feasibility against the old
        // schedule is not checked.
        Integer randomMachine;

        //select one randomly
        //get a random machine
        if (operationAltMachinesList.size() > 1) {
            randomMachine = operationAltMachinesList.get(mRNG.nextInt(operationAltMachinesList.size()));
        } else if (operationAltMachinesList.size() == 1) {
            randomMachine = operationAltMachinesList.get(0);
        } else {
            //there are no machines left to try...
            mLogger.error("error while moving operation to another machine, no move done, returning input solution");
            neighbour.setErrorCode(-1);
            return neighbour;
        }


        //from now on it's like AM1, except that we don't exclude combinations based on feasibility. AM1 relocates one
        //operation, AM2 relocates it and all following ones

        //take the new machine assignment
        neighbour.getMachineAssignments()[operation] = randomMachine;

        //calculate the earliest beginning time
        int operationEarliestBeginTime;

        //if the operation is the first one to be scheduled, the earliest beginning time is the time offset,
        //else, it's past the completion of the preceding operation
        if (operation == 0)
        {
            //there's no operation to be completed previously...
            operationEarliestBeginTime = timeOffset;
        }
        else
        {
            // Reads the neighbour's arrays; only this operation's machine has changed so far, so
            // the predecessor's values equal the input's.
            int precedingOpCompletionTime = neighbour.getBeginningTimesOffsets()[(operation - 1)] +
                    subproblem.getProcessTimes()[(operation - 1)][neighbour.getMachineAssignments()[(operation-1)]] - 1;
            operationEarliestBeginTime = Math.max(timeOffset, precedingOpCompletionTime + 1 +
                    subproblem.getTravelTimes()[neighbour.getMachineAssignments()[(operation-1)]][randomMachine]);
            if (operationEarliestBeginTime < 0){
                mLogger.error("Neighbourhood: selectAlternativeMachine operationEarliestBeginTime<0 "+operationEarliestBeginTime);
            }
        }

        // maxRandomSlack must be >= 0, otherwise nextInt gets a bound <= 0 and throws. With slack
        // 3 the start is earliest + 0..3.
        int operationBeginTime = operationEarliestBeginTime + mRNG.nextInt(maxRandomSlack + 1);
        if (operationBeginTime < 0){
            mLogger.error("Neighbourhood: selectAlternativeMachine operationBeginTime<0 (with RandomSlack)"+operationBeginTime);
        }

        neighbour.getBeginningTimesOffsets()[operation] = operationBeginTime;

        //now scroll all the operations that follow the current one and put them back in the schedule
        //x slots after the completion point of the preceding operation plus travel time - x being a number chosen from
        //a uniform distribution between 0 and maxRandomSlack
        for(int op = (operation + 1); op < subproblem.getOperations(); op++)
        {
            //take the preceding operation completion time
            int precedingOpCompletionTime = neighbour.getBeginningTimesOffsets()[op - 1] +
                    subproblem.getProcessTimes()[op - 1][neighbour.getMachineAssignments()[op-1]] - 1;

            //the earliest feasible start after the preceding operation, including the travel time between the machines
            int opEarliestBeginTime = precedingOpCompletionTime + 1 + subproblem.getTravelTimes()[neighbour.getMachineAssignments()[op - 1]][neighbour.getMachineAssignments()[op]];

            //record the shift in our schedule
            int opBeginTime = opEarliestBeginTime + mRNG.nextInt(maxRandomSlack + 1);
            // Clamped to 0 but not to timeOffset.
            if (opBeginTime < 0) {
                mLogger.error("Neighbourhood: selectAlternativeMachine o Begin Time < 0");
                opBeginTime = 0;
            }
            // Written before the next iteration reads it as the predecessor's begin time, so the
            // loop must run in ascending order.
            neighbour.getBeginningTimesOffsets()[op] = opBeginTime;

            
            // Horizon overrun on the last operation is only logged; the error code stays 0, so
            // callers must check the schedule themselves.
            if (op == (subproblem.getOperations() - 1))
            {
                int lastOpCompletionTime = neighbour.getBeginningTimesOffsets()[op] +
                        subproblem.getProcessTimes()[op][neighbour.getMachineAssignments()[op]] - 1;
                if (lastOpCompletionTime > (subproblem.getTimeSlots() - 1))
                {
                    mLogger.error("Neighbourhoods.selectAlternativeMachine(): completion time of last operation exceeds planning horizon!");
                }
            }
        }
        return neighbour;
    }


    /**
     * Shifts firstOperation left by a fixed distance, then cascades the same distance over each
     * following operation, keeping the cheapest schedule found.
     */
    public static VNSSubproblemSolution cascadingLeftShifts(VNSSubproblemSolution inSolution, int firstOperation,
                                                            int shiftDistance, SubproblemInstance subproblem)
    {
        VNSSubproblemSolution neighbour = shiftOperationLeft(inSolution, firstOperation, shiftDistance, subproblem);

        double neighbour_cost = neighbour.calcCost(subproblem.getObjective());
        //examine the operations succeeding the one shifted, apply the same shift to each of them in turn and keep
        //the best resulting solution
        if ((neighbour.getErrorCode() == 0) && (firstOperation < (subproblem.getOperations() - 1)))
        {
            double neighbour_cascading_cost;
            // Cascade is cumulative: after step k, operations firstOperation..k are all shifted by
            // shiftDistance.
            VNSSubproblemSolution neighbour_cascading =
                    new VNSSubproblemSolution(subproblem, neighbour.getMachineAssignments(),neighbour.getBeginningTimesOffsets());
            for (int nextOp = (firstOperation + 1); nextOp < subproblem.getOperations(); nextOp++)
            {
                // Expected to succeed: the predecessor has already moved left by the same
                // distance, so this operation's earliest start drops by that distance too.
                neighbour_cascading = shiftOperationLeft(neighbour_cascading, nextOp, shiftDistance, subproblem);
                if (neighbour_cascading.getErrorCode() == -1)
                {
                    mLogger.error("An unexpected error occurred in cascading left shifts, erroneous operation is " + nextOp);
                    // Returns the best schedule found so far, not the failed candidate.
                    return neighbour;
                }
                neighbour_cascading_cost = neighbour_cascading.calcCost(subproblem.getObjective());

                //consider equal solutions so that we can switch the same shift to a different operation, in order to explore the
                //solution space a bit more
                if (neighbour_cascading_cost <= neighbour_cost)
                {
                    //note: we're changing the beginning times of the same shifted operation on following operations, so we don't need to test
                    //with a random distribution here after all...
                    neighbour = new VNSSubproblemSolution(subproblem, neighbour_cascading.getMachineAssignments(),
                            neighbour_cascading.getBeginningTimesOffsets());
                    // With <= ties are taken, so among equal costs the candidate with the most
                    // operations shifted wins.
                    neighbour_cost = neighbour_cascading_cost;
                }
            }
            return neighbour;
        }
        return neighbour;
    }






    /**
     * Cascading shifts for left and right perform one shift by a random distance within the available slack, then apply
     * the same shift to the following (left) or preceding (right) operations one after another, keeping the best
     * resulting solution
     *
     * If an error code is returned, the schedule was not changed
     * @param inSolution the input solution
     * @return a new status for the solution - will contain an error code if no move was applied to the solution
     */

    public static VNSSubproblemSolution cascadingLeftShifts(VNSSubproblemSolution inSolution, int firstOperation, SubproblemInstance subproblem) {
       // Defaults: no time offset and no static schedule, so plain calcCost is used.
       return cascadingLeftShifts(inSolution, firstOperation, subproblem, 0, null, 0, 0);
    }

    /**
     * With a non-null staticSchedule costs come from calcCost_rescheduling with scalingInstability
     * and firstOp_rescheduling; otherwise calcCost.
     */
    public static VNSSubproblemSolution cascadingLeftShifts(VNSSubproblemSolution inSolution, int firstOperation,
                                                            SubproblemInstance subproblem, int timeOffset, VNSSubproblemSolution staticSchedule,
                                                            double scalingInstability, int firstOp_rescheduling)
    {
        // Aliases the caller's object, so the -1 set on the no-slack returns below changes
        // inSolution's own error code.
        VNSSubproblemSolution neighbour = inSolution;

        //calculate the available slack for the first operation:
        //the earliest beginning time of the operation is calculated based on the completion time
        //of the operation scheduled before it (only if the operation has a predecessor, as
        // the first operation can start at time 0).

        int availableSlack;
        // No operation may begin before timeOffset, so it limits the slack of every operation.
        if (firstOperation > 0)
        {
            //take the completion time of the preceding operation
            int previousOpCompTime = inSolution.getBeginningTimesOffsets()[(firstOperation-1)] +
                    subproblem.getProcessTimes()[(firstOperation-1)][inSolution.getMachineAssignments()[(firstOperation-1)]] - 1;

            int earliestStartTime = previousOpCompTime + 1 + subproblem.getTravelTimes()[inSolution.getMachineAssignments()[firstOperation-1]][inSolution.getMachineAssignments()[firstOperation]];
            // E.g. begin 20, earliest start 15, timeOffset 0: slack 5.
            availableSlack = inSolution.getBeginningTimesOffsets()[firstOperation] - Math.max(timeOffset,earliestStartTime);
        }
        else
        {
            //if the operation is the first operation (op 0), then the earliest start time is timeOffset, which yields a slack
            //equal to the beginning time of the operation in the schedule less timeOffset
            availableSlack = inSolution.getBeginningTimesOffsets()[firstOperation] - timeOffset;
        }

        //here we consider only one slot of distance that is "good" for the first operation, then we keep the same
        //shift on the following operations, keeping the best result
        //take a random slot from the available slack
        if (availableSlack == 0)
        {
            //there is no available slack, just return the same solution
            neighbour.setErrorCode(-1);
            return neighbour;
        }
        else if (availableSlack < 0)
        {
            int precOp = firstOperation-1;
            mLogger.error("Neighbourhoods.cascadingLeftShifts(): negative available slack between operations " + precOp + ", " + firstOperation);
            neighbour.setErrorCode(-1);
            return neighbour;
        }

        double neighbour_cost;
        // Distance is uniform in 1..availableSlack, e.g. 1..5 for slack 5; availableSlack must be
        // positive here.
        int shiftDistance = mRNG.nextInt(availableSlack) + 1;
        // shiftOperationLeft checks only the predecessor and slot 0; the timeOffset bound is kept
        // through the slack computed above.
        neighbour = shiftOperationLeft(inSolution, firstOperation, shiftDistance, subproblem);
        if (staticSchedule == null) {
            neighbour_cost = neighbour.calcCost(subproblem.getObjective());
        }
        else {
            neighbour_cost = neighbour.calcCost_rescheduling(subproblem.getObjective(), staticSchedule, scalingInstability,
                    firstOp_rescheduling);
        }

        //examine the operations succeeding the one shifted, apply the same shift to each of them in turn and keep
        //the best resulting solution
        //but only if we actually shifted the first operation in the previous step!
        if ((neighbour.getErrorCode() == 0) && (firstOperation < (subproblem.getOperations() - 1)))
        {
            double neighbour_cascading_cost;
            // Cascade is cumulative: after step k, operations firstOperation..k are all shifted by
            // shiftDistance, and on <= later candidates replace earlier ones.
            VNSSubproblemSolution neighbour_cascading =
                    new VNSSubproblemSolution(subproblem, neighbour.getMachineAssignments(),neighbour.getBeginningTimesOffsets());
            for (int nextOp = (firstOperation + 1); nextOp < subproblem.getOperations(); nextOp++)
            {
                // Expected to succeed because the predecessor has already moved left by the same
                // distance.
                neighbour_cascading = shiftOperationLeft(neighbour_cascading, nextOp, shiftDistance, subproblem);
                if (neighbour_cascading.getErrorCode() == -1)
                {
                    mLogger.error("An unexpected error occurred in cascading left shifts, erroneous operation is " + nextOp);
                    return neighbour;
                }

                if (staticSchedule == null) {
                    neighbour_cascading_cost = neighbour_cascading.calcCost(subproblem.getObjective());
                }
                else {
                    neighbour_cascading_cost = neighbour_cascading.calcCost_rescheduling(subproblem.getObjective(), staticSchedule,
                            scalingInstability, firstOp_rescheduling);
                }

                //consider equal solutions so that we can switch the same shift to a different operation, in order to explore the
                //solution space a bit more
                if (neighbour_cascading_cost <= neighbour_cost)
                {
                    //note: we're changing the beginning times of the same shifted operation on following operations, so we don't need to test
                    //with a random distribution here after all...
                    neighbour = new VNSSubproblemSolution(subproblem, neighbour_cascading.getMachineAssignments(),
                            neighbour_cascading.getBeginningTimesOffsets());
                    neighbour_cost = neighbour_cascading_cost;
                }
            }
            return neighbour;
        }
        return neighbour;
    }

    /**
     * Defaults: no static schedule and firstOp_rescheduling 0, so the cascade runs down to
     * operation 0.
     */
    public static VNSSubproblemSolution cascadingRightShifts(VNSSubproblemSolution inSolution, int firstOperation, SubproblemInstance subproblem) {
        return cascadingRightShifts(inSolution, firstOperation, subproblem, null, 0, 0);
    }

    /**
     * Shifts firstOperation right by a random distance within its slack, then the same distance
     * over preceding operations down to firstOp_rescheduling, keeping the cheapest schedule.
     */
    public static VNSSubproblemSolution cascadingRightShifts(VNSSubproblemSolution inSolution,
                                                             int firstOperation, SubproblemInstance subproblem,
                                                             VNSSubproblemSolution staticSchedule, double scalingInstability,
                                                             int firstOp_rescheduling)
    {
        // Aliases the caller's object, so the -1 set on the no-slack returns below changes
        // inSolution's own error code.
        VNSSubproblemSolution neighbour = inSolution;

        int availableSlack;

        // Inclusive last slot of the operation.
        int compTimeFirstOperation = inSolution.getBeginningTimesOffsets()[firstOperation] +
                subproblem.getProcessTimes()[firstOperation][inSolution.getMachineAssignments()[firstOperation]] - 1;

        //if this is not the last operation in the schedule, then take that into account
        if (firstOperation < (subproblem.getOperations() - 1)) {
            // E.g. begin 10, process time 4 (completion 13), successor at 20, travel 2: slack 20 -
            // 13 - 1 - 2 = 4.
            availableSlack = inSolution.getBeginningTimesOffsets()[(firstOperation + 1)] -
                    compTimeFirstOperation - 1 -
                    subproblem.getTravelTimes()[inSolution.getMachineAssignments()[firstOperation]][inSolution.getMachineAssignments()[(firstOperation + 1)]];
        }
        //the last operation can be delayed based on the due date
        else {
            // Under tardiness the last operation may move up to the due date, e.g. due 30 and
            // completion 25 give slack 5. Otherwise only one slot is offered.
            if ((subproblem.getObjective() == FJSSTTproblem.Objective.TARDINESS) && (subproblem.getDueDate() > compTimeFirstOperation)) {
                availableSlack = subproblem.getDueDate() - compTimeFirstOperation;
            }
            //otherwise allow a delay of one time slot
            else {
                availableSlack = 1;
            }
        }

        //here we consider only one slot of distance that is "good" for the first operation, then we keep the same
        //shift on the preceding operations, keeping the best result
        //take a random slot from the available slack
        if (availableSlack == 0) {
            //there is no available slack, just return the same solution
            neighbour.setErrorCode(-1);
            return neighbour;
        }
        else if (availableSlack < 0) {
            int nextOp = firstOperation+1;
            mLogger.error("Neighbourhoods.cascadingRightShifts(): negative available slack between operations " + firstOperation + ", " + nextOp);
            neighbour.setErrorCode(-1);
            return neighbour;
        }

        double neighbour_cost;
        // Distance is uniform in 1..availableSlack; shiftOperationRight still rejects a move past
        // the horizon.
        int shiftDistance = mRNG.nextInt(availableSlack) + 1;
        neighbour = shiftOperationRight(inSolution, firstOperation, shiftDistance, subproblem);
        if (staticSchedule == null) {
            neighbour_cost = neighbour.calcCost(subproblem.getObjective());
        }
        else {
            neighbour_cost = neighbour.calcCost_rescheduling(subproblem.getObjective(), staticSchedule, scalingInstability,
                    firstOp_rescheduling);
        }

        //examine the operations before the one shifted, apply the same shift to each of them in turn and keep
        //the best resulting solution
        if ((neighbour.getErrorCode() == 0) && (firstOperation > 0)) {
            double neighbour_cascading_cost;
            VNSSubproblemSolution neighbour_cascading =
                    new VNSSubproblemSolution(subproblem, neighbour.getMachineAssignments(),neighbour.getBeginningTimesOffsets());
            // Operations before firstOp_rescheduling are never shifted.
            for (int nextOp = (firstOperation - 1); nextOp >= firstOp_rescheduling; nextOp--) {
                // Expected to succeed: the successor has already moved right by the same distance,
                // and this operation ends before it, so the horizon check passes too.
                neighbour_cascading = shiftOperationRight(neighbour_cascading, nextOp, shiftDistance, subproblem);
                if (neighbour_cascading.getErrorCode() == -1) {
                    mLogger.error("An unexpected error occurred in cascading right shifts, erroneous operation is " + nextOp);
                    return neighbour;
                }
                if (staticSchedule == null) {
                    neighbour_cascading_cost = neighbour_cascading.calcCost(subproblem.getObjective());
                }
                else {
                    neighbour_cascading_cost = neighbour_cascading.calcCost_rescheduling(subproblem.getObjective(), staticSchedule,
                            scalingInstability, firstOp_rescheduling);
                }

                //consider equal solutions so that we can switch the same shift to a different operation, in order to explore the
                //solution space a bit more
                if (neighbour_cascading_cost <= neighbour_cost) {
                    //note: we're changing the beginning times of the same shifted operation on preceding operations, so we don't need to test
                    //with a random distribution here after all...
                    neighbour = new VNSSubproblemSolution(subproblem, neighbour_cascading.getMachineAssignments(),
                            neighbour_cascading.getBeginningTimesOffsets());
                    neighbour_cost = neighbour_cascading_cost;
                }
            }
            return neighbour;
        }
        return neighbour;
    }

    /**
     * Fixed-distance variant; cascades over all preceding operations down to 0 using plain
     * calcCost.
     */
    public static VNSSubproblemSolution cascadingRightShifts(VNSSubproblemSolution inSolution, int firstOperation, int shiftDistance, SubproblemInstance subproblem) {
            VNSSubproblemSolution neighbour = shiftOperationRight(inSolution, firstOperation, shiftDistance, subproblem);

            double neighbour_cost = neighbour.calcCost(subproblem.getObjective());
            //examine the operations before the one shifted, apply the same shift to each of them in turn and keep
            //the best resulting solution
            if ((neighbour.getErrorCode() == 0) && (firstOperation > 0)) {
                double neighbour_cascading_cost;
                VNSSubproblemSolution neighbour_cascading =
                        new VNSSubproblemSolution(subproblem, neighbour.getMachineAssignments(),neighbour.getBeginningTimesOffsets());
                for (int nextOp = (firstOperation - 1); nextOp >= 0; nextOp--) {
                    neighbour_cascading = shiftOperationRight(neighbour_cascading, nextOp, shiftDistance, subproblem);
                    if (neighbour_cascading.getErrorCode() == -1) {
                        mLogger.error("An unexpected error occurred in cascading right shifts, erroneous operation is " + nextOp);
                        return neighbour;
                    }
                    neighbour_cascading_cost = neighbour_cascading.calcCost(subproblem.getObjective());

                    //consider equal solutions so that we can switch the same shift to a different operation, in order to explore the
                    //solution space a bit more
                    if (neighbour_cascading_cost <= neighbour_cost) {
                        //note: we're changing the beginning times of the same shifted operation on preceding operations, so we don't need to test
                        //with a random distribution here after all...
                        neighbour = new VNSSubproblemSolution(subproblem, neighbour_cascading.getMachineAssignments(),
                                neighbour_cascading.getBeginningTimesOffsets());
                        neighbour_cost = neighbour_cascading_cost;
                    }
                }
                return neighbour;
            }
            return neighbour;
        }


    /**
     * Instance method, unlike the rest. Operations are shifted in ascending order so each
     * feasibility check sees its predecessor already one slot earlier. With batchSize <= 0 nothing
     * moves and the input itself gets error code 0.
     */
    VNSSubproblemSolution shiftBatchLeft(int firstOperation, int batchSize, VNSSubproblemSolution solution, SubproblemInstance subproblem) {
        VNSSubproblemSolution neighbour = solution;
        //shift all the operations in the batch one time slot to the left
        for (int op = firstOperation; op <= (firstOperation+batchSize-1); op++)
        {
            neighbour = shiftOperationLeft(neighbour, op, 1, subproblem);
            if (neighbour.getErrorCode() == -1)
            {
                //this means the operation was not shifted
                solution.setErrorCode(-1);
                // Any failure returns the input solution with error code -1, discarding the shifts
                // already made in the batch.
                return solution;
            }
        }
        neighbour.setErrorCode(0);
        return neighbour;
    }





    /**
     * Implements the single operation shift to the left in time by <timeslots> timeslots;
     * the error code value is set -1 if it was not possible to get a left shift for the given operation, 0 otherwise;
     * in that case the returned solution contains the shifted operation
     */
    public static VNSSubproblemSolution shiftOperationLeft(VNSSubproblemSolution solution, int operation, int timeslots, SubproblemInstance subproblem) {
        // The input is read, not modified; only the returned solution gets the new time and error
        // code.
        VNSSubproblemSolution neighbour = new VNSSubproblemSolution(subproblem, solution.getMachineAssignments(),
                solution.getBeginningTimesOffsets());
        //calculate the beginning time for the operation with the selected shift
        int opBeginTime = solution.getBeginningTimesOffsets()[operation] - timeslots;

        // Operation 0 may start as early as slot 0; no time offset is applied here.
        int earliestBeginningTime = 0;
        //check for feasibility: the shifted operation may not begin before the preceding operation has been completed
        //and the travel time between the two machines has passed

        //take the machine assigned to the operation, and the machine assigned to the operation preceding it (if any)
        if (operation > 0) {
            int precedingOpMachine = solution.getMachineAssignments()[operation - 1];
            int precedingOpCompletionTime = solution.getBeginningTimesOffsets()[(operation - 1)] +
                    subproblem.getProcessTimes()[(operation - 1)][precedingOpMachine] - 1;
            // E.g. predecessor begins at 10 with process time 4 and travel is 2: earliest start
            // 16, so a shift to 15 is rejected.
            earliestBeginningTime = Math.max(precedingOpCompletionTime + 1 +
                    subproblem.getTravelTimes()[precedingOpMachine][solution.getMachineAssignments()[operation]], 0);
        }

        //check for feasibility: the new beginning time should be >= the earliest beginning time after the previous
        //operation (if any), and not before the beginning of the scheduling horizon
        if (opBeginTime >= earliestBeginningTime) {
            //the shift is possible
            neighbour.setErrorCode(0);
            //set the new beginning time of the operation
            neighbour.getBeginningTimesOffsets()[operation] = opBeginTime;
        }
        else {
            //if the left shift goes before the earliest beginning time, then do not perform the shift at all
            neighbour.setErrorCode(-1);
        }
        // On error the returned solution keeps the operation's old begin time.
        return neighbour;
    }


    /**
     * Implements the single operation shift to the right in time by <timeslots> timeslots;
     * the error code value is set -1 if it was not possible to get a right shift for the given operation, 0 otherwise;
     * in that case the returned solution contains the shifted operation. The last operation is shifted without
     * setting the error code, as long as it stays within the planning horizon
     */
    public static VNSSubproblemSolution shiftOperationRight(VNSSubproblemSolution solution, int operation, int timeslots, SubproblemInstance subproblem) {
        // The input is read, not modified; only the returned solution gets the new time and error
        // code.
        VNSSubproblemSolution neighbour = new VNSSubproblemSolution(subproblem, solution.getMachineAssignments(),
                solution.getBeginningTimesOffsets());
        //calculate the beginning time for the operation with the selected shift
        int opBeginTime = solution.getBeginningTimesOffsets()[operation] + timeslots;

        //calculate the completion time of the operation to be shifted with the right shift
        int opCompletionTime = opBeginTime + subproblem.getProcessTimes()[operation][solution.getMachineAssignments()[operation]] - 1;

        //if the shift takes the operation beyond the planning horizon, then the move is not feasible
        if (opCompletionTime >= subproblem.getTimeSlots()) {
            // Slots are indexed 0..timeSlots-1, so with 100 slots a completion in slot 100 is
            // rejected.
            neighbour.setErrorCode(-1);
            return neighbour;
        }

        //check for feasibility: the succeeding operation must not begin before the shifted operation has been
        //completed and the travel time between the two machines has passed

        //but only if the operation to be shifted is not the last scheduled operation!
        if (operation < (subproblem.getOperations() - 1)) {
            // E.g. shifted completion 15 and travel 2: the successor must begin at 18 or later.
            int earliestBeginningTime_succeedingOp = opCompletionTime + 1 +
                    subproblem.getTravelTimes()[solution.getMachineAssignments()[operation]][solution.getMachineAssignments()[operation + 1]];

            //check for feasibility: the beginning time of the succeeding operation should be >= its earliest
            //beginning time after the shift

            if (solution.getBeginningTimesOffsets()[operation + 1] >= earliestBeginningTime_succeedingOp) {
                //the shift is possible
                neighbour.setErrorCode(0);
                //set the new beginning time of the operation
                neighbour.getBeginningTimesOffsets()[operation] = opBeginTime;
            }
            else {
                //the right shift gets the operation to be shifted past the succeeding operation, so it's not possible
                neighbour.setErrorCode(-1);
            }
        }
        //if the operation to be shifted is the last one, perform the shift anyway
        else {
            // No successor to check; only the horizon test above limits the last operation.
            neighbour.getBeginningTimesOffsets()[operation] = opBeginTime;
        }
        return neighbour;
    }
}
