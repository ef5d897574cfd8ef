package app.compat;

import android.app.ActivityManager;

/** API 30 helper: the process exits the system recorded for a package, newest first. */
public final class ExitHistory {
    private ExitHistory() {
    }

    public static Iterable exitsFor(ActivityManager am, String pkg) {
        return am.getHistoricalProcessExitReasons(pkg, 0, 0);
    }
}
