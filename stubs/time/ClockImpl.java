// Stand-in for Play services' DefaultClock: wall and elapsed time.
package time;

import android.os.SystemClock;

public final class ClockImpl {
    public long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    public long elapsedRealtime() {
        return SystemClock.elapsedRealtime();
    }
}
