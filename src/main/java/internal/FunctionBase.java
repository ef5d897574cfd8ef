package internal;

/** kotlin.jvm.internal.Lambda under the name the fragments extend. */
public abstract class FunctionBase extends kotlin.jvm.internal.Lambda<Object> {
    public FunctionBase(int arity) {
        super(arity);
    }
}
