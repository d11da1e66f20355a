package at.syvefen.NgMPPS.FeasibilityRepair.VNS;

import java.util.Comparator;

/**
 * Compares two task list elements.
 * Given two task list elements e1 & e2 <br/>
 * it returns a negative integer if e1 has a lower begin time than e2 <br/>
 * it returns zero if e1 and e2 have the same begin time <br/>
 * it returns a positive integer if e1 has a higher begin time than e2 <br/>
 *
 */
public class TaskListElementComparator implements Comparator<int []> {

	
	/**
	 * Orders by begin time (element 3) only. Arrays.sort on objects is stable, so rows with equal
	 * begin times keep their earlier order.
	 */
	public int compare(int[] e1, int[] e2) {
		int value = 0;
		if(e1[3] < e2[3]){
			value = -1;
		} else if(e1[3] > e2[3]){
			value = 1;
		}
		return value;
	}
}
