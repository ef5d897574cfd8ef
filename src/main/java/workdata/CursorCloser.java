package workdata;

import java.io.Closeable;

/** Kotlin's closeFinally under the name the fragment uses. */
public final class CursorCloser {
    private CursorCloser() {
    }

    public static void closeFinally(Closeable closeable, Throwable cause) {
        kotlin.io.CloseableKt.closeFinally(closeable, cause);
    }
}
