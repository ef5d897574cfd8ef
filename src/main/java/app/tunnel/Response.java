/*
 * Immutable value of a status number, a header map and an empty-body flag, compared by all three.
 */
package app.tunnel;

import java.util.LinkedHashMap;

public final class Response {
    public final int status;
    public final LinkedHashMap headers;
    public final boolean emptyBody;

    public Response(int status, LinkedHashMap headers, boolean emptyBody) {
        this.status = status;
        // The caller's map is stored as given, so later changes to it also change equals, hashCode
        // and toString of this response.
        this.headers = headers;
        this.emptyBody = emptyBody;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof Response)) return false;
        Response that = (Response) other;
        if (this.status != that.status) return false;
        // Map equality ignores insertion order, so the same headers added in another order still
        // compare equal.
        if (!this.headers.equals(that.headers)) return false;
        if (this.emptyBody != that.emptyBody) return false;
        return true;
    }

    @Override
    public final int hashCode() {
        int result = Integer.hashCode(this.status);
        result = 31 * result + this.headers.hashCode();
        result = 31 * result + Boolean.hashCode(this.emptyBody);
        return result;
    }

    @Override
    public final String toString() {
        return "Response(status=" + this.status + ", headers=" + this.headers + ", emptyBody=" + this.emptyBody + ")";
    }
}
