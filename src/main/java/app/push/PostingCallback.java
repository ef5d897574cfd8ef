package app.push;

import android.os.Handler;

import kotlin.Unit;

import callbacks.CallbackRunnable;

import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.jvm.functions.Function2;

import channel.ResultCallback;

// Replies at most once, on the handler's thread; later calls are ignored.
public final class PostingCallback implements Function2 {
    public final AtomicBoolean called;
    public final Handler handler;
    public final ResultCallback callback;


    public PostingCallback(final AtomicBoolean called, final Handler handler, final ResultCallback callback) {
        this.called= called;
        this.handler= handler;
        this.callback= callback;
    }

    @Override
    public final Object invoke(Object first, Object second) {
        String instanceId = (String) first;
        String version = (String) second;
        // Only the first call posts a reply. The flag is shared with the caller, which claims it
        // the same way before sending its own failure reply.
        if(called.compareAndSet(false,true)) {

            ResultCallback cb= callback;

            String code= version;

            CallbackRunnable cb_= new CallbackRunnable(cb, instanceId, code, 3);

            Runnable r= (Runnable) cb_;

            Handler handler_= handler;
            // The reply runs on the handler's thread, not on the thread that invoked this.
            handler_.post(r);
        }
        return Unit.INSTANCE;
    }

}
