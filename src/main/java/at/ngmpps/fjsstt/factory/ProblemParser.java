package at.ngmpps.fjsstt.factory;

import at.ngmpps.fjsstt.model.problem.FJSSTTproblem;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads a FJSSTT problem from its three files: the problem (.fjs), a configuration (.properties)
 * and, optionally, the transport times (.transport) between machines. One parser walks one problem
 * file through its configurations; its Properties object is reused, so whoever holds it sees the
 * configuration parsed last.
 */
public class ProblemParser {

	static final Logger logger = LoggerFactory.getLogger(ProblemParser.class);

	public static final String PROBLEM_EXTENSION = ".fjs";
	public static final String CONFIGURATION_EXTENSION = ".properties";
	public static final String TRANSPORT_EXTENSION = ".transport";

	private final Properties properties = new Properties();
	private File configurationFile;
	private int machines;
	/** Operations per job; null until a problem is parsed. */
	private int[] operations;
	private int[][][] processTimes;
	private List<Integer>[][] altMachines;
	private int[] dueDates;
	private int[] jobWeights;
	private int[][] travelTimes;

	public void parseProblemFileOnly(File problemFile) throws IOException {
		parseProblem(read(problemFile));
	}

	/**
	 * Loads the file into this parser's own Properties object, which is returned.
	 */
	public Properties parseConfigurationFile(File configFile) throws IOException {
		configurationFile = configFile;
		parseConfiguration(read(configFile));
		return properties;
	}

	/**
	 * Reads the transport file of the last configuration file: same folder and base name,
	 * extension .transport. Without one, all travel times are 0 and null is returned.
	 */
	public File parseTransportTimes() throws IOException {
		travelTimes = null;
		if (configurationFile == null)
			return null;
		File transport = new File(folderOf(configurationFile), baseName(configurationFile.getName()) + TRANSPORT_EXTENSION);
		if (!transport.isFile())
			return null;
		parseTransport(read(transport));
		return transport;
	}

	/**
	 * Parses the configuration, then the problem file beside it whose base name is the longest
	 * prefix of the configuration's base name. Errors are logged and give null.
	 */
	public FJSSTTproblem parseConfigProblem(File propertiesFile) {
		try {
			parseConfigurationFile(propertiesFile);
			File problemFile = null;
			String configName = baseName(propertiesFile.getName());
			for (File candidate : findProblemFiles(folderOf(propertiesFile))) {
				String name = baseName(candidate.getName());
				if (configName.startsWith(name)
						&& (problemFile == null || name.length() > baseName(problemFile.getName()).length()))
					problemFile = candidate;
			}
			if (problemFile == null) {
				logger.error("No problem file (" + PROBLEM_EXTENSION + ") found for " + propertiesFile);
				return null;
			}
			parseProblemFileOnly(problemFile);
			return getProblem();
		} catch (IOException | RuntimeException e) {
			logger.error("Could not parse " + propertiesFile + ": " + e.getClass().getName() + ": " + e.getMessage());
			return null;
		}
	}

	/**
	 * The problem from the files parsed so far, with the time slots of SubgradientSearch.NrTimeSlots
	 * and this parser's configuration; null before a problem file is parsed.
	 */
	@SuppressWarnings("unchecked")
	public FJSSTTproblem getProblem() {
		if (operations == null)
			return null;
		int jobs = operations.length;
		int[][] travel = travelTimes != null && travelTimes.length == machines ? travelTimes : new int[machines][machines];
		List<Integer>[][] alt = new List[jobs][];
		for (int j = 0; j < jobs; j++) {
			alt[j] = new List[operations[j]];
			for (int o = 0; o < operations[j]; o++)
				alt[j][o] = new ArrayList<Integer>(altMachines[j][o]);
		}
		FJSSTTproblem.Objective objective = FJSSTTproblem.Objective.COMPLETION_TIME.name()
				.equalsIgnoreCase(getPropertyString("Problem.Objective")) ? FJSSTTproblem.Objective.COMPLETION_TIME
						: FJSSTTproblem.Objective.TARDINESS;
		// the same content gives the same id
		int problemId = Objects.hash(machines, Arrays.deepHashCode(processTimes), Arrays.deepHashCode(travel),
				Arrays.hashCode(dueDates), Arrays.hashCode(jobWeights), new TreeMap<Object, Object>(properties).toString());
		return new FJSSTTproblem(problemId, machines, operations, processTimes, alt, travel, dueDates, jobWeights,
				getPropertyInt("SubgradientSearch.NrTimeSlots"), objective, properties);
	}

	public int getPropertyInt(String key) {
		return getPropertyInt(properties, key);
	}

	public String getPropertyString(String key) {
		return getPropertyString(properties, key);
	}

	public static FJSSTTproblem parseFiles(String problemPath, String configPath, String transportPath)
			throws IOException, URISyntaxException {
		ProblemParser parser = new ProblemParser();
		parser.parseConfigurationFile(new File(configPath));
		parser.parseProblemFileOnly(new File(problemPath));
		if (transportPath != null)
			parser.parseTransport(read(new File(transportPath)));
		return parser.getProblem();
	}

	/**
	 * The same as parseFiles, from the contents of the files; the transport may be null.
	 */
	public static FJSSTTproblem parseStrings(String problem, String config, String transport) {
		ProblemParser parser = new ProblemParser();
		parser.parseConfiguration(config);
		parser.parseProblem(problem);
		if (transport != null)
			parser.parseTransport(transport);
		return parser.getProblem();
	}

	/** The .fjs files in the folder, sorted by name. */
	public static List<File> findProblemFiles(File folder) {
		return listSorted(folder, "", PROBLEM_EXTENSION);
	}

	/** The .properties files beside the problem file whose names start with its base name, sorted. */
	public static List<File> findConfigurationFiles(File problemFile) {
		return listSorted(folderOf(problemFile), baseName(problemFile.getName()), CONFIGURATION_EXTENSION);
	}

	public static int getPropertyInt(Properties config, String key) {
		String value = getPropertyString(config, key);
		return value.isEmpty() ? 0 : Integer.parseInt(value);
	}

	public static double getPropertyDouble(Properties config, String key) {
		String value = getPropertyString(config, key);
		return value.isEmpty() ? 0.0 : Double.parseDouble(value);
	}

	public static boolean getPropertyBool(Properties config, String key) {
		return Boolean.parseBoolean(getPropertyString(config, key));
	}

	public static String getPropertyString(Properties config, String key) {
		return getPropertyString(config, key, "");
	}

	public static String getPropertyString(Properties config, String key, String defaultValue) {
		String value = config == null ? null : config.getProperty(key);
		return value == null ? defaultValue : value.trim();
	}

	private void parseConfiguration(String content) {
		properties.clear();
		try {
			properties.load(new StringReader(content));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Line 1: jobs and machines. Then a line per job: its number of operations, and per operation
	 * the number of alternative machines followed by as many pairs of machine (from 1) and process
	 * time. Then a line of due dates and a line of weights, each optional (0 and 1).
	 */
	@SuppressWarnings("unchecked")
	private void parseProblem(String content) {
		List<int[]> lines = new ArrayList<int[]>();
		for (String line : content.split("\\R")) {
			if (!line.trim().isEmpty())
				lines.add(Arrays.stream(line.trim().split("\\s+")).limit(lines.isEmpty() ? 2 : Long.MAX_VALUE)
						.mapToInt(Integer::parseInt).toArray());
		}
		int jobs = lines.get(0)[0];
		machines = lines.get(0)[1];
		operations = new int[jobs];
		processTimes = new int[jobs][][];
		altMachines = new List[jobs][];
		for (int j = 0; j < jobs; j++) {
			int[] line = lines.get(j + 1);
			int pos = 0;
			operations[j] = line[pos++];
			processTimes[j] = new int[operations[j]][machines];
			altMachines[j] = new List[operations[j]];
			for (int o = 0; o < operations[j]; o++) {
				int alternatives = line[pos++];
				altMachines[j][o] = new ArrayList<Integer>();
				for (int a = 0; a < alternatives; a++) {
					int machine = line[pos++] - 1;
					processTimes[j][o][machine] = line[pos++];
					altMachines[j][o].add(machine);
				}
			}
		}
		dueDates = lines.size() > jobs + 1 ? lines.get(jobs + 1) : new int[jobs];
		jobWeights = lines.size() > jobs + 2 ? lines.get(jobs + 2) : new int[jobs];
		if (lines.size() <= jobs + 2)
			Arrays.fill(jobWeights, 1);
	}

	/** One line per machine from which, one column per machine to which. */
	private void parseTransport(String content) {
		travelTimes = new int[machines][machines];
		String[] lines = content.trim().split("\\R");
		for (int from = 0; from < machines; from++) {
			String[] values = lines[from].trim().split("\\s+");
			for (int to = 0; to < machines; to++)
				travelTimes[from][to] = Integer.parseInt(values[to]);
		}
	}

	private static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	private static String baseName(String fileName) {
		int dot = fileName.lastIndexOf('.');
		return dot < 0 ? fileName : fileName.substring(0, dot);
	}

	/** The folder of the file, in the same form (relative or absolute) as the file. */
	private static File folderOf(File file) {
		return file.getParentFile() != null ? file.getParentFile() : new File(".");
	}

	private static List<File> listSorted(File folder, String prefix, String extension) {
		List<File> result = new ArrayList<File>();
		File[] files = folder == null ? null : folder.listFiles();
		if (files != null)
			for (File f : files)
				if (f.isFile() && f.getName().startsWith(prefix) && f.getName().endsWith(extension))
					result.add(f);
		result.sort(null);
		return result;
	}
}
