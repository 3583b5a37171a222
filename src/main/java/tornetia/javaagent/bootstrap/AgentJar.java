package tornetia.javaagent.bootstrap;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.CodeSource;

/**
 * Locates the SDK's own jar, or the classes folder when run from a build.
 */
public class AgentJar {
    private static final String CLASS_FILE = AgentJar.class.getName().replace('.', '/') + ".class";

    /**
     * Found once: the advice wrappers call get() on every task they see.
     */
    private static volatile File agentJar;

    public static File get() throws URISyntaxException {
        if (agentJar == null) {
            agentJar = locate();
        }
        return agentJar;
    }

    private static File locate() throws URISyntaxException {
        CodeSource codeSource = AgentJar.class.getProtectionDomain().getCodeSource();
        if (codeSource != null) {
            return new File(codeSource.getLocation().toURI());
        }
        // Loaded by the bootstrap loader, which gives no code source: the class file's URL, e.g.
        // "jar:file:/app/sdk.jar!/tornetia/javaagent/bootstrap/AgentJar.class", names the jar.
        URL classFile = ClassLoader.getSystemResource(CLASS_FILE);
        String location = classFile.toString();
        location = location.substring(0, location.length() - CLASS_FILE.length());
        if (location.startsWith("jar:")) {
            location = location.substring("jar:".length(), location.length() - "!/".length());
        }
        return new File(new URI(location));
    }
}
