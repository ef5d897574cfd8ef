package tuples;

/** kotlin.Pair under this name; see pair.KeyValue. */
public final class ValuePair<A, B> extends pair.KeyValue<A, B> {
    public ValuePair(A first, B second) {
        super(first, second);
    }
}
