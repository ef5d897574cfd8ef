package io;

import java.io.Closeable;

/** kotlin.io closeFinally under the name the files use: closes, keeping the first failure primary. */
public final class Closeables {
    public static void closeFinally(Closeable closeable, Throwable cause) {
        kotlin.io.CloseableKt.closeFinally(closeable, cause);
    }
}
