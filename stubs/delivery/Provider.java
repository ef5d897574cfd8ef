// Stand-in for datatransport's Uploader: its guard, store, context and scheduler; deliver sends a batch (no backend here, so nothing is sent).
package delivery;

import android.content.Context;

import androidx.lifecycle.d0;

import queue.TaskQueue;

import transport.Request;

public final class Provider {
    public final Context context;
    public final TaskQueue runner;
    public final TaskQueue store;
    public final TaskQueue queue;
    public final d0 scheduler;

    public Provider(Context context, TaskQueue store, d0 scheduler) {
        this.context = context;
        this.runner = store;
        this.store = store;
        this.queue = store;
        this.scheduler = scheduler;
    }

    public void deliver(Request request, int attempt) {
    }
}
