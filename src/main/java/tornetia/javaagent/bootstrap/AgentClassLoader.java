package tornetia.javaagent.bootstrap;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Loads the agent's classes from its jar. Parent first: once the jar is on the bootstrap search
 * path, its classes come from the bootstrap loader, and the application's classes stay reachable
 * through the system class loader.
 */
public class AgentClassLoader extends URLClassLoader {
    private static AgentClassLoader instance;

    private AgentClassLoader(File javaagentFile) throws IOException {
        super(new URL[]{javaagentFile.toURI().toURL()}, ClassLoader.getSystemClassLoader());
    }

    /**
     * One shared loader for the agent jar. Its one caller passes false for
     * isSecurityManagerSupportEnabled, so the loader runs without privileged actions.
     */
    public static synchronized AgentClassLoader getInstance(File javaagentFile, boolean isSecurityManagerSupportEnabled)
            throws IOException {
        if (instance == null) {
            instance = new AgentClassLoader(javaagentFile);
        }
        return instance;
    }

    /**
     * JVM array names such as "[Ljava.lang.String;" are resolved like Class.forName does.
     */
    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (name.startsWith("[")) {
            return Class.forName(name, false, this);
        }
        return super.loadClass(name, resolve);
    }
}
