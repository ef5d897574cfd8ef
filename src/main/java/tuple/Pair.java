package tuple;

/** kotlin.Pair under this name; see pair.KeyValue. */
public final class Pair<A, B> extends pair.KeyValue<A, B> {
    public Pair(A first, B second) {
        super(first, second);
    }
}
