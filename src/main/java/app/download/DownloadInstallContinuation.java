package app.download;

import android.content.Context;

import java.io.File;

import app.coroutines.ContinuationBase;
import ru.welbelix.app.updates.UpdateDownloadWorker;

/**
 * Keeps context, spec and the three files alive while runUpdate is suspended.
 */
public final class DownloadInstallContinuation extends ContinuationBase {
    public Context context;
    public DownloadSpec spec;
    public File directory;
    public File tempFile;
    public File targetFile;
    public Object result;
    public int labelBits;
    public final UpdateDownloadWorker worker;

    public DownloadInstallContinuation(UpdateDownloadWorker worker, ContinuationBase completion) {
        super(completion);
        this.worker = worker;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Sets the sign bit and keeps the lower bits, so label 1 becomes 0x80000001.
        this.labelBits |= 0x80000000;
        return UpdateDownloadWorker.runUpdate(this.worker, this);
    }
}
