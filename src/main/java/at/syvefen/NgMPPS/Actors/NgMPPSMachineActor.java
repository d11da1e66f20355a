/*
 * An Akka actor for one machine. It holds a process-time table indexed by job and operation, plus
 * a travel-time matrix. It answers each job's RequestTimes with that job's row and the travel
 * times, remembering the requester until JobFinished. ScheduledJobs redraws its optional window
 * with just the operations assigned to this machine, and GetCurrentSolutionUI replies with the
 * path of that view's image when one is produced.
 */
package at.syvefen.NgMPPS.Actors;

import akka.actor.ActorRef;
import akka.actor.PoisonPill;
import akka.actor.UntypedActor;
import akka.japi.Creator;

import at.syvefen.NgMPPS.Actors.Messages.JobMachineProtocol;
import at.syvefen.NgMPPS.Actors.Messages.MainSolveProtocol;
import at.syvefen.NgMPPS.UI.MachineJobActorFrame;
import at.syvefen.NgMPPS.UI.ScalablePane;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class NgMPPSMachineActor extends UntypedActor implements GUIActor {

	static final Logger logger = LoggerFactory.getLogger(NgMPPSMachineActor.class);
	
	private final int machineId, jobs, operations;
	/**
	 * processTime holds only this machine's times, indexed [job][operation]; travelTimes is sent
	 * to every job unchanged.
	 */
	private final int[][] processTime, travelTimes;
	/**
	 * Maps job id to the job actor that asked for times; a repeated request replaces the entry,
	 * and JobFinished drops it.
	 */
	private HashMap<Integer, ActorRef> listeners;
	private ScalablePane visualisation = null;
	protected String visualSolution = null;

	public NgMPPSMachineActor(int machineId, int jobs, int operations, int[][] processTime, int[][] travelTimes) {
		this.machineId = machineId;
		this.jobs = jobs;
		this.operations = operations;
		this.processTime = processTime;
		this.travelTimes = travelTimes;
		this.listeners = new HashMap();
		this.visualisation = MachineJobActorFrame.getNewWindow(this, "MachineActor-"+String.valueOf(machineId));
	}

	public int getMachineID() {
		return machineId;
	}

	@Override
	public int getId() {
		return machineId;
	}

    @Override
    public void onDie() {
        this.self().tell(PoisonPill.getInstance(), self());
    }

	
	@Override
	public void onReceive(Object msg) {
		if (msg instanceof JobMachineProtocol.ScheduledJobs) {
			JobMachineProtocol.ScheduledJobs sj = (JobMachineProtocol.ScheduledJobs)msg;
			sj.getCurrentMultipliers();
			if (visualisation != null) {
		    	if (sj.getOperationsBeginTimes() != null) {
		    		visualisation.clearData();
		    		// Scans every job and operation and draws only those assigned here. For
		    		// example, job 2 op 1 on this machine is drawn with duration
		    		// processTime[2][1].
		    		for(int j = 0; j < sj.getOperationsBeginTimes().length; j++) {
		    			for(int o = 0; o < sj.getOperationsBeginTimes()[j].length; o++) {
		    				if(sj.getOperationsMachineAssignments()[j][o] == machineId) {
		    					visualisation.updateData(j, o, sj.getOperationsBeginTimes()[j][o], processTime[j][o]);
		    				}
		    			}
		    		}
		    	}
	    		File visSol = visualisation.update();
	    		if (visSol != null) visualSolution = visSol.getAbsolutePath();
			}
		} else if (msg instanceof JobMachineProtocol.RequestTimes) {
			JobMachineProtocol.RequestTimes t = (JobMachineProtocol.RequestTimes)msg;
			// Copies the first operations entries of the job's row; the job id must be a valid row
			// index.
			int[] times = new int[operations];
			for (int i=0; i< operations; i++) {
				times[i] = processTime[t.getJob()][i];
			}
			// sender() is read once and stored, so the listener entry and the reply use the same
			// reference.
			ActorRef sender = sender();
			listeners.put(t.getJob(), sender);
			sender.tell(new JobMachineProtocol.UpdateTimes(machineId, times, travelTimes), self());
		} else if (msg instanceof JobMachineProtocol.JobFinished){
			JobMachineProtocol.JobFinished f = (JobMachineProtocol.JobFinished)msg;
			listeners.remove(f.getJobId());
		} else if(msg instanceof MainSolveProtocol.GetCurrentSolutionUI) {
        	if (visualisation == null) {
        		logger.info("Received GetCurrentSolutionUI; create PNGs");
        		ScalablePane.setCreatePNG(true);
        		visualisation = MachineJobActorFrame.getNewWindow(this, "MachineActor-"+String.valueOf(machineId));
           }
        	List <String> png = new ArrayList<String>(1);
        	if (visualisation != null) {
            	File p = visualisation.update();
            	if (p != null) png.add(p.getAbsolutePath());
        	}
        	// Same reply as the job actor's, with machineId and this actor's own flag pattern; the
        	// path list is empty when no image was produced.
        	sender().tell(new MainSolveProtocol.SolutionReadyUI(machineId, false, false, true, png),self());
		} else {
			unhandled(msg);
		}
	}
	
    @Override
    public void preStart() throws Exception {
        super.preStart();
    	logger.info("preStart: "+self());
    }
    
    @Override
    public void postStop() throws Exception {
        super.postStop();
    	logger.info("postStop: "+self());
    }

    /**
     * Captures the constructor arguments so Akka can build the actor in its context; the time
     * arrays are passed on as they are.
     */
    public static final class NgMPPSMachineActorCreator implements Creator<NgMPPSMachineActor> {

		private static final long serialVersionUID = 1L;
    	private final int machineid, jobs, operations;
    	private final int[][] processTime, travelTimes;

        public NgMPPSMachineActorCreator(int machineid, int jobs, int operations, int[][] processTime, int[][] travelTimes) {
        	this.machineid = machineid;
        	this.jobs = jobs;
        	this.operations = operations;
			this.processTime = processTime;
			this.travelTimes = travelTimes;
        }

        @Override
        public NgMPPSMachineActor create() throws Exception {
            return new NgMPPSMachineActor(machineid, jobs, operations, processTime, travelTimes);
        }
    }
}
