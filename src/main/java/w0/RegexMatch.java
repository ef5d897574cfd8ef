package w0;

import app.support.PatternMatch;

import java.util.regex.Matcher;

/** kotlin.text.MatchResult as ServiceJournal spells it (see app.support.PatternMatch). */
public final class RegexMatch extends PatternMatch {
    public RegexMatch(Matcher matcher) {
        super(matcher);
    }
}
