package continuation;

/** A continuation as the coroutine fragments spell it (kotlin.coroutines.Continuation). */
public interface Resumable {
}
