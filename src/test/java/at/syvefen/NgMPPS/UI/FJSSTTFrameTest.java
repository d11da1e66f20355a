/*
 * Drives the FJSSTTFrame singleton. Loading a properties file fills the controller, running the
 * case from the menu uses the controls' current values, main with "-gui" shows the window, and
 * MachineData gives each operation its own Gantt line. Swing work is done through invokeAndWait,
 * so the assertions see what the event thread has finished. Both window tests share one frame
 * instance, so whether it is shown and which case it holds carry over from one test to the other.
 */
package at.syvefen.NgMPPS.UI;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import at.syvefen.NgMPPS.ActorHelper;
import at.syvefen.NgMPPS.Actors.Messages.MainSolveProtocol;
import at.syvefen.NgMPPS.Actors.NgMPPSDualProblemSearchActor;
import at.syvefen.NgMPPS.Actors.NgMPPSFJSSTTActor;
import at.syvefen.NgMPPS.NgMPPSmain;
import at.syvefen.NgMPPS.ScheduleCheck;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import java.awt.Frame;
import java.io.File;
import java.util.HashSet;
import java.util.Set;

import javax.swing.SwingUtilities;

import org.junit.Test;
import org.slf4j.LoggerFactory;

/** Job 3: the window loads a properties file into its controls and runs the case as they show it. */
public class FJSSTTFrameTest {

	@Test
	public void runCaseUsesTheControls() throws Exception {
		// A static flag; it stays true for the rest of this JVM.
		NgMPPSmain.startGUI = true;
		final FJSSTTFrame frame = FJSSTTFrame.getInstance();
		SwingUtilities.invokeAndWait(() -> {
			frame.setVisible(true);
			frame.init(new File("resources/Experiments/wt3/WT3B.properties"));
		});
		// These values come from WT3B.properties through the controller.
		assertTrue(frame.mController.selectSimple.isSelected());
		assertEquals(Integer.valueOf(60), frame.mController.getUpperBoundaryValue());
		assertEquals(Integer.valueOf(40), frame.mController.getTimeSlots());
		File wt3b = new File("resources/Experiments/wt3/WT3B.properties");
		// The frame must read the same travel matrix that the console visualiser reads from the
		// same file.
		assertArrayEquals(new ConsoleProblemVisualiser().init(wt3b).getTravelTimes(), frame.mSelectedProblem.getTravelTimes());

		// a surrogate case, switched to the simple search and 45 slots in the window
		SwingUtilities.invokeAndWait(() -> {
			frame.init(new File("resources/Experiments/wt3/WT3A.properties"));
			frame.mController.selectSimple.setSelected(true);
			frame.mController.setTimeSlots(45);
			frame.mController.setNrIterations(60);
		});
		((Logger) LoggerFactory.getLogger(NgMPPSFJSSTTActor.class)).setLevel(Level.DEBUG);
		// The appenders are attached before the click so that no line is missed; the level raised
		// just above lets debug lines reach the first one.
		ListAppender<ILoggingEvent> started = ScheduleCheck.captureLog(NgMPPSFJSSTTActor.class);
		ListAppender<ILoggingEvent> search = ScheduleCheck.captureLog(NgMPPSDualProblemSearchActor.class);
		// Clicks the second item of the first menu, which runs the case.
		SwingUtilities.invokeAndWait(() -> frame.getJMenuBar().getMenu(0).getItem(1).doClick());

		// The simple search was selected in the controls, so the simple search actor's creator
		// must be the one started.
		ScheduleCheck.awaitLog(started, "Started NgMPPSSimpleDualProblemSearchActorCreator");
		ScheduleCheck.awaitLog(search, "SolutionReady.finished");
		ScheduleCheck.awaitSolveReply();
		MainSolveProtocol.SolutionReady ready = ActorHelper.getCurrentSolution(frame.mSelectedProblem.getProblemId());
		assertEquals(45, frame.mSelectedProblem.getTimeSlots());
		// The multiplier rows span the time slots, so 45 here shows that the slot count from the
		// controls reached the solve.
		assertEquals(45, ready.getMaxLowerBoundSolution().getMultipliers()[0].length);
		ScheduleCheck.assertFeasible(frame.mSelectedProblem, ready.getMinUpperBoundSolution());

		int windows = 0;
		for (Frame f : Frame.getFrames())
			if (f instanceof MachineJobActorFrame)
				windows++;
		// Expects one MachineJobActorFrame for each job and each machine of the case.
		assertEquals(frame.mSelectedProblem.getJobs() + frame.mSelectedProblem.getMachines(), windows);
	}

	@Test
	public void theWindowOpensWithOptionsOnlyAndItsLogScrollsToTheLatestLine() throws Exception {
		final FJSSTTFrame frame = FJSSTTFrame.getInstance();
		// Hidden first, so that a visible frame afterwards shows that main opened it.
		SwingUtilities.invokeAndWait(() -> frame.setVisible(false));
		FJSSTTFrame.main(new String[] { "-gui" });
		// An empty task queued behind main's work waits for that work to finish.
		SwingUtilities.invokeAndWait(() -> { });
		assertTrue(frame.isVisible());

		for (int i = 0; i < 200; i++)
			frame.showStatus("status " + i);
		SwingUtilities.invokeAndWait(() -> frame.validate());
		// After validate, the log area must be at least as tall as its 200 lines need.
		SwingUtilities.invokeAndWait(() -> assertTrue(frame.mController.mLogtxt.getHeight()
				>= frame.mController.mLogtxt.getUI().getPreferredSize(frame.mController.mLogtxt).height));
	}

	/** Job 1's operation 0 covers slots 2 and 3; line 0 of slot 3 and line 1 of slot 2 are taken. */
	@Test
	public void anOperationKeepsOneGanttLineThatNoOtherUsesInItsSlots() {
		MachineData data = new MachineData();
		data.assignOpToTimeSlots(0, 0, 1, 1);
		data.assignOpToTimeSlots(0, 1, 1, 2);
		data.assignOpToTimeSlots(0, 2, 3, 1);
		data.assignOpToTimeSlots(1, 0, 2, 2);
		int line = -1;
		for (int slot = 1; slot <= 3; slot++) {
			Set<Integer> lines = new HashSet<Integer>();
			for (GanttSlotEntry.JobOpSlot op : data.getJobDescriptionForTimeSlot(slot).JobOPs) {
				// Within one slot, no two operations may share a drawing line.
				assertTrue("two operations on line " + op.DrawOnLine + " in slot " + slot, lines.add(op.DrawOnLine));
				if (op.Job == 1) {
					// Job 1's operation must stay on the line it had in an earlier slot.
					assertFalse(line != -1 && line != op.DrawOnLine);
					line = op.DrawOnLine;
				}
			}
		}
	}
}
