/*
 * Orders double arrays by index 2 ascending, breaking ties by index 3 descending; ties need four
 * entries.
 */
package at.syvefen.NgMPPS.FeasibilityRepair.V09;

import java.util.Comparator;

public class DoubleAComparator implements Comparator<double []> {

	public int compare(double[] o1, double[] o2) {
		Integer comp = Double.valueOf(o1[2]).compareTo(o2[2]);
		if (comp != 0) {
			return comp;
		} else {
			comp = Double.valueOf(o1[3]).compareTo(o2[3]);
			return -comp;
		}
	}

}
