/*
 * One sampling rule, matched by path pattern and method, where a null method becomes "*".
 * SamplingHelper treats samplingRate as the chance that a matching request is recorded. It uses
 * maxResponseTimeMs together with coolOffPeriodMs to stop recording a route for a while after a
 * slow response. A rule whose value is null for a given check is skipped by that check.
 */
package tornetia.javaagent.bootstrap.blockrequests;

import java.util.Objects;
import java.util.regex.Pattern;

public class HttpRequestSampleConfig {
    private Pattern path;
    private String method;
    /**
     * Compared with Math.random(), so 1.0 records every matching request and 0.25 records about a
     * quarter of them.
     */
    private Double samplingRate;
    /**
     * A response slower than this many milliseconds stops the route from being recorded.
     */
    private Integer maxResponseTimeMs;
    /**
     * Milliseconds after a slow response before recording of that route resumes.
     */
    private Integer coolOffPeriodMs;

    public HttpRequestSampleConfig(String path, String method, Double samplingRate, Integer maxResponseTimeMs, Integer coolOffPeriodMs) {
        // updateRegexPath throws IllegalArgumentException on a null path; the Pattern constructor
        // takes its pattern as given.
        this.path = SamplingHelper.updateRegexPath(path);
        this.method = Objects.requireNonNullElse(method, "*");
        this.samplingRate = samplingRate;
        this.maxResponseTimeMs = maxResponseTimeMs;
        this.coolOffPeriodMs = coolOffPeriodMs;
    }

    public HttpRequestSampleConfig(Pattern path, String method, Double samplingRate, Integer maxResponseTimeMs, Integer coolOffPeriodMs) {
        this.path = path;
        this.method = Objects.requireNonNullElse(method, "*");
        this.samplingRate = samplingRate;
        this.maxResponseTimeMs = maxResponseTimeMs;
        this.coolOffPeriodMs = coolOffPeriodMs;
    }

    public Pattern getPath() {
        return path;
    }

    public void setPath(Pattern path) {
        this.path = path;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public Double getSamplingRate() {
        return samplingRate;
    }

    public void setSamplingRate(Double samplingRate) {
        this.samplingRate = samplingRate;
    }

    public Integer getMaxResponseTimeMs() {
        return maxResponseTimeMs;
    }

    public void setMaxResponseTimeMs(Integer maxResponseTimeMs) {
        this.maxResponseTimeMs = maxResponseTimeMs;
    }

    public Integer getCoolOffPeriodMs() {
        return coolOffPeriodMs;
    }

    public void setCoolOffPeriodMs(Integer coolOffPeriodMs) {
        this.coolOffPeriodMs = coolOffPeriodMs;
    }
}
