/*
 * Immutable snapshot of one route's recording state, kept by SamplingHelper. It holds whether the
 * route should be recorded, how many path parameters its template has (used to order candidates,
 * fewest first) and a regex that matches concrete paths for the template.
 */
package tornetia.javaagent.bootstrap.blockrequests;

import java.util.regex.Pattern;

public class RequestStatus {
    private final int pathParamsCount;
    private final boolean shouldRecord;
    private final Pattern clusterPathRegex;

    public int getPathParamsCount() {
        return pathParamsCount;
    }

    public boolean isShouldRecord() {
        return shouldRecord;
    }

    public Pattern getClusterPathRegex() {
        return clusterPathRegex;
    }

    public RequestStatus(int pathParamsCount, boolean shouldRecord, Pattern clusterPathRegex) {
        this.pathParamsCount = pathParamsCount;
        this.shouldRecord = shouldRecord;
        this.clusterPathRegex = clusterPathRegex;
    }
}
