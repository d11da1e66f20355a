/*
 * Actor that solves one job's subproblem on request from an experiment manager. A Configure
 * message stores the instance and config and builds a dynamic-programming solver, or a VNS solver
 * for any other type. Each later UpdateMultipliersAndSolve message writes the new multipliers into
 * that same instance, runs the solver and replies to the sender with the bid and the elapsed
 * milliseconds. Configure must arrive first, since solving uses the stored instance and solver.
 * Messages of any other type are ignored without being marked unhandled.
 */
package at.syvefen.NgMPPS.Actors;

import akka.actor.ActorRef;
import akka.actor.UntypedActor;

import at.ngmpps.fjsstt.model.problem.subproblem.Bid;
import at.ngmpps.fjsstt.model.problem.subproblem.SubproblemInstance;
import at.ngmpps.fjsstt.model.problem.subproblem.SubproblemSolverConfig;
import at.ngmpps.fjsstt.model.problem.subproblem.SubproblemSolverType;
import at.syvefen.NgMPPS.Actors.Messages.ExperimentManagerJobProtocol;
import at.syvefen.NgMPPS.Subproblem.DynamicProgramming;
import at.syvefen.NgMPPS.Subproblem.SubproblemSolver;
import at.syvefen.NgMPPS.Subproblem.VNSSubproblemSolver;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NgMPPSExperimentJobActor extends UntypedActor {

	static final Logger logger = LoggerFactory
			.getLogger(NgMPPSExperimentJobActor.class);
	
	private SubproblemInstance instance;
	private SubproblemSolverConfig config;
	private SubproblemSolver solver;
	private double[][] multipliers;
	
	@Override
	public void onReceive(Object msg) throws Exception {
		if (msg instanceof ExperimentManagerJobProtocol.Configure) {
			ExperimentManagerJobProtocol.Configure conf = (ExperimentManagerJobProtocol.Configure) msg;
			instance = conf.getInstance();
			config = conf.getConfig();
			
			
			if(config.getType().equals(SubproblemSolverType.DynamicProgramming))
				solver = new DynamicProgramming(instance);
			else
				solver = new VNSSubproblemSolver(instance, config);
		} else if (msg instanceof ExperimentManagerJobProtocol.UpdateMultipliersAndSolve) {
			// The sender is captured before the work so the reply goes back to whoever asked for
			// this solve.
			ActorRef sender = getSender();
			
			ExperimentManagerJobProtocol.UpdateMultipliersAndSolve solve = (ExperimentManagerJobProtocol.UpdateMultipliersAndSolve) msg;
			multipliers = solve.getMultipliers();
			// The solver was built around this instance, so updating it in place is what makes the
			// next solve use the new multipliers.
			instance.setMultipliers(multipliers);
			long past = System.currentTimeMillis();
			Bid bid = null;
			// If the solver throws, the stack trace is printed and a reply is still sent, carrying
			// a null bid, so the requester is not left waiting.
			try {
				bid = solver.solve();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The timing covers only the solve call, in wall-clock milliseconds; a start of 1000
			// and an end of 1250 reports 250.
			long present = System.currentTimeMillis();
			sender.tell(new ExperimentManagerJobProtocol.SubProblemSolution(bid, present-past), getSelf());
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
	}

}
