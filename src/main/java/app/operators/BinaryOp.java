package app.operators;

import app.functions.OperatorFunction;

/**
 * Kotlin Function2 as an OperatorSequence delimiter: (input, fromIndex) gives the next
 * delimiter as kotlin.Pair(index, length), or null when there is none.
 */
public interface BinaryOp extends OperatorFunction, kotlin.jvm.functions.Function2<Object, Object, Object> {
}
