/*
 * Builds a fresh experiments tree under target, runs ExperimentManagerSubProblems once over it
 * before any test, and then checks the per-algorithm CSV tables and the Summarizer output it
 * leaves behind. The tree holds two case folders: "case" has the 40-slot WT3A setup with two
 * multiplier files, and "tight" has the same instance cut to 8 slots, so one job cannot be
 * scheduled. The tests share the static paths set in the setup and only read files. The summary
 * test runs Summarizer itself, so it needs the experiment output to exist already.
 */
package at.syvefen.NgMPPS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 5 and 6: the subproblem solver experiments on a folder, then their summary. */
public class SubProblemExperimentsTest {

	/**
	 * Root handed to the experiment manager; it holds the two case folders "case" and "tight".
	 */
	static Path top;
	/**
	 * The 40-slot case folder that the csv(String) overload reads from.
	 */
	static Path folder;

	@BeforeClass
	public static void runExperiments() throws Exception {
		// A new, uniquely named directory on each run, so tables from earlier runs never land in
		// it; the target directory must already exist.
		top = Files.createTempDirectory(Paths.get("target"), "subproblems");
		folder = Files.createDirectory(top.resolve("case"));
		Path wt3 = Paths.get("resources/Experiments/wt3");
		Files.copy(wt3.resolve("WT3.fjs"), folder.resolve("WT3.fjs"));
		Files.copy(wt3.resolve("WT3A.properties"), folder.resolve("WT3A.properties"));
		// With two multiplier files and four jobs, each table of this case gets 2 * 4 data rows.
		Path multipliers = Files.createDirectories(folder.resolve("multipliers/WT3A"));
		Files.copy(wt3.resolve("multipliers/WT3A/multipliers1.csv"), multipliers.resolve("a.csv"));
		// Written in the same ';' layout as the copied file: a header row, then two rows of
		// values.
		Files.write(multipliers.resolve("b.csv"), "0;1;2;timeslot\n3.5;0;1.25;2\n0;2;0;7\n".getBytes("UTF-8"));
		// 8 slots: job 1 needs 9, so its DP solve fails
		Path tight = Files.createDirectories(top.resolve("tight/multipliers/WT3A"));
		// The ../../ path puts the instance and its properties directly in "tight", next to its
		// multipliers folder.
		Files.copy(wt3.resolve("WT3.fjs"), tight.resolve("../../WT3.fjs"));
		// Only the slot count changes, and the replace has no effect unless the properties file
		// has exactly "NrTimeSlots = 40".
		Files.write(tight.resolve("../../WT3A.properties"), new String(Files.readAllBytes(wt3.resolve("WT3A.properties")), "UTF-8")
				.replace("NrTimeSlots = 40", "NrTimeSlots = 8").getBytes("UTF-8"));
		Files.write(tight.resolve("a.csv"), "0;1;2;timeslot\n0.5;0;1;3\n".getBytes("UTF-8"));

		// Runs both solvers on both case folders once; the tests below only read what this run
		// writes.
		ExperimentManagerSubProblems.main(new String[] { top.toString() });
	}

	private static List<String> csv(String algorithm) throws Exception {
		return csv(folder, algorithm);
	}

	/** The lines of the table: header and rows, without other programs' log lines. */
	private static List<String> csv(Path folder, String algorithm) throws Exception {
		// The output name is the absolute instance path, then "-SubProblem-", the properties file
		// name, "--", the algorithm and ".csv", for example
		// WT3.fjs-SubProblem-WT3A.properties--DynamicProgramming.csv.
		List<String> lines = Files.readAllLines(Paths.get(folder.resolve("WT3.fjs").toAbsolutePath()
				+ "-SubProblem-WT3A.properties--" + algorithm + ".csv"));
		// Table lines begin with the empty first column, so anything else in the file is dropped.
		lines.removeIf(line -> !line.startsWith(";"));
		return lines;
	}

	@Test
	public void aJobWhoseDpSolveFailsGetsErrorRowsAndTheOthersTheirComparison() throws Exception {
		Path tight = top.resolve("tight");
		List<String> dp = csv(tight, "DynamicProgramming");
		List<String> vns = csv(tight, "VariableNeighbourhoodSearch");
		// The header plus one row for each of the four jobs; index 2 is job 1, the job that does
		// not fit in 8 slots.
		assertEquals(5, dp.size());
		assertEquals(5, vns.size());
		assertEquals(";Error during subproblem solving;", dp.get(2));
		assertEquals(";Error during subproblem solving;", vns.get(2));
		// The error row of job 1 must not shift the other rows: jobs 0, 2 and 3 keep matching rows
		// in both tables.
		for (int job : new int[] { 0, 2, 3 })
			assertTrue(vns.get(job + 1), vns.get(job + 1).startsWith(dp.get(job + 1).substring(0, dp.get(job + 1).lastIndexOf(';'))));
	}

	@Test
	public void dpAndVnsCsvHaveARowPerMultiplierFileAndJob() throws Exception {
		List<String> dp = csv("DynamicProgramming");
		List<String> vns = csv("VariableNeighbourhoodSearch");
		assertEquals(";multiplier;job;cost;runtime [ms];", dp.get(0));
		assertTrue(vns.get(0).startsWith(";multiplier;job;DPcost;minVNScost;"));
		// The header plus two multiplier files times four jobs.
		assertEquals(1 + 2 * 4, dp.size());
		assertEquals(1 + 2 * 4, vns.size());
		for (int i = 1; i < vns.size(); i++) {
			String[] d = dp.get(i).split(";");
			String[] v = vns.get(i).split(";");
			// the same multiplier file and job in both, and the DP cost taken over
			assertEquals(d[1] + d[2] + d[3], v[1] + v[2] + v[3]);
			// Numbers use '.' as the thousands separator and ',' as the decimal mark, so "1.234,5"
			// turns into "1234.5" before parsing.
			double dpCost = Double.parseDouble(d[3].replace(".", "").replace(",", "."));
			double minVns = Double.parseDouble(v[4].replace(".", "").replace(",", "."));
			// The DP result is the exact optimum, so VNS may equal it but never go below it; 1e-9
			// allows for rounding.
			assertTrue("VNS below the DP optimum: " + vns.get(i), minVns >= dpCost - 1e-9);
		}
	}

	@Test
	public void summaryNamesInstanceAndConfiguration() throws Exception {
		// Writes one summary per case folder, named after the folder, such as caseSummary.csv and
		// tightSummary.csv.
		at.syvefen.NgMPPS.Util.Summarizer.main(new String[] { top.toString() });
		List<String> summary = Files.readAllLines(folder.resolve("caseSummary.csv"));
		assertEquals(";Instance;VNSconfig;deltaU;maxDeviation;Runtime DP; Runtime VNS;", summary.get(0));
		String[] row = summary.get(1).split(";");
		assertEquals("WT3A", row[1]);
		// The configuration column lists solver settings such as the type and the local-search
		// iteration count.
		assertTrue(row[2], row[2].contains("type=VariableNeighbourhoodSearch") && row[2].contains("LS_iterations=10"));
		// log lines and error rows in the VNS file are no rows of its table
		assertEquals("WT3A", Files.readAllLines(top.resolve("tight/tightSummary.csv")).get(1).split(";")[1]);
	}
}
