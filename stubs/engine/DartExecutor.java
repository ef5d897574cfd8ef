// Stand-in for the Flutter engine's DartExecutor: records the entrypoints it is asked to run (no Dart runs) and carries the messenger.
package engine;

import dart.PollChannel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import messaging.Messenger;

public final class DartExecutor {
    /** Called after an entrypoint is recorded, so a test can play the Dart code that would run now. */
    public static volatile Consumer<DartExecutor> onEntrypoint;

    public final Messenger messenger = new Messenger();
    public final List<PollChannel> executed = Collections.synchronizedList(new ArrayList<>());
    public volatile PollChannel entrypoint;
    public volatile List<String> entrypointArgs;

    public void executeEntrypoint(PollChannel entry, List<String> args) {
        if (entrypoint != null) {
            // as the engine: a second run on the same executor is ignored
            return;
        }
        entrypoint = entry;
        entrypointArgs = args;
        executed.add(entry);
        Consumer<DartExecutor> hook = onEntrypoint;
        if (hook != null) {
            hook.accept(this);
        }
    }

    public boolean isExecutingDart() {
        return entrypoint != null;
    }

    public Messenger getBinaryMessenger() {
        return messenger;
    }
}
