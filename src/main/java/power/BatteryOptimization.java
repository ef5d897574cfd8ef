package power;

import android.content.Context;
import android.os.PowerManager;

/** Whether the system exempts the app from battery optimisation. */
public final class BatteryOptimization {
    private BatteryOptimization() {
    }

    /** True when the app is on the exemption list, false when not, null when it cannot be read. */
    public static Boolean isIgnoring(Context context) {
        try {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (powerManager == null) {
                return null;
            }
            return Boolean.valueOf(powerManager.isIgnoringBatteryOptimizations(context.getPackageName()));
        } catch (Throwable e) {
            return null;
        }
    }
}
