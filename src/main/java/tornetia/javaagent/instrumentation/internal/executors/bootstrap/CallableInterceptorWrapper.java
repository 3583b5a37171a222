/*
 * Advice around a Callable's own execution that forwards to an interceptor class in the agent jar,
 * loaded by name through the agent class loader and invoked statically by reflection. The enter
 * advice passes the running Callable, which is the instrumented instance, and returns the
 * delegate's result. Byte Buddy stores that result and hands it to the exit advice as the scope.
 * The exit advice runs on a normal return and after a throw, and passes that scope to the
 * delegate's exit method.
 */
package tornetia.javaagent.instrumentation.internal.executors.bootstrap;

import tornetia.javaagent.bootstrap.AgentClassLoaderWrapper;
import tornetia.javaagent.bootstrap.AgentJar;
import tornetia.javaagent.bootstrap.SdkLogger;
import tornetia.net.bytebuddy.asm.Advice;

import java.io.File;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

// Advice that forwards to the interceptor loaded from the agent jar by reflection.
public class CallableInterceptorWrapper {

    @Advice.OnMethodEnter(suppress = Throwable.class)
    public static Object enter(@Advice.This Callable<?> task) {
        try {
            File javaagentFile = AgentJar.get();
            Class<?> delegateClass = AgentClassLoaderWrapper
                    .loadClass(javaagentFile, "tornetia.javaagent.instrumentation.internal.executors.CallableInstrumentation$CallableInterceptor");

            Method delegateMethod = delegateClass.getDeclaredMethod("enter", Callable.class);
            return delegateMethod.invoke(null, task);
        } catch (Exception e) {
            SdkLogger.err("Exception in callable call enter advice :: " + e);
        }

        // Null becomes the scope when the delegate could not be reached, and the exit advice still
        // forwards it.
        return null;
    }

    @Advice.OnMethodExit(onThrowable = Throwable.class, suppress = Throwable.class)
    public static void exit(@Advice.Enter Object scope) {

        try {
            File javaagentFile = AgentJar.get();
            Class<?> delegateClass = AgentClassLoaderWrapper
                    .loadClass(javaagentFile, "tornetia.javaagent.instrumentation.internal.executors.CallableInstrumentation$CallableInterceptor");

            Method delegateMethod = delegateClass.getDeclaredMethod("exit", Object.class);
            delegateMethod.invoke(null, scope);
        } catch (Exception e) {
            SdkLogger.err("Exception in callable call exit advice :: " + e);
        }
    }
}
