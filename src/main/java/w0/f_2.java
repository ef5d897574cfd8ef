package w0;

import java.io.Closeable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.core.TrafficMonitor;
import io.flutter.plugin.editing.l_2;

/**
 * Route lines of the core's error log ("app/dispatcher: taking detour [tag] for [tcp:host:port]",
 * or "default route for tcp:host:port", which goes to the first outbound, the proxy) and the
 * traffic group of their destination; h is kotlin.io closeFinally.
 */
public final class f_2 {
    private static final Pattern DETOUR = Pattern.compile("taking detour \\[([^\\]]*)\\] for \\[?(?:tcp|udp):(\\S+?)\\]?\\s*$");
    private static final Pattern DEFAULT_ROUTE = Pattern.compile("default route for \\[?(?:tcp|udp):(\\S+?)\\]?\\s*$");

    /** Parses one log line; null when it is not a route line. */
    public static l_2 m(String line) {
        String tag;
        String destination;
        Matcher matcher = DETOUR.matcher(line);
        if (matcher.find()) {
            tag = matcher.group(1);
            destination = matcher.group(2);
        } else {
            matcher = DEFAULT_ROUTE.matcher(line);
            if (!matcher.find()) {
                return null;
            }
            tag = "proxy";
            destination = matcher.group(1);
        }
        String host = destination;
        if (host.startsWith("[")) {
            int end = host.indexOf(']');
            host = end > 0 ? host.substring(1, end) : host.substring(1);
        } else {
            int colon = host.lastIndexOf(':');
            // host:port with one colon is a name or IPv4; more colons is a bare IPv6 address
            if (colon > 0 && host.indexOf(':') == colon) {
                host = host.substring(0, colon);
            }
        }
        host = host.toLowerCase(Locale.ROOT);
        return new l_2(host.indexOf(':') >= 0, tag, host);
    }

    /** The traffic group ("tg", "yt", "ig", "wa") of the route's destination, or null. */
    @SuppressWarnings("unchecked")
    public static String t(l_2 route) {
        String host = route.c;
        if (host == null) {
            return null;
        }
        if (route.a) {
            for (String prefix : TrafficMonitor.IPV6_PREFIXES) {
                if (host.startsWith(prefix)) {
                    return "tg";
                }
            }
            return null;
        }
        for (String prefix : TrafficMonitor.TELEGRAM_PREFIXES) {
            if (host.startsWith(prefix + ".")) {
                return "tg";
            }
        }
        for (Map.Entry<String, List<String>> group : ((Map<String, List<String>>) TrafficMonitor.DOMAIN_GROUPS).entrySet()) {
            for (String domain : group.getValue()) {
                if (host.equals(domain) || host.endsWith("." + domain)) {
                    return group.getKey();
                }
            }
        }
        return null;
    }

    public static void h(Closeable closeable, Throwable cause) {
        kotlin.io.CloseableKt.closeFinally(closeable, cause);
    }
}
