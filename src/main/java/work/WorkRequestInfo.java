/*
 * Carries a request's content URI triggers under the path request, spec, constraints; each level
 * only holds a final reference set by its constructor.
 */
package work;

import java.util.Set;

/** A work request as the enqueue fragment reads it: spec.constraints.contentUriTriggers. */
public class WorkRequestInfo {
    public final Spec spec;

    public WorkRequestInfo(Spec spec) {
        this.spec = spec;
    }

    public static final class Spec {
        public final SpecConstraints constraints;

        public Spec(SpecConstraints constraints) {
            this.constraints = constraints;
        }
    }

    public static final class SpecConstraints {
        /**
         * A raw Set, so its element type is not checked here.
         */
        public final Set contentUriTriggers;

        public SpecConstraints(Set contentUriTriggers) {
            this.contentUriTriggers = contentUriTriggers;
        }
    }
}
