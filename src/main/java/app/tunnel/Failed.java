/*
 * Immutable failure value that pairs a code with a message, as a TunnelHelper subtype with value
 * equality over both fields.
 */
package app.tunnel;

public final class Failed extends TunnelHelper {

    public final String code;

    public final String message;

    /**
     * Stores the arguments as given, with no check for null.
     */
    public Failed(String code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public final String toString() {
        return "Failed(code=" + this.code + ", message=" + this.message + ")";
    }

    @Override
    public final int hashCode() {
        // Both fields must be non-null, because hashCode and equals dereference them directly.
        return this.message.hashCode() + (this.code.hashCode() * 31);
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Failed)) {
            return false;
        }
        Failed failed = (Failed) obj;
        return this.code.equals(failed.code) && this.message.equals(failed.message);
    }
}
