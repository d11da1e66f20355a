package at.syvefen.NgMPPS.FeasibilityRepair;

import at.ngmpps.fjsstt.model.problem.FJSSTTproblem;
import at.ngmpps.fjsstt.model.problem.Solution;
import at.syvefen.NgMPPS.NgMPPSmain;
import at.syvefen.NgMPPS.UI.SolutionVisualiser;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import org.slf4j.LoggerFactory;

/**
 * 
 * Specialty of capacity 1
 * Capacity constraint is enforced by modifying the begin times of the operations currently scheduled on this op's machine, 
 * not considering any other operations.<br />
 * At the moment you can choose between the following priority rules:
 * <ul>
 *      <li>ATC</li> 
 *      <li>ATC with quadratic priority function (mean remaining processing time neglected)</li> 
 *      <li>ATC with weight as only priority function (mean remaining processing time and tardiness neglected)</li>
 *      <li>Tardiness</li> 
 *      <li>Total weighted tardiness</li>
 * </ul>
 */
public class ListScheduling {
    final static org.slf4j.Logger logger = LoggerFactory.getLogger(ListScheduling.class);

    protected java.io.FileWriter mOutput;
    protected java.io.PrintWriter mPrintWriter;
    
    // used for inner feasibility, contains the permanent values
    private final FJSSTTproblem mProblem;
    protected SolutionVisualiser mShowHere;

    /**The constants for a priority rule*/
    static public final int PRIORITY_RULE_ATC=1;
    /**The constants for a priority rule*/
    static public final int PRIORITY_RULE_QUADRATIC=2;
    /**The constants for a priority rule*/
    static public final int PRIORITY_RULE_WEIGHT=3;
    /**The constants for a priority rule*/
    static public final int PRIORITY_RULE_TARDINESS=4;
    /**The constants for a priority rule*/
    static public final int PRIORITY_RULE_WEIGHTEDTARDINESS=5;
    private double mScalingFactorATC;
    
    // control variables, don't have to be permanent
    private boolean mIsFinished;
    /**
     * mNeedNextOp ends the machine search for the current op; mNeedNextMach means the current
     * machine cannot take it.
     */
    private boolean mNeedNextOp;
    private boolean mNeedNextMach;
    // capacity availability is stored when tested
    private boolean mCapacityAvailable;
    // is the job new is needed to control the 'earliestPossibleStartingTime' of an operation
    private boolean mIsJobNew;
    // set when a printed schedule passed the feasibility checks
    private boolean mDidListSchedulingTerminateSuccessfully;
    // stores count how many machines were already tested when using list scheduling whose capabilities are increased over time 
    private int mMachIterationNumber;
    
    // remaining capacity per time slot and machine
    private int[][] mMachCapacity;

    private final Solution mCurrentSolution;
    
    /**
     * The head is the next operation to place. Placed ones are cut from the front, and the field
     * is null once all are placed.
     */
    private OperationInU[] mOpList; 
    /**
     * One comparator is shared by all instances; sortingMethod uses it.
     */
    final static private OperationInUComparator mOpComperator = new OperationInUComparator();

    public ListScheduling(FJSSTTproblem problem, Solution solution, String filename) {
        // if no solution is given, an initial one is created
        super();
        mProblem = problem;
        
        if( solution != null ){
            mCurrentSolution = solution.clone();
        }else{
            mCurrentSolution = at.syvefen.NgMPPS.FeasibilityRepair.Util.createInitialInfeasibleSolutionIfNeeded(mProblem, null);
        }
        
        mShowHere = NgMPPSmain.getSolutionVisualiser(problem);
        
        // create output file stream
        try{
            // No file is written unless output files are enabled. After an IOException
            // mPrintWriter is null and printlnToFile drops everything. Each line is flushed, so
            // none is lost when the writer is never closed.
            if( NgMPPSmain.createOutputFiles ){
                mOutput = new java.io.FileWriter( filename );
                mPrintWriter = new java.io.PrintWriter(mOutput, true);
            }
        } catch (java.io.IOException e) {
            logger.error(e.getClass().getName() + ": " + e.getLocalizedMessage() ); 
            mPrintWriter=null;
        }
    }

    public ListScheduling(FJSSTTproblem problem, Solution solution) {
        this(problem, solution, "defaultListSchedulingFile.txt" );
    }

    public ListScheduling(FJSSTTproblem problem) {
        this(problem, null );
    }


    @Override
    public void finalize() throws Throwable{
        try{
            // close the file in case it was not already flushed and closed
            if( mPrintWriter != null ){ 
                // PrintWriter.close also closes the FileWriter it wraps.
                mPrintWriter.flush();
                mPrintWriter.close(); 
            }
            if( mOutput != null ) mOutput.close();
        }catch (java.io.IOException ioe){
            ioe.printStackTrace();
        }
        super.finalize();   //not necessary if extending Object.
    }

    /**
     * Runs list scheduling with the ATC rule; errors are reported and the current solution is returned.
     * @return the current solution
     */
    public Solution listScheduling(){
        try{
            // ATC with scaling factor 5. On NotEnoughTimeslotsException the solution is returned
            // as far as it got, without its objective value being set in this call.
            listScheduling(PRIORITY_RULE_ATC, 5);
            logger.debug("listScheduling->currentSolution:"+mCurrentSolution.getObjectiveValue() );
        }catch(NotEnoughTimeslotsException e){
            mShowHere.showStatus("!!!!!!!!!!!ERROR: " + e.getMessage() );
            logger.error(e.getClass().getName() + ": " + e.getLocalizedMessage() );
        }
        return mCurrentSolution;
    }
    
    /**
     * checks for feasibility if adding the new operations to the schedule is possible
     * @param priorityRule  choose here by using one of the priority rues by using PRIORITY_RULE_ATC or PRIORITY_RULE_QUADRATIC
     * @param scalingFactorATC parameter determining the power of the slack 
     * @return the current solution
     * @throws NotEnoughTimeslotsException this exception will be thrown when there are too many operations to be scheduled for the given number of timeslots
     */
    public Solution listScheduling(int priorityRule, double scalingFactorATC) throws NotEnoughTimeslotsException{
        initializeListScheduling(priorityRule, scalingFactorATC);
        // Placeholder only: mCapacityAvailable is true after initialization, so the first
        // getFirstJobOnU call returns the list head without reading this argument.
        OperationInU nextOp=new OperationInU(0,0,0,0);
        while( !mIsFinished ) {
        	nextOp = getFirstJobOnU( nextOp );
        	OperationInU workingOp = nextOp.clone();
        	
        	checkIfUSorted( mOpList );
            mNeedNextOp = false;
            while( !mNeedNextOp ){
                // now check for machine availability
                mNeedNextMach = false;
                // Repeats on the same machine until the op fits or this machine is ruled out; each
                // pass resumes where the last busy slot ended.
                do{
                    mCapacityAvailable=false;
                    workingOp = earliestPossibleStartingTime(workingOp);
                    workingOp = checkMachineAvailability(workingOp);
                }while( !mCapacityAvailable && !mNeedNextMach );
                if( mCapacityAvailable ){
                    break;
                }
                // machines are checked untill one is found which fits the op or no more machines are there
                workingOp = selectAnotherMachine( workingOp );
            } // end machine selection for one op
            mIsFinished = checkStopCriterion();
        }
        
        // The result is the problem's objective: weighted tardiness or weighted completion time.
        double tardiness=computeObjectiveValue();
        mCurrentSolution.setObjectiveValue(tardiness);
        printMachineScheduleMatrix();
        printJobScheduleMatrix();
        return mCurrentSolution;
    }
    
    /**
     * checks for feasibility if adding the new operations to the schedule is possible
     * @param priorityRule  choose here by using one of the priority rues by using PRIORITY_RULE_ATC or PRIORITY_RULE_QUADRATIC
     * @param scalingFactorATC parameter determining the power of the slack 
     * @return the current solution
     * @throws NotEnoughTimeslotsException this exception will be thrown when there are too many operations to be scheduled for the given number of timeslots
     */
    public Solution listSchedulingExtended(int priorityRule, double scalingFactorATC) throws NotEnoughTimeslotsException{
        initializeListScheduling(priorityRule, scalingFactorATC);
        
        // null is passed for the same reason: the first call does not read it.
        OperationInU nextOp=null;
        while( !mIsFinished ) {
            nextOp = getFirstJobOnU( nextOp );
            mCapacityAvailable=false;
            // now check for machine availability, starting from the first to the last
            searchAllMachines(nextOp);
            mIsFinished = checkStopCriterion();
        }
        
        mShowHere.showStatus("Adjusted Schedule:");
        double tardiness=computeObjectiveValue();
        mCurrentSolution.setObjectiveValue(tardiness);
        printMachineScheduleMatrix();
        printJobScheduleMatrix();
        return mCurrentSolution;
    }
    
    public Solution listSchedulingExtended() throws NotEnoughTimeslotsException{
        return listSchedulingExtended( PRIORITY_RULE_ATC, 5 );
    }
    
    void initializeListScheduling(int priorityRule, double scalingFactorATC){
        // Must be set before findU, because priorityFunctionATC reads it.
        mScalingFactorATC=scalingFactorATC;
        // Indexed [time slot][machine]. Every cell starts at 1, which is the capacity-1 rule of
        // this class.
        mMachCapacity=new int[mProblem.getTimeSlots()][mProblem.getMachines()];
        for( int i=0; i<mMachCapacity.length; i++ ){
            for( int j=0; j<mProblem.getMachines(); j++ ){
                mMachCapacity[i][j]=1;
            }
        }
        // Priorities and begin times are taken from mCurrentSolution as it stands now.
        mOpList = findU( priorityRule );
        checkIfUSorted( mOpList );
        // Makes the first getFirstJobOnU call skip the shift.
        mCapacityAvailable=true;
    }
    
    /**
     * When the previous operation could not be placed (mCapacityAvailable false), that job's
     * remaining operations are moved later before the list head is taken again; otherwise the head
     * is returned with only its machine set. The returned object is mOpList[0] itself, so changing
     * its fields changes the list entry.
     */
    OperationInU getFirstJobOnU(OperationInU nextOp) throws NotEnoughTimeslotsException{
        if( !mCapacityAvailable ){
            // first shift begin times as long as possible
            int u = nextOp.Begin;
            // check that mOpList is sorted
            checkIfUSorted( mOpList );
            if( mOpList.length > 1 ){
                int shiftBy=0;
                // If the two leading entries belong to the same job the shift is one slot;
                // otherwise the job jumps to one slot past the second entry's begin, e.g. u=3 and
                // mOpList[1].Begin=5 give shiftBy=3 and a new begin of 6.
                if( mOpList[0].Job == mOpList[1].Job ){
                    shiftBy=1;
                }else{ // mOpList[0].Job != mOpList[1].Job
                    shiftBy = mOpList[1].Begin - u + 1;
                }
                // countingOps tracks the operation index of each matching entry. It starts one
                // below nextOp.Operation because the job's earlier operations have already left
                // the list and the rest appear in operation order, which checkIfUSorted reports
                // on.
                int countingOps=nextOp.Operation-1;
                for( int k=0; k<mOpList.length; k++ ){
                    if( mOpList[k].Job == nextOp.Job ){
                        countingOps ++;
                        int newBegin=mOpList[k].Begin+shiftBy;
                        // Successors are not shifted blindly: if the predecessor's end plus travel
                        // lies between the old and the shifted begin, the successor moves only to
                        // that point. This reads the predecessor's begin already rewritten in an
                        // earlier pass of this loop.
                        if( countingOps > nextOp.Operation ){
                            // check in case travelTime is introduced	
                            if( mCurrentSolution.getOperationsMachineAssignments()[nextOp.Job][countingOps-1] < mProblem.getProcessTimes()[nextOp.Job][countingOps-1].length ){
                                int nextTheo = mCurrentSolution.getOperationsBeginTimes()[nextOp.Job][countingOps-1] + mProblem.getTravelTimes()[mCurrentSolution.getOperationsMachineAssignments()[nextOp.Job][countingOps-1]][mCurrentSolution.getOperationsMachineAssignments()[nextOp.Job][countingOps]] + mProblem.getProcessTimes()[nextOp.Job][countingOps-1][mCurrentSolution.getOperationsMachineAssignments()[nextOp.Job][countingOps-1]];
                                if( newBegin > nextTheo && nextTheo > mOpList[k].Begin )
                                    newBegin=nextTheo;
                            }
                        }
                        // A shifted begin outside 0..timeSlots aborts the whole run, so the caller
                        // has to retry with more slots.
                        if( newBegin < 0 || newBegin > mProblem.getTimeSlots() ){
                            printlnToFile("getFirstJobOnU: mOpList[k].Begin at "+k+" shifted op "+mOpList[k].Job+":"+mOpList[k].Operation+" begin time: "+mOpList[k].Begin+" shiftBy "+shiftBy+"="+mOpList[1].Begin+"-"+u+" + 1 length of mOpList: "+mOpList.length+"\noperation: "+nextOp.Job+":"+nextOp.Operation+":"+nextOp.Machine+":"+nextOp.Begin+" and"+mOpList[1].Job+":"+mOpList[1].Operation+":"+mOpList[1].Begin );
                            throw new NotEnoughTimeslotsException("getFirstJobOnU: mOpList[k].Begin at "+k+" shifted op "+mOpList[k].Job+":"+mOpList[k].Operation+" begin time: "+mOpList[k].Begin+" shiftBy "+shiftBy+"="+mOpList[1].Begin+"-"+u+" + 1 length of mOpList: "+mOpList.length+"\noperation: "+nextOp.Job+":"+nextOp.Operation+":"+nextOp.Machine+":"+nextOp.Begin+" and"+mOpList[1].Job+":"+mOpList[1].Operation+":"+mOpList[1].Begin );
                        }
                        mOpList[k].Begin = newBegin;
                        mCurrentSolution.getOperationsBeginTimes()[nextOp.Job][mOpList[k].Operation] = newBegin;
                    }
                }
            }else{
                mCurrentSolution.getOperationsBeginTimes()[nextOp.Job][nextOp.Operation]++;
            }
            // Begin times changed, so the list is re-sorted before its head is taken.
            sortingMethod( mOpList );
        }
        OperationInU newOp = mOpList[0];
        // initiate some values
        newOp.Machine = mCurrentSolution.getOperationsMachineAssignments()[newOp.Job][newOp.Operation];
        mMachIterationNumber=0;
        mIsJobNew=true;
        return newOp;
    }
    
    /**
     * Finds the first slot at or after the earliest start where opId.Machine is free, without
     * going past the latest start that still keeps the successor's begin time. Sets mNeedNextMach
     * when there is no such slot.
     */
    OperationInU earliestPossibleStartingTime(OperationInU opId) throws NotEnoughTimeslotsException{
        // move earliestSearchStart to the earliest position at which the operation can begin
        int duration=mProblem.getProcessTimes()[opId.Job][opId.Operation][opId.Machine];
        int earliestSearchStart;
        // Only the first attempt per operation starts from the predecessor's end; later attempts
        // resume from opId.Begin, which checkMachineAvailability moved past a busy slot.
        if( mIsJobNew ){
            mIsJobNew = false;
            if( opId.Operation > 0 ){
                earliestSearchStart = mCurrentSolution.getOperationsBeginTimes()[opId.Job][opId.Operation-1]
                                      + mProblem.getProcessTimes()[opId.Job][opId.Operation-1][mCurrentSolution.getOperationsMachineAssignments()[opId.Job][opId.Operation-1]]
                                      + mProblem.getTravelTimes()[mCurrentSolution.getOperationsMachineAssignments()[opId.Job][opId.Operation-1]][opId.Machine];
            }else{
                earliestSearchStart=0;
            }
        }else{
            earliestSearchStart=opId.Begin;
        }
        int searchEnd;
        // Latest begin so that the successor, left where it is, can still start after travel:
        // successor begin 20, travel 2 and duration 5 give 13. The last operation of a job is
        // never moved later than its current begin.
        if( opId.Operation+1 < mProblem.getOperations()[opId.Job] ){
        	searchEnd=mCurrentSolution.getOperationsBeginTimes()[opId.Job][opId.Operation+1]
            		- mProblem.getTravelTimes()[opId.Machine][mCurrentSolution.getOperationsMachineAssignments()[opId.Job][opId.Operation+1]]
            		- duration;
        }else{ // it is the last operation of this job
            searchEnd=mCurrentSolution.getOperationsBeginTimes()[opId.Job][opId.Operation];
        }        	
        // A negative latest begin means this machine cannot serve; a limit beyond the horizon
        // throws instead.
        if( searchEnd < 0 ){
            mNeedNextMach=true;
        }else if( searchEnd > mProblem.getTimeSlots() || earliestSearchStart > mProblem.getTimeSlots() ){
        	if( opId.Operation+1 < mProblem.getOperations()[opId.Job] ){
        		printlnToFile("earliestPossibleStartingTime: "+searchEnd+" needed. Not enough time slots. searchEnd: "+searchEnd+", earliestSearchStart:"+earliestSearchStart+" Restart with more slots.  Begin: "+mCurrentSolution.getOperationsBeginTimes()[opId.Job][opId.Operation+1]+" TravelTimes:"+mProblem.getTravelTimes()[opId.Machine][mCurrentSolution.getOperationsMachineAssignments()[opId.Job][opId.Operation+1]]+" Duration:"+duration);
        		throw new NotEnoughTimeslotsException("earliestPossibleStartingTime: "+searchEnd+" needed. Not enough time slots. searchEnd: "+searchEnd+", earliestSearchStart:"+earliestSearchStart+" Restart with more slots.  Begin: "+mCurrentSolution.getOperationsBeginTimes()[opId.Job][opId.Operation+1]+" TravelTimes:"+mProblem.getTravelTimes()[opId.Machine][mCurrentSolution.getOperationsMachineAssignments()[opId.Job][opId.Operation+1]]+" Duration:"+duration);
            }else{
            	printlnToFile("earliestPossibleStartingTime:  "+searchEnd+" needed. Not enough time slots. searchEnd: "+searchEnd+", earliestSearchStart:"+earliestSearchStart+" Restart with more slots.");
        		throw new NotEnoughTimeslotsException("earliestPossibleStartingTime:  "+searchEnd+" needed. Not enough time slots. searchEnd: "+searchEnd+", earliestSearchStart:"+earliestSearchStart+" Restart with more slots.");
            }
        }else{
            int slotIndex=-1;
            if( earliestSearchStart <= searchEnd ){ 
                // Only the first slot's capacity is checked here; the full span is checked in
                // checkMachineAvailability. The bound k<timeSlots-duration keeps the end inside
                // the horizon.
                for( int k=earliestSearchStart; k<=searchEnd && k<mProblem.getTimeSlots()-duration; k++ ){
                    // first slot with free capacity on this machine
                    if (mMachCapacity[k][opId.Machine]>0){
                        slotIndex=k;
                        break;
                    }
                }
            }
            // slotIndex stays -1 when no free slot was found, which fails this test and asks for
            // another machine.
            if(slotIndex >= earliestSearchStart && searchEnd >= earliestSearchStart ){
                opId.Begin=slotIndex;
            }else{
                mNeedNextMach=true;
            }
        }
        return opId;
    }

    /**
     * Reserves the span [Begin, Begin+duration) when every slot has capacity. On the first busy
     * slot k it moves Begin to k+1 and returns with mCapacityAvailable false, so the outer loop
     * searches again from there. The span must end strictly before timeSlots or it throws.
     */
    OperationInU checkMachineAvailability(OperationInU opId) throws NotEnoughTimeslotsException{
        if( !mNeedNextMach ){
            if( opId.Begin >= 0 ){
                int endTime = opId.Begin+mProblem.getProcessTimes()[opId.Job][opId.Operation][opId.Machine];
                if( endTime < mProblem.getTimeSlots() ){
                    // check if machine is free.
                    for( int k=opId.Begin; k<endTime; k++ ){
                        if( mMachCapacity[k][opId.Machine] == 0){
                            opId.Begin = k+1;
                            mCapacityAvailable=false;
                            return opId;
                        }
                    }
                    mCapacityAvailable=true;
                    // Capacity is taken only after the whole span proved free, so a failed attempt
                    // leaves mMachCapacity untouched.
                    for( int k=opId.Begin; k<endTime; k++ ){
                        mMachCapacity[k][opId.Machine] = mMachCapacity[k][opId.Machine]-1;
                    }
                    mCurrentSolution.getOperationsBeginTimes()[opId.Job][opId.Operation]=opId.Begin;
                    mCurrentSolution.getOperationsMachineAssignments()[opId.Job][opId.Operation]=opId.Machine;
                    mNeedNextOp=true;
                }else{
                    throw new NotEnoughTimeslotsException("checkMachineAvailability: no Machine Available ");
                }
            }
        }
        return opId;
    }
    
    /**
     * Picks the next entry of the alternative-machine list and restarts the begin at the
     * predecessor's end plus travel to that machine. When the list is used up, mNeedNextOp ends
     * the search with mCapacityAvailable still false, which makes getFirstJobOnU shift the job.
     */
    OperationInU selectAnotherMachine(OperationInU opId) throws NotEnoughTimeslotsException{
        // select next machine
        if( mNeedNextMach ){
            List<Integer> H = mProblem.getAltMachines(opId.Job,opId.Operation);
            if( mMachIterationNumber < H.size() ){
                opId.Machine=H.get(mMachIterationNumber);
                mMachIterationNumber++;
                if(opId.Operation==0){
                    opId.Begin=0;
                }else{
                    int begin = mCurrentSolution.getOperationsBeginTimes()[opId.Job][opId.Operation-1]
                    +mProblem.getProcessTimes()[opId.Job][opId.Operation-1][mCurrentSolution.getOperationsMachineAssignments()[opId.Job][opId.Operation-1]]
                    +mProblem.getTravelTimes()[mCurrentSolution.getOperationsMachineAssignments()[opId.Job][opId.Operation-1]][opId.Machine];
                    if( begin >= 0 && begin < mProblem.getTimeSlots() ){
                        opId.Begin=begin;
                    }else{
                        throw new NotEnoughTimeslotsException("selectAnotherMachine: Need to begin: "+begin+" Begin prior OP:"+mCurrentSolution.getOperationsBeginTimes()[opId.Job][opId.Operation-1]+" ProcessingTime prior OP: "+mProblem.getProcessTimes()[opId.Job][opId.Operation-1][mCurrentSolution.getOperationsMachineAssignments()[opId.Job][opId.Operation-1]]+" TravelTimes:"+mProblem.getTravelTimes()[mCurrentSolution.getOperationsMachineAssignments()[opId.Job][opId.Operation-1]][opId.Machine]);
                    }
                }
            }else{ // if no machine is applicable
                mNeedNextOp=true;
            }
        }else{
            mNeedNextOp=true;
        }
        return opId;
    }
    
    /**
     * Removes the placed head from mOpList only when capacity was found; an operation that failed
     * stays at the head for the shift in getFirstJobOnU. Returns true after the last operation is
     * placed and sets mOpList to null.
     */
    boolean checkStopCriterion(){
        // stop criterion
        boolean complete=false;
        if( mCapacityAvailable ){
            if( mOpList.length > 1 ){
                OperationInU[] newList=java.util.Arrays.copyOfRange(mOpList, 1, mOpList.length);
                mOpList=newList;
            }else{
                mOpList = null;
                complete = true;
            }
        }
        return complete;
    }
    
    /**
     * Tries every alternative machine and keeps the one with the earliest end; the chosen span is
     * then marked fully used with capacity 0.
     */
    OperationInU searchAllMachines(OperationInU opId) throws NotEnoughTimeslotsException{
    	List<Integer> H_ij = mProblem.getAltMachines( opId.Job, opId.Operation );
    	mShowHere.showStatus("starting search for "+opId.Job+":"+opId.Operation);
    	OperationInU searchId = opId.clone();
    	int[] beginTimes = new int[H_ij.size()];
    	int[] endTimes  = new int[H_ij.size()];
    	for (int mach=0; mach<H_ij.size(); mach++){
    		searchId.Machine = H_ij.get(mach);
    		mShowHere.showStatus("checking machine "+mach+";"+searchId.Machine+" for op:"+searchId.Job+":"+searchId.Operation);
    		searchThisMachine(searchId);
    		// mCapacityAvailable here is the result for this machine alone. A machine without a
    		// free span gets an end that never wins below.
    		if( mCapacityAvailable ){
    			beginTimes[mach]=searchId.Begin;
    			// The end is inclusive: begin 4 with duration 3 ends in slot 6.
    			endTimes[mach]=searchId.Begin -1 + mProblem.getProcessTimes()[searchId.Job][searchId.Operation][searchId.Machine];
    		}else{
    			endTimes[mach]=Integer.MAX_VALUE;
    		}
    	}
    	int newEndTime = mProblem.getTimeSlots();
    	int newMachAssignment = -1;
    	for (int machineCount=0; machineCount<H_ij.size(); machineCount++){
    		// "< newEndTime+1" means "<=", so on equal ends the later machine in the list wins.
    		if ( endTimes[machineCount] < newEndTime+1 ){
    			newEndTime = endTimes[machineCount];
    			newMachAssignment = H_ij.get(machineCount);
    		}
    	}
    	if ( newEndTime == mProblem.getTimeSlots() ){
    		logger.error("XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX error when checking machine availability: not enough time slots");
    		throw new NotEnoughTimeslotsException("searchAllMachines: no machine has a free span for op "+opId.Job+":"+opId.Operation);
    	}
		// Converts the inclusive end back to a begin: end 6 with duration 3 gives 4.
		opId.Begin = newEndTime+1-mProblem.getProcessTimes()[searchId.Job][searchId.Operation][newMachAssignment];
		opId.Machine = newMachAssignment;
		
		mCurrentSolution.getOperationsBeginTimes()[opId.Job][opId.Operation] = opId.Begin;
		mCurrentSolution.getOperationsMachineAssignments()[opId.Job][opId.Operation] = opId.Machine;
		logger.debug("setting the new begin times and machine assignments for op "+opId.Job+":"+opId.Operation+" machine: "+opId.Machine+" begin "+opId.Begin+" end time "+newEndTime+" - minus process time "+mProblem.getProcessTimes()[searchId.Job][searchId.Operation][searchId.Machine]);
		for( int usedTimeSlots=opId.Begin; usedTimeSlots<newEndTime+1; usedTimeSlots++ ){
			mMachCapacity[usedTimeSlots][opId.Machine] = 0;
		}
		// booked, so listSchedulingExtended's checkStopCriterion takes the op off the list
		mCapacityAvailable=true;
		return opId;
    }
    
    
    /**
     * Scans for duration consecutive free slots, starting at the predecessor's end plus travel; a
     * busy slot resets the run. With duration 3 and slots 5, 6 and 7 free, the run completes at
     * k=7 and begin becomes 5. k is the run's last slot, so the scan goes to the horizon's last slot.
     */
    OperationInU searchThisMachine(OperationInU searchId) throws NotEnoughTimeslotsException{
    	// move earliestSearchStart to the earliest position at which the operation can begin
    	int duration=mProblem.getProcessTimes()[searchId.Job][searchId.Operation][searchId.Machine];
    	int searchEnd=mProblem.getTimeSlots()-1;
    	int begin=0;
    	int earliestSearchStart;
    	if( searchId.Operation>0 ){
    		earliestSearchStart = mCurrentSolution.getOperationsBeginTimes()[searchId.Job][searchId.Operation-1]
    		                                                                                        +mProblem.getProcessTimes()[searchId.Job][searchId.Operation-1][mCurrentSolution.getOperationsMachineAssignments()[searchId.Job][searchId.Operation-1]]
    		                                                                                                                                                                 +mProblem.getTravelTimes()[mCurrentSolution.getOperationsMachineAssignments()[searchId.Job][searchId.Operation-1]][searchId.Machine];
    	}else{
    		earliestSearchStart=0;
    	}
    	mShowHere.showStatus("searched for earliest time for op "+searchId.Job+":"+searchId.Operation+":"+searchId.Machine+":"+searchId.Begin);
    	mCapacityAvailable=false;
    	logger.debug("starting machineSearch for "+searchId.Job+":"+searchId.Operation+" mach "+searchId.Machine);
    	int freeTimeSlots=0;
    	for( int k=earliestSearchStart; k<=searchEnd; k++ ){
    		if (mMachCapacity[k][searchId.Machine]>0){
    			freeTimeSlots++;
    			logger.debug("another free time slot at "+k);
    		}else if (mMachCapacity[k][searchId.Machine]==0){
    			freeTimeSlots=0;
    			logger.debug("startin search anew");
    		}else{
    			logger.warn("XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX error when checking machine availability for operation "+searchId.Job+":"+searchId.Operation+" at machine "+searchId.Machine+" and "+k);
    		}
    		if( freeTimeSlots == duration ){
    			begin = k-duration+1;
    			logger.debug("enough time slots found for operation "+searchId.Job+":"+searchId.Operation+" at machine "+searchId.Machine+" and "+begin);
    			mCapacityAvailable=true;
    			break;
    		}else if (freeTimeSlots < duration){
    			logger.warn("not yet enough free time slots "+freeTimeSlots);
    		}else{
    			logger.error("XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX error when checking freeTimeSlots for operation "+searchId.Job+":"+searchId.Operation+" at machine "+searchId.Machine+" and "+k);
    		}
    	}
    	if(mCapacityAvailable ){
    		searchId.Begin=begin;
    		logger.debug("Set the new begin time at "+begin);
    	}
    	return searchId;
    }
    
    
    /**
     * Returns U which holds all operations of all jobs sorted according to its begin time.
     * If two operations are concurrent their priority is determined by given priority.
     */
    OperationInU[] findU(int priorityRule){
        // operation list is sorted in sortingMethod
        int noJobs = mProblem.getJobs();
        int[] noOp = mProblem.getOperations();
        int totalOp = 0;
        for (int i=0; i<noJobs; i++){
            totalOp = totalOp+mProblem.getOperations()[i];
        }
        double[][] prio;
        // Any unknown rule falls back to ATC.
        switch (priorityRule){
        case PRIORITY_RULE_ATC : prio = priorityFunctionATC();
        logger.debug("using atc");
        break;
        case PRIORITY_RULE_QUADRATIC : prio = priorityFunctionQuadratic();
        logger.debug("using quad");
        break;
        case PRIORITY_RULE_WEIGHT : prio = priorityFunctionWeight();
        logger.debug("using weight");
        break;
        case PRIORITY_RULE_TARDINESS : prio = priorityFunctionTardiness();
        logger.debug("using tard");
        break;
        case PRIORITY_RULE_WEIGHTEDTARDINESS : prio = priorityFunctionWeightedTardiness();
        logger.debug("using weightard");
        break;
        default: 
            prio = priorityFunctionATC();
            break;
        }
        // One entry per operation, carrying its current machine, begin time and priority.
        OperationInU[] opSort = new OperationInU[totalOp];
        int count=0;
        for (int i=0; i<noJobs; i++){
            for (int j=0; j<noOp[i]; j++){
                opSort[count] = new OperationInU(i, j, mCurrentSolution.getOperationsMachineAssignments()[i][j], mCurrentSolution.getOperationsBeginTimes()[i][j], prio[i][j]);
                count++;
            }
        }
        sortingMethod(opSort);
        checkIfUSorted( opSort );
        return opSort;
    }
    
    
    void printU(OperationInU[] sorted){
        int col=4;
        int row=sorted.length;
        StringBuilder[] U=new StringBuilder[row];
        boolean isUSorted;
        isUSorted=checkIfUSorted( sorted );
        mShowHere.showStatus("printU: is U sorted? = "+isUSorted);
        for (int countR=0; countR<row; countR++){
            // StringBuilder(int) sets only the initial capacity, so each row starts with "." and
            // not with the row number.
            U[countR] = new StringBuilder(countR);
            U[countR].append(".");
            for( int countC=0; countC<col; countC++ ){
                switch (countC){
                case 0: U[countR].append(" ").append(sorted[countR].Job);
                break;
                case 1: U[countR].append(" ").append(sorted[countR].Operation);
                break;
                case 2: U[countR].append(" ").append(sorted[countR].Begin);
                    break;
                case 3: U[countR].append(" ").append(sorted[countR].Priority);
                    break;
                }

            }
        }
        mShowHere.showStatus("U:");
        printlnToFile("U:");
        for (int  countR=0; countR<row; countR++){
            mShowHere.showStatus(U[countR].toString());
            printlnToFile(U[countR].toString());
        }
    }

    
    /**
     * Reports, without reordering, whether begin times never decrease along the list and whether
     * each job's operations keep their order. Operations no longer in the list keep position 0 in
     * locationInU, which passes as long as they precede the job's remaining ones.
     */
    boolean checkIfUSorted(OperationInU[] listOfOperations){
        // check if the list is really sorted
        boolean isUSorted=true;
        for( int count=0; count < listOfOperations.length-1; count++ ){
            if( listOfOperations[count].Begin > listOfOperations[count+1].Begin ){
                isUSorted=false;
            }
        }
        for (int job=0; job<mProblem.getJobs(); job++){
            int[] locationInU = new int[mProblem.getOperations()[job]];
            int count;
            for (count=0; count<listOfOperations.length; count++){
                if (listOfOperations[count].Job==job){
                    locationInU[listOfOperations[count].Operation]=count;
                }
            }
            for (count=0; count<locationInU.length-1; count++){
                if (locationInU[count]>locationInU[count+1]){
                    isUSorted=false;
                }
            }
        }
        if( !isUSorted ){
            mShowHere.showStatus("WARNING: checkIfUSorted found that the list is not sorted!");
            printlnToFile("WARNING: chickIfUSorted found that the list is not sorted!");
        }
        return isUSorted;
    }

    public void printlnToFile(String txt){
        if( mPrintWriter != null ){ mPrintWriter.println(txt); }
    }

    public String[][] printMachineScheduleMatrix(){
        int jobs = mProblem.getJobs();
        int[] ops = mProblem.getOperations();
        boolean feasibilityControl;
        feasibilityControl=true;
        for (int i=0; i<jobs; i++ ){
           for (int j=1; j<ops[i]; j++){
               // An operation must start no earlier than its predecessor's begin plus processing
               // time plus travel between the two machines.
               if( mCurrentSolution.getOperationsBeginTimes()[i][j] < mCurrentSolution.getOperationsBeginTimes()[i][j-1] + mProblem.getProcessTimes()[i][j-1][mCurrentSolution.getOperationsMachineAssignments()[i][j-1]] + mProblem.getTravelTimes()[mCurrentSolution.getOperationsMachineAssignments()[i][j-1]][mCurrentSolution.getOperationsMachineAssignments()[i][j]] ){
                   feasibilityControl=false;
                   mShowHere.showStatus("Precedence constraints violation in "+mCurrentSolution.getOperationsBeginTimes()[i][j]+" by ("+i+","+j+")");
                   printlnToFile("Precedence constraints violation in "+mCurrentSolution.getOperationsBeginTimes()[i][j]+" by ("+i+","+j+")");
               }
           }
       }
        String[][] schedule = new String[mProblem.getMachines()][mProblem.getTimeSlots()];
        for (int i=0; i<mProblem.getMachines(); i++){
            for (int j=0; j<mProblem.getTimeSlots(); j++){
                // The empty marker and every label are nine characters wide so the columns line
                // up, e.g. " ( 3,4 ) " and " (12,13) ".
                schedule[i][j] = "    x    ";
            }
        }
        for (int i=0; i<jobs; i++){
            for (int j=0; j<ops[i]; j++){
                int dur = mProblem.getProcessTimes()[i][j][mCurrentSolution.getOperationsMachineAssignments()[i][j]];
                for (int s=0; s<dur; s++){
                    String empty = new String("    x    ");
                    if( schedule.length>mCurrentSolution.getOperationsMachineAssignments()[i][j] && schedule[mCurrentSolution.getOperationsMachineAssignments()[i][j]].length>mCurrentSolution.getOperationsBeginTimes()[i][j]+s ){
                        if (schedule[mCurrentSolution.getOperationsMachineAssignments()[i][j]][mCurrentSolution.getOperationsBeginTimes()[i][j]+s].equals(empty) ){
                               if ( i<10 && j<10){
                                schedule[mCurrentSolution.getOperationsMachineAssignments()[i][j]][mCurrentSolution.getOperationsBeginTimes()[i][j]+s] = " ( "+i+","+j+" ) ";
                               }else if( i<10 && j>=10){
                                schedule[mCurrentSolution.getOperationsMachineAssignments()[i][j]][mCurrentSolution.getOperationsBeginTimes()[i][j]+s] = " ( "+i+","+j+") ";
                               }else if( i>=10 && j<10){
                                schedule[mCurrentSolution.getOperationsMachineAssignments()[i][j]][mCurrentSolution.getOperationsBeginTimes()[i][j]+s] = " ("+i+","+j+" ) ";
                               }else if( i>=10 && j>=10){
                                schedule[mCurrentSolution.getOperationsMachineAssignments()[i][j]][mCurrentSolution.getOperationsBeginTimes()[i][j]+s] = " ("+i+","+j+") ";
                                }
                        }else{
                            int m=mCurrentSolution.getOperationsBeginTimes()[i][j]+s;
                            if( mPrintWriter!=null )mPrintWriter.println("ListScheduling: capacity violation in ("+mCurrentSolution.getOperationsMachineAssignments()[i][j]+","+m+") by ("+i+","+j+") and"+schedule[mCurrentSolution.getOperationsMachineAssignments()[i][j]][mCurrentSolution.getOperationsBeginTimes()[i][j]+s]);
                            // A second operation on an occupied cell replaces the label with " cap
                            // vio ", and the schedule is not feasible.
                            schedule[mCurrentSolution.getOperationsMachineAssignments()[i][j]][mCurrentSolution.getOperationsBeginTimes()[i][j]+s] = " cap vio ";
                            feasibilityControl=false;
                        }
                    }else if( schedule.length > mCurrentSolution.getOperationsMachineAssignments()[i][j] ){
                        printlnToFile("schedule[machAss[i][j]].length ("
                                +schedule[mCurrentSolution.getOperationsMachineAssignments()[i][j]].length+") <= begTimes[i][j] + s ("
                                +(mCurrentSolution.getOperationsBeginTimes()[i][j]+s)+")");
                    }else{
                        printlnToFile("schedule.length ("+schedule.length+") <= machAss[i][j] ("+mCurrentSolution.getOperationsMachineAssignments()[i][j]+")");
                    }
                }
            }
        }
        for (int i=0; i<mProblem.getMachines(); i++){
            StringBuilder row=new StringBuilder("Machine "); row.append(i); row.append(":");
            for (int j=0; j<mProblem.getTimeSlots(); j++){
                row.append(schedule[i][j]);
            }
            printlnToFile(row.toString());
        }
        mShowHere.clearMachineAssingments();
        // The flag tells whether the schedule printed last passed the checks, here and in
        // printJobScheduleMatrix.
        mDidListSchedulingTerminateSuccessfully=feasibilityControl;
        return mShowHere.showMachineAssignments(mCurrentSolution.getOperationsMachineAssignments(), mCurrentSolution.getOperationsBeginTimes(), mProblem.getProcessTimes() );
    }
    
    public void printJobScheduleMatrix(){
        printJobScheduleMatrix(mCurrentSolution.getOperationsBeginTimes(), mCurrentSolution.getOperationsMachineAssignments());
    }
    
    public void printJobScheduleMatrix(int[][] begTimes, int[][] machAss){
        int jobs = mProblem.getJobs();
        int[] ops = mProblem.getOperations();
        int slots = mProblem.getTimeSlots();
        int noMach = mProblem.getMachines();
        String[][] schedule = new String[jobs][];
        boolean feasibilityControl;
        feasibilityControl=true;
        for (int i=0; i<jobs; i++ ){
           for (int j=1; j<ops[i]; j++){
               if( begTimes[i][j] < begTimes[i][j-1] + mProblem.getProcessTimes()[i][j-1][machAss[i][j-1]] + mProblem.getTravelTimes()[machAss[i][j-1]][machAss[i][j]] ){
        		   feasibilityControl=false;
        		   mShowHere.showStatus("Precedence constraints violation in "+begTimes[i][j]+" by ("+i+","+j+")");
        		   printlnToFile("Precedence constraints violation in "+begTimes[i][j]+" by ("+i+","+j+")");
               }
           }
       }
        int[][] machSchedule = new int[noMach][slots];
        for (int i=0; i<noMach; i++){
            for (int j=0; j<slots; j++){
                machSchedule[i][j] = 0;
            }
        }
        for (int i=0; i<jobs; i++){
            for (int j=0; j<ops[i]; j++){
                int dur = mProblem.getProcessTimes()[i][j][machAss[i][j]];
                for (int s=0; s<dur; s++){
                    // A slot of an operation after the last slot is reported as infeasible and
                    // has no cell to mark.
                    if( begTimes[i][j]+s >= mProblem.getTimeSlots()  ){
                    	feasibilityControl=false;
                   		mShowHere.showStatus("ListScheduling: Not enough time slots. Operation exceeding "+mProblem.getTimeSlots()+" is ("+i+";"+j+")");
            		   	printlnToFile("ListScheduling: Not enough time slots. Operation exceeding "+mProblem.getTimeSlots()+" is ("+i+";"+j+")");
                    }else if( machSchedule[machAss[i][j]][begTimes[i][j]+s]==0 ){
                        machSchedule[machAss[i][j]][begTimes[i][j]+s] = 1;
                    }else{
                    	feasibilityControl=false;
                        int m=begTimes[i][j]+s;
                        mShowHere.showStatus("ListScheduling: capacity violation in ("+machAss[i][j]+","+m+")");
                        printlnToFile("ListScheduling: capacity violation in ("+machAss[i][j]+","+m+")");
                    }
                }
            }
        }
        for (int i=0; i<jobs; i++){
            schedule[i] = new String[ops[i]];
            for (int j=0; j<ops[i]; j++){
                int dur = mProblem.getProcessTimes()[i][j][machAss[i][j]];
                // Each entry reads (machine,begin,duration).
                schedule[i][j] = "("+machAss[i][j]+","+begTimes[i][j]+","+dur+")";
            }
        }
        for (int i=0; i<jobs; i++){
            StringBuilder row=new StringBuilder("Job "); row.append(i); row.append(":");
            for (int j=0; j<ops[i]; j++){
                row.append(" "); row.append(schedule[i][j]);
            }
            mShowHere.showStatus(row.toString());
            printlnToFile(row.toString());
        }
        mDidListSchedulingTerminateSuccessfully=feasibilityControl;
    }

    public double computeObjectiveValue(){
        double objectiveValue = 0;
        // Completion time is used only for that objective; every other objective uses total
        // weighted tardiness.
        if( mProblem.getObjective() == FJSSTTproblem.Objective.COMPLETION_TIME ){
            objectiveValue = computeCompletionTime();
        }else{
            objectiveValue = computeTotalWeightedTardiness();
        }
        return objectiveValue;
    }
    
    /**
     * The sum over jobs of weight times the completion slot of the job's last operation, the
     * objective whose per-job part the subproblems price.
     */
    public double computeCompletionTime(){
        double completionTime=0;
        for( int job=0; job<mProblem.getJobs(); job++){
            int op=mProblem.getOperations()[job]-1;
            double jobCompletionTime = mCurrentSolution.getOperationsBeginTimes()[job][op]
                + mProblem.getProcessTimes()[job][op][mCurrentSolution.getOperationsMachineAssignments()[job][op]]-1;
            completionTime=completionTime+mProblem.getJobWeights()[job]*jobCompletionTime;
        }
        mShowHere.showStatus("Total Weighted Completion Time (current solution): "+completionTime);
        printlnToFile("Total Weighted Completion Time (current solution): "+completionTime);
        return completionTime;
    }
    
    public double computeTotalWeightedTardiness(){
        double totalWeightedTardiness=0;
        for( int job=0; job<mProblem.getJobs(); job++){
            int op=mProblem.getOperations()[job]-1;
            int weight=mProblem.getJobWeights()[job];
            int beginTime=mCurrentSolution.getOperationsBeginTimes()[job][op];
            int processTime=mProblem.getProcessTimes()[job][op][mCurrentSolution.getOperationsMachineAssignments()[job][op]];
            int dueDate= mProblem.getDueDates()[ job ];
            // Early jobs give a negative value and are dropped: weight 2, begin 10, duration 3 and
            // due 11 give 2*(12-11)=2.
            int tardi=weight*((beginTime+processTime-1)-dueDate);
            if ( tardi >0 ){
                totalWeightedTardiness=totalWeightedTardiness+tardi;
            }
        }
        mShowHere.showStatus("Total Weighted Tardiness (current solution): "+totalWeightedTardiness);
        printlnToFile("Total Weighted Tardiness (current solution): "+totalWeightedTardiness);
        return totalWeightedTardiness;
    }
    
    static void sortingMethod(OperationInU[] unsorted){
        java.util.Arrays.sort(unsorted, mOpComperator);
    }

//  priority dispatching rules

    double[][] priorityFunctionWeightedTardiness(){
        // computes the critical successor operations
        int noJobs = mProblem.getJobs();
        int[] noOp = mProblem.getOperations();
        // Only operations on a critical chain that ends in a late last operation get a nonzero
        // priority. All of them share the last operation's value, which is why the loop runs
        // backwards.
        boolean[][] CritOps = isJobCritical(noJobs, noOp);
        double[][] prio = new double[noJobs][];
        for (int i=0; i<noJobs; i++){
            prio[i] = new double[noOp[i]];
            // start from last operation until the first
            for (int j=noOp[i]-1; j>=0; j--){
                if (CritOps[i][j]){
                    if (j==noOp[i]-1){
                        int weight = mProblem.getJobWeights()[i];
                        int due = mProblem.getDueDates()[i];
                        int beg = mCurrentSolution.getOperationsBeginTimes()[i][j];
                        int mac = mCurrentSolution.getOperationsMachineAssignments()[i][j];
                        int dur = mProblem.getProcessTimes()[i][j][mac];
                        prio[i][j] = weight*((beg+dur+1-due));
                    }else{
                        // if this op (j) is critical and the succeeding (j+1) is critical
                        // the succeeding is already scheduled
                        prio[i][j] = prio[i][j+1];
                    }
                }else{
                    prio[i][j]=0;
                }
            }
        }
        return prio;
    }

    double[][] priorityFunctionTardiness(){
        // computes the critical successor operations
        int noJobs = mProblem.getJobs();
        int[] noOp = mProblem.getOperations();
        boolean[][] CritOps = isJobCritical(noJobs, noOp);
        double[][] prio = new double[noJobs][];
        for (int i=0; i<noJobs; i++){
            prio[i] = new double[noOp[i]];
            // start from last operation until the first
            for (int j=noOp[i]-1; j>=0; j--){
                if (CritOps[i][j]){
                    if (j==noOp[i]-1){
                        int due = mProblem.getDueDates()[i];
                        int beg = mCurrentSolution.getOperationsBeginTimes()[i][j];
                        int mac = mCurrentSolution.getOperationsMachineAssignments()[i][j];
                        int dur = mProblem.getProcessTimes()[i][j][mac];
                        // Begin 10, duration 3 and due 11 give 3.
                        prio[i][j] = beg+dur+1-due;
                    }else{
                        // if this op (j) is critical and the succeeding (j+1) is critical
                        // the succeeding is already scheduled
                        prio[i][j] = prio[i][j+1];
                    }
                }else{
                    prio[i][j]=0;
                }
            }
        }
        return prio;
    }

    double[][] priorityFunctionWeight(){
        // computes the critical successor operations
        int noJobs = mProblem.getJobs();
        int[] noOp = mProblem.getOperations();
        boolean[][] CritOps = isJobCritical(noJobs, noOp);
        double[][] prio = new double[noJobs][];
        for (int i=0; i<noJobs; i++){
            prio[i] = new double[noOp[i]];
            // start from last operation until the first
            for (int j=noOp[i]-1; j>=0; j--){
                if (CritOps[i][j]){
                    if (j==noOp[i]-1){
                        int weight = mProblem.getJobWeights()[i];
                        prio[i][j] = weight;
                    }else{
                        // if this op (j) is critical and the succeeding (j+1) is critical
                        // the succeeding is already scheduled
                        prio[i][j] = prio[i][j+1];
                    }
                }else{
                    prio[i][j]=0;
                }
            }
        }
        return prio;
    }

    double[][] priorityFunctionQuadratic(){
        // computes the critical successor operations
        int noJobs = mProblem.getJobs();
        int[] noOp = mProblem.getOperations();
        boolean[][] CritOps = isJobCritical(noJobs, noOp);
        double[][] prio = new double[noJobs][];
        for (int i=0; i<noJobs; i++){
            prio[i] = new double[noOp[i]];
            // start from last operation until the first
            for (int j=noOp[i]-1; j>=0; j--){
                if( CritOps[i][j] ){
                    if (j==noOp[i]-1){
                        int weight = mProblem.getJobWeights()[i];
                        int due = mProblem.getDueDates()[i];
                        int beg = mCurrentSolution.getOperationsBeginTimes()[i][j];
                        int mac = mCurrentSolution.getOperationsMachineAssignments()[i][j];
                        int dur = mProblem.getProcessTimes()[i][j][mac];
                        // With x = beg+dur-due, x=2 gives 5 times the weight.
                        prio[i][j] = weight*(((beg+dur-due+1)*(beg+dur-due+1))-(beg+dur-due)*(beg+dur-due));
                        // ((x+1)*(x+1)-x*x) after developing it is 2x+1
                    }else{
                        //if this op (1) is critical and the succeeding op (2) as well
                        //the succeeding is already scheduled, critical and was found in loop ( same prio )
                        prio[i][j] = prio[i][j+1];
                    }
                }else{
                    //if no op is critical
                    prio[i][j]=0;
                }
            }
        }
        return prio;
    }

    double[][] priorityFunctionATC(){
        // initialise prio
        int noJobs=mProblem.getJobs();
        double[][] prio = new double[noJobs][];
        double[][] averageRemainingPT = new double[noJobs][];
        int[] noOp = mProblem.getOperations();
        int[][] begTimes = mCurrentSolution.getOperationsBeginTimes();
        int[][] macAss = mCurrentSolution.getOperationsMachineAssignments();
        double scalingFactor = mScalingFactorATC;
        //create priority matrix
        int i, j, k;
        // At first prio holds the remaining processing time from operation j to the job's end on
        // the assigned machines: durations 2, 3 and 4 give 9, 7 and 4.
        for( i=0; i<noJobs; i++){
            prio[i] = new double[noOp[i]];
            for (j=0; j<noOp[i]; j++){
                for (k=j; k<noOp[i]; k++){
                    prio[i][j] = prio[i][j]+mProblem.getProcessTimes()[i][k][mCurrentSolution.getOperationsMachineAssignments()[i][k]];
                }
            }
        }
        // now start creating the mean remaining process time
        for( i=0; i<noJobs; i++){
            averageRemainingPT[i] = new double[noOp[i]];
            for (j=0; j<noOp[i]; j++){
                // The mean duration of all operations, of every job k, starting no earlier than
                // (i,j). A mean of 0 becomes 1, which keeps the exponent's denominator nonzero.
                int s=0;
                for (k=0; k<noJobs; k++){
                    for (int t=0; t<noOp[k]; t++){
                        if ( begTimes[i][j] <= begTimes[k][t] ){
                            averageRemainingPT[i][j] = averageRemainingPT[i][j]+mProblem.getProcessTimes()[k][t][macAss[k][t]];
                            s++;
                        }
                    }
                }
                if ( averageRemainingPT[i][j] != 0 ){
                    if ( s != 0 ){
                        averageRemainingPT[i][j] =averageRemainingPT[i][j]/s;
                    }
                }else{
                    averageRemainingPT[i][j]=1;
                }
            }
        }
        //now compute the priority = weight/prio * exp(-(max{duedate-prio-beginTime,0}/(kFactor*avrPT)
        for( i=0; i<noJobs; i++){
            int weight = mProblem.getJobWeights()[i];
            int due = mProblem.getDueDates()[i];
            for (j=0; j<noOp[i]; j++){

                // Math.pow(Math.E, x) is exp(x). Weight 2, remaining time 4, due 20, begin 10,
                // scaling 5 and average 2 give slack 6 and 0.5*exp(-0.6)≈0.27. With no slack left
                // the factor is 1 and the priority is the weight divided by the remaining time.
                prio[i][j] = (weight/prio[i][j]) * Math.pow(Math.E,-(Math.max((due-prio[i][j]-begTimes[i][j]), 0.0)/(scalingFactor*averageRemainingPT[i][j]) ) );
            }
        }
        return prio;
    }

    double round(double value, int places) {
        // new BigDecimal(double) takes the exact binary value, so a decimal with no exact binary
        // form may round differently than its text suggests; 0.125 is exact and rounds to 0.13 at
        // two places.
        if (places < 0) throw new IllegalArgumentException();

        // Infinity and NaN are returned unchanged because BigDecimal cannot represent them.
        if ( Double.isInfinite(value) || Double.isNaN(value) ) return value;

        BigDecimal bd = new BigDecimal(value);
        bd = bd.setScale(places, RoundingMode.HALF_UP);
        return bd.doubleValue();
    }

    /**
     * Marks operations critical backwards from the last one. Once one is not critical, all earlier
     * operations of that job are not critical either.
     */
    boolean[][] isJobCritical( int noJobs, int[] noOp ){
        boolean[][] critOps = new boolean[noJobs][];
        for (int i=0; i<noJobs; i++){
            critOps[i]=new boolean[noOp[i]];
            
            for (int j=noOp[i]-1; j>=0; j--){
                if (j==noOp[i]-1){ // if it is the last operation of this job
                    boolean c=isOperationCritical(i,j,noOp[i]);
                    critOps[i][j]=c;
                } else if (critOps[i][j+1]){
                    boolean c=isOperationCritical(i,j,noOp[i]);
                    critOps[i][j]=c;
                } else{
                    critOps[i][j]=false;
                }
            }
        }
        return critOps;
    }

    /**
     * A last operation is critical when it ends in or after the due slot (begin+dur >= due). Any
     * other operation is critical when its successor starts no later than its end plus travel:
     * begin 4, duration 3 and travel 1 with the successor at 8 give 8 > 7, so it is critical.
     */
    boolean isOperationCritical(int job, int op, int noOp){
        int begin=mCurrentSolution.getOperationsBeginTimes()[job][op];
        int ma=mCurrentSolution.getOperationsMachineAssignments()[job][op];
        int dur=mProblem.getProcessTimes()[job][op][ma];
        int due=mProblem.getDueDates()[job];
        boolean c;
        if( op==noOp-1){
            if(begin +dur > due-1){
                c=true;
            }else c=false;
        }else{
            // -1 because 0 timeslot is start
            int begSuc = mCurrentSolution.getOperationsBeginTimes()[job][op+1];
            int maSuc = mCurrentSolution.getOperationsMachineAssignments()[job][op+1];
            int travel = mProblem.getTravelTimes()[ma][maSuc];
            if(begin + dur + travel > begSuc-1 ){
                c=true;
            }else c=false;
        }
        return c;
    }

    /**
     * returns true if a printed schedule passed the feasibility checks
     * @return whether the feasibility checks succeeded
     */
    public boolean ismDidListSchedulingTerminateSuccessfully(){
        return mDidListSchedulingTerminateSuccessfully;
    }
}
