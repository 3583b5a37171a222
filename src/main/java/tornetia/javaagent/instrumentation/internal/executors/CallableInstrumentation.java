/*
 * Restores, on the thread that runs a Callable, the context that was attached to it when it was
 * submitted, for the length of each call.
 */
package tornetia.javaagent.instrumentation.internal.executors;

import tornetia.javaagent.instrumentation.internal.executors.bootstrap.CallableInterceptorWrapper;
import tornetia.net.bytebuddy.agent.builder.AgentBuilder;
import tornetia.net.bytebuddy.dynamic.ClassFileLocator;

import java.util.concurrent.Callable;

/**
 * The run side of a Callable: call makes the context attached to the task current.
 */
public class CallableInstrumentation {

    /**
     * Matches call with no arguments in every Callable subtype.
     */
    public static AgentBuilder instrument(AgentBuilder agentBuilder, ClassFileLocator agentJar) {
        return TaskContexts.instrument(agentBuilder, agentJar, Callable.class, "call", CallableInterceptorWrapper.class);
    }

    public static class CallableInterceptor {
        /**
         * Returns null when no context was attached, so exit then closes nothing.
         */
        public static Object enter(Callable<?> task) {
            return TaskContexts.makeCurrent(task);
        }

        public static void exit(Object scope) {
            TaskContexts.close(scope);
        }
    }
}
