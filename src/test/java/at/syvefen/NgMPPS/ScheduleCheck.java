package at.syvefen.NgMPPS;

import static org.junit.Assert.assertTrue;

import at.ngmpps.fjsstt.model.problem.FJSSTTproblem;
import at.ngmpps.fjsstt.model.problem.Solution;
import at.syvefen.NgMPPS.Actors.Messages.MainSolveProtocol;
import at.syvefen.NgMPPS.Actors.NgMPPSDualProblemSearchActor;
import at.syvefen.NgMPPS.UI.ConsoleProblemVisualiser;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import java.io.File;

import org.slf4j.LoggerFactory;

/** Test helpers: the feasibility of a schedule, and log lines of the program's own loggers. */
public class ScheduleCheck {

	/** Every operation in the horizon, no two on one machine at once, precedence with travel. */
	public static void assertFeasible(FJSSTTproblem problem, Solution solution) {
		int[][] begin = solution.getOperationsBeginTimes();
		int[][] machine = solution.getOperationsMachineAssignments();
		int[][] busy = new int[problem.getMachines()][problem.getTimeSlots()];
		for (int j = 0; j < problem.getJobs(); j++)
			for (int o = 0; o < problem.getOperations()[j]; o++) {
				int m = machine[j][o];
				assertTrue("alternative machine", problem.getAltMachines(j, o).contains(m));
				int p = problem.getProcessTimes()[j][o][m];
				assertTrue("inside the horizon", begin[j][o] >= 0 && begin[j][o] + p <= problem.getTimeSlots());
				for (int t = begin[j][o]; t < begin[j][o] + p; t++)
					assertTrue("machine " + m + " slot " + t + " used twice", ++busy[m][t] == 1);
				if (o > 0) {
					int prev = machine[j][o - 1];
					assertTrue("precedence and travel of job " + j + " op " + o, begin[j][o] >= begin[j][o - 1]
							+ problem.getProcessTimes()[j][o - 1][prev] + problem.getTravelTimes()[prev][m]);
				}
			}
	}

	public static void assertFiniteBounds(MainSolveProtocol.SolutionReady ready) {
		assertTrue(ready.isFinished());
		assertTrue(Double.isFinite(ready.getMaxLowerBoundSolution().getObjectiveValue()));
		assertTrue(Double.isFinite(ready.getMinUpperBoundSolution().getObjectiveValue()));
	}

	/** Collects what the named class logs from now on, until the appender is stopped. */
	public static ListAppender<ILoggingEvent> captureLog(Class<?> source) {
		ListAppender<ILoggingEvent> appender = new ListAppender<ILoggingEvent>();
		appender.start();
		((Logger) LoggerFactory.getLogger(source)).addAppender(appender);
		return appender;
	}

	/** Waits up to a minute for a captured message that contains the text. */
	public static String awaitLog(ListAppender<ILoggingEvent> appender, String text) throws InterruptedException {
		for (int i = 0; i < 600; i++) {
			synchronized (appender.list) {
				for (ILoggingEvent e : appender.list)
					if (e.getFormattedMessage().contains(text))
						return e.getFormattedMessage();
			}
			Thread.sleep(100);
		}
		throw new AssertionError("not logged: " + text);
	}

	/**
	 * Starts NgMPPSmain as the console does and waits for the logged finished solution (one run per
	 * test JVM: a line of an earlier run would count too), then checks the current solution.
	 */
	public static void runConsole(String[] args, String propertiesFile) throws Exception {
		ListAppender<ILoggingEvent> log = captureLog(NgMPPSDualProblemSearchActor.class);
		NgMPPSmain.main(args);
		String line = awaitLog(log, "SolutionReady.finished");
		assertTrue(line, line.contains("MaxLowerBound") && line.contains("MinUpperBound"));
		log.stop();
		awaitSolveReply();

		FJSSTTproblem problem = new ConsoleProblemVisualiser().init(new File(propertiesFile));
		MainSolveProtocol.SolutionReady ready = ActorHelper.getCurrentSolution(problem.getProblemId());
		// the finished solution may still be on its way to the main actor
		for (int i = 0; i < 50 && !ready.isFinished(); i++) {
			Thread.sleep(100);
			ready = ActorHelper.getCurrentSolution(problem.getProblemId());
		}
		assertFiniteBounds(ready);
		assertFeasible(problem, ready.getMinUpperBoundSolution());
	}

	/**
	 * ActorHelper.solve holds the class lock until its reply comes; a request for the current
	 * solution before the main actor has one would take that reply's place.
	 */
	public static void awaitSolveReply() {
		synchronized (ActorHelper.class) {
		}
	}
}
