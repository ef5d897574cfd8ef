package scopes;

import coroutines.IncompleteBox;
import coroutines.Symbols;

/**
 * A scope coroutine's completion step (kotlinx's internal ScopeCoroutine.makeCompletingOnce):
 * tryCompleteWith returns the state reached, Symbols.WAITING_CHILDREN while children still run.
 */
public class ListHelper {
    public volatile Object state;
    public int activeChildren;

    public Object tryCompleteWith(Object proposed) {
        if (activeChildren > 0) {
            state = new IncompleteBox(proposed);
            return Symbols.WAITING_CHILDREN;
        }
        state = proposed;
        return proposed;
    }
}
