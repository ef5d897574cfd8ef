package text;

import kotlin.text.StringsKt;

/** kotlin.text StringsKt (Strings.kt part) as UpdateHelper calls it. */
public final class StringsKt__StringsKt {
    private StringsKt__StringsKt() {
    }

    public static CharSequence trim(CharSequence text) {
        return StringsKt.trim(text);
    }
}
