package ru.welbelix.app;

import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowPackageInstaller;

/**
 * The host's part of an install: the system's PackageInstaller session. Robolectric's own session answers a commit at
 * once, with no status; this one keeps what was written and the committed status receiver, and the system's answer
 * is given by {@link #answer} (the script's {@code installer <status>}): the status, and for
 * STATUS_PENDING_USER_ACTION the confirmation intent, filled into the app's IntentSender as Android does.
 */
@Implements(PackageInstaller.Session.class)
public class ShadowInstallSession extends ShadowPackageInstaller.ShadowSession {
    /** The last committed session's bytes and status receiver. */
    public static byte[] committedApk;
    public static IntentSender committed;

    private final ByteArrayOutputStream written = new ByteArrayOutputStream();
    private boolean open;

    @Implementation
    protected OutputStream openWrite(String name, long offsetBytes, long lengthBytes) {
        open = true;
        return new OutputStream() {
            @Override
            public void write(int b) {
                written.write(b);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                written.write(b, off, len);
            }

            @Override
            public void close() {
                open = false;
            }
        };
    }

    @Implementation
    protected void fsync(OutputStream out) {
    }

    @Implementation
    protected void commit(IntentSender statusReceiver) {
        if (open) {
            throw new SecurityException("OutputStream still open");
        }
        committedApk = written.toByteArray();
        committed = statusReceiver;
    }

    /** The system answers the last committed session with this PackageInstaller status. */
    public static void answer(Context context, int status) throws IntentSender.SendIntentException {
        Intent fillIn = new Intent().putExtra(PackageInstaller.EXTRA_STATUS, status);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            fillIn.putExtra(Intent.EXTRA_INTENT, new Intent("android.content.pm.action.CONFIRM_INSTALL"));
        }
        committed.sendIntent(context, 0, fillIn, null, null);
    }

    @Resetter
    public static void reset() {
        committedApk = null;
        committed = null;
    }
}
