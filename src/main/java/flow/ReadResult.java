package flow;

/** Minimal type: a ProducerScope as CallbackRunner 12 sends to it. */
public interface ReadResult {
    Object send(Object element);
}
