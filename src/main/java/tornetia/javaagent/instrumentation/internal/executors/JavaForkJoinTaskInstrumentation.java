/*
 * Restores, around each exec of a ForkJoinTask, the context attached when the task was submitted
 * or forked.
 */
package tornetia.javaagent.instrumentation.internal.executors;

import tornetia.javaagent.instrumentation.internal.executors.bootstrap.ForkJoinTaskAdviceInterceptorWrapper;
import tornetia.net.bytebuddy.agent.builder.AgentBuilder;
import tornetia.net.bytebuddy.dynamic.ClassFileLocator;

import java.util.concurrent.ForkJoinTask;

/**
 * The run side of a ForkJoinTask: exec makes the context attached to the task current.
 */
public class JavaForkJoinTaskInstrumentation {

    /**
     * Advising exec rather than fork or join makes the context current on whichever thread
     * actually runs the task.
     */
    public static AgentBuilder instrument(AgentBuilder agentBuilder, ClassFileLocator agentJar) {
        return TaskContexts.instrument(agentBuilder, agentJar, ForkJoinTask.class, "exec", ForkJoinTaskAdviceInterceptorWrapper.class);
    }

    public static class ForkJoinTaskAdviceInterceptor {
        public static Object enter(ForkJoinTask<?> task) {
            // A task with no attached context gets a null scope and runs unchanged.
            return TaskContexts.makeCurrent(task);
        }

        public static void exit(Object scope) {
            TaskContexts.close(scope);
        }
    }
}
