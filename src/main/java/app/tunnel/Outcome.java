/*
 * Immutable value of a tag, a code and an ok flag, compared by all three fields.
 */
package app.tunnel;

public final class Outcome {
    public final String tag;
    public final boolean ok;
    public final String code;

    /**
     * Argument order is tag, code, ok, unlike the field order; equals and hashCode dereference tag
     * and code, so both must be non-null.
     */
    public Outcome(String tag, String code, boolean ok) {
        this.tag = tag; this.ok = ok; this.code = code;
    }

    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Outcome)) return false;
        Outcome that = (Outcome) o;
        return tag.equals(that.tag) && ok == that.ok && code.equals(that.code);
    }
    @Override public int hashCode() {
        int r = tag.hashCode();
        r = 31 * r + Boolean.hashCode(ok);
        return 31 * r + code.hashCode();
    }
    @Override public String toString() {
        return "Outcome(tag=" + tag + ", ok=" + ok + ", code=" + code + ")";
    }
}
