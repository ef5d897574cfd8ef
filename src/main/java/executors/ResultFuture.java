package executors;

/** Minimal class: AbstractResolvableFuture's value slot as CallbackRunner 10 completes it. */
public class ResultFuture {
    public volatile Object value;
}
