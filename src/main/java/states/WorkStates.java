package states;

import androidx.work.WorkInfo;

/** WorkInfo.State helpers for states kept as ordinal + 1. */
public final class WorkStates {
    private WorkStates() {
    }

    public static boolean isFinished(int state) {
        return WorkInfo.State.values()[state - 1].isFinished();
    }
}
