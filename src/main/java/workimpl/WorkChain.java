package workimpl;

import java.util.List;

/** A work continuation as the enqueue fragment reads it: the requests it enqueues. */
public class WorkChain {
    public final List requests;

    public WorkChain(List requests) {
        this.requests = requests;
    }
}
