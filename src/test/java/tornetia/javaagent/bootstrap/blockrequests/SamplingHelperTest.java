/*
 * Checks how SamplingHelper picks a mode for a method and path. It covers block rules, a sampling
 * header, the sampling rate, and a per-route status that recorded responses set and that later
 * responses or rules change or keep.
 */
package tornetia.javaagent.bootstrap.blockrequests;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static tornetia.javaagent.bootstrap.blockrequests.SamplingHelper.SamplingMode.BLOCK_LOCAL;
import static tornetia.javaagent.bootstrap.blockrequests.SamplingHelper.SamplingMode.RECORD_LOCAL;
import static tornetia.javaagent.bootstrap.blockrequests.SamplingHelper.SamplingMode.RECORD_TRACE;

/**
 * The rules are static state: each test starts with none and uses routes of its own.
 */
class SamplingHelperTest {

    @BeforeEach
    void clearRules() {
        SamplingHelper.getHttpConfigs().clear();
        BlockRequestsHelper.getHttpConfigs().clear();
    }

    private static SamplingHelper.SamplingMode mode(String method, String path) {
        // Passes null headers, so only the rules decide.
        return SamplingHelper.getHttpRequestSamplingMode(null, method, path);
    }

    @Test
    void aBlockRuleWithAPlaceholderAndNoMethodBlocksThatPathForAnyVerb() {
        BlockRequestsHelper.addHttpConfigs(new HttpBlockRequestsConfig("/blocked/{id}", null));
        // {id} matches one path segment of any value. With no method, the rule holds for DELETE
        // and GET alike.
        assertEquals(BLOCK_LOCAL, mode("DELETE", "/blocked/42"));
        assertEquals(BLOCK_LOCAL, mode("GET", "/blocked/7"));
        // An extra segment falls outside the template, and with no rule matching, the result is
        // RECORD_LOCAL.
        assertEquals(RECORD_LOCAL, mode("GET", "/blocked/7/more"));
    }

    @Test
    void theHeaderPicksTheModeAndAnUnknownValueFallsThrough() {
        SamplingHelper.addHttpConfigs(new HttpRequestSampleConfig("/header", "*", 0.0, null, null));
        String header = "tornetia-sampling-mode";
        // The header value takes precedence over the rate of 0.0.
        assertEquals(RECORD_TRACE, SamplingHelper.getHttpRequestSamplingMode(Map.of(header, "RECORD_TRACE"), "GET", "/header"));
        assertEquals(RECORD_LOCAL, SamplingHelper.getHttpRequestSamplingMode(Map.of(header, "RECORD_LOCAL"), "GET", "/header"));
        // Header values are compared case-sensitively. record_local is not a mode, so the rate of
        // 0.0 decides and blocks.
        assertEquals(BLOCK_LOCAL, SamplingHelper.getHttpRequestSamplingMode(Map.of(header, "record_local"), "GET", "/header"));
    }

    @Test
    void theSamplingRateDecidesBetweenBlockAndRecord() {
        SamplingHelper.addHttpConfigs(new HttpRequestSampleConfig("/never/{id}", "GET", 0.0, null, null));
        SamplingHelper.addHttpConfigs(new HttpRequestSampleConfig("/always/{id}", "GET", 1.0, null, null));
        // Rate 0.0 always blocks and rate 1.0 always records, so neither result depends on chance.
        assertEquals(BLOCK_LOCAL, mode("GET", "/never/1"));
        assertEquals(RECORD_LOCAL, mode("GET", "/always/1"));
    }

    @Test
    void aSlowResponseBlocksItsRouteUntilTheCoolOffEndsAndAFastOneReopensIt() throws InterruptedException {
        SamplingHelper.addHttpConfigs(new HttpRequestSampleConfig("/slow/{id}", "GET", 1.0, 100, 300));
        // The route key joins the method and the template, as in GET_::_/slow/{id}. A value of 500
        // counts as slow against this rule's limits of 100 and 300.
        SamplingHelper.considerHttpRequestForSampling("GET_::_/slow/{id}", 500);
        assertEquals(BLOCK_LOCAL, mode("GET", "/slow/7"));
        // POST has its own key, so only GET is blocked.
        assertEquals(RECORD_LOCAL, mode("POST", "/slow/7"));
        long deadline = System.currentTimeMillis() + 5000;
        // Polls every 20 ms for up to five seconds until the block lifts, instead of sleeping for
        // a fixed time.
        while (mode("GET", "/slow/7") == BLOCK_LOCAL && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertEquals(RECORD_LOCAL, mode("GET", "/slow/7"));

        SamplingHelper.considerHttpRequestForSampling("GET_::_/slow/{id}", 500);
        assertEquals(BLOCK_LOCAL, mode("GET", "/slow/7"));
        // A fast response of 50 reopens the route at once, without waiting for the cool-off.
        SamplingHelper.considerHttpRequestForSampling("GET_::_/slow/{id}", 50);
        assertEquals(RECORD_LOCAL, mode("GET", "/slow/7"));
        // java.util.Timer names its threads Timer-N, so a non-daemon one left behind shows up
        // here.
        assertTrue(Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("Timer-") && !t.isDaemon()),
                "reset timers must not keep the JVM alive");
    }

    @Test
    void manyRoutesAlikeInCountAndStatusStillSort() {
        SamplingHelper.addHttpConfigs(new HttpRequestSampleConfig("/a/.*", "GET", 1.0, 100, 10000));
        for (int i = 0; i < 200; i++) {
            // Even i records a plain route /a/pi and odd i a route with a trailing {x}. Every
            // third i is slow.
            String route = i % 2 == 0 ? "GET_::_/a/p" + i : "GET_::_/a/p" + i + "/{x}";
            SamplingHelper.considerHttpRequestForSampling(route, i % 3 == 0 ? 500 : 5);
        }
        for (int i = 0; i < 200; i++) {
            // Only an i divisible by 6 is both slow and on the plain route that /a/pi matches. For
            // example, 6 blocks, 3 is slow but on /a/p3/{x}, and 4 is plain but fast.
            assertEquals(i % 6 == 0 ? BLOCK_LOCAL : RECORD_LOCAL, mode("GET", "/a/p" + i), "route " + i);
        }
    }

    @Test
    void aRouteWithoutLimitsKeepsItsStatus() {
        SamplingHelper.addHttpConfigs(new HttpRequestSampleConfig("/b/{id}", "GET", 1.0, 100, 10000));
        SamplingHelper.considerHttpRequestForSampling("GET_::_/b/{id}", 500);
        SamplingHelper.getHttpConfigs().clear();
        // The replacement rule has no limits and a rate of 0.5.
        SamplingHelper.addHttpConfigs(new HttpRequestSampleConfig("/b/{id}", "GET", 0.5, null, null));

        SamplingHelper.considerHttpRequestForSampling("GET_::_/b/{id}", 5);
        // The fast response finds no limits to judge it by, so the blocked status stays and the
        // result does not depend on the 0.5 rate.
        assertEquals(BLOCK_LOCAL, mode("GET", "/b/7"));
    }
}
