/*
 * Runnable that checks fields of a FragmentHost, chosen by kind. Kind 0 only dereferences
 * host.callbacks. Any other kind dereferences host.holder, and only when holder is not null.
 */
package app.fragment;

import androidx.lifecycle.d0;

public final class FragmentRunnable implements Runnable {

    public final int kind;

    public final FragmentHost host;

    public FragmentRunnable(FragmentHost fragmentHost, int i) {
        this.kind = i;
        this.host = fragmentHost;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                // getClass() is used only for its null check, so run throws NullPointerException
                // when callbacks is null.
                this.host.callbacks.getClass();
                return;
            default:
                FragmentHost fragmentHost = this.host;
                // When holder is null, this kind returns without doing anything.
                if (fragmentHost.holder != null) {
                    if (fragmentHost.holder == null) {
                        d0 created = new d0(12, false);
                        Object obj = FragmentHost.EMPTY;
                        created.e = obj;
                        created.f = obj;
                        created.g = obj;
                        fragmentHost.holder = created;
                    }
                    fragmentHost.holder.getClass();
                }
                return;
        }
    }
}
