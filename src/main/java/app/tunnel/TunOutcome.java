/*
 * Immutable result that carries an integer file descriptor together with a code and a message,
 * compared and hashed by all three fields.
 */
package app.tunnel;

public final class TunOutcome {
    /**
     * Kept as a plain int; nothing here opens or closes it.
     */
    public final int fd;

    public final String code;

    public final String message;

    public TunOutcome(int fd, String code, String message) {
        this.fd = fd;
        this.code = code;
        this.message = message;
    }

    @Override
    public final String toString() {
        return "TunOutcome(fd=" + this.fd + ", code=" + this.code + ", message=" + this.message + ")";
    }

    @Override
    public final int hashCode() {
        // The message must be non-null here, and both code and message must be non-null in equals,
        // since they are dereferenced directly.
        return this.message.hashCode() + b3.d_2.g(this.code, Integer.hashCode(this.fd) * 31, 31);
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TunOutcome)) {
            return false;
        }
        TunOutcome tunOutcome = (TunOutcome) obj;
        return this.fd == tunOutcome.fd && this.code.equals(tunOutcome.code) && this.message.equals(tunOutcome.message);
    }
}
