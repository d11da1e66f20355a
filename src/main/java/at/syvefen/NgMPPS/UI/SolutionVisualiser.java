/*
 * Contract for showing solver output: init loads a problem from a properties file, then status,
 * multipliers and machine assignments are pushed in.
 */
package at.syvefen.NgMPPS.UI;

import at.ngmpps.fjsstt.model.problem.FJSSTTproblem;

import java.io.File;

public interface SolutionVisualiser {

	public void showStatus(String status);
	public void showMultipliers(double[][] multipliersPerSlot);
	public String[][] showMachineAssignments(int[][] machAss, int[][] begTimes, int[][][] durationsJobOpMachine);
	public void clearMachineAssingments();

	public FJSSTTproblem init(File propertiesFile);



}
