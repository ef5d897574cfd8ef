// Stand-in for Firebase Messaging's WakeLockHolder: completing a wakeful intent (no wake lock is held here).
package app.messaging;

import android.content.Intent;

public final class ReceiverHelper {
    public static void dispatchIntent(Intent intent) {
    }
}
