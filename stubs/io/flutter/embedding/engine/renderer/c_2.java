// Stand-in for an optimiser outline found in the Flutter renderer package: Intent.EXTRA_INTENT as an Intent, through androidx IntentCompat.
package io.flutter.embedding.engine.renderer;

import android.content.Intent;

import androidx.core.content.IntentCompat;

public final class c_2 {
    public static Object f(Intent intent) {
        return IntentCompat.getParcelableExtra(intent, Intent.EXTRA_INTENT, Intent.class);
    }
}
