package v4;

import java.util.List;

/** kotlin.text.StringsKt helpers under their shortened names. */
public final class g_2 {
    /** contains(other, ignoreCase = false). */
    public static boolean B(CharSequence text, CharSequence other) {
        return kotlin.text.StringsKt.contains(text, other, false);
    }

    /** indexOf(char, startIndex); mask bit 2 leaves the start at 0. */
    public static int D(CharSequence text, char ch, int startIndex, int mask) {
        return kotlin.text.StringsKt.indexOf(text, ch, (mask & 2) != 0 ? 0 : startIndex, false);
    }

    /** indexOf(string, startIndex, ignoreCase); mask bit 2 leaves the start at 0, bit 4 ignoreCase false. */
    public static int E(CharSequence text, String other, int startIndex, boolean ignoreCase, int mask) {
        return kotlin.text.StringsKt.indexOf(text, other, (mask & 2) != 0 ? 0 : startIndex, (mask & 4) == 0 && ignoreCase);
    }

    public static boolean G(CharSequence text) {
        return kotlin.text.StringsKt.isBlank(text);
    }

    /** split(delimiters, ignoreCase = false, limit = 0). */
    public static List<String> K(CharSequence text, String[] delimiters) {
        return kotlin.text.StringsKt.split(text, delimiters, false, 0);
    }

    /** split(delimiters, ignoreCase = false, limit = 0). */
    public static List<String> L(CharSequence text, char[] delimiters) {
        return kotlin.text.StringsKt.split(text, delimiters, false, 0);
    }

    /** substringAfterLast(delimiter), the whole text when the delimiter is absent. */
    public static String N(String text, char delimiter) {
        return kotlin.text.StringsKt.substringAfterLast(text, delimiter, text);
    }

    /** take(n): the first n characters (the count comes first). */
    public static String O(int n, String text) {
        return kotlin.text.StringsKt.take(text, n);
    }

    public static CharSequence P(CharSequence text) {
        return kotlin.text.StringsKt.trim(text);
    }
}
