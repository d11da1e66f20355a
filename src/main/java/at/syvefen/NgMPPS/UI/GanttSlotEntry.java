/*
 * Records which job operations occupy one timeslot of a machine's Gantt chart and on which drawing
 * line each appears. add keeps one entry per job and operation pair, and gives a new pair the
 * lowest free line at or above the requested line. printSlot turns the entries into text fragments
 * in insertion order.
 */
package at.syvefen.NgMPPS.UI;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * This class stores information about planned operations of jobs for a timeslot
 * The information is used to draw the gantt in the ActorGUI of a machine
 * 
 */

public class GanttSlotEntry {

	public GanttSlotEntry() {
	}

	public GanttSlotEntry(int Job, int Op, int PosInOp, int DurationOp) {
		this();
		add(Job, Op, PosInOp, DurationOp, -1);
	}

	int NrEntries = 0;

	class JobOpSlot {
		int Job;
		int Op;
		int Slot;
		int Duration;
		int DrawOnLine;
	}

	ArrayList<JobOpSlot> JobOPs = new ArrayList<JobOpSlot>();

	public int add(int myJob, int Operation, int positionInOp, int Duration,
			int drawOnLine) {
		JobOpSlot jo = null;
		for (int i = 0; i < JobOPs.size(); i++) {
			JobOpSlot exist = JobOPs.get(i);
			if (exist.Job == myJob && exist.Op == Operation)
				jo = exist;
		}
		if (jo == null) {
			jo = new JobOpSlot();
			jo.Job = myJob;
			jo.Op = Operation;
			jo.Slot = positionInOp;
			jo.Duration = Duration;
			// Search free line, starting at the requested one
			int rslt = Math.max(0, drawOnLine);
			boolean redo = true;
			while (redo) {
				redo = false;
				for (int i = 0; i < JobOPs.size(); i++) {
					JobOpSlot op = JobOPs.get(i);
					if (op.DrawOnLine == rslt) {
						rslt = op.DrawOnLine + 1;// search for next one
						redo = true;
					}
				}
			}
			jo.DrawOnLine = rslt;
			JobOPs.add(jo);
		}

		return jo.DrawOnLine;
	}

	public void clear() {

		this.JobOPs.clear();
	}

	public String[] printSlot() {
		LinkedList<String> output = new LinkedList<String>();

		for (int i = 0; i < JobOPs.size(); i++) {
			output.add(getJobOpString(i));
		}
		return output.toArray(new String[0]);
	}

	/**
	 * A first slot gives "[job,op]" when the duration is 1, otherwise "[job,op_". A last slot
	 * gives "]", and a middle slot gives "_". An index out of range gives a fixed placeholder.
	 */
	public String getJobOpString(int entry) {
		if (entry < 0 || entry >= JobOPs.size())
			return "XXXXX";
		if (JobOPs.get(entry).Slot == 0)
			if (JobOPs.get(entry).Duration == 1)
				return "[" + JobOPs.get(entry).Job + ","
						+ JobOPs.get(entry).Op + "]";
			else
				return "[" + JobOPs.get(entry).Job + ","
						+ JobOPs.get(entry).Op + "_";
		else if (JobOPs.get(entry).Slot == JobOPs.get(entry).Duration - 1)
			return "]";
		else
			return "_";

	}
}
