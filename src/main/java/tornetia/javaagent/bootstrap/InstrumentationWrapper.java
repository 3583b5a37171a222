/*
 * Sends each intercepted call either straight to the original method body or to a same-named
 * static method on a delegate class loaded from the agent jar. Byte Buddy binds the original call,
 * the reflected method, its arguments, the receiver and an interceptor class name into intercept.
 * The original body runs when the thread is in an unmocked context or when the delegate can't be
 * found. Exceptions thrown by the delegate are unwrapped so callers see the original throwable.
 */
package tornetia.javaagent.bootstrap;

import tornetia.javaagent.bootstrap.util.UnmockedContext;
import tornetia.net.bytebuddy.implementation.bind.annotation.AllArguments;
import tornetia.net.bytebuddy.implementation.bind.annotation.Origin;
import tornetia.net.bytebuddy.implementation.bind.annotation.RuntimeType;
import tornetia.net.bytebuddy.implementation.bind.annotation.SuperCall;
import tornetia.net.bytebuddy.implementation.bind.annotation.This;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

public class InstrumentationWrapper {
    private static String interceptorClassName = null;
    public InstrumentationWrapper(String interceptorClassName) {
        InstrumentationWrapper.interceptorClassName = interceptorClassName;
    }

    @RuntimeType
    public static Object intercept(
            @SuperCall Callable<?> callable,
            @Origin Method method,
            @AllArguments Object[] args,
            @This Object obj,
            @InterceptorClassName String interceptorClassName
    ) throws Throwable {
        if (UnmockedContext.isUnmockedContext()) {
            SdkLogger.debug("Unmocked context. Skipping instrumentation for class: " + method.getDeclaringClass().getName() + ". Method: " + method.getName());
            return callable.call();
        }
        Method delegateMethod;
        try {
            SdkLogger.debug("Instrumenting class: " + method.getDeclaringClass().getName() + ". Method: " + method.getName());
            File javaagentFile = AgentJar.get();
            Class<?> delegateClass = AgentClassLoaderWrapper.loadClass(javaagentFile, interceptorClassName);
            // The delegate class must itself declare a method with the intercepted method's name
            // and the parameters (Callable, Object[], Object).
            delegateMethod = delegateClass.getDeclaredMethod(method.getName(), Callable.class, Object[].class, Object.class);
        } catch (Exception e) {
            SdkLogger.err("Error in InstrumentationWrapper: " + e.getMessage() + ". Instrumentation for class: " + method.getDeclaringClass().getName() + ". Method: " + method.getName());
            return callable.call();
        }
        try {
            // The receiver is null, so the delegate method must be static; it gets the original
            // call as a Callable and can run it or replace it.
            return delegateMethod.invoke(null, callable, args, obj);
        } catch (InvocationTargetException ite) {
            // Rethrowing the cause keeps the reflection wrapper out of the caller's stack, so the
            // caller sees the exception the delegate threw.
            throw ite.getCause();
        }
    }
}
