package at.syvefen.NgMPPS.FeasibilityRepair.VNS;

import at.ngmpps.fjsstt.model.problem.FJSSTTproblem;

import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class NeighbourhoodsFR 
{
	private static final Random mRNG      = new Random();
	static final Logger mLogger       = LoggerFactory.getLogger(NeighbourhoodsFR.class);
	/**
	 * Implements a neighbourhood operator for the task sequencing list
	 * 
	 * @param solution
	 * @param problem
	 * @param givenRandIndex 
	 * @return a copy of the task sequencing list
	 
	 */
	public static int [][] swapNeighbourElements(int [][] solution, FJSSTTproblem problem, int givenRandIndex){
		int operations = solution.length;
		int [][] neighbour = new int [operations][4]; 
		// Rows are cloned so the swaps below never change the caller's rows.
		for(int i = 0; i < operations; i++){
			neighbour[i] = solution[i].clone();
 		}
		//We take a random index of the task sequence list
		int randIndex;
		if(givenRandIndex < 0){
			// The index lies in 1..operations-2, so both neighbours exist; fewer than three
			// entries makes nextInt throw.
			randIndex = (mRNG.nextInt(operations-2))+1;
		}else{
			randIndex = givenRandIndex;
		}
		int [] randElement = solution[randIndex].clone();
		int [] predecessor = solution[randIndex-1].clone();
		
		//check if we are a successor of this operation and swap those two
		if((randElement[0] == predecessor[0]) && (predecessor[1] == randElement[1]-1)){
			int[] successor = solution[randIndex+1].clone();
			//check if we are not getting a predecessor of our successor :(
			if(((randElement[0] == successor[0]) && (randElement[1] == successor[1]-1))){
				// The element is chained on both sides, so the unchanged input itself is returned,
				// not the copy.
				return solution;
			}
			neighbour[randIndex] = successor;
			neighbour[randIndex + 1] = randElement;
		}else{
			neighbour[randIndex] = predecessor;
			neighbour[randIndex - 1] = randElement;
		}
		return neighbour;
	}
}
