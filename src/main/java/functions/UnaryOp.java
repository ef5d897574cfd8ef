package functions;

/** kotlin Function1 under the name the fragments implement: invoke(Object). */
public interface UnaryOp extends kotlin.jvm.functions.Function1<Object, Object> {
}
