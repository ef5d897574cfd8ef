/*
 * Provides one shared idle RunState through INSTANCE.
 */
package app.core;

import app.state.RunState;

/** Состояние бездействия. */
public final class IdleResult extends RunState {
    public static final IdleResult INSTANCE =
        new IdleResult();
}
