// Stand-in for the Go core (gomobile package renreNo, an Xray wrapper): a SOCKS5 inbound relaying to the first proxy outbound's server, share-link conversion, DNS and dialer bookkeeping.
package renreNo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Core calls take the params as JSON text and answer JSON text {"success", "data", "error"}.
 * runXray {"xrayJson"}; getXrayState -> data {"running"}; stopXray; convertShareLinksToXrayJson
 * {"text"} -> data {"outbounds": [...]}.
 */
public abstract class RenreNo {
    public static final String VERSION = "25.10.15";

    public static volatile DialerController dialerController;
    public static volatile String dnsServer;
    public static volatile DialerController dnsController;
    private static XrayRelay relay;

    private RenreNo() {
    }

    public static void touch() {
    }

    public static void registerDialerController(DialerController controller) {
        dialerController = controller;
    }

    public static void setDNS(DialerController controller, String server) {
        dnsController = controller;
        dnsServer = server;
    }

    public static void resetDNS() {
        dnsController = null;
        dnsServer = null;
    }

    public static String xrayVersion() {
        return VERSION;
    }

    public static synchronized String runXray(String params) {
        if (relay != null && relay.isRunning()) {
            return fail("xray is already running");
        }
        relay = null;
        JSONObject config;
        try {
            config = new JSONObject(new JSONObject(params).getString("xrayJson"));
        } catch (JSONException | RuntimeException e) {
            return fail("failed to load config: " + e.getMessage());
        }
        try {
            XrayRelay started = XrayRelay.start(config);
            relay = started;
            return ok(null);
        } catch (IllegalArgumentException e) {
            return fail(e.getMessage());
        } catch (java.io.IOException e) {
            return fail("failed to listen: " + e.getMessage());
        }
    }

    public static synchronized String getXrayState(String params) {
        try {
            return ok(new JSONObject().put("running", relay != null && relay.isRunning()));
        } catch (JSONException e) {
            return fail(e.getMessage());
        }
    }

    public static synchronized String stopXray(String params) {
        if (relay != null) {
            relay.stop();
            relay = null;
        }
        return ok(null);
    }

    public static String convertShareLinksToXrayJson(String params) {
        try {
            String text = new JSONObject(params).getString("text");
            JSONArray outbounds = new JSONArray();
            for (String link : text.trim().split("\\s+")) {
                JSONObject outbound = ShareLinks.toOutbound(link);
                if (outbound == null) {
                    return fail("unsupported share format");
                }
                outbounds.put(outbound);
            }
            return ok(new JSONObject().put("outbounds", outbounds));
        } catch (JSONException | RuntimeException e) {
            return fail("unsupported share format: " + e.getMessage());
        }
    }

    private static String ok(JSONObject data) {
        try {
            return new JSONObject().put("success", true).put("data", data == null ? JSONObject.NULL : data).put("error", "").toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String fail(String error) {
        try {
            return new JSONObject().put("success", false).put("data", JSONObject.NULL).put("error", error == null ? "" : error).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
