package ru.welbelix.app;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.work.Data;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import engine.DartExecutor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import messaging.DartReply;

import org.robolectric.shadows.ShadowActivityManager;

import ru.welbelix.app.vpn.WelbelixVpnService;

import static org.robolectric.Shadows.shadowOf;

/**
 * Script lines for the system around the app's background jobs and for the Dart code of the headless engine
 * (README, "Start"):
 * <ul>
 * <li>{@code system tv}: the device is a TV (the leanback and television system features)</li>
 * <li>{@code system consent given|ask}: VpnService.prepare returns null (consent held), or the consent intent</li>
 * <li>{@code system network wifi|cell}: the device's network becomes that one, connected and validated</li>
 * <li>{@code system kill}: the app's process ends (a reboot, an update): MainActivity and the VPN service are
 * destroyed; what the app stored stays; the system records the exit (reason signaled by SIGKILL, pid, importance,
 * time, memory)</li>
 * <li>{@code headless <json>}: when the headless engine runs its Dart entrypoint, the Dart side calls
 * {@code poll.input} on welbelix/poll and reports {@code poll.done} with that value; prints the entrypoint and
 * both replies</li>
 * <li>{@code work <unique-name>}: waits (up to 10 s) until that unique work has ended, or has run and waits to
 * retry, then prints its state, output and run attempts, and whether the headless engine of the last entrypoint
 * is gone</li>
 * </ul>
 */
final class BackgroundHost {
    private static volatile DartExecutor lastHeadless;

    private BackgroundHost() {
    }

    static boolean command(AppHost host, String line) throws Exception {
        String[] w = line.trim().split("\\s+", 3);
        if (w[0].equals("headless") && w.length > 1) {
            Object outcome = AppHost.parse(line.trim().split("\\s+", 2)[1]);
            DartExecutor.onEntrypoint = executor -> {
                if ("main".equals(executor.entrypoint.dartEntrypointFunctionName)) {
                    return; // the UI engine's Dart main is the Dart UI's, not a headless entrypoint
                }
                lastHeadless = executor;
                host.print(entry("headless", executor.entrypoint.dartEntrypointFunctionName));
                DartReply input = executor.messenger.invokeFromDart("welbelix/poll", "poll.input", null);
                host.print(input.toMap());
                DartReply done = executor.messenger.invokeFromDart("welbelix/poll", "poll.done", outcome);
                host.print(done.toMap());
            };
            return true;
        }
        if (w[0].equals("work") && w.length > 1) {
            // waits (up to 10 s) until the work has ended or has run and waits for a retry
            List<WorkInfo> infos;
            long end = System.currentTimeMillis() + 10_000;
            do {
                host.pump(20);
                infos = WorkManager.getInstance(host.app).getWorkInfosForUniqueWork(w[1]).get();
            } while (System.currentTimeMillis() < end && !infos.isEmpty() && !settled(infos.get(infos.size() - 1)));
            Map<String, Object> map = entry("work", w[1]);
            for (WorkInfo info : infos) {
                map.put("state", info.getState().name());
                Data output = info.getOutputData();
                map.put("output", output.getKeyValueMap());
                map.put("attempts", info.getRunAttemptCount());
            }
            if (lastHeadless != null) {
                map.put("engineGone", !lastHeadless.messenger.hasMethodHandler("welbelix/poll"));
            }
            host.print(map);
            return true;
        }
        if (!w[0].equals("system") || w.length < 2) {
            return false;
        }
        switch (w[1]) {
            case "tv":
                shadowOf(host.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
                shadowOf(host.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEVISION, true);
                return true;
            case "kill":
                int importance = host.activity != null ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                        : WelbelixVpnService.instance != null ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE
                        : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
                if (host.activity != null) {
                    host.activity.pause().stop().destroy();
                    host.activity = null;
                }
                host.app.stopService(new Intent(host.app, WelbelixVpnService.class));
                host.pump(0);
                Runtime memory = Runtime.getRuntime();
                shadowOf(host.app.getSystemService(ActivityManager.class)).addApplicationExitInfo(
                        ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder()
                                .setProcessName(host.app.getPackageName()).setPid(android.os.Process.myPid())
                                .setReason(ApplicationExitInfo.REASON_SIGNALED).setStatus(9).setImportance(importance)
                                .setTimestamp(System.currentTimeMillis())
                                .setPss((memory.totalMemory() - memory.freeMemory()) / 1024).setRss(memory.totalMemory() / 1024)
                                .build());
                return true;
            default:
                return false;
        }
    }

    private static boolean settled(WorkInfo info) {
        return info.getState().isFinished() || info.getState() == WorkInfo.State.ENQUEUED && info.getRunAttemptCount() > 0;
    }

    private static Map<String, Object> entry(String key, Object value) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put(key, value);
        return map;
    }
}
