package app.collections;

/** A Kotlin Sequence, as SingleUseSequence wraps it. */
public interface ProbeResult2 extends kotlin.sequences.Sequence {
}
