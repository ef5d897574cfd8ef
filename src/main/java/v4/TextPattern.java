package v4;

import app.text.LinePattern;

/** kotlin.text.Regex as ServiceJournal spells it (see app.text.LinePattern). */
public final class TextPattern extends LinePattern {
    public TextPattern(String regex) {
        super(regex);
    }
}
