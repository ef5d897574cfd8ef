package app.collections;

/** A mapping function (Kotlin Function1) as the sequence fragments call it: apply(item). */
public interface IndexedSource {
    Object apply(Object item);
}
