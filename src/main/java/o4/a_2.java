package o4;

/** Kotlin's Function0 under its shortened name; a() is the call, invoke() hands on to it. */
public interface a_2 extends kotlin.jvm.functions.Function0<Object> {
    Object a();

    @Override
    default Object invoke() {
        return a();
    }
}
