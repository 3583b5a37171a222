/*
 * Builds and starts the agent starter. Its implementation class is loaded by name from the agent
 * jar through AgentClassLoaderWrapper, constructed reflectively with the Instrumentation and the
 * comma-separated argument string, kept in a static field, and then started. execute just runs the
 * privileged action in place, with no AccessController call.
 */
package tornetia.javaagent.bootstrap;

import tornetia.javax.annotation.Nullable;

import java.io.File;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Constructor;
import java.security.PrivilegedExceptionAction;

public class AgentInitializer {

    @Nullable
    private static AgentStarter agentStarter = null;

    public static void initialize(Instrumentation inst, File javaagentFile, String agentArgs) throws Exception {
        execute(new PrivilegedExceptionAction<Void>() {
            @Override
            public Void run() throws Exception {
                agentStarter = createAgentStarter(javaagentFile, inst, agentArgs);
                agentStarter.start();
                return null;
            }
        });
    }

    private static AgentStarter createAgentStarter(
            File javaagentFile, Instrumentation instrumentation, String agentArgs) throws Exception {
        // AgentStarterImpl is the implementation of the AgentStarter interface,
        // loaded using a separate agent classloader
        Class<?> starterClass = AgentClassLoaderWrapper.loadClass(javaagentFile, "tornetia.javaagent.tooling.AgentStarterImpl");
        // The loaded class must declare a constructor taking exactly (Instrumentation, String), or
        // getDeclaredConstructor throws NoSuchMethodException.
        Constructor<?> constructor = starterClass.getDeclaredConstructor(Instrumentation.class, String.class);
        return (AgentStarter) constructor.newInstance(instrumentation, agentArgs);
    }

    private static void execute(PrivilegedExceptionAction<Void> action) throws Exception {
        action.run();
    }

    private AgentInitializer() {}
}
