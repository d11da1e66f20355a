/*
 * Message holders for scheduling and timing data: a full schedule given as begin times and machine
 * assignments with optional multipliers, a machine failure at a time, a finished job, a request
 * for one job's times, and one machine's process and travel times. Every field is a final
 * reference to what the constructor received, so array arguments are shared between sender and
 * receiver rather than copied.
 */
package at.syvefen.NgMPPS.Actors.Messages;

public final class JobMachineProtocol {

    /**
     * The search actor builds this with null multipliers after each repair, so receivers have to
     * cope with a null currentMultipliers.
     */
    public static final class ScheduledJobs {
        private final double[] currentMultipliers;
        private final int[][] operationsBeginTimes;
        private final int[][] operationsMachineAssignments;

        public ScheduledJobs(final double[] currentMultipliers,
                             final int[][] operationsBeginTimes,
                             final int[][] operationsMachineAssignments) {
            this.currentMultipliers = currentMultipliers;
            this.operationsBeginTimes = operationsBeginTimes;
            this.operationsMachineAssignments = operationsMachineAssignments;
        }

        public int[][] getOperationsMachineAssignments() {
            return operationsMachineAssignments;
        }

        public int[][] getOperationsBeginTimes() {
            return operationsBeginTimes;
        }

        public double[] getCurrentMultipliers() {
            return currentMultipliers;
        }

    }

    public static final class Failure {
        private final int machine;
        private final int time;

        /**
         * Takes a machine index and a time value as given; nothing here checks their range.
         */
        public Failure(int m, int t) {
            machine = m;
            time = t;
        }

        public int getMachine() {
            return machine;
        }

        public int getTime() {
            return time;
        }

    }

    public static final class JobFinished {
        private final int jobId;

        public JobFinished(final int jobId) {
            this.jobId = jobId;
        }

        public int getJobId() {
            return jobId;
        }
    }

    public static final class RequestTimes {
        private final int job;

        public RequestTimes(int j) {
            job = j;
        }

        public int getJob() {
            return job;
        }
    }


    public static final class UpdateTimes {
        private final int machineID;
        private final int[] processTimes;
        private final int[][] travelTimes;

        /**
         * The arrays are kept as passed in, so the sender should not modify them after sending.
         */
        public UpdateTimes(int machineId, int[] processTimes,
                           int[][] travelTimes) {
            machineID = machineId;
            this.processTimes = processTimes;
            this.travelTimes = travelTimes;
        }

        public int getMachineID() {
            return machineID;
        }

        public int[] getProcessTimes() {
            return processTimes;
        }

        public int[][] getTravelTimes() {
            return travelTimes;
        }
    }

}
