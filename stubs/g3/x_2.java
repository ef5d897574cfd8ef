// Stand-in for ReLinker's ReLinkerInstance logger (obfuscated name): e(format, args) logs a formatted line.
package g3;

import android.util.Log;

import java.util.Locale;

public class x_2 {
    public void e(String format, Object... args) {
        Log.d("ReLinker", String.format(Locale.US, format, args));
    }
}
