/*
 * Two-argument callback that hands a token and a reason to a ResultCallback by posting a
 * CallbackRunnable to a Handler. The AtomicBoolean comes from the creator, who keeps a reference
 * to it, so a reply from either side claims it and blocks the other.
 */
package app.push;

import android.os.Handler;

import kotlin.Unit;

import callbacks.CallbackRunnable;

import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.jvm.functions.Function2;

import channel.ResultCallback;

// Replies at most once, on the handler's thread; later calls are ignored.
public final class PostingCallback implements Function2 {
    /**
     * Shared with whoever built this callback; whichever side flips it first is the only one to
     * reply.
     */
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
        // Both arguments must be Strings or null, otherwise the casts throw ClassCastException.
        String token = (String) first;
        String reason = (String) second;
        // compareAndSet checks and claims in one atomic step, so two concurrent invocations cannot
        // both post.
        if(called.compareAndSet(false,true)) {
            handler.post(new CallbackRunnable(callback, token, reason, 3));
        }
        return Unit.INSTANCE;
    }

}
