package app.work;

import android.content.Context;

import jobs.CoreAlive;
import model.SpecStore;

/**
 * Minimal class: WorkManagerImpl as the unreached ConstraintTrackingWorker fragment in app.dispatch reads it
 * (database.workSpecDao(), trackers, taskExecutor.backgroundExecutor). Nothing here is backed by WorkManager.
 */
public final class JournalFiles {
    public final Database database = new Database();
    public final Object trackers = new Object();
    public final Executors taskExecutor = new Executors();

    private static JournalFiles instance;

    public static synchronized JournalFiles getInstance(Context context) {
        if (instance == null) {
            instance = new JournalFiles();
        }
        return instance;
    }

    public static final class Database {
        private final SpecStore specs = new SpecStore();

        public SpecStore workSpecDao() {
            return specs;
        }
    }

    public static final class Executors {
        public final Object backgroundExecutor = new CoreAlive();
    }
}
