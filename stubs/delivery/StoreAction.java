// Stand-in for datatransport's Uploader store step (clean-up of old events): the store holds none here.
package delivery;

import app.sync.GuardedSection;

import queue.TaskQueue;

public final class StoreAction implements GuardedSection {
    public final TaskQueue store;
    public final int kind;

    public StoreAction(TaskQueue store, int kind) {
        this.store = store;
        this.kind = kind;
    }

    @Override
    public Object run() {
        return null;
    }
}
