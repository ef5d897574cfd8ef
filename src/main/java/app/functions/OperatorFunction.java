package app.functions;

/** The function an app.sequence.OperatorSequence holds: an app.operators.UnaryOp or BinaryOp. */
public interface OperatorFunction {
}
