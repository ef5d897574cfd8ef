package v4;

import java.nio.charset.Charset;

/** kotlin.text.Charsets as ServiceJournal spells it. */
public final class Encodings {
    public static final Charset UTF8 = kotlin.text.Charsets.UTF_8;

    private Encodings() {
    }
}
