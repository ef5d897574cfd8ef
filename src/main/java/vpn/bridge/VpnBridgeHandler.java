/*
 * Answers channel calls by dispatching on the method name in call.d to the VPN controller, the
 * running service and the tunnel preferences. Success replies go through result.d and errors
 * through result.a. Nothing runs unless VpnController.appContext is set. Any throwable from a
 * branch becomes a vpn_error reply naming the method and the exception class.
 */
package vpn.bridge;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.datatransport.TransportRegistrar;

import app.thread.BackgroundTask;

import g3.y_2;

import p2.d_2;

import ru.welbelix.app.vpn.WelbelixVpnService;

import v3.i_2;

import app.tunnel.ProcessExitTracker;
import app.tunnel.ServiceJournal;
import app.tunnel.StatusSnapshot;
import app.tunnel.TunnelConfig;
import app.tunnel.TunnelHelper;
import app.tunnel.TunnelJob;
import app.tunnel.TunnelSupervisor;
import app.tunnel.VpnController;
import app.tunnel.VpnLog;

import w3.l_2;

public final class VpnBridgeHandler implements d_2, l_2 {
	public static void throwClassCast() {
		throw new ClassCastException();
	}

	public static void throwIllegalArgument(Object message) {
		throw new IllegalArgumentException(message.toString());
	}

	public static void throwIllegalState(Object value, String prefix) {
		// The message is the prefix followed by the value, e.g. prefix limit= and value 5 give
		// limit=5; throwStateError builds the same message.
		String message = new StringBuilder(prefix).append(value).toString();
		throw new IllegalStateException(message);
	}

	public static void throwStateError(Object value, String prefix) {
		throw new IllegalStateException(new StringBuilder(prefix).append(value).toString());
	}

	@Override
	public Object a(y_2 container) {
		return TransportRegistrar.a(container);
	}

	@Override
	public void m(w0.c_2 call, i_2 result) {
		Context context = VpnController.appContext;
		// Without the controller's context no branch can run, so the call fails at once with
		// vpn_detached.
		if (context == null) {
			result.a("vpn_detached", "канал не привязан", null);
			return;
		}
		try {
			String action = call.d;
			switch (action) {
				case "capabilities":
					StatusSnapshot last = VpnController.lastStatus;
					// A cached snapshot answers at once; otherwise a daemon thread running
					// BackgroundTask answers later, and as a daemon it does not keep the JVM
					// alive.
					if (last != null) {
						result.d(last.toMap());
					} else {
						BackgroundTask watcher = new BackgroundTask(context, result, 3);
						Thread t = new Thread(watcher, "examplevpn-caps-wait");
						t.setDaemon(true);
						t.start();
					}
					break;
				case "prepare":
					VpnController.requestConsent(result);
					break;
				case "start":
					VpnController.startTunnel(context, call, result);
					break;
				case "stop":
					VpnController.stopTunnel(context, result);
					break;
				case "state":
					result.d(VpnController.currentState());
					break;
				case "stats":
					// stats returns exactly the same map as state.
					result.d(VpnController.currentState());
					break;
				case "adopt": {
					TunnelConfig cfg = VpnController.parseConfig(call);
					// Replies false for a missing or incomplete config, and true only after a
					// kind-2 TunnelJob is posted to a live service's supervisor.
					if (cfg == null || !cfg.allNodesConfigured()) {
						result.d(Boolean.FALSE);
					} else {
						boolean adopted = false;
						WelbelixVpnService svc = WelbelixVpnService.instance;
						TunnelSupervisor supervisor;
						if (svc != null && (supervisor = svc.controller) != null) {
							supervisor.postNow(new TunnelJob(2, supervisor, cfg));
							adopted = true;
						}
						result.d(adopted);
					}
					break;
				}
				case "coreLogTail":
					result.d(VpnController.collectLogs());
					break;
				case "lastStop":
					result.d(TunnelHelper.readStopInfo(context));
					break;
				case "journalCatchUp":
					result.d(VpnController.readJournal());
					break;
				case "processExit":
					result.d(ProcessExitTracker.recentExits(context));
					break;
				case "journalShipped": {
					Object atMs = call.v("atMs");
					// A missing or non-numeric atMs is ignored, and the reply is null either way.
					if (atMs instanceof Number) {
						long shippedAt = ((Number) atMs).longValue();
						Context journalContext = ServiceJournal.appContext;
						// accept a mark at most ten minutes ahead and newer than the stored one
						if (journalContext != null && shippedAt <= System.currentTimeMillis() + 600000L
								&& shippedAt > ServiceJournal.getShippedAtMs(journalContext)) {
							ServiceJournal.shippedAtMs = shippedAt;
							// An accepted mark always updates the in-memory field, but only a
							// positive value is persisted, and write errors are swallowed.
							if (shippedAt > 0L) {
								try {
									journalContext.getApplicationContext().getSharedPreferences("welbelix.tunnel", Context.MODE_PRIVATE).edit()
											.putLong("journalShippedAtMs", shippedAt).apply();
								} catch (Throwable ignored) {
								}
							}
						}
					}
					result.d(null);
					break;
				}
				case "forgetConfig": {
					boolean removed = false;
					try {
						SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("welbelix.tunnel", Context.MODE_PRIVATE);
						// commit writes synchronously and reports success, so the reply is true
						// only if the config was removed and desired set to false; any failure is
						// logged and replies false.
						removed = prefs.edit().remove("config").putBoolean("desired", false).commit();
					} catch (Throwable err) {
						VpnLog.logError("store config forget", err);
					}
					result.d(removed);
					break;
				}
				case "shareLinks":
					VpnController.shareLinks(call, result);
					break;
				default:
					// Unknown method names are reported through result.b.
					result.b();
					break;
			}
		} catch (Throwable e) {
			VpnLog.logError("канал: " + call.d + " сорвался", e);
			result.a("vpn_error", call.d + ": " + e.getClass().getSimpleName(), null);
		}
	}
}
