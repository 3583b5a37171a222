/*
 * Reads the agent arguments into AppConfig, then builds a single Byte Buddy agent and installs it.
 * The submit-side rules attach the caller's context to each task, and the run-side rules make that
 * context current while the task runs. All four sets of rules are added to the same builder before
 * one installOn.
 */
package tornetia.javaagent.tooling;

import tornetia.javaagent.bootstrap.AgentJar;
import tornetia.javaagent.bootstrap.AgentStarter;
import tornetia.javaagent.bootstrap.SdkLogger;
import tornetia.javaagent.bootstrap.config.AppConfig;
import tornetia.javaagent.bootstrap.util.StringConstantsUtils;
import tornetia.javaagent.instrumentation.internal.executors.CallableInstrumentation;
import tornetia.javaagent.instrumentation.internal.executors.JavaExecutorInstrumentation;
import tornetia.javaagent.instrumentation.internal.executors.JavaForkJoinTaskInstrumentation;
import tornetia.javaagent.instrumentation.internal.executors.RunnableInstrumentation;
import tornetia.net.bytebuddy.agent.builder.AgentBuilder;
import tornetia.net.bytebuddy.dynamic.ClassFileLocator;
import tornetia.net.bytebuddy.utility.JavaModule;

import java.io.IOException;
import java.lang.instrument.Instrumentation;
import java.net.URISyntaxException;

import static tornetia.net.bytebuddy.matcher.ElementMatchers.nameStartsWith;

/**
 * Created by AgentInitializer through the agent class loader once the agent jar is on the
 * bootstrap search path.
 */
public class AgentStarterImpl implements AgentStarter {
    private final Instrumentation instrumentation;
    private final String agentArgs;

    public AgentStarterImpl(Instrumentation instrumentation, String agentArgs) {
        this.instrumentation = instrumentation;
        this.agentArgs = agentArgs;
    }

    @Override
    public void start() {
        // agentArgs must not be null. It is split on commas without trimming, so an empty string
        // yields one empty argument.
        AppConfig.parseCommandLineArgs(agentArgs.split(","));
        if (StringConstantsUtils.REPLAY.equals(StringConstantsUtils.MODE) || StringConstantsUtils.IS_INSTRUMENTATION_TESTING_ENABLED) {
            // Only REPLAY mode or instrumentation testing asks for the CLI server's host and port
            // here. The start IT expects a REPLAY run without it to end the JVM with status 1.
            AppConfig.getCliServerHostAndPort();
        }

        // The advice classes live in the agent jar; the bootstrap loader gives Byte Buddy no class
        // files, so they are read from the jar itself.
        ClassFileLocator agentJar;
        try {
            agentJar = ClassFileLocator.ForJarFile.of(AgentJar.get());
        } catch (IOException | URISyntaxException e) {
            // A jar that cannot be located or read stops start before any instrumentation is
            // installed.
            throw new IllegalStateException("Cannot read the agent jar", e);
        }
        // JDK classes are instrumented too, and those already loaded are retransformed.
        AgentBuilder agentBuilder = new AgentBuilder.Default()
                .disableClassFormatChanges()
                .with(AgentBuilder.RedefinitionStrategy.RETRANSFORMATION)
                .ignore(nameStartsWith("tornetia."))
                .with(new AgentBuilder.Listener.Adapter() {
                    @Override
                    public void onError(String typeName, ClassLoader classLoader, JavaModule module, boolean loaded, Throwable throwable) {
                        // Failures are logged per type and not rethrown, so start itself does not
                        // fail because one class could not be instrumented.
                        SdkLogger.err("Could not instrument " + typeName + ": " + throwable);
                    }
                });
        agentBuilder = JavaExecutorInstrumentation.instrument(agentBuilder, agentJar);
        agentBuilder = RunnableInstrumentation.instrument(agentBuilder, agentJar);
        agentBuilder = CallableInstrumentation.instrument(agentBuilder, agentJar);
        agentBuilder = JavaForkJoinTaskInstrumentation.instrument(agentBuilder, agentJar);
        // With class format changes disabled, no field can be added to the task classes, so their
        // contexts are held in the weak map of TaskContexts instead.
        agentBuilder.installOn(instrumentation);
    }
}
