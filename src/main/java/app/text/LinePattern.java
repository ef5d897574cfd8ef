package app.text;

import app.support.PatternMatch;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import w0.RegexMatch;

/** kotlin.text.Regex under the name the files use: pattern is the compiled pattern, match/firstMatch = find(input, 0). */
public class LinePattern {
    public final Pattern pattern;

    public LinePattern(String regex) {
        this.pattern = new kotlin.text.Regex(regex).toPattern();
    }

    /** The first match in input, or null. */
    public static PatternMatch match(LinePattern regex, CharSequence input) {
        return firstMatch(regex, input);
    }

    public static RegexMatch firstMatch(LinePattern regex, CharSequence input) {
        Matcher matcher = regex.pattern.matcher(input);
        return matcher.find() ? new RegexMatch(matcher) : null;
    }
}
