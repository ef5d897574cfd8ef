package app.tunnel;

import java.util.List;

/**
 * Runtime TUN settings made by TunnelConfig.toRuntimeConfig. replacedSettings holds the names of
 * the settings ("ipv4", "dns") that were replaced by their defaults.
 */
public final class TunConfig {
    public final boolean ipv6Enabled;
    public final String ipv4Address;
    public final int ipv4Prefix;
    public final String dnsServer;
    public final List replacedSettings;

    public TunConfig(boolean ipv6Enabled, String ipv4Address, int ipv4Prefix, String dnsServer, List replacedSettings) {
        this.ipv6Enabled = ipv6Enabled;
        this.ipv4Address = ipv4Address;
        this.ipv4Prefix = ipv4Prefix;
        this.dnsServer = dnsServer;
        this.replacedSettings = replacedSettings;
    }
}
