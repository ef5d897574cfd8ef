// Stand-in for Play services' Result base holding a Status.
package results;

import com.google.android.gms.common.api.Status;

public class BaseStatusResult {
    public final Status status;

    public BaseStatusResult(Status status) {
        this.status = status;
    }

    public Status getStatus() {
        return status;
    }
}
