/*
 * Parses the built-in example problem set through TestAsyncRequests and starts its asynchronous
 * solve. Instead of the demo's polling loop, it waits for the search actor's finished log line and
 * then polls once from the test thread. awaitSolveReply runs before that poll, so the poll cannot
 * take the place of the solve's reply. The polled result must belong to the same problem and give
 * a feasible schedule.
 */
package at.syvefen.NgMPPS.TestRuns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import at.ngmpps.fjsstt.factory.ModelFactory;
import at.syvefen.NgMPPS.ActorHelper;
import at.syvefen.NgMPPS.Actors.Messages.MainSolveProtocol;
import at.syvefen.NgMPPS.Actors.NgMPPSDualProblemSearchActor;
import at.syvefen.NgMPPS.ScheduleCheck;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import org.junit.Test;

/** Job 7: the demo's own calls on the built-in example set, without its minute of polling. */
public class TestAsyncRequestsTest {

	@Test
	public void solvesOnOneThreadAndIsPolledFromAnother() throws Exception {
		TestAsyncRequests tar = new TestAsyncRequests();
		ModelFactory.ProblemSet set = ModelFactory.createSrfgProblemSet();
		tar.parseStrings(set.getFjs(), set.getProperties(), set.getTransport());
		assertNotNull(tar.ah);
		assertEquals(5, tar.problem.getJobs());
		// A travel time from the transport text shows that the third string was parsed as well.
		assertEquals(2, tar.problem.getTravelTimes()[0][2]);

		// the demo's first poll comes after a solution exists
		ListAppender<ILoggingEvent> log = ScheduleCheck.captureLog(NgMPPSDualProblemSearchActor.class);
		tar.startAsync();
		// The appender is attached before startAsync, so the finished line cannot be missed.
		ScheduleCheck.awaitLog(log, "SolutionReady.finished");
		ScheduleCheck.awaitSolveReply();
		MainSolveProtocol.SolutionReady polled = ActorHelper.getCurrentSolution(tar.problem.getProblemId());
		assertEquals(tar.problem.getProblemId(), polled.getProblemId());
		ScheduleCheck.assertFeasible(tar.problem, polled.getMinUpperBoundSolution());
	}
}
