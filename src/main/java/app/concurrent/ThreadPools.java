package app.concurrent;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ThreadPools {
    public final ExecutorService executor;
    public final Object lock = new Object();
    public volatile Handler handler;

    public ThreadPools() {
        // Four fixed threads are shared by every mode-0 TaskExecutor; tasks beyond four wait in
        // the pool's queue.
        executor = Executors.newFixedThreadPool(4, new NamedThreadFactory());
    }

    // Below API 28 the Handler is built through the three-argument constructor via reflection,
    // falling back to a plain Handler if that fails.
    public static Handler createHandler(Looper looper) {
        int sdk = Build.VERSION.SDK_INT;
        if (sdk >= 28) {
            return HandlerFactory.create(looper);
        } else {
            try {
                // Any reflection failure falls back to an ordinary Handler on the same looper.
                return Handler.class.getDeclaredConstructor(Looper.class, Handler.Callback.class, Boolean.TYPE).newInstance(looper, null, true);
            } catch (IllegalAccessException | InstantiationException | NoSuchMethodException e) {
                return new Handler(looper);
            } catch (InvocationTargetException e2) {
                return new Handler(looper);
            }
        }
    }
}
