package status;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.tunnel.StatusSnapshot;
import app.tunnel.VpnController;

/**
 * Status preload cache for the capabilities reply: a load in progress (loadThread), the last snapshot
 * (cached), and the load itself, which reads the status through VpnController and keeps it there too.
 */
public final class SnapshotLoader {
    public static final SnapshotLoader INSTANCE = new SnapshotLoader();
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static volatile Thread loadThread;
    public static volatile StatusSnapshot cached;

    private SnapshotLoader() {
    }

    public static StatusSnapshot load(Context context) {
        StatusSnapshot snapshot = VpnController.readStatus(context);
        VpnController.lastStatus = snapshot;
        return snapshot;
    }
}
