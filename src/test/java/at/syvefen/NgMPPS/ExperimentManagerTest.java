package at.syvefen.NgMPPS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;

/** Job 4: a "Both" configuration runs the surrogate search, then the simple search, and the program ends. */
public class ExperimentManagerTest {

	@Test(timeout = 60000)
	public void bothWritesASurrogateAndASimpleCsv() throws Throwable {
		Path top = Files.createTempDirectory("experiments");
		Path folder = Files.createDirectory(top.resolve("case"));
		Path wt3 = Paths.get("resources/Experiments/wt3");
		Files.copy(wt3.resolve("WT3.fjs"), folder.resolve("WT3.fjs"));
		String both = new String(Files.readAllBytes(wt3.resolve("WT3A.properties")), "UTF-8")
				.replace("= SurrogateSubgradientSearch", "= Both")
				+ new String(Files.readAllBytes(wt3.resolve("WT3B.properties")), "UTF-8")
						.replaceAll("SubgradientSearch\\..*|SubproblemSolver\\..*", "");
		Files.write(folder.resolve("WT3C.properties"), both.getBytes("UTF-8"));
		Files.write(top.resolve("Experiments.properties"), "ExperimentManager.Iterations = 30\n".getBytes("UTF-8"));

		ExperimentManager.main(new String[] { top.toString() });

		String prefix = folder.resolve("WT3.fjs").toAbsolutePath() + "-WT3C.properties--both-";
		List<String> surrogate = Files.readAllLines(Paths.get(prefix + "SurrogateSubgradientSearch.csv"));
		List<String> simple = Files.readAllLines(Paths.get(prefix + "SimpleSubgradientSearch.csv"));
		assertEquals(2, runRows(surrogate));
		assertEquals(1, runRows(simple));
		// the surrogate pass feeds the summary row
		assertFalse(String.join("\n", surrogate).contains(String.valueOf(Double.MAX_VALUE)));
		assertEquals(4, new File(top.toFile(), "case").list().length);
	}

	/** Rows of single runs: ;name;run;lower bound;upper bound;duration; */
	private static int runRows(List<String> csv) {
		int rows = 0;
		for (String line : csv)
			if (line.startsWith(";WT3.fjs-WT3C.properties--both-"))
				rows++;
		return rows;
	}
}
