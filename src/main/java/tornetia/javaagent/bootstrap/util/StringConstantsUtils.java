/*
 * Holds shared string constants, settings read from environment variables once when the class
 * loads, and the app's readiness state. Static fields are set in textual order, so each
 * environment-derived value exists before anything computed from it.
 */
package tornetia.javaagent.bootstrap.util;

import tornetia.io.opentelemetry.context.ContextKey;
import tornetia.net.bytebuddy.description.type.TypeDefinition;

public class StringConstantsUtils {
    public static final String HT_MODE = "HT_MODE";
    public static final String RECORD = "RECORD";
    /**
     * Context key for the do-not-mock flag; UnmockedContext stores and reads "yes" under it.
     */
    public static final ContextKey<String> HT_DO_NOT_MOCK =
            ContextKey.named("HT_DO_NOT_MOCK");
    public static final String DISABLED = "DISABLED";
    public static final String REPLAY = "REPLAY";

    public static final String sdkVersion = "0.1.13-alpha.47";
    public static final String packageLibVersion = sdkVersion;

    public static final String inputValueHashWithoutLangType = "inputValueHashWithoutLangType";
    public static final String outputValueHashWithoutLangType = "outputValueHashWithoutLangType";

    public static final String logMsg1 = "Method";
    public static final String logMsg2 = "not supported yet.";
    public static final String APP_STATUS = "APP_STATUS";
    public static final String UP_STATUS = "UP";
    public static final String JDBC_DELIMITER = " <->";

    public static final String HT_INSTRUMENTATION_TESTING_MODE =
            System.getenv("HT_INSTRUMENTATION_TESTING_MODE");

    public static final String AMQP_REPLAY_TIMEOUT_IN_MS = System.getenv("AMQP_REPLAY_TIMEOUT_IN_MS");
    public static final String DEBUG_MODE = System.getenv("DEBUG");


    /**
     * True only when the variable is exactly ENABLED, matched case-sensitively; an unset variable
     * gives null, and equals then returns false. This line must stay below
     * HT_INSTRUMENTATION_TESTING_MODE, because that field is not a compile-time constant and would
     * still be null if read earlier.
     */
    public static final boolean IS_INSTRUMENTATION_TESTING_ENABLED = "ENABLED".equals(StringConstantsUtils.HT_INSTRUMENTATION_TESTING_MODE);
    public static final String TORNETIA_SAMPLING_MODE_HEADER = "tornetia-sampling-mode";
    public static final String REQUEST_IDENTIFIER_DELIMITER  = "_::_";

    public static final String HT_SDK_PLATFORM_HEADER = "ht-sdk-platform-header";
    public static final String HT_SDK_PLATFORM = "Java";


    /**
     * Returns the type name, with a fallback when resolving it throws IllegalStateException. A
     * message such as "Cannot resolve type description for a.B" yields "a.B", and any other
     * message yields "?".
     */
    public static String safeTypeDefinitionName(TypeDefinition td) {
        try {
            return td.getTypeName();
        } catch (IllegalStateException ex) {
            String message = ex.getMessage();
            if (message.startsWith("Cannot resolve type description for ")) {
                return message.replace("Cannot resolve type description for ", "");
            }
            return "?";
        }
    }

    /**
     * Read once when the class loads and not final, so other code can reassign it; it stays null
     * when HT_MODE is unset.
     */
    public static String MODE = System.getenv(HT_MODE);

    /**
     * Null until markAppAsReady sets it to UP.
     */
    public static String appStatus;

    public static String PARENT_REQUEST_HEADER = "tornetia-parent-req-id";

    public static void markAppAsReady() {
        appStatus = UP_STATUS;
    }

    public static String getAppStatus() {
        return appStatus;
    }

    public static boolean debugMode() {
        if(DEBUG_MODE == null) {
            return false;
        }
        // Plain string comparison, so "ht*" matches only that literal text and is not treated as a
        // wildcard.
        return DEBUG_MODE.equals("ht-sdk") || DEBUG_MODE.equals("ht*");
    }
}
