package model;

import app.work.WorkIdHolder;

/** Minimal type: WorkLauncher as CallbackRunner 6 calls it (stopWork(token, reason)). */
public interface MatchResult {
    void stopWork(WorkIdHolder token, int reason);
}
