// Stand-in for datatransport's executor, SynchronizationGuard and SQLiteEventStore in one: runs what it gets at once; no events are stored here.
package queue;

import android.database.sqlite.SQLiteDatabase;

import app.sync.GuardedSection;

import java.util.Collections;

public final class TaskQueue {
    /** Stand-in for datatransport's Clock. */
    public interface Clock {
        long now();
    }

    public Clock clock = System::currentTimeMillis;
    public SQLiteDatabase db;

    public SQLiteDatabase database() {
        return db;
    }

    public void enqueue(Object task) {
        runGuarded(task);
    }

    public Object runGuarded(Object section) {
        if (section instanceof GuardedSection) {
            return ((GuardedSection) section).run();
        }
        if (section instanceof Runnable) {
            ((Runnable) section).run();
        }
        return null;
    }

    /** A query on the (empty) store: no rows. */
    public Object execute(Object query) {
        return Collections.emptyList();
    }
}
