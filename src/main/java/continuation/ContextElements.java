package continuation;

/** A coroutine context (kotlin.coroutines.CoroutineContext): the element under a key, or null. */
public interface ContextElements {
    Object get(Object key);
}
