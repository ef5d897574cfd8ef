package o4;

/** Kotlin's Function2 under its shortened name; e(a, b) is the call, invoke(a, b) hands on to it. */
public interface p_2 extends kotlin.jvm.functions.Function2 {
    Object e(Object first, Object second);

    @Override
    default Object invoke(Object first, Object second) {
        return e(first, second);
    }
}
