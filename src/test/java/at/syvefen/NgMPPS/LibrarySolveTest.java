package at.syvefen.NgMPPS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import at.ngmpps.fjsstt.model.problem.FJSSTTproblem;
import at.syvefen.NgMPPS.Actors.Messages.MainSolveProtocol;
import at.syvefen.NgMPPS.UI.ConsoleProblemVisualiser;

import java.io.File;

import org.junit.Test;

/** Job 8: solving as a library call, then the registry's view of the finished run. */
public class LibrarySolveTest {

	@Test
	public void solveReturnsFinishedBoundsAndRegistryHandsThemOn() throws Exception {
		String file = "resources/Experiments/wt3/WT3A.properties";
		MainSolveProtocol.SolutionReady ready = NgMPPSmain.solve(file, 100);
		ScheduleCheck.assertFiniteBounds(ready);
		FJSSTTproblem problem = new ConsoleProblemVisualiser().init(new File(file));
		assertEquals(problem.getProblemId(), ready.getProblemId());
		ScheduleCheck.assertFeasible(problem, ready.getMinUpperBoundSolution());

		// the run stays registered until a request sees it finished; then it moves to the finished ones
		ActorHelper helper = new ActorHelper();
		assertEquals(1, helper.getRunningSolutions().size());
		assertTrue(ActorHelper.getCurrentSolution(problem.getProblemId()).isFinished());
		assertEquals(0, helper.getRunningSolutions().size());
		assertEquals(1, helper.getFinishedSolutions().size());
		assertNull(helper.getCurrentSolutionFiles(problem.getProblemId()));
		ActorHelper.shutdown(problem.getProblemId());
	}
}
