package app.tunnel;

/**
 * What ServiceJournal.readSince found: whether the marker was seen, and whether the lines read
 * reach back to the file's start or the marker (false when older lines may be missing).
 */
public final class TailResult {
    public final boolean found;
    public final boolean complete;

    public TailResult(boolean found, boolean complete) {
        this.found = found;
        this.complete = complete;
    }
}
