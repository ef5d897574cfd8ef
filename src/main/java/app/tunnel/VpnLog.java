/*
 * Writes one log message to the service journal, or to an in-memory buffer when no journal context
 * exists, and also to Android logcat, then hands it to the state store as a LogEvent. Each line
 * gets an entry number, a session id and the uptime. A failed journal write closes the writer and
 * is reported once, by a follow-up warn line logged from the same call.
 */
package app.tunnel;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import app.core.StatsFunction;
import app.listeners.Dispatcher;

import java.io.BufferedWriter;
import java.util.Locale;

public final class VpnLog {
    /**
     * Filled only while ServiceJournal.appContext is null and capped at 400 lines by dropping the
     * oldest; access goes through its own monitor.
     */
    public static final e4.i_2 recentLines = new e4.i_2();

    public static void log(String message, String level) {
        String resolvedLevel;
        String failedTag;
        long nowMillis = System.currentTimeMillis();
        // An "info" message starting with a known prefix is raised to "error" or "warn".
        if (level.equals("info")) {
            // Error prefixes are checked before warn prefixes, so a message matching both becomes
            // error; the loops look at only the first 13 and the first 5 entries.
            String[] errorPrefixes = TunnelHelper.KNOWN_FAILURE_CODES;
            int i = 0;
            while (true) {
                if (i >= 13) {
                    String[] warnPrefixes = TunnelHelper.SOFT_FAILURE_CODES;
                    int j = 0;
                    while (true) {
                        if (j >= 5) {
                            resolvedLevel = "info";
                            break;
                        }
                        if (message.startsWith(warnPrefixes[j])) {
                            resolvedLevel = "warn";
                            break;
                        }
                        j++;
                    }
                    break;
                } else {
                    if (message.startsWith(errorPrefixes[i])) {
                        resolvedLevel = "error";
                        break;
                    }
                    i++;
                }
            }
        } else {
            // Levels other than info are kept as given, without any prefix check.
            resolvedLevel = level;
        }
        long entryNumber = ServiceJournal.entryCounter.incrementAndGet();
        String session = ServiceJournal.sessionId;
        if (ServiceJournal.launchSeq > 0) {
            // For example, sessionId abc with launchSeq 2 gives abc.2, and a launchSeq of 0 adds
            // nothing.
            session = session + "." + ServiceJournal.launchSeq;
        }
        Object[] formatArgs = {Long.valueOf(entryNumber), session, Long.valueOf(SystemClock.elapsedRealtime()), message};
        // Entry 7 in session abc.2 at 12345 ms of uptime gives #0007 s=abc.2 m=12345 followed by
        // the message; numbers past 9999 simply widen.
        String line = String.format(Locale.US, "#%04d s=%s m=%d %s", formatArgs);
        Context context = ServiceJournal.appContext;
        if (context != null) {
            try {
                ServiceJournal.append(context, nowMillis, resolvedLevel, line);
            } catch (Throwable th) {
                Log.w("WelbelixVpn", "journal: запись на диск сорвалась: " + th.getClass().getSimpleName());
                // Only the exception name of the first unreported failure is kept; later ones that
                // occur before it is reported are dropped.
                if (ServiceJournal.pendingTag == null) {
                    ServiceJournal.pendingTag = th.getClass().getSimpleName();
                }
                try {
                    BufferedWriter bufferedWriter = ServiceJournal.writer;
                    if (bufferedWriter != null) {
                        bufferedWriter.close();
                    }
                } catch (Throwable ignored) {
                }
                // The writer is cleared even when close throws.
                ServiceJournal.writer = null;
            }
        }
        // Without a journal context, lines are kept in memory, at most 400.
        if (ServiceJournal.appContext == null) {
            e4.i_2 lines = recentLines;
            synchronized (lines) {
                lines.addLast(ServiceJournal.formatLine(nowMillis, resolvedLevel, line));
                while (recentLines.d > 400) {
                    recentLines.removeFirst();
                }
            }
        }
        if (resolvedLevel.equals("error")) {
            Log.e("WelbelixVpn", line);
        } else {
            Log.i("WelbelixVpn", line);
        }
        // pendingTag is cleared before the warn call, so the recursive log reports it only once.
        String pendingTag = ServiceJournal.pendingTag;
        if (pendingTag != null) {
            ServiceJournal.pendingTag = null;
            failedTag = pendingTag;
        } else {
            failedTag = null;
        }
        if (failedTag != null) {
            log("journal: запись на диск сорвалась (" + failedTag + ") — дальше только память", "warn");
        }
        // Every call, the recursive warn included, reaches the store's executor with the resolved
        // level.
        Dispatcher dispatcher = TunnelStateHolder.store;
        ((StatsFunction) dispatcher.executor).invoke(new LogEvent(dispatcher, line, nowMillis, resolvedLevel));
    }

    public static void logError(String prefix, Throwable error) {
        StringBuilder builder = new StringBuilder();
        builder.append(prefix);
        builder.append(": ");
        builder.append(error.getClass().getSimpleName());
        builder.append(' ');
        String message = error.getMessage();
        if (message == null) {
            message = "";
        }
        builder.append(message);
        // For example, prefix probe and an IOException with message timeout give probe:
        // IOException timeout, and a null message becomes empty; the line is logged as warn, so no
        // prefix promotion applies.
        log(v4.g_2.P(builder.toString()).toString(), "warn");
    }
}
