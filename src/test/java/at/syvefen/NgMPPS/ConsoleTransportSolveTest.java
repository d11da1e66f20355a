package at.syvefen.NgMPPS;

import static org.junit.Assert.assertEquals;

import at.ngmpps.fjsstt.model.problem.FJSSTTproblem;
import at.syvefen.NgMPPS.UI.ConsoleProblemVisualiser;

import java.io.File;

import org.junit.Test;

/** Job 2: the console start with the simple search, dynamic programming and transport times. */
public class ConsoleTransportSolveTest {

	@Test
	public void simpleSearchRespectsTravelTimes() throws Exception {
		String file = "resources/Experiments/wt3/WT3B.properties";
		FJSSTTproblem problem = new ConsoleProblemVisualiser().init(new File(file));
		assertEquals(2, problem.getTravelTimes()[0][2]);
		ScheduleCheck.runConsole(new String[] { file }, file);
	}
}
