/*
 * Advice around a Runnable's own execution that forwards to an interceptor class in the agent jar,
 * loaded through the agent class loader and called statically by reflection. The enter advice
 * passes the running Runnable and returns the delegate's scope object, which Byte Buddy stores and
 * passes to the exit advice. The exit advice hands that scope to the delegate after a normal
 * return or a throw.
 */
package tornetia.javaagent.instrumentation.internal.executors.bootstrap;

import tornetia.javaagent.bootstrap.AgentClassLoaderWrapper;
import tornetia.javaagent.bootstrap.AgentJar;
import tornetia.javaagent.bootstrap.SdkLogger;
import tornetia.net.bytebuddy.asm.Advice;

import java.io.File;
import java.lang.reflect.Method;

// Advice that forwards to the interceptor loaded from the agent jar by reflection.
public class RunnableInterceptorWrapper {

    @Advice.OnMethodEnter(suppress = Throwable.class)
    public static Object enter(@Advice.This Runnable runnable) {
        try {
            File javaagentFile = AgentJar.get();
            Class<?> delegateClass = AgentClassLoaderWrapper
                    .loadClass(javaagentFile, "tornetia.javaagent.instrumentation.internal.executors.RunnableInstrumentation$RunnableInterceptor");

            Method delegateMethod = delegateClass.getDeclaredMethod("enter", Runnable.class);
            return delegateMethod.invoke(null, runnable);
        } catch (Exception e) {
            SdkLogger.err("Exception in runnable run enter advice :: " + e);
        }

        // Returned as the scope when the delegate cannot be reached; the exit advice still passes
        // it to the delegate.
        return null;
    }

    @Advice.OnMethodExit(onThrowable = Throwable.class, suppress = Throwable.class)
    public static void exit(@Advice.Enter Object scope) {
        try {
            File javaagentFile = AgentJar.get();
            Class<?> delegateClass = AgentClassLoaderWrapper
                    .loadClass(javaagentFile, "tornetia.javaagent.instrumentation.internal.executors.RunnableInstrumentation$RunnableInterceptor");

            Method delegateMethod = delegateClass.getDeclaredMethod("exit", Object.class);
            delegateMethod.invoke(null, scope);
        } catch (Exception e) {
            SdkLogger.err("Exception in runnable run exit advice :: " + e);
        }
    }

}
