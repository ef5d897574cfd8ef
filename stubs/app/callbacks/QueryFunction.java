// Stand-in for datatransport's SQLiteEventStore query lambdas (merged, chosen by kind).
package app.callbacks;

public final class QueryFunction {
    public final int kind;

    public QueryFunction(int kind) {
        this.kind = kind;
    }
}
