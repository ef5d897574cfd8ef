/*
 * Adapts a Runnable to Choreographer.FrameCallback; the frame timestamp is ignored and the task
 * simply runs.
 */
package app.frames;

import android.view.Choreographer;

public final class FrameTask implements Choreographer.FrameCallback {

    public final Runnable task;

    public FrameTask(Runnable task) {
        this.task = task;
    }

    @Override
    public final void doFrame(long frameTimeNanos) {
        task.run();
    }
}
