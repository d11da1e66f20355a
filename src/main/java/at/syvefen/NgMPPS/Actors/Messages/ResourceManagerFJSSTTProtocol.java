/*
 * Two message holders: one carries a map from integer ids to actor references, the other wraps a
 * single problem; both keep the constructor argument as is, so the map is shared with the sender.
 */
package at.syvefen.NgMPPS.Actors.Messages;

import akka.actor.ActorRef;

import at.ngmpps.fjsstt.model.problem.FJSSTTproblem;

import java.util.Map;

public final class ResourceManagerFJSSTTProtocol {

    public static final class ResourceList {
        private final Map<Integer, ActorRef> resourceList;

        public ResourceList(final Map<Integer, ActorRef> resourceList) {
            this.resourceList = resourceList;
        }

        public Map<Integer, ActorRef> getResourceList() {
            return resourceList;
        }
    }

    public static final class Problem {

        private final FJSSTTproblem problem;

        public Problem(final FJSSTTproblem problem) {
            this.problem = problem;
        }

        public FJSSTTproblem getProblem() {
            return problem;
        }

    }

}
