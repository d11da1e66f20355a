package at.syvefen.NgMPPS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import at.ngmpps.fjsstt.model.problem.FJSSTTproblem;
import at.syvefen.NgMPPS.Actors.Messages.MainSolveProtocol;
import at.syvefen.NgMPPS.UI.ConsoleProblemVisualiser;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Jobs 9 and 10: requests to a solve that is still running. */
public class RunningSolveTest {

	private FJSSTTproblem problem;

	@Before
	public void startLongRun() throws Exception {
		problem = new ConsoleProblemVisualiser().init(new File("resources/Experiments/wt3/WT3A.properties"));
		// returns with the first repaired schedule and keeps solving
		MainSolveProtocol.SolutionReady first = ActorHelper.solve(problem, problem.getConfigurations(), 1000000, false, true);
		assertFalse(first.isFinished());
		ActorErrors.errors.clear();
	}

	@After
	public void stopRun() {
		ActorHelper.shutdown(problem.getProblemId());
	}

	@Test
	public void pictureFilesOfEveryJobAndMachineActor() throws Exception {
		ActorHelper helper = new ActorHelper();
		helper.getCurrentSolutionFiles(problem.getProblemId());
		Set<String> files = new HashSet<String>();
		for (int i = 0; i < 50 && files.size() < problem.getJobs() + problem.getMachines(); i++) {
			Thread.sleep(100);
			files.addAll(helper.getCurrentSolutionFiles(problem.getProblemId()).getUiFiles());
		}
		assertEquals(problem.getJobs() + problem.getMachines(), files.size());
		// a pane writes its file again after 10 s; each actor's file is still listed once
		Thread.sleep(10500);
		helper.getCurrentSolutionFiles(problem.getProblemId());
		Thread.sleep(1000);
		assertEquals(files.size(), helper.getCurrentSolutionFiles(problem.getProblemId()).getUiFiles().size());
		for (String f : files) {
			byte[] png = Files.readAllBytes(new File(f).toPath());
			assertEquals("PNG", new String(png, 1, 3, "US-ASCII"));
		}
	}

	@Test
	public void failedMachineIsDroppedAndAffectedJobsReschedule() throws Exception {
		// machine 0 is never an operation's only alternative; at time 0 it hits every operation on it
		Thread.sleep(300);
		NgMPPSmain.failMachineActor(problem.getProblemId(), 0, 0);
		Thread.sleep(2000);
		for (int j = 0; j < problem.getJobs(); j++)
			for (int o = 0; o < problem.getOperations()[j]; o++)
				assertFalse(problem.getAltMachines(j, o).contains(0));
		assertTrue("actor errors: " + ActorErrors.errors, ActorErrors.errors.isEmpty());
		assertFalse(ActorHelper.getCurrentSolution(problem.getProblemId()).isFinished());
	}
}
