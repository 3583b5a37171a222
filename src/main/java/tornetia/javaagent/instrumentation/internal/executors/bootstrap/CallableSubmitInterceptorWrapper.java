/*
 * Advice around an executor submit call that takes a Callable as its first argument, forwarding to
 * an interceptor class loaded from the agent jar and called by reflection. Byte Buddy keeps the
 * enter result and gives it to the exit advice together with the returned Future and any
 * throwable. The delegate therefore sees both ends of one submit.
 */
package tornetia.javaagent.instrumentation.internal.executors.bootstrap;

import tornetia.javaagent.bootstrap.AgentClassLoaderWrapper;
import tornetia.javaagent.bootstrap.AgentJar;
import tornetia.javaagent.bootstrap.SdkLogger;
import tornetia.net.bytebuddy.asm.Advice;

import java.io.File;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

// Advice that forwards to the interceptor loaded from the agent jar by reflection.
public class CallableSubmitInterceptorWrapper {

    /**
     * No suppress is set on this enter advice, so a Throwable that is not an Exception escapes the
     * catch below and reaches the submitting method.
     */
    @Advice.OnMethodEnter
    public static Object enterJobSubmit(
            @Advice.Argument(0) Callable<?> task) {

        try {
            File javaagentFile = AgentJar.get();
            Class<?> delegateClass = AgentClassLoaderWrapper
                    .loadClass(javaagentFile, "tornetia.javaagent.instrumentation.internal.executors.JavaExecutorInstrumentation$CallableSubmitInterceptor");

            Method delegateMethod = delegateClass.getDeclaredMethod("enter", Callable.class);
            return delegateMethod.invoke(null, task);
        } catch (Exception e) {
            SdkLogger.err("Exception in executor submit enter advice :: " + e);
        }

        return null;
    }

    @Advice.OnMethodExit(onThrowable = Throwable.class, suppress = Throwable.class)
    public static void exitJobSubmit(
            @Advice.Enter Object propagatedContext,
            @Advice.Thrown Throwable throwable,
            @Advice.Return Future<?> future) {

        try {
            File javaagentFile = AgentJar.get();
            Class<?> delegateClass = AgentClassLoaderWrapper
                    .loadClass(javaagentFile, "tornetia.javaagent.instrumentation.internal.executors.JavaExecutorInstrumentation$CallableSubmitInterceptor");

            Method delegateMethod = delegateClass.getDeclaredMethod("exit", Object.class, Future.class, Throwable.class);
            delegateMethod.invoke(null, propagatedContext, future, throwable);
        } catch (Exception e) {
            SdkLogger.err("Exception in executor submit exit advice :: " + e);
        }
    }

}
