package o4;

/**
 * Kotlin's Function0 as the tunnel tasks spell it: invoke() is the call. a() hands on to it, so a task is
 * also an o4.a_2 for the supervisor's post/postDelayed/supervise and the main-thread executor.
 */
public interface Function0 extends a_2 {
    @Override
    Object invoke();

    @Override
    default Object a() {
        return invoke();
    }
}
