// Stand-in for firebase-components' deferred handler (OptionalProvider), whose misuse fails with IllegalStateException.
package probe;

public class ProbeState {
    public static void fail(String message) {
        throw new IllegalStateException(message);
    }
}
