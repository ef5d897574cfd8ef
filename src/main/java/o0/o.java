package o0;

/** WorkManager's database path helper constants: a the log tag, b the side-file suffixes. */
public final class o {
    public static final String a = androidx.work.Logger.tagWithPrefix("WrkDbPathHelper");
    public static final String[] b = {"-journal", "-shm", "-wal"};

    private o() {
    }
}
