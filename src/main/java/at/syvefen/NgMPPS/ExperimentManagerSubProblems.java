/*
 * Runs subproblem experiments over a tree of experiment folders. For each problem file,
 * configuration file and configuration variant that has a matching multipliers folder, it first
 * solves every job's subproblem with dynamic programming into a CSV, skipping this when that CSV
 * already exists. It then solves the same subproblems repeatedly with the VNS solver and logs DP
 * cost against the minimum, average and maximum VNS cost, plus runtimes and deviation. All output
 * goes through logback: switchLoggerFile resets the logging context and points it at a CSV named
 * after the problem, configuration, transport file and solver type, so every log call after a
 * switch writes to that file. The DP CSV from the first pass is read back row by row in the
 * second. parseMultipliers fills one shared multipliers matrix in place before each solve.
 */
package at.syvefen.NgMPPS;

import at.ngmpps.fjsstt.factory.ProblemParser;
import at.ngmpps.fjsstt.model.problem.FJSSTTproblem;
import at.ngmpps.fjsstt.model.problem.subproblem.Bid;
import at.ngmpps.fjsstt.model.problem.subproblem.SubproblemSolverConfig;
import at.syvefen.NgMPPS.Actors.Messages.ExperimentManagerJobProtocol;
import at.syvefen.NgMPPS.Util.PropertyValueListHandler;
import at.syvefen.NgMPPS.Util.SubProblemHelper;
import at.syvefen.csv.CsvReader;
import at.syvefen.csv.Row;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.core.joran.spi.JoranException;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Formatter;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExperimentManagerSubProblems {

	public static String EXP_START_FOLDER = "./resources/Experiments/";
	public static String ITERATIONS_KEY = "SurrogateSearch.NrRuns";
	public static String SUBPROBLEM_SOLVER_TYPE = "SubproblemSolver.type";
	public static String EXPERIMENT_MANAGER_FILE_KEY = "EXPERIMENT_MANAGER_FILE";
	public static String CURRENT_LOGGER_KEY = "CURRENT_LOGGER";
	public static String EXPERIMENT_MANAGER_APPENDER_KEY = "EXPERIMENT_MANAGER_APPENDER";

	public static void main(String[] args) {

		// If a sibling folder named with "Local" appended exists, for example
		// "./resources/ExperimentsLocal", it replaces the default; the trailing slash is cut off
		// before "Local" is appended.
		if (new File(EXP_START_FOLDER.substring(0, EXP_START_FOLDER.length() - 1) + "Local").exists()) {
			EXP_START_FOLDER = EXP_START_FOLDER.substring(0, EXP_START_FOLDER.length() - 1) + "Local";
		}

		// A single argument overrides both defaults; backslashes become forward slashes, and a
		// path that is not a directory ends the run.
		if (args.length == 1) {
			EXP_START_FOLDER = args[0];
			EXP_START_FOLDER = EXP_START_FOLDER.replace("\\", "/");
			if (!new File(EXP_START_FOLDER).isDirectory()) {
				System.out.println("INVALID EXP FOLDER: " + args[0]);
				return;
			}
		}

		try {
			// get first level folders
			for (File subfilefolder : new File(EXP_START_FOLDER).listFiles()) {
				if (subfilefolder.isDirectory()) {
					// get second level sub folders containing the the experiment configurations
					File[] subfolders = null;

					if (subfilefolder.isDirectory()) {
						subfolders = subfilefolder.listFiles(new FileFilter() {
							@Override
							public boolean accept(File pathname) {
								return pathname.isDirectory();
							}
						});

						// listFiles returns null when the folder cannot be listed, and then only
						// the first-level folder itself is searched. Otherwise that folder is
						// appended last, so problem files lying directly in it are processed too,
						// e.g. [a, b] becomes [a, b, top].
						if (subfolders == null) {
							subfolders = new File[] { subfilefolder }; // try at least at top folder
						} else {
							File[] subf2 = Arrays.copyOf(subfolders, subfolders.length + 1);
							subf2[subf2.length - 1] = subfilefolder;
							subfolders = subf2;
						}
					}
					if (subfolders != null)
						for (File subsubfilefolder : subfolders) {
							if (subsubfilefolder.isDirectory()) {

								// search for all problem files
								List<File> problemFiles = ProblemParser.findProblemFiles(subsubfilefolder);
								// separate loop for problem files as there might be multiple problem files with
								// different configurations
								for (File problemFile : problemFiles) {
									if (problemFile != null && problemFile.canRead()) {
										ProblemParser pp = new ProblemParser();
										pp.parseProblemFileOnly(problemFile);
										List<File> propertiesFiles = ProblemParser.findConfigurationFiles(problemFile);

										// One helper serves all configurations and variants of
										// this problem file and is shut down only after all of
										// them finish.
										SubProblemHelper helper = new SubProblemHelper(pp.getProblem());

										for (File configFile : propertiesFiles) {
											Properties config = pp.parseConfigurationFile(configFile);

											// The transport times file may be null; its name part
											// in the output file names is then empty.
											File transpFile = pp.parseTransportTimes();

											String algorithmType = pp.getPropertyString(SUBPROBLEM_SOLVER_TYPE);
											PropertyValueListHandler pvlh = new PropertyValueListHandler(config);
											// Each element from the handler replaces config for
											// one round; the VNS header later records that variant
											// through SubproblemSolverConfig.
											while (pvlh.hasMoreElements()) {
												config = pvlh.nextElement();

												FJSSTTproblem problem = pp.getProblem();
												problem.setTimeSlots(
														pp.getPropertyInt("SubgradientSearch.NrTimeSlots"));
												// Sized machines × time slots and reused for every
												// multiplier file of this round, so cells that a
												// file does not set keep the values of the previous
												// file.
												double[][] multipliers = new double[problem.getMachines()][problem
														.getTimeSlots()];

												// read in multipliers
												// the multipliers are stored in folders based on the used configuration
												// file
												
												// find the pre-solved datapoints
												// build relative path to search for multipliers
												Path relPath = subsubfilefolder.toPath().relativize(configFile.toPath());
												// The configuration path relative to the experiment
												// folder, minus its extension, selects the
												// multipliers subfolder, e.g. "conf/A.properties"
												// leads to "multipliers/conf/A".
												relPath = Paths.get(getBaseName(relPath.toString()));

												Path multiplierPath = subsubfilefolder.toPath().resolve("multipliers");
												multiplierPath = multiplierPath.resolve(relPath);

												// Built with the same pattern as the file name
												// switchLoggerFile sets for TYPE_DP, so it points at
												// the CSV the DP pass writes and the VNS pass reads.
												String dpPath = problemFile + "-SubProblem-" + configFile.getName() + "-"
														+ (transpFile != null ? transpFile.getName() : "")
														+ "-" + SubproblemSolverConfig.TYPE_DP + ".csv";
												File multipliersFolder = multiplierPath.toFile();
												if (multipliersFolder.exists()) {
													// pre solve the multipliers with dynamic programming if
													// not done already
													if (!new File(dpPath).exists()) {
														// From here every log call writes into the DP CSV.
														// The header comes first so CsvReader can later find
														// the "cost" and "runtime [ms]" columns by name.
														Logger log = switchLoggerFile(problemFile.getAbsolutePath(),
																configFile != null ? configFile.getName() : "",
																transpFile != null ? transpFile.getName() : "",
																SubproblemSolverConfig.TYPE_DP);

														// header
														log.warn(";multiplier;job;cost;runtime [ms];");

														helper.configureDPsubproblemSolver(problem);

														// DP rows are later matched by position: one row per
														// job per multiplier file. Both loops over this
														// folder must therefore visit the same files in the
														// same order; subfolders are no multiplier files.
														for (File multiplierFile : multipliersFolder.listFiles(File::isFile)) {
															parseMultipliers(multiplierFile, multipliers,
																	problem.getMachines());

															try {
																List<ExperimentManagerJobProtocol.SubProblemSolution> solList = helper
																		.updateAndSolve(multipliers);

																// The helper returns one solution per job, indexed
																// by job, null where a job's solve failed; that job
																// gets an error row, so the rows stay aligned.
																for (int i = 0; i < problem.getJobs(); i++) {
																	ExperimentManagerJobProtocol.SubProblemSolution sol = solList.get(i);
																	Bid bid = sol != null ? sol.getBid() : null;

																	if (bid != null) {
																		StringBuilder sb = new StringBuilder();
																		// The German locale uses "." for grouping and ","
																		// for decimals, e.g. 1234.5 becomes "1.234,5000";
																		// the VNS pass converts this back when it parses the
																		// DP cost.
																		Formatter formatter = new Formatter(sb,
																				Locale.GERMANY);
																		formatter.format("%1$,.4f",
																				sol.getBid().getPrice());
																		String costStr = formatter.toString();
																		formatter.close();

																		log.warn(";" + multiplierFile.getName() + ";"
																				+ sol.getBid().getJobID() + ";" + costStr
																				+ ";" + (sol.getDuration()));
																	} else {
																		log.error(
																				";Error during subproblem solving;");
																	}

																}
															} catch (Exception e) {
																log.error(e.getMessage());
															}
														}
													}

													// Switching after the DP pass closes out the DP CSV
													// before it is read, and sends the comparison rows
													// to a file named by the configured solver type.
													Logger log = switchLoggerFile(problemFile.getAbsolutePath(),
															configFile != null ? configFile.getName() : "",
															transpFile != null ? transpFile.getName() : "",
															algorithmType);

													// A run count of 0 is raised to 1 so the averages
													// below never divide by zero.
													int runs = pp.getPropertyInt(ITERATIONS_KEY);
													if (runs == 0)
														runs = 1;

													log.warn(";multiplier;job;DPcost;minVNScost;averageVNScost;maxVNScost;DPruntime;averageVNSruntime;deviation;VNS Config: "
															+ new SubproblemSolverConfig(config).getConfigString() + ";");

													// get data from pre-solved dynamic programming
													try {
														// The iterator advances one row per job per
														// multiplier file in the loop below, pairing each DP
														// row with the VNS results for the same job and
														// file.
														CsvReader reader = new CsvReader(dpPath, CsvReader.HEADER);
														Iterator<Row> iterator = reader.iterator();

														helper.configureVNSsubproblemSolver(problem);
														
														// get multipliers and calculate bid with VNS. Compare bids and
														// times
														for (File multiplierFile : multipliersFolder.listFiles(File::isFile)) {
															parseMultipliers(multiplierFile, multipliers,
																	problem.getMachines());

															// get runs solutions from VNS of same configuration and
															// multipliers
															List<List<ExperimentManagerJobProtocol.SubProblemSolution>> listOfSolLists = new ArrayList<List<ExperimentManagerJobProtocol.SubProblemSolution>>();

															// Every run solves with the same multipliers; list r
															// holds the per-job solutions of run r, read by job
															// index below.
															for (int r = 0; r < runs; r++) {
																List<ExperimentManagerJobProtocol.SubProblemSolution> solList = helper
																		.updateAndSolve(multipliers);
																listOfSolLists.add(solList);
															}

															// get min, average and max bid and average vns time
															for (int j = 0; j < problem.getJobs(); j++) {
																double max = Double.NEGATIVE_INFINITY;
																double min = Double.POSITIVE_INFINITY;
																double sumCosts = 0;
																long sumTime = 0;
																boolean allBidsValid = true;

																// get bids of solutions and calculate averages
																for (List<ExperimentManagerJobProtocol.SubProblemSolution> solList : listOfSolLists) {
																	ExperimentManagerJobProtocol.SubProblemSolution sol = solList.get(j);
																	Bid b = sol != null ? sol.getBid() : null;
																	// The first missing bid stops the scan for this job,
																	// leaving partial sums; these are not logged,
																	// because the job gets an error row.
																	if (b == null) { // no valid bid found
																		allBidsValid = false;
																		break;
																	}
																	double cost = sol.getBid().getPrice();
																	if (cost > max)
																		max = cost;
																	if (cost < min)
																		min = cost;
																	sumCosts += cost;
																	sumTime += sol.getDuration();
																}

																// Averages divide by the run count, e.g. costs 10,
																// 12 and 14 over 3 runs give 12; the time average
																// uses integer division.
																double avgCosts = sumCosts / runs;
																long avgTime = sumTime / runs;

																// A DP row is consumed even when a VNS bid is
																// missing, so later jobs stay paired with their own
																// rows.
																if (iterator.hasNext()) {
																	Row row = iterator.next();

																	// A job whose DP solve failed has an error row
																	// without cost and runtime.
																	if (allBidsValid && row.getSize() > 4) {

																		// costs from dynamic programming
																		String DPcostStr = row.get("cost");
																		// Undoes the German formatting: "1.234,5000" becomes
																		// "1234,5000" and then "1234.5000".
																		String DPcostStrPoint = DPcostStr.replace(".",
																				"");
																		DPcostStrPoint = DPcostStrPoint.replace(",",
																				".");
																		double DPcost = Double
																				.parseDouble(DPcostStrPoint);

																		// calculate fraction of VNS cost to DP cost
																		double diff = avgCosts - DPcost;
																		int jobWeight = problem.getJobWeights()[j];

																		double deviation;
																		// The deviation is relative to the DP cost; a DP
																		// cost of 0 uses 0.001 as the divisor, so a
																		// difference of 0.002 gives 2.
																		if (DPcost == 0) {
																			deviation = diff / 0.001;
																		} else {
																			deviation = diff / DPcost;
																		}

																		// string formatting for excel units1000sep and
																		// decsep
																		StringBuilder sb = new StringBuilder();
																		Formatter formatter = new Formatter(sb,
																				Locale.GERMANY);
																		formatter.format("%1$,.4f", min);
																		String minCostsStr = formatter.toString();
																		formatter.close();

																		sb = new StringBuilder();
																		formatter = new Formatter(sb, Locale.GERMANY);
																		formatter.format("%1$,.4f", avgCosts);
																		String avgCostsStr = formatter.toString();
																		formatter.close();

																		sb = new StringBuilder();
																		formatter = new Formatter(sb, Locale.GERMANY);
																		formatter.format("%1$,.4f", max);
																		String maxCostsStr = formatter.toString();
																		formatter.close();

																		sb = new StringBuilder();
																		formatter = new Formatter(sb, Locale.GERMANY);
																		formatter.format("%1$,.4f", deviation);
																		String percentStr = formatter.toString();
																		formatter.close();

																		// The DP cost is written as the stored string, and
																		// the job is identified by its index j rather than
																		// by the bid's job ID.
																		log.warn(";" + multiplierFile.getName() + ";" + j
																				+ ";" + DPcostStr + ";" + minCostsStr
																				+ ";" + avgCostsStr + ";" + maxCostsStr
																				+ ";" + row.get("runtime [ms]") + ";"
																				+ avgTime + ";" + percentStr + ";");
																	} else {
																		log.error(";Error during subproblem solving;");
																	}
																} else {
																	log.error(";Invalid number of lines in dp file;");
																}
															}
														}

													} catch (Exception e) {
														log.error(e.getMessage());
													}
												} else {
													// Without a multipliers folder this round only
													// prints a message; no logger is switched and no CSV
													// is written.
													System.err.printf("No multipliers folder found in "
															+ problemFile.getParent());
												}
											}
										}
										helper.shutdown();
									}

								}
							}
						}
				}
			}
		} catch (Exception e) {
			System.err.printf(
					e.getClass().getName() + " in ExperimentManagerSubProblems " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Resets the shared logback context, which drops all appenders, then stores the appender key
	 * and an output file name ("<problem>-SubProblem-<config>-<transport>-<type>.csv", with null
	 * names as empty) as context properties that logback.xml can use as variables. It reloads
	 * logback.xml from the classpath; a configuration error is only printed, and the logger for
	 * this class is returned either way.
	 */
	public static Logger switchLoggerFile(String problemFilePath, String configFileName, String transpFileName,
			String algorithmType) {

		LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();
		JoranConfigurator jc = new JoranConfigurator();
		jc.setContext(lc);
		lc.reset();
		lc.putProperty(CURRENT_LOGGER_KEY, EXPERIMENT_MANAGER_APPENDER_KEY);
		lc.putProperty(EXPERIMENT_MANAGER_FILE_KEY, problemFilePath + "-SubProblem-"
				+ (configFileName != null ? configFileName : "") + "-"
				+ (transpFileName != null ? transpFileName : "") + "-" + algorithmType + ".csv");

		try {
			URL logback = ExperimentManagerSubProblems.class.getClassLoader().getResource("logback.xml");
			jc.doConfigure(logback);
		} catch (JoranException e) {
			e.printStackTrace();
		}

		return LoggerFactory.getLogger(ExperimentManagerSubProblems.class);
	}

	/**
	 * Cuts the text from the last '.', so "a/b.properties" gives "a/b" and a name without a dot is
	 * returned unchanged; a dot only in a folder name, as in "d.v/file", cuts there and gives "d".
	 */
	public static String getBaseName(String fileName) {
		int index = fileName.lastIndexOf('.');
		if (index == -1) {
			return fileName;
		} else {
			return fileName.substring(0, index);
		}
	}

	/**
	 * Reads a multiplier CSV with a header row: each row's "timeslot" column picks the matrix
	 * column, and the values at column indexes 0 to machines-1 go to machines 0 to machines-1 in
	 * that slot. Slots that have no row are left as they were.
	 */
	public static void parseMultipliers(File multiplierFile, double[][] multipliers, int machines)
			throws FileNotFoundException {
		CsvReader reader = new CsvReader(multiplierFile, CsvReader.HEADER);
		int timeslot = -1; // invalid timeslot
		for (Row row : reader) {
			timeslot = row.getInteger("timeslot");
			for (int m = 0; m < machines; m++) {
				multipliers[m][timeslot] = row.getDouble(m);
			}
		}
	}
}
