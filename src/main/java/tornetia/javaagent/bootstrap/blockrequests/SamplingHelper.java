/*
 * Decides for each incoming HTTP request whether to block it, record it locally or record a trace.
 * It also tracks slow routes so that they stop being recorded for a cool-off period.
 * considerHttpRequestForSampling takes a request identifier (method, delimiter, route template)
 * and an elapsed time, and updates the shared requestStatuses map and the reset timers.
 * getHttpRequestSamplingMode checks block rules, then a mode header, then those statuses, then
 * sampling rates, in that order. Both methods install a catch-all default rule when no rules
 * exist.
 */
package tornetia.javaagent.bootstrap.blockrequests;

import tornetia.javaagent.bootstrap.util.StringConstantsUtils;

import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class SamplingHelper {
    public enum SamplingMode {
        BLOCK_LOCAL,
        RECORD_LOCAL,
        RECORD_TRACE
    }

    /**
     * Names compared exactly against the sampling-mode header value.
     */
    public enum SAMPLING_MODE_HEADER_VALUES {
        BLOCK_LOCAL,
        RECORD_LOCAL,
        RECORD_TRACE
    }

    private static final List<HttpRequestSampleConfig> httpConfigs = new CopyOnWriteArrayList<>();
    /**
     * Keyed by the request identifier in colon form, so {id} and :id templates share one entry.
     */
    private static final ConcurrentHashMap<String, RequestStatus> requestStatuses = new ConcurrentHashMap<>();
    /**
     * At most one pending reset task per identifier, so a newer slow response can replace an older
     * reset.
     */
    private static final ConcurrentHashMap<String, TimerTask> clearRequestTimers = new ConcurrentHashMap<>();
    /**
     * One daemon thread runs every reset task, so slow responses add no threads and never keep the
     * JVM alive.
     */
    private static final Timer timer = new Timer(true);

    public static List<HttpRequestSampleConfig> getHttpConfigs() {
        return httpConfigs;
    }

    public static void addHttpConfigs(HttpRequestSampleConfig httpConfig) {
        httpConfigs.add(httpConfig);
    }

    public static void addDefaultHttpConfig() {
        // Matches any path and method, records every request, and sets a 10 s response limit with
        // a 60 s cool-off.
        addHttpConfigs(new HttpRequestSampleConfig(".*", "*", 1.0, 10000, 60000));
    }


    public static Pattern updateRegexPath(String path) {
        if (path != null) {
            // Example: "/users/{id}/posts" becomes "/users/:id/posts", then
            // "/users/([^/]+)/posts". Other regex characters in the path are left active.
            String standardPath = path.replaceAll("\\{([^}]+)}", ":$1");
            String regexPath = standardPath.replaceAll(":[^/]+", "([^/]+)");
            return Pattern.compile(regexPath);
        } else {
            throw new IllegalArgumentException("Path can't be null");
        }
    }

    public static void considerHttpRequestForSampling(String nonStandardRequestIdentifier, long totalTimeElapsedMs) {
        if(getHttpConfigs().isEmpty()) {
            // Ensures that a request is always checked against at least one rule.
            addDefaultHttpConfig();
        }
        String requestIdentifier = nonStandardRequestIdentifier.replaceAll("\\{([^}]+)}", ":$1");
        // The identifier must split into at least two parts: index 0 is the method and index 1 is
        // the route template.
        String[] identifierParts = requestIdentifier.split(StringConstantsUtils.REQUEST_IDENTIFIER_DELIMITER);
        String clusterPath = identifierParts[1];

        String regex = "/:([^/]+)";

        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(clusterPath);

        int pathParamsCount = 0;

        // Counts segments that start with ':'; for example, "/users/:id/posts/:pid" gives 2.
        while (matcher.find()) {
            pathParamsCount++;
        }

        // "/users/:id" becomes the regex /users/\w+, which matches /users/42 but not /users/a-b,
        // because \w excludes '-'.
        Pattern clusterPathRegex = Pattern.compile(clusterPath.replaceAll(":\\w+", "\\\\w+"));

        Integer maxResponseTimeMs = null;
        Integer coolOffPeriodMs = null;

        for (HttpRequestSampleConfig config : getHttpConfigs()) {
            // The first rule that sets both limits and matches the template wins, so list order
            // matters; the template, not a concrete path, is matched here.
            if ((config.getMaxResponseTimeMs() != null) && (config.getCoolOffPeriodMs() != null) && (config.getPath().matcher(clusterPath).matches() && (config.getMethod().equals("*") || config.getMethod().equalsIgnoreCase(identifierParts[0])))) {
                maxResponseTimeMs = config.getMaxResponseTimeMs();
                coolOffPeriodMs = config.getCoolOffPeriodMs();
                break;
            }
        }

        // With no matching config giving both limits there is nothing to check, and the route's
        // status stays as it was.
        if (maxResponseTimeMs == null) {
            return;
        }

        // The comparison is strict, so a response taking exactly the limit counts as fast.
        if (totalTimeElapsedMs > maxResponseTimeMs) {
            requestStatuses.put(requestIdentifier, new RequestStatus(pathParamsCount, false, clusterPathRegex));
            int finalPathParamsCount = pathParamsCount;
            TimerTask newClearRequestTimer = new TimerTask() {
                @Override
                public void run() {
                    requestStatuses.put(requestIdentifier, new RequestStatus(finalPathParamsCount, true, clusterPathRegex));
                    // The two-argument remove drops the entry only if it still points to this
                    // task, so a newer reset scheduled since is kept.
                    clearRequestTimers.remove(requestIdentifier, this);
                }
            };
            // A negative cool-off makes Timer.schedule throw IllegalArgumentException.
            timer.schedule(newClearRequestTimer, coolOffPeriodMs);
            TimerTask previousClearRequestTimer = clearRequestTimers.put(requestIdentifier, newClearRequestTimer);
            if (previousClearRequestTimer != null) {
                // The older reset is cancelled so it can't resume recording before the new
                // cool-off ends.
                previousClearRequestTimer.cancel();
            }
        } else {
            // A fast response resumes recording at once and cancels any pending reset.
            requestStatuses.put(requestIdentifier, new RequestStatus(pathParamsCount, true, clusterPathRegex));
            TimerTask pendingClearRequestTimer = clearRequestTimers.get(requestIdentifier);
            if (pendingClearRequestTimer != null) {
                pendingClearRequestTimer.cancel();
            }
        }
    }

    /**
     * Returns the first decision reached: a block rule, then a recognised header value, then a
     * blocked status for a matching route, then the sampling rate of the first matching rule. Only
     * the header can yield RECORD_TRACE.
     */
    public static SamplingMode getHttpRequestSamplingMode(Map<String, String> headers, String incomingRequestMethod, String incomingRequestPath) {
        if(getHttpConfigs().isEmpty()) {
            addDefaultHttpConfig();
        }
        // Blocked requests take top priority
        if(BlockRequestsHelper.isIncomingHttpRequestBlocked(incomingRequestPath, incomingRequestMethod)) {
            return SamplingMode.BLOCK_LOCAL;
        }
        // Check for Tornetia Sampling Mode Header
        if (headers != null && headers.containsKey(StringConstantsUtils.TORNETIA_SAMPLING_MODE_HEADER)) {
            String headerValue = headers.get(StringConstantsUtils.TORNETIA_SAMPLING_MODE_HEADER);
            if (headerValue.equals(SAMPLING_MODE_HEADER_VALUES.BLOCK_LOCAL.toString())) {
                return SamplingMode.BLOCK_LOCAL;
            } else if (headerValue.equals(SAMPLING_MODE_HEADER_VALUES.RECORD_LOCAL.toString())) {
                return SamplingMode.RECORD_LOCAL;
            } else if (headerValue.equals(SAMPLING_MODE_HEADER_VALUES.RECORD_TRACE.toString())) {
                return SamplingMode.RECORD_TRACE;
            }
        }

        // Fewer path params first, then recorded entries before blocked ones
        List<Map.Entry<String, RequestStatus>> sortedEntries = requestStatuses.entrySet()
                .stream()
                .sorted((a, b) -> {
                    // A literal route such as /users/me (0 parameters) is therefore checked before
                    // /users/:id (1 parameter) when both match /users/me.
                    if (a.getValue().getPathParamsCount() < b.getValue().getPathParamsCount()) {
                        return -1;
                    } else if (a.getValue().getPathParamsCount() > b.getValue().getPathParamsCount()) {
                        return 1;
                    } else {
                        return Boolean.compare(b.getValue().isShouldRecord(), a.getValue().isShouldRecord());
                    }
                })
                .collect(Collectors.toList());

        for (Map.Entry<String, RequestStatus> entry : sortedEntries) {
            String requestIdentifier = entry.getKey();
            RequestStatus requestStatus = entry.getValue();
            String[] parts = requestIdentifier.split(StringConstantsUtils.REQUEST_IDENTIFIER_DELIMITER);
            String verb = parts[0];
            // The verb is compared case-sensitively here, unlike in the rule checks; the first
            // matching status decides, and a recording status ends the scan so the sampling rate
            // can still apply.
            if (verb.equals(incomingRequestMethod) && requestStatus.getClusterPathRegex().matcher(incomingRequestPath).matches()) {
                if (!requestStatus.isShouldRecord()) {
                    return SamplingMode.BLOCK_LOCAL;
                } else {
                    break;
                }
            }
        }

        for (HttpRequestSampleConfig config : getHttpConfigs()) {
            if ((config.getSamplingRate() != null) && (config.getMethod().equals("*") || config.getMethod().equalsIgnoreCase(incomingRequestMethod)) && (config.getPath().matcher(incomingRequestPath).matches())) {
                // Example: with rate 0.25, a draw of 0.6 blocks the request and a draw of 0.1
                // records it.
                if (Math.random() > config.getSamplingRate()) {
                    return SamplingMode.BLOCK_LOCAL;
                } else {
                    return SamplingMode.RECORD_LOCAL;
                }
            }
        }

        // When no rule has a sampling rate that matches, the request is recorded.
        return SamplingMode.RECORD_LOCAL;
    }
}
