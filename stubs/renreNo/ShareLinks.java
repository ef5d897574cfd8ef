// Stand-in for the Go core's share-link parser: vless://, trojan:// and ss:// links to one Xray outbound each.
package renreNo;

import android.net.Uri;
import android.util.Base64;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ShareLinks {
    private ShareLinks() {
    }

    /** The outbound, or null for a link of another kind; a malformed link throws IllegalArgumentException. */
    static JSONObject toOutbound(String link) throws JSONException {
        int colon = link.indexOf("://");
        String scheme = colon < 0 ? "" : link.substring(0, colon).toLowerCase();
        switch (scheme) {
            case "vless": {
                Uri uri = Uri.parse(link);
                JSONObject settings = server(uri).put("id", require(uri.getUserInfo(), "id"))
                        .put("encryption", query(uri, "encryption", "none"));
                String flow = uri.getQueryParameter("flow");
                if (flow != null && !flow.isEmpty()) {
                    settings.put("flow", flow);
                }
                return outbound("vless", settings, stream(uri));
            }
            case "trojan": {
                Uri uri = Uri.parse(link);
                JSONObject settings = server(uri).put("password", require(uri.getUserInfo(), "password"));
                return outbound("trojan", settings, stream(uri));
            }
            case "ss":
                return shadowsocks(link);
            default:
                return null;
        }
    }

    private static JSONObject shadowsocks(String link) throws JSONException {
        String body = link.substring("ss://".length());
        int hash = body.indexOf('#');
        if (hash >= 0) {
            body = body.substring(0, hash);
        }
        int query = body.indexOf('?');
        if (query >= 0) {
            body = body.substring(0, query);
        }
        int at = body.lastIndexOf('@');
        String userInfo;
        String hostPort;
        if (at >= 0) {
            // SIP002: base64(method:password) or percent-encoded method:password, then @host:port
            userInfo = body.substring(0, at);
            userInfo = userInfo.contains(":") ? Uri.decode(userInfo) : decodeBase64(Uri.decode(userInfo));
            hostPort = body.substring(at + 1);
        } else {
            // legacy: base64(method:password@host:port)
            String plain = decodeBase64(body);
            int plainAt = plain.lastIndexOf('@');
            if (plainAt < 0) {
                throw new IllegalArgumentException("ss: no server");
            }
            userInfo = plain.substring(0, plainAt);
            hostPort = plain.substring(plainAt + 1);
        }
        int sep = userInfo.indexOf(':');
        if (sep <= 0) {
            throw new IllegalArgumentException("ss: no method");
        }
        Uri uri = Uri.parse("ss://x@" + hostPort.replaceAll("/$", ""));
        JSONObject settings = server(uri).put("method", userInfo.substring(0, sep)).put("password", userInfo.substring(sep + 1));
        return outbound("shadowsocks", settings, null);
    }

    private static String decodeBase64(String text) {
        return new String(Base64.decode(text.replace('-', '+').replace('_', '/'), Base64.DEFAULT), StandardCharsets.UTF_8);
    }

    private static JSONObject server(Uri uri) throws JSONException {
        String host = require(uri.getHost(), "address");
        int port = uri.getPort();
        if (port < 1 || port > 65535) {
            throw new IllegalArgumentException("bad port");
        }
        if (host.startsWith("[") && host.endsWith("]")) {
            host = host.substring(1, host.length() - 1);
        }
        return new JSONObject().put("address", host).put("port", port);
    }

    private static JSONObject outbound(String protocol, JSONObject settings, JSONObject stream) throws JSONException {
        JSONObject outbound = new JSONObject().put("tag", "proxy").put("protocol", protocol).put("settings", settings);
        if (stream != null) {
            outbound.put("streamSettings", stream);
        }
        return outbound;
    }

    /** network and security from type / security, with the simple per-transport and TLS / REALITY fields. */
    private static JSONObject stream(Uri uri) throws JSONException {
        String network = query(uri, "type", "tcp");
        String security = query(uri, "security", "none");
        JSONObject stream = new JSONObject().put("network", network).put("security", security);
        String path = uri.getQueryParameter("path");
        String host = uri.getQueryParameter("host");
        switch (network) {
            case "ws":
            case "httpupgrade":
            case "xhttp": {
                JSONObject transport = new JSONObject();
                putIf(transport, "path", path);
                putIf(transport, "host", host);
                if (network.equals("xhttp")) {
                    putIf(transport, "mode", uri.getQueryParameter("mode"));
                }
                stream.put(network + "Settings", transport);
                break;
            }
            case "grpc": {
                JSONObject transport = new JSONObject();
                putIf(transport, "serviceName", uri.getQueryParameter("serviceName"));
                stream.put("grpcSettings", transport);
                break;
            }
            default:
                break;
        }
        if (security.equals("tls") || security.equals("reality")) {
            JSONObject tls = new JSONObject();
            putIf(tls, "serverName", uri.getQueryParameter("sni"));
            putIf(tls, "fingerprint", uri.getQueryParameter("fp"));
            if (security.equals("tls")) {
                String alpn = uri.getQueryParameter("alpn");
                if (alpn != null && !alpn.isEmpty()) {
                    tls.put("alpn", new JSONArray(alpn.split(",")));
                }
                stream.put("tlsSettings", tls);
            } else {
                putIf(tls, "publicKey", uri.getQueryParameter("pbk"));
                putIf(tls, "shortId", uri.getQueryParameter("sid"));
                putIf(tls, "spiderX", uri.getQueryParameter("spx"));
                stream.put("realitySettings", tls);
            }
        }
        return stream;
    }

    private static String query(Uri uri, String key, String fallback) {
        String value = uri.getQueryParameter(key);
        return value == null || value.isEmpty() ? fallback : value;
    }

    private static void putIf(JSONObject json, String key, String value) throws JSONException {
        if (value != null && !value.isEmpty()) {
            json.put(key, value);
        }
    }

    private static String require(String value, String what) {
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException("no " + what);
        }
        return value;
    }
}
