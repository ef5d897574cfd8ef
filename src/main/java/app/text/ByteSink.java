package app.text;

import java.util.regex.Pattern;

import kotlin.text.Regex;

/**
 * A compiled regular expression (Kotlin's Regex); pattern is the Java pattern behind it.
 */
public final class ByteSink {
    public final Pattern pattern;

    public ByteSink(String regex) {
        this.pattern = new Regex(regex).toPattern();
    }
}
