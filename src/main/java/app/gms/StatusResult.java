/*
 * Final result type that passes a Play services Status straight to BaseStatusResult.
 */
package app.gms;

import com.google.android.gms.common.api.Status;

import results.BaseStatusResult;

public final class StatusResult extends BaseStatusResult {
    public StatusResult(Status status) {
        super(status);
    }
}
