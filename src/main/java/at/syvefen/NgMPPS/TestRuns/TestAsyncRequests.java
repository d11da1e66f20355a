/*
 * Exercises the asynchronous solve API. A problem is parsed from files or strings, solving starts
 * on one background thread, and a second thread polls for the current solution while the solve
 * runs. Parsing must come first: each start method only logs an error while the ActorHelper field
 * is null, and the parse methods create it only after a problem was parsed. Both threads read the
 * shared problem field and look the problem up by its ID.
 */
package at.syvefen.NgMPPS.TestRuns;

import at.ngmpps.fjsstt.factory.ModelFactory;
import at.ngmpps.fjsstt.factory.ProblemParser;
import at.ngmpps.fjsstt.model.problem.FJSSTTproblem;
import at.syvefen.NgMPPS.ActorHelper;
import at.syvefen.NgMPPS.Actors.Messages.MainSolveProtocol;

import java.io.IOException;
import java.net.URISyntaxException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;


public class TestAsyncRequests {
	static final Logger logger = LoggerFactory.getLogger(TestAsyncRequests.class);

	protected ActorHelper ah;
	protected FJSSTTproblem problem;



	/**
	 * On a URISyntaxException or IOException the error is logged and ah is not assigned, so a
	 * following start call only logs an error unless an earlier parse had set it.
	 */
	public void parseFiles(String problemFilePath,
			String configFilePath,
			String transportFilePath){
		try {
			problem = ProblemParser.parseFiles(problemFilePath, configFilePath, transportFilePath);
			logger.info("problem set parsed (hash: {})",problem.getProblemId());
			ah = new ActorHelper();
		} catch (URISyntaxException e) {
			logger.error(e.getClass().getName() + ": " + e.getMessage());
		} catch (IOException e) {
			logger.error(e.getClass().getName() + ": " + e.getMessage());
		}
	}

	/**
	 * No exceptions are caught here, so a parsing failure propagates to the caller before ah is
	 * created.
	 */
	public void parseStrings(String contentProblem,
			String contentConfig,
			String contentTransport){
		problem = ProblemParser.parseStrings(contentProblem, contentConfig, contentTransport);
		logger.info("problem set parsed (hash: {})",problem.getProblemId());
		ah = new ActorHelper();
	}

	public static void main(String[] args) {

		TestAsyncRequests tar = new TestAsyncRequests();

		// using files:
		boolean WT3 = false;
		// WT3 is fixed false, so main takes the string branch. The file branch reads three WT3
		// files relative to the working directory.
		if(WT3){
			tar.parseFiles("./resources/Experiments/wt3/WT3.fjs",
					"./resources/Experiments/wt3/WT3B.properties",
					"./resources/Experiments/wt3/WT3B.transport");
			tar.startAsync();
			tar.getCurrSolutionAsync();
		} else {
			//using strings:
			tar.parseStrings(
					ModelFactory.createSrfgProblemSet().getFjs(),
					ModelFactory.createSrfgProblemSet().getProperties(),
					ModelFactory.createSrfgProblemSet().getTransport());
			// Both calls return right after starting their threads. Those threads are non-daemon,
			// so the JVM keeps running until the solve and all polls finish.
			tar.startAsync();
			tar.getCurrSolutionAsync();
		}
	}



	public void startAsync(){
		if(ah != null){
			Thread t1 = new Thread(new Runnable() {
				public void run()
				{
					// The solve call blocks this thread until a SolutionReady comes back. Any
					// exception is printed and logged, and the thread then ends.
					logger.warn("startAsync: solve start for Problem "+problem.getProblemId());
					try {
						//start the solving:
						MainSolveProtocol.SolutionReady sr = ActorHelper.solve(problem, problem.getConfigurations(), 500, true, true);
						logger.warn("startAsync: solve done for Problem "+sr.getProblemId());
					} catch (Exception e){
						e.printStackTrace();
						logger.error("startAsync: " + e.getClass().getName() + " : " + e.getLocalizedMessage());
					}

				}
			});
			t1.start();
		} else {
			logger.error("Not started ! ActorHelper == null");
		}
	}



	public void getCurrSolutionAsync(){
		// With a 10000 ms pause and six polls, polling spans at least a minute.
		long pause = 10000;
		if(ah != null){
			Thread t1 = new Thread(new Runnable() {
				public void run()
				{
					//poll the current solution 6 times, once per pause
					int counter = 0;
					int limit = 6;
					while(counter < limit){
						long time = System.currentTimeMillis();
						// Sleep is retried if it ends early with an exception, which is swallowed.
						// Each retry sleeps a full pause again, so one wait can exceed the pause.
						while((System.currentTimeMillis() - time) < pause){
							try{
								Thread.sleep(pause);
							}catch(Exception e){

							}

						}

						logger.warn("getCurrSolutionAsync: getCurrSolution P: " + problem.getProblemId());
						try{
							// The lookup is by problem ID and may return null while no solution
							// exists yet, which the branch below logs.
							MainSolveProtocol.SolutionReady sr = ActorHelper.getCurrentSolution(problem.getProblemId());
							if(sr != null){
								logger.warn("getCurrSolutionAsync: Solution minUB " + sr.getMinUpperBoundSolution()
								+ " maxLB " + sr.getMaxLowerBoundSolution());
							} else {
								logger.warn("Solution == null");
							}
							// A null file result is skipped without logging; otherwise only the
							// number of UI files is reported.
							MainSolveProtocol.SolutionReadyUI srui = ah.getCurrentSolutionFiles(problem.getProblemId());
							if(srui != null){
								logger.warn("getCurrSolutionAsync: SolutionFiles: #" + srui.getUiFiles().size());
							}
						}catch (Exception e){
							// A failing poll is logged and counted like a successful one, so the
							// loop still stops after six polls.
							logger.error("startAsync: " + e.getClass().getName() + " : " + e.getLocalizedMessage());
							e.printStackTrace();
						}
						counter ++;
					}
				}
			});
			t1.start();
		} else {
			logger.error("Not getting cur sol ! ActorHelper == null");
		}
	}
}
