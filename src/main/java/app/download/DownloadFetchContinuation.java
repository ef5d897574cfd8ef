package app.download;

import java.net.HttpURLConnection;

import app.coroutines.ContinuationBase;
import ru.welbelix.app.updates.UpdateDownloadWorker;

/**
 * Keeps the open connection alive while downloadFile is suspended.
 */
public final class DownloadFetchContinuation extends ContinuationBase {
    public HttpURLConnection connection;
    public Object result;
    public int labelBits;
    public final UpdateDownloadWorker worker;

    public DownloadFetchContinuation(UpdateDownloadWorker worker, ContinuationBase completion) {
        super(completion);
        this.worker = worker;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.labelBits |= 0x80000000;
        // Every argument is null, so the call has to work from the fields saved here.
        return this.worker.downloadFile(null, null, null, null, null, this);
    }
}
