/*
 * Represents a failed run as a RunState that carries a reason code and a message. It has value
 * equality, so two failures with the same code and message compare equal.
 */
package app.core;

import app.state.RunState;

/** Провал: код причины и сообщение. */
public final class FailureResult extends RunState {
    public final String code;
    public final String message;

    public FailureResult(String code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof FailureResult)) return false;
        FailureResult o = (FailureResult) other;
        return code.equals(o.code) && message.equals(o.message);
    }

    @Override
    public int hashCode() {
        // The hash is code*31 + message, built from the same two fields that equals compares.
        int hashCode = code.hashCode() * 31;
        return hashCode + message.hashCode();
    }

    @Override
    public String toString() {
        return "Failed(code=" + code + ", message=" + message + ")";
    }
}
