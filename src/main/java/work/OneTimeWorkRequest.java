/*
 * A Builder collects a worker class, a WorkSpec and tags, and build() turns them into an androidx
 * OneTimeWorkRequest, so callers can fill the public fields in any order first; the outer class is
 * never instantiated.
 */
package work;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import androidx.work.BackoffPolicy;
import androidx.work.ListenableWorker;
import model.WorkSpec;

/**
 * androidx.work.OneTimeWorkRequest as UpdateHelper spells it: the Builder collects spec fields
 * and tags, build() hands them to the androidx builder.
 */
public final class OneTimeWorkRequest {
    private OneTimeWorkRequest() {
    }

    public static final class Builder {
        private final Class<? extends ListenableWorker> workerClass;
        public final WorkSpec workSpec = new WorkSpec();
        public final Set<String> tags = new LinkedHashSet<>();
        /**
         * Backoff is applied only when this flag is true; otherwise build() keeps the androidx
         * default, whatever workSpec's backoff fields hold.
         */
        public boolean backoffCriteriaSet;

        public Builder(Class<? extends ListenableWorker> workerClass) {
            this.workerClass = workerClass;
        }

        public androidx.work.OneTimeWorkRequest build() {
            androidx.work.OneTimeWorkRequest.Builder builder = new androidx.work.OneTimeWorkRequest.Builder(workerClass);
            // A null input or null constraints is skipped, leaving the androidx builder's own
            // default.
            if (workSpec.input != null) builder.setInputData(workSpec.input.real);
            if (workSpec.constraints != null) builder.setConstraints(workSpec.constraints.real);
            if (backoffCriteriaSet) {
                // backoffPolicy is the ordinal plus one, so 1 selects values()[0]; the delay is
                // read as milliseconds.
                builder.setBackoffCriteria(BackoffPolicy.values()[workSpec.backoffPolicy - 1],
                        workSpec.backoffDelayDuration, TimeUnit.MILLISECONDS);
            }
            // The LinkedHashSet adds each tag once, in the order it was first added.
            for (String tag : tags) builder.addTag(tag);
            return builder.build();
        }
    }
}
