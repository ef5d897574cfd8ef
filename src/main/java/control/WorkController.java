package control;

import model.JobSpec;

/**
 * Minimal class under a name two unreached fragments in app.dispatch use: TaskRunner 0 as WorkConstraintsTracker
 * (ctor(trackers), areConstraintsMet), CallbackRunner 10 as a future's completer (result, fail).
 */
public final class WorkController implements spec.WorkSpec {
    public final Object trackers;
    public Object result;
    public Exception failure;

    public WorkController(Object trackers) {
        this.trackers = trackers;
    }

    public boolean areConstraintsMet(JobSpec spec) {
        return true;
    }

    public void fail(Exception e) {
        failure = e;
    }
}
