/*
 * An Akka actor that stands for one job in a distributed scheduling search. On start it asks every
 * machine that can run any of its operations for times, and fills a per-operation process-time
 * table from the replies. Once every machine has answered, it builds a SubproblemInstance and a
 * solver chosen from the config, then reports JobReady to the dual-search actor. Each
 * StartIteration solves the subproblem and sends the bid back; if it arrives before the instance
 * exists, startSolverNow defers that solve until the last reply. ScheduledJobs records the
 * schedule in force as previousSolution; a Failure affecting this job queries multipliers so the
 * next MultiplierUpdate triggers a rescheduling solve.
 */
package at.syvefen.NgMPPS.Actors;

import akka.actor.ActorRef;
import akka.actor.PoisonPill;
import akka.actor.UntypedActor;
import akka.japi.Creator;

import at.ngmpps.fjsstt.model.problem.FJSSTTproblem;
import at.ngmpps.fjsstt.model.problem.subproblem.Bid;
import at.ngmpps.fjsstt.model.problem.subproblem.SubproblemInstance;
import at.ngmpps.fjsstt.model.problem.subproblem.SubproblemSolverConfig;
import at.ngmpps.fjsstt.model.problem.subproblem.SubproblemSolverType;
import at.syvefen.NgMPPS.Actors.Messages.JobDualProblemSearchProtocol;
import at.syvefen.NgMPPS.Actors.Messages.JobMachineProtocol;
import at.syvefen.NgMPPS.Actors.Messages.MainSolveProtocol;
import at.syvefen.NgMPPS.Subproblem.DynamicProgramming;
import at.syvefen.NgMPPS.Subproblem.SubproblemSolver;
import at.syvefen.NgMPPS.Subproblem.VNSSubproblemSolution;
import at.syvefen.NgMPPS.Subproblem.VNSSubproblemSolver;
import at.syvefen.NgMPPS.UI.MachineJobActorFrame;
import at.syvefen.NgMPPS.UI.ScalablePane;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NgMPPSJobActor extends UntypedActor implements GUIActor {

static final Logger logger = LoggerFactory.getLogger(NgMPPSJobActor.class);
	
	private final int jobId, operations, weight, dueDate, timeSlots;
	private final Map<Integer, List<Integer>> altMachines;
	private final Map<Integer, ActorRef> resourceList;
	/**
	 * Indexed [operation][machine id] and sized by the number of machines in resourceList, so
	 * every machine id that replies must be below that count to be a valid column.
	 */
	private final int[][] processTimesArr;
	private final SubproblemSolverConfig config;
	private final ActorRef dualProblemSearchActor;
    private ScalablePane visualisation = null;
    /**
     * Largest failure time seen so far; rescheduling may only place operations from ten slots
     * after it.
     */
    private int latestAsyncFailureTime = 0;
    /**
     * Number of outstanding multiplier queries: set to one when a failure hits this job, and
     * consumed by the next MultiplierUpdate, which then reschedules.
     */
    private int failureCount = 0;
    /**
     * Lowest operation index to reschedule over all failures so far; it only ever decreases, and
     * Integer.MAX_VALUE means no failure has hit this job yet.
     */
    private int firstOPReschedule = Integer.MAX_VALUE;
	/**
	 * Keys record which machines have replied, so a machine is counted only once, and postStop
	 * notifies exactly these machines.
	 */
	private Map<Integer, int[]> processTime;
	private int[][] travelTimes;
	private SubproblemInstance instance;
	private SubproblemSolver solver = null;
	/**
	 * Machines asked for times that have not replied yet; the instance is built when this reaches
	 * zero.
	 */
	private int missingTimes;
	/**
	 * Set when StartIteration arrives before the solver exists, so the solve runs as soon as the
	 * last times come in.
	 */
	private boolean startSolverNow = false;
	protected String visualSolution = null;
	VNSSubproblemSolution previousSolution;

    /**
     * The window is opened here as well; the rest of the code treats a null visualisation as
     * having no window.
     */
    public NgMPPSJobActor(int jobId, int operations, int weight, int dueDate, int timeSlots, Map<Integer, List<Integer>> altMachines, Map<Integer, ActorRef> resourceList, SubproblemSolverConfig config, ActorRef dualProblemSearchActor) {
        this.jobId = jobId;
        this.operations = operations;
        this.weight = weight;
        this.dueDate = dueDate;
        this.timeSlots = timeSlots;
        this.altMachines = altMachines;
        this.resourceList = resourceList;
        this.processTimesArr = new int[operations][resourceList.size()];
    	this.processTime = new ConcurrentHashMap();
        this.config = config;
        this.dualProblemSearchActor = dualProblemSearchActor;       
    	this.missingTimes = 0;
		this.visualisation = MachineJobActorFrame.getNewWindow(this, "JobActor-"+String.valueOf(jobId));
    }

    @Override
    public int getId() {
        return jobId;
    }

    public VNSSubproblemSolution getPreviousSolution() {
		return previousSolution;
	}

	public void setPreviousSolution(VNSSubproblemSolution previousSolution) {
		this.previousSolution = previousSolution;
	}


    @Override
    public void preStart() throws Exception {
        super.preStart();
        this.latestAsyncFailureTime = 0;
        // Collects the distinct machines over all operations so each is asked only once. For
        // example, op0 {0,1} and op1 {1,2} give three requests and missingTimes 3. altMachines
        // must hold a list for every operation.
        HashSet<Integer> set = new HashSet();
        for(int i=0; i < operations; i++) {
        	for(int x : altMachines.get(i)) {
        		set.add(x);
        	}
        }
        for(int x : set) {
        	missingTimes ++;
        	resourceList.get(x).tell(new JobMachineProtocol.RequestTimes(jobId), this.self());
        }
    	logger.info("preStart: "+self());
    }
    
    @Override
    public void postStop() throws Exception {
        super.postStop();
        // Only machines that have actually replied are told the job is finished.
        for(int x : processTime.keySet()) {
            resourceList.get(x).tell(new JobMachineProtocol.JobFinished(jobId), this.self());        	
        }
    	logger.warn("postStop: "+self());
    }

    @Override
    public void onDie() {
        // The PoisonPill is queued behind pending messages, so they are handled before the stop,
        // and postStop then releases the machines.
        this.self().tell(PoisonPill.getInstance(), self());
    }

	
	public void onReceive(Object msg ) {
		if (msg instanceof JobMachineProtocol.UpdateTimes) {
			// Only a machine's first UpdateTimes counts as its reply; a repeated one updates its
			// times. The instance is built once, when the last machine has replied.
			JobMachineProtocol.UpdateTimes t = (JobMachineProtocol.UpdateTimes)msg;
	    	logger.debug(this.self()+" receved Update Times m:"+t.getMachineID()+" process times: "+ Arrays.toString(t.getProcessTimes()));
	    	logger.debug(this.self()+" receved Update Times m:"+t.getMachineID()+" transport times: "+ Arrays.toString(t.getTravelTimes()));

	    	if (!processTime.containsKey(t.getMachineID())) {
	    		missingTimes --;
	    		processTime.put(t.getMachineID(), t.getProcessTimes());

	        	for (int i=0; i< operations; i++) {
	        		// The machine id doubles as the column index, so one reply fills a whole
	        		// column: one time per operation.
	        		processTimesArr[i][t.getMachineID()] = t.getProcessTimes()[i];
	        	}
	    	}
	    	else{
	    		// machine already known: only update its times
	    		processTime.replace(t.getMachineID(), t.getProcessTimes());
	    		for (int i=0; i< operations; i++) {
	        		processTimesArr[i][t.getMachineID()] = t.getProcessTimes()[i];
	        	}
	    	}
	
	    	if (travelTimes == null ) {
	    		travelTimes =t.getTravelTimes();
	    	} else {
	    		travelTimes =t.getTravelTimes();
	    	}
	    	
	    	// The instance == null check means later replies only refresh the tables and never
	    	// rebuild the solver or repeat JobReady.
	    	if (missingTimes == 0 && instance == null) {
	    		this.instance = new SubproblemInstance(jobId, operations, resourceList.size(), timeSlots, altMachines, processTimesArr, travelTimes, dueDate, weight, FJSSTTproblem.Objective.TARDINESS);

	    		// Only an explicit DynamicProgramming config gets that solver; every other type
	    		// falls back to VNS.
	    		if (config.getType() == SubproblemSolverType.DynamicProgramming) {
	    			solver = new DynamicProgramming(instance);
	    		} else {
	    			solver = new VNSSubproblemSolver(instance, config);
	    		}
	    		dualProblemSearchActor.tell(new JobDualProblemSearchProtocol.JobReady(jobId), self());
	    		if (startSolverNow) {
	    			startSolverNow = false;	    			
	    			Bid bid = solver.solve();
	    			updateVisualisation(bid);
             
			    	// A VNS result also carries unsuccessful and total move counts for the
			    	// dual-search actor.
			    	if(solver.getType() == SubproblemSolverType.VariableNeighbourhoodSearch){
			    		dualProblemSearchActor.tell(new JobDualProblemSearchProtocol.SubProblemSolved(bid, 
			    				((VNSSubproblemSolver)solver).getUnsuccessfulMoves(), ((VNSSubproblemSolver)solver).getTotalMoves()), self());			    		
			    	}
			    	else{
			    		dualProblemSearchActor.tell(new JobDualProblemSearchProtocol.SubProblemSolved(bid), self());
			    	}
	    		}
	    	}
		} else if (msg instanceof JobDualProblemSearchProtocol.StartIteration) {
	    	if (solver != null) {
	    		Bid bid = this.solver.solve();
	    		updateVisualisation(bid);
		    	if(solver.getType() == SubproblemSolverType.VariableNeighbourhoodSearch){
		    		dualProblemSearchActor.tell(new JobDualProblemSearchProtocol.SubProblemSolved(bid, 
		    				((VNSSubproblemSolver)solver).getUnsuccessfulMoves(), ((VNSSubproblemSolver)solver).getTotalMoves()), self());
		    	}
		    	else{
		    		dualProblemSearchActor.tell(new JobDualProblemSearchProtocol.SubProblemSolved(bid), self());
		    	}
	    		startSolverNow = false;
	    	} else {
	    		// solver not ready yet: solve once all times have arrived
	    		startSolverNow = true;
	    	}
		} else if (msg instanceof JobDualProblemSearchProtocol.CalcCosts) {
			double RHS;
			JobDualProblemSearchProtocol.CalcCosts calc = (JobDualProblemSearchProtocol.CalcCosts) msg;
			// The augmented cost is used only when both the timezone factor and length are
			// positive. The reply carries jobId so the sender can tell jobs apart, and an instance
			// must already exist.
			if (instance.getTimezoneFactor() > 0.0 && instance.getTimezoneLength() > 0) {
				RHS = instance.calcAugmentedCost(calc.getObjective(), calc.getSubproblem_previousBid(), instance.getMultipliers());
			} else {
				RHS = instance.calcCost (calc.getObjective(), calc.getSubproblem_previousBid(), instance.getMultipliers());
			}
			sender().tell( new JobDualProblemSearchProtocol.CostsCalculated(RHS, jobId) , self());
		} else if (msg instanceof JobMachineProtocol.ScheduledJobs) {
			JobMachineProtocol.ScheduledJobs sj = (JobMachineProtocol.ScheduledJobs)msg;
			// The repaired schedule is the one in force; rescheduling after a failure keeps its
			// operations before firstOPReschedule.
			if (instance != null && sj.getOperationsBeginTimes() != null) {
				// Only this job's row is used, cut to its own operation count.
				previousSolution = new VNSSubproblemSolution(instance,
						Arrays.copyOf(sj.getOperationsMachineAssignments()[jobId], operations),
						Arrays.copyOf(sj.getOperationsBeginTimes()[jobId], operations));
			}
	    	if (visualisation != null) {
				if (sj.getCurrentMultipliers() != null) {
					visualisation.updateMultipliers(sj.getCurrentMultipliers());
				}
		    	if (sj.getOperationsBeginTimes() != null) {
		    			visualisation.clearData();
		    			for(int o = 0; o < operations; o++) {
		    				// Size mismatches between the schedule and the process-time table are
		    				// logged, and that operation is skipped instead of drawn.
		    				if(processTimesArr.length > o && sj.getOperationsMachineAssignments()[jobId].length > o) {
		    					if(processTimesArr[o].length > sj.getOperationsMachineAssignments()[jobId][o]) {
		    						visualisation.updateData(sj.getOperationsMachineAssignments()[jobId][o], o, sj.getOperationsBeginTimes()[jobId][o], processTimesArr[o][sj.getOperationsMachineAssignments()[jobId][o]]);
		    					}
		    					else logger.warn(self()+ " #process Times : "+ processTimesArr[o].length +" < MachineAssignment" +sj.getOperationsMachineAssignments()[jobId][o]);
		    				}
		    				else logger.warn(self()+ " NrOperations "+ operations +" to large for processTimesArray" + processTimesArr.length +" or OperationsMachineAssignments "+ (sj.getOperationsMachineAssignments()[jobId].length));
		    			}
		    	}
	    		File visSol = visualisation.update();
	    		if (visSol != null) visualSolution = visSol.getAbsolutePath();
	    	}
	        
		} else if (msg instanceof MainSolveProtocol.GetCurrentSolutionUI) {
        	if (visualisation == null) {
        		logger.info(self()+" receved GetCurrentSolutionUI; create PNGs");
        		// PNG creation is switched on through a static setter, so it applies to windows
        		// created from then on, not just this one.
        		ScalablePane.setCreatePNG(true);
        		visualisation = MachineJobActorFrame.getNewWindow(this, "JobActor-"+String.valueOf(jobId));
           }
        	List <String> png = new ArrayList<String>(1);
        	if (visualisation != null) {
            	File p = visualisation.update();
            	if (p != null) png.add(p.getAbsolutePath());
        	}

        	// The reply is sent even when no image was produced, with an empty path list.
        	sender().tell(new MainSolveProtocol.SolutionReadyUI(jobId, false, true, false, png),self());
		} else if(msg instanceof JobMachineProtocol.Failure) {
			// Needs both instance and previousSolution, so a Failure must only arrive after a
			// solve and a ScheduledJobs for this job.
			int firstAsyncOPReschedule = Integer.MAX_VALUE;
			// the failed machine is no longer an alternative for any operation
			for(int op = 0; op < instance.getOperations(); op++) {
				int idx = instance.getAltMachines().get(op).indexOf(((JobMachineProtocol.Failure)msg).getMachine());
				// Removes by position, so only the first occurrence of the failed machine in each
				// list goes.
				if(idx > -1) instance.getAltMachines().get(op).remove(idx);
			}
			if(latestAsyncFailureTime < ((JobMachineProtocol.Failure)msg).getTime()) {
				latestAsyncFailureTime = ((JobMachineProtocol.Failure)msg).getTime();
			}

			boolean directlyAffected = false;
			// Walks backwards and stops at the first operation that finished before the failure.
			// Because lower operations are visited later, firstAsyncOPReschedule ends at the
			// lowest operation that either starts after the failure or is running on the failed
			// machine when it fails. previousSolution is the repaired schedule received last.
			for (int op = instance.getOperations() - 1; op >= 0; op--) {
			int machine = previousSolution.getMachineAssignments()[op];
			int beginTime = previousSolution.getBeginningTimesOffsets()[op];
			// Inclusive last slot: begin 5 with duration 3 gives 7, so a failure at time 7 still
			// hits the operation.
			int completionTime = beginTime + instance.getProcessTimes()[op][machine] - 1;
			if (completionTime < ((JobMachineProtocol.Failure)msg).getTime())
				break; //stop on first not affected operation (backwards)
			// Example: failure at 10 on machine 1. If op2 begins at 12, the reschedule point is 2.
			// If op1 runs 8–11 on machine 1, it is directly affected and the point becomes 1. If
			// op0 ends at 6, the loop stops there, leaving 1.
			if (machine == ((JobMachineProtocol.Failure)msg).getMachine() && completionTime >= ((JobMachineProtocol.Failure)msg).getTime())
				directlyAffected = true;
			// intialise start rescheduling from here
			if (beginTime > ((JobMachineProtocol.Failure)msg).getTime() || (beginTime <= ((JobMachineProtocol.Failure)msg).getTime() && completionTime >= ((JobMachineProtocol.Failure)msg).getTime() && machine == ((JobMachineProtocol.Failure)msg).getMachine()))
				firstAsyncOPReschedule = op; // may be lowered in a later iteration
			}
			// A job whose later operations merely start after the failure, with none on the failed
			// machine, does not reschedule.
			if (directlyAffected) { // if failure affects this job
				if (firstAsyncOPReschedule < firstOPReschedule) 
					firstOPReschedule = firstAsyncOPReschedule;
				
				// Only one query is outstanding at a time; a further failure while waiting just
				// lowers firstOPReschedule and raises latestAsyncFailureTime.
				if (failureCount == 0) {
					failureCount ++;
					// request the current multipliers before rescheduling
					dualProblemSearchActor.tell(new JobDualProblemSearchProtocol.QueryInitialMultipliersRescheduling(), self());					
				}
			}
		} else if (msg instanceof JobDualProblemSearchProtocol.MultiplierUpdate) {
			JobDualProblemSearchProtocol.MultiplierUpdate update = (JobDualProblemSearchProtocol.MultiplierUpdate) msg;
			// Multipliers are stored on every update, but a rescheduling solve runs only when a
			// failure query is pending.
			if (instance != null)
				instance.setMultipliers(update.getMultipliers());
			if(failureCount > 0){
				failureCount --;
				// reschedule after the latest failure with the updated multipliers
				int earliestBeginTime = latestAsyncFailureTime + 10;
				if (solver instanceof VNSSubproblemSolver) {
					((VNSSubproblemSolver)solver).solveRescheduling(previousSolution, earliestBeginTime, firstOPReschedule, 0.5);
				} else {
					logger.error("no VNSSubproblem Solver to handle an MultiplierUpdate after machine failure");
				}
			}
		}else {
			unhandled(msg);
		}
	}

	/**
	 * Spreads the bid price evenly over its occupied slots and shows that as per-slot values.
	 * Element [1] of each occupied entry is the time-slot index, so a price of 12 over 3 slots
	 * shows 4.0 in each of them and 0.0 elsewhere.
	 */
	private void updateVisualisation(Bid bid) {
		if (visualisation != null) {
			double[] tsValues = new double[timeSlots];
			for (int i = 0; i < timeSlots; i++) {
				tsValues[i] = 0.0;
			}
			double bidPerSlot = bid.getPrice() / bid.getOccupiedTimeSlots().size();
			for (int i = 0; i < bid.getOccupiedTimeSlots().size(); i++) {
				tsValues[bid.getOccupiedTimeSlots().get(i)[1]] = bidPerSlot;
			}
			visualisation.updateMultipliers(tsValues);
		}
	}

    /**
     * Captures the constructor arguments so Akka can build the actor inside its own context; the
     * maps and actor refs are passed on as they are.
     */
    public static final class NgMPPSJobActorCreator implements Creator<NgMPPSJobActor> {

		private static final long serialVersionUID = 1L;
    	private final int jobid, op, weight, dueDate, timeSlots;
    	private final Map<Integer, List<Integer>> altMachines;
    	private final Map<Integer, ActorRef> resourceList;
    	private final SubproblemSolverConfig config;
    	private final ActorRef dualProblemSearchActor;

        public NgMPPSJobActorCreator(int jobid, int op, int weight, int dueDate, int timeSlots, Map<Integer, List<Integer>> altMachines, Map<Integer, ActorRef> resourceList, SubproblemSolverConfig config, ActorRef dualProblemSearchActor) {
        	this.jobid = jobid;
        	this.op = op;
        	this.weight = weight;
        	this.dueDate = dueDate;
        	this.timeSlots = timeSlots;
        	this.altMachines = altMachines;
        	this.resourceList = resourceList;
        	this.config = config;
        	this.dualProblemSearchActor = dualProblemSearchActor;
        }

        @Override
        public NgMPPSJobActor create() throws Exception {
            return new NgMPPSJobActor(jobid, op, weight, dueDate, timeSlots, altMachines, resourceList, config, dualProblemSearchActor);
        }
    }

}
