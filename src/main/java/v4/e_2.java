package v4;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** kotlin.text.Regex under its shortened name: b is the compiled pattern, a(...) is find(input, 0). */
public final class e_2 {
    public final Pattern b;

    public e_2(String pattern) {
        this.b = Pattern.compile(pattern);
    }

    /** The first match in input, or null. */
    public static c_2 a(e_2 regex, CharSequence input) {
        Matcher matcher = regex.b.matcher(input);
        return matcher.find() ? new c_2(matcher) : null;
    }

    @Override
    public String toString() { return b.toString(); }
}
