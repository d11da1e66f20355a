/*
 * Holds one operation's job, operation index, machine, begin slot and priority in package-visible
 * fields, and clone copies all five into a new instance.
 */
package at.syvefen.NgMPPS.FeasibilityRepair;

public class OperationInU {

		int Job;
		int Operation;
		int Machine;
		int Begin;
		double Priority;
		
		public OperationInU(int job, int op, int machine, int begin ) {
			// Priority defaults to 0.
			this(job,op,machine,begin,0);
		};

		public OperationInU(int job, int op, int machine, int begin, double prio ) {
			
			this.Job = job;
			this.Operation = op;
			this.Begin = begin;
			this.Priority = prio;
			this.Machine = machine;
		};

		public OperationInU clone() {
			return new OperationInU(this.Job,this.Operation,this.Machine,this.Begin,this.Priority);
		};
}
