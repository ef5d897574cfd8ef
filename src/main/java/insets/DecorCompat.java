package insets;

import android.view.Window;

/** androidx.core WindowCompat.setDecorFitsSystemWindows under the name the fragment uses. */
public final class DecorCompat {
    private DecorCompat() {
    }

    public static void apply(Window window, boolean decorFitsSystemWindows) {
        androidx.core.view.WindowCompat.setDecorFitsSystemWindows(window, decorFitsSystemWindows);
    }
}
