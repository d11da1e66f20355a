/*
 * Splits a scheduling problem's process times by machine and starts one machine actor per machine
 * for a single fjsstt actor. On a Solve it first passes the Solve on to that fjsstt actor. It then
 * slices the job-operation-machine time table into one job-by-operation table per machine and
 * creates the machine children under this actor. Finally it sends the fjsstt actor a ResourceList
 * that maps each machine index to its machine actor.
 */
package at.syvefen.NgMPPS.Actors;

import akka.actor.ActorRef;
import akka.actor.Props;
import akka.actor.UntypedActor;
import akka.japi.Creator;

import at.ngmpps.fjsstt.model.problem.FJSSTTproblem;
import at.syvefen.NgMPPS.Actors.Messages.MainSolveProtocol;
import at.syvefen.NgMPPS.Actors.Messages.ResourceManagerFJSSTTProtocol;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Will create machines with special process times and map them with resource requirements!
 */
public final class NgMPPSResourceManagerActor extends UntypedActor {
	private final ActorRef FJSSTT;
	static final Logger logger = LoggerFactory.getLogger(NgMPPSResourceManagerActor.class);
	
	
	public NgMPPSResourceManagerActor(ActorRef FJSSTT){
		this.FJSSTT = FJSSTT;
	}
	
	public void onReceive(Object msg) throws Exception {
		if(msg instanceof MainSolveProtocol.Solve){
			MainSolveProtocol.Solve s = (MainSolveProtocol.Solve) msg;
			
			FJSSTTproblem problem = s.getProblem();
			// Forwarded with the original sender, so the fjsstt actor answers whoever asked. Both
			// messages go from this actor to the fjsstt actor, so Akka delivers this Solve before
			// the ResourceList below.
			FJSSTT.tell(msg, getSender());
			
			//INIT MACHINES AND MAP WITH JOB OPERATIONS;
			int[][][] processTime = problem.getProcessTimes();
			
			int jobs = problem.getJobs();
			int operations = problem.getMaxOperations();
			int machines = problem.getMachines();
			int[] operationsArr = problem.getOperations();
			
			
			Map<Integer,ActorRef> machineList = new HashMap<Integer, ActorRef>();
			for(int i=0; i<machines;i++){
				// Sized by the largest operation count, so slots past a job's own count stay 0.
				// For example, with 3 max operations and a job of 1 operation, entries 1 and 2 of
				// that job's row stay 0.
				int[][] timePerMachine = new int[jobs][operations];
				for(int j=0; j<jobs;j++){
					for(int k=0; k<operationsArr[j];k++){
						// Fixing the machine index i picks one column of the three-dimensional
						// table, indexed as job, operation, machine.
						timePerMachine[j][k] = processTime[j][k][i];
					}
				}
				ActorRef curMachine = getContext().actorOf(Props.create(new NgMPPSMachineActor.NgMPPSMachineActorCreator(i,jobs,operations,timePerMachine,problem.getTravelTimes())),"machineactor"+i);		
				machineList.put(i, curMachine);
			}
			
			logger.info("All machines made ready by: "+getSelf());
			// Sent only after every machine child has been created, so the map already holds all
			// machines.
			FJSSTT.tell(new ResourceManagerFJSSTTProtocol.ResourceList(machineList), getSelf());
		}else {
			unhandled(msg);
		}
	}

	@Override
	public void preStart() throws Exception {
		super.preStart();
		logger.info("preStart: "+getSelf());
	}
	
	@Override
	public void postStop() throws Exception {
		super.postStop();
		logger.info("postStop: "+getSelf());
	}

	
	
	public static final class NgMPPSResourceManagerActorCreator implements Creator<NgMPPSResourceManagerActor> {
		private static final long serialVersionUID = 1L;

		private final ActorRef FJSSTT;
		public NgMPPSResourceManagerActorCreator(ActorRef FJSSTT) {
			this.FJSSTT = FJSSTT;
		}

		public NgMPPSResourceManagerActor create() throws Exception {
			return new NgMPPSResourceManagerActor(this.FJSSTT);
		}
	}

}
