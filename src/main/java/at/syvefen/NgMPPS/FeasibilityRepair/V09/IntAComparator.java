/*
 * Orders int arrays by index 2 ascending, breaking ties by index 3 descending; ties need four
 * entries.
 */
package at.syvefen.NgMPPS.FeasibilityRepair.V09;

import java.util.Comparator;

public class IntAComparator implements Comparator<int []> {

	public int compare(int[] o1, int[] o2) {
		Integer comp = Integer.valueOf(o1[2]).compareTo(o2[2]);
		if (comp != 0) {
			return comp;
		} else {
			comp = Integer.valueOf(o1[3]).compareTo(o2[3]);
			return -comp;
		}
	}

}
