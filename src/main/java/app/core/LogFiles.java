package app.core;

import android.content.Context;

import app.tunnel.VpnLog;

import app.welbelix.WelbelixUtils;

import v4.a_2;
import v4.e_2;
import v4.g_2;

import v4.c_2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;

/** Файлы логов ядра (Xray, hev) и заметок приложения в каталоге core-logs. */
public final class LogFiles {

    /**
     * The single shared instance. appendNote is synchronized on it, so notes written from
     * different threads do not interleave inside the file.
     */
    public static final LogFiles INSTANCE = new LogFiles();

    /**
     * SimpleDateFormat is not thread-safe, and here it is used only inside the synchronized
     * appendNote. Locale.US keeps the digits ASCII whatever the device locale is.
     */
    public static final SimpleDateFormat TIMESTAMP_FORMAT =
        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
    // Таймстемп в начале строки лога: YYYY-MM-DD или YYYY/MM/DD, затем время,
    // возможно в квадратных скобках. Найденный таймстемп выносится в начало
    // строки как "<ts> <name>: <rest>", иначе строка идёт как "<name>: <raw>".
    public static final e_2 TIMESTAMP_PATTERN =
        new e_2("^\\[?\\d{4}[-/]\\d{2}[-/]\\d{2}[ tT]\\d{2}:\\d{2}:\\d{2}\\]?");

    /** Позиция чтения каждого файла лога (по имени). */
    public static final HashMap<String, Long> readOffsets = new HashMap<>();

    /** Каталог логов ядра; создаётся при первом обращении. */
    public static File logDir(Context context) {
        File dir = new File(context.getFilesDir(), "core-logs");
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }

    /** Лог моста hev. */
    public static File hevLogFile(Context context) {
        return new File(logDir(context), "hev.log");
    }

    /** Лог ошибок Xray. */
    public static File xrayErrorFile(Context context) {
        return new File(logDir(context), "xray-error.log");
    }

    /**
     * Читает новые строки из файла с позиции последнего чтения (без сохранённой
     * позиции — с начала файла) и добавляет их в out через formatLine. За вызов
     * берёт не больше 60 непустых строк.
     *
     * Если файл не существует — читать нечего. Ошибка чтения только логируется.
     */
    public static void readNewLines(File file, String prefix, ArrayList<String> out) {
        if (!file.exists()) return;
        try {
            long fileLength = file.length();
            // Offsets are keyed by bare file name, so two files with the same name in different
            // directories would share one offset.
            Long saved = readOffsets.get(file.getName());
            long offset = saved != null ? saved : 0L;
            if (fileLength < offset) offset = 0; // файл усечён — читаем сначала
            // Nothing new since the last read, so the file is not opened and the offset stays as
            // it is.
            if (fileLength == offset) return;
            try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
                raf.seek(offset);
                String line;
                int added = 0;
                while (true) {
                    // Remember where this line began so that an unfinished last line can be
                    // re-read whole next time.
                    long lineStart = raf.getFilePointer();
                    line = raf.readLine();
                    if (line == null) break;
                    // Последняя строка без перевода строки может быть ещё не дописана:
                    // возвращаемся к её началу и дочитываем в следующий раз.
                    if (raf.getFilePointer() >= fileLength
                        && (fileLength <= 0 || !endsWithNewline(raf, fileLength))) {
                        raf.seek(lineStart);
                        break;
                    }
                    if (g_2.G(line)) continue;
                    // readLine отдаёт байты как Latin-1 — перекодируем в UTF-8.
                    out.add(formatLine(prefix, new String(Objects.requireNonNull(line.getBytes(a_2.c)), a_2.a)));
                    // За вызов не больше 60 строк, остальное — в следующий раз.
                    if (++added >= 60) break;
                }
                readOffsets.put(file.getName(), raf.getFilePointer());
            }
        } catch (Throwable e) {
            // The offset is saved only on success, so after a failure the same range is read again
            // on the next call.
            VpnLog.logError("core log: чтение " + file.getName() + " сорвалось", e);
        }
    }

    // Последний байт файла — \n или \r; если его не прочитать, строка считается целой.
    private static boolean endsWithNewline(RandomAccessFile raf, long fileLength) throws IOException {
        // The pointer is restored in finally so the caller's readLine loop carries on from the
        // same place.
        long pos = raf.getFilePointer();
        try {
            raf.seek(fileLength - 1);
            int last = raf.read();
            return last == '\n' || last == '\r';
        } catch (Throwable e) {
            // If the last byte cannot be read, the line is treated as complete so reading does not
            // stall on it forever.
            return true;
        } finally {
            raf.seek(pos);
        }
    }

    /** Читает последние 64 КБ файла и добавляет непустые строки в out через formatLine. */
    public static void readTail(File file, String prefix, ArrayList<String> out) {
        if (!file.exists()) return;
        // The tail read neither uses nor updates readOffsets, so a later readNewLines still starts
        // from its own saved offset.
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            long length = raf.length();
            // A 200000-byte file starts at 134464. Files of 64 KB or less are read whole.
            long start = length > 65536L ? length - 65536L : 0L;
            raf.seek(start);
            // Чтение с середины файла: первая строка может быть обрезана.
            if (start > 0L) raf.readLine();
            while (true) {
                String line = raf.readLine();
                if (line == null) break;
                if (!g_2.G(line)) {
                    out.add(formatLine(prefix, new String(Objects.requireNonNull(line.getBytes(a_2.c)), a_2.a)));
                }
            }
        } catch (Throwable e) {
            VpnLog.logError("core log: хвост " + file.getName() + " не прочитался", e);
        }
    }

    /**
     * Moves a leading timestamp in front of the prefix. For example, "[YYYY/MM/DD hh:mm:ss] msg"
     * with prefix "xray" becomes "YYYY-MM-DD hh:mm:ss xray: msg".
     */
    public static String formatLine(String prefix, String line) {
        c_2 ts = e_2.a(TIMESTAMP_PATTERN, line);
        if (ts != null) {
            Matcher matcher = (Matcher) ts.d;
            String tsRaw = matcher.group();
            // Срезаем с краёв квадратные скобки и пробелы.
            int start = 0;
            int end = tsRaw.length() - 1;
            boolean fromEnd = false;
            // Trims from the start until the first other character, then from the end. For "[ts]"
            // this gives start=1 and end=length-2.
            while (start <= end) {
                char ch = tsRaw.charAt(fromEnd ? end : start);
                boolean strip = ch == '[' || ch == ']' || ch == ' ';
                if (!fromEnd) {
                    if (!strip) {
                        fromEnd = true;
                    } else {
                        start++;
                    }
                } else {
                    if (!strip) break;
                    end--;
                }
            }
            // Таймстемп со слэшами нормализуем к виду через дефис.
            String normalized = tsRaw.subSequence(start, end + 1).toString().replace('/', '-');
            // The cut uses the full match length, brackets included, so no trailing ']' is left in
            // the rest.
            String rest = line.substring(matcher.group().length());
            int restStart = 0;
            while (restStart < rest.length() && WelbelixUtils.isWhitespace(rest.charAt(restStart))) restStart++;
            return normalized + ' ' + prefix + ": " + rest.substring(restStart);
        }
        return prefix + ": " + line;
    }

    /** Дописывает заметку одной строкой с таймстемпом; файл больше 256 КБ сначала удаляется. */
    public final synchronized void appendNote(Context context, String note) {
        // Returns before the file is created or touched.
        if (g_2.G(note)) return;
        try {
            File file = new File(logDir(context), "welbelix-notes.log");
            // The size is checked before writing, so the file exceeds 256 KB by at most one note
            // and is then dropped whole; old notes are lost, not trimmed.
            if (file.exists() && file.length() > 262144L) file.delete();
            String line = TIMESTAMP_FORMAT.format(new Date()) + " welbelix: "
                + note.replace('\n', ' ').replace('\r', ' ');
            try (FileOutputStream stream = new FileOutputStream(file, true)) {
                stream.write(line.concat("\n").getBytes(a_2.a));
            }
        } catch (Throwable e) {
            VpnLog.logError("core log: пометка не записалась", e);
        }
    }
}
