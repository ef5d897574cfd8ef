// Stand-in for datatransport's CctTransportBackend settings: the read timeout and the encoder holder.
package app.channel;

import androidx.lifecycle.t_2;

public final class BackendRequest {
    public final int readTimeoutMs;
    public final t_2 encoding;

    public BackendRequest(int readTimeoutMs, t_2 encoding) {
        this.readTimeoutMs = readTimeoutMs;
        this.encoding = encoding;
    }
}
