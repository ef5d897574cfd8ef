package app.operators;

import app.functions.OperatorFunction;

/** Kotlin Function1 as an OperatorSequence transform. */
public interface UnaryOp extends OperatorFunction, kotlin.jvm.functions.Function1<Object, Object> {
}
