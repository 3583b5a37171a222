/*
 * Loads a named class through an AgentClassLoader built for the given agent jar, wrapping the
 * loader's IOException in an unchecked RuntimeException.
 */
package tornetia.javaagent.bootstrap;

import java.io.File;
import java.io.IOException;

public class AgentClassLoaderWrapper {

    /**
     * Loads the required class using the AgentClassLoader
     */
    public static Class<?> loadClass(File javaagentFile, String className) throws ClassNotFoundException {
        // A loader is requested from getInstance on each call, so callers get no other checked
        // failure than ClassNotFoundException.
        ClassLoader agentClassLoader = createAgentClassLoader(javaagentFile);
        return agentClassLoader.loadClass(className);
    }

    private static ClassLoader createAgentClassLoader(File javaagentFile) {
        try {
            return AgentClassLoader.getInstance(javaagentFile, false);
        } catch (IOException e) {
            throw new RuntimeException("Failed to create AgentClassLoader", e);
        }
    }
}
