/*
 * Holds the agent's process-wide settings in static fields, which are read through static getters.
 * parseCommandLineArgs fills them from the agent argument list, and getCliServerHostAndPort fills
 * them from environment variables. Each getter returns null, or 0 for the port, until its loader
 * has run, so the loaders must be called first. On bad input each loader logs an error and exits
 * the JVM instead of returning.
 */
package tornetia.javaagent.bootstrap.config;

import tornetia.javaagent.bootstrap.SdkLogger;
import tornetia.javaagent.bootstrap.util.StringConstantsUtils;

import java.util.Map;

public class AppConfig {
    private static String serviceId;
    private static String serviceName;
    private static String apiKey;
    private static String htCliServerHost;
    private static int htCliServerPort;
    /**
     * Raw port text taken from the environment, kept so it can be parsed into htCliServerPort.
     */
    private static String port;
    public static String exporterUrl;

    public static void parseCommandLineArgs(String[] args) {
        // Arguments are positional, and anything after the fourth is ignored.
        if (args.length < 4) {
            SdkLogger.err("Invalid arguments. Usage: <serviceId>,<serviceName>,<apiKey>,<exporterUrl>");
            System.exit(1);
        }
        serviceId = args[0];
        serviceName = args[1];
        apiKey = args[2];
        exporterUrl = args[3];
    }

    public static String getServiceId() {
        return serviceId;
    }

    public static String getApiKey() {
        return apiKey;
    }

    public static String getHtCliServerHost(){
        return htCliServerHost;
    }

    public static int getHtCliServerPort(){
        return htCliServerPort;
    }

    public static String getExporterUrl(){
        return exporterUrl;
    }

    public static void getCliServerHostAndPort(){
        Map<String,String> env = System.getenv();

        // When the instrumentation-testing flag is set, the mock server variables are read instead
        // of the real ones.
        if (StringConstantsUtils.IS_INSTRUMENTATION_TESTING_ENABLED){
            htCliServerHost = env.get("HT_MOCK_CLI_SERVER_HOST");
            port = env.get("HT_MOCK_CLI_SERVER_PORT");
        }
        else{
            htCliServerHost = env.get("HT_CLI_SERVER_HOST");
            port = env.get("HT_CLI_SERVER_PORT");
        }

        if(htCliServerHost == null){
            SdkLogger.err("Please set env var HT_CLI_SERVER_HOST(don't include protocol)");
            System.exit(1);
        }

        if(port == null){
            SdkLogger.err("Please set env var HT_CLI_SERVER_PORT");
            System.exit(1);
        }

        try{
            // For example, "8080" yields 8080, while "80a" lands in the catch and ends the
            // process.
            htCliServerPort = Integer.parseInt(port);
        }
        catch(NumberFormatException e){
            SdkLogger.err("Please set a valid port number for env var HT_CLI_SERVER_PORT.");
            System.exit(1);
        }
    }

    public static String getServiceName() {
        return serviceName;
    }

    public static void setServiceName(String serviceName) {
        AppConfig.serviceName = serviceName;
    }
}
