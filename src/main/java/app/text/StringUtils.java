package app.text;

import kotlin.text.StringsKt;

/** String helpers of kotlin.text. */
public final class StringUtils {
    private StringUtils() {
    }

    /** text without leading and trailing whitespace. */
    public static CharSequence trim(CharSequence text) {
        return StringsKt.trim(text);
    }
}
