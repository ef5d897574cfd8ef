package tasks;

import java.util.concurrent.Executor;

/** androidx.work's SynchronousExecutor under the name TaskRunner uses: runs the task on the calling thread. */
public final class ListenerExecutor implements Executor {
    public final int kind;

    public ListenerExecutor(int kind) {
        this.kind = kind;
    }

    @Override
    public void execute(Runnable command) {
        command.run();
    }
}
