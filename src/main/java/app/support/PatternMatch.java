/*
 * Reads group values from the held matcher at call time; each call builds a new FieldList copy,
 * and groups simply delegates to getGroups.
 */
package app.support;

import app.text.FieldList;

import java.util.List;
import java.util.regex.Matcher;

/** kotlin.text.MatchResult under the name the files use: getGroups()/groups() = groupValues. */
public class PatternMatch {
    public final Matcher matcher;

    public PatternMatch(Matcher matcher) {
        this.matcher = matcher;
    }

    public List<String> getGroups() {
        return new FieldList(matcher);
    }

    public List<String> groups() {
        return getGroups();
    }
}
