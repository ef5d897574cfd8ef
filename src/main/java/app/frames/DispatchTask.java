/*
 * Runnable that forwards a fixed code and payload to a Callback, found by casting the target field
 * of its CallbackHolder when run.
 */
package app.frames;

import callbacks.CallbackHolder;

public final class DispatchTask implements Runnable {

    public final CallbackHolder owner;

    public final int code;

    public final Object payload;

    public DispatchTask(CallbackHolder owner, int code, Object payload) {
        this.owner = owner;
        this.code = code;
        this.payload = payload;
    }

    @Override
    public final void run() {
        ((Callback) owner.target).dispatch(code, payload);
    }
}
