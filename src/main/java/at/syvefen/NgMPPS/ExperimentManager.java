/*
 * Runs batch experiments by walking a folder tree, pairing each problem file with each of its
 * configuration files, and expanding each configuration into property variants through
 * PropertyValueListHandler. Each variant is solved one or more times through ActorHelper.solve.
 * Per-run bounds and runtimes, plus a summary line, are written through a logback configuration
 * rebuilt for each variant, so each variant gets its own CSV file name. A "both" search type makes
 * the configuration loop run twice: the first pass uses the surrogate search and the second the
 * simple one. The actor system is shut down after every configuration file.
 */
package at.syvefen.NgMPPS;

import at.ngmpps.fjsstt.factory.ProblemParser;
import at.ngmpps.fjsstt.model.problem.FJSSTTproblem;
import at.syvefen.NgMPPS.Actors.Messages.MainSolveProtocol;
import at.syvefen.NgMPPS.DualProblem.SubgradientSearch;
import at.syvefen.NgMPPS.DualProblem.SurrogateSubgradientSearch;
import at.syvefen.NgMPPS.UI.ConsoleProblemVisualiser;
import at.syvefen.NgMPPS.Util.PropertyValueListHandler;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.core.joran.spi.JoranException;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExperimentManager {
	
	/**
	 * The trailing slash is cut off to build the sibling folder name, so
	 * "./resources/Experiments/" gives "./resources/ExperimentsLocal".
	 */
	public static String EXP_START_FOLDER = "./resources/Experiments/";
	public static String EXPERIMENTS_PROPERTIES = "Experiments.properties";
	public static String EXPERIMENT_MANAGER_FILE_KEY = "EXPERIMENT_MANAGER_FILE";
	public static String CURRENT_LOGGER_KEY = "CURRENT_LOGGER";
	public static String EXPERIMENT_MANAGER_APPENDER_KEY = "EXPERIMENT_MANAGER_APPENDER";
	public static String ITERATIONS_KEY = "ExperimentManager.Iterations";
	/**
	 * Loaded from Experiments.properties in the start folder and left empty if that file is
	 * missing; it supplies the iteration count passed to every solve call.
	 */
	public static Properties ExperienceConfiguration;
	
	/**
	 * List all files in Experiment folder and execute them step by step
	 */
	public static void main( String[ ] args ) throws Throwable {
		//Daten vom letzten Run
		double minLB = Double.MAX_VALUE;
		// These accumulate over the runs of one property variant and are reset after its summary
		// line is logged.
		double maxLB = -Double.MAX_VALUE;
		double minUB = Double.MAX_VALUE;
		double maxUB = -Double.MAX_VALUE;
		double meanUB = 0d;
		int meanRuntime = 0;

		// The cast holds only when logback is the SLF4J binding; otherwise it throws
		// ClassCastException.
		LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();
		JoranConfigurator jc = new JoranConfigurator();
		jc.setContext(lc);
		
		// Start the experiments from the "Local" folder if there is one
		if( ( new File( EXP_START_FOLDER.substring(0, EXP_START_FOLDER.length() - 1 ) + "Local" ) ).exists() )
			EXP_START_FOLDER = EXP_START_FOLDER.substring(0, EXP_START_FOLDER.length() - 1 ) + "Local";

		// Parse arguments
		boolean gui = false;
		// The local-folder choice above is made first, so a folder argument overrides it. If
		// several non-option arguments are given, the last one wins, and unknown dash options are
		// ignored.
		if ( args.length > 0 ){
			for( int i = 0 ; i < args.length ; i++ ){
				if( !args[i].startsWith("-") ) {
					//A non-option argument is the location of the folder
					EXP_START_FOLDER = args[i];
					// Replace Windows-specific backslash with forward slash which is platform-independent
					EXP_START_FOLDER = EXP_START_FOLDER.replace( "\\", "/" );
				}
				else if ( args[i].equals("-gui") )
					gui = true;
			}
		}
		if ( gui )
			NgMPPSmain.startGUI = true;
		else
			NgMPPSmain.startGUI = false;
			
		// Disable ConsoleProblemVisualiser in favour of using data files
		ConsoleProblemVisualiser.printoutStatus = false;
		
		// Only generate central data file for experiment statistics
		NgMPPSmain.createOutputFiles = false;

		try {
			ExperienceConfiguration = new Properties();
			// A missing properties file is ignored, but other IOExceptions reach the outer catch,
			// which prints them and ends main.
			try ( FileReader propReader = new FileReader( EXP_START_FOLDER + "/" + EXPERIMENTS_PROPERTIES ) ) {
				ExperienceConfiguration.load( propReader );
			} catch (FileNotFoundException e) {

			}

			if( !new File( EXP_START_FOLDER ).isDirectory() ){
				System.out.println( "INVALID EXP FOLDER: " + EXP_START_FOLDER );
				return;
			}
			//Liste all subfolder
			for( File subfilefolder : ( new File( EXP_START_FOLDER ) ).listFiles() ) {
				// Plain files directly in the start folder leave this null and are skipped at the
				// null check below. Only each top-level directory and its direct subdirectories
				// are searched, and the parent folder is appended last, so it is processed after
				// its children.
				File[] subfolders = null;
				if( subfilefolder.isDirectory() ){
					//get all subfolder of this folder
					subfolders = subfilefolder.listFiles(new FileFilter() {
						@Override
						public boolean accept(File pathname) {
							return pathname.isDirectory();
						}
					});
					//if the subfolders cannot be listed, use the folder itself
					if(subfolders == null){
						subfolders = new File[]{subfilefolder};
					}else{
						//add also the subfilefolder to the subfiles
						File[] subf2 = Arrays.copyOf(subfolders, subfolders.length + 1);
						subf2[subf2.length - 1] = subfilefolder;
						subfolders = subf2;
					}
				}
				if(subfolders != null){
					for(File folder : subfolders){
						if(folder.isDirectory()){
							List<File> problemFiles = ProblemParser.findProblemFiles(folder);
							for(File problemFile : problemFiles){
								if(problemFile != null && problemFile.canRead()){
									ProblemParser pp = new ProblemParser();
									pp.parseProblemFileOnly(problemFile);
									
									List<File> propertiesFiles = ProblemParser.findConfigurationFiles(problemFile);
									for(File configFile : propertiesFiles){
										// The "both" case works like this: pass one sees 2 (even)
										// and runs the surrogate search, then --executed gives 1
										// (odd) and pass two runs the simple search, then 0 ends
										// the loop. Any other type sets this to 1 inside the loop,
										// so it gets a single pass. If the handler yields no
										// variants, the value stays 2 and the configuration is
										// parsed twice.
										int executed = 2; //number of passes left; "both" needs two
									do{
										//Parsing Data From Experiment
										Properties config = pp.parseConfigurationFile(configFile);
										// This may be null; the file name and status text then
										// just leave out the transport part.
										File transpFile = pp.parseTransportTimes();
	
										PropertyValueListHandler pvlh = new PropertyValueListHandler(config);
										while( pvlh.hasMoreElements() ){

											//nextProperties
											config = pvlh.nextElement();
											//Parsing Problems
											FJSSTTproblem problem = pp.getProblem();		
											problem.setTimeSlots( pp.getPropertyInt( "SubgradientSearch.NrTimeSlots" ) );
	
											//Algorithmtype
											String algorithmType = pp.getPropertyString( SubgradientSearch.SEARCH_TYPE_KEY ).toLowerCase();
											// The suffix only labels the output file and logs. For
											// example, "both" becomes
											// "both-SurrogateSubgradientSearch" in the first pass.
											// The real search type is set per run on the cloned
											// configuration.
											if( algorithmType.contains( "both" ) ){
												if( executed % 2 == 0 )
													algorithmType = algorithmType + "-SurrogateSubgradientSearch";
												else
													algorithmType = algorithmType + "-SimpleSubgradientSearch";
											}
											
											// Start creating output data
											lc.reset();
											// These properties are set after reset, because reset
											// clears the context, and before doConfigure, so the
											// configuration read from logback.xml can use the
											// output file name.
											lc.putProperty( CURRENT_LOGGER_KEY, EXPERIMENT_MANAGER_APPENDER_KEY );
											lc.putProperty( EXPERIMENT_MANAGER_FILE_KEY, problemFile.getAbsolutePath() + "-" + configFile.getName() + "-" + ( transpFile != null ? transpFile.getName() : "" ) + "-" + algorithmType + ".csv" );
											try {
												URL logback = ExperimentManager.class.getClassLoader().getResource("logback.xml");
												jc.doConfigure( logback );
											} catch ( JoranException e ) {
												e.printStackTrace();
											}
		
											// The logger is fetched after reconfiguring, so it
											// writes to this variant's file. Problem and
											// configuration paths are logged at error level.
											final Logger log = LoggerFactory.getLogger(ExperimentManager.class);
											log.error("using Problem: " + problemFile);
											log.error("using Configuration: " + configFile);
											NgMPPSmain.getSolutionVisualiser().showStatus("Parsed Problem & Properties: " + problemFile + " " + configFile + ( transpFile != null ? " Transport: " + transpFile.getName() : "" ) );
											log.warn("SubgradientSearch Type: " + algorithmType);
											log.warn("Configuration to be executed");
											log.warn(config.toString());
	
											// This only warns; the configuration is not changed
											// here.
											if ( ( algorithmType.contains( "both" )|| algorithmType.contains( "simplesubgradientsearch" ) ) 
													&& pp.getPropertyString( "SubproblemSolver.type" ).toLowerCase().contains( "variableneighbourhoodsearch" ) ) {
												log.warn("Not possible to use VariableNeighbourhoodSearch for SimpleSurrogateSearch: Using DP");
												NgMPPSmain.getSolutionVisualiser().showStatus("Not possible to use VariableNeighbourhoodSearch for SimpleSurrogateSearch: Using DP");
											}
												
											//number of runs with the same properties
											int runs = pp.getPropertyInt(SurrogateSubgradientSearch.NR_RUNS_KEY);
											// A run count of 0 is treated as one run.
											if(runs == 0)
												runs = 1;
	
											log.warn(";logInfo;Run#;Max Lower Bound;Min Upper Bound;Duration [ms];");
											int succeededRuns = 0;
											for(int i = 0; i < runs; i++){
												// Each run gets a clone, so the per-run search type
												// override never reaches the shared variant
												// configuration.
												Properties cloneConfig = (Properties) config.clone();

												//if algorithm type is both, we have to run one with SUR and one with Simple.
												if( algorithmType.contains( "both" ) ) {
													if( executed % 2 == 0 ){
														System.out.println("START SUR");
														cloneConfig.setProperty( SubgradientSearch.SEARCH_TYPE_KEY, SubgradientSearch.SEARCH_TYPE_SURROGATE_SUBGRADIENT_SEARCH );
														NgMPPSmain.getSolutionVisualiser().showStatus( "Both Algorithms: SurrogateSubgradientSearch: " + new Date() );
													}
													else{
														System.out.println("START SIMPLE");
														cloneConfig.setProperty( SubgradientSearch.SEARCH_TYPE_KEY, SubgradientSearch.SEARCH_TYPE_SIMPLE_SUBGRADIENT_SEARCH );
														NgMPPSmain.getSolutionVisualiser().showStatus( "Both Algorithms: SimpleSubgradientSearch: " + new Date() );
														// Setting runs to 1 inside the loop stops the for
														// loop after this first iteration, so the simple
														// search runs once per pass.
														runs = 1;
													}
												} else {
													//make sure, that "both" is not proceeded 
													executed = 1;
													if( algorithmType.contains( "simplesubgradientsearch" ) ){
														System.out.println("START SIMPLE");
														NgMPPSmain.getSolutionVisualiser().showStatus( "SimpleSubgradientSearch: " + new Date() );
														runs = 1;
													} else {
														System.out.println("START SUR");
														NgMPPSmain.getSolutionVisualiser().showStatus( "SurrogateSubgradientSearch: " + new Date() );
													}
												}
	
												// This reuses a running system and creates a new one
												// only after the shutdown at the end of the previous
												// configuration file.
												ActorHelper.startActorSystem();
												double currentLB, currentUB, currentRuntime;
												
												long now = System.currentTimeMillis();
												try{
													// waitForEndResult is true and keeprunning is false,
													// so a finished solution removes and stops its main
													// actor and is cached in ActorHelper. Any exception,
													// including the ask timeout, is caught below, and
													// that run is not counted.
													MainSolveProtocol.SolutionReady sol = ActorHelper.solve(problem, cloneConfig, ProblemParser.getPropertyInt(ExperienceConfiguration, ITERATIONS_KEY), true, false);
													currentLB = sol.getMaxLowerBoundSolution().getObjectiveValue();
													currentUB = sol.getMinUpperBoundSolution().getObjectiveValue();
													currentRuntime = System.currentTimeMillis() - now;
	
													//Store Results: 
													log.warn(";" + problemFile.getName() + "-" + configFile.getName() + "-" + ( transpFile != null ? transpFile.getName() : "" ) + "-" + algorithmType + ";" + i + ";" + currentLB + ";" + currentUB + ";" +currentRuntime + ";");
													// Every successful run feeds the summary figures.
													if(currentLB < minLB)
														minLB = currentLB;
													if(currentLB > maxLB)
														maxLB = currentLB;
													if(currentUB < minUB)
														minUB = currentUB;
													if(currentUB > maxUB)
														maxUB = currentUB;
													meanUB += currentUB;
													meanRuntime += currentRuntime;
													succeededRuns++;
												}
												catch(Exception e){
													e.printStackTrace();
													log.error(e.getMessage());
													log.error("run: " + i + "/" + runs);
												}
											}
											// Divides by the runs that added to the sums: with 3
											// runs, one failing and UBs of 10 and 20, meanUB is
											// 30 / 2 = 15. The runtime quotient is truncated.
											meanUB /= Math.max( succeededRuns, 1 );
											meanRuntime /= Math.max( succeededRuns, 1 );
	
											//write summary
											log.warn(";max UB;mean UB;min UB;min LB;max LB;mean runtime");
											// If no run succeeded, the min columns print
											// Double.MAX_VALUE, the max columns print
											// -Double.MAX_VALUE, and both means print 0.
											log.warn(";" + maxUB + ";" + meanUB + ";" + minUB + ";" + minLB + ";" + maxLB + ";" + meanRuntime);
	
											minLB = Double.MAX_VALUE;
											maxLB = -Double.MAX_VALUE;
											minUB = Double.MAX_VALUE;
											maxUB = -Double.MAX_VALUE;
											meanUB = 0d;
											meanRuntime = 0;
											
											//After Gargbage Collection: release Memory
											Runtime.getRuntime().gc();
													
											log.warn(";Execution of one Experiment done; Free Memory: " + Runtime.getRuntime().freeMemory() + "; Total Memory: " + Runtime.getRuntime().totalMemory());
										}//propertiesviaList
										}while(--executed > 0);
	
										// Shutdown clears ActorHelper's main-actor map. solve
										// creates a new main actor only when the problem id is
										// absent from that map, so the same problem can be solved
										// again with the next configuration file.
										ActorHelper.shutdownAgentSystem();
									}//configfiles
								}//problem
							}//problemFile
						}//folder
					}//filefolder
				}//EXP_START_FOLDER
			}
		} catch ( IOException e ) {
			// An IOException from listing or reading aborts the whole remaining experiment walk,
			// not just one file.
			e.printStackTrace();
		} catch ( URISyntaxException e1 ) {
			e1.printStackTrace();
		}
	}

}
