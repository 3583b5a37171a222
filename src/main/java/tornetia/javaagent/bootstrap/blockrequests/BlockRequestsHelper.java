/*
 * Holds the process-wide list of HTTP block rules and checks incoming requests against them. A
 * request is blocked when any rule matches both its method and its full path. The copy-on-write
 * list lets rules be added while other threads iterate over it.
 */
package tornetia.javaagent.bootstrap.blockrequests;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BlockRequestsHelper {
    private static final List<HttpBlockRequestsConfig> httpConfigs = new CopyOnWriteArrayList<>();

    public static List<HttpBlockRequestsConfig> getHttpConfigs() {
        return httpConfigs;
    }

    public static void addHttpConfigs(HttpBlockRequestsConfig httpConfig) {
        httpConfigs.add(httpConfig);
    }

    public static boolean isIncomingHttpRequestBlocked(String incomingRequestPath, String incomingRequestMethod) {
        for (HttpBlockRequestsConfig config : getHttpConfigs()) {
            // "*" is matched literally as any method; other methods are compared
            // case-insensitively.
            boolean isMethodMatch = config.getMethod().equals("*") || config.getMethod().equalsIgnoreCase(incomingRequestMethod);
            // matches() requires the pattern to cover the whole path, not a prefix.
            boolean isPathMatch = config.getPath().matcher(incomingRequestPath).matches();
            if (isMethodMatch && isPathMatch) {
                return true;
            }
        }
        return false;
    }
}
