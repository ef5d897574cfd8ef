package model;

/** Minimal class: WorkLauncherImpl.stopWork's lambda holder as CallbackRunner 6 reads it (handler = the launcher). */
public final class StopTask {
    public final Object handler;

    public StopTask(Object handler) {
        this.handler = handler;
    }
}
