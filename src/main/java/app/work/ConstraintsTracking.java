/*
 * Starts a coroutine that watches a WorkSpec's constraints and reports through a
 * ConstraintListener. startTracking merges the given CoreAlive context with a fresh AppEvents and
 * launches a TrackingContinuation in a scope built from that merged context. It returns the same
 * AppEvents object that went into the launch context.
 */
package app.work;

import contexts.ContextMerge;

import flowimpl.TrackingContinuation;

import spec.WorkSpec;

import androidx.work.Logger;

import model.JournalFiles;

import concurrency.AppEvents;
import concurrency.CoreAlive;
import concurrency.ListHelper;

public abstract class ConstraintsTracking {

    /**
     * Log tag built with the work library's prefix.
     */
    public static final String TAG = Logger.tagWithPrefix("WorkConstraintsTracker");

    // starts tracking the spec's constraints in a new job and reports changes to the listener
    public static final AppEvents startTracking(WorkSpec spec, JournalFiles journalFiles, CoreAlive coreAliveContext, ConstraintListener listener) {
        AppEvents async = new AppEvents();
        ListHelper.launch(ListHelper.scopeOf(ContextMerge.merge(coreAliveContext, async)), new TrackingContinuation(spec, journalFiles, listener, null));

        return async;
    }
}
