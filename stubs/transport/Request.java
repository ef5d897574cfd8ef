// Stand-in for datatransport's TransportContext: backend name, extras and priority of a batch.
package transport;

public final class Request {
    public final String backendName;
    public final byte[] extras;
    public final int priority;

    public Request(String backendName, byte[] extras, int priority) {
        this.backendName = backendName;
        this.extras = extras;
        this.priority = priority;
    }

    @Override
    public String toString() {
        return "TransportContext(" + backendName + ", " + priority + ")";
    }
}
