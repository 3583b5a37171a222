/*
 * Captures the submitting thread's current context onto each task handed to an executor or forked,
 * so that the run-side advice can restore it later. Each enter method stores the context in
 * TaskContexts and returns the task itself, which the matching exit gets back as its first
 * argument. An entry stays after a normal return. Only a throw from the advised method removes it
 * here. Nothing in this class makes a context current.
 */
package tornetia.javaagent.instrumentation.internal.executors;

import tornetia.javaagent.instrumentation.internal.executors.bootstrap.CallableCollectionInterceptorWrapper;
import tornetia.javaagent.instrumentation.internal.executors.bootstrap.CallableSubmitInterceptorWrapper;
import tornetia.javaagent.instrumentation.internal.executors.bootstrap.ForkAdviceInterceptorWrapper;
import tornetia.javaagent.instrumentation.internal.executors.bootstrap.ForkJoinTaskInterceptorWrapper;
import tornetia.javaagent.instrumentation.internal.executors.bootstrap.RunnableSubmitInterceptorWrapper;
import tornetia.net.bytebuddy.agent.builder.AgentBuilder;
import tornetia.net.bytebuddy.dynamic.ClassFileLocator;

import java.util.Collection;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.Future;

import static tornetia.net.bytebuddy.matcher.ElementMatchers.isSubTypeOf;
import static tornetia.net.bytebuddy.matcher.ElementMatchers.named;
import static tornetia.net.bytebuddy.matcher.ElementMatchers.takesArgument;

/**
 * The submit side: an executor's execute and submit, invokeAll and invokeAny, a ForkJoinPool's
 * execute, submit and invoke of a ForkJoinTask, and ForkJoinTask.fork attach the submitting
 * thread's context to the task, and take it off again when the submission threw.
 */
public class JavaExecutorInstrumentation {

    /**
     * Adds the four executor rules on one type match, then the fork rule on ForkJoinTask subtypes.
     * The argument matchers pick overloads by the exact declared type of the first parameter.
     */
    public static AgentBuilder instrument(AgentBuilder agentBuilder, ClassFileLocator agentJar) {
        agentBuilder = agentBuilder
                .type(isSubTypeOf(Executor.class))
                .transform(new AgentBuilder.Transformer.ForAdvice().include(agentJar)
                        .advice(named("execute").or(named("submit")).and(takesArgument(0, Runnable.class)),
                                RunnableSubmitInterceptorWrapper.class.getName())
                        .advice(named("submit").and(takesArgument(0, Callable.class)),
                                CallableSubmitInterceptorWrapper.class.getName())
                        .advice(named("invokeAll").or(named("invokeAny")).and(takesArgument(0, Collection.class)),
                                CallableCollectionInterceptorWrapper.class.getName())
                        .advice(named("execute").or(named("submit")).or(named("invoke")).and(takesArgument(0, ForkJoinTask.class)),
                                ForkJoinTaskInterceptorWrapper.class.getName()));
        // fork takes no arguments, so it goes through the shared single-method helper. In
        // Example's Chain(3), each fork attaches the context that exec made current on the worker,
        // and this carries it down to Chain(0).
        return TaskContexts.instrument(agentBuilder, agentJar, ForkJoinTask.class, "fork", ForkAdviceInterceptorWrapper.class);
    }

    public static class RunnableSubmitInterceptor {
        /**
         * Context.current() is read on the calling thread at submission. Submitting the same task
         * again replaces its entry.
         */
        public static Object enter(Runnable task) {
            return TaskContexts.attach(task);
        }

        public static void exit(Object task, Throwable throwable) {
            TaskContexts.detachIfThrown(task, throwable);
        }
    }

    public static class CallableSubmitInterceptor {
        public static Object enter(Callable<?> task) {
            return TaskContexts.attach(task);
        }

        public static void exit(Object task, Future<?> future, Throwable throwable) {
            TaskContexts.detachIfThrown(task, throwable);
        }
    }

    public static class CallableCollectionInterceptor {
        /**
         * Every element gets the same context. A null collection is returned as is and is skipped
         * again in exit.
         */
        public static Object enter(Collection<?> tasks) {
            if (tasks != null) {
                tasks.forEach(TaskContexts::attach);
            }
            return tasks;
        }

        public static void exit(Object tasks, Throwable throwable) {
            // When invokeAll or invokeAny throws, the entry of every element is removed, whatever
            // happened to that element.
            if (tasks != null) {
                ((Collection<?>) tasks).forEach(task -> TaskContexts.detachIfThrown(task, throwable));
            }
        }
    }

    public static class ForkJoinTaskInterceptor {
        /**
         * Covers a pool's execute, submit and invoke that take a ForkJoinTask, which the Runnable
         * and Callable rules do not match.
         */
        public static Object enter(ForkJoinTask<?> task) {
            return TaskContexts.attach(task);
        }

        public static void exit(Object task, Throwable throwable) {
            TaskContexts.detachIfThrown(task, throwable);
        }
    }

    public static class ForkAdviceInterceptor {
        /**
         * Runs for the task that fork is called on, often on a worker thread that is already
         * inside another task's restored context.
         */
        public static Object enter(ForkJoinTask<?> task) {
            return TaskContexts.attach(task);
        }

        public static void exit(Object task, Throwable throwable) {
            TaskContexts.detachIfThrown(task, throwable);
        }
    }
}
