/*
 * Checks how ProblemParser reads a problem file, a configuration file and a transport file into an
 * FJSSTTproblem, and how it finds the files that belong together. The first test parses the wt3
 * files step by step on one parser. It reads counts, times, due dates, weights, travel times and
 * settings back, then compares problem ids across parses and configurations. Other tests parse
 * from strings, search a temporary folder for problems and their configurations, and read typed
 * values from a Properties object, where a missing key gives a default.
 */
package at.ngmpps.fjsstt.factory;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import at.ngmpps.fjsstt.model.problem.FJSSTTproblem;
import at.ngmpps.fjsstt.model.problem.subproblem.SubproblemInstance;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Properties;

import org.junit.Test;

/** The problem, configuration and transport formats, and how the files of a problem are found. */
public class ProblemParserTest {

	/**
	 * A relative path, so these tests must run with the project root as the working directory.
	 */
	static final File WT3 = new File("resources/Experiments/wt3");

	@Test
	public void problemConfigurationAndTransportFiles() throws Exception {
		ProblemParser pp = new ProblemParser();
		pp.parseProblemFileOnly(new File(WT3, "WT3.fjs"));
		Properties config = pp.parseConfigurationFile(new File(WT3, "WT3B.properties"));
		// The transport file is found by the configuration's base name, WT3B, next to it, and
		// parseTransportTimes is expected to return the file it read.
		assertEquals(new File(WT3, "WT3B.transport"), pp.parseTransportTimes());
		FJSSTTproblem p = pp.getProblem();

		assertEquals(4, p.getJobs());
		assertEquals(3, p.getMachines());
		assertArrayEquals(new int[] { 3, 3, 2, 3 }, p.getOperations());
		assertEquals(3, p.getMaxOperations());
		// job 0, operation 0: machines 1 and 2 of the file (0 and 1 here), times 3 and 4
		assertEquals(Arrays.asList(0, 1), p.getAltMachines(0, 0));
		// Processing times are indexed [job][operation][machine], and a machine outside the
		// operation's alternatives, machine 2 here, holds 0.
		assertArrayEquals(new int[] { 3, 4, 0 }, p.getProcessTimes()[0][0]);
		assertArrayEquals(new int[] { 7, 9, 6, 10 }, p.getDueDates());
		assertArrayEquals(new int[] { 2, 1, 3, 1 }, p.getJobWeights());
		assertArrayEquals(new int[] { 2, 1, 0 }, p.getTravelTimes()[2]);
		assertEquals(40, p.getTimeSlots());
		assertEquals(FJSSTTproblem.Objective.TARDINESS, p.getObjective());
		// assertSame: the problem keeps the very Properties object that parseConfigurationFile
		// returned, not a copy.
		assertSame(config, p.getConfigurations());
		assertEquals("DynamicProgramming", pp.getPropertyString("SubproblemSolver.type"));

		// The subproblem takes only job 1's rows: its process times by [operation][machine], its
		// alternatives by operation, and its due date 9 from getDueDates()[1].
		SubproblemInstance job1 = p.createSubproblem(1);
		assertEquals(3, job1.getOperations());
		assertArrayEquals(new int[] { 2, 0, 3 }, job1.getProcessTimes()[1]);
		assertEquals(Arrays.asList(0, 2), job1.getAltMachines().get(1));
		assertEquals(9, job1.getDueDate());

		// the same files give the same id, another configuration another one
		assertEquals(p.getProblemId(), ProblemParser.parseFiles(new File(WT3, "WT3.fjs").getPath(),
				new File(WT3, "WT3B.properties").getPath(), new File(WT3, "WT3B.transport").getPath()).getProblemId());
		// Parsing another configuration on the same parser builds a new problem behind getProblem,
		// while p still holds the old id for the comparison.
		pp.parseConfigurationFile(new File(WT3, "WT3A.properties"));
		assertNotEquals(p.getProblemId(), pp.getProblem().getProblemId());
	}

	@Test
	public void withoutTransportFileAllTravelTimesAreZero() throws Exception {
		ProblemParser pp = new ProblemParser();
		// Only the configuration is given; the parser finds WT3.fjs for it by name.
		pp.parseConfigProblem(new File(WT3, "WT3B.properties"));
		pp.parseTransportTimes();
		pp.parseConfigurationFile(new File(WT3, "WT3A.properties"));
		// A transport file read for WT3B must not outlive the switch to WT3A: no WT3A.transport
		// exists, so the result is null and every row of the 3 by 3 travel matrix is zero.
		assertNull(pp.parseTransportTimes());
		for (int[] row : pp.getProblem().getTravelTimes())
			assertArrayEquals(new int[3], row);
	}

	@Test
	public void problemWithoutDueDateLinesAndOtherObjective() {
		// Job 1 has two operations; the second lists machine 2 with time 2, then machine 1 with
		// time 4, so its alternatives become [1, 0] in file order, shifted to zero-based. The null
		// third argument means no transport times.
		FJSSTTproblem p = ProblemParser.parseStrings("2 2 1.5\n1 1 1 3\n2 1 2 2 2 2 1 1 4\n",
				"Problem.Objective = COMPLETION_TIME\nSubgradientSearch.NrTimeSlots = 9", null);
		// Without due date and weight lines, due dates default to 0 and weights to 1.
		assertArrayEquals(new int[] { 0, 0 }, p.getDueDates());
		assertArrayEquals(new int[] { 1, 1 }, p.getJobWeights());
		assertEquals(Arrays.asList(1, 0), p.getAltMachines(1, 1));
		assertEquals(FJSSTTproblem.Objective.COMPLETION_TIME, p.getObjective());
		assertEquals(9, p.getTimeSlots());
	}

	@Test
	public void configurationFindsTheProblemWithTheLongestPrefix() throws Exception {
		Path folder = Files.createTempDirectory("parser");
		// WT.fjs and WT3.fjs are both prefixes of WT3A; the one-job WT.fjs tells the two apart by
		// job count.
		Files.write(folder.resolve("WT.fjs"), "1 1\n1 1 1 2\n".getBytes());
		Files.copy(new File(WT3, "WT3.fjs").toPath(), folder.resolve("WT3.fjs"));
		Files.copy(new File(WT3, "WT3A.properties").toPath(), folder.resolve("WT3A.properties"));
		Files.write(folder.resolve("WT3B.properties"), new byte[0]);
		Files.write(folder.resolve("Other.properties"), new byte[0]);

		// Only .fjs files are listed, WT before WT3.
		assertEquals(Arrays.asList(folder.resolve("WT.fjs").toFile(), folder.resolve("WT3.fjs").toFile()),
				ProblemParser.findProblemFiles(folder.toFile()));
		// Only configurations whose names start with WT3 belong to WT3.fjs, so Other.properties is
		// left out.
		assertEquals(Arrays.asList(folder.resolve("WT3A.properties").toFile(), folder.resolve("WT3B.properties").toFile()),
				ProblemParser.findConfigurationFiles(folder.resolve("WT3.fjs").toFile()));
		// 4 jobs shows that WT3A.properties was matched to WT3.fjs and not to the shorter WT.fjs.
		assertEquals(4, new ProblemParser().parseConfigProblem(folder.resolve("WT3A.properties").toFile()).getJobs());
		// unreadable: logged, and no problem
		assertNull(new ProblemParser().parseConfigProblem(folder.resolve("Missing.properties").toFile()));
		// Other.properties starts with no problem's name, so no problem can be built for it.
		assertNull(new ProblemParser().parseConfigProblem(folder.resolve("Other.properties").toFile()));
	}

	@Test
	public void missingKeysGiveZeroFalseOrEmpty() {
		Properties p = new Properties();
		p.setProperty("a", " 7 ");
		// The value " 7 " is trimmed before it is parsed.
		assertEquals(7, ProblemParser.getPropertyInt(p, "a"));
		assertEquals(0, ProblemParser.getPropertyInt(p, "none"));
		assertEquals(0.0, ProblemParser.getPropertyDouble(p, "none"), 0);
		assertFalse(ProblemParser.getPropertyBool(p, "none"));
		assertEquals("", ProblemParser.getPropertyString(p, "none"));
		assertEquals("x", ProblemParser.getPropertyString(p, "none", "x"));
	}
}
