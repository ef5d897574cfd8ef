/*
 * Converts share links into core outbound JSON in two runs of the same Runnable. A mode-0 instance
 * runs on whichever thread executes it and sends each non-blank link to the bridge's
 * convertShareLinksToXrayJson call. It builds one map per link holding an outbound and an error
 * code, one of which is null, then logs how many links converted. It then posts a mode-1 instance
 * carrying those maps to the main handler, and that instance only passes them to the callback. If
 * anything thrown during conversion reaches the catch, the result is an error callback posted to
 * the same handler instead.
 */
package app.tunnel;

import app.core.Answer;
import app.core.BridgeCall;
import app.core.ErrorClassifier;
import app.core.ShareOutbound;
import channel.ResultCallback;
import kotlin.collections.CollectionsKt;
import collections.MapBuilder;
import java.util.ArrayList;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;
import text.StringUtils;
import tuples.KeyValue;

public final class ShareLinkConverter implements Runnable {
    // 0: convert the links on this thread; otherwise hand the results to the callback.
    public final int mode;
    /**
     * In mode 0 this holds the input link strings; in mode 1 it holds the result maps.
     */
    public final ArrayList links;
    public final ResultCallback callback;

    public ShareLinkConverter(ArrayList links, ResultCallback callback) {
        this.mode = 0;
        this.links = links;
        this.callback = callback;
    }

    /**
     * The swapped parameter order is the only thing that tells this overload apart from the first
     * one; it builds the delivery step.
     */
    public ShareLinkConverter(ResultCallback callback, ArrayList results) {
        this.mode = 1;
        this.callback = callback;
        this.links = results;
    }

    @Override
    public final void run() {
        try {
            if (mode != 0) {
                callback.onResult(links);
                return;
            }

            // The result list is sized to the number of links, with exactly one map per link in
            // the same order.
            ArrayList results = new ArrayList(CollectionsKt.collectionSizeOrDefault(links, 10));

            for (Object linkObj : links) {
                String link = (String) linkObj;
                ShareOutbound result;
                // A blank link is marked core_cfg_parse without calling the bridge.
                if (StringUtils.isBlank(link)) {
                    result = new ShareOutbound(null, "core_cfg_parse");
                } else {
                    JSONObject params = new JSONObject()
                            .put("text", link);
                    Answer answer = BridgeCall.call("convertShareLinksToXrayJson", params, false);
                    if (!answer.ok) {
                        // A known error class is used when there is one; otherwise the code falls
                        // back to core_cfg_rejected.
                        String code = ErrorClassifier.classifyError(answer.error);
                        if (code == null) 
                            code = "core_cfg_rejected";
                        result = new ShareOutbound(null, code);
                    } else {
                        JSONObject buffer = answer.data;
                        JSONArray outbounds = buffer != null ? buffer.optJSONArray("outbounds") : null;
                        // Only the first outbound is kept; a missing or empty array, or a first
                        // element that is not an object, is rejected.
                        if (outbounds != null && outbounds.length() != 0) {
                            JSONObject first = outbounds.optJSONObject(0);
                            if (first == null) {
                                result = new ShareOutbound(null, "core_cfg_rejected");
                            } else {
                                result = new ShareOutbound(first.toString(), null);
                            }
                        } else {
                            result = new ShareOutbound(null, "core_cfg_rejected");
                        }
                    }
                }
                results.add(MapBuilder.of(
                        new KeyValue("outbound", result.json),
                        new KeyValue("code", result.code)));
            }

            // Counts the maps whose outbound is set; for example, 4 links with one rejected gives
            // 3, which is logged as "3/4".
            int converted = 0;
            if (!results.isEmpty()) {
                for (Object obj : results) {
                    Map map = (Map) obj;
                    if (map.get("outbound") != null) {
                        converted++;
                        if (converted < 0) {
                            throw new ArithmeticException("Count overflow has happened.");
                        }
                    }
                }
            }

            VpnLog.log("core: разбор ссылок ядром — " + converted + "/" + links.size(), "info");
            // The results reach the callback only through this posted mode-1 run.
            TunnelStateHolder.mainHandler.post(new ShareLinkConverter(callback, results));
        } catch (Throwable t) {
            // Any failure still answers the call: an error reply on the UI thread's handler.
            TunnelStateHolder.mainHandler.post(() -> callback.error("core_cfg_parse", String.valueOf(t), null));
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
