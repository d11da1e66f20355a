/*
 * Coordinates one solving run. A Solve message stores the problem, properties and iteration count,
 * remembers the requester and starts a feasibility-repair child. A later ResourceList message
 * supplies the machine actors, after which the actor starts a dual-problem search child and one
 * job child per job. Repair requests go to the repair child, and each result is passed to the
 * search and pushed to every machine together with that machine's multipliers. SolutionReady goes
 * back to the original requester, UI requests fan out to jobs and machines, and failures are
 * broadcast to all children. Solve must come before ResourceList, which reads the problem and
 * config.
 */
package at.syvefen.NgMPPS.Actors;

import akka.actor.ActorRef;
import akka.actor.Props;
import akka.actor.UntypedActor;

import at.ngmpps.fjsstt.factory.ProblemParser;
import at.ngmpps.fjsstt.model.problem.FJSSTTproblem;
import at.ngmpps.fjsstt.model.problem.subproblem.SubproblemSolverConfig;
import at.syvefen.NgMPPS.Actors.Messages.FeasibilityProtocol;
import at.syvefen.NgMPPS.Actors.Messages.JobMachineProtocol;
import at.syvefen.NgMPPS.Actors.Messages.MainSolveProtocol;
import at.syvefen.NgMPPS.Actors.Messages.ResourceManagerFJSSTTProtocol;
import at.syvefen.NgMPPS.DualProblem.SubgradientSearch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final  class NgMPPSFJSSTTActor extends UntypedActor {
	
	static final Logger logger = LoggerFactory.getLogger(NgMPPSFJSSTTActor.class);
	
	protected FJSSTTproblem problem;
	protected Properties config;
	protected Map<Integer, ActorRef> resourceList;
	protected ActorRef dualProblemSearch;
	protected ActorRef solveRequestActor;
	protected ActorRef feasibilityRepair;
	/**
	 * Stays null until the first repair finishes; until then UI requests get no direct reply.
	 */
	protected FeasibilityProtocol.FeasibilityRepairFinished lastFeasibleSolution;
	/**
	 * File names gathered from UI replies across all requests, kept free of duplicates.
	 */
	protected List<String> solutionsReadyFiles = new ArrayList<>();
	protected List<ActorRef> jobActors = new ArrayList<>();
	protected int iterations;
	protected boolean finished = false;
	
	@Override
	public void onReceive(Object msg) throws Exception {
		if(msg instanceof MainSolveProtocol.Solve){
			MainSolveProtocol.Solve solve = (MainSolveProtocol.Solve) msg;
			this.problem = solve.getProblem();
			this.config = solve.getConfig();
			this.iterations = solve.getIterations();
			// Kept so that SolutionReady messages arriving later can be forwarded to the actor
			// that started the run.
			this.solveRequestActor = getSender();
			// The repair child is given this actor as its reply target, so its results come back
			// here.
			this.feasibilityRepair = getContext().actorOf(Props
					.create(new NgMPPSFeasibilityRepairActor.NgMPPSFeasibilityRepairActorCreator(problem, getSelf())));
		}else if(msg instanceof ResourceManagerFJSSTTProtocol.ResourceList){
			this.resourceList = ((ResourceManagerFJSSTTProtocol.ResourceList)msg).getResourceList();
			
			
			int[] operations = problem.getOperations();
			int[] jobWeights = problem.getJobWeights();
			int[] dueDates = problem.getDueDates();
			int timeSlots = problem.getTimeSlots();

			
			// The search type defaults to surrogate; only a case-insensitive match on the simple
			// type picks the simple search actor, and any other value gets the surrogate one.
			if (ProblemParser.getPropertyString(
					this.config,
					SubgradientSearch.SEARCH_TYPE_KEY,
					SubgradientSearch.SEARCH_TYPE_SURROGATE_SUBGRADIENT_SEARCH)
					.toLowerCase()
					.equals(SubgradientSearch.SEARCH_TYPE_SIMPLE_SUBGRADIENT_SEARCH
							.toLowerCase())) {
				this.dualProblemSearch = getContext().actorOf(Props
						.create(new NgMPPSSimpleDualProblemSearchActor.NgMPPSSimpleDualProblemSearchActorCreator(
								problem.getProblemId(), iterations,
								problem.getJobs(), config,
								problem.getMachines(), problem
										.getTimeSlots(), problem
										.getObjective(), problem
										.getMaxOperations(), getSelf())));
				logger.debug("Started NgMPPSSimpleDualProblemSearchActorCreator");
			} else {
				// SurrogateSubgradientSearch
				this.dualProblemSearch = getContext().actorOf(
						Props.create(new NgMPPSSurrogateDualProblemSearchActor.NgMPPSSurrogateDualProblemSearchActorCreator(
								problem.getProblemId(), iterations,
								problem.getJobs(), config, problem.getMachines(),
								problem.getTimeSlots(),
								problem.getObjective(),
								problem.getMaxOperations(), getSelf())));
				logger.debug("Started NgMPPSSurrogateDualProblemSearchActorCreator");
			}
			
			// This step runs after the search actor has been created with the original properties,
			// so only the job actors' solver config built below sees the change. Switching on a
			// clone leaves the Properties object that came with Solve untouched; config then
			// points at the copy.
			if (ProblemParser.getPropertyString(
					this.config,
					SubgradientSearch.SEARCH_TYPE_KEY,
					SubgradientSearch.SEARCH_TYPE_SURROGATE_SUBGRADIENT_SEARCH)
					.toLowerCase()
					.equals(SubgradientSearch.SEARCH_TYPE_SIMPLE_SUBGRADIENT_SEARCH
							.toLowerCase())) {
				if (ProblemParser
						.getPropertyString(this.config,
								"SubproblemSolver.type", SubproblemSolverConfig.TYPE_VNS).toLowerCase()
						.equals(SubproblemSolverConfig.TYPE_VNS.toLowerCase())) {
					Properties cloneConfig = (Properties) config.clone();
					// the simple search uses dynamic programming instead of VNS
					cloneConfig.setProperty("SubproblemSolver.type", SubproblemSolverConfig.TYPE_DP);
					config = cloneConfig;
				}
			}
			
			SubproblemSolverConfig subConfig = new SubproblemSolverConfig(config);

			// Each job child gets its index, operation count, weight, due date, a map from
			// operation index to allowed machines, all machine actors and the search actor to
			// report to. Akka needs the names JobActor0, JobActor1 and so on to be unique among
			// children, so this setup can run only once per actor.
			for (int i = 0; i < problem.getJobs(); i++) {
				int op = operations[i];
				int weight = jobWeights[i];
				int dueDate = dueDates[i];
				HashMap<Integer, List<Integer>> altMachines = new HashMap<Integer, List<Integer>>();
				for (int j = 0; j < op; j++) {
					altMachines.put(j, problem.getAltMachines(i, j));
				}
				jobActors.add(getContext().actorOf(
						Props.create(new NgMPPSJobActor.NgMPPSJobActorCreator(i, op, weight,
								dueDate, timeSlots, altMachines, resourceList,
								subConfig, dualProblemSearch)), "JobActor"
								+ i));
				logger.info("Started JobActor : " + i);
			}
			
			// Marks a fresh run, so UI replies report it as not finished until a SolutionReady
			// says otherwise.
			finished = false;
			
			
		}else if (msg instanceof FeasibilityProtocol.RunFeasibilityRepair) {
			feasibilityRepair.tell(msg, getSelf());
			
		} else if (msg instanceof FeasibilityProtocol.FeasibilityRepairFinished) {
			this.lastFeasibleSolution = (FeasibilityProtocol.FeasibilityRepairFinished) msg;
			// The search is told first; each machine then gets the row of multipliers at its own
			// key plus the full begin times and machine assignments. Machine keys must be valid
			// row indexes: machine 2 receives getMultipliers()[2].
			this.dualProblemSearch.tell(msg, getSelf());
			for (Integer m : this.resourceList.keySet()) {
				JobMachineProtocol.ScheduledJobs sj = new JobMachineProtocol.ScheduledJobs(
						lastFeasibleSolution.getFeasibleSolution()
								.getMultipliers()[m],
						lastFeasibleSolution.getFeasibleSolution()
								.getOperationsBeginTimes(),
						lastFeasibleSolution.getFeasibleSolution()
								.getOperationsMachineAssignments());
				this.resourceList.get(m).tell(sj, getSelf());
			}
		}else if (msg instanceof MainSolveProtocol.SolutionReady) {
			this.solveRequestActor.tell(msg, getSelf());
			// Remembers the completion flag so that later UI replies can report it.
			finished = ((MainSolveProtocol.SolutionReady)msg).isFinished();
		} else if(msg instanceof MainSolveProtocol.GetCurrentSolutionUI){
			// Job and machine actors answer with their picture files, which a later request
			// returns.
			for (ActorRef job : jobActors) {
				job.tell(msg, getSelf());
			}
			// Machines are only known once ResourceList has arrived, so a UI request before that
			// reaches jobs alone.
			if (this.resourceList != null) {
				for (ActorRef machine : this.resourceList.values()) {
					machine.tell(msg, getSelf());
				}
			}
			// Without a repaired solution the sender gets no reply at all; otherwise it receives
			// the files gathered so far.
			if (this.lastFeasibleSolution != null) {
				MainSolveProtocol.SolutionReadyUI sr = new MainSolveProtocol.SolutionReadyUI(problem.getProblemId(),
						finished,
						true,
						true,
						solutionsReadyFiles);
				getSender().tell(sr, getSelf());
			}
		} else if(msg instanceof MainSolveProtocol.SolutionReadyUI){
			MainSolveProtocol.SolutionReadyUI sr = (MainSolveProtocol.SolutionReadyUI) msg;
			// Each pane reuses its file, so a name is listed only once.
			for (String file : sr.getUiFiles())
				if (!solutionsReadyFiles.contains(file))
					solutionsReadyFiles.add(file);
		} else if (msg instanceof JobMachineProtocol.Failure) {
			// Children are the repair actor, the search actor and the job actors; machine actors
			// are not children and do not get the failure.
			for (ActorRef ar : getContext().getChildren()) {
				ar.tell(msg, getSelf());
			}
		} else {  
			unhandled(msg);  
		}

	}

	@Override
	public void preStart() throws Exception {
		super.preStart();
		logger.info("preStart: " + getSelf());
	}

	@Override
	public void postStop() throws Exception {
		super.postStop();
		logger.info("postStop: " + getSelf());
	}
}
