package tasks;

import java.util.concurrent.Executor;

/** Runs each command on the calling thread (Play TaskExecutors' direct executor). */
public final class ImmediateExecutor implements Executor {
    @Override
    public void execute(Runnable command) {
        command.run();
    }
}
