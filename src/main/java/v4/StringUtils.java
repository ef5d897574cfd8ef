package v4;

/** kotlin.text outlines as ServiceJournal and SessionTracker spell them. */
public final class StringUtils {
    private StringUtils() {
    }

    /** The first n characters of text (StringsKt.take). */
    public static String prefix(int n, String text) {
        return kotlin.text.StringsKt.take(text, n);
    }

    /** The text before the last delimiter, or the whole text without one (StringsKt.substringBeforeLast). */
    public static String cutAtLast(String text, char delimiter) {
        return kotlin.text.StringsKt.substringBeforeLast(text, delimiter, text);
    }

    public static boolean isBlank(CharSequence text) {
        return kotlin.text.StringsKt.isBlank(text);
    }
}
