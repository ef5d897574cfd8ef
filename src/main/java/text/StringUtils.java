package text;

import kotlin.text.StringsKt;

/** kotlin.text helpers under the names the files call. */
public final class StringUtils {
    private StringUtils() {
    }

    public static CharSequence trim(CharSequence s) {
        return StringsKt.trim(s);
    }

    public static boolean contains(CharSequence s, CharSequence other) {
        return StringsKt.contains(s, other, false);
    }

    public static boolean isBlank(CharSequence s) {
        return StringsKt.isBlank(s);
    }

    public static int indexOf(CharSequence s, String other, int startIndex, boolean ignoreCase, int mask) {
        return StringsKt.indexOf(s, other, startIndex, ignoreCase);
    }

    public static String take(int n, String s) {
        return StringsKt.take(s, n);
    }

    /** The first n characters of text (StringsKt.take). */
    public static String prefix(int n, String text) {
        return StringsKt.take(text, n);
    }

    /** The text before the last delimiter, or the whole text without one (StringsKt.substringBeforeLast). */
    public static String cutAtLast(String text, char delimiter) {
        return StringsKt.substringBeforeLast(text, delimiter, text);
    }
}
