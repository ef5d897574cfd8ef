package app.sequence;

/** A Kotlin Sequence: iterator() gives its elements. */
public interface ProbeSession extends kotlin.sequences.Sequence {
}
