/*
 * A callback that receives a work spec id and a reschedule flag after execution.
 */
package app.work;

public interface ExecutionListener {
    void onExecuted(w0.j_2 workSpecId, boolean needsReschedule);
}
