package app.text;

import kotlin.text.StringsKt;

/** Number parsing helpers of kotlin.text. */
public final class NumberUtils {
    private NumberUtils() {
    }

    /** The decimal value of text, or null when it is no valid long. */
    public static Long parseLongOrNull(String text) {
        return StringsKt.toLongOrNull(text);
    }
}
