package app.work;

public interface Scheduler {
    /** Limited schedulers receive only the eligible specs, the others all schedulable ones. */
    boolean isLimited();

    /**
     * Schedulers.scheduleWork only calls this with a non-empty array.
     */
    void schedule(w0.q_2... workSpecs);

    void cancel(String workSpecId);
}
