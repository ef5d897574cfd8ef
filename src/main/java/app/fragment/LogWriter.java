/*
 * Writer that turns character output into debug log lines under the tag FragmentManager.
 * Characters build up in a buffer, and each newline sends the buffered text as one Log.d call.
 * flush and close send any unterminated remainder.
 */
package app.fragment;

import android.util.Log;

import java.io.Writer;

public final class LogWriter extends Writer {

    public final String tag;
    public final StringBuilder buffer = new StringBuilder(128);

    public LogWriter() {
        this.tag = "FragmentManager";
    }

    @Override
    public final void write(char[] cbuf, int off, int len) {
        for (int i = 0; i < len; i++) {
            char ch = cbuf[off + i];
            // The newline itself is never logged, and a blank line such as "\n\n" produces no
            // entry because flushBuffer skips an empty buffer.
            if (ch == '\n') {
                flushBuffer();
            } else {
                buffer.append(ch);
            }
        }
    }

    @Override
    public final void flush() {
        flushBuffer();
    }

    @Override
    public final void close() {
        flushBuffer();
    }

    public final void flushBuffer() {
        if (buffer.length() > 0) {
            Log.d(tag, buffer.toString());
            // Clearing the buffer lets the same builder be reused for the next line.
            buffer.delete(0, buffer.length());
        }
    }
}
