package app.tunnel;

public final class TimedValue {
    public final long timestamp;
    public final int index;

    public TimedValue(long timestamp, int index) {
        this.index = index;
        this.timestamp = timestamp;
    }
}
