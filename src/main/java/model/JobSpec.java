package model;

/** Minimal class: a WorkSpec as the unreached WorkManager fragment in app.dispatch passes it on. */
public final class JobSpec implements model.JournalFiles {
    public final String id;

    public JobSpec(String id) {
        this.id = id;
    }
}
