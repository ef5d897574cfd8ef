/*
 * Immutable tunnel settings: the node list, interface addresses and prefixes, MTU, DNS, per-app
 * allow and deny lists, UI texts, a switch id and a locale. toRuntimeConfig derives the interface
 * setup, swapping unusable IPv4 or DNS values for fixed defaults and naming what it swapped.
 * text() resolves a display string through the configured map and then the built-in defaults, and
 * toJson writes every field under its own key. Every field takes part in equals and hashCode, so a
 * new field must be added to the constructor, withoutSwitch, toJson, equals and hashCode together.
 */
package app.tunnel;

import app.strings.AppStrings;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

public final class TunnelConfig {
    /**
     * Fallback strings for text(), used when texts has no value for a key; the title entry is
     * AppStrings.APP_NAME and the rest are fixed Russian labels for connection states and actions.
     */
    public static final Object DEFAULT_TEXTS = e4.x_2.Z(new d4.c_2("title", AppStrings.APP_NAME), new d4.c_2("connecting", "Подключаемся…"), new d4.c_2("connected", "Подключено"), new d4.c_2("reconnecting", "Соединение потеряно, восстанавливаем…"), new d4.c_2("stopped", "Отключено"), new d4.c_2("error", "Не подключено"), new d4.c_2("disconnect", "Отключить"), new d4.c_2("revoked", "VPN перехвачен другим приложением"), new d4.c_2("storm", "Не удалось восстановить соединение"));

    public final List allowedApps;

    public final String dnsServer;

    public final List disallowedApps;

    /**
     * Elements are TunnelNode objects; allNodesConfigured and toJson cast each one.
     */
    public final List nodes;

    public final String sessionName;

    public final String ipv6Address;

    /**
     * Maps text keys to String values; toJson casts both keys and values to String.
     */
    public final Map texts;

    public final String locale;
    public final int ipv6Prefix;

    /**
     * An empty string means no switch: toString then leaves it out, and withoutSwitch sets it to
     * that.
     */
    public final String switchId;
    public final int ipv4Prefix;
    public final int mtu;

    public final String ipv4Address;

    public final boolean ipv6Enabled;

    public final boolean coreDebugLog;

    public TunnelConfig(List nodes, int mtu, String ipv4Address, int ipv4Prefix, boolean ipv6Enabled, String ipv6Address, int ipv6Prefix, String dnsServer, String sessionName, boolean coreDebugLog, List allowedApps, List disallowedApps, Map texts, String switchId, String locale) {
        this.nodes = nodes;
        this.mtu = mtu;
        this.ipv4Address = ipv4Address;
        this.ipv4Prefix = ipv4Prefix;
        this.ipv6Enabled = ipv6Enabled;
        this.ipv6Address = ipv6Address;
        this.ipv6Prefix = ipv6Prefix;
        this.dnsServer = dnsServer;
        this.sessionName = sessionName;
        this.coreDebugLog = coreDebugLog;
        this.allowedApps = allowedApps;
        this.disallowedApps = disallowedApps;
        this.texts = texts;
        this.switchId = switchId;
        this.locale = locale;
    }

    public TunnelConfig() {
        this(CollectionsKt.emptyList(), 1500, "172.19.0.1", 30, false, "fdfe:dcba:9876::1", 126, "172.19.0.2", AppStrings.APP_NAME, false, CollectionsKt.emptyList(), CollectionsKt.emptyList(), MapsKt.emptyMap(), "", "");
    }

    public static TunnelConfig withoutSwitch(TunnelConfig config) {
        // Every other field is passed by reference, so the new config shares the same node list,
        // app lists and texts map.
        return new TunnelConfig(config.nodes, config.mtu, config.ipv4Address, config.ipv4Prefix, config.ipv6Enabled, config.ipv6Address, config.ipv6Prefix, config.dnsServer, config.sessionName, config.coreDebugLog, config.allowedApps, config.disallowedApps, config.texts, "", config.locale);
    }

    public final TunConfig toRuntimeConfig() {
        String ipv4 = this.ipv4Address;
        // An IPv4 address, or with IPv6 off a DNS server, that contains ':' is replaced by the default.
        boolean ipv4Replaced = v4.g_2.D(ipv4, ':', 0, 2) >= 0;
        boolean ipv6On = this.ipv6Enabled;
        String dns = this.dnsServer;
        boolean dnsReplaced = false;
        if (!ipv6On) {
            if (v4.g_2.D(dns, ':', 0, 2) >= 0) {
                dnsReplaced = true;
            }
        }
        String address = ipv4Replaced ? "172.19.0.1" : ipv4;
        // The prefix is reset to 30 along with the address, so a replaced address never keeps the
        // configured prefix.
        int prefix = ipv4Replaced ? 30 : this.ipv4Prefix;
        String dnsAddress = dnsReplaced ? "172.19.0.2" : dns;
        List replaced = kotlin.collections.CollectionsKt.createListBuilder(10);
        if (ipv4Replaced) {
            replaced.add("ipv4");
        }
        if (dnsReplaced) {
            replaced.add("dns");
        }
        List replacedList = kotlin.collections.CollectionsKt.build(replaced);
        return new TunConfig(this.ipv6Enabled, address, prefix, dnsAddress, replacedList);
    }

    public final boolean allNodesConfigured() {
        // An empty node list counts as not configured.
        if (this.nodes.isEmpty()) {
            return false;
        }
        for (Object node : this.nodes) {
            // A single node with an empty coreConfigJson makes the result false.
            if (((TunnelNode) node).coreConfigJson.length() <= 0) {
                return false;
            }
        }
        return true;
    }

    public final String text(String key) {
        String value = (String) this.texts.get(key);
        // A key mapped to null is treated like a missing key and falls through to the defaults; a
        // key unknown to both gives the empty string.
        if (value == null) {
            String fallback = (String) ((Map) DEFAULT_TEXTS).get(key);
            return fallback == null ? "" : fallback;
        }
        return value;
    }

    public final JSONObject toJson() throws JSONException {
        JSONArray nodesArray = new JSONArray();
        for (Object item : this.nodes) {
            TunnelNode tunnelNode = (TunnelNode) item;
            nodesArray.put(new JSONObject().put("tag", tunnelNode.tag).put("variant", tunnelNode.variant).put("lap", tunnelNode.lap).put("net", tunnelNode.net).put("coreConfig", tunnelNode.coreConfigJson));
        }
        JSONObject textsObject = new JSONObject();
        for (Object item : this.texts.entrySet()) {
            Map.Entry entry = (Map.Entry) item;
            textsObject.put((String) entry.getKey(), (String) entry.getValue());
        }
        // JSON names differ from field names: ipv6Enabled becomes ipv6Lever, switchId becomes
        // switch, locale becomes loc, ipv4Address becomes ipv4, ipv6Address becomes ipv6 and
        // dnsServer becomes dns; an empty switch id is still written.
        return new JSONObject().put("nodes", nodesArray).put("mtu", this.mtu).put("ipv4", this.ipv4Address).put("ipv4Prefix", this.ipv4Prefix).put("ipv6Lever", this.ipv6Enabled).put("ipv6", this.ipv6Address).put("ipv6Prefix", this.ipv6Prefix).put("dns", this.dnsServer).put("sessionName", this.sessionName).put("coreDebugLog", this.coreDebugLog).put("allowedApps", new JSONArray(this.allowedApps)).put("disallowedApps", new JSONArray(this.disallowedApps)).put("texts", textsObject).put("switch", this.switchId).put("loc", this.locale);
    }

    @Override
    public final String toString() {
        int nodeCount = this.nodes.size();
        // Shows counts instead of contents, so nodes and app lists are not printed; with the
        // defaults it reads TunnelConfig(nodes=0, mtu=1500, ipv6=off, allow=0, disallow=0).
        return "TunnelConfig(nodes=" + nodeCount + ", mtu=" + this.mtu + ", ipv6=" + (this.ipv6Enabled ? "on" : "off") + ", allow=" + this.allowedApps.size() + ", disallow=" + this.disallowedApps.size() + (this.switchId.length() == 0 ? "" : ", switch=" + this.switchId) + (this.locale.length() == 0 ? "" : ", loc=" + this.locale) + ")";
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TunnelConfig)) {
            return false;
        }
        TunnelConfig tunnelConfig = (TunnelConfig) obj;
        // Lists and the map compare by content through their equals, and Intrinsics.areEqual also
        // accepts null on either side.
        return Intrinsics.areEqual(this.nodes, tunnelConfig.nodes) && this.mtu == tunnelConfig.mtu && Intrinsics.areEqual(this.ipv4Address, tunnelConfig.ipv4Address) && this.ipv4Prefix == tunnelConfig.ipv4Prefix && this.ipv6Enabled == tunnelConfig.ipv6Enabled && Intrinsics.areEqual(this.ipv6Address, tunnelConfig.ipv6Address) && this.ipv6Prefix == tunnelConfig.ipv6Prefix && Intrinsics.areEqual(this.dnsServer, tunnelConfig.dnsServer) && Intrinsics.areEqual(this.sessionName, tunnelConfig.sessionName) && this.coreDebugLog == tunnelConfig.coreDebugLog && Intrinsics.areEqual(this.allowedApps, tunnelConfig.allowedApps) && Intrinsics.areEqual(this.disallowedApps, tunnelConfig.disallowedApps) && Intrinsics.areEqual(this.texts, tunnelConfig.texts) && Intrinsics.areEqual(this.switchId, tunnelConfig.switchId) && Intrinsics.areEqual(this.locale, tunnelConfig.locale);
    }

    @Override
    public final int hashCode() {
        // Folds all fifteen fields in constructor order with factor 31, matching the fields that
        // equals compares.
        int result = this.nodes.hashCode() * 31;
        result = (Integer.hashCode(this.mtu) + result) * 31;
        result = b3.d_2.g(this.ipv4Address, result, 31);
        result = (Integer.hashCode(this.ipv4Prefix) + result) * 31;
        result = (Boolean.hashCode(this.ipv6Enabled) + result) * 31;
        result = b3.d_2.g(this.ipv6Address, result, 31);
        result = (Integer.hashCode(this.ipv6Prefix) + result) * 31;
        result = b3.d_2.g(this.dnsServer, result, 31);
        result = b3.d_2.g(this.sessionName, result, 31);
        result = (Boolean.hashCode(this.coreDebugLog) + result) * 31;
        result = (this.allowedApps.hashCode() + result) * 31;
        result = (this.disallowedApps.hashCode() + result) * 31;
        result = (this.texts.hashCode() + result) * 31;
        result = b3.d_2.g(this.switchId, result, 31);
        return this.locale.hashCode() + result;
    }
}
