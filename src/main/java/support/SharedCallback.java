package support;

import android.content.Context;

import java.util.concurrent.CountDownLatch;

import tasks.CancelListener;
import tasks.OutcomeListener;

/**
 * Play services' merged class; kind picks the role. 10: a waiter whose payload is a latch released
 * by any outcome of the task it listens to. 1: the package manager wrapper of a context (payload).
 */
public final class SharedCallback implements OutcomeListener, CancelListener {
    public final int kind;
    public final Object payload;

    public SharedCallback(int kind) {
        this.kind = kind;
        this.payload = kind == 10 ? new CountDownLatch(1) : null;
    }

    public SharedCallback(int kind, Context context) {
        this.kind = kind;
        this.payload = context;
    }

    private void release() {
        if (payload instanceof CountDownLatch) {
            ((CountDownLatch) payload).countDown();
        }
    }

    @Override
    public void onSuccess(Object result) {
        release();
    }

    @Override
    public void onFailure(Exception exception) {
        release();
    }

    @Override
    public void onCanceled() {
        release();
    }
}
