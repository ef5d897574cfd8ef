package w0;

/**
 * Two-slot holder the optimiser shares: LinkBridge keeps the pending initial link in d and the
 * last handed-out one in e; the ReLinker fragment keeps a zip file and its entry.
 */
public final class e_2 {
    public Object d;
    public Object e;
}
