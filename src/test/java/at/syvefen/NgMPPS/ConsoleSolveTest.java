package at.syvefen.NgMPPS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import at.ngmpps.fjsstt.model.problem.FJSSTTproblem;
import at.syvefen.NgMPPS.Actors.Messages.MainSolveProtocol;
import at.syvefen.NgMPPS.Actors.NgMPPSDualProblemSearchActor;
import at.syvefen.NgMPPS.UI.ConsoleProblemVisualiser;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import java.io.File;

import org.junit.Test;

/** Jobs 1 and 2: the console start solves the default (surrogate, VNS) and the simple DP case. */
public class ConsoleSolveTest {

	private MainSolveProtocol.SolutionReady runConsole(String[] args, String propertiesFile) throws Exception {
		ListAppender<ILoggingEvent> log = ScheduleCheck.captureLog(NgMPPSDualProblemSearchActor.class);
		NgMPPSmain.main(args);
		String line = ScheduleCheck.awaitLog(log, "SolutionReady.finished");
		assertTrue(line, line.contains("MaxLowerBound") && line.contains("MinUpperBound"));
		log.stop();

		FJSSTTproblem problem = new ConsoleProblemVisualiser().init(new File(propertiesFile));
		MainSolveProtocol.SolutionReady ready = ActorHelper.getCurrentSolution(problem.getProblemId());
		// the finished solution may still be on its way to the main actor
		for (int i = 0; i < 50 && !ready.isFinished(); i++) {
			Thread.sleep(100);
			ready = ActorHelper.getCurrentSolution(problem.getProblemId());
		}
		ScheduleCheck.assertFiniteBounds(ready);
		ScheduleCheck.assertFeasible(problem, ready.getMinUpperBoundSolution());
		return ready;
	}

	@Test
	public void defaultPropertiesSolveWithSurrogateSearch() throws Exception {
		runConsole(new String[0], NgMPPSmain.defaultPropertiesFile);
	}

	@Test
	public void simpleSearchRespectsTravelTimes() throws Exception {
		String file = "resources/Experiments/wt3/WT3B.properties";
		FJSSTTproblem problem = new ConsoleProblemVisualiser().init(new File(file));
		assertEquals(2, problem.getTravelTimes()[0][2]);
		runConsole(new String[] { file }, file);
	}
}
