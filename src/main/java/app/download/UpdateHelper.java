/*
 * Manages an app update from download to install: enqueueDownload queues one UpdateDownloadWorker
 * job under a unique WorkManager name, getStatus reports its progress as a map for the js side,
 * install hands the finished file to PackageInstaller, and clearUpdates cancels the job and resets
 * state. All of these share one private preferences file that holds the stored update description,
 * the notification texts, per-release counters and the last error, so getStatus without arguments
 * depends on what enqueueDownload stored. The release travels in the job's rel: tag and is
 * compared with DownloadSpec.cacheKey to decide whether to keep, replace or report a job. A file
 * counts as ready only when isFileValid accepts it against its recorded hash. getLatestWork blocks
 * its caller for up to five seconds, and windowOpenedAt, set by getStatus, silences the ready
 * notification for six seconds.
 */
package app.download;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import app.notify.NotificationChannels;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import compat.NotificationCompat;
import compat.NotificationManagerCompat;
import enums.EnumUnboxing;
import kotlin.NoWhenBranchMatchedException;
import futures.SettableFuture;
import impl.WorkContinuationImpl;
import impl.WorkManagerImpl;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Pair;
import model.WorkSpec;
import app.welbelix.WelbelixUtils;
import states.WorkStates;
import tasks.FetchWorkInfo;
import app.thread.NamedThreadFactory;
import utils.CancelWorkRunnable;
import androidx.work.impl.utils.SerialExecutorImpl;
import work.Constraints;
import work.Data;
import work.OneTimeWorkRequest;
import work.WorkInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import ru.welbelix.app.MainActivity;
import ru.welbelix.app.R;
import ru.welbelix.app.updates.InstallResultReceiver;
import ru.welbelix.app.updates.UpdateDownloadWorker;
import kotlin.io.FilesKt;
import kotlin.ranges.RangesKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

/**
 * закачка обновлений через WorkManager поверх [UpdateDownloadWorker]: постановка задачи,
 * её состояние для js и уведомления о прогрессе и готовности.
 */
public abstract class UpdateHelper {

    private static final String TAG = "WelbelixUpdate";
    /**
     * Name of the single private preferences file shared by every method here for texts, the
     * stored spec, counters and errors; clearUpdates empties it completely.
     */
    private static final String PREFS = "welbelix.updates";
    private static final String CH_UPDATES = "updates";
    /**
     * Unique work name: enqueueDownload enqueues under it, getLatestWork lists jobs by it and
     * clearUpdates cancels by it, so all three always address the same queue.
     */
    private static final String WORK_NAME = "welbelix-update-download";

    public final static Handler mainHandler = new Handler(Looper.getMainLooper());
    public final static ExecutorService executor = Executors.newSingleThreadExecutor(
            new NamedThreadFactory(3));
    /**
     * `SystemClock.elapsedRealtime` в момент последнего запроса статуса из открытого окна обновлений.
     * в течение 6 с после него уведомление «готово» не показываем (см. [showReadyNotification]).
     */
    public static volatile long windowOpenedAt;

    /**
     * A missing key and an empty stored string both yield defaultValue, so a notification text can
     * never come out blank from preferences.
     */
    public static String getStringOrDefault(Context context, String key, String defaultValue) {
        String stored = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(key, null);
        return (stored == null || stored.length() <= 0) ? defaultValue : stored;
    }

    /**
     * Below Android O there are no channels, so it returns at once; any failure while building or
     * registering the channel is only logged, so callers go on to build their notification either
     * way.
     */
    public static void createChannel(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        if (nm == null) return;
        try {
            NotificationChannels.ensureNotificationsSupported();
            NotificationChannel ch = NotificationChannels.createUpdatesChannel(
                    getStringOrDefault(context, "channelName", "Обновления"));
            NotificationChannels.hideBadge(ch);

            nm.createNotificationChannel(ch);
        } catch (Throwable notSupport) {
            Log.w(TAG, "канал «Обновления» не создан: " + notSupport.getClass().getSimpleName());
        }
    }

    /**
     * Removes a notification by id with a null tag; the ids used here are 2000001 for progress and
     * 2000002 for ready. Errors are logged and swallowed.
     */
    public static void cancelNotification(Context context, int id) {
        try {
            NotificationManagerCompat nm = new NotificationManagerCompat(context);
            nm.mNotificationManager.cancel(null, id);
        } catch (Throwable notSupport) {
            Log.w(TAG, "уведомление " + id + " не снято: " + notSupport.getClass().getSimpleName());
        }
    }

    /**
     * Adds one to an int counter, counting from 0 when the key is absent; commit writes
     * synchronously. enqueueDownload zeroes "resumes", "restarts" and "attempts" on a new release,
     * and getStatus reports them.
     */
    public static void incrementCounter(Context context, String key) {
        SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        sp.edit().putInt(key, sp.getInt(key, 0) + 1).commit();
    }

    /**
     * запоминает последнюю ошибку закачки
     */
    public static void recordError(Context context, String reason) {
        Log.w(TAG, "закачка: " + reason);
        // getStatus reports this value as lastError; enqueueDownload removes it when the release
        // changes.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString("lastError", reason).commit();
    }

    /**
     * уведомление «файл готов»; по нажатию открывается окно обновления.
     * не показывается, если окно обновлений только что спрашивало статус
     * или уведомления запрещены.
     */
    public static void showReadyNotification(Context context) {
        // getStatus with windowOpen=true sets windowOpenedAt; e.g. polled at 100000 ms and ready
        // at 104000 ms gives 4000 < 6000, so nothing is posted. While windowOpenedAt is still 0
        // the difference is the whole uptime, so the check passes once uptime exceeds six seconds.
        if (SystemClock.elapsedRealtime() - windowOpenedAt < 6000) {
            Log.i(TAG, "файл готов, окно обновлений открыто — уведомление не нужно");
            return;
        }
        // && binds tighter than ||, so this reads as (Android 13+ and POST_NOTIFICATIONS not
        // granted) or notifications disabled for the app; either case skips posting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED
                || !NotificationManagerCompat.Api24Impl.areNotificationsEnabled(
                        new NotificationManagerCompat(context).mNotificationManager)) {
            Log.i(TAG, "файл готов, но уведомления запрещены — скажем при запуске");
            return;
        }
        // Called on each post so the channel exists before notify on Android O+.
        createChannel(context);
        try {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CH_UPDATES);
            builder.mNotification.icon = R.drawable.ic_stat_welbelix;
            builder.mContentTitle = NotificationCompat.Builder.limitCharSequenceLength(
                    getStringOrDefault(context, "readyTitle", "Обновление готово"));
            builder.mContentText = NotificationCompat.Builder.limitCharSequenceLength(
                    getStringOrDefault(context, "readyText", "Нажмите, чтобы установить"));
            builder.mPriority = Notification.PRIORITY_LOW;
            builder.mCategory = Notification.CATEGORY_STATUS;
            // Auto-cancel removes the notification once it is tapped.
            builder.setFlag(Notification.FLAG_AUTO_CANCEL, true);

            // The tap opens MainActivity with route "update" and the notification id as extras;
            // SINGLE_TOP reuses an activity already on top instead of stacking another.
            Intent open = new Intent(context, MainActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    .putExtra("ru.welbelix.notify.id", 2000002)
                    .putExtra("ru.welbelix.notify.route", "update");
            // The request code equals the notification id, keeping this PendingIntent distinct
            // from the progress one (2000001); FLAG_UPDATE_CURRENT refreshes the extras of an
            // existing one, and Android 12+ requires a mutability flag, so IMMUTABLE is added
            // there.
            PendingIntent pending = PendingIntent.getActivity(context, 2000002,
                    open, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                            ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                            : PendingIntent.FLAG_UPDATE_CURRENT);
            builder.mContentIntent = pending;

            Notification notification = builder.build();
            // Posted under id 2000002, the same id that clearUpdates and getStatus cancel.
            new NotificationManagerCompat(context).notify(null, 2000002, notification);
        } catch (Throwable notSupport) {
            Log.w(TAG, "уведомление «готово» не показано: " + notSupport.getClass().getSimpleName());
        }
    }

    /**
     * уведомление о прогрессе закачки; `null` — прогресс неизвестен.
     */
    public static Notification showProgressNotification(Context context, Integer percent) {
        // Builds the notification without posting it; the caller receives it and posts it.
        // Ongoing, silent and alert-once, so repeated rebuilds with new percents do not sound each
        // time.
        createChannel(context);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CH_UPDATES);
        builder.mNotification.icon = R.drawable.ic_stat_welbelix;
        builder.mContentTitle = NotificationCompat.Builder.limitCharSequenceLength(
                getStringOrDefault(context, "progressTitle", "Скачиваем обновление"));
        builder.setFlag(Notification.FLAG_ONGOING_EVENT, true);
        builder.setFlag(Notification.FLAG_ONLY_ALERT_ONCE, true);
        builder.mSilent = true;
        builder.mPriority = Notification.PRIORITY_LOW;
        builder.mCategory = Notification.CATEGORY_PROGRESS;

        // по нажатию — то же окно обновления, что и у [showReadyNotification]
        Intent open = new Intent(context, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("ru.welbelix.notify.id", 2000001)
                .putExtra("ru.welbelix.notify.route", "update");
        PendingIntent pending = PendingIntent.getActivity(context, 2000001,
                open, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                        ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                        : PendingIntent.FLAG_UPDATE_CURRENT);
        builder.mContentIntent = pending;

        // A null percent gives an indeterminate bar with no text; otherwise a 0..100 bar with text
        // such as "42 %" for 42. The value is used as given, without clamping.
        if (percent == null) {
            builder.mProgressMax = 0;
            builder.mProgress = 0;
            builder.mProgressIndeterminate = true;
        } else {
            builder.mProgressMax = 100;
            builder.mProgress = percent;
            builder.mProgressIndeterminate = false;
            builder.mContentText = NotificationCompat.Builder.limitCharSequenceLength(percent + " %");
        }

        return builder.build();
    }

    /**
     * `true`, если файл уже на диске, нужного размера и его записанный sha256 совпадает с ожидаемым.
     */
    public static boolean isFileValid(DownloadSpec spec) {
        // Checks the hash recorded in the .sha256 sidecar instead of rehashing the file: the file
        // must exist and be non-empty, the sidecar must exist, the length must match spec.size
        // when that is positive, and the trimmed, lower-cased sidecar text must equal spec.sha256.
        File target = new File(spec.dir, spec.fileName);
        File ownSha = new File(spec.dir, spec.fileName + ".sha256");
        if (!target.isFile() || target.length() == 0 || !ownSha.isFile()) return false;
        // A size of 0 or below is treated as unknown and only the hash check applies, e.g. the -1
        // that getStatus uses when no size was stored.
        if (spec.size > 0 && target.length() != spec.size) return false;
        // Any failure reading the sidecar makes the file count as not valid instead of
        // propagating.
        try {
            String fact = StringsKt.trim(FilesKt.readText(ownSha, Charsets.UTF_8)).toString().toLowerCase(Locale.ROOT);
            return fact.equals(spec.sha256);
        } catch (Throwable e) {
            Log.w(TAG, "запись sha256 не прочиталась: " + e.getClass().getSimpleName());
            return false;
        }
    }

    /**
     * [DownloadSpec.cacheKey] из тега `rel:` задачи.
     */
    public static String getReleaseTag(WorkInfo job) {
        // Returns the rest of the first tag starting with "rel:" (case-sensitive), e.g. "rel:abc"
        // gives "abc", or null when there is none; enqueueDownload writes this tag as "rel:" plus
        // the cache key, so the result compares directly with cacheKey.
        for (String tag : job.tags) if (StringsKt.startsWith(tag, "rel:", false))
            return tag.startsWith("rel:") ? tag.substring(4) : tag;
        return null;
    }

    /**
     * ставит задачу закачки в уникальную очередь; уже идущую закачку того же релиза оставляет.
     */
    @SuppressWarnings("unchecked")
    public static Map enqueueDownload(Context context, Map info) throws InterruptedException, TimeoutException {
        // Unparseable input returns ok=false with error "bad_args" before anything is stored or
        // enqueued.
        DownloadSpec spec = WelbelixUtils.parseUpdateInfo(info);
        if (spec == null) return MapsKt.mapOf(
                new Pair("ok", false), new Pair("error", "bad_args"));

        // Only the exact string "unmetered" under "network" asks for unmetered traffic, and only
        // Boolean.TRUE under "kick" forces a replace.
        boolean trafficUnmetered = Intrinsics.areEqual(info != null ? info.get("network") : null, "unmetered");
        boolean useKick = info != null && Intrinsics.areEqual(info.get("kick"), Boolean.TRUE);

        SharedPreferences sprefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sprefs.edit();
        // Only non-empty strings overwrite stored texts, so a call without them keeps earlier
        // ones; the commit precedes createChannel so a channel name sent now is used.
        for (String key : ArraysKt.asList(new String[]{"channelName", "progressTitle", "readyTitle", "readyText"})) {
            Object raw = info == null ? null : info.get(key);
            String value = raw instanceof String ? (String) raw : null;
            if (value != null && value.length() > 0) editor.putString(key, value);
        }
        editor.commit();
        createChannel(context);

        // новый релиз — счётчики и прошлые ошибки сбрасываем
        String oldRelease = sprefs.getString("release", null);
        String rel = spec.cacheKey();
        // oldRelease was read just before this reset overwrote "release", because the file cleanup
        // below needs the previous value. A changed cache key zeroes the counters and drops
        // lastError, foregroundDenied and total, so getStatus does not show the previous release's
        // numbers.
        if (!Intrinsics.areEqual(sprefs.getString("release", null), rel))
            sprefs.edit().putString("release", rel).putInt("resumes", 0)
                    .putInt("restarts", 0).putInt("attempts", 0)
                    .remove("lastError").remove("foregroundDenied").remove("total").commit();

        Object mandatoryRaw = info == null ? null : info.get("mandatory");
        boolean mandatory = mandatoryRaw instanceof Boolean && (Boolean) mandatoryRaw;
        // The full description is stored so getStatus called without arguments can rebuild it and
        // check for a ready file.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString("spec.url", spec.url)
                .putString("spec.version", spec.version)
                .putString("spec.sha256", spec.sha256)
                .putString("spec.dir", spec.dir)
                .putString("spec.fileName", spec.fileName)
                .putLong("spec.size", spec.size)
                .putString("spec.fromVersion", spec.fromVersion)
                .putBoolean("spec.mandatory", mandatory)
                .commit();

        WorkManagerImpl manager = WorkManagerImpl.getInstance(context);
        // Blocks for up to five seconds; TimeoutException and InterruptedException propagate to
        // the caller.
        WorkInfo info2 = getLatestWork(manager);
        boolean sameRelease = info2 != null && Intrinsics.areEqual(getReleaseTag(info2), spec.cacheKey());
        // A raw state of 0 (also used when there is no job) means none; other states go by
        // ordinal: 1 is running, 0 and 4 are waiting, the rest are finished.
        int state = info2 != null ? info2.state : 0;
        DownloadPhase phase;
        if (state == 0) {
            phase = DownloadPhase.NONE;
        } else {
            switch (EnumUnboxing.ordinal(state)) {
                case 1:
                    phase = DownloadPhase.RUNNING;
                    break;
                case 0:
                case 4:
                    phase = DownloadPhase.WAITING;
                    break;
                default:
                    phase = DownloadPhase.FINISHED;
                    break;
            }
        }
        boolean wantUnmetered = info2 != null && info2.tags.contains("net:unmetered");
        // Replace when the release differs, there is no job, or it has finished; also when it is
        // not running and either it was limited to unmetered while this call asks for any network,
        // or kick is set. Example: same release, waiting, tagged net:unmetered, call without
        // network gives replace; same release and running gives keep even with kick.
        ConflictPolicy policy = !sameRelease
                || phase == DownloadPhase.NONE || phase == DownloadPhase.FINISHED
                || (phase != DownloadPhase.RUNNING && (wantUnmetered && !trafficUnmetered || useKick))
                ? ConflictPolicy.REPLACE : ConflictPolicy.KEEP;
        // Keep returns without touching files or work and reports the network taken from the
        // existing job's tag.
        if (policy == ConflictPolicy.KEEP)
            return MapsKt.mapOf(
                    new Pair("ok", true), new Pair("policy", "keep"),
                    new Pair("network", wantUnmetered ? "unmetered" : "any"));

        // другой релиз — убираем чужие файлы; .part и готовый файл оставляем, только если они этого релиза
        if (!sameRelease) {
            // sameFile compares against the release stored before this call, so it can hold even
            // when the latest job belongs to another release; goodFile is computed before any file
            // is deleted.
            boolean sameFile = Intrinsics.areEqual(oldRelease, spec.cacheKey());
            boolean goodFile = isFileValid(spec);
            File[] junk = new File(spec.dir).listFiles();
            // Every other regular file in dir is deleted, directories are left, and a null listing
            // skips cleanup. Example: for "a.apk" and a different stored release, a.apk.part is
            // removed, while a.apk and a.apk.sha256 stay only if isFileValid passes.
            if (junk != null) for (File file : junk) if (file.isFile()) {
                String name = file.getName();
                boolean keep = name.equals(spec.fileName + ".part")
                        ? sameFile
                        : (name.equals(spec.fileName) || name.equals(spec.fileName + ".sha256")) && (sameFile || goodFile);
                if (!keep && !file.delete())
                    Log.w(TAG, "старый файл " + file.getName() + " не удалился");
            }
        }

        // задачу того же релиза, что ещё в очереди или в работе, не переводим на безлимитную сеть
        boolean resumable = sameRelease && (phase == DownloadPhase.WAITING || phase == DownloadPhase.RUNNING);
        // If the replaced job of this release had no unmetered tag, the new job stays on any
        // network even when unmetered was requested; an unmetered job keeps the requested value.
        if (resumable && !wantUnmetered) trafficUnmetered = false;
        // The worker input carries the same seven spec fields that were stored in preferences
        // above.
        OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(UpdateDownloadWorker.class);
        HashMap inputValues = new HashMap<>();
        inputValues.put("url", spec.url);
        inputValues.put("version", spec.version);
        inputValues.put("sha256", spec.sha256);
        inputValues.put("dir", spec.dir);
        inputValues.put("fileName", spec.fileName);
        inputValues.put("size", spec.size);
        inputValues.put("fromVersion", spec.fromVersion);
        Data input = new Data(inputValues);
        Data.toByteArrayInternal(input);
        builder.workSpec.input = input;
        LinkedHashSet contentTriggers = new LinkedHashSet<>();
        // тип сети: 3 — только безлимитная, 2 — любая подключённая
        int networkType = trafficUnmetered ? 3 : 2;
        // Only the network type is constrained; the other flags are false, the two durations -1
        // and the trigger set empty.
        builder.workSpec.constraints = new Constraints(networkType,
                false, false, false, false, -1L,
                -1L, CollectionsKt.toSet(contentTriggers));
        // пауза между повторами 30 с, в пределах 10 с … 5 ч
        builder.backoffCriteriaSet = true;
        WorkSpec workSpec = builder.workSpec;
        workSpec.backoffPolicy = 1;
        // coerceIn on this constant always yields 30000 ms, since it lies between 10000 and
        // 18000000.
        workSpec.backoffDelayDuration = RangesKt.coerceIn(30000L, 10000L, 18000000L);
        // Later calls recognise the job by these tags: getReleaseTag reads rel:, while getStatus
        // and the next enqueueDownload read net:unmetered.
        Set tags = builder.tags;
        tags.add("welbelix-update");
        tags.add("rel:" + spec.cacheKey());
        if (trafficUnmetered) tags.add("net:unmetered");
        List works = Collections.singletonList(builder.build());
        // Enqueues the single request as unique work under WORK_NAME; this point is reached only
        // after the decision above was REPLACE.
        new WorkContinuationImpl(manager, WORK_NAME, 1, works, 0).enqueue();
        Log.i(TAG, "задача " + spec.version + " поставлена (" + (info2 == null ? "new" : "replace")
                + ", сеть " + (trafficUnmetered ? "без тарификации" : "любая") + ")");
        // The policy is "new" when no earlier job existed, else "replace"; network reflects the
        // constraint actually set.
        return MapsKt.mapOf(
                new Pair("ok", true), new Pair("policy", info2 == null ? "new" : "replace"),
                new Pair("network", trafficUnmetered ? "unmetered" : "any"));
    }

    /**
     * последняя незавершённая задача уникальной очереди закачки;
     * если все завершены — последняя в списке, если задач нет — `null`.
     */
    @SuppressWarnings("unchecked")
    public static WorkInfo getLatestWork(WorkManagerImpl manager) throws InterruptedException, TimeoutException {
        // Runs FetchWorkInfo on the background executor and waits on its future for up to five
        // seconds, so the calling thread blocks.
        FetchWorkInfo impl = new FetchWorkInfo(manager, WORK_NAME);
        ((SerialExecutorImpl) manager.mWorkTaskExecutor.mBackgroundExecutor).execute(impl);
        List<WorkInfo> works = (List<WorkInfo>) ((SettableFuture) impl.future).get(5L, TimeUnit.SECONDS);
        // Scans from the end for the last unfinished job: [finished, enqueued, finished] returns
        // index 1, an all-finished list returns its last entry, and an empty list returns null.
        for (int index = works.size() - 1; index >= 0; index--) {
            WorkInfo work = works.get(index);
            if (!WorkStates.isFinished(work.state)) return work;
        }
        return works.isEmpty() ? null : works.get(works.size() - 1);
    }

    /**
     * отменить задачу закачки, снять уведомления, при `wipe=true` удалить файлы из `dir`
     * и очистить сохранённое состояние.
     *
     * @return `ok` и сколько файлов удалено (`removed`).
     */
    public static Map clearUpdates(Context context, Map info) {
        WorkManagerImpl manager = WorkManagerImpl.getInstance(context);
        // Cancellation by the unique name is queued on the task thread and not awaited; both
        // notifications are removed at once.
        CancelWorkRunnable cancel = new CancelWorkRunnable(manager, WORK_NAME, true);
        manager.mWorkTaskExecutor.executeOnTaskThread(cancel);
        cancelNotification(context, 2000002);
        cancelNotification(context, 2000001);

        int wiped = 0;
        Object raw = info == null ? null : info.get("dir");
        String raw2 = raw instanceof String ? (String) raw : null;
        // Wiping needs a non-empty string under "dir" and "wipe" equal to Boolean.TRUE; otherwise
        // no file is touched and removed is 0.
        File dir = (raw2 != null && raw2.length() > 0) ? new File(raw2) : null;
        if (dir != null && Intrinsics.areEqual(info.get("wipe"), Boolean.TRUE)) {
            File[] files = dir.listFiles();
            // The else belongs to the inner if, so a regular file that fails to delete is logged
            // and not counted; directories are skipped.
            if (files != null) for (File file : files) if (file.isFile() && file.delete()) wiped++;
            else if (file.isFile()) Log.w(TAG, "не удалился " + file.getName());
        }
        // Clears every key, including the stored spec, texts and counters, so getStatus without
        // arguments has no stored description left to rebuild.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().commit();
        return MapsKt.mapOf(
                new Pair("ok", true), new Pair("removed", wiped));
    }

    /**
     * ставит проверенный файл релиза на установку: сессия PackageInstaller, итог которой система
     * присылает в [ru.welbelix.app.updates.InstallResultReceiver].
     *
     * @return `ok` и номер сессии (`session`).
     */
    public static Map install(Context context, Map info) throws java.io.IOException {
        DownloadSpec spec = WelbelixUtils.parseUpdateInfo(info);
        // Only a file that passes isFileValid is installed; otherwise error is "bad_args" for
        // unparseable input or "not_ready".
        if (spec == null || !isFileValid(spec)) return MapsKt.mapOf(
                new Pair("ok", false), new Pair("error", spec == null ? "bad_args" : "not_ready"));
        File apk = new File(spec.dir, spec.fileName);
        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        // The exact size is declared up front; the file is then streamed into the session as
        // "base.apk" in 64 KiB chunks, and fsync flushes the bytes before commit.
        params.setSize(apk.length());
        int sessionId = installer.createSession(params);
        try (PackageInstaller.Session session = installer.openSession(sessionId)) {
            try (InputStream in = new FileInputStream(apk);
                 OutputStream out = session.openWrite("base.apk", 0, apk.length())) {
                byte[] buffer = new byte[64 * 1024];
                // read returns -1 at end of stream, which ends the loop.
                for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
                session.fsync(out);
            }
            // система дописывает в намерение итог (EXTRA_STATUS), поэтому PendingIntent изменяемый и явный
            Intent result = new Intent(context, InstallResultReceiver.class).setAction("ru.welbelix.app.INSTALL_RESULT");
            // The request code is the session id, so each session gets its own PendingIntent
            // instead of updating an earlier session's one.
            PendingIntent pending = PendingIntent.getBroadcast(context, sessionId, result,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                            ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE
                            : PendingIntent.FLAG_UPDATE_CURRENT);
            // commit returns at once and the outcome reaches InstallResultReceiver later;
            // try-with-resources closes the session after commit.
            session.commit(pending.getIntentSender());
        }
        Log.i(TAG, "установка " + spec.version + ": сессия " + sessionId);
        // Returns as soon as the session is committed, before the installation has finished.
        return MapsKt.mapOf(new Pair("ok", true), new Pair("session", sessionId));
    }

    /**
     * js-`Map` состояния задачи.
     */
    @SuppressWarnings("unchecked")
    public static LinkedHashMap getStatus(Context context, Map info) throws InterruptedException, TimeoutException {
        // окно обновлений открыто — запоминаем время, чтобы не показывать уведомление «готово»
        Object windowOpen = info == null ? null : info.get("windowOpen");
        // Only Boolean true updates the timestamp; showReadyNotification then stays quiet for six
        // seconds.
        if (windowOpen instanceof Boolean && (Boolean) windowOpen) windowOpenedAt = SystemClock.elapsedRealtime();

        SharedPreferences sprefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Blocks for up to five seconds inside getLatestWork.
        WorkInfo info2 = getLatestWork(WorkManagerImpl.getInstance(context));
        String release = info2 == null ? null : getReleaseTag(info2);
        LinkedHashMap out = new LinkedHashMap<>(MapsKt.mapCapacity(7));
        // Fields common to every answer; install and installError are copied from DownloadStatus.
        MapsKt.putAll(out, new Pair[]{
                new Pair("ok", true),
                new Pair("release", release),
                new Pair("resumes", sprefs.getInt("resumes", 0)),
                new Pair("restarts", sprefs.getInt("restarts", 0)),
                new Pair("attempts", sprefs.getInt("attempts", 0)),
                new Pair("lastError", sprefs.getString("lastError", null)),
                new Pair("foregroundDenied", sprefs.getString("foregroundDenied", null)),
                new Pair("install", DownloadStatus.status), new Pair("installError", DownloadStatus.error)});

        DownloadSpec spec = WelbelixUtils.parseUpdateInfo(info);
        if (spec == null) {
            // без параметров: состояние последней задачи, а готовый файл ищем по сохранённому описанию
            int state = info2 == null ? 0 : info2.state;

            // Mapping by ordinal: none for no job (-1) and for 2 and 5, running for 1 (the initial
            // value), waiting for 0 and 4, failed for 3.
            String stateName = "running";
            switch (state != 0 ? EnumUnboxing.ordinal(state) : -1) {
                case -1:
                case 2:
                case 5:
                    stateName = "none";
                    break;
                case 1:
                    break;
                case 0:
                case 4:
                    stateName = "waiting";
                    break;
                case 3:
                    stateName = "failed";
                    break;
                default:
                    throw new NoWhenBranchMatchedException();
            }
            out.put("state", stateName);
            if (state == 4)
                out.put("reason", info2.outputData.getString("reason"));

            // Rebuilds the description that enqueueDownload stored; a missing size becomes -1,
            // which isFileValid treats as unknown. A valid file overrides the state with ready and
            // replaces release with the stored cache key.
            DownloadSpec ownerSpec = WelbelixUtils.buildUpdateInfo(
                    sprefs.getString("spec.url", null),
                    sprefs.getString("spec.version", null),
                    sprefs.getString("spec.sha256", null),
                    sprefs.getString("spec.dir", null),
                    sprefs.getString("spec.fileName", null),
                    sprefs.getLong("spec.size", -1),
                    sprefs.getString("spec.fromVersion", null));
            if (ownerSpec != null && isFileValid(ownerSpec)) {
                File file = new File(ownerSpec.dir, ownerSpec.fileName);
                out.put("state", "ready");
                out.put("release", ownerSpec.cacheKey());
                out.put("path", file.getAbsolutePath());
                out.put("bytes", file.length());
                out.put("version", ownerSpec.version);
                out.put("sha256", ownerSpec.sha256);
                out.put("mandatory", sprefs.getBoolean("spec.mandatory", false));
            }
            return out;
        }
        File file = new File(spec.dir, spec.fileName);
        // A ready file takes precedence over any job state; when the window asked, the ready
        // notification is removed because the window is already showing the result.
        if (isFileValid(spec)) {
            if (windowOpen instanceof Boolean && (Boolean) windowOpen)
                cancelNotification(context, 2000002);
            out.put("state", "ready");
            out.put("path", file.getAbsolutePath());
            out.put("bytes", file.length());
            return out;
        }
        File part = new File(spec.dir, spec.fileName + ".part");
        // done starts as the .part length, or 0 when there is no .part file.
        long done = part.isFile() ? part.length() : 0;
        out.put("done", done);

        long total = sprefs.getLong("total", -1);
        // total takes spec.size when positive, else the stored total if the stored release
        // matches, else null. Example: size 0, stored total 52428800 and matching release give
        // 52428800.
        out.put("total", spec.size > 0 ? Long.valueOf(spec.size)
                : (total > 0 && Intrinsics.areEqual(sprefs.getString("release", null), spec.cacheKey())
                        ? Long.valueOf(total) : null));
        // нет задачи этого релиза — закачка не стоит
        if (info2 == null || !Intrinsics.areEqual(release, spec.cacheKey())) {
            out.put("state", "none");
            return out;
        }

        // From here on the latest job belongs to this release.
        out.put("network", info2.tags.contains("net:unmetered") ? "unmetered" : "any");
        out.put("attempt", info2.runAttemptCount);
        // In the running case total is replaced by the worker's progress value when positive, and
        // done is the larger of the .part length and progress, e.g. 3000000 and 2800000 give
        // 3000000.
        switch (EnumUnboxing.ordinal(info2.state)) {
            case 0:
            case 4:
                out.put("state", "waiting");
                break;
            case 1:
                out.put("state", "running");
                Object totalValue = info2.progress.values.get("total");
                long total2 = totalValue instanceof Long ? (Long) totalValue : -1;
                if (total2 > 0) out.put("total", total2);
                Object doneValue = info2.progress.values.get("done");
                long done2 = doneValue instanceof Long ? (Long) doneValue : 0;
                out.put("done", Math.max(done, done2)); // большее из размера .part и прогресса воркера
                break;
            case 2:
                out.put("state", "none");
                break;
            // Failure details come from the worker's output data; needMb and freeMb are -1 when
            // absent or not an Integer.
            case 3:
                out.put("state", "failed");
                out.put("reason", info2.outputData.getString("reason"));
                Object needRaw = info2.outputData.values.get("needMb");
                out.put("needMb", needRaw instanceof Integer ? (Integer) needRaw : -1);
                Object freeRaw = info2.outputData.values.get("freeMb");
                out.put("freeMb", freeRaw instanceof Integer ? (Integer) freeRaw : -1);
                break;
            case 5:
                out.put("state", "none");
                break;
            default:
                throw new NoWhenBranchMatchedException();
        }
        return out;
    }
}
