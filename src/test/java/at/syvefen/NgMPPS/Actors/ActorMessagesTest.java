/*
 * Sends messages to a main actor and to a job actor in an order that a normal solve does not
 * produce. One test asks the main actor for a UI solution and reports a machine failure before any
 * Solve. It then solves two wt3 configurations one after the other on the same actor, and expects
 * no error recorded by ActorErrors. The other test builds a job actor whose machines and search
 * actor are Recorders feeding blocking queues, so the test sees what the job sends and can answer
 * as the machines would.
 */
package at.syvefen.NgMPPS.Actors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.actor.Props;
import akka.actor.UntypedActor;
import akka.pattern.Patterns;
import akka.util.Timeout;

import at.ngmpps.fjsstt.model.problem.FJSSTTproblem;
import at.ngmpps.fjsstt.model.problem.subproblem.SubproblemSolverConfig;
import at.ngmpps.fjsstt.model.problem.subproblem.SubproblemSolverType;
import at.syvefen.NgMPPS.ActorErrors;
import at.syvefen.NgMPPS.Actors.Messages.JobDualProblemSearchProtocol;
import at.syvefen.NgMPPS.Actors.Messages.JobMachineProtocol;
import at.syvefen.NgMPPS.Actors.Messages.MainSolveProtocol;
import at.syvefen.NgMPPS.UI.ConsoleProblemVisualiser;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import scala.concurrent.Await;
import scala.concurrent.Future;

/** Messages in an order the solve itself does not send them: to the main actor and to a job actor. */
public class ActorMessagesTest {

	/**
	 * One actor system serves every test of the class; it is created before them and shut down
	 * after them.
	 */
	static ActorSystem system;

	/** Passes every message on to a queue of the test. */
	public static class Recorder extends UntypedActor {
		/**
		 * The test thread polls this queue with a timeout while the actor adds to it.
		 */
		final BlockingQueue<Object> received;

		public Recorder(BlockingQueue<Object> received) {
			this.received = received;
		}

		@Override
		public void onReceive(Object msg) {
			received.add(msg);
		}
	}

	@BeforeClass
	public static void start() {
		system = ActorSystem.create("messages");
	}

	@AfterClass
	public static void stop() {
		system.shutdown();
	}

	@Before
	public void clearErrors() {
		// The error list is static and shared by every test that uses this logger, so it is
		// emptied first; otherwise an earlier test's errors would fail this one.
		ActorErrors.errors.clear();
	}

	private static MainSolveProtocol.SolutionReady solve(ActorRef main, String file) throws Exception {
		FJSSTTproblem problem = new ConsoleProblemVisualiser().init(new File(file));
		Timeout t = new Timeout(60, TimeUnit.SECONDS);
		// The ask gives up after 60 seconds, and Await.result then throws instead of blocking
		// forever.
		Future<Object> reply = Patterns.ask(main, new MainSolveProtocol.Solve(problem, problem.getConfigurations(), 30), t);
		MainSolveProtocol.SolutionReady ready = (MainSolveProtocol.SolutionReady) Await.result(reply, t.duration());
		// The reply must belong to this problem and be final, not an intermediate solution.
		assertEquals(problem.getProblemId(), ready.getProblemId());
		assertTrue(ready.isFinished());
		return ready;
	}

	@Test
	public void aMainActorSolvesOneProblemAfterAnother() throws Exception {
		ActorRef main = system.actorOf(Props.create(new NgMPPSMainActor.NgMPPSMainActorCreator(true)));
		// before any Solve there is nothing to show or to fail
		main.tell(new MainSolveProtocol.GetCurrentSolutionUI(1), ActorRef.noSender());
		main.tell(new JobMachineProtocol.Failure(0, 5), ActorRef.noSender());
		solve(main, "resources/Experiments/wt3/WT3A.properties");
		// A second problem on the same actor checks that state left from the first solve does not
		// disturb the next one.
		solve(main, "resources/Experiments/wt3/WT3B.properties");
		assertTrue("actor errors: " + ActorErrors.errors, ActorErrors.errors.isEmpty());
	}

	@Test
	public void aJobActorIsReadyOnceEveryMachineHasReplied() throws Exception {
		BlockingQueue<Object> toMachines = new LinkedBlockingQueue<Object>();
		BlockingQueue<Object> toSearch = new LinkedBlockingQueue<Object>();
		Map<Integer, ActorRef> machines = new HashMap<Integer, ActorRef>();
		// Both machines feed one queue, so the test counts requests but cannot tell which machine
		// received each one.
		machines.put(0, system.actorOf(Props.create(Recorder.class, toMachines)));
		machines.put(1, system.actorOf(Props.create(Recorder.class, toMachines)));
		Map<Integer, List<Integer>> alternatives = new HashMap<Integer, List<Integer>>();
		alternatives.put(0, Arrays.asList(0, 1));
		ActorRef search = system.actorOf(Props.create(Recorder.class, toSearch));
		// Operation 0 of job 0 may run on machine 0 or machine 1, so the job has to hear from both
		// machines.
		ActorRef job = system.actorOf(Props.create(new NgMPPSJobActor.NgMPPSJobActorCreator(0, 1, 1, 5, 10, alternatives,
				machines, new SubproblemSolverConfig(SubproblemSolverType.DynamicProgramming, new Properties()), search)));

		for (int m = 0; m < 2; m++)
			assertTrue(toMachines.poll(5, TimeUnit.SECONDS) instanceof JobMachineProtocol.RequestTimes);
		int[][] travel = new int[2][2];
		// machine 0 replies twice before machine 1 replies
		job.tell(new JobMachineProtocol.UpdateTimes(0, new int[] { 2 }, travel), machines.get(0));
		job.tell(new JobMachineProtocol.UpdateTimes(0, new int[] { 3 }, travel), machines.get(0));
		// A second reply from machine 0 must not stand in for machine 1's reply, so nothing may
		// reach the search within half a second.
		assertNull(toSearch.poll(500, TimeUnit.MILLISECONDS));
		job.tell(new JobMachineProtocol.UpdateTimes(1, new int[] { 4 }, travel), machines.get(1));
		// Machine 1's reply completes the set, and JobReady goes to the search actor.
		assertTrue(toSearch.poll(5, TimeUnit.SECONDS) instanceof JobDualProblemSearchProtocol.JobReady);
	}
}
