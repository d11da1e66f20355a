package at.ngmpps.fjsstt.model.problem.subproblem;

import java.util.ArrayList;
import java.util.List;

/**
 * A job's schedule as it bids for machine time: its price, the machine and begin time of each
 * operation, and the {machine, slot} pairs it occupies, which whoever makes the bid adds.
 */
public class Bid {

	private final int jobID;
	private double price;
	private final int[] machineAssignments;
	private final int[] beginTimes;
	private final List<int[]> occupiedTimeSlots = new ArrayList<int[]>();

	public Bid(int jobID, double price, int[] machineAssignments, int[] beginTimes) {
		this.jobID = jobID;
		this.price = price;
		this.machineAssignments = machineAssignments.clone();
		this.beginTimes = beginTimes.clone();
	}

	public int getJobID() {
		return jobID;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public int[] getMachineAssignments() {
		return machineAssignments;
	}

	public int[] getBeginTimes() {
		return beginTimes;
	}

	public List<int[]> getOccupiedTimeSlots() {
		return occupiedTimeSlots;
	}
}
