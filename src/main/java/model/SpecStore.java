package model;

import java.util.HashMap;

/** Minimal class: WorkSpecDao as the unreached WorkManager fragment in app.dispatch calls it. */
public final class SpecStore {
    private final HashMap<String, JobSpec> specs = new HashMap<>();

    public synchronized JobSpec findById(String id) {
        return specs.get(id);
    }
}
