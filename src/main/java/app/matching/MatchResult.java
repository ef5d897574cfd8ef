package app.matching;

import java.util.List;
import java.util.regex.Matcher;

import app.text.FieldList;

/**
 * A successful match of a pattern against input (Kotlin's MatcherMatchResult).
 */
public final class MatchResult {
    private final Matcher matcher;
    private final CharSequence input;

    public MatchResult(Matcher matcher, CharSequence input) {
        this.matcher = matcher;
        this.input = input;
    }

    /** The group values, "" for a group that did not take part. */
    public List<String> getGroups() {
        return new FieldList(matcher);
    }

    public String getValue() {
        return matcher.group();
    }
}
