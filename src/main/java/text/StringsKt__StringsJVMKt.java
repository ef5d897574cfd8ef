package text;

import kotlin.text.StringsKt;

/** kotlin.text StringsKt (StringsJVM.kt part) as UpdateHelper calls it. */
public final class StringsKt__StringsJVMKt {
    private StringsKt__StringsJVMKt() {
    }

    public static boolean startsWith(String text, String prefix) {
        return StringsKt.startsWith(text, prefix, false);
    }
}
