package app.concurrent;

// Mode 0 hands the task to the shared thread pool; any other mode runs it inline.
public final class TaskExecutor implements java.util.concurrent.Executor {
    public final int mode;

    public TaskExecutor(int mode) {
        this.mode = mode;
    }

    @Override
    public final void execute(Runnable runnable) {
        // Any nonzero mode runs on the caller's thread; mode 0 needs AppContainer, created here if
        // absent.
        if (this.mode != 0) {
            runnable.run();
        } else {
            AppContainer.getInstance().pools.executor.execute(runnable);
        }
    }
}
