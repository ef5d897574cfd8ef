/*
 * Drives the autostart.* methods of the welbelix/platform channel through AppHost and checks when
 * the boot and package-replaced broadcasts make the receivers send a START intent to
 * WelbelixVpnService. The helpers set up each case. earlierRun stores a wanted tunnel, a one-node
 * config and recorded consent in the welbelix.tunnel preferences, and makes VpnService.prepare
 * report consent held. tv turns on the leanback feature. broadcast delivers an intent, runs the
 * main looper and takes the started service. Within a test, stored keys and the static
 * leanbackLaunched flag carry over between calls, so each step changes one input and checks the
 * outcome.
 */
package ru.welbelix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import app.vpn.flags.IdentityProvider;

import java.util.Collections;
import java.util.Map;

import messaging.DartReply;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVpnService;

import ru.welbelix.app.vpn.WelbelixVpnService;

/** autostart.* on the platform channel, and the manifest's BootReceiver and PackageReplacedReceiver. */
@RunWith(RobolectricTestRunner.class)
public class AutostartTest {
    /**
     * One node with an empty core config. packageReplacedLeavesTheTunnelWhenARuleSaysNo shows that
     * an empty nodes list counts as no valid config, so a config needs at least one node like
     * this.
     */
    private static final String CONFIG = "{\"nodes\":[{\"tag\":\"n1\",\"coreConfig\":\"{}\"}]}";

    private final AppHost host = new AppHost();

    /**
     * IdentityProvider.leanbackLaunched is static and would outlive the test, so a leanback launch
     * in one test could make a later test's device count as a TV.
     */
    @After
    public void processEnds() {
        IdentityProvider.leanbackLaunched = false;
    }

    /**
     * Fails the test, with the method name as message, unless the reply kind is success. The
     * result is cast to a map, so every method called here must answer with a map.
     */
    private Map<?, ?> call(String method, Object args) {
        DartReply reply = host.call("welbelix/platform", method, args);
        assertEquals(method, "success", reply.kind);
        return (Map<?, ?>) reply.result;
    }

    /** What an earlier run left: the tunnel wanted, a valid config, consent given (the system's and the app's record). */
    private void earlierRun() {
        // commit writes synchronously, so a receiver or channel call that reads these keys
        // straight after sees them.
        host.app.getSharedPreferences("welbelix.tunnel", Context.MODE_PRIVATE).edit()
                .putBoolean("desired", true).putString("config", CONFIG).putBoolean("consentGranted", true).commit();
        // A null prepare result means the system already holds consent. A non-null intent means
        // the user must still be asked, as in bootStartsNothingWhenARuleSaysNo.
        ShadowVpnService.setPrepareResult(null);
    }

    private void tv() {
        shadowOf(host.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
    }

    /** Sends the broadcast as the system does and gives the START intents the receivers sent to the VPN service. */
    private Intent broadcast(String action) {
        // setPackage limits delivery to this app's receivers. Without the idle the receivers have
        // not run yet and getNextStartedService returns null.
        host.app.sendBroadcast(new Intent(action).setPackage(host.app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedService consumes the queued start, so repeated broadcasts in one test each
        // see only the start they caused. Null means no service was started.
        Intent started = shadowOf(host.app).getNextStartedService();
        if (started != null) {
            assertEquals(WelbelixVpnService.class.getName(), started.getComponent().getClassName());
        }
        return started;
    }

    @Test
    public void writeAndMarkDecidedAreReadBack() {
        // With nothing stored the tunnel is neither requested nor decided, the system would not
        // start it, and with no consentGranted key the reason is consent_unknown.
        assertEquals(Map.of("requested", false, "decided", false, "systemAllows", false, "reason", "consent_unknown"),
                call("autostart.read", null));
        // markDecided sets decided but leaves requested false, as the next two reads show.
        assertEquals(Collections.singletonMap("ok", true), call("autostart.markDecided", null));
        assertEquals(false, call("autostart.read", null).get("requested"));
        assertEquals(true, call("autostart.read", null).get("decided"));
        assertEquals(Collections.singletonMap("ok", true), call("autostart.write", Map.of("enabled", true)));
        assertEquals(true, call("autostart.read", null).get("requested"));
    }

    @Test
    public void writeWithoutEnabledStoresFalse() {
        call("autostart.write", Map.of("enabled", true));
        // An args map without enabled stores false. decided reads true even though markDecided was
        // never called, so a write also records the choice as made.
        assertEquals(Collections.singletonMap("ok", true), call("autostart.write", Collections.emptyMap()));
        Map<?, ?> read = call("autostart.read", null);
        assertEquals(false, read.get("requested"));
        assertEquals(true, read.get("decided"));
    }

    @Test
    public void bootStartDefaultsOnAndFollowsSetBootStart() {
        // With nothing stored, boot start reads as on.
        assertEquals(Collections.singletonMap("enabled", true), call("autostart.getBootStart", null));
        assertEquals(Collections.singletonMap("ok", true), call("autostart.setBootStart", Map.of("enabled", false)));
        assertEquals(Collections.singletonMap("enabled", false), call("autostart.getBootStart", null));
    }

    @Test
    public void openVpnSettingsOpensTheVpnSettings() {
        assertEquals(Collections.singletonMap("opened", true), call("autostart.openVpnSettings", null));
        assertEquals(Settings.ACTION_VPN_SETTINGS, shadowOf(host.activity()).getNextStartedActivity().getAction());
    }

    @Test
    public void readTellsWhyTheSystemWouldNotStartIt() {
        // Recorded consent plus an always-on VPN that is this app's own: the system would start
        // it, and reason is empty.
        host.app.getSharedPreferences("welbelix.tunnel", Context.MODE_PRIVATE).edit()
                .putBoolean("consentGranted", true).putBoolean("alwaysOnSelf", true).commit();
        Map<?, ?> read = call("autostart.read", null);
        assertEquals(true, read.get("systemAllows"));
        assertEquals("", read.get("reason"));
        host.app.getSharedPreferences("welbelix.tunnel", Context.MODE_PRIVATE).edit()
                .putBoolean("consentGranted", false).putBoolean("alwaysOnSelf", false).commit();
        // Consent refused and always-on not this app's gives no_consent.
        assertEquals("no_consent", call("autostart.read", null).get("reason"));
        // Lockdown is set while alwaysOnSelf is false, so another VPN holds always-on. The reason
        // becomes always_on_foreign even though consentGranted is still false: this check wins
        // over no_consent.
        Settings.Secure.putInt(host.app.getContentResolver(), "always_on_vpn_lockdown", 1);
        read = call("autostart.read", null);
        assertEquals("always_on_foreign", read.get("reason"));
        assertEquals(false, read.get("systemAllows"));
    }

    @Test
    public void bootOnATvRestartsTheWantedTunnel() {
        tv();
        earlierRun();
        // getBooleanExtra defaults to true here, so the assertion also fails if byUser is missing,
        // not only when it is true.
        Intent start = broadcast(Intent.ACTION_BOOT_COMPLETED);
        assertEquals("ru.welbelix.app.vpn.START", start.getAction());
        assertFalse(start.getBooleanExtra("byUser", true));
    }

    @Test
    public void lockedBootOnlyLogs() {
        tv();
        earlierRun();
        // Even with every rule met, the locked-boot broadcast starts no service.
        assertNull(broadcast(Intent.ACTION_LOCKED_BOOT_COMPLETED));
    }

    @Test
    public void bootWithNothingStoredStartsNothing() {
        tv();
        // Consent is held but no desired flag or config is stored, so there is no tunnel to
        // restart.
        ShadowVpnService.setPrepareResult(null);
        assertNull(broadcast(Intent.ACTION_BOOT_COMPLETED));
    }

    @Test
    public void bootStartsNothingWhenARuleSaysNo() {
        earlierRun();
        // Same stored state without the leanback feature: boot start is refused on a non-TV. The
        // package-replaced tests show that broadcast has no TV check.
        assertNull("not a TV", broadcast(Intent.ACTION_BOOT_COMPLETED));
        tv();
        call("autostart.setBootStart", Map.of("enabled", false));
        assertNull("boot start off", broadcast(Intent.ACTION_BOOT_COMPLETED));
        call("autostart.setBootStart", Map.of("enabled", true));
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.action.CONFIRM"));
        // prepare returning a consent intent blocks the start although consentGranted is still
        // stored true.
        assertNull("consent no longer held", broadcast(Intent.ACTION_BOOT_COMPLETED));
        ShadowVpnService.setPrepareResult(null);
        host.app.getSharedPreferences("welbelix.tunnel", Context.MODE_PRIVATE).edit().putBoolean("consentGranted", false).commit();
        // A stored refusal blocks the start even though prepare reports consent held.
        assertNull("consent refused", broadcast(Intent.ACTION_BOOT_COMPLETED));
        host.app.getSharedPreferences("welbelix.tunnel", Context.MODE_PRIVATE).edit()
                .putBoolean("consentGranted", true).putBoolean("alwaysOnSelf", true).commit();
        // With this app's own always-on VPN the receiver leaves the start to the system.
        assertNull("always-on: the system starts it", broadcast(Intent.ACTION_BOOT_COMPLETED));
    }

    @Test
    public void aStoredFormOrALeanbackLaunchMakesItATv() {
        earlierRun();
        // A stored TV form counts as a TV without the leanback feature set.
        call("identity.rememberForm", Map.of("tv", true, "from", "user"));
        assertTrue("stored form", broadcast(Intent.ACTION_BOOT_COMPLETED) != null);
        // Clearing welbelix.form leaves only the leanback launch to make the device a TV.
        host.app.getSharedPreferences("welbelix.form", Context.MODE_PRIVATE).edit().clear().commit();
        host.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER));
        IdentityProvider.leanbackLaunched = false; // a later process: only the stored flag is left
        // This passes with the static flag cleared, so the launch must have left a stored record
        // that the boot path reads.
        assertTrue("leanback launch seen", broadcast(Intent.ACTION_BOOT_COMPLETED) != null);
    }

    @Test
    public void packageReplacedRestartsTheWantedTunnel() {
        earlierRun();
        // No tv() call: package replaced restarts the tunnel on any device form.
        Intent start = broadcast(Intent.ACTION_MY_PACKAGE_REPLACED);
        assertEquals("ru.welbelix.app.vpn.START", start.getAction());
        assertFalse(start.getBooleanExtra("byUser", true));
    }

    @Test
    public void packageReplacedLeavesTheTunnelWhenARuleSaysNo() {
        earlierRun();
        host.app.getSharedPreferences("welbelix.tunnel", Context.MODE_PRIVATE).edit().putBoolean("consentGranted", false).commit();
        assertNull("consent refused", broadcast(Intent.ACTION_MY_PACKAGE_REPLACED));
        // With consentGranted removed, consent is unknown, and unlike a refusal that still allows
        // the restart.
        host.app.getSharedPreferences("welbelix.tunnel", Context.MODE_PRIVATE).edit().remove("consentGranted").commit();
        assertTrue("consent unknown", broadcast(Intent.ACTION_MY_PACKAGE_REPLACED) != null);
        host.app.getSharedPreferences("welbelix.tunnel", Context.MODE_PRIVATE).edit().putBoolean("alwaysOnSelf", true).commit();
        assertNull("always-on", broadcast(Intent.ACTION_MY_PACKAGE_REPLACED));
        host.app.getSharedPreferences("welbelix.tunnel", Context.MODE_PRIVATE).edit()
                .remove("alwaysOnSelf").putString("config", "{\"nodes\":[]}").commit();
        assertNull("no valid config", broadcast(Intent.ACTION_MY_PACKAGE_REPLACED));
        host.app.getSharedPreferences("welbelix.tunnel", Context.MODE_PRIVATE).edit()
                .putString("config", CONFIG).putBoolean("desired", false).commit();
        assertNull("not wanted", broadcast(Intent.ACTION_MY_PACKAGE_REPLACED));
    }
}
