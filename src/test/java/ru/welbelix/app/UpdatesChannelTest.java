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
    private static final String WORK = "welbelix-update-download";
    private AppHost host;
    private File dir;

    @Before
    public void setUp() {
        host = new AppHost();
        host.activity();
        dir = new File(host.app.getFilesDir(), "updates");
        UpdateServer.requests.clear();
    }

    private Map<String, Object> spec(String mode, String version) {
        Map<String, Object> spec = new HashMap<>();
        spec.put("url", UpdateServer.url(host.app) + "/" + mode + "/app.apk");
        spec.put("version", version);
        spec.put("sha256", UpdateServer.SHA256);
        spec.put("dir", dir.getPath());
        spec.put("fileName", "welbelix-" + version + ".apk");
        spec.put("size", UpdateServer.FILE.length);
        spec.put("fromVersion", "0.3.34");
        return spec;
    }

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
        List<WorkInfo> works = WorkManager.getInstance(host.app).getWorkInfosForUniqueWork(WORK).get(5, TimeUnit.SECONDS);
        return works.get(works.size() - 1);
    }

    /** A release whose first attempt leaves half the file in .part (the server cuts the connection). */
    private void cutFirst(String version) {
        call("updates.downloadStart", spec("cut", version));
        long end = System.currentTimeMillis() + 8_000;
        while (!"short_body".equals(call("updates.downloadStatus", null).get("lastError")) && System.currentTimeMillis() < end) {
            host.pump(50);
        }
        assertEquals("waiting", call("updates.downloadStatus", spec("cut", version)).get("state"));
        assertEquals(UpdateServer.FILE.length / 2L, new File(dir, "welbelix-" + version + ".apk.part").length());
    }

    private void assertReady(String version) throws Exception {
        File apk = new File(dir, "welbelix-" + version + ".apk");
        assertArrayEquals(UpdateServer.FILE, Files.readAllBytes(apk.toPath()));
        assertEquals(UpdateServer.SHA256, new String(Files.readAllBytes(new File(dir, apk.getName() + ".sha256").toPath()),
                StandardCharsets.US_ASCII));
        assertFalse(new File(dir, apk.getName() + ".part").exists());
    }

    @Test
    public void downloadStartDownloadsVerifiesAndPostsReady() throws Exception {
        shadowOf(host.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Map<String, Object> spec = spec("ok", "0.3.35");
        Map<String, Object> reply = call("updates.downloadStart", with(with(spec, "network", "any"), "readyTitle", "Update ready"));
        assertEquals(Boolean.TRUE, reply.get("ok"));
        assertEquals("new", reply.get("policy"));
        assertEquals("any", reply.get("network"));

        awaitState(spec, "ready");
        assertReady("0.3.35");
        assertEquals("ready", lastWork().getOutputData().getString("outcome"));
        assertEquals(List.of("ok -"), UpdateServer.requests);
        NotificationManager nm = host.app.getSystemService(NotificationManager.class);
        assertEquals("Update ready", shadowOf(nm).getNotification(2000002).extras.getString("android.title"));
        assertNull("the progress notification is gone", shadowOf(nm).getNotification(2000001));
    }

    @Test
    public void resumeAppendsToThePartOn206() throws Exception {
        cutFirst("0.3.35");
        Map<String, Object> reply = call("updates.downloadStart", with(spec("ok", "0.3.35"), "kick", true));
        assertEquals("replace", reply.get("policy"));
        Map<String, Object> status = awaitState(spec("ok", "0.3.35"), "ready");
        assertEquals(1, status.get("resumes"));
        assertEquals(0, status.get("restarts"));
        assertEquals(List.of("cut -", "ok bytes=131072-"), UpdateServer.requests);
        assertReady("0.3.35");
    }
}
