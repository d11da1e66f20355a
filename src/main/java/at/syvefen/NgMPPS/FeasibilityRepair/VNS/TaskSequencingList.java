package at.syvefen.NgMPPS.FeasibilityRepair.VNS;

import at.ngmpps.fjsstt.model.problem.FJSSTTproblem;
import at.ngmpps.fjsstt.model.problem.Solution;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The task sequencing list is a list representation of the feasibility check
 * algorithm to provide a possibility to apply neighbourhood operators on it to
 * try the different solutions.
 * It contains one array per entry, the array has the following entries:<br/>
 * <ol> 
 * <li> Job Number
 * <li> Job Operation 
 * <li> Machine Number
 * <li> Begin Time 
 * </ol>
 *<br/><br/>
 */
public class TaskSequencingList {

	// Values for the Task Sequencing List
	FJSSTTproblem mProblem;
	/**
	 * Each row holds job, operation, machine and begin time. When built from a Solution, the rows
	 * are in begin-time order.
	 */
	int[][] mTaskList;
	
	// only for one's convenience
	Map<Integer, ArrayList<Integer>> mJobElementsToJob;
	/**
	 * Per job, the list index of its last operation. It stays 0 for a job whose last operation
	 * does not appear.
	 */
	int[] mLastOperationsPositions;
	
	/**
	 * Initializes this copies a given task list but also initializes different data
	 * structures for the further computation
	 * @param taskSequencingList
	 * @param problem
	 */
	public TaskSequencingList(int[][] taskSequencingList, FJSSTTproblem problem){
		this.mProblem = problem;
		this.mTaskList = new int[taskSequencingList.length][4];
		this.mJobElementsToJob = new HashMap<>();
		this.mLastOperationsPositions = new int[problem.getJobs()];
		for(int i = 0; i < this.mTaskList.length; i++){
			this.mTaskList[i] = taskSequencingList[i].clone();
		}
		this.mapPositions(problem);
	}
	
	
	private void mapPositions(FJSSTTproblem problem) {
		for(int tasklistIndex = 0; tasklistIndex < this.mTaskList.length; tasklistIndex++){
			int[] taskListElement = this.mTaskList[tasklistIndex];
			int job = taskListElement[0];
			// Indices are appended in list order, so each job's index list ascends by position.
			if(!this.mJobElementsToJob.containsKey(job)){
				ArrayList<Integer> list = new ArrayList<>();
				this.mJobElementsToJob.put(job, list);
				list.add(tasklistIndex);
			}else{
				this.mJobElementsToJob.get(job).add(tasklistIndex);
			}
			if(taskListElement[1] == problem.getOperations()[job]-1){
				this.mLastOperationsPositions[job] = tasklistIndex;
			}
		}
	}


	/**
	 * Initialize the task sequencing list and put the array together using the information provided by the solution
	 * @param sol
	 * @param problem
	 * @param operations
	 */
	public TaskSequencingList(Solution sol, FJSSTTproblem problem, int operations ){
		this.mProblem = problem;
		// operations must equal the total operation count over all jobs. Fewer rows throws on
		// indexing; more leaves null rows that fail in the comparator.
		this.mTaskList = new int[operations][4];
		this.mJobElementsToJob = new HashMap<>();
		this.mLastOperationsPositions = new int[problem.getJobs()];
		int taskListIndex = 0;
		for(int job = 0; job < problem.getJobs(); job++){
			for(int op = 0; op < problem.getOperations()[job]; op++){
				int [] taskListElement = new int [4];
				taskListElement[0] = job;
				taskListElement[1] = op;
				taskListElement[2] = sol.getOperationsMachineAssignments()[job][op];
				taskListElement[3] = sol.getOperationsBeginTimes()[job][op];
				this.mTaskList[taskListIndex] = taskListElement;
				taskListIndex++;
			}
		}
		TaskListElementComparator comp = new TaskListElementComparator();
		// For equal begin times, rows keep job-then-operation order, so ties within one job stay
		// in precedence order.
		Arrays.sort(this.mTaskList, comp);

		this.mapPositions(problem);
	}

	/**
	 * @return the mTaskList
	 */
	public int[][] getTaskList() {
		// Returns the internal array; changes made through it affect this list.
		return mTaskList;
	}

	/**
	 * @return the mJobElementsToJob
	 */
	public Map<Integer, ArrayList<Integer>> getJobElementsToJob() {
		return mJobElementsToJob;
	}
	
	/**
	 * @return the mLastOperationsPositions
	 */
	public int[] getLastOperationsPositions() {
		return mLastOperationsPositions;
	}

}
