package o4;

/** Kotlin's Function1 under its shortened name; f(p) is the call, invoke(p) hands on to it. */
public interface l_2 extends kotlin.jvm.functions.Function1<Object, Object> {
    Object f(Object p);

    @Override
    default Object invoke(Object p) {
        return f(p);
    }
}
