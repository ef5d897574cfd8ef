package screen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.tunnel.TunnelCommand;
import app.tunnel.TunnelSupervisor;

import ru.welbelix.app.vpn.WelbelixVpnService;

/**
 * Merged receiver class chosen by kind. Kind 2: the screen turning on or the device being
 * unlocked nudges the supervisor, which runs an overdue health check at once (TunnelCommand 3
 * skips it unless connected and 30 s past the last one).
 */
public final class ScreenReceiver extends BroadcastReceiver {
    public final int kind;
    public final WelbelixVpnService service;

    public ScreenReceiver(int kind, WelbelixVpnService service) {
        this.kind = kind;
        this.service = service;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent != null ? intent.getAction() : null;
        if (this.kind != 2 || !(Intent.ACTION_SCREEN_ON.equals(action) || Intent.ACTION_USER_PRESENT.equals(action))) {
            return;
        }
        // Read once: after onDestroy the controller is null and nothing is posted.
        TunnelSupervisor current = this.service.controller;
        if (current != null) {
            current.postNow(new TunnelCommand(current, 3));
        }
    }
}
