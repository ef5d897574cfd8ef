package coroutines;

/** A coroutine dispatcher as the fragments spell it (kotlinx CoroutineDispatcher). */
public class Dispatcher {
}
