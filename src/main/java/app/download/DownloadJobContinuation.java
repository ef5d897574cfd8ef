package app.download;

import android.content.Context;

import app.coroutines.ContinuationBase;
import ru.welbelix.app.updates.UpdateDownloadWorker;

/**
 * Keeps the state of the suspended promoteToForeground call alive between suspensions.
 */
public final class DownloadJobContinuation extends ContinuationBase {
    public Context context;
    public Object result;
    public int labelBits;
    public final UpdateDownloadWorker worker;

    public DownloadJobContinuation(UpdateDownloadWorker worker, ContinuationBase completion) {
        super(completion);
        this.worker = worker;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Sets the int sign bit and keeps the lower bits, so label 2 becomes 0x80000002.
        this.labelBits |= 0x80000000;
        // The arguments are null here, so anything the call needs must already be saved in this
        // object.
        return this.worker.promoteToForeground(null, null, this);
    }
}
