package app.util;

/** androidx.core.util.Consumer under the name the fragment consumers implement: accept(Object). */
public interface Callback extends androidx.core.util.Consumer<Object> {
}
