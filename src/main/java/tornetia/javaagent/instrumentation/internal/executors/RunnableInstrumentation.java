/*
 * Restores, around each run of a Runnable, the context attached when the task was submitted.
 */
package tornetia.javaagent.instrumentation.internal.executors;

import tornetia.javaagent.instrumentation.internal.executors.bootstrap.RunnableInterceptorWrapper;
import tornetia.net.bytebuddy.agent.builder.AgentBuilder;
import tornetia.net.bytebuddy.dynamic.ClassFileLocator;

/**
 * The run side of a Runnable: run makes the context attached to the task current.
 */
public class RunnableInstrumentation {

    public static AgentBuilder instrument(AgentBuilder agentBuilder, ClassFileLocator agentJar) {
        // makeCurrent looks the task up by identity, so only the very object that was attached
        // finds its context.
        return TaskContexts.instrument(agentBuilder, agentJar, Runnable.class, "run", RunnableInterceptorWrapper.class);
    }

    public static class RunnableInterceptor {
        /**
         * The scope is null when nothing was attached.
         */
        public static Object enter(Runnable task) {
            return TaskContexts.makeCurrent(task);
        }

        public static void exit(Object scope) {
            TaskContexts.close(scope);
        }
    }
}
