/*
 * Builds a Byte Buddy subclass of Greeter whose greet goes through InstrumentationWrapper to a
 * delegate named by class. Checks when the delegate runs and when the original runs, and how the
 * delegate's exception surfaces.
 */
package tornetia.javaagent.bootstrap;

import org.junit.jupiter.api.Test;
import tornetia.javaagent.TornetiaAgent;
import tornetia.net.bytebuddy.ByteBuddy;
import tornetia.net.bytebuddy.implementation.MethodDelegation;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static tornetia.net.bytebuddy.matcher.ElementMatchers.named;

class InstrumentationWrapperTest {

    public static class Greeter {
        public String greet(String name) {
            return "hello " + name;
        }
    }

    public static class Delegate {
        /**
         * The delegate gets a callable for the original method, the call's arguments and the
         * instance. The instance is the generated subclass, so its superclass is Greeter.
         */
        public static Object greet(Callable<?> original, Object[] args, Object target) throws Exception {
            if ("fail".equals(args[0])) {
                throw new IllegalStateException("delegate failed");
            }
            return "delegate(" + original.call() + ", " + target.getClass().getSuperclass().getSimpleName() + ")";
        }
    }

    public static class DelegateWithoutGreet {
    }

    private static Greeter instrumented(Class<?> delegate) throws Exception {
        // InterceptorClassNameBinder hands the delegate's class name to InstrumentationWrapper,
        // and that name is how the wrapper reaches the delegate.
        return new ByteBuddy().subclass(Greeter.class)
                .method(named("greet"))
                .intercept(MethodDelegation.withDefaultConfiguration()
                        .withBinders(new InterceptorClassNameBinder(delegate.getName()))
                        .to(InstrumentationWrapper.class))
                .make()
                .load(Greeter.class.getClassLoader())
                .getLoaded().getDeclaredConstructor().newInstance();
    }

    @Test
    void forwardsToTheDelegateOutsideTheUnmockedContext() throws Exception {
        Greeter greeter = instrumented(Delegate.class);
        // original.call() gives "hello bob", and the superclass of the subclass gives Greeter.
        assertEquals("delegate(hello bob, Greeter)", greeter.greet("bob"));

        AtomicReference<String> unmocked = new AtomicReference<>();
        TornetiaAgent.executeUnmocked(() -> unmocked.set(greeter.greet("bob")));
        // Inside executeUnmocked the delegate is skipped and the original result comes back.
        assertEquals("hello bob", unmocked.get());
    }

    @Test
    void rethrowsTheDelegatesOwnException() throws Exception {
        Greeter greeter = instrumented(Delegate.class);
        IllegalStateException e = assertThrows(IllegalStateException.class, () -> greeter.greet("fail"));
        // The delegate's exception arrives as itself, not wrapped.
        assertEquals("delegate failed", e.getMessage());
    }

    @Test
    void runsTheOriginalWhenTheDelegateLacksTheMethod() throws Exception {
        // A delegate class without greet falls back to the original method.
        assertEquals("hello bob", instrumented(DelegateWithoutGreet.class).greet("bob"));
    }
}
