/*
 * Collects unrelated static helpers: a Parcel writer whose variable-length fields get a header, a
 * zero placeholder and then their data, with the placeholder later back-patched to the data
 * length; blocking waits for PendingTask results off the main thread; WorkManager and database
 * helpers that schedule a unique poll, limit work with content URI triggers and copy cursors whose
 * window holds only part of the rows; two handlers keyed by a method name that return small maps;
 * and conversions for classes, bytes, window flags and image rotation. rememberForm writes the
 * "tv" and "from" keys of the "welbelix.form" preferences, and getIdentityInfo reads those keys
 * first. Each beginParcelSection call must be paired with a finishParcelSection call that uses the
 * position it returned.
 */
package app.platform;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.AbstractWindowedCursor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;

import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import builders.MutableMapBuilder;

import coll.ArrayCollection;

import continuation.ContextElements;
import continuation.InterceptorKey;
import continuation.Resumable;

import coroutinebase.ResumableImpl;

import coroutines.Dispatcher;

import guards.Guards;

import app.vpn.flags.Answer;
import app.vpn.flags.FormBuilder;
import app.vpn.flags.IdentityProvider;


import lang.ClassRef;
import kotlin.jvm.internal.Intrinsics;
import lang.TypeRef;

import media.ImageInfo;

import requests.Request;

import runtime.DispatchedResumable;
import runtime.TaskRunnable;

import sql.PooledQuery;

import state.StateChecks;

import support.SharedCallback;

import tasks.ExecutorHolder;
import tasks.ImmediateExecutor;
import tasks.ListenerEntry;
import tasks.PendingTask;

import kotlin.Pair;

import work.WorkRequestInfo;
import work.WorkSettings;

import workdata.CursorCloser;
import workdata.GenerationalId;
import workdata.WorkSpecRecord;
import workdata.WorkDatabase;
import workdata.WorkSpecStore;

import workimpl.WorkChain;

import ru.welbelix.app.poll.NoticePollWorker;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import kotlin.collections.MapsKt;
import androidx.core.view.WindowCompat;

public abstract class CommonUtils {
    public static Method cachedMethodPrimary;
    public static Method cachedMethodSecondary;
    public static Method cachedMethodTertiary;
    public static Context appContext;
    public static Boolean cachedBoolean;
    public static long cachedTimestamp;

    public static void resetRequest(Request request) {
        request.reset(null, false);
    }

    /**
     * Пишет заголовок поля: идентификатор в младших 16 битах, размер в старших.
     */
    public static void writeShortPair(Parcel parcel, int fieldId, int size) {
        // fieldId must fit in 16 bits, because size is shifted into the upper half and ORed in;
        // for example, field 3 with size 4 writes 0x00040003. A size of 0xffff would read the same
        // as the marker that beginParcelSection writes.
        parcel.writeInt(fieldId | size << 16);
    }

    /**
     * Начинает запись поля переменной длины.
     * Пишет идентификатор поля с маркером 0xffff в старших битах и место под длину (0).
     * Возвращает позицию начала данных для finishParcelSection.
     */
    public static int beginParcelSection(Parcel parcel, int fieldId) {
        // Setting every upper bit to the 0xffff marker means the size is not in this int. It goes
        // in the following int, which starts as 0 and sits exactly 4 bytes before the returned
        // position, where finishParcelSection expects it.
        parcel.writeInt(fieldId | 0xffff0000);
        parcel.writeInt(0);
        return parcel.dataPosition();
    }

    /**
     * Записывает переданное поле Parcelable; null не записывается.
     */
    public static void writeParcelableField(Parcel parcel, int fieldId, Parcelable value, int flags) {
        if (value == null) {
            return;
        }
        // A null value writes nothing at all, not even the header, so the field is simply absent
        // from the parcel.
        int startAddr = beginParcelSection(parcel, fieldId);
        value.writeToParcel(parcel, flags);
        finishParcelSection(parcel, startAddr);
    }

    /**
     * Записывает переданное строковое поле; null не записывается.
     */
    public static void writeStringField(Parcel parcel, int fieldId, String value) {
        if (value == null) {
            return;
        }
        int startAddr = beginParcelSection(parcel, fieldId);
        parcel.writeString(value);
        finishParcelSection(parcel, startAddr);
    }

    /**
     * Записывает массив Parcelable: сначала количество элементов,
     * затем для каждого элемента 0, если он null, иначе его размер и данные.
     */
    public static void writeParcelableArrayField(Parcel parcel, int fieldId, Parcelable[] value, int flags) {
        if (value == null) {
            return;
        }
        int startAddr = beginParcelSection(parcel, fieldId);
        // The element count is written first inside the section, so an empty array still produces
        // a header, a length and a count of 0.
        final int N = value.length;
        parcel.writeInt(N);
        for (int i = 0; i < N; i++) {
            Parcelable parcelable = value[i];
            if (parcelable == null) {
                parcel.writeInt(0);
            } else {
                // Each non-null element is length-prefixed in place: write 1 as a placeholder,
                // record where the element starts, let it write itself, then seek back to
                // overwrite the 1 with its byte length and seek forward again. For an element that
                // writes 24 bytes, the placeholder becomes 24.
                int parcelableOffset = parcel.dataPosition();
                parcel.writeInt(1);
                int startSection = parcel.dataPosition();
                parcelable.writeToParcel(parcel, flags);
                int endSection = parcel.dataPosition();
                parcel.setDataPosition(parcelableOffset);
                parcel.writeInt(endSection - startSection);
                // Returning to endSection is required; otherwise the next element or
                // finishParcelSection would write over this element's data.
                parcel.setDataPosition(endSection);
            }
        }
        // The outer section length covers the count and every element together with its prefix.
        finishParcelSection(parcel, startAddr);
    }

    /**
     * Записывает переданное поле Bundle; null не записывается.
     */
    public static void writeBundleField(Parcel parcel, int fieldId, Bundle value) {
        if (value == null) {
            return;
        }
        int startAddr = beginParcelSection(parcel, fieldId);
        parcel.writeBundle(value);
        finishParcelSection(parcel, startAddr);
    }

    /**
     * Завершает поле переменной длины: записывает размер данных
     * на место, зарезервированное в beginParcelSection, и возвращает позицию записи в конец.
     */
    public static void finishParcelSection(Parcel parcel, int startAddr) {
        // Example: beginParcelSection wrote the header at 100 and the placeholder at 104 and
        // returned 108; if the data ends at 140, 32 is written at 104 and the position goes back
        // to 140, so later fields append after this one.
        int endAddr = parcel.dataPosition();
        parcel.setDataPosition(startAddr - 4);
        parcel.writeInt(endAddr - startAddr);
        parcel.setDataPosition(endAddr);
    }

    /**
     * Strings of more than 127 chars keep only their first 127; shorter ones are returned
     * unchanged, and a null string throws NullPointerException.
     */
    public static String truncateToMaxLength(String str) {
        int maxLength = 127;
        if (str.length() > maxLength) {
            str = str.substring(0, maxLength);
        }
        return str;
    }

    /**
     * An int[] is widened element by element into a new long[] of the same length; a long[] is
     * returned as the same array, and any other value, null included, yields null.
     */
    public static long[] toLongArray(Serializable serializable) {
        if (serializable instanceof int[]) {
            int[] arr = (int[]) serializable;
            long[] result = new long[arr.length];
            for (int i = 0; i < arr.length; i++) {
                result[i] = arr[i];
            }
            return result;
        }
        if (serializable instanceof long[]) {
            return (long[]) serializable;
        }
        return null;
    }

    /**
     * Returns a new PendingTask on which setResult(obj) has already run, before any listener can
     * be attached to it.
     */
    public static PendingTask completedTask(Object obj) {
        PendingTask task = new PendingTask();
        task.setResult(obj);
        return task;
    }

    /**
     * The task is returned once execute has accepted the TaskRunnable, which wraps both the task
     * and the callable; whether the callable has run by then depends on the executor.
     */
    public static PendingTask submitCallable(Executor executor, Callable callable) {
        Guards.checkNotNull(executor, "Executor must not be null");
        PendingTask task = new PendingTask();
        executor.execute(new TaskRunnable(task, callable, 7, false));
        return task;
    }

    /**
     * Blocks the calling thread until the task finishes, then reports the outcome through
     * getResultOrThrow. On the main looper it calls StateChecks.fail instead and returns null only
     * if that call does not throw.
     */
    public static Object awaitTask(PendingTask task) throws InterruptedException, ExecutionException {
        if (Looper.getMainLooper() != Looper.myLooper()) {
            Guards.checkThread();
            Guards.checkNotNull(task, "Task must not be null");
            // An already finished task is answered at once, without registering any listeners.
            if (task.isComplete()) {
                return getResultOrThrow(task);
            }
            // One SharedCallback serves as both the success and the failure listener on the
            // immediate executor, and it also goes into task.listeners as a ListenerEntry; its
            // payload is the CountDownLatch awaited below, with no time limit.
            SharedCallback waiter = new SharedCallback(10);
            ImmediateExecutor executor = ExecutorHolder.immediate;
            task.addSuccessListener(executor, waiter);
            task.addFailureListener(executor, waiter);
            ListenerEntry op = new ListenerEntry(executor, waiter);
            task.listeners.add(op);
            task.flushIfComplete();
            ((CountDownLatch) waiter.payload).await();
            return getResultOrThrow(task);
        }
        StateChecks.fail("Must not be called on the main application thread");
        return null;
    }

    /**
     * Works like awaitTask, but gives up with a TimeoutException once the timeout passes; the task
     * is not canceled here.
     */
    public static Object awaitTaskTimeout(PendingTask task, long timeout) throws InterruptedException, ExecutionException, TimeoutException {
        if (Looper.getMainLooper() != Looper.myLooper()) {
            Guards.checkThread();
            Guards.checkNotNull(task, "Task must not be null");
            // The unit is fixed, so timeout always counts seconds: a value of 5 waits up to five
            // seconds.
            TimeUnit unit = TimeUnit.SECONDS;
            Guards.checkNotNull(unit, "TimeUnit must not be null");
            if (task.isComplete()) {
                return getResultOrThrow(task);
            }
            SharedCallback waiter = new SharedCallback(10);
            ImmediateExecutor executor = ExecutorHolder.immediate;
            task.addSuccessListener(executor, waiter);
            task.addFailureListener(executor, waiter);
            ListenerEntry op = new ListenerEntry(executor, waiter);
            task.listeners.add(op);
            task.flushIfComplete();
            // await returns false only when the time runs out before the latch is released.
            if (!((CountDownLatch) waiter.payload).await(timeout, unit)) {
                throw new TimeoutException("Timed out waiting for Task");
            }
            return getResultOrThrow(task);
        }
        StateChecks.fail("Must not be called on the main application thread");
        return null;
    }

    /**
     * Success gives the stored result. Otherwise a canceled task raises CancellationException, and
     * any other unsuccessful task raises ExecutionException wrapping getException(). Cancellation
     * is tested before failure, so a canceled task never surfaces as an ExecutionException.
     */
    public static Object getResultOrThrow(PendingTask task) throws ExecutionException {
        Object result;
        if (task.isSuccessful()) {
            result = task.getResult();
        } else if (task.canceled) {
            throw new CancellationException("Task is already canceled");
        } else {
            throw new ExecutionException(task.getException());
        }
        return result;
    }

    /** Делает построитель неизменяемым; пустой заменяется общим пустым экземпляром. */
    public static MutableMapBuilder build(MutableMapBuilder builder) {
        // readOnly is set before the size test, so the passed builder is sealed whether it or the
        // shared EMPTY instance is returned.
        builder.checkMutable();
        builder.readOnly = true;
        if (builder.size > 0) {
            return builder;
        }
        return MutableMapBuilder.EMPTY;
    }

    /** Заводит уникальную работу опроса уведомлений. */
    public static void schedulePoll(Context context) {
        // One run of NoticePollWorker once a network is connected. KEEP leaves a pending request
        // in place, so arming again changes nothing. A failure reaches the caller (poll.schedule).
        Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(NoticePollWorker.class).setConstraints(constraints).addTag("welbelix-notice-poll").build();
        WorkManager.getInstance(context).enqueueUniqueWork("welbelix-notice-poll", ExistingWorkPolicy.KEEP, request);
    }

    /** Проверяет, не превышен ли лимит работ с триггерами content URI. */
    public static final void checkContentUriTriggerLimit(WorkDatabase database, WorkSettings configuration, WorkChain continuation) {
        // The chain is wrapped into a list that is processed from its end; the loop only removes
        // entries, so each chain placed in the list is counted once.
        WorkChain[] chains = {continuation};
        ArrayList list = new ArrayList<>(new ArrayCollection(0, chains));
        int enqueuedCount = 0;
        int requestedCount = 0;
        while (!list.isEmpty()) {
            if (list.isEmpty()) {
                throw new NoSuchElementException("List is empty.");
            }
            List requests = ((WorkChain) list.remove(list.size() - 1)).requests;
            int count;
            if (requests.isEmpty()) {
                count = 0;
            } else {
                Iterator iterator = requests.iterator();
                count = 0;
                while (iterator.hasNext()) {
                    // Counts the requests whose spec has at least one content URI trigger, and
                    // throws if the counter wraps past Integer.MAX_VALUE. With three requests of
                    // which two have triggers, count is 2.
                    if (!((WorkRequestInfo) iterator.next()).spec.constraints.contentUriTriggers.isEmpty() && ++count < 0) {
                        throw new ArithmeticException("Count overflow has happened.");
                    }
                }
            }
            requestedCount += count;
        }
        // The database is queried only when this enqueue adds trigger work; otherwise the method
        // returns without any check.
        if (requestedCount != 0) {
            WorkSpecStore store = database.t();
            // The single value this query returns is the number of stored trigger workers, which
            // is added to this call's count below.
            PooledQuery query = PooledQuery.acquire(0,
                    "Select COUNT(*) FROM workspec WHERE LENGTH(content_uri_triggers)<>0 AND state NOT IN (2, 3, 5)");
            WorkDatabase storeDatabase = store.database;
            storeDatabase.b();
            Cursor cursor = storeDatabase.m(query);
            // An empty result keeps enqueuedCount at 0. The cursor is closed and the pooled query
            // released even when reading fails.
            try {
                if (cursor.moveToFirst()) {
                    enqueuedCount = cursor.getInt(0);
                }
            } finally {
                cursor.close();
                query.release();
            }
            int limit = configuration.contentUriTriggerLimit;
            // The limit is inclusive: with a limit of 8 and 6 already enqueued, adding 2 passes,
            // while adding 3 throws IllegalArgumentException with all three numbers in the
            // message.
            if (enqueuedCount + requestedCount > limit) {
                throw new IllegalArgumentException("Too many workers with contentUriTriggers are enqueued:\ncontentUriTrigger workers limit: "
                        + limit + ";\nalready enqueued count: " + enqueuedCount + ";\ncurrent enqueue operation count: " + requestedCount
                        + ".\nTo address this issue you can: \n1. enqueue less workers or batch some of workers with content uri triggers together;\n2. increase limit via Configuration.Builder.setContentUriTriggerWorkersLimit;\nPlease beware that workers with content uri triggers immediately occupy slots in JobScheduler so no updates to content uris are missed.");
            }
        }
    }

    /**
     * Pairs the spec's id with its generation; GenerationalId takes the generation as its first
     * argument.
     */
    public static final GenerationalId generationalIdOf(WorkSpecRecord spec) {
        String id = spec.id;
        int generation = spec.generation;
        return new GenerationalId(generation, id);
    }

    /** Для примитивного класса возвращает его класс-обёртку. */
    public static final Class objectTypeOf(TypeRef type) {
        // Only ClassRef instances are accepted; any other TypeRef fails with ClassCastException.
        Class javaClass = ((ClassRef) type).javaClass();
        if (javaClass.isPrimitive()) {
            // Primitive classes are mapped by name to their wrappers, so int.class gives
            // Integer.class and void.class gives Void.class; reference classes come back
            // unchanged.
            switch (javaClass.getName()) {
                case "double":
                    return Double.class;
                case "int":
                    return Integer.class;
                case "byte":
                    return Byte.class;
                case "char":
                    return Character.class;
                case "long":
                    return Long.class;
                case "void":
                    return Void.class;
                case "boolean":
                    return Boolean.class;
                case "float":
                    return Float.class;
                case "short":
                    return Short.class;
                default:
                    break;
            }
        }
        return javaClass;
    }

    public static String triggerName(String tableName, String triggerType) {
        // Backticks quote the identifier for SQL; for example, ("workspec", "INSERT") gives
        // `room_table_modification_trigger_workspec_INSERT`.
        return "`room_table_modification_trigger_" + tableName + "_" + triggerType + "`";
    }

    /** Отвечает на "clock.info": флаги автоматического времени и часового пояса. */
    public static Map getClockInfo(Context context, String method) {
        // Any other method name returns null before any setting is read.
        boolean equals = method.equals("clock.info");
        Boolean autoTimeZone = null;
        if (!equals) {
            return null;
        }
        Boolean autoTime;
        try {
            // The setting is read with a default of -1, so a missing value, any value other than 0
            // or 1, and any thrown error all leave autoTime null. The map value therefore has
            // three states: true, false or null.
            int value = Settings.Global.getInt(context.getContentResolver(), Settings.Global.AUTO_TIME, -1);
            if (value == 0) {
                autoTime = Boolean.FALSE;
            } else if (value == 1) {
                autoTime = Boolean.TRUE;
            } else {
                autoTime = null;
            }
        } catch (Throwable e) {
            autoTime = null;
        }
        Pair autoTimePair = new Pair("autoTime", autoTime);
        try {
            // Uses the same mapping for the time zone setting; autoTimeZone already starts as
            // null, so the empty catch leaves it unknown.
            int value = Settings.Global.getInt(context.getContentResolver(), Settings.Global.AUTO_TIME_ZONE, -1);
            if (value == 0) {
                autoTimeZone = Boolean.FALSE;
            } else if (value == 1) {
                autoTimeZone = Boolean.TRUE;
            }
        } catch (Throwable e) {}
        Pair[] pairs = new Pair[3];
        pairs[0] = autoTimePair;
        pairs[1] = new Pair("autoTimeZone", autoTimeZone);
        // canSet is always false in this answer.
        pairs[2] = new Pair("canSet", Boolean.FALSE);
        // mapOf keeps the three keys in this order, and any of the values may be null.
        return MapsKt.mapOf(pairs);
    }

    /** Отвечает на "identity.rememberForm": сохраняет признак TV и источник формы. */
    public static Map rememberForm(String method, Map args, Context context) {
        // Returns null for any other method name; otherwise the answer is a single-entry map under
        // "ok".
        if (!method.equals("identity.rememberForm")) {
            return null;
        }
        // A missing args map, or a "tv" entry that is not a Boolean, gives {"ok": false} without
        // touching preferences.
        Object tvValue = args != null ? args.get("tv") : null;
        Boolean tv = tvValue instanceof Boolean ? (Boolean) tvValue : null;
        if (tv != null) {
            boolean isTv = tv;
            Object fromValue = args != null ? args.get("from") : null;
            // A missing or non-string "from" is stored as "".
            String from = fromValue instanceof String ? (String) fromValue : null;
            if (from == null) {
                from = "";
            }
            boolean saved = false;
            try {
                SharedPreferences sharedPreferences = context.getApplicationContext()
                        .getSharedPreferences("welbelix.form", Context.MODE_PRIVATE);
                // When "tv" is already stored and both stored values equal the new ones, nothing
                // is written and ok is true. Otherwise both keys are written with commit, and ok
                // is commit's synchronous result. For example, with stored tv=true and from="x", a
                // call with the same values writes nothing. Any exception leaves ok false.
                saved = sharedPreferences.contains("tv") && sharedPreferences.getBoolean("tv", false) == isTv
                        && Intrinsics.areEqual(sharedPreferences.getString("from", ""), from) ? true
                        : sharedPreferences.edit().putBoolean("tv", isTv).putString("from", from).commit();
            } catch (Throwable e) {}
            return Collections.singletonMap("ok", saved);
        }
        return Collections.singletonMap("ok", Boolean.FALSE);
    }

    /**
     * An InvocationTargetException is unwrapped: a RuntimeException cause is rethrown as it is,
     * and any other cause, checked exceptions and errors included, is wrapped in a new
     * RuntimeException. Every other exception is only logged at verbose level, and the method
     * returns normally.
     */
    public static void handleReflectionError(String methodName, Exception e) {
        if (e instanceof InvocationTargetException) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            throw new RuntimeException(cause);
        }
        Log.v("Trace", "Unable to call " + methodName + " via reflection", e);
    }

    /** Возвращает перехваченное продолжение, создавая и запоминая его при первом вызове. */
    public static Resumable intercepted(Resumable continuation) {
        // Anything that is not a ResumableImpl is returned unchanged.
        ResumableImpl impl = continuation instanceof ResumableImpl ? (ResumableImpl) continuation : null;
        if (impl != null) {
            continuation = impl.intercepted;
            // On the first call, the Dispatcher stored under InterceptorKey.KEY decides the
            // result: a DispatchedResumable around impl if a Dispatcher is present, impl itself if
            // not. The result is cached in impl.intercepted, so later calls return the same object
            // without another lookup.
            if (continuation == null) {
                ContextElements context = impl.context;
                // getClass() makes a null context fail here with NullPointerException, before the
                // lookup.
                context.getClass();
                Dispatcher dispatcher = (Dispatcher) context.get(InterceptorKey.KEY);
                Resumable result;
                if (dispatcher != null) {
                    result = new DispatchedResumable(dispatcher, impl);
                } else {
                    result = impl;
                }
                impl.intercepted = result;
                return result;
            }
        }
        return continuation;
    }

    /**
     * Читает сохранённую форму устройства; если её нет,
     * определяет признак TV по системным данным.
     */
    public static Answer getIdentityInfo(Context context) {
        // A stored form takes precedence: when "tv" exists in the "welbelix.form" preferences, its
        // value and the stored source decide the answer, and no probing happens.
        String src = "";
        boolean tvConfirmed = false;
        Answer answer = null;
        try {
            SharedPreferences sharedPreferences = context.getApplicationContext()
                    .getSharedPreferences("welbelix.form", Context.MODE_PRIVATE);
            if (sharedPreferences.contains("tv")) {
                boolean tv = sharedPreferences.getBoolean("tv", false);
                String stored = sharedPreferences.getString("from", "");
                if (stored != null) {
                    src = stored;
                }
                // An empty source gives "app"; a source of "x" gives "app_x".
                String wid = src.length() == 0 ? "app" : "app_".concat(src);
                answer = new Answer(tv, wid);
            }
        } catch (Throwable e) {}
        // Probing runs when nothing was stored or when reading preferences threw; its source is
        // always "system", and the result is not saved back.
        if (answer == null) {
            LinkedHashMap form = FormBuilder.buildForm(IdentityProvider.buildProbes(context));
            List tvSignals = FormBuilder.tvFeatureKeys;
            if (tvSignals == null || !tvSignals.isEmpty()) {
                // tvConfirmed becomes true at the first signal key whose form value is
                // Boolean.TRUE; an empty signal list leaves it false.
                for (Object key : tvSignals) {
                    if (Intrinsics.areEqual(form.get((String) key), Boolean.TRUE)) {
                        tvConfirmed = true;
                        break;
                    }
                }
            }
            answer = new Answer(tvConfirmed, "system");
        }
        return answer;
    }

    /**
     * Returns an immutable one-element list; a null value is allowed.
     */
    public static List singletonListOf(Object value) {
        return Collections.singletonList(value);
    }

    /** При API 30+ делегирует WindowCompat, иначе снимает или ставит флаги раскладки 0x700. */
    public static void setLightSystemBars(Window window, boolean light) {
        // On API 30 and above, light is passed as decorFitsSystemWindows, so true keeps the decor
        // fitting the system windows. Below 30, true clears the 0x700 flag bits and false sets
        // them, leaving all other visibility bits as they were.
        if (Build.VERSION.SDK_INT >= 30) {
            WindowCompat.setDecorFitsSystemWindows(window, light);
            return;
        }
        View decor = window.getDecorView();
        int flags = decor.getSystemUiVisibility();
        decor.setSystemUiVisibility(light ? flags & ~0x700 : flags | 0x700);
    }

    public static boolean startsWithBytes(byte[] array, byte[] prefix) {
        // A null prefix, or one longer than the array, gives false; an empty prefix gives true; a
        // null array with a non-null prefix throws NullPointerException. For {1, 2, 3} and {1, 2},
        // the result is true.
        if (prefix != null && array.length >= prefix.length) {
            for (int i = 0; i < prefix.length; i++) {
                if (array[i] != prefix[i]) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /** Выполняет запрос; если окно курсора не вмещает все строки, копирует их в MatrixCursor. */
    public static final Cursor queryCursor(WorkDatabase database, PooledQuery query, boolean maybeCopy) {
        // Whichever cursor is returned belongs to the caller, who must close it; an original that
        // gets replaced is closed here.
        Cursor cursor = database.m(query);
        if (maybeCopy && cursor instanceof AbstractWindowedCursor) {
            AbstractWindowedCursor windowedCursor = (AbstractWindowedCursor) cursor;
            int count = windowedCursor.getCount();
            // The copy is made only when the window holds fewer rows than the full count; for 5000
            // rows and a 2000-row window, every row is copied. Without a window, the count is
            // compared with itself and the original is kept.
            if ((windowedCursor.hasWindow() ? windowedCursor.getWindow().getNumRows() : count) < count) {
                MatrixCursor copy;
                try {
                    copy = new MatrixCursor(cursor.getColumnNames(), cursor.getCount());
                    while (cursor.moveToNext()) {
                        Object[] row = new Object[cursor.getColumnCount()];
                        int columnCount = cursor.getColumnCount();
                        for (int i = 0; i < columnCount; i++) {
                            // Each column is read by its reported type and boxed, so integers
                            // become Long and floats become Double; an unknown type throws
                            // IllegalStateException.
                            switch (cursor.getType(i)) {
                                case Cursor.FIELD_TYPE_NULL:
                                    row[i] = null;
                                    break;
                                case Cursor.FIELD_TYPE_INTEGER:
                                    row[i] = cursor.getLong(i);
                                    break;
                                case Cursor.FIELD_TYPE_FLOAT:
                                    row[i] = cursor.getDouble(i);
                                    break;
                                case Cursor.FIELD_TYPE_STRING:
                                    row[i] = cursor.getString(i);
                                    break;
                                case Cursor.FIELD_TYPE_BLOB:
                                    row[i] = cursor.getBlob(i);
                                    break;
                                default:
                                    throw new IllegalStateException();
                            }
                        }
                        copy.addRow(row);
                    }
                } catch (Throwable e) {
                    try {
                        throw e;
                    } finally {
                        CursorCloser.closeFinally(cursor, e);
                    }
                }
                // After a full copy, the original cursor is closed before the copy is returned.
                cursor.close();
                return copy;
            }
        }
        return cursor;
    }

    /** Берёт поворот из первой дорожки image/* и выставляет размеры с его учётом. */
    public static void readHeifRotation(ImageInfo info, MediaExtractor extractor) {
        // Only the first track whose mime type starts with image/ is used, and rotation defaults
        // to 0 when that track has no rotation-degrees key. With no such track, info is left
        // unchanged.
        try {
            int trackCount = extractor.getTrackCount();
            int rotation = 0;
            for (int track = 0; track < trackCount; track++) {
                MediaFormat trackFormat = extractor.getTrackFormat(track);
                String mime = trackFormat.getString("mime");
                if (mime != null && mime.startsWith("image/")) {
                    if (trackFormat.containsKey("rotation-degrees")) {
                        rotation = trackFormat.getInteger("rotation-degrees");
                    }
                    int height = info.rawHeight;
                    int width = info.rawWidth;
                    // This swap and the crossed assignment below cancel out for 0 and 180 degrees
                    // and exchange the sides for 90 and 270. A 4000x3000 raw image with rotation
                    // 90 ends as width 3000, height 4000, while rotation 0 keeps 4000x3000.
                    if (rotation != 90 && rotation != 270) {
                        int swap = width;
                        width = height;
                        height = swap;
                    }
                    info.width = height;
                    info.height = width;
                    info.rotation = rotation;
                    return;
                }
            }
        } catch (Exception e) {
            // Any exception from the extractor is logged and swallowed, so info keeps whatever
            // values it held before.
            Log.e("MediaMetadataReader", "Failed to decode HEIF image using MediaExtractor", e);
        }
    }
}
