package worker;

import android.content.Context;

import androidx.work.WorkerParameters;

import futures.SettableResult;

/**
 * Minimal class under the name the unreached WorkManager fragments in app.dispatch use: the state of
 * androidx.work.impl.workers.ConstraintTrackingWorker that its own lambdas read (f lock, g constraints
 * unmet, h result, i delegate, b/e parameters, a_3 context). The real worker is work-runtime's.
 */
public final class ConstraintTrackingWorker implements app.work.ConstraintListener {
    public final Object f = new Object();
    public volatile boolean g;
    public final SettableResult h = new SettableResult();
    public BaseWorker i;
    public final WorkParams b;
    public final Context a_3;
    public final WorkerParameters e;

    public ConstraintTrackingWorker(Context context, WorkParams params, WorkerParameters parameters) {
        this.a_3 = context;
        this.b = params;
        this.e = parameters;
    }

    /** Constraint changes (app.work's WorkInfo carries no met/unmet state, so g is left as it is). */
    @Override
    public void deliver(model.JournalFiles spec, app.work.WorkInfo state) {
    }
}
