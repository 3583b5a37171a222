/*
 * Advice around an executor method that receives a ForkJoinTask as its first argument, forwarding
 * to an interceptor class loaded from the agent jar and invoked by reflection. The enter advice
 * passes that task argument and returns the delegate's value. Byte Buddy passes the value, along
 * with any throwable from the instrumented method, to the exit advice, which forwards both. Both
 * advice methods suppress throwables. Each one catches Exception and logs it with SdkLogger
 * instead of letting it reach the application.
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
public class ForkJoinTaskInterceptorWrapper {

    @Advice.OnMethodEnter(suppress = Throwable.class)
    public static Object enterJobSubmit(
            @Advice.Argument(0) ForkJoinTask<?> task) {

        try {
            File javaagentFile = AgentJar.get();
            Class<?> delegateClass = AgentClassLoaderWrapper
                    .loadClass(javaagentFile, "tornetia.javaagent.instrumentation.internal.executors.JavaExecutorInstrumentation$ForkJoinTaskInterceptor");

            Method delegateMethod = delegateClass.getDeclaredMethod("enter", ForkJoinTask.class);
            return delegateMethod.invoke(null, task);
        } catch (Exception e) {
            SdkLogger.err("Exception in fork join task submit enter advice :: " + e);
        }
        // Null becomes the propagated context when the delegate is unavailable, and exitJobSubmit
        // forwards it unchanged.
        return null;
    }

    @Advice.OnMethodExit(onThrowable = Throwable.class, suppress = Throwable.class)
    public static void exitJobSubmit(
            @Advice.Enter Object propagatedContext,
            @Advice.Thrown Throwable throwable) {

        try {
            File javaagentFile = AgentJar.get();
            Class<?> delegateClass = AgentClassLoaderWrapper
                    .loadClass(javaagentFile, "tornetia.javaagent.instrumentation.internal.executors.JavaExecutorInstrumentation$ForkJoinTaskInterceptor");

            Method delegateMethod = delegateClass.getDeclaredMethod("exit", Object.class, Throwable.class);
            delegateMethod.invoke(null, propagatedContext, throwable);
        } catch (Exception e) {
            SdkLogger.err("Exception in fork join task submit exit advice :: " + e);
        }
    }

}
