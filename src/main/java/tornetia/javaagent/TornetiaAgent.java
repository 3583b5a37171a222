package tornetia.javaagent;

import tornetia.io.opentelemetry.context.Context;
import tornetia.io.opentelemetry.context.Scope;
import tornetia.javaagent.bootstrap.AgentInitializer;
import tornetia.javaagent.bootstrap.AgentJar;
import tornetia.javaagent.bootstrap.SdkLogger;
import tornetia.javaagent.bootstrap.ThrowingRunnable;
import tornetia.javaagent.bootstrap.util.StringConstantsUtils;
import tornetia.javaagent.bootstrap.util.UnmockedContext;
import tornetia.net.bytebuddy.agent.ByteBuddyAgent;

import java.io.File;
import java.io.IOException;
import java.lang.instrument.Instrumentation;
import java.net.URISyntaxException;
import java.util.UUID;
import java.util.jar.JarFile;

/**
 * Entry class that validates the Tornetia arguments, installs instrumentation once, and lets
 * callers run code outside mocking.
 */
public class TornetiaAgent {

    /**
     * Set before any work is done, so a start that fails or finds Tornetia disabled is never
     * retried by later calls.
     */
    private static boolean agentStarted = false;

    /**
     * Entry point that starts the agent with the given arguments.
     * @param serviceId is a unique identifier for the service
     * @param serviceName is the name of the service
     * @param apiKey is the api key
     * @param exporterUrl is the url for the exporter
     */
    public static void premain(String serviceId, String serviceName, String apiKey, String exporterUrl) {
        start(serviceId, serviceName, apiKey, exporterUrl);
    }

    /**
     * Starts the Tornetia agent once; later calls return without doing anything.
     * @param serviceId is a unique identifier for the service
     * @param serviceName is the name of the service
     * @param apiKey is the api key
     * @param exporterUrl is the url for the exporter
     */
    public static void start(String serviceId, String serviceName, String apiKey, String exporterUrl) {
        // Validation runs on every call, before the started check, so a repeated call with bad
        // arguments still throws.
        if (serviceId == null || serviceId.isEmpty() || serviceName == null || serviceName.isEmpty() ||
                apiKey == null || apiKey.isEmpty() || exporterUrl == null || exporterUrl.isEmpty()) {
            throw new IllegalArgumentException("Invalid Tornetia agent arguments. Please provide serviceId, serviceName, apiKey and exporterUrl.");
        }

        // Validate serviceId
        try {
            UUID.fromString(serviceId);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Invalid serviceId. Please provide a valid UUID.");
        }

        // Concatenate the arguments into a comma-separated string
        String agentArgs = serviceId + "," + serviceName + "," + apiKey + "," + exporterUrl;

        // Only the first valid call gets past here. The argument string built above is dropped on
        // later calls.
        if (agentStarted) {
            return;
        }

        agentStarted = true;
        // Instrumentation is installed even when the mode check below then disables Tornetia.
        Instrumentation inst = ByteBuddyAgent.install();
        try {
            // Runs only in RECORD or REPLAY mode, or when instrumentation testing is enabled. A
            // null MODE disables it even if that flag is set.
            if (StringConstantsUtils.MODE == null || (!StringConstantsUtils.MODE.equals(StringConstantsUtils.RECORD) && !StringConstantsUtils.MODE.equals(StringConstantsUtils.REPLAY) && !StringConstantsUtils.IS_INSTRUMENTATION_TESTING_ENABLED)) {
                SdkLogger.info("Tornetia is disabled");
                return;
            }
            SdkLogger.info("Starting Tornetia java agent");

            // The agent jar must be on the bootstrap search path before the starter is created
            // from it.
            File javaagentFile = installBootstrapJar(inst);
            AgentInitializer.initialize(inst, javaagentFile, agentArgs);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    private static synchronized File installBootstrapJar(Instrumentation inst)
            throws IOException, URISyntaxException {
        File javaagentFile = AgentJar.get();
        // The second argument turns off signature verification of the jar.
        JarFile agentJar = new JarFile(javaagentFile, false);
        inst.appendToBootstrapClassLoaderSearch(agentJar);
        return javaagentFile;
    }

   /**
    * This method allows users to run a block of code that should be executed in an
    * unmocked context.
    * @param runnable A custom block of code that should be executed in an unmocked context
    * @throws Exception if the runnable throws an exception
    */
    public static void executeUnmocked(ThrowingRunnable runnable) throws Exception {
        // The scope is closed even if the runnable throws, so the previous context is restored.
        Context unmockedContext = UnmockedContext.createUnmockedContext();
        try (Scope scope = unmockedContext.makeCurrent()) {
            runnable.run();
        }
    }
}
