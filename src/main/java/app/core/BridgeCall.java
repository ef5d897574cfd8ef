package app.core;

import android.os.SystemClock;

import org.json.JSONObject;

import kotlin.jvm.functions.Function1;

import app.tunnel.TunnelHelper;
import app.tunnel.VpnLog;
import renreNo.DialerController;
import renreNo.RenreNo;

/**
 * JSON calls into the Go core (RenreNo) and the dialer controller the core is given: every socket
 * the core dials is protected through the running VpnService, so its traffic bypasses the tunnel.
 */
public final class BridgeCall implements DialerController {
    /** Set once the controller has been registered with the core in this process. */
    public static volatile boolean dialerRegistered;

    /**
     * Calls a core method with its params as JSON text ("" when none) and decodes the reply
     * {success, data, error}. Core failures, a missing core and unreadable replies all come back
     * as a failed Answer, never as an exception; logFailure writes them to VpnLog.
     */
    public static Answer call(String method, JSONObject params, boolean logFailure) {
        Answer answer;
        try {
            String request = params == null ? "" : params.toString();
            String reply;
            switch (method) {
                case "runXray":
                    reply = RenreNo.runXray(request);
                    break;
                case "getXrayState":
                    reply = RenreNo.getXrayState(request);
                    break;
                case "stopXray":
                    reply = RenreNo.stopXray(request);
                    break;
                case "convertShareLinksToXrayJson":
                    reply = RenreNo.convertShareLinksToXrayJson(request);
                    break;
                default:
                    reply = null;
                    break;
            }
            if (reply == null) {
                answer = new Answer("unknown core method " + method, null, false);
            } else {
                JSONObject decoded = new JSONObject(reply);
                boolean ok = decoded.optBoolean("success", false);
                String error = decoded.isNull("error") ? "" : decoded.optString("error", "");
                answer = new Answer(error, decoded.optJSONObject("data"), ok);
            }
        } catch (Throwable th) {
            String message = th.getMessage();
            answer = new Answer(th.getClass().getSimpleName() + (message != null ? ": " + message : ""), null, false);
        }
        if (logFailure && !answer.ok) {
            VpnLog.log("core: " + method + " отказал: " + answer.error, "info");
        }
        return answer;
    }

    /** The core's version, or null when the core is absent or does not answer. */
    public static String xrayVersion() {
        try {
            String version = RenreNo.xrayVersion();
            return version == null || version.length() == 0 ? null : version;
        } catch (Throwable th) {
            VpnLog.logError("core: версия не читается", th);
            return null;
        }
    }

    /** Stops the core; a failure is logged, never thrown. */
    public static void stopXray() {
        call("stopXray", null, true);
    }

    /**
     * Protects one socket of the core through the running VpnService (TunnelHelper.socketProtector,
     * set while the service lives). Without a service, or when protect fails, the socket stays
     * unprotected and the failure is counted.
     */
    @Override
    public boolean protectFd(long fd) {
        XrayController.lastDialTime = SystemClock.elapsedRealtime();
        boolean protectedFd;
        try {
            Object protector = TunnelHelper.socketProtector;
            protectedFd = protector != null && Boolean.TRUE.equals(((Function1) protector).invoke(Integer.valueOf((int) fd)));
        } catch (Throwable th) {
            VpnLog.logError("core: защита сокета сорвалась", th);
            protectedFd = false;
        }
        if (protectedFd) {
            XrayController.dialFailures = 0;
        } else if (++XrayController.dialFailures == 1) {
            // only the first failure of a streak is logged
            VpnLog.log("core: сокет ядра не защищён (fd=" + fd + ")", "error");
        }
        return protectedFd;
    }
}
