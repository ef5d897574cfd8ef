// Stand-in for datatransport's SafeLoggingExecutor (obfuscated name): runs tasks on the given executor, logging what they throw.
package f1;

import android.util.Log;

import java.util.concurrent.Executor;

public final class p_2 implements Executor {
    public final int kind;
    public final Executor delegate;

    public p_2(int kind, Executor delegate) {
        this.kind = kind;
        this.delegate = delegate;
    }

    @Override
    public void execute(Runnable command) {
        delegate.execute(() -> {
            try {
                command.run();
            } catch (Exception e) {
                Log.e("Executor", "Background execution failure.", e);
            }
        });
    }
}
