package app.work;

import model.JournalFiles;

// listens to constraint changes tracked by ConstraintsTracking
public interface ConstraintListener {
    /**
     * Receives the files and the work state for each reported change.
     */
    void deliver(JournalFiles files, WorkInfo state);
}
