// Stand-in for datatransport's SynchronizationException (unchecked).
package errors;

public final class NetworkException extends RuntimeException {
    public NetworkException(String message, Throwable cause) {
        super(message, cause);
    }
}
