/*
 * Runs the example in a child JVM for each test and checks its exit status and printed lines for
 * record mode, for no mode and for replay mode.
 */
package tornetia.javaagent;

import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Each start runs in a fresh JVM: the README's example on the built jar.
 */
class TornetiaAgentStartIT {

    private static String[] runExample(Map<String, String> env) throws Exception {
        // Uses the java binary of the running JVM, with the jar and example paths taken from
        // system properties that the build has to set.
        ProcessBuilder builder = new ProcessBuilder(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("tornetia.jar"), System.getProperty("tornetia.example"))
                .redirectErrorStream(true);
        // Drops every HT_ variable and DEBUG inherited from the test's environment, so only the
        // given map decides the mode.
        builder.environment().keySet().removeIf(name -> name.startsWith("HT_") || name.equals("DEBUG"));
        builder.environment().putAll(env);
        Process process = builder.start();
        // Reads to end of stream before waitFor, so a child that writes a lot cannot block on a
        // full pipe.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new String[]{String.valueOf(process.waitFor()), output};
    }

    @Test
    void recordModeCarriesTheUnmockedContextToTheTasks() throws Exception {
        String[] result = runExample(Map.of("HT_MODE", "RECORD"));
        String output = result[1];
        assertEquals("0", result[0], output);
        assertTrue(output.contains("AppConfig: serviceId=123e4567-e89b-12d3-a456-426614174000 serviceName=orders"
                + " apiKey=demo-key exporterUrl=http://localhost:4318"), output);
        // In RECORD mode, all four submission styles see the unmocked context inside
        // executeUnmocked and none see it outside.
        assertTrue(output.contains("inside executeUnmocked:  execute=true submit=true invokeAll=true forkJoin=true"), output);
        assertTrue(output.contains("outside executeUnmocked: execute=false submit=false invokeAll=false forkJoin=false"), output);
    }

    @Test
    void withoutAModeTheSdkIsDisabled() throws Exception {
        String output = runExample(Map.of())[1];
        assertTrue(output.contains("HT_INFO: Tornetia is disabled"), output);
        // Without HT_MODE, even the inside run reports false.
        assertTrue(output.contains("inside executeUnmocked:  execute=false submit=false invokeAll=false forkJoin=false"), output);
    }

    @Test
    void replayModeWithoutTheCliServerHostEndsTheJvm() throws Exception {
        String[] result = runExample(Map.of("HT_MODE", "REPLAY"));
        // Only the exit status is asserted. The output serves as the failure message.
        assertEquals("1", result[0], result[1]);
    }
}
