package worker;

import java.util.UUID;
import java.util.concurrent.Executor;

import androidx.work.Data;

/** Minimal class: the WorkerParameters fields the WorkManager fragments in app.dispatch read (a id, b input, c executor, e factory). */
public final class WorkParams {
    public final UUID a;
    public final Data b;
    public final Executor c;
    public final WorkerCreator e;

    public WorkParams(UUID id, Data input, Executor executor, WorkerCreator factory) {
        this.a = id;
        this.b = input;
        this.c = executor;
        this.e = factory;
    }
}
