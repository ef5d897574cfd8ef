/*
 * Answers identity instructions for a Context. getIdentity dispatches on the instruction string,
 * and only the form instruction does work, passing a fresh DeviceProbes from buildProbes into
 * FormBuilder.buildForm. markLeanbackLaunch records a start from the TV launcher in a volatile
 * static flag and in a private preferences file.
 */
package app.vpn.flags;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import app.vpn.state.StateProvider;
import app.core.SupplierFunction;

import java.util.Collections;
import java.util.Map;
import java.util.UUID;

public abstract class IdentityProvider {

    public static final UUID uuid =
        new UUID(-1301668207276963122L, -6645017420763422227L);

    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static volatile Object cache = null;

    public static volatile boolean leanbackLaunched = false;

    /**
     * Kinds map to FeatureProbe cases: 2 leanback, 4 leanback only, 5 television through the
     * default branch, 0 touchscreen, 1 fire_tv feature and 3 home package; the order must match
     * the DeviceProbes constructor.
     */
    public static DeviceProbes buildProbes(Context context) {
        PackageManager packageManager = context.getPackageManager();
        return new DeviceProbes(
            new FeatureProbe(packageManager, 2),
            new FeatureProbe(packageManager, 4),
            new FeatureProbe(packageManager, 5),
            new StateProvider(context, 1),
            new FeatureProbe(packageManager, 0),
            new FeatureProbe(packageManager, 1),
            new StateProvider(context, 2),
            new StateProvider(context, 3),
            new StateProvider(context, 4),
            new SupplierFunction(2),
            new SupplierFunction(3),
            new SupplierFunction(4),
            new SupplierFunction(5),
            new SupplierFunction(6),
            new SupplierFunction(7),
            new FeatureProbe(packageManager, 3)
        );
    }

    public static Map getIdentity(Context context, String instruction) {
        // getClass() throws NullPointerException at once when context is null, before any
        // instruction is handled.
        context.getClass();
        // A null instruction throws in the string switch; identity.read and unknown instructions
        // both return null.
        switch (instruction) {
            case "identity.read":
                return null;
            case "identity.brand":
                return Collections.singletonMap("brand", "examplevpn");
            case "identity.form":
                return FormBuilder.buildForm(IdentityProvider.buildProbes(context));
            default:
                return null;
        }
    }

    public static void markLeanbackLaunch(android.content.Context context, android.content.Intent intent) {
        // Returns without changing state unless the intent carries the leanback launcher category.
        if (intent == null || !intent.hasCategory("android.intent.category.LEANBACK_LAUNCHER")) return;
        // Set before the preferences write, so it holds for this process even if that write fails.
        leanbackLaunched = true;
        try {
            android.content.SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("welbelix.form", android.content.Context.MODE_PRIVATE);
            // The seen flag is written only once; later launches find it true and skip the edit,
            // and apply() persists it asynchronously.
            if (prefs.getBoolean("leanbackLaunchSeen", false)) return;
            prefs.edit().putBoolean("leanbackLaunchSeen", true).apply();
        } catch (Throwable ignored) { }
    }
}
