/*
 * Immutable value pairing a boolean flag with a source string; equality and hashing use both
 * fields.
 */
package app.vpn.flags;

public final class Answer {
    public final boolean tv;
    public final String from;

    public Answer(boolean tv, String from) {
        this.tv = tv;
        this.from = from;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o instanceof Answer) {
            Answer other = (Answer) o;
            return tv == other.tv && from.equals(other.from);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Weights the flag by 31, so true adds 1231*31 and false adds 1237*31 to the string's
        // hash; a null from throws here and in equals.
        return from.hashCode() + Boolean.hashCode(tv) * 31;
    }

    @Override
    public final String toString() {
        return "Answer(tv=" + tv + ", from=" + from + ")";
    }
}
