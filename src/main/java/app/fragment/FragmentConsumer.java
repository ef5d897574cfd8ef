/*
 * Callback that forwards configuration changes and trim-memory levels to a d0 target, chosen by
 * kind: kind 0 calls target.c(false) for any Configuration, and any other kind calls
 * target.d(false) only when the level is 80.
 */
package app.fragment;

import android.content.res.Configuration;

import androidx.lifecycle.d0;

import app.util.Callback;

public final class FragmentConsumer implements Callback {

    public final int kind;

    public final d0 target;

    public FragmentConsumer(d0 target, int i) {
        this.kind = i;
        this.target = target;
    }

    @Override // app.util.Callback
    public final void accept(Object obj) {
        switch (this.kind) {
            case 0:
                // The cast fails with ClassCastException for a non-Configuration argument; the
                // value itself is not read afterwards.
                Configuration configuration = (Configuration) obj;
                this.target.c(false);
                return;
            default:
                // 80 is the "complete" trim-memory level
                if (((Integer) obj).intValue() == 80) {
                    this.target.d(false);
                    return;
                }
                return;
        }
    }
}
