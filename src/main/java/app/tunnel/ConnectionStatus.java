package app.tunnel;

/**
 * Stage of the tunnel session. The order is relied on: TunnelHelper.buildStatus switches on the
 * ordinal. label() is the wire name that Dart, the logs and the process summary see.
 */
public enum ConnectionStatus {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    DISCONNECTING,
    ERROR;

    public final String label() {
        switch (this) {
            case CONNECTING:
                return "connecting";
            case CONNECTED:
                return "connected";
            case DISCONNECTING:
                return "stopping";
            case ERROR:
                return "failed";
            default:
                return "idle";
        }
    }
}
