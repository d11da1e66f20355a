/*
 * Child actor that turns an infeasible solution into a feasible schedule by list scheduling. For
 * each RunFeasibilityRepair it builds a new ListScheduling from the fixed problem and the given
 * solution, and stamps the result with the request's iteration. It then sends
 * FeasibilityRepairFinished to the coordinating actor given at construction, not to the sender.
 * The nested Creator carries both constructor arguments so that Props can build the actor.
 */
package at.syvefen.NgMPPS.Actors;

import akka.actor.ActorRef;
import akka.actor.UntypedActor;
import akka.japi.Creator;

import at.ngmpps.fjsstt.model.problem.FJSSTTproblem;
import at.ngmpps.fjsstt.model.problem.Solution;
import at.syvefen.NgMPPS.Actors.Messages.FeasibilityProtocol;
import at.syvefen.NgMPPS.FeasibilityRepair.ListScheduling;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NgMPPSFeasibilityRepairActor extends UntypedActor {

	static final Logger logger = LoggerFactory
			.getLogger(NgMPPSFeasibilityRepairActor.class);

	private final FJSSTTproblem problem;
	private final ActorRef FJSSTTActor;
	private ListScheduling feasibilityRepair;

	/*
	 * Will be called after the constructor and before the actor is
	 * started.
	 * 
	 * @see akka.actor.UntypedActor#preStart()
	 */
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

	/**
	 * Akka's Creator is Serializable, hence the serialVersionUID; being static, the class captures
	 * no enclosing actor instance.
	 */
	public static final class NgMPPSFeasibilityRepairActorCreator implements
			Creator<NgMPPSFeasibilityRepairActor> {

		private static final long serialVersionUID = 6691124819586117204L;
		private final FJSSTTproblem problem;
		private final ActorRef FJSSTTActor;

		public NgMPPSFeasibilityRepairActorCreator(final FJSSTTproblem problem,
				final ActorRef FJSSTTActor) {
			this.problem = problem;
			this.FJSSTTActor = FJSSTTActor;
		}

		@Override
		public NgMPPSFeasibilityRepairActor create() throws Exception {
			return new NgMPPSFeasibilityRepairActor(problem, FJSSTTActor);
		}
	}

	public NgMPPSFeasibilityRepairActor(final FJSSTTproblem problem,
			final ActorRef FJSSTTActor) {
		this.problem = problem;
		this.FJSSTTActor = FJSSTTActor;
	}

	@Override
	public void onReceive(Object msg) throws Exception {
		if (msg instanceof FeasibilityProtocol.RunFeasibilityRepair) {
			FeasibilityProtocol.RunFeasibilityRepair repair = (FeasibilityProtocol.RunFeasibilityRepair) msg;

			// A new scheduler is built per request, so nothing carries over between repairs; the
			// field only holds the latest one.
			feasibilityRepair = new ListScheduling(this.problem,
					repair.getInfeasibleSolution());
			Solution feasibleSchedule = feasibilityRepair.listScheduling();
			// The request's iteration is copied onto the result so that replies from different
			// search steps can be told apart.
			feasibleSchedule.setIteration(repair.getIteration());
			// The reply goes to the constructor-supplied actor whoever sent the request; in the
			// shown flow the coordinator both sends the request and receives the result.
			this.FJSSTTActor.tell(
					new FeasibilityProtocol.FeasibilityRepairFinished(feasibleSchedule), getSelf());
		} else {
			unhandled(msg);
		}
	}

}
