package at.syvefen.NgMPPS.UI;

import java.util.ArrayList;

/**
 * The class stores information about the cost profiles of machines provided to a FJSSTT Actor
 *
 */

public class MachineData {
	long lastUpdate = System.currentTimeMillis();
	Integer currentUpdate = new Integer(0); // Which nr should the next Machine have to recognize update changes
	ArrayList<ArrayList<Double>> multipliersPerTimeSlot = new ArrayList<ArrayList<Double>>();
	protected ArrayList<GanttSlotEntry> jobsPerTimeSlot = new ArrayList<GanttSlotEntry>();
	/**
	 * Static, so it is shared by all machines; it starts at 1 and only grows.
	 */
	static double maxMultiplier = 1;	// the smallest max-Value is 1
	int nrOfIterations = 0;

	public MachineData() {

	}
	public MachineData(int nrOfIterations) {
		this.nrOfIterations = nrOfIterations;

	}

	/**
	 * Each call appends one value to each timeslot covered by the array, adding timeslots as
	 * needed. Timeslots beyond the array's length get no value this call.
	 */
	public void appendMultipliers(double[] nextValuesPerTimeslot) {
		// check size
		for (int i = multipliersPerTimeSlot.size(); i < nextValuesPerTimeslot.length; i++) {
			multipliersPerTimeSlot.add(new ArrayList<Double>());
		}
		for (int i = 0; i < nextValuesPerTimeslot.length; i++) {
			multipliersPerTimeSlot.get(i).add(new Double(nextValuesPerTimeslot[i]));
			if (nextValuesPerTimeslot[i] > maxMultiplier)
				maxMultiplier = nextValuesPerTimeslot[i];
		}
	}

	public int getNrTimeslots() {
		return multipliersPerTimeSlot.size();
	}

	/**
	 * Reports the larger of the values stored in the first timeslot and the configured iteration
	 * count.
	 */
	public int getNrValuesPerTimeslot() {
		if (multipliersPerTimeSlot.size() > 0)
			return Math.max(multipliersPerTimeSlot.get(0).size(), nrOfIterations);
		else
			return Math.max(0, nrOfIterations);
	}

	public void setNrValuesPerTimeslot(int nrOfIterations) {
		this.nrOfIterations = nrOfIterations;
	}

	/**
	 * if a job is assigned to a resource, this function stores the jobId,
	 * operation id, position in this operation and the duration of the operation
	 * to allow drawing of following GANTT-Structures
	 * @param job
	 * @param operation
	 * @param begintime first timeslot of the operation
	 * @param duration number of timeslots of the operation
	 */
	public void assignOpToTimeSlots(int job, int operation, int begintime, int duration) {
		// Keeps the whole operation on one drawing line. The first slot takes the lowest free
		// line, and later slots ask for that line. If a later slot is pushed higher, the slots so
		// far ask again for that line, and where it is taken too, all of them try the next free
		// one. For example, with begintime 3, slot 3 gets line 0; if line 0 is taken in slot 4,
		// both slots move to 1 when line 1 is free in slot 3.
		int posAt0 = 1;
		for (int i = begintime; i < begintime + duration; i++) {
			while (this.jobsPerTimeSlot.size() <= i) {
				this.jobsPerTimeSlot.add(new GanttSlotEntry());
			}
			while (this.multipliersPerTimeSlot.size() <= i) {
				this.multipliersPerTimeSlot.add(new ArrayList<Double>());
			}
			if (i == begintime) {
				posAt0 = this.jobsPerTimeSlot.get(i).add(job, operation, i - begintime, duration, -1);
			} else {
				int pos = this.jobsPerTimeSlot.get(i).add(job, operation, i - begintime, duration, posAt0);
				if (pos > posAt0) {
					posAt0 = pos;
					for (int ii = begintime; ii <= i; ii++) {
						GanttSlotEntry entry = this.jobsPerTimeSlot.get(ii);
						entry.JobOPs.removeIf(op -> op.Job == job && op.Op == operation);
						int line = entry.add(job, operation, ii - begintime, duration, posAt0);
						if (line > posAt0) {
							posAt0 = line;
							ii = begintime - 1;
						}
					}

				}
			}
		}
	}

	/**
	 * Empties every slot but keeps the number of slots.
	 */
	public void clearOpToTimeSlots() {
		for (int i = 0; i < this.jobsPerTimeSlot.size(); i++) {
			if (this.jobsPerTimeSlot.get(i) != null)
				this.jobsPerTimeSlot.get(i).clear();
		}

	}

	public GanttSlotEntry getJobDescriptionForTimeSlot(int slot) {
		if (this.jobsPerTimeSlot.size() <= slot)
			return null;
		if (this.jobsPerTimeSlot.get(slot) == null)
			return null;
		return this.jobsPerTimeSlot.get(slot);
	}
}
