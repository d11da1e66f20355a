/*
 * Runs ExperimentManager.main on temporary folders built from the wt3 files, then reads the CSV
 * files it writes next to the problem. The experiment helper lays out a top folder with
 * Experiments.properties and a case folder holding WT3.fjs and a generated WT3C.properties.
 * runRows and assertSummary read back the single-run rows and the summary row. One test uses the
 * Both search and expects one CSV per search. The other uses bracketed value lists and expects one
 * run per combination.
 */
package at.syvefen.NgMPPS;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.junit.Test;

/** Jobs 4 and 11: batch experiments on a folder of their own. */
public class ExperimentManagerTest {

	/**
	 * A relative path, so the tests run from the project root.
	 */
	static final Path WT3 = Paths.get("resources/Experiments/wt3");

	/** A folder with Experiments.properties and case/WT3.fjs with the given WT3C.properties. */
	private static Path experiment(String configuration) throws Throwable {
		// Each call makes a new folder under target, so runs never see an earlier run's CSV files.
		Path top = Files.createTempDirectory(Paths.get("target"), "experiments");
		Path folder = Files.createDirectory(top.resolve("case"));
		Files.copy(WT3.resolve("WT3.fjs"), folder.resolve("WT3.fjs"));
		Files.write(folder.resolve("WT3C.properties"), configuration.getBytes("UTF-8"));
		Files.write(top.resolve("Experiments.properties"), "ExperimentManager.Iterations = 30\n".getBytes("UTF-8"));
		ExperimentManager.main(new String[] { top.toString() });
		return folder;
	}

	private static String read(String file) throws Exception {
		return new String(Files.readAllBytes(WT3.resolve(file)), "UTF-8");
	}

	/** Rows of single runs: ;name;run;lower bound;upper bound;duration; */
	private static int runRows(List<String> csv) {
		int rows = 0;
		for (String line : csv)
			if (line.startsWith(";WT3.fjs-WT3C.properties--"))
				rows++;
		return rows;
	}

	/** The summary row (;max UB;mean UB;min UB;min LB;max LB;mean runtime) holds the runs' figures. */
	private static void assertSummary(List<String> csv) {
		double maxLB = -Double.MAX_VALUE, minUB = Double.MAX_VALUE;
		for (String line : csv)
			if (line.startsWith(";WT3.fjs-WT3C.properties--")) {
				String[] run = line.split(";");
				maxLB = Math.max(maxLB, Double.parseDouble(run[3]));
				// The line starts with ";", so field 0 is empty, 3 is the lower bound and 4 is the
				// upper bound.
				minUB = Math.min(minUB, Double.parseDouble(run[4]));
			}
		// The summary is the first line after its header that starts with ";"; any lines between
		// them are skipped.
		int row = csv.indexOf(";max UB;mean UB;min UB;min LB;max LB;mean runtime") + 1;
		while (!csv.get(row).startsWith(";"))
			row++;
		String[] summary = csv.get(row).split(";");
		// Summary fields are 1 max UB, 2 mean UB, 3 min UB, 4 min LB and 5 max LB, so min UB must
		// equal the best run's upper bound and max LB the best lower bound.
		assertEquals(minUB, Double.parseDouble(summary[3]), 0);
		assertEquals(maxLB, Double.parseDouble(summary[5]), 0);
	}

	@Test(timeout = 60000)
	public void bothWritesASurrogateAndASimpleCsv() throws Throwable {
		// WT3A's search is switched to Both. WT3B's lines are appended without its
		// SubgradientSearch and SubproblemSolver keys, so those keep WT3A's values while WT3B
		// supplies the remaining keys, a later duplicate overriding an earlier one.
		String both = read("WT3A.properties").replace("= SurrogateSubgradientSearch", "= Both")
				+ read("WT3B.properties").replaceAll("SubgradientSearch\\..*|SubproblemSolver\\..*", "");
		Path folder = experiment(both);

		// Each CSV is named from the absolute problem path, the configuration name, "both-" and
		// the search class.
		String prefix = folder.resolve("WT3.fjs").toAbsolutePath() + "-WT3C.properties--both-";
		List<String> surrogate = Files.readAllLines(Paths.get(prefix + "SurrogateSubgradientSearch.csv"));
		List<String> simple = Files.readAllLines(Paths.get(prefix + "SimpleSubgradientSearch.csv"));
		assertEquals(2, runRows(surrogate));
		assertEquals(1, runRows(simple));
		assertSummary(surrogate);
		assertSummary(simple);
		// The case folder holds the two inputs and the two CSV files, and nothing else.
		assertEquals(4, new File(folder.toFile(), "").list().length);
	}

	@Test(timeout = 60000)
	public void everyCombinationOfPropertyListsRunsOnce() throws Throwable {
		// Alpha takes two values and the halving count three, so 2 × 3 = 6 runs are expected.
		String lists = read("WT3B.properties").replace("SimpleSearch.Alpha = 2.0", "SimpleSearch.Alpha = [1.0, 2.0]")
				.replace("IterationsUntilHalvingAlpha = 20", "IterationsUntilHalvingAlpha = [5,10,20]");
		Path folder = experiment(lists);

		List<String> csv = Files.readAllLines(Paths.get(folder.resolve("WT3.fjs").toAbsolutePath()
				+ "-WT3C.properties--simplesubgradientsearch.csv"));
		assertEquals(6, runRows(csv));
		// each run logs its configuration: {key=value, ...}
		Set<String> combinations = new HashSet<String>();
		for (String line : csv)
			if (line.startsWith("{")) {
				Properties p = new Properties();
				// Dropping the braces and turning ", " into line breaks lets Properties.load read
				// each key=value pair.
				p.load(new StringReader(line.substring(1, line.length() - 1).replace(", ", "\n")));
				combinations.add(p.getProperty("SimpleSearch.Alpha").trim() + "/"
						+ p.getProperty("SimpleSearch.IterationsUntilHalvingAlpha").trim());
			}
		assertEquals(new HashSet<String>(Arrays.asList("1.0/5", "2.0/5", "1.0/10", "2.0/10", "1.0/20", "2.0/20")),
				combinations);
	}
}
