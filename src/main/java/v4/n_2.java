package v4;

/** kotlin.text toIntOrNull / toLongOrNull under their shortened names. */
public final class n_2 {
    public static Integer x(String text) {
        return kotlin.text.StringsKt.toIntOrNull(text);
    }

    public static Long y(String text) {
        return kotlin.text.StringsKt.toLongOrNull(text);
    }
}
