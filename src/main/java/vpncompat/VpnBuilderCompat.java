package vpncompat;

import android.net.VpnService;

/**
 * API 29 outline: the tunnel is marked unmetered, so apps do not treat it as a metered link.
 */
public final class VpnBuilderCompat {
    private VpnBuilderCompat() {
    }

    public static VpnService.Builder setUnmetered(VpnService.Builder builder) {
        return builder.setMetered(false);
    }
}
