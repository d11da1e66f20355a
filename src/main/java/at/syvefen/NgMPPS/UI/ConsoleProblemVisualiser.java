/*
 * Serves as the console SolutionVisualiser. Status text is written to the debug log, but only
 * while the static printoutStatus flag is set. A problem is loaded by parsing its configuration
 * first and its transport times second. Each multiplier row is logged as fixed-width text. Machine
 * assignments become a machine-by-timeslot grid of "(job,op)" cells that flags overlapping
 * operations. showMachineAssignments hands its finished grid to showStatus, so the grid text only
 * appears when printoutStatus is on.
 */
package at.syvefen.NgMPPS.UI;

import at.ngmpps.fjsstt.factory.ProblemParser;
import at.ngmpps.fjsstt.model.problem.FJSSTTproblem;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConsoleProblemVisualiser implements SolutionVisualiser {
	
	static final Logger mLogger = LoggerFactory.getLogger(ConsoleProblemVisualiser.class);

	/**
	 * This flag is static, so it is shared by every instance, including the one FJSSTTFrame sends
	 * its status through. While it is false, status messages are dropped.
	 */
	public static boolean printoutStatus = false;
	
	/* (non-Javadoc)
	 * @see at.syvefen.NgMPPS.UI.SolutionVisualiser#showStatus(java.lang.String)
	 */
	@Override
	public void showStatus(String status) {
		if(printoutStatus)
		{
			mLogger.debug(status);
		}
	}

	
	
	/* (non-Javadoc)
	 * @see at.syvefen.NgMPPS.UI.SolutionVisualiser#init(java.io.File)
	 */
	@Override
	public FJSSTTproblem init(File propertiesFile) {
		try {
			// The configuration is parsed before the transport times. On an IOException the error
			// is reported and the stack trace printed, and the method returns null rather than a
			// partial problem.
			ProblemParser parse = new ProblemParser();
			parse.parseConfigProblem(propertiesFile);
			parse.parseTransportTimes();
			return parse.getProblem();
		} catch (IOException e) {
			showStatus(e.getClass().getCanonicalName());
			showStatus(e.getLocalizedMessage());
			e.printStackTrace();
		}
		return null;
	}


	
	/* (non-Javadoc)
	 * @see at.syvefen.NgMPPS.UI.SolutionVisualiser#showMultipliers(double[][])
	 */
	@Override
	public void showMultipliers(double[][] multipliers) {
		// nice to have is a matix plotter
 	  
		StringBuffer sb = new StringBuffer();
		for(double[] marray : multipliers){
			// The buffer is reused across rows, so it is cleared here to log each row on its own
			// line.
			sb.delete(0, sb.length());
			for(double m : marray){
				// get double to string
		  	    String doublestring= Double.toString(m);
		  	    // Every value takes exactly 15 characters: longer strings are cut to their first
		  	    // 15, shorter ones are padded with spaces. For example, "0.1" is followed by 12
		  	    // spaces.
		  	    if(doublestring.length()>14)	{
		  	      sb.append( doublestring.substring(0,15) );
		  	    }
		  	    else	{
		  	      sb.append(doublestring);
		  	    }
		  	    for( int i= doublestring.length(); i<15; i++ )	{
		  	      sb.append(' ');
		  	    }
			}
			mLogger.debug( sb.toString() );
		}
	}
	
	/* (non-Javadoc)
	 * @see at.syvefen.NgMPPS.UI.SolutionVisualiser#showMachineAssignments(int[][], int[][], int[][][])
	 */
	@Override
	public String[][] showMachineAssignments(int[][] machAss, int[][] begTimes, int[][][] durationsJobOpMachine) {
		// get num of machines
		int maxMachines=0;
		for(int i=0; i<machAss.length; i++)	{
			for(int j=0; j<machAss[i].length; j++)	{
				// The row count is the highest machine index plus one. For example, indices 0 and
				// 2 give 3 rows, and row 1 stays empty.
				maxMachines =( machAss[i][j]+1 > maxMachines )? machAss[i][j]+1 :maxMachines;
			}
		}

		String[][] schedule = new String[maxMachines][];
		// Cells are compared with this exact instance by reference further down. That works
		// because every free cell is filled with this same object.
		String empty="    x    ";
		// get num of timeslots
		int maxTimeslots=0;
		
		for(int i=0; i< machAss.length && i < durationsJobOpMachine.length; i++) {
		  int maxSearch = Math.min( machAss[i].length, durationsJobOpMachine[i].length );
		  for( int j=0; j<maxSearch; j++ ) {
      // The column count is the latest end time over all operations, using the duration on the
      // assigned machine. For example, a start of 4 and a duration of 3 give 7 slots (0 to 6).
      maxTimeslots = Math.max( begTimes[i][j]+durationsJobOpMachine[i][j][machAss[i][j]], maxTimeslots);			
		  }			
		}

		for(int i=0; i<maxMachines; i++)	{
			schedule[i] = new String[maxTimeslots];
			for(int j=0; j<maxTimeslots; j++){
				schedule[i][j] = empty;
			}
		}
		for(int i=0; i< machAss.length && i < durationsJobOpMachine.length; i++) {
		for(int j=0; j< machAss[i].length && j < durationsJobOpMachine[i].length; j++) {
			int dur = durationsJobOpMachine[i][j][machAss[i][j]];
			// The operation fills one cell for each time unit it runs, on its assigned machine.
			for(int s=0; s<dur; s++){

				if( schedule[machAss[i][j]][begTimes[i][j]+s] == empty ) {
					// The spacing depends on whether the job and op numbers have one or two
					// digits, so each cell stays 9 characters wide. For example, " ( 3,4 ) " and "
					// (12,4 ) " are both 9 characters.
					if(i<10)	{
						if(j<10)	{
							schedule[machAss[i][j]][begTimes[i][j]+s] = " ( "+i+","+j+" ) ";
						}
						else if(j>=10) {
							schedule[machAss[i][j]][begTimes[i][j]+s] = " ( "+i+","+j+") ";
						}
					}
					else if(i>=10) {
						if(j<10)	{
							schedule[machAss[i][j]][begTimes[i][j]+s] = " ("+i+","+j+" ) ";
						}
						else if(j>=10) {
							schedule[machAss[i][j]][begTimes[i][j]+s] = " ("+i+","+j+") ";
						}
					}
				} else {
					// The slot is already taken. The warning names the cell's current occupant
					// before that cell is overwritten with the violation marker.
					int m = begTimes[i][j]+s;
					mLogger.warn("capacity violation: "+
							"Machine:"+machAss[i][j]+
							" TimeSlot:"+m+
							" by Job:"+i+
							" Op:"+j+
							" and (Job,Op):"+schedule[machAss[i][j]][begTimes[i][j]+s]);
					schedule[machAss[i][j]][begTimes[i][j]+s] = " cap vio ";
				}
			}
		}
		}
		
		StringBuffer output = new StringBuffer();
		for(int i=0; i<schedule.length; i++) {
			// Each machine row begins with a CRLF, so the printout starts with a line break.
			output.append("\r\n");
			for(int j=0; j<schedule[i].length; j++) {
			  output.append(schedule[i][j]);
			}
		}
		showStatus(output.toString());
	
		return schedule;
	}
	
		
	@Override
	public void clearMachineAssingments()
	{
	}

}
