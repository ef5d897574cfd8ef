/*
 * Process-wide singleton holding one ClockImpl. It is created once, when the class is first
 * loaded, from a new ClockImpl and the main looper.
 */
package app.gms;

import android.os.Looper;

import time.ClockImpl;

public final class MainClock {
    public static final MainClock INSTANCE;
    public final ClockImpl clock;

    public MainClock(ClockImpl clockImpl, Looper mainLooper) {
        this.clock = clockImpl;
    }

    static {
        INSTANCE = new MainClock(new ClockImpl(), Looper.getMainLooper());
    }
}
