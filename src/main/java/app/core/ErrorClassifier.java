/*
 * Maps a core error message to one diagnostic code string, or to null. classifyError lowercases
 * the text with Locale.ROOT and then walks a fixed chain of phrase tests. The first test that hits
 * wins, so the order of the branches decides the code when a message fits several. One branch
 * delegates to parseHttpStatus, which runs only when the text mentions status or response code and
 * then tries statusPatterns in list order. The eof branch uses eofPattern instead of a plain
 * phrase test.
 */
package app.core;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import kotlin.collections.CollectionsKt;

/**
 * Сводит текст ошибки ядра к коду диагностики.
 */
public abstract class ErrorClassifier {
    static {
        // Список кодов строится, но не сохраняется.
        CollectionsKt.listOf(new String[]{"core_cfg_feature_removed", "core_cfg_reality_transport", "core_cfg_fingerprint", "core_cfg_reality_key", "core_cfg_transport_unknown", "core_cfg_parse", "core_cfg_port_busy", "core_cfg_rejected", "core_net_dns", "core_net_refused", "core_net_unreachable", "core_net_timeout", "core_net_reset", "core_net_eof", "core_net_tls_rejected", "core_net_tls_untrusted", "core_net_auth_rejected", "core_net_http_status", "core_net_outbound", "core_panic"});
    }

    /**
     * Each pattern ends with (\\d{3})(?!\\d), so it captures exactly three digits with no fourth
     * digit after them: bad status code: 503 yields 503, while unexpected status 1234 does not fit
     * that pattern.
     */
    public static final List statusPatterns = CollectionsKt.listOf(new v4.e_2[]{new v4.e_2("unexpected status (\\d{3})(?!\\d)"), new v4.e_2("bad status code: ?(\\d{3})(?!\\d)"), new v4.e_2("got non-200 error response code: (\\d{3})(?!\\d)"), new v4.e_2("unexpected http status code received from server: (\\d{3})(?!\\d)")});
    /**
     * The non-letter guards on both sides keep eof from matching inside a word: unexpected eof and
     * a bare eof fit, but geofence does not.
     */
    public static final v4.e_2 eofPattern = new v4.e_2("(^|[^a-z])eof([^a-z]|$)");

    public static String classifyError(String msg) {
        String lower;
        String code;
        // Throws NullPointerException on a null msg, so callers must pass a string; an empty
        // string returns null just below.
        msg.getClass();
        if (msg.length() == 0) {
            return null;
        }
        // Locale.ROOT keeps the lowercasing independent of the device language, so the phrase
        // tests behave the same on every device.
        lower = msg.toLowerCase(Locale.ROOT);
        lower.getClass();
        // Panic markers are checked first, so a crash message that also mentions a network error
        // is still reported as core_panic.
        if (v4.g_2.B(lower, "panic:") || v4.g_2.B(lower, "[fatal]") || v4.g_2.B(lower, "fatal error:") || v4.g_2.B(lower, "runtime error:")) {
            code = "core_panic";
        } else if (v4.g_2.B(lower, "has been removed")) {
            code = "core_cfg_feature_removed";
        } else if (v4.g_2.B(lower, "reality only supports")) {
            code = "core_cfg_reality_transport";
        } else if (v4.g_2.B(lower, "\"fingerprint\"") || v4.g_2.B(lower, "does not support tls 1.3") || v4.g_2.B(lower, "failed to get fingerprint")) {
            code = "core_cfg_fingerprint";
        } else if (v4.g_2.B(lower, "\"shortid\"") || v4.g_2.B(lower, "\"shortids\"") || v4.g_2.B(lower, "\"publickey\"") || v4.g_2.B(lower, "\"servernames\"") || v4.g_2.B(lower, "\"password\"") || v4.g_2.B(lower, "\"spiderx\"") || v4.g_2.B(lower, "\"mldsa65verify\"")) {
            code = "core_cfg_reality_key";
        } else if (v4.g_2.B(lower, "unknown transport protocol")) {
            code = "core_cfg_transport_unknown";
        } else if (v4.g_2.B(lower, "port 0 is not allowed")) {
            code = "core_cfg_rejected";
        } else if (v4.g_2.B(lower, "failed to listen") || v4.g_2.B(lower, "address already in use")) {
            code = "core_cfg_port_busy";
        } else if (v4.g_2.B(lower, "failed to read config file") || v4.g_2.B(lower, "failed to load config") || v4.g_2.B(lower, "invalid character") || v4.g_2.B(lower, "unsupported share format") || v4.g_2.B(lower, "invalid share json outbounds")) {
            code = "core_cfg_parse";
        } else if (v4.g_2.B(lower, "failed to parse json config") || v4.g_2.B(lower, "failed to build") || v4.g_2.B(lower, "failed to apply config")) {
            code = "core_cfg_rejected";
        } else if (v4.g_2.B(lower, "received real certificate") || v4.g_2.B(lower, "processed invalid connection") || v4.g_2.B(lower, "first record does not look like a tls handshake")) {
            code = "core_net_tls_rejected";
        } else if (v4.g_2.B(lower, "handshake failure") || v4.g_2.B(lower, "bad handshake")) {
            code = "core_net_tls_rejected";
        } else if (v4.g_2.B(lower, "x509:") || v4.g_2.B(lower, "certificate signed by unknown authority") || v4.g_2.B(lower, "certificate is valid for") || v4.g_2.B(lower, "peer cert is unrecognized") || v4.g_2.B(lower, "peer cert is invalid")) {
            code = "core_net_tls_untrusted";
        } else if (v4.g_2.B(lower, "invalid request user") || v4.g_2.B(lower, "invalid user")) {
            code = "core_net_auth_rejected";
        } else if (parseHttpStatus(lower) != null) {
            code = "core_net_http_status";
        } else if (v4.g_2.B(lower, "failed to resolve ip for target") || v4.g_2.B(lower, "no such host") || v4.g_2.B(lower, "server misbehaving")) {
            code = "core_net_dns";
        } else if (v4.g_2.B(lower, "connection refused")) {
            code = "core_net_refused";
        } else if (v4.g_2.B(lower, "network is unreachable") || v4.g_2.B(lower, "no route to host")) {
            code = "core_net_unreachable";
        } else if (v4.g_2.B(lower, "i/o timeout") || v4.g_2.B(lower, "context deadline exceeded") || v4.g_2.B(lower, "timeout waiting for")) {
            code = "core_net_timeout";
        } else if (v4.g_2.B(lower, "connection reset by peer")) {
            code = "core_net_reset";
        } else if (eofPattern.b.matcher(lower).find() || v4.g_2.B(lower, "connection ends")) {
            code = "core_net_eof";
        } else if (v4.g_2.B(lower, "failed to process outbound traffic") || v4.g_2.B(lower, "failed to process mux outbound traffic") || v4.g_2.B(lower, "failed to find an available destination") || v4.g_2.B(lower, "failed to dial")) {
            code = "core_net_outbound";
        } else {
            // No branch matched, so callers get null, the same result as for an empty message.
            code = null;
        }
        return code;
    }

    // Достаёт HTTP-статус 100..599 из текста ошибки по известным шаблонам.
    public static Integer parseHttpStatus(String lower) {
        // This phrase test skips all pattern work for messages that cannot hold a status; the
        // pattern texts are lowercase, so they expect the lowercased input that classifyError
        // supplies.
        if (v4.g_2.B(lower, "status") || v4.g_2.B(lower, "response code")) {
            Iterator it = statusPatterns.iterator();
            while (it.hasNext()) {
                v4.c_2 m = v4.e_2.a((v4.e_2) it.next(), lower);
                if (m != null) {
                    // Group 1 is the three-digit capture. A null group, a null result from
                    // v4.n_2.x, or a number outside 100..599 moves on to the next pattern rather
                    // than stopping.
                    String group = (String) ((v4.d_2) m.x()).get(1);
                    Integer num = group != null ? v4.n_2.x(group) : null;
                    if (num != null) {
                        int code = num;
                        if (100 <= code && code < 600) {
                            return num;
                        }
                    }
                }
            }
        }
        // Null when no pattern yields an in-range status.
        return null;
    }
}
