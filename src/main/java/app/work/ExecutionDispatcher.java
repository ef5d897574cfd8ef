/*
 * Reacts to a finished execution by handing a kind 0 BackgroundTask to the executor. That task
 * cancels the work spec id on all schedulers and then reschedules from the database.
 */
package app.work;


import java.util.List;
import java.util.concurrent.Executor;

public final class ExecutionDispatcher implements ExecutionListener {
    public final Executor executor; public final List schedulers; public final n0.a_2 config; public final WorkDatabase database;

    public ExecutionDispatcher(Executor executor, List schedulers, n0.a_2 config, WorkDatabase database) {
        this.executor = executor; this.schedulers = schedulers; this.config = config; this.database = database;
    }

    @Override
    public final void onExecuted(w0.j_2 workSpecId, boolean needsReschedule) {
        // needsReschedule does not change what is submitted.
        executor.execute(new BackgroundTask(schedulers, workSpecId, config, database, 0));
    }
}
