/*
 * A Function0 that answers one PackageManager query, chosen by an integer kind fixed at
 * construction. Every kind but 3 tests a system feature and returns a Boolean. Kind 3 resolves the
 * default home activity and returns its package name, or null.
 */
package app.vpn.flags;

import android.content.Intent;
import android.content.pm.PackageManager;

import kotlin.jvm.functions.Function0;

public final class FeatureProbe implements Function0 {

    public final int kind;
    public final PackageManager packageManager;

    public FeatureProbe(PackageManager packageManager, int kind) {
        this.kind = kind;
        this.packageManager = packageManager;
    }

    @Override
    public final Object invoke() {
        // Any kind not listed falls to the television feature check, which is how kind 5 from
        // buildProbes is served.
        switch (this.kind) {
            case 0:
                return Boolean.valueOf(this.packageManager.hasSystemFeature("android.hardware.touchscreen"));
            case 1:
                return Boolean.valueOf(this.packageManager.hasSystemFeature("amazon.hardware.fire_tv"));
            case 2:
                return Boolean.valueOf(this.packageManager.hasSystemFeature("android.software.leanback"));
            case 3:
                Intent intent = new Intent("android.intent.action.MAIN").addCategory("android.intent.category.HOME");
                // MATCH_DEFAULT_ONLY limits resolution to activities declaring the DEFAULT
                // category; null resolveInfo or activityInfo yields null, which readString turns
                // into an empty string.
                android.content.pm.ResolveInfo resolveInfo = this.packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
                if (resolveInfo != null && resolveInfo.activityInfo != null) {
                    return resolveInfo.activityInfo.packageName;
                }
                return null;
            case 4:
                return Boolean.valueOf(this.packageManager.hasSystemFeature("android.software.leanback_only"));
            default:
                return Boolean.valueOf(this.packageManager.hasSystemFeature("android.hardware.type.television"));
        }
    }
}
