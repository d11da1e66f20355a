package at.syvefen.NgMPPS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import at.ngmpps.fjsstt.model.problem.FJSSTTproblem;
import at.syvefen.NgMPPS.Actors.Messages.MainSolveProtocol;
import at.syvefen.NgMPPS.Actors.NgMPPSDualProblemSearchActor;
import at.syvefen.NgMPPS.UI.ConsoleProblemVisualiser;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import java.io.File;

import org.junit.Test;

/** Job 8: solving as a library call, then the registry's view of the finished run. */
public class LibrarySolveTest {

	@Test
	public void solveReturnsFinishedBoundsAndRegistryHandsThemOn() throws Throwable {
		String file = "resources/Experiments/wt3/WT3A.properties";
		ListAppender<ILoggingEvent> log = ScheduleCheck.captureLog(NgMPPSDualProblemSearchActor.class);
		MainSolveProtocol.SolutionReady ready = NgMPPSmain.solve(file, 100);
		ScheduleCheck.assertFiniteBounds(ready);
		// only the repair of the last iteration is the end result
		Thread.sleep(500);
		int finished = 0;
		for (ILoggingEvent e : log.list)
			if (e.getFormattedMessage().contains("SolutionReady.finished"))
				finished++;
		assertEquals(1, finished);
		FJSSTTproblem problem = new ConsoleProblemVisualiser().init(new File(file));
		assertEquals(problem.getProblemId(), ready.getProblemId());
		ScheduleCheck.assertFeasible(problem, ready.getMinUpperBoundSolution());

		// the run stays registered until a request sees it finished; then it moves to the finished ones
		ActorHelper helper = new ActorHelper();
		assertEquals(1, helper.getRunningSolutions().size());
		assertTrue(ActorHelper.getCurrentSolution(problem.getProblemId()).isFinished());
		assertEquals(0, helper.getRunningSolutions().size());
		assertEquals(1, helper.getFinishedSolutions().size());
		assertNull(helper.getCurrentSolutionFiles(problem.getProblemId()));
		ActorHelper.shutdown(problem.getProblemId());

		// a problem still registered when the actor system shuts down is solved anew in the next one
		NgMPPSmain.solve(file, 100);
		ActorHelper.shutdownAgentSystem();
		ScheduleCheck.assertFiniteBounds(NgMPPSmain.solve(file, 100));
	}
}
