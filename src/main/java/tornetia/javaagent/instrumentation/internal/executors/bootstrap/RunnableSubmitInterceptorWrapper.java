/*
 * Advice around an executor method that takes a Runnable as its first argument, forwarding to an
 * interceptor in the agent jar that is loaded by name and invoked by reflection. The enter advice
 * passes the task and returns the delegate's value. Byte Buddy passes that value and any thrown
 * exception to the exit advice, which forwards both to the delegate's exit method.
 */
package tornetia.javaagent.instrumentation.internal.executors.bootstrap;

import tornetia.javaagent.bootstrap.AgentClassLoaderWrapper;
import tornetia.javaagent.bootstrap.AgentJar;
import tornetia.javaagent.bootstrap.SdkLogger;
import tornetia.net.bytebuddy.asm.Advice;

import java.io.File;
import java.lang.reflect.Method;

// Advice that forwards to the interceptor loaded from the agent jar by reflection.
public class RunnableSubmitInterceptorWrapper {

    /**
     * No suppress is set on this enter advice, so a Throwable that is not an Exception escapes the
     * catch below and reaches the instrumented method.
     */
    @Advice.OnMethodEnter
    public static Object enterJobSubmit(
            @Advice.Argument(value = 0, readOnly = false) Runnable task) {

        try {
            File javaagentFile = AgentJar.get();
            Class<?> delegateClass = AgentClassLoaderWrapper
                    .loadClass(javaagentFile, "tornetia.javaagent.instrumentation.internal.executors.JavaExecutorInstrumentation$RunnableSubmitInterceptor");

            Method delegateMethod = delegateClass.getDeclaredMethod("enter", Runnable.class);
            return delegateMethod.invoke(null, task);
        } catch (Exception e) {
            SdkLogger.err("Exception in runnable submit enter advice :: " + e);
        }

        return null;
    }

    @Advice.OnMethodExit(onThrowable = Throwable.class, suppress = Throwable.class)
    public static void exitJobSubmit(
            @Advice.Enter Object propagatedContext,
            @Advice.Thrown Throwable throwable) {

        try {
            File javaagentFile = AgentJar.get();
            Class<?> delegateClass = AgentClassLoaderWrapper
                    .loadClass(javaagentFile, "tornetia.javaagent.instrumentation.internal.executors.JavaExecutorInstrumentation$RunnableSubmitInterceptor");

            Method delegateMethod = delegateClass.getDeclaredMethod("exit", Object.class, Throwable.class);
            delegateMethod.invoke(null, propagatedContext, throwable);
        } catch (Exception e) {
            SdkLogger.err("Exception in runnable submit exit advice :: " + e);
        }
    }

}
