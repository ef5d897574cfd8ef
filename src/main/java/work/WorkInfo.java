/*
 * Copies an androidx WorkInfo once, at construction, wrapping its output and progress in the local
 * Data type and shifting the state to ordinal plus one.
 */
package work;

import java.util.Set;

/**
 * androidx.work.WorkInfo as UpdateHelper reads it; state is the WorkInfo.State ordinal + 1.
 */
public final class WorkInfo {
    public final int state;
    public final Set<String> tags;
    public final Data outputData;
    public final Data progress;
    public final int runAttemptCount;

    public WorkInfo(androidx.work.WorkInfo real) {
        // The first State constant becomes 1, so 0 never appears here.
        this.state = real.getState().ordinal() + 1;
        this.tags = real.getTags();
        this.outputData = new Data(real.getOutputData());
        this.progress = new Data(real.getProgress());
        this.runAttemptCount = real.getRunAttemptCount();
    }
}
