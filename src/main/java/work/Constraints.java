/*
 * Wraps androidx.work.Constraints so the required network type can be given as an ordinal plus
 * one; the constructor converts that one value and passes the other flags, delays and trigger set
 * straight into real.
 */
package work;

import java.util.Set;

import androidx.work.NetworkType;

/**
 * androidx.work.Constraints as UpdateHelper builds it, the network type given as ordinal + 1
 * (2 = CONNECTED, 3 = UNMETERED).
 */
public final class Constraints {
    /**
     * The object WorkManager receives; it is built once in the constructor and never replaced.
     */
    public final androidx.work.Constraints real;

    @SuppressWarnings("unchecked")
    public Constraints(int requiredNetworkType, boolean requiresCharging, boolean requiresDeviceIdle,
                       boolean requiresBatteryNotLow, boolean requiresStorageNotLow,
                       long contentTriggerUpdateDelayMillis, long contentTriggerMaxDelayMillis,
                       Set contentUriTriggers) {
        // The shift maps 1 to NetworkType.values()[0]; 0, or a value past the enum's length,
        // throws ArrayIndexOutOfBoundsException before real is set.
        this.real = new androidx.work.Constraints(NetworkType.values()[requiredNetworkType - 1],
                requiresCharging, requiresDeviceIdle, requiresBatteryNotLow, requiresStorageNotLow,
                contentTriggerUpdateDelayMillis, contentTriggerMaxDelayMillis, contentUriTriggers);
    }
}
