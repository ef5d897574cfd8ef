package app.core;

public final class ValueHolder {
    /**
     * Volatile, so a write from one thread is seen by readers on others.
     */
    public volatile i3.c_2 value;
}
