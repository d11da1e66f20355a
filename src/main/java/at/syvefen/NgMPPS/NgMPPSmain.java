/*
 * Starts the solver application: command-line arguments pick a properties file and whether a Swing
 * window opens. Static methods give lazy access to one shared SolutionVisualiser, which every
 * entry path creates through getSolutionVisualiser(FJSSTTproblem). When a properties file is given
 * and the visualiser is a console one, solving starts on a background thread via ActorHelper.
 */
package at.syvefen.NgMPPS;

import at.ngmpps.fjsstt.model.problem.FJSSTTproblem;
import at.syvefen.NgMPPS.Actors.Messages.MainSolveProtocol;
import at.syvefen.NgMPPS.UI.ConsoleProblemVisualiser;
import at.syvefen.NgMPPS.UI.FJSSTTFrame;
import at.syvefen.NgMPPS.UI.SolutionVisualiser;

import java.io.File;

import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NgMPPSmain {

	public static Boolean startGUI = false;
	public static boolean createOutputFiles = false;
	public static SolutionVisualiser mSolutionVisualiser = null;
	public static String defaultPropertiesFile = "./resources/Experiments/wt3/WT3A.properties";

	static final Logger mLogger = LoggerFactory.getLogger(NgMPPSmain.class);

	public static void main(String[] args) {

		String configFile = null;
		if (args.length > 0) {

			// Arguments without a leading dash set the configuration file, so the last one wins;
			// "-gui" and "-nogui" are matched case-insensitively, and any other dash option is
			// ignored.
			for (int i = 0; i < args.length; i++) {
				if (!args[i].startsWith("-")) {
					configFile = args[i];
					mLogger.debug("got config file: " + configFile);
				} else {
					if (args[i].toLowerCase().equals("-gui")) {
						startGUI = true;
						mLogger.debug("start GUI (-gui option)");
					} else if (args[i].toLowerCase().equals("-nogui")) {
						startGUI = false;
						mLogger.debug("dont start GUI (-nogui option)");
					}
				}

			}
		}

		try {

			// With neither the GUI nor a file, the default properties file is loaded and solved;
			// with a file, that file; with only the GUI, just a status is shown.
			if (!startGUI && configFile == null) {
				getSolutionVisualiser(defaultPropertiesFile);
				getSolutionVisualiser().showStatus("Parsed Configuration: " + defaultPropertiesFile);
			} else if (configFile != null) {
				getSolutionVisualiser(configFile);
				getSolutionVisualiser().showStatus("Parsed Configuration: " + configFile);
			} else {
				getSolutionVisualiser().showStatus(" started ");
			}

		} catch (Exception e) {
			mLogger.error("startup failed: " + e.getClass().getName() + ": " + e.getLocalizedMessage());
		}

	}

	public static SolutionVisualiser getSolutionVisualiser() {
		return getSolutionVisualiser((String) null);
	}

	/**
	 * Unlike the string overload, solves synchronously on the caller's thread with the given
	 * iteration count and returns the result.
	 */
	public static MainSolveProtocol.SolutionReady solve(String propertiesFileWithConfig, int iterations) throws Exception {
		getSolutionVisualiser((FJSSTTproblem) null);
		FJSSTTproblem prob = mSolutionVisualiser.init(new File(propertiesFileWithConfig));
		return ActorHelper.solve(prob, prob.getConfigurations(), iterations, true, true);
	}

	public static void failMachineActor(int problemID, int machineID, int failTime){
		ActorHelper.failMachineActor(problemID, machineID, failTime);
	}

	public static SolutionVisualiser getSolutionVisualiser(final String propertiesFileWithConfig) {
		getSolutionVisualiser((FJSSTTproblem) null);
		if (propertiesFileWithConfig != null) {
			final FJSSTTproblem prob = mSolutionVisualiser.init(new File(propertiesFileWithConfig));
			if (mSolutionVisualiser instanceof ConsoleProblemVisualiser) {
				
				
				// Solving runs with 500 iterations on a separate thread so main can return; any
				// exception is only printed.
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							ActorHelper.solve(prob, prob.getConfigurations(), 500, false, true);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}).start();
				
			}
		}

		return mSolutionVisualiser;
	}

	/**
	 * The first call creates a console visualiser and, when startGUI is set, schedules the frame
	 * on the Swing event thread without storing it here. Later calls pass the problem to init only
	 * when the stored visualiser is an FJSSTTFrame and the problem is not null.
	 */
	public static SolutionVisualiser getSolutionVisualiser(FJSSTTproblem problem) {

		if (mSolutionVisualiser == null) {
			if (startGUI) {
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						FJSSTTFrame window = FJSSTTFrame.getInstance();
						window.setVisible(true);
					}
				});
			}
			mSolutionVisualiser = new ConsoleProblemVisualiser();
			mSolutionVisualiser.showStatus("initialised");

		} else {
			if (mSolutionVisualiser instanceof FJSSTTFrame && problem != null)
				((FJSSTTFrame) mSolutionVisualiser).init(problem);
		}

		return mSolutionVisualiser;
	}

}
