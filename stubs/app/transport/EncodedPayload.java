// Stand-in for datatransport's BatchedLogRequest: the log requests of one upload.
package app.transport;

import java.util.List;

public final class EncodedPayload {
    public final List<Object> logRequests;

    public EncodedPayload(List<Object> logRequests) {
        this.logRequests = logRequests;
    }
}
