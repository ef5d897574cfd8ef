// Stand-in for an unidentified library success-listener target: deliver(value).
package app.events;

public interface EventForwarder {
    void deliver(Object value);
}
