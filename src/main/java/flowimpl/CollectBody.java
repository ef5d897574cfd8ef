package flowimpl;

/** Minimal stand-in: the combining body (flows, array factory, transform, collector) of app.work.CombinedFlow. */
public final class CollectBody {
    public final Object flows, arrayFactory, transform, collector, completion;

    public CollectBody(Object flows, Object arrayFactory, Object transform, Object collector, Object completion) {
        this.flows = flows;
        this.arrayFactory = arrayFactory;
        this.transform = transform;
        this.collector = collector;
        this.completion = completion;
    }
}
