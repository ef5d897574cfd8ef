package util;

import android.net.VpnService;

import kotlin.jvm.functions.Function1;

import ru.welbelix.app.vpn.WelbelixVpnService;

/**
 * Merged lambda class chosen by kind. Kind 3 is the socket protector the core's dialer calls: a
 * socket fd is kept off the tunnel through the running service's protect(fd).
 */
public final class IndexedSource implements Function1 {
    public final int kind;
    public final WelbelixVpnService target;

    public IndexedSource(int kind, WelbelixVpnService target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object invoke(Object fd) {
        // Anything but a number, or another kind, is answered as not protected.
        if (this.kind != 3 || !(fd instanceof Number)) {
            return Boolean.FALSE;
        }
        return Boolean.valueOf(((VpnService) this.target).protect(((Number) fd).intValue()));
    }
}
