/*
 * Adapts a no-argument function to Runnable: run invokes task once and discards its result,
 * whatever value id holds.
 */
package app.tunnel;

import kotlin.jvm.functions.Function0;

public final class ActionRunnable implements Runnable {
    public final int id;
    public final Function0 task;

    @Override
    public final void run() {
        switch (id) {
            case 0:
                task.invoke();
                return;
            default:
                task.invoke();
                return;
        }
    }

    public ActionRunnable(Function0 task, int id) {
        this.id = id;
        this.task = task;
    }
}
