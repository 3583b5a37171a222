/*
 * Advice around a ForkJoinTask's fork call that forwards to an interceptor in the agent jar,
 * reached by loading the class from the jar's class loader and invoking its static methods by
 * reflection. The enter advice passes the forking task, which is the instrumented instance, and
 * returns the delegate's value. Byte Buddy passes that value to the exit advice. The exit advice
 * forwards the value and any throwable, and it runs whether fork returned or threw.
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
public class ForkAdviceInterceptorWrapper {

    @Advice.OnMethodEnter(suppress = Throwable.class)
    public static Object enterFork(@Advice.This ForkJoinTask<?> task) {
        try {
            File javaagentFile = AgentJar.get();
            Class<?> delegateClass = AgentClassLoaderWrapper
                    .loadClass(javaagentFile, "tornetia.javaagent.instrumentation.internal.executors.JavaExecutorInstrumentation$ForkAdviceInterceptor");

            Method delegateMethod = delegateClass.getDeclaredMethod("enter", ForkJoinTask.class);
            return delegateMethod.invoke(null, task);
        } catch (Exception e) {
            SdkLogger.err("Exception in fork join task fork enter advice :: " + e);
        }
        // Null is handed on to the exit advice as the context when the delegate lookup or call
        // fails, and the exit advice still forwards it.
        return null;
    }

    @Advice.OnMethodExit(onThrowable = Throwable.class, suppress = Throwable.class)
    public static void exitFork(@Advice.Enter Object propagatedContext, @Advice.Thrown Throwable throwable) {

        try {
            File javaagentFile = AgentJar.get();
            Class<?> delegateClass = AgentClassLoaderWrapper
                    .loadClass(javaagentFile, "tornetia.javaagent.instrumentation.internal.executors.JavaExecutorInstrumentation$ForkAdviceInterceptor");

            Method delegateMethod = delegateClass.getDeclaredMethod("exit", Object.class, Throwable.class);
            delegateMethod.invoke(null, propagatedContext, throwable);
        } catch (Exception e) {
            SdkLogger.err("Exception in fork join task fork exit advice :: " + e);
        }
    }

}
