package at.syvefen.NgMPPS;

import org.junit.Test;

/** Job 1: the console start solves the default case, surrogate search with VNS subproblems. */
public class ConsoleSolveTest {

	@Test
	public void defaultPropertiesSolveWithSurrogateSearch() throws Exception {
		ScheduleCheck.runConsole(new String[0], NgMPPSmain.defaultPropertiesFile);
	}
}
