package v4;

import java.util.regex.Matcher;

/** kotlin.text.MatchResult of one find: d is the matcher, x() the group values. */
public final class c_2 {
    public final Matcher d;

    public c_2(Matcher matcher) {
        this.d = matcher;
    }

    public d_2 x() {
        return new d_2(d);
    }
}
