package app.download;

import android.content.Context;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;

import app.coroutines.ContinuationBase;
import app.intrinsics.Digest;
import app.intrinsics.DigestOutput;
import ru.welbelix.app.updates.UpdateDownloadWorker;

/**
 * Keeps streaming state alive across suspensions: both streams and their Closeables, the digests,
 * the buffer, byte counters, last reported percent and loop flags.
 */
public final class DownloadFileContinuation extends ContinuationBase {
    public int labelBits;
    public Context context;
    public DownloadSpec spec;
    public File directory;
    public File tempFile;
    public File targetFile;
    public Long totalSize;
    public Digest digest;
    public DigestOutput digestOutput;
    public Digest finalDigest;
    public Closeable outputCloseable;
    public FileOutputStream outputStream;
    public Closeable inputCloseable;
    public InputStream inputStream;
    public byte[] buffer;
    public Integer lastPercent;
    public long bytesWritten;
    public long startOffset;
    public int readCount;
    public int resumeFlag;
    public int loopIndex;
    public int progressFlag;
    public Object result;
    public final UpdateDownloadWorker worker;

    public DownloadFileContinuation(UpdateDownloadWorker worker, ContinuationBase completion) {
        super(completion);
        this.worker = worker;
    }

    @Override
    public final Object invokeSuspend(Object result)
            throws IOException, NoSuchAlgorithmException {
        this.result = result;
        // Sets the sign bit and keeps the lower bits, so label 3 becomes 0x80000003.
        this.labelBits |= 0x80000000;
        // Only null and 0L are passed, so everything the resumed stream needs must already be
        // stored in these fields.
        return this.worker.streamToFile(null, null, null, null, null, null, 0L, null, this);
    }
}
