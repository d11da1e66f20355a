/*
 * Messages between a top-level solver and its clients. Solve starts a run with a problem, a
 * Properties configuration and an iteration count; SolutionReady reports, for one problem id, the
 * best lower-bound and upper-bound solutions so far plus whether the run is over.
 * GetCurrentSolution and its UI variant ask for the current state by problem id, and
 * SolutionReadyUI answers with flags and a list of file names.
 */
package at.syvefen.NgMPPS.Actors.Messages;

import at.ngmpps.fjsstt.model.problem.FJSSTTproblem;
import at.ngmpps.fjsstt.model.problem.Solution;

import java.util.List;
import java.util.Properties;

public final class MainSolveProtocol {

    /**
     * Unlike the message classes in the other protocol files, the classes here are not final, so
     * they can be subclassed.
     */
    public static class Solve {
        private final FJSSTTproblem problem;
        private final Properties config;
        private final int iterations;

        public Solve(FJSSTTproblem problem, Properties config, int iterations) {
            this.problem = problem;
            this.config = config;
            this.iterations = iterations;
        }

        public FJSSTTproblem getProblem() {
            return problem;
        }

        public Properties getConfig() {
            return config;
        }

        public int getIterations() {
            return iterations;
        }
    }

    public static class SolutionReady {
        private final int problemId;
        private final Solution maxLowerBoundSolution;
        private final Solution minUpperBoundSolution;
        /**
         * The search actor sets this only in the report for the last iteration's repair; earlier
         * reports go out only when a repaired solution improved a bound.
         */
        private final boolean finished;

        public SolutionReady(final int problemId,
                             final Solution maxLowerBoundSolution,
                             final Solution minUpperBoundSolution,
                             final boolean finished) {
            this.problemId = problemId;
            this.maxLowerBoundSolution = maxLowerBoundSolution;
            this.minUpperBoundSolution = minUpperBoundSolution;
            this.finished = finished;
        }

        /**
         * @return the solution
         */
        public Solution getMaxLowerBoundSolution() {
            return maxLowerBoundSolution;
        }

        /**
         * @return the solution
         */
        public Solution getMinUpperBoundSolution() {
            return minUpperBoundSolution;
        }

        public int getProblemId() {
            return problemId;
        }

        public boolean isFinished() {
            return finished;
        }

    }
    

    public static class SolutionReadyUI {
        private final int id;
        private final boolean finished;

        private final boolean jobActors;
        private final boolean machineActors;
        /**
         * Stored as given; the list is not copied, so changes made by the sender after
         * construction remain visible to the receiver.
         */
        private final List<String> uiFiles;

        public SolutionReadyUI(final int id, boolean finished, boolean jobActors,boolean machineActors, final List<String> uiFiles) {
            this.id = id;
            this.finished = finished;
            this.jobActors = jobActors;
            this.machineActors = machineActors;
            this.uiFiles = uiFiles;
        }

        public int getId() {
            return id;
        }

        public boolean isFinished() {return finished;}

        public boolean isJobActors() {return jobActors;}

        public boolean isMachineActors() {return machineActors;}

        public List<String> getUiFiles() {
            return uiFiles;
        }
    }

    public static class GetCurrentSolution {
        private final int problemId;

        public GetCurrentSolution(final int problemId) {
            this.problemId = problemId;
        }

        public int getProblemId() {
            return problemId;
        }
    }

    public static class GetCurrentSolutionUI {
        private final int problemId;

        public GetCurrentSolutionUI(final int problemId) {
            this.problemId = problemId;
        }

        public int getProblemId() {
            return problemId;
        }
    }
}
