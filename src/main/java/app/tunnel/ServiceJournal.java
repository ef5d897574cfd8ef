/*
 * Keeps an append-only, UTC-timestamped text journal in the app's private files directory and
 * reads recent parts of it back. append formats each line through formatLine and writes it through
 * a writer that is opened on first use. It counts the file size in UTF-8 bytes and calls rotate
 * past 256 KiB, which moves the file aside to service.log.1. writer and logSize are shared state
 * guarded by lock, which also serializes use of the shared date format. initialize runs once per
 * process to store the application context and bump the launch counter kept in preferences.
 * readTail and readSince read only the end of the file and drop a partial first line, and
 * readSince also filters by a timestamp marker.
 */
package app.tunnel;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import kotlin.jvm.internal.Intrinsics;
import v4.Encodings;
import app.text.FieldList;
import app.text.LineIterator;
import app.text.NumberUtils;
import text.StringUtils;
import v4.TextPattern;
import kotlin.io.CloseableKt;
import w0.RegexMatch;

/** File journal of the tunnel service. */
public abstract class ServiceJournal {
    /**
     * Set once by initialize under lock; a non-null value is what makes later initialize calls
     * return early.
     */
    public static volatile Context appContext; // from initialize()
    /** Launch counter from preferences, incremented once per process. */
    public static volatile int launchSeq;
    /** Session: new UUID on process start. */
    public static final String sessionId = StringUtils.prefix(8, UUID.randomUUID().toString());
    public static final AtomicLong entryCounter = new AtomicLong(0);
    public static final Object lock = new Object();
    public static BufferedWriter writer; // under journal lock
    public static long logSize; // under journal lock: approximate size of current file
    public static volatile String pendingTag;

    public static volatile long lastSeenSeq = -1;
    /** Time of the last shipped journal (journalShippedAtMs), read from prefs on first read. */
    public static volatile long shippedAtMs = -1;

    /**
     * Returns the journal directory under the app's private files directory, creating it with any
     * missing parents when absent.
     */
    public static File journalDir(Context context) {
        File dir = new File(context.getFilesDir(), "service-log");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * Opens service.log in append mode, so earlier entries survive a restart, and seeds logSize
     * with the current file length so rotation counts them. It replaces writer and logSize, so it
     * must run with lock held, as append does.
     */
    public static BufferedWriter openWriter(Context context) throws FileNotFoundException {
        File file = new File(journalDir(context), "service.log");
        logSize = file.exists() ? file.length() : 0;
        return writer = new BufferedWriter(new OutputStreamWriter(
                new FileOutputStream(file, true), Encodings.UTF8));
    }

    /**
     * lock is a reentrant monitor, so append can call this while already holding it. The line is a
     * 29-character timestamp, a space, the tag, a space and the message; collectSince relies on
     * that width.
     */
    public static String formatLine(long now, String tag, String message) {
        // UTC timestamp; the shared format object is not thread-safe
        synchronized (lock) {
            return timestampFormat.format(new Date(now)) + " " + tag + " " + message;
        }
    }

    /**
     * The literal '+0000' and fixed-width fields keep every prefix at 29 characters, so two
     * timestamps order correctly when compared as plain strings; the static block below forces the
     * zone to UTC.
     */
    public static final SimpleDateFormat timestampFormat = new SimpleDateFormat("'+0000' yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

    static {
        timestampFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /** Appends a line and rotates the file once it grows past 256 KiB. */
    public static void append(Context context, long now, String tag, String message) throws IOException {
        // One lock covers opening, writing, size counting and rotation, so concurrent appends
        // cannot interleave lines or rotate the same file twice.
        synchronized (lock) {
            BufferedWriter writer = ServiceJournal.writer;
            if (writer == null) {
                writer = openWriter(context);
            }
            String line = formatLine(now, tag, message);
            writer.write(line);
            writer.write("\n");
            // Flushing every line means a reader of the file sees each entry as soon as append
            // returns.
            writer.flush();
            // UTF-8 byte length of the line
            long bytes = 0;
            // Counts UTF-8 bytes from the chars instead of encoding the string: "a" adds 1, "é"
            // adds 2, a CJK character adds 3, and a surrogate pair adds 4 in total, with index++
            // skipping its low half. A lone surrogate counts as 3.
            for (int index = 0; index < line.length(); index++) {
                char ch = line.charAt(index);
                if (ch < '\u0080') {
                    bytes += 1;
                } else if (ch < '\u0800') {
                    bytes += 2;
                } else if (Character.isHighSurrogate(ch) && index + 1 < line.length()
                        && Character.isLowSurrogate(line.charAt(index + 1))) {
                    bytes += 4;
                    index++;
                } else {
                    bytes += 3;
                }
            }
            // The extra byte is the newline written after the line.
            logSize += bytes + 1;
            // 262144 bytes is 256 KiB; the check runs after the write, so a rotated file can end a
            // little over that size.
            if (logSize > 262144L) {
                rotate(context);
            }
        }
    }

    /**
     * The unlocked check keeps later calls from taking lock, and the locked re-check covers two
     * threads that both pass it.
     */
    public static void initialize(Context context) {
        if (appContext != null) {
            return;
        }
        Context app = context.getApplicationContext();
        synchronized (lock) {
            if (appContext != null) {
                return; // double-checked locking
            }
            appContext = app;
            // launch counter in prefs; failures here must not stop the service
            int launch = 0;
            try {
                SharedPreferences prefs =
                        context.getApplicationContext().getSharedPreferences("welbelix.tunnel",
                                Context.MODE_PRIVATE);
                int next = prefs.getInt("launchSeq", 0) + 1;
                // commit writes synchronously, so the incremented count is stored before this
                // process reports it.
                prefs.edit().putInt("launchSeq", next).commit();
                launch = next;
            } catch (Throwable e) {
                VpnLog.logError("store launchSeq", e);
            }
            // Stays 0 when reading or storing the preference throws, and the log line below then
            // reports launch 0.
            launchSeq = launch;
        }
        // once per process: session id, launch number, journal location
        VpnLog.log("journal: сеанс " + sessionId + " запуск №" + launchSeq
                + " (диск " + StringUtils.cutAtLast(new File(journalDir(app), "service.log").getAbsolutePath(), '/')
                + ")", "info");
    }

    /** Collects the lines of [from, to) that follow the marker timestamp. Returns whether the marker was seen. */
    public static boolean collectSince(File file, long from, long to, String marker, long maxSeq, ArrayList list)
            throws IOException {
        // Reads the whole byte range into one array, so to - from must fit in an int; readSince
        // keeps it at 512 KiB or less. Lines without a timestamp prefix are skipped, lines stamped
        // at or before marker only mark it as seen, and the rest are added to list in file order.
        RandomAccessFile input = new RandomAccessFile(file, "r");
        boolean found = false;
        try {
            input.seek(from);
            byte[] bytes = new byte[(int) (to - from)];
            input.readFully(bytes);
            LineIterator lines = new LineIterator(new String(bytes, Encodings.UTF8));
            boolean first = true;
            while (lines.hasNext()) {
                String line = (String) lines.next();
                if (first) {
                    first = false;
                    // a read from the middle of the file starts with a partial line
                    if (from > 0L) {
                        continue;
                    }
                }
                if (StringUtils.isBlank(line)) {
                    continue;
                }
                // The first 29 characters must match the whole timestamp pattern, so shorter or
                // foreign lines are skipped.
                if (!TIMESTAMP_PATTERN.pattern.matcher(StringUtils.prefix(29, line)).matches()) {
                    continue;
                }
                // Plain string comparison orders timestamps because the format is fixed width. A
                // line stamped one millisecond after marker compares greater and is kept, and a
                // line stamped exactly at marker counts as already seen.
                if (line.substring(0, 29).compareTo(marker) <= 0) {
                    found = true;
                    continue;
                }
                // own-session entries newer than maxSeq are left out
                if (maxSeq >= 0L && line.length() > 30) {
                    RegexMatch match = TextPattern.firstMatch(LINE_PATTERN, line.substring(30));
                    if (match != null && Intrinsics.areEqual(((FieldList) match.groups()).get(2), sessionId)) {
                        Long seq = NumberUtils.parseLongOrNull((String) ((FieldList) match.groups()).get(1));
                        if (seq != null && seq > maxSeq) {
                            continue;
                        }
                    }
                }
                list.add(line);
            }
        } catch (Throwable e) {
            // closeFinally closes the file and keeps e as the primary exception; on success the
            // file is closed after the loop.
            CloseableKt.closeFinally(input, e);
            throw e;
        }
        input.close();
        return found;
    }

    /**
     * Caches the stored time after the first read, with -1 meaning not read yet. A preference
     * failure caches 0.
     */
    public static long getShippedAtMs(Context context) {
        if (shippedAtMs < 0) {
            long value = 0;
            try {
                value = context.getApplicationContext().getSharedPreferences(
                        "welbelix.tunnel", Context.MODE_PRIVATE).getLong("journalShippedAtMs", 0);
            } catch (Throwable ignored) {
            }
            shippedAtMs = value;
        }
        return shippedAtMs;
    }

    /** Reads the last lines of the file (at most 96 KiB and 400 lines). */
    public static void readTail(File file, ArrayList list) throws IOException {
        // Reads at most the last 98304 bytes (96 KiB). For example, a 100000-byte file is read
        // from offset 1696 and its first line is dropped as partial. Blank lines are skipped.
        if (!file.exists()) {
            return;
        }
        long length = file.length();
        if (length <= 0L) {
            return;
        }
        long from = length > 98304L ? length - 98304L : 0L;
        RandomAccessFile input = new RandomAccessFile(file, "r");
        try {
            input.seek(from);
            byte[] bytes = new byte[(int) (length - from)];
            input.readFully(bytes);
            LineIterator lines = new LineIterator(new String(bytes, Encodings.UTF8));
            boolean first = true;
            while (lines.hasNext()) {
                String line = (String) lines.next();
                if (first) {
                    first = false;
                    // a read from the middle of the file starts with a partial line
                    if (from > 0L) {
                        continue;
                    }
                }
                if (!StringUtils.isBlank(line)) {
                    list.add(line);
                }
            }
        } catch (Throwable e) {
            CloseableKt.closeFinally(input, e);
            throw e;
        }
        input.close();
        // Removing from the front keeps the newest 400 lines, still in file order.
        while (list.size() > 400) {
            list.remove(0);
        }
    }

    /** Collects lines after the marker: first from the last 96 KiB, then from the last 512 KiB if the marker was not found. */
    public static TailResult readSince(File file, String marker, long maxSeq, ArrayList list) throws IOException {
        // A missing or empty file gives (false, true). The 96 KiB pass is retried over the last
        // 524288 bytes only when the marker was not seen and the first pass started mid-file, and
        // list is cleared first so no line is added twice. For example, a 300000-byte file without
        // the marker in its last 96 KiB is reread from offset 0. The second value is false only
        // when the widened pass also started mid-file.
        if (!file.exists()) {
            return new TailResult(false, true);
        }
        long length = file.length();
        if (length <= 0L) {
            return new TailResult(false, true);
        }
        long from = length > 98304L ? length - 98304L : 0L;
        boolean found = collectSince(file, from, length, marker, maxSeq, list);
        if (!found && from != 0L) {
            list.clear();
            long wideFrom = length > 524288L ? length - 524288L : 0L;
            boolean wideFound = collectSince(file, wideFrom, length, marker, maxSeq, list);
            return new TailResult(wideFound, wideFrom == 0L);
        }
        return new TailResult(found, true);
    }

    /** Moves the current file to service.log.1; if that fails, the file is deleted. */
    public static void rotate(Context context) {
        // append calls this with lock held. Closing and dropping writer makes the next append
        // reopen a new service.log through openWriter. Only one older generation is kept, since an
        // existing service.log.1 is deleted first. logSize is reset in every case.
        File file = new File(journalDir(context), "service.log");
        try {
            BufferedWriter current = writer;
            if (current != null) {
                current.close();
            }
        } catch (Throwable ignored) {
        }
        writer = null;
        try {
            File previous = new File(file.getParentFile(), "service.log.1");
            if (previous.exists()) {
                previous.delete();
            }
            if (!file.renameTo(previous)) {
                Log.w("ExampleTunnel", "journal: ротация не переименовала файл — чистим");
                file.delete();
            }
        } catch (Throwable e) {
            Log.w("ExampleTunnel", "journal: ротация сорвалась: ".concat(e.getClass().getSimpleName()));
            try {
                file.delete();
            } catch (Throwable ignored) {
            }
        }
        logSize = 0L;
    }

    /** Entry suffix: sequence number and session id. */
    public static final TextPattern LINE_PATTERN = new TextPattern("^\\S+ #(\\d+) s=([0-9a-f]+)");
    /** Timestamp prefix written by formatLine. */
    public static final TextPattern TIMESTAMP_PATTERN =
            new TextPattern("\\+0000 \\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}\\.\\d{3}");
}
