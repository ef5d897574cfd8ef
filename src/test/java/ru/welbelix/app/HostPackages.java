package ru.welbelix.app;

import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import org.robolectric.shadows.ShadowPackageManager;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of "a device with package X": installs a package in Robolectric's package manager (e.g. Google
 * Play services, com.google.android.gms), optionally with an activity that answers an action on a URI scheme
 * (e.g. a browser: android.intent.action.VIEW on https).
 */
public final class HostPackages {
    private HostPackages() {
    }

    public static void install(Context context, String packageName, String action, String scheme) throws Exception {
        ShadowPackageManager pm = shadowOf(context.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        pm.installPackage(info);
        if (action != null) {
            ComponentName component = new ComponentName(packageName, packageName + ".Main");
            pm.addActivityIfNotPresent(component);
            IntentFilter filter = new IntentFilter(action);
            filter.addCategory("android.intent.category.DEFAULT");
            filter.addCategory("android.intent.category.BROWSABLE");
            filter.addDataScheme(scheme);
            pm.addIntentFilterForActivity(component, filter);
        }
    }
}
