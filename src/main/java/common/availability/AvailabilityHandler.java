/*
 * A Handler that acts only on message 1: it asks the availability object for a status against the
 * minimum version in e_2.a. For status 1, 2, 3 or 9 it passes that status and an optional
 * PendingIntent to the object's f method. Any other message is logged and dropped.
 */
package common.availability;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

public final class AvailabilityHandler extends c2.e_2 {
    public final Context context;
    public final d_2 availability;

    public AvailabilityHandler(d_2 availability, Context context) {
        // A thread without a looper cannot back a Handler, so the main looper is used in that
        // case.
        super(Looper.myLooper() == null ? Looper.getMainLooper() : Looper.myLooper());
        this.availability = availability;
        this.context = context.getApplicationContext();
    }

    @Override
    public final void handleMessage(Message message) {
        int what = message.what;
        if (what != 1) {
            Log.w("GoogleApiAvailability", "Don't know how to handle this message: " + what);
            return;
        }
        int minVersion = e_2.a;
        int status = this.availability.b(this.context, minVersion);
        if (status == 1 || status == 2 || status == 3 || status == 9) {
            d_2 availability = this.availability;
            Intent intent = availability.a(status, this.context, "n");
            availability.f(this.context, status, intent == null ? null : PendingIntent.getActivity(this.context, 0, intent, 201326592));
        }
    }
}
