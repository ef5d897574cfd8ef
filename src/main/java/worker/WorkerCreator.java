package worker;

import android.content.Context;

import androidx.work.WorkerParameters;

/**
 * Minimal class: WorkerFactory as the unreached ConstraintTrackingWorker fragment calls it. No worker is made
 * through it here (the real delegation is work-runtime's own), so it answers null: "no worker to delegate to".
 */
public abstract class WorkerCreator {
    public static BaseWorker createWorker(Context context, String className, WorkerParameters params) {
        return null;
    }
}
