package tornetia.javaagent.instrumentation.internal.executors;

import tornetia.io.opentelemetry.context.Context;
import tornetia.io.opentelemetry.context.Scope;
import tornetia.io.opentelemetry.context.internal.shaded.WeakConcurrentMap;
import tornetia.net.bytebuddy.agent.builder.AgentBuilder;
import tornetia.net.bytebuddy.dynamic.ClassFileLocator;

import static tornetia.net.bytebuddy.matcher.ElementMatchers.isSubTypeOf;
import static tornetia.net.bytebuddy.matcher.ElementMatchers.named;
import static tornetia.net.bytebuddy.matcher.ElementMatchers.takesArguments;

/**
 * The context that each submitted task carries from the submitting thread to the thread that runs
 * it. Tasks are weak, identity-compared keys.
 */
class TaskContexts {
    private static final WeakConcurrentMap<Object, Context> contexts = new WeakConcurrentMap.WithInlinedExpunction<>();

    /**
     * Applies the advice wrapper to the no-argument method of that name in every subtype of the
     * task type.
     */
    static AgentBuilder instrument(AgentBuilder agentBuilder, ClassFileLocator agentJar, Class<?> taskType,
                                   String methodName, Class<?> adviceWrapper) {
        return agentBuilder
                .type(isSubTypeOf(taskType))
                .transform(new AgentBuilder.Transformer.ForAdvice().include(agentJar)
                        .advice(named(methodName).and(takesArguments(0)), adviceWrapper.getName()));
    }

    static Object attach(Object task) {
        if (task != null) {
            contexts.put(task, Context.current());
        }
        return task;
    }

    static void detachIfThrown(Object task, Throwable throwable) {
        if (task != null && throwable != null) {
            contexts.remove(task);
        }
    }

    /**
     * Returns the scope to close after the task, or null when the task carries no context.
     */
    static Scope makeCurrent(Object task) {
        Context context = contexts.get(task);
        return context == null ? null : context.makeCurrent();
    }

    static void close(Object scope) {
        if (scope != null) {
            ((Scope) scope).close();
        }
    }
}
