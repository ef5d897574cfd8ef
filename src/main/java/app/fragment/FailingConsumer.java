/*
 * Callback whose accept never returns normally, for either kind value: a null argument ends in a
 * NullPointerException (from throw null) and any other argument in a ClassCastException.
 */
package app.fragment;

import androidx.lifecycle.d0;

import app.util.Callback;

public final class FailingConsumer implements Callback {

    public final int kind;

    /**
     * The d0 argument is not stored; only kind is kept.
     */
    public FailingConsumer(d0 target, int i) {
        this.kind = i;
    }

    @Override // app.util.Callback
    public final void accept(Object obj) {
        switch (this.kind) {
            case 0:
                if (obj == null) {
                    throw null;
                }
                throw new ClassCastException();
            default:
                if (obj == null) {
                    throw null;
                }
                throw new ClassCastException();
        }
    }
}
