// Stand-in for Play services' internal Handler base (obfuscated name): a plain Handler on the given looper.
package c2;

import android.os.Handler;
import android.os.Looper;

public class e_2 extends Handler {
    public e_2(Looper looper) {
        super(looper);
    }
}
