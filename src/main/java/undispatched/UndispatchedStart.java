package undispatched;

import kotlin.Unit;

/** Minimal stand-in for startUndispatchedOrReturn as app.work.CombinedFlow calls it: nothing suspends. */
public final class UndispatchedStart {
    private UndispatchedStart() {
    }

    public static Object startOrReturn(Object scope, Object receiver, Object block) {
        return Unit.INSTANCE;
    }
}
