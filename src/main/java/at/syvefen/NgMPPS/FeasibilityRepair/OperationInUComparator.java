package at.syvefen.NgMPPS.FeasibilityRepair;

import java.util.Comparator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OperationInUComparator implements Comparator<OperationInU> {

	static final Logger logger = LoggerFactory.getLogger(OperationInUComparator.class);

	/**
	 * Compares two operations in U. Operations of the same job are ordered by their operation index,
	 * otherwise by begin time and, for equal begin times, by descending priority.
	 * @param o1 operation
	 * @param o2 other operation
	 * @return a negative value if o1 comes before o2, 0 if they are equal, otherwise a positive value
	 */

	public int compare(OperationInU o1, OperationInU o2) {

		int comp1 = o1.Job - o2.Job;
		int comp2 = o1.Operation - o2.Operation;
		int comp3 = o1.Begin - o2.Begin;

		if (comp1 == 0) {
			// if the two operations belong to the same job (as the prio is the same for all
			// operations of one job)
			// and also if the job and the operation are the same, this makes it even more drastic
			int i = comp2 * comp3;
			// A negative product means the higher operation index begins earlier, so the job's
			// precedence is broken; this is only logged, not corrected.
			if (i < 0) {
				logger.warn("we have a problem with: " + o1.Job + ":" + o1.Operation + ":" + o1.Machine + ":" + o1.Begin
						+ " and " + o2.Job + ":" + o2.Operation + ":" + o2.Machine + ":" + o2.Begin);
			}
			// Within one job, the order always follows the operation index, whatever the begin
			// times.
			return comp2;
		} else {
			// here the priorities of the two operations might differ
			if (comp3 == 0) {
				// the two operations start at the same time, now we compare the priorities
				double comp4 = o2.Priority - o1.Priority;
				// Higher priority sorts first; equal begin and equal priority give 0 even when the
				// jobs differ.
				if (comp4 < 0)
					return -1;
				else if (comp4 == 0)
					return 0;
				else
					return 1;
			} else {
				// the two operations do not start at the same time and do not belong to the
				// same job
				return comp3;
			}
		}

	}

}
