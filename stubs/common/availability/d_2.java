// Stand-in for Play services' GoogleApiAvailability (obfuscated name): b = isGooglePlayServicesAvailable, a = error resolution intent, f = error notification.
package common.availability;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

public class d_2 {
    /** 0 when the Play services package is installed, 1 (SERVICE_MISSING) when not. */
    public int b(Context context, int minVersion) {
        try {
            context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
            return 0;
        } catch (PackageManager.NameNotFoundException e) {
            return 1;
        }
    }

    public Intent a(int status, Context context, String tag) {
        if (status == 1 || status == 2) {
            return new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.gms")).setPackage("com.android.vending");
        }
        return null;
    }

    public void f(Context context, int status, PendingIntent resolution) {
        Log.w("GoogleApiAvailability", "Google Play services unavailable: " + status);
    }
}
