/*
 * Calls welbelix/platform as the Dart UI does and checks each area it serves: identity and form,
 * clock, encrypted secure storage, environment, network state and watching, installed apps and
 * icons, log sharing and image picking. ok() asserts a success reply and returns its result.
 * args() builds a map from alternating keys and values. networkEvents() pumps the host, then keeps
 * only the outbox entries sent on welbelix/network. Each test first sets up the fake system
 * through Robolectric shadows and host helpers. Some methods answer later, after host.result or
 * after main-thread work that host.pump runs.
 */
package ru.welbelix.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.Settings;

import app.vpn.flags.IdentityProvider;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import messaging.DartReply;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The platform channel (welbelix/platform) through MainActivity's registration, as the Dart UI calls it. */
@RunWith(RobolectricTestRunner.class)
public class PlatformChannelTest {
    private static final String CH = "welbelix/platform";
    private final AppHost host = new AppHost();

    private Object ok(String method, Object args) {
        DartReply reply = host.call(CH, method, args);
        // The failure message holds the whole reply, so an error code shows in the test output.
        assertEquals(method + ": " + reply.toMap(), "success", reply.kind);
        return reply.result;
    }

    private static Map<String, Object> args(Object... kv) {
        Map<String, Object> map = new HashMap<>();
        // Reads pairs two at a time; an odd count throws at the last key, and each key must be a
        // String.
        for (int i = 0; i < kv.length; i += 2) {
            map.put((String) kv[i], kv[i + 1]);
        }
        return map;
    }

    private List<Map<String, Object>> networkEvents() {
        // Pumps first so that network callbacks posted to the main thread reach the outbox;
        // entries on other channels are dropped with the drain.
        host.pump(0);
        List<Map<String, Object>> events = new ArrayList<>();
        for (Map<String, Object> entry : host.messenger().drainOutbox()) {
            if ("welbelix/network".equals(entry.get("channel"))) {
                events.add(entry);
            }
        }
        return events;
    }

    // ---- identity

    @Test
    public void identityReadAnswersTheDeviceMapAndCachesIt() {
        // Clears the static cache so the first read builds the map fresh.
        IdentityProvider.cache = null;
        Map<?, ?> first = (Map<?, ?>) ok("identity.read", null);
        // The key order is asserted, so the answered map keeps the order in which it was filled.
        assertEquals(Arrays.asList("androidId", "widevineId", "release", "sdkInt", "manufacturer", "model", "abi", "brand"),
                new ArrayList<>(first.keySet()));
        // The answered map is the cached instance itself, and a second read is answered on the
        // spot, before any pump.
        assertSame(first, IdentityProvider.cache);
        DartReply second = host.messenger().invokeFromDart(CH, "identity.read", null);
        assertTrue("a cached identity is answered at once", second.isAnswered());
        assertSame(first, second.result);
    }

    @Test
    public void identityBrandAndTheSeventeenKeyForm() {
        assertEquals(Collections.singletonMap("brand", "examplevpn"), ok("identity.brand", null));
        Map<?, ?> form = (Map<?, ?>) ok("identity.form", null);
        // The form has 17 entries; a plain launch reports a touchscreen and no leanback launch.
        assertEquals(17, form.size());
        assertEquals(Boolean.TRUE, form.get("touchscreen"));
        assertEquals(Boolean.FALSE, form.get("leanbackLaunch"));
    }

    @Test
    public void aLeanbackLaunchShowsInTheFormAfterTheProcessForgetsIt() {
        // A launch in the leanback launcher category is also stored, so the form still reports it
        // after the static flag is reset.
        host.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER));
        IdentityProvider.leanbackLaunched = false; // a later process: only the stored flag remains
        assertEquals(Boolean.TRUE, ((Map<?, ?>) ok("identity.form", null)).get("leanbackLaunch"));
    }

    @Test
    public void rememberFormStoresWhatTheTvAnswerReads() {
        assertEquals(Collections.singletonMap("ok", true), ok("identity.rememberForm", args("tv", true, "from", "user")));
        SharedPreferences prefs = host.app.getSharedPreferences("welbelix.form", 0);
        assertTrue(prefs.getBoolean("tv", false));
        assertEquals("user", prefs.getString("from", null));
        // getIdentityInfo reads the stored form back, with from user reported as app_user.
        app.vpn.flags.Answer answer = app.platform.CommonUtils.getIdentityInfo(host.app);
        assertTrue(answer.tv);
        assertEquals("app_user", answer.from);
        assertEquals("without tv nothing is stored", Collections.singletonMap("ok", false),
                ok("identity.rememberForm", args("from", "x")));
    }

    // ---- clock

    @Test
    public void clockInfoReadsTheAutomaticTimeSettings() {
        // auto_time 1 and auto_time_zone 0 come back as true and false; canSet is false here.
        Settings.Global.putInt(host.app.getContentResolver(), "auto_time", 1);
        Settings.Global.putInt(host.app.getContentResolver(), "auto_time_zone", 0);
        Map<?, ?> info = (Map<?, ?>) ok("clock.info", null);
        assertEquals(Boolean.TRUE, info.get("autoTime"));
        assertEquals(Boolean.FALSE, info.get("autoTimeZone"));
        assertEquals(Boolean.FALSE, info.get("canSet"));
    }

    @Test
    public void clockOpenDateSettingsStartsTheDateScreen() {
        // Opening the date settings answers opened true and starts the ACTION_DATE_SETTINGS
        // screen.
        assertEquals(Collections.singletonMap("opened", true), ok("clock.openDateSettings", null));
        assertEquals(Settings.ACTION_DATE_SETTINGS, shadowOf(host.activity()).getNextStartedActivity().getAction());
    }

    // ---- secure storage

    @Test
    public void secureWriteReadDeleteEncryptWithTheKeystoreKey() {
        // The value is kept in welbelix_secure_v1 with a v1: prefix and no plaintext, and one
        // keystore key was created for it.
        assertEquals(Boolean.TRUE, ok("secure.write", args("key", "clientToken", "value", "s3cret")));
        String stored = host.app.getSharedPreferences(securePrefsName(), 0).getString("clientToken", null);
        assertTrue(stored, stored.startsWith("v1:"));
        assertFalse(stored.contains("s3cret"));
        assertEquals(1, HostKeyStore.KEYS.size());
        assertEquals(Collections.singletonMap("value", "s3cret"), ok("secure.read", args("key", "clientToken")));
        assertEquals(Boolean.TRUE, ok("secure.delete", args("key", "clientToken")));
        // After a delete the read still answers a map, with value null.
        assertEquals(Collections.singletonMap("value", null), ok("secure.read", args("key", "clientToken")));
    }

    @Test
    public void secureReadDropsWhatCannotBeDecrypted() {
        ok("secure.write", args("key", "a", "value", "one"));
        ok("secure.write", args("key", "b", "value", "two"));
        SharedPreferences prefs = host.app.getSharedPreferences(securePrefsName(), 0);
        String a = prefs.getString("a", null);
        // a changed ciphertext fails the GCM tag check
        String tampered = a.substring(0, a.length() - 2) + (a.endsWith("A") ? "B" : "A") + a.charAt(a.length() - 1);
        // c gets a v0: value, which the read also rejects.
        prefs.edit().putString("a", tampered).putString("c", "v0:x:y").commit();
        assertEquals(Collections.singletonMap("value", null), ok("secure.read", args("key", "a")));
        assertEquals(Collections.singletonMap("value", null), ok("secure.read", args("key", "c")));
        // Unreadable entries are removed by posted work, so their absence is checked only after a
        // pump.
        host.pump(0);
        assertFalse(prefs.contains("a"));
        assertFalse(prefs.contains("c"));
        // a key lost from the keystore (a new key) makes the old entries unreadable
        HostKeyStore.KEYS.clear();
        assertEquals(Collections.singletonMap("value", null), ok("secure.read", args("key", "b")));
        // After the lost key, a new write is readable again with the fresh key.
        ok("secure.write", args("key", "d", "value", "three"));
        assertEquals(Collections.singletonMap("value", "three"), ok("secure.read", args("key", "d")));
    }

    @Test
    public void secureMistakesAreHarmless() {
        assertEquals(Collections.singletonMap("value", null), ok("secure.read", args("key", "neverWritten")));
        // secure.write without a value replies error platform_error and stores nothing under the
        // key.
        DartReply noValue = host.call(CH, "secure.write", args("key", "k"));
        assertEquals("error", noValue.kind);
        assertEquals("platform_error", noValue.errorCode);
        assertFalse(host.app.getSharedPreferences(securePrefsName(), 0).contains("k"));
        assertEquals("notImplemented", host.call(CH, "no.such.method", null).kind);
    }

    /**
     * Name of the preferences file the secure store writes to.
     */
    private static String securePrefsName() {
        return "welbelix_secure_v1";
    }

    // ---- environment

    @Test
    public void envReadReportsGmsPrivateDnsAndAlwaysOn() {
        // Installs the package that hasGms checks for, sets private DNS to hostname, stores
        // alwaysOnSelf and exempts the app from battery optimisation.
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(host.app.getPackageManager()).installPackage(gms);
        Settings.Global.putString(host.app.getContentResolver(), "private_dns_mode", "hostname");
        host.app.getSharedPreferences("welbelix.tunnel", 0).edit().putBoolean("alwaysOnSelf", true).commit();
        shadowOf((android.os.PowerManager) host.app.getSystemService("power"))
                .setIgnoringBatteryOptimizations(host.app.getPackageName(), true);
        // another app's VPN is up
        ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService("connectivity");
        android.net.Network vpn = org.robolectric.shadows.ShadowNetwork.newInstance(17);
        shadowOf(cm).addNetwork(vpn, org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, 17, 0, true, android.net.NetworkInfo.State.CONNECTED));
        android.net.NetworkCapabilities caps = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(android.net.NetworkCapabilities.TRANSPORT_VPN);
        // An owner uid one above the app's own makes this VPN another app's.
        caps.setOwnerUid(android.os.Process.myUid() + 1);
        shadowOf(cm).setNetworkCapabilities(vpn, caps);
        Map<?, ?> env = (Map<?, ?>) ok("env.read", null);
        assertEquals(Arrays.asList("hasGms", "batteryOptimized", "alwaysOnVpn", "otherVpnPresent", "privateDnsMode"),
                new ArrayList<>(env.keySet()));
        assertEquals(Boolean.TRUE, env.get("hasGms"));
        // The hostname setting is reported as strict.
        assertEquals("strict", env.get("privateDnsMode"));
        assertEquals(Boolean.TRUE, env.get("alwaysOnVpn"));
        // Being exempt from optimisation reports batteryOptimized false.
        assertEquals(Boolean.FALSE, env.get("batteryOptimized"));
        assertEquals(Boolean.TRUE, env.get("otherVpnPresent"));
    }

    // ---- network

    @Test
    public void netStateSnapshotAndMeteredDescribeTheDefaultNetwork() throws Exception {
        // PlatformHost.network switches the fake default network; wifi comes up validated and
        // unmetered.
        PlatformHost.network(host.app, "wifi");
        Map<?, ?> state = (Map<?, ?>) ok("net.state", null);
        assertEquals(Boolean.TRUE, state.get("known"));
        assertEquals("wifi", state.get("transport"));
        assertEquals(Boolean.TRUE, state.get("validated"));
        assertEquals("wifi", state.get("uplinksValidated"));
        // The snapshot is one #-joined string built from the default network's details.
        assertEquals("1#wifi#wlan0#192.168.1.23#192.168.1.1", ok("net.snapshot", null));
        assertEquals(Boolean.FALSE, ((Map<?, ?>) ok("net.metered", null)).get("metered"));
        PlatformHost.network(host.app, "cell");
        Map<?, ?> metered = (Map<?, ?>) ok("net.metered", null);
        // Cellular is reported as metered, along with its transport.
        assertEquals(Boolean.TRUE, metered.get("metered"));
        assertEquals("cell", metered.get("transport"));
        PlatformHost.network(host.app, "none");
        assertEquals(Boolean.TRUE, ((Map<?, ?>) ok("net.metered", null)).get("offline"));
        // With no network, metered reports offline and the snapshot is an empty string.
        assertEquals("", ok("net.snapshot", null));
    }

    @Test
    public void netWatchPushesASnapshotWhenTheNetworkChangesUntilUnwatched() throws Exception {
        // Starts unwatched, so a watch from app start does not count.
        ok("net.unwatch", null);
        PlatformHost.network(host.app, "wifi");
        host.messenger().drainOutbox();
        // net.watch answers the current snapshot at once, then pushes each change as an event.
        assertEquals("1#wifi#wlan0#192.168.1.23#192.168.1.1", ok("net.watch", null));
        PlatformHost.network(host.app, "cell");
        List<Map<String, Object>> events = networkEvents();
        assertEquals(1, events.size());
        assertEquals("0#cell#rmnet0#10.64.0.7#10.64.0.5", events.get(0).get("event"));
        // A new listener on the event channel is sent the current snapshot straight away.
        host.messenger().listen("welbelix/network");
        assertEquals("a new listener gets the current snapshot", "0#cell#rmnet0#10.64.0.7#10.64.0.5",
                networkEvents().get(0).get("event"));
        PlatformHost.network(host.app, "cell");
        assertEquals("the same networks push nothing", 0, networkEvents().size());
        assertEquals(Boolean.TRUE, ok("net.unwatch", null));
        ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService("connectivity");
        // Unwatching unregisters the connectivity callback, so the switch back to wifi sends
        // nothing.
        assertTrue(shadowOf(cm).getNetworkCallbacks().isEmpty());
        PlatformHost.network(host.app, "wifi");
        assertEquals(0, networkEvents().size());
    }

    @Test
    public void destroyingTheActivityRemovesTheNetworkCallback() throws Exception {
        ok("net.unwatch", null);
        ok("net.watch", null);
        ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService("connectivity");
        // One watch registers exactly one callback, and destroying the activity removes it.
        assertEquals(1, shadowOf(cm).getNetworkCallbacks().size());
        host.activity.pause().stop().destroy();
        assertTrue(shadowOf(cm).getNetworkCallbacks().isEmpty());
    }

    @Test
    public void netReachProbesOverCellularOnly() throws Exception {
        PlatformHost.network(host.app, "cell");
        Map<?, ?> reach = (Map<?, ?>) ok("net.reach", null);
        assertEquals(Boolean.TRUE, reach.get("checked"));
        assertEquals("", reach.get("skip"));
        assertEquals("cell", reach.get("transport"));
        // On cellular one round with both hosts reachable is enough, and skip is empty.
        assertEquals(Collections.singletonList(args("home", true, "foreign", true)), reach.get("rounds"));
        // the foreign host unreachable: up to three rounds, each home without foreign
        HostNetworkShadow.ROUTES.remove("www.google.com");
        // With the foreign host unreachable, three rounds are made, the last still home without
        // foreign.
        List<?> rounds = (List<?>) ((Map<?, ?>) ok("net.reach", null)).get("rounds");
        assertEquals(3, rounds.size());
        assertEquals(args("home", true, "foreign", false), rounds.get(2));
        PlatformHost.network(host.app, "wifi");
        // Over wifi no probe is made and skip names the transport; with no network skip is
        // no_network.
        assertEquals("wifi", ((Map<?, ?>) ok("net.reach", null)).get("skip"));
        PlatformHost.network(host.app, "none");
        assertEquals("no_network", ((Map<?, ?>) ok("net.reach", null)).get("skip"));
    }

    // ---- installed apps

    @Test
    public void appsListGivesLaunchableAppsSortedByLabel() {
        PlatformHost.installApp(host.app, "org.example.notes", "Notes");
        PlatformHost.installApp(host.app, "com.example.atlas", "atlas");
        // A blank label falls back to the package name.
        PlatformHost.installApp(host.app, "net.example.blank", "  ");
        // a TV app: on the leanback launcher only
        PlatformHost.installApp(host.app, "tv.example.player", "Player");
        android.content.ComponentName player = new android.content.ComponentName("tv.example.player", "tv.example.player.Main");
        // Drops the regular launcher filter so the player is found through the leanback filter
        // alone.
        shadowOf(host.app.getPackageManager()).clearIntentFilterForActivity(player);
        android.content.IntentFilter leanback = new android.content.IntentFilter(Intent.ACTION_MAIN);
        leanback.addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
        shadowOf(host.app.getPackageManager()).addIntentFilterForActivity(player, leanback);
        // Sorting ignores case: atlas, net.example.blank, Notes, Player; a sort that kept case
        // would put Notes and Player first.
        assertEquals(Arrays.asList(args("package", "com.example.atlas", "label", "atlas"),
                        args("package", "net.example.blank", "label", "net.example.blank"),
                        args("package", "org.example.notes", "label", "Notes"),
                        args("package", "tv.example.player", "label", "Player")),
                ok("apps.list", null));
    }

    @Test
    public void appsIconIsAPngOfTheAskedSize() {
        PlatformHost.installApp(host.app, "org.example.notes", "Notes");
        assertPng((byte[]) ok("apps.icon", args("package", "org.example.notes", "size", 48)), 48);
        // A size of 1000 gives 192, and no size gives 96; an unknown package answers null.
        assertPng((byte[]) ok("apps.icon", args("package", "org.example.notes", "size", 1000)), 192);
        assertPng((byte[]) ok("apps.icon", args("package", "org.example.notes")), 96);
        assertNull(ok("apps.icon", args("package", "org.example.missing")));
    }

    private static void assertPng(byte[] png, int size) {
        assertNotNull(png);
        // The 8-byte PNG signature; width and height follow as big-endian ints at offsets 16 and
        // 20, inside the IHDR chunk.
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'}, Arrays.copyOf(png, 8));
        int width = ((png[16] & 0xff) << 24) | ((png[17] & 0xff) << 16) | ((png[18] & 0xff) << 8) | (png[19] & 0xff);
        int height = ((png[20] & 0xff) << 24) | ((png[21] & 0xff) << 16) | ((png[22] & 0xff) << 8) | (png[23] & 0xff);
        assertEquals(size, width);
        assertEquals(size, height);
    }

    // ---- log share

    @Test
    public void logShareStartsAChooserOnFileProviderUris() throws Exception {
        File journal = PlatformHost.writeFile(host.app, "service-log/service.log", "line\n");
        File hev = PlatformHost.writeFile(host.app, "core-logs/hev.log", "hev\n");
        File empty = PlatformHost.writeFile(host.app, "core-logs/empty.log", "");
        assertEquals(Boolean.TRUE, ok("log.share",
                args("paths", Arrays.asList(journal.getPath(), empty.getPath(), 7, hev.getPath()))));
        Intent chooser = shadowOf(host.activity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        List<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // Each file is served under the logs content authority with its path below the files
        // directory.
        assertEquals(Arrays.asList(Uri.parse("content://ru.welbelix.app.logs/service-log/service.log"),
                Uri.parse("content://ru.welbelix.app.logs/core-logs/hev.log")), uris);
        ClipData clip = send.getClipData();
        assertEquals(2, clip.getItemCount());
        // Both files are also in the clip data, and the send grants read access to the URIs.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The provider serves the file's bytes through the content URI.
        assertEquals("line\n", new String(readAll(uris.get(0)), StandardCharsets.UTF_8));
        // one file: a single stream
        assertEquals(Boolean.TRUE, ok("log.share", args("paths", Collections.singletonList(hev.getPath()))));
        send = shadowOf(host.activity()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // A single file goes out as SEND with one EXTRA_STREAM, not SEND_MULTIPLE.
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.parse("content://ru.welbelix.app.logs/core-logs/hev.log"), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void logShareIsFalseWhenNothingCanBeShared() throws Exception {
        File outside = new File(host.app.getCacheDir(), "other.log");
        java.nio.file.Files.write(outside.toPath(), "x".getBytes(StandardCharsets.UTF_8));
        // A missing file and a file outside the shared directories leave nothing to share, so the
        // call answers false.
        assertEquals(Boolean.FALSE, ok("log.share", args("paths", Arrays.asList(
                new File(host.app.getFilesDir(), "service-log/missing.log").getPath(), outside.getPath()))));
        // No arguments at all also answer false, and no chooser is started.
        assertEquals(Boolean.FALSE, ok("log.share", null));
        assertNull(shadowOf(host.activity()).getNextStartedActivity());
    }

    private byte[] readAll(Uri uri) throws Exception {
        try (java.io.InputStream in = host.app.getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    // ---- attachments

    private DartReply pick(Object args) {
        DartReply reply = host.messenger().invokeFromDart(CH, "attachments.pickImage", args);
        // The pick stays open until the picker's activity result arrives.
        assertFalse(reply.isAnswered());
        return reply;
    }

    @Test
    public void pickImageAnswersTheNameAndBytesOfThePickedImage() throws Exception {
        Uri photo = PlatformHost.image(host.app, "photo.png", "PNGDATA");
        // The non-string mime type 5 is dropped, so the picker gets image/png alone.
        DartReply reply = pick(args("mimeTypes", Arrays.asList("image/png", 5)));
        Intent picker = shadowOf(host.activity()).peekNextStartedActivityForResult().intent;
        assertArrayEquals(new String[] {"image/png"}, picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        // Delivers the picked URI under the request code these tests use for the image picker.
        host.result(37123, true, photo);
        assertEquals("success", reply.kind);
        Map<?, ?> result = (Map<?, ?>) reply.result;
        assertEquals(Boolean.TRUE, result.get("picked"));
        assertEquals("photo.png", result.get("name"));
        assertArrayEquals("PNGDATA".getBytes(StandardCharsets.UTF_8), (byte[]) result.get("bytes"));
    }

    @Test
    public void pickImageReadsNoMoreThanTheReadLimit() throws Exception {
        Uri photo = PlatformHost.image(host.app, "big.png", "0123456789");
        // With readLimit 4 only the first four bytes of the ten are returned.
        DartReply reply = pick(args("readLimit", 4));
        host.result(37123, true, photo);
        assertArrayEquals("0123".getBytes(StandardCharsets.UTF_8), (byte[]) ((Map<?, ?>) reply.result).get("bytes"));
    }

    @Test
    public void pickImageCancelledOrUnreadable() throws Exception {
        DartReply cancelled = pick(null);
        host.result(37123, false, null);
        // A cancelled picker answers picked false and nothing else.
        assertEquals(Collections.singletonMap("picked", false), cancelled.result);

        // An image with no content is still picked: it keeps its name and has zero bytes.
        Uri broken = PlatformHost.image(host.app, "broken.png", null);
        DartReply unreadable = pick(null);
        host.result(37123, true, broken);
        Map<?, ?> result = (Map<?, ?>) unreadable.result;
        assertEquals(Boolean.TRUE, result.get("picked"));
        assertEquals("broken.png", result.get("name"));
        assertEquals(0, ((byte[]) result.get("bytes")).length);

        DartReply missing = pick(null);
        // A file URI that does not exist answers error attachment_read, with the exception's class
        // name as the message.
        host.result(37123, true, Uri.fromFile(new File(host.app.getCacheDir(), "gone.png")));
        assertEquals("error", missing.kind);
        assertEquals("attachment_read", missing.errorCode);
        assertEquals("FileNotFoundException", missing.errorMessage);
    }

    @Test
    public void aNewPickOrADestroyedActivityAnswersTheWaitingPickNotPicked() {
        DartReply first = pick(null);
        DartReply second = pick(null);
        // Starting a second pick answers the waiting first one as not picked.
        assertEquals(Collections.singletonMap("picked", false), first.result);
        host.activity().finish();
        // Destroying the activity answers the pick still waiting the same way.
        host.activity.pause().stop().destroy();
        assertEquals(Collections.singletonMap("picked", false), second.result);
        assertNotEquals(first, second);
    }
}
