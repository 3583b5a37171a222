/*
 * Checks that executeUnmocked sets the unmocked flag only while its code runs and clears it even
 * after a throw. Also checks that start rejects a missing or empty argument and a service id that
 * is not a UUID.
 */
package tornetia.javaagent;

import org.junit.jupiter.api.Test;
import tornetia.javaagent.bootstrap.util.UnmockedContext;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TornetiaAgentTest {
    private static final String SERVICE_ID = "123e4567-e89b-12d3-a456-426614174000";

    @Test
    void executeUnmockedSetsTheContextOnlyInsideTheRunnable() throws Exception {
        AtomicBoolean seen = new AtomicBoolean();
        // The runnable runs before executeUnmocked returns, so the flag is read while set and
        // checked again once it is cleared.
        TornetiaAgent.executeUnmocked(() -> seen.set(UnmockedContext.isUnmockedContext()));
        assertTrue(seen.get());
        assertFalse(UnmockedContext.isUnmockedContext());

        // The runnable may throw a checked exception, which reaches the caller unchanged, message
        // included.
        IOException thrown = assertThrows(IOException.class, () -> TornetiaAgent.executeUnmocked(() -> {
            seen.set(UnmockedContext.isUnmockedContext());
            throw new IOException("boom");
        }));
        assertEquals("boom", thrown.getMessage());
        assertTrue(seen.get());
        assertFalse(UnmockedContext.isUnmockedContext());
    }

    @Test
    void startRejectsMissingArgumentsAndANonUuidServiceId() {
        String missing = "Invalid Tornetia agent arguments. Please provide serviceId, serviceName, apiKey and exporterUrl.";
        // Each row leaves out exactly one argument, as null or as an empty string, and every row
        // gets the same message.
        String[][] bad = {
                {null, "svc", "key", "http://x"}, {SERVICE_ID, "", "key", "http://x"},
                {SERVICE_ID, "svc", null, "http://x"}, {SERVICE_ID, "svc", "key", ""},
        };
        for (String[] args : bad) {
            IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                    () -> TornetiaAgent.start(args[0], args[1], args[2], args[3]));
            assertEquals(missing, e.getMessage());
        }
        // A service id that is present but malformed gets its own message.
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> TornetiaAgent.start("not-a-uuid", "svc", "key", "http://x"));
        assertEquals("Invalid serviceId. Please provide a valid UUID.", e.getMessage());
    }
}
