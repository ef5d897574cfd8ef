// Stand-in for Play services' ObjectWrapper (obfuscated name): a binder carrying one object in c.
package b2;

import android.os.Binder;

public final class a_2 extends Binder {
    public final Object c;

    public a_2(Object c) {
        this.c = c;
    }
}
