package app.work;

/** Minimal stand-in: the combine transform (arity, completion) of CombinedFlow. */
public final class CombineTransform {
    public final int arity;
    public final Object completion;

    public CombineTransform(int arity, Object completion) {
        this.arity = arity;
        this.completion = completion;
    }
}
