package app.text;

import java.util.AbstractList;

/**
 * The group values of one regex match, index 0 being the whole match. A group that took no part
 * in the match reads as "" (Kotlin's MatchResult.groupValues).
 */
public final class FieldList extends AbstractList<String> {
    private final String[] values;

    public FieldList(java.util.regex.MatchResult match) {
        values = new String[match.groupCount() + 1];
        for (int i = 0; i < values.length; i++) {
            String group = match.group(i);
            values[i] = group != null ? group : "";
        }
    }

    @Override
    public String get(int index) {
        return values[index];
    }

    @Override
    public int size() {
        return values.length;
    }
}
