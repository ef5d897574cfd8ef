// Stand-in for firebase-components' OptionalProvider: the delegate (empty until provided) and the handler waiting for it.
package components;

import probe.ProbeState;

import providers.ValueProvider;

public final class JournalSnapshot {
    public static final ValueProvider emptyDelegate = () -> null;

    public ValueProvider delegate = emptyDelegate;
    public ProbeState handler = new ProbeState();
}
