package app.tunnel;

import o4.a_2;

/**
 * Wraps an Action as a Runnable; run invokes the task exactly once, whatever id was given.
 */
public final class ActionRunnable implements Runnable {
    public final int id;
    public final a_2 task;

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

    public ActionRunnable(a_2 task, int id) {
        this.id = id;
        this.task = task;
    }
}
