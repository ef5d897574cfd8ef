package app.core;

/** A traffic report line for VpnLog: message and level ("info", or "warn" for an alert). */
public final class ReportEntry {
    public final String message;
    public final String level;

    public ReportEntry(String message, String level) {
        this.message = message;
        this.level = level;
    }
}
