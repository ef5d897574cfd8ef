/*
 * Immutable record of one probe run: the Verdict, a code, timings, flags about fallback and name
 * lookup, and the raw code and phase of the primary and fallback attempts. The constructor's bit
 * mask swaps chosen arguments for defaults and is also the only source of cancelled. isOk,
 * isSlowFailure and formatDetails read these fields to classify the run and build a log fragment.
 */
package app.tunnel;

public final class ProbeResult {
    public final Verdict verdict;
    public final String code;
    public final long elapsedMs;
    public final boolean fallbackUsed;
    /** число попыток */
    public final int attempts;
    public final boolean byName;
    public final String primaryCode;
    public final String primaryPhase;
    public final String fallbackCode;
    public final String fallbackPhase;
    public final boolean nameTried;
    public final long sleptMs;
    public final boolean cancelled;

    public final boolean isOk() {
        return verdict == Verdict.OK;
    }

    /** провал (не отмена), после которого между попытками проспали не меньше 3 с */
    public final boolean isSlowFailure() {
        // Uses sleptMs, the pause between attempts, not elapsedMs; a cancelled run is never slow
        // even after long sleeps.
        return !isOk() && !cancelled && sleptMs >= 3000L;
    }

    /** сырые коды и фазы попыток; '' когда primaryCode пуст */
    public final String formatDetails() {
        if (primaryCode.length() == 0) return "";
        // Output starts with a space so it can be appended to a log line; with primary A@B, empty
        // fallback fields and no name try it reads " p=A@B fb=@ name=0".
        return " p=" + primaryCode + '@' + primaryPhase + " fb=" + fallbackCode + '@' + fallbackPhase
            + " name=" + (nameTried ? 1 : 0);
    }

    public ProbeResult(Verdict verdict, String code, long elapsedMs, boolean fallbackUsed, int attempts,
                       boolean byName, String primaryCode, String primaryPhase, String fallbackCode,
                       String fallbackPhase, boolean nameTried, long sleptMs, int defaultsMask) {
        // установленный бит маски подставляет значение по умолчанию; cancelled — когда бит 0x1000 сброшен
        this.verdict = verdict; this.code = code; this.elapsedMs = elapsedMs;
        // Bits below 0x8 are never read, so verdict, code and elapsedMs always come from the
        // arguments. Example: mask 0x18 forces fallbackUsed false and attempts 1, and because
        // 0x1000 is clear, cancelled becomes true; passing 0 keeps every argument and still marks
        // the run cancelled.
        this.fallbackUsed = (defaultsMask & 0x8) != 0 ? false : fallbackUsed;
        this.attempts = (defaultsMask & 0x10) != 0 ? 1 : attempts;
        this.byName = (defaultsMask & 0x20) != 0 ? false : byName;
        this.primaryCode = (defaultsMask & 0x40) != 0 ? "" : primaryCode;
        this.primaryPhase = (defaultsMask & 0x80) != 0 ? "" : primaryPhase;
        this.fallbackCode = (defaultsMask & 0x100) != 0 ? "" : fallbackCode;
        this.fallbackPhase = (defaultsMask & 0x200) != 0 ? "" : fallbackPhase;
        this.nameTried = (defaultsMask & 0x400) != 0 ? false : nameTried;
        this.sleptMs = (defaultsMask & 0x800) != 0 ? 0L : sleptMs;
        // To build a non-cancelled result the caller must set 0x1000.
        this.cancelled = (defaultsMask & 0x1000) == 0;
    }

    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ProbeResult)) return false;
        ProbeResult that = (ProbeResult) o;
        // All thirteen fields take part; the string fields are dereferenced, so none may be null.
        return verdict == that.verdict && code.equals(that.code) && elapsedMs == that.elapsedMs
            && fallbackUsed == that.fallbackUsed && attempts == that.attempts && byName == that.byName
            && primaryCode.equals(that.primaryCode) && primaryPhase.equals(that.primaryPhase)
            && fallbackCode.equals(that.fallbackCode) && fallbackPhase.equals(that.fallbackPhase)
            && nameTried == that.nameTried && sleptMs == that.sleptMs && cancelled == that.cancelled;
    }
    @Override public int hashCode() {
        int r = verdict.hashCode();
        r = 31 * r + code.hashCode();
        r = 31 * r + Long.hashCode(elapsedMs);
        r = 31 * r + Boolean.hashCode(fallbackUsed);
        r = 31 * r + Integer.hashCode(attempts);
        r = 31 * r + Boolean.hashCode(byName);
        r = 31 * r + primaryCode.hashCode();
        r = 31 * r + primaryPhase.hashCode();
        r = 31 * r + fallbackCode.hashCode();
        r = 31 * r + fallbackPhase.hashCode();
        r = 31 * r + Boolean.hashCode(nameTried);
        r = 31 * r + Long.hashCode(sleptMs);
        return 31 * r + Boolean.hashCode(cancelled);
    }
    @Override public String toString() {
        return "ProbeResult(verdict=" + verdict + ", code=" + code + ", elapsedMs=" + elapsedMs
            + ", fallbackUsed=" + fallbackUsed + ", attempts=" + attempts + ", byName=" + byName
            + ", primaryCode=" + primaryCode + ", primaryPhase=" + primaryPhase + ", fallbackCode=" + fallbackCode
            + ", fallbackPhase=" + fallbackPhase + ", nameTried=" + nameTried + ", sleptMs=" + sleptMs
            + ", cancelled=" + cancelled + ")";
    }
}
