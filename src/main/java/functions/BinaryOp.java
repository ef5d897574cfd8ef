package functions;

/** Kotlin's Function2 under the name the files use (invoke(first, second)). */
public interface BinaryOp extends kotlin.jvm.functions.Function2<Object, Object, Object> {
}
