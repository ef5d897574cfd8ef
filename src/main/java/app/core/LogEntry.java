package app.core;

/** One line for VpnLog: message and level. */
public final class LogEntry {
    public final String message;
    public final String level;

    public LogEntry(String message, String level) {
        this.message = message;
        this.level = level;
    }
}
