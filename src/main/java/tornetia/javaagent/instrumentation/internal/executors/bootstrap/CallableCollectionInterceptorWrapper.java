/*
 * Byte Buddy advice that hands a collection of Callable tasks to an interceptor class in the agent
 * jar, reached through a class loader built from that jar and called as a static method by
 * reflection. The enter advice passes the task collection to the delegate's enter method and
 * returns whatever it gives back. Byte Buddy then hands that value to the exit advice through
 * @Advice.Enter. The exit advice calls the delegate's exit method only when the instrumented
 * method threw, passing both the enter value and the throwable.
 */
package tornetia.javaagent.instrumentation.internal.executors.bootstrap;

import tornetia.javaagent.bootstrap.AgentClassLoaderWrapper;
import tornetia.javaagent.bootstrap.AgentJar;
import tornetia.javaagent.bootstrap.SdkLogger;
import tornetia.net.bytebuddy.asm.Advice;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.concurrent.Callable;

// Advice that forwards to the interceptor loaded from the agent jar by reflection.
public class CallableCollectionInterceptorWrapper {

    @Advice.OnMethodEnter(suppress = Throwable.class)
    public static Object submitEnter(@Advice.Argument(0) Collection<? extends Callable<?>> tasks) {
        try {
            File javaagentFile = AgentJar.get();
            Class<?> delegateClass = AgentClassLoaderWrapper
                    .loadClass(javaagentFile, "tornetia.javaagent.instrumentation.internal.executors.JavaExecutorInstrumentation$CallableCollectionInterceptor");

            Method delegateMethod = delegateClass.getDeclaredMethod("enter", Collection.class);
            return delegateMethod.invoke(null, tasks);
        } catch (Exception e) {
            SdkLogger.err("Exception in callable collection invoke enter advice :: " + e);
        }

        // If the reflective lookup or call fails, the original collection is returned, so the exit
        // advice still receives the tasks rather than null.
        return tasks;
    }

    @Advice.OnMethodExit(onThrowable = Throwable.class, suppress = Throwable.class)
    public static void submitExit(
            @Advice.Enter Object tasks,
            @Advice.Thrown Throwable throwable) {

        if (throwable != null) {
            try {
                File javaagentFile = AgentJar.get();
                Class<?> delegateClass = AgentClassLoaderWrapper
                        .loadClass(javaagentFile, "tornetia.javaagent.instrumentation.internal.executors.JavaExecutorInstrumentation$CallableCollectionInterceptor");

                Method delegateMethod = delegateClass.getDeclaredMethod("exit", Object.class, Throwable.class);
                delegateMethod.invoke(null, tasks, throwable);
            } catch (Exception e) {
                SdkLogger.err("Exception in callable collection invoke exit advice :: " + e);
            }
        }
    }

}
