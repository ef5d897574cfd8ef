package logging;

/** androidx.work.Logger's tag helper under the name the constraint fragment calls. */
public final class Logger {
    private Logger() {
    }

    public static String tagFor(String tag) {
        return androidx.work.Logger.tagWithPrefix(tag);
    }
}
