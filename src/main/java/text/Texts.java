package text;

/** kotlin.text replace under the name the files use. */
public final class Texts {
    private Texts() {
    }

    /** Replaces every occurrence of oldValue (case-sensitive). */
    public static String replace(String s, String oldValue, String newValue) {
        return kotlin.text.StringsKt.replace(s, oldValue, newValue, false);
    }
}
