/*
 * Advice around a ForkJoinTask's execution that forwards to an interceptor class in the agent jar,
 * loaded through the agent class loader and called statically by reflection. The enter advice
 * passes the running task and returns the delegate's scope object. Byte Buddy hands that object to
 * the exit advice, which passes it to the delegate's exit method on a normal return and after a
 * throw.
 */
package tornetia.javaagent.instrumentation.internal.executors.bootstrap;

import tornetia.javaagent.bootstrap.AgentClassLoaderWrapper;
import tornetia.javaagent.bootstrap.AgentJar;
import tornetia.javaagent.bootstrap.SdkLogger;
import tornetia.net.bytebuddy.asm.Advice;

import java.io.File;
import java.lang.reflect.Method;
import java.util.concurrent.ForkJoinTask;

// Advice that forwards to the interceptor loaded from the agent jar by reflection.
public class ForkJoinTaskAdviceInterceptorWrapper {

    @Advice.OnMethodEnter(suppress = Throwable.class)
    public static Object enter(@Advice.This ForkJoinTask<?> task) {
        try {
            File javaagentFile = AgentJar.get();
            Class<?> delegateClass = AgentClassLoaderWrapper
                    .loadClass(javaagentFile, "tornetia.javaagent.instrumentation.internal.executors.JavaForkJoinTaskInstrumentation$ForkJoinTaskAdviceInterceptor");

            Method delegateMethod = delegateClass.getDeclaredMethod("enter", ForkJoinTask.class);
            return delegateMethod.invoke(null, task);
        } catch (Exception e) {
            SdkLogger.err("Exception in fork join task fork enter advice :: " + e);
        }
        // A null scope is returned if loading or invoking the delegate fails, and the exit advice
        // then passes null on.
        return null;
    }

    @Advice.OnMethodExit(onThrowable = Throwable.class, suppress = Throwable.class)
    public static void exit(@Advice.Enter Object scope) {

        try {
            File javaagentFile = AgentJar.get();
            Class<?> delegateClass = AgentClassLoaderWrapper
                    .loadClass(javaagentFile, "tornetia.javaagent.instrumentation.internal.executors.JavaForkJoinTaskInstrumentation$ForkJoinTaskAdviceInterceptor");

            // The delegate's exit takes only the scope; the throwable is not read here, even
            // though onThrowable makes this advice run after a throw too.
            Method delegateMethod = delegateClass.getDeclaredMethod("exit", Object.class);
            delegateMethod.invoke(null, scope);
        } catch (Exception e) {
            SdkLogger.err("Exception in fork join task fork exit advice :: " + e);
        }
    }

}
