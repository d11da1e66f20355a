/*
 * Runs the console entry point twice. The first run uses no arguments and the default properties
 * file, and ScheduleCheck.runConsole checks the result. The second run uses a copy of WT3A whose
 * transport file holds a word where a number belongs, and the start must then log exactly one
 * message naming the NumberFormatException.
 */
package at.syvefen.NgMPPS;

import static org.junit.Assert.assertEquals;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;

/** Job 1: the console start solves the default case, surrogate search with VNS subproblems. */
public class ConsoleSolveTest {

	@Test
	public void defaultPropertiesSolveWithSurrogateSearch() throws Exception {
		ScheduleCheck.runConsole(new String[0], NgMPPSmain.defaultPropertiesFile);
	}

	@Test
	public void aStartThatCannotReadItsFilesSaysSo() throws Exception {
		// The temporary folder lies under target, inside the build output.
		Path folder = Files.createTempDirectory(Paths.get("target"), "console");
		Files.copy(Paths.get("resources/Experiments/wt3/WT3.fjs"), folder.resolve("WT3.fjs"));
		Files.copy(Paths.get("resources/Experiments/wt3/WT3A.properties"), folder.resolve("WT3A.properties"));
		// Named after the configuration, so it is picked up as the transport file; "one" cannot be
		// parsed as a number.
		Files.write(folder.resolve("WT3A.transport"), "0 one 2\n".getBytes("UTF-8"));
		ListAppender<ILoggingEvent> log = ScheduleCheck.captureLog(NgMPPSmain.class);
		NgMPPSmain.main(new String[] { folder.resolve("WT3A.properties").toString() });
		assertEquals(1, log.list.size());
		assertEquals("startup failed: java.lang.NumberFormatException: For input string: \"one\"",
				log.list.get(0).getFormattedMessage());
	}
}
