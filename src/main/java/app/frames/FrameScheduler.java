/*
 * Runs a Runnable once on the next display frame by wrapping it in a FrameTask posted to the
 * calling thread's Choreographer.
 */
package app.frames;

import android.view.Choreographer;

public abstract class FrameScheduler {
    public static void postFrame(Runnable runnable) {
        Choreographer choreographer = Choreographer.getInstance();
        FrameTask task = new FrameTask(runnable);
        choreographer.postFrameCallback(task);
    }
}
