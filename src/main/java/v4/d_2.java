package v4;

import java.util.AbstractList;
import java.util.regex.Matcher;

/** A match's group values: index 0 the whole match, a group that did not take part is "". */
public final class d_2 extends AbstractList<String> {
    public final Matcher matcher;

    public d_2(Matcher matcher) {
        this.matcher = matcher;
    }

    @Override
    public String get(int index) {
        String group = matcher.group(index);
        return group != null ? group : "";
    }

    @Override
    public int size() {
        return matcher.groupCount() + 1;
    }
}
