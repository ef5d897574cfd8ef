package tasks;

/** Holds the shared direct executor. */
public final class ExecutorHolder {
    public static final ImmediateExecutor immediate = new ImmediateExecutor();

    private ExecutorHolder() {
    }
}
