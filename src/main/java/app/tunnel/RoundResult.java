/*
 * Immutable pairing of an Outcome with the raw code and phase strings of a primary and a fallback
 * attempt, the same four strings ProbeResult carries, compared field by field.
 */
package app.tunnel;

public final class RoundResult {
    public final Outcome outcome;
    public final String primaryCode;
    public final String primaryPhase;
    public final String fallbackCode;
    public final String fallbackPhase;

    /**
     * No defaults are applied here; every argument is stored as given, and all five must be
     * non-null for equals and hashCode.
     */
    public RoundResult(Outcome outcome, String primaryCode, String primaryPhase,
                       String fallbackCode, String fallbackPhase) {
        this.outcome = outcome; this.primaryCode = primaryCode; this.primaryPhase = primaryPhase;
        this.fallbackCode = fallbackCode; this.fallbackPhase = fallbackPhase;
    }

    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof RoundResult)) return false;
        RoundResult that = (RoundResult) o;
        // Outcome equality itself compares tag, ok and code, so two rounds match only when those
        // and all four strings agree.
        return outcome.equals(that.outcome) && primaryCode.equals(that.primaryCode)
            && primaryPhase.equals(that.primaryPhase) && fallbackCode.equals(that.fallbackCode)
            && fallbackPhase.equals(that.fallbackPhase);
    }
    @Override public int hashCode() {
        int r = outcome.hashCode();
        r = 31 * r + primaryCode.hashCode();
        r = 31 * r + primaryPhase.hashCode();
        r = 31 * r + fallbackCode.hashCode();
        return 31 * r + fallbackPhase.hashCode();
    }
    @Override public String toString() {
        return "RoundResult(outcome=" + outcome + ", primaryCode=" + primaryCode
            + ", primaryPhase=" + primaryPhase + ", fallbackCode=" + fallbackCode
            + ", fallbackPhase=" + fallbackPhase + ")";
    }
}
