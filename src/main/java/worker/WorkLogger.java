package worker;

import androidx.work.Logger;

/** androidx.work.Logger under the name the WorkManager fragments in app.dispatch use. */
public final class WorkLogger {
    private static final WorkLogger INSTANCE = new WorkLogger();
    /** WorkManager's default logging level (Log.INFO). */
    public final int level = 4;

    public static WorkLogger get() {
        return INSTANCE;
    }

    public static String tagged(String tag) {
        return Logger.tagWithPrefix(tag);
    }

    public void error(String tag, String message) {
        Logger.get().error(tag, message);
    }

    public void debug(String tag, String message) {
        Logger.get().debug(tag, message);
    }
}
