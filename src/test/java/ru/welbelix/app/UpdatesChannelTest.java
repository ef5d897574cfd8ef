/*
 * Drives the update calls on the welbelix/platform channel as Dart makes them, with the real
 * WorkManager running the download worker against UpdateServer. A spec built for one server mode
 * is passed to updates.downloadStart, and the test then polls updates.downloadStatus, pumping the
 * host between polls, until the state it wants appears. After that it checks the files in the
 * updates directory, the requests the server logged, the worker's output data, the notifications,
 * and the install session. The resume tests first leave a .part file from a connection that ends
 * early, then start again with kick so the waiting work is replaced.
 */
package ru.welbelix.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.pm.PackageInstaller;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import messaging.DartReply;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboIntentSender;

import ru.welbelix.app.updates.InstallResultReceiver;

/**
 * The update jobs on welbelix/platform (updates.downloadStart, downloadStatus, downloadCancel, install) as Dart
 * calls them, with the real WorkManager running the download worker against {@link UpdateServer}.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdatesChannelTest {
    /**
     * lastWork looks work up by this unique name, so it must be the name the download work is
     * enqueued under.
     */
    private static final String WORK = "welbelix-update-download";
    private AppHost host;
    private File dir;

    @Before
    public void setUp() {
        host = new AppHost();
        host.activity();
        dir = new File(host.app.getFilesDir(), "updates");
        // requests is static and shared by all tests, so it is cleared here so that each test sees
        // only its own requests.
        UpdateServer.requests.clear();
    }

    /**
     * UpdateServer.url also readies the device (validated network, free storage, uptime). sha256
     * and size describe UpdateServer.FILE, so a full download verifies. Which behaviour the worker
     * meets is chosen by the mode segment of the url.
     */
    private Map<String, Object> spec(String mode, String version) {
        Map<String, Object> spec = new HashMap<>();
        spec.put("url", UpdateServer.url(host.app) + "/" + mode + "/app.apk");
        spec.put("version", version);
        spec.put("sha256", UpdateServer.SHA256);
        spec.put("dir", dir.getPath());
        spec.put("fileName", "welbelix-" + version + ".apk");
        spec.put("size", UpdateServer.FILE.length);
        // The tests treat 0.3.34 as the running app's version; badInputIsRefused... shows that
        // 0.3.33 makes the work end obsolete.
        spec.put("fromVersion", "0.3.34");
        return spec;
    }

    /**
     * Returns a changed copy so a spec can be reused unchanged; a null value keeps the key present
     * with null, as the unsized case needs.
     */
    private static Map<String, Object> with(Map<String, Object> spec, String key, Object value) {
        Map<String, Object> copy = new HashMap<>(spec);
        copy.put(key, value);
        return copy;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> call(String method, Object args) {
        DartReply reply = host.call("welbelix/platform", method, args);
        assertTrue(method + " answered", reply.isAnswered());
        return (Map<String, Object>) reply.toMap().get("result");
    }

    /** Polls downloadStatus (up to 8 s) until its state is the one wanted. */
    private Map<String, Object> awaitState(Map<String, Object> spec, String state) {
        // The deadline uses wall-clock time because the worker and the server run on real threads;
        // if it passes, the final assert prints the last status.
        long end = System.currentTimeMillis() + 8_000;
        Map<String, Object> status;
        do {
            host.pump(50);
            status = call("updates.downloadStatus", spec);
        } while (!state.equals(status.get("state")) && System.currentTimeMillis() < end);
        assertEquals(String.valueOf(status), state, status.get("state"));
        return status;
    }

    private WorkInfo lastWork() throws Exception {
        // Waits up to 5 s on the future and takes the last WorkInfo under the unique name, which
        // is the most recently enqueued work.
        List<WorkInfo> works = WorkManager.getInstance(host.app).getWorkInfosForUniqueWork(WORK).get(5, TimeUnit.SECONDS);
        return works.get(works.size() - 1);
    }

    /** A release whose first attempt leaves half the file in .part (the server cuts the connection). */
    private void cutFirst(String version) {
        // In cut mode the server sends half the file, so the .part should hold 262144 / 2 = 131072
        // bytes.
        cutFirst(spec("cut", version), UpdateServer.FILE.length / 2L);
    }

    /** The first attempt at spec ends short of the announced length, leaving part bytes in .part; the work waits. */
    private void cutFirst(Map<String, Object> spec, long part) {
        call("updates.downloadStart", spec);
        long end = System.currentTimeMillis() + 8_000;
        Map<String, Object> status;
        // The loop needs both conditions: lastError short_body shows the attempt ended early, and
        // waiting shows the work is idle until retried, so the .part can be measured without the
        // worker writing to it.
        while (!"short_body".equals((status = call("updates.downloadStatus", spec)).get("lastError"))
                || !"waiting".equals(status.get("state"))) {
            assertTrue(String.valueOf(status), System.currentTimeMillis() < end);
            host.pump(50);
        }
        // The partial file is the final file name plus ".part" in dir.
        assertEquals(part, new File(dir, spec.get("fileName") + ".part").length());
    }

    private void assertReady(String version) throws Exception {
        File apk = new File(dir, "welbelix-" + version + ".apk");
        assertArrayEquals(UpdateServer.FILE, Files.readAllBytes(apk.toPath()));
        assertEquals(UpdateServer.SHA256, new String(Files.readAllBytes(new File(dir, apk.getName() + ".sha256").toPath()),
                StandardCharsets.US_ASCII));
        // After verification the .part must be gone, so only the APK and its .sha256 file, which
        // holds the hex digest, are left.
        assertFalse(new File(dir, apk.getName() + ".part").exists());
    }

    @Test
    public void downloadStartDownloadsVerifiesAndPostsReady() throws Exception {
        // With the permission granted, the ready notification can be posted and checked below.
        shadowOf(host.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Map<String, Object> spec = spec("ok", "0.3.35");
        Map<String, Object> reply = call("updates.downloadStart", with(with(spec, "network", "any"), "readyTitle", "Update ready"));
        assertEquals(Boolean.TRUE, reply.get("ok"));
        // On the first start for a release, the reply's policy is "new".
        assertEquals("new", reply.get("policy"));
        assertEquals("any", reply.get("network"));

        awaitState(spec, "ready");
        assertReady("0.3.35");
        assertEquals("ready", lastWork().getOutputData().getString("outcome"));
        // A single request without Range shows that the file came in one piece and that nothing
        // was retried.
        assertEquals(List.of("ok -"), UpdateServer.requests);
        NotificationManager nm = host.app.getSystemService(NotificationManager.class);
        assertEquals("Update ready", shadowOf(nm).getNotification(2000002).extras.getString("android.title"));
        assertNull("the progress notification is gone", shadowOf(nm).getNotification(2000001));
    }

    @Test
    public void resumeAppendsToThePartOn206() throws Exception {
        cutFirst("0.3.35");
        // kick replaces the waiting work, so the policy is "replace" and the new attempt asks for
        // bytes=131072-, which the ok server answers with 206, giving 1 resume and 0 restarts.
        Map<String, Object> reply = call("updates.downloadStart", with(spec("ok", "0.3.35"), "kick", true));
        assertEquals("replace", reply.get("policy"));
        Map<String, Object> status = awaitState(spec("ok", "0.3.35"), "ready");
        assertEquals(1, status.get("resumes"));
        assertEquals(0, status.get("restarts"));
        assertEquals(List.of("cut -", "ok bytes=131072-"), UpdateServer.requests);
        assertReady("0.3.35");
    }

    @Test
    public void resumeRestartsOn200AndCompletesOn416WhoseTotalIsThePart() throws Exception {
        cutFirst("0.3.35");
        // full mode answers the Range request with 200 and the whole file, so the .part is dropped
        // and the download counts one restart.
        call("updates.downloadStart", with(spec("full", "0.3.35"), "kick", true));
        Map<String, Object> status = awaitState(spec("full", "0.3.35"), "ready");
        assertEquals(1, status.get("restarts"));
        assertEquals(0, status.get("resumes"));
        assertReady("0.3.35");

        // No size given: the cut connection announced one byte more, so the .part holds the whole file.
        Map<String, Object> unsized = with(spec("short", "0.3.36"), "size", null);
        cutFirst(unsized, UpdateServer.FILE.length);
        UpdateServer.requests.clear();
        // Only the url moves to ok mode. The request bytes=262144- starts at the file's end, so
        // the server answers 416 with total 262144; that total equals the .part's length, so the
        // file is complete with no body and no restart.
        call("updates.downloadStart", with(with(unsized, "url", spec("ok", "0.3.36").get("url")), "kick", true));
        status = awaitState(unsized, "ready");
        assertEquals(List.of("ok bytes=262144-"), UpdateServer.requests);
        assertEquals(0, status.get("restarts"));
        assertReady("0.3.36");
    }

    @Test
    public void unusable206Or416DeletesThePartAndStartsOnceFromZero() throws Exception {
        // bad206 answers with a Content-Range starting at 0 instead of 131072, and bad416 with a
        // total one byte over the file's. In both cases the ranged request is followed by exactly
        // one request from zero, and each loop uses its own version so the two runs do not share
        // files.
        for (String mode : new String[] {"bad206", "bad416"}) {
            String version = mode.equals("bad206") ? "0.3.35" : "0.3.36";
            cutFirst(version);
            UpdateServer.requests.clear();
            call("updates.downloadStart", with(spec(mode, version), "kick", true));
            Map<String, Object> status = awaitState(spec(mode, version), "ready");
            assertEquals(List.of(mode + " bytes=131072-", mode + " -"), UpdateServer.requests);
            assertEquals(1, status.get("restarts"));
            assertReady(version);
        }
    }

    @Test
    public void downloadStatusTellsNoneRunningAndReady() throws Exception {
        // slow mode sends 8 KiB every 100 ms, so 262144 bytes take 32 chunks and at least 3.2 s,
        // which leaves time to see the running state.
        Map<String, Object> spec = spec("slow", "0.3.35");
        Map<String, Object> status = call("updates.downloadStatus", spec);
        // With nothing started, the status is "none" and done is 0.
        assertEquals("none", status.get("state"));
        assertEquals(0L, ((Number) status.get("done")).longValue());

        call("updates.downloadStart", with(spec, "mandatory", true));
        status = awaitState(spec, "running");
        assertEquals((long) UpdateServer.FILE.length, ((Number) status.get("total")).longValue());
        // The spec sets no network, and the status reports "any".
        assertEquals("any", status.get("network"));
        assertEquals(1, status.get("attempts"));
        assertNull(status.get("foregroundDenied"));
        // Starting the same release again while it runs keeps the running work instead of
        // replacing it.
        assertEquals("keep", call("updates.downloadStart", with(spec, "mandatory", true)).get("policy"));

        status = awaitState(spec, "ready");
        assertEquals((long) UpdateServer.FILE.length, ((Number) status.get("bytes")).longValue());
        assertEquals(new File(dir, "welbelix-0.3.35.apk").getAbsolutePath(), status.get("path"));
        // Without arguments: the last work, and the file of the release downloadStart stored.
        status = call("updates.downloadStatus", null);
        assertEquals("ready", status.get("state"));
        assertEquals("0.3.35", status.get("version"));
        assertEquals(UpdateServer.SHA256, status.get("sha256"));
        assertEquals(Boolean.TRUE, status.get("mandatory"));
        assertTrue(status.containsKey("install"));
    }

    @Test
    public void downloadCancelStopsTheWorkRemovesNotificationsAndWipes() throws Exception {
        shadowOf(host.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Map<String, Object> spec = spec("slow", "0.3.35");
        call("updates.downloadStart", spec);
        awaitState(spec, "running");
        NotificationManager nm = host.app.getSystemService(NotificationManager.class);
        long end = System.currentTimeMillis() + 5_000;
        // Waits until both the progress notification and the .part file exist, so the cancel
        // arrives in the middle of a download.
        while ((shadowOf(nm).getNotification(2000001) == null || !new File(dir, "welbelix-0.3.35.apk.part").isFile())
                && System.currentTimeMillis() < end) {
            host.pump(20);
        }
        assertNotNull("the worker runs in the foreground", shadowOf(nm).getNotification(2000001));

        Map<String, Object> reply = call("updates.downloadCancel", with(spec, "wipe", true));
        assertEquals(Boolean.TRUE, reply.get("ok"));
        // With wipe, the reply reports removed as 1 for this single download.
        assertEquals(1, reply.get("removed"));
        awaitState(spec, "none");
        assertEquals(WorkInfo.State.CANCELLED, lastWork().getState());
        // Lets the cancellation and the worker's shutdown finish before the notification is
        // checked.
        host.pump(200);
        assertNull(shadowOf(nm).getNotification(2000001));
        String[] left = dir.list();
        // dir.list() returns null when the directory itself is gone, which counts as empty.
        assertEquals(0, left == null ? 0 : left.length);
        // Cancelling with wipe resets the attempt count that downloadStatus reports.
        assertEquals(0, call("updates.downloadStatus", null).get("attempts"));
    }

    @Test
    public void installCommitsTheVerifiedApkAndDownloadStatusTellsTheResult() throws Exception {
        Map<String, Object> spec = spec("ok", "0.3.35");
        // Before the APK is downloaded and verified, install answers not_ready.
        assertEquals("not_ready", call("updates.install", spec).get("error"));
        call("updates.downloadStart", spec);
        awaitState(spec, "ready");

        Map<String, Object> reply = call("updates.install", spec);
        assertEquals(Boolean.TRUE, reply.get("ok"));
        assertNotNull(reply.get("session"));
        // The bytes ShadowInstallSession received from the session are compared with the served
        // file.
        assertArrayEquals(UpdateServer.FILE, ShadowInstallSession.committedApk);
        PendingIntent pending = ((RoboIntentSender) ShadowInstallSession.committed).getPendingIntent();
        assertTrue(shadowOf(pending).isBroadcast());
        assertFalse("the system fills in the status", shadowOf(pending).isImmutable());
        assertEquals(InstallResultReceiver.class.getName(), shadowOf(pending).getSavedIntent().getComponent().getClassName());

        // Each answer delivers a status broadcast to InstallResultReceiver; pending user action
        // makes it start the system confirm-install activity.
        ShadowInstallSession.answer(host.app, PackageInstaller.STATUS_PENDING_USER_ACTION);
        host.pump(0);
        assertEquals("android.content.pm.action.CONFIRM_INSTALL", shadowOf(host.app).getNextStartedActivity().getAction());
        // An aborted install is reported as install "aborted" with a non-empty installError; a
        // later success replaces it and clears installError to "".
        ShadowInstallSession.answer(host.app, PackageInstaller.STATUS_FAILURE_ABORTED);
        host.pump(0);
        Map<String, Object> status = call("updates.downloadStatus", spec);
        assertEquals("aborted", status.get("install"));
        assertFalse(((String) status.get("installError")).isEmpty());
        ShadowInstallSession.answer(host.app, PackageInstaller.STATUS_SUCCESS);
        host.pump(0);
        status = call("updates.downloadStatus", spec);
        assertEquals("success", status.get("install"));
        assertEquals("", status.get("installError"));
    }

    @Test
    public void wrongChecksumFailsAndDeletesThePart() throws Exception {
        // Only the first two hex digits of the expected digest are changed, and the test expects
        // the downloaded file to fail verification.
        Map<String, Object> spec = with(spec("ok", "0.3.35"), "sha256", "00" + UpdateServer.SHA256.substring(2));
        call("updates.downloadStart", spec);
        Map<String, Object> status = awaitState(spec, "failed");
        assertEquals("checksum", status.get("reason"));
        // A failed checksum leaves done at 0 and deletes the .part, so dir ends up empty.
        assertEquals(0L, ((Number) status.get("done")).longValue());
        String[] left = dir.list();
        assertEquals(0, left == null ? 0 : left.length);
    }

    @Test
    public void badInputIsRefusedAndAnotherAppVersionsTaskIsObsolete() throws Exception {
        Map<String, Object> spec = spec("ok", "0.3.35");
        // A plain-http url and a fileName that climbs out of dir are both refused with bad_args,
        // and neither one creates work.
        assertEquals("bad_args", call("updates.downloadStart", with(spec, "url", "http://127.0.0.1:1/app.apk")).get("error"));
        assertEquals("bad_args", call("updates.downloadStart", with(spec, "fileName", "../app.apk")).get("error"));
        assertEquals("none", call("updates.downloadStatus", null).get("state"));

        // The task from another app version is accepted, and its work then ends with outcome
        // obsolete without a single request to the server.
        Map<String, Object> old = with(spec, "fromVersion", "0.3.33");
        assertEquals(Boolean.TRUE, call("updates.downloadStart", old).get("ok"));
        long end = System.currentTimeMillis() + 8_000;
        while (!lastWork().getState().isFinished() && System.currentTimeMillis() < end) {
            host.pump(50);
        }
        assertEquals("obsolete", lastWork().getOutputData().getString("outcome"));
        assertTrue(UpdateServer.requests.isEmpty());
        assertEquals("none", call("updates.downloadStatus", old).get("state"));
    }

    @Test
    public void unmeteredWorkWaitsOnAMeteredNetworkUntilLoosened() throws Exception {
        Map<String, Object> spec = spec("ok", "0.3.35");
        // Robolectric's default network is a cell network, so unmetered work stays waiting and
        // makes no request even after a 1 s pump.
        assertEquals("unmetered", call("updates.downloadStart", with(spec, "network", "unmetered")).get("network"));
        host.pump(1000);
        Map<String, Object> status = call("updates.downloadStatus", spec);
        assertEquals("waiting", status.get("state"));
        assertEquals("unmetered", status.get("network"));
        assertTrue(UpdateServer.requests.isEmpty());

        // Starting again with network "any" replaces the waiting work, which then downloads on the
        // cell network until the state is ready.
        Map<String, Object> reply = call("updates.downloadStart", with(spec, "network", "any"));
        assertEquals("replace", reply.get("policy"));
        assertEquals("any", reply.get("network"));
        awaitState(spec, "ready");
    }
}
