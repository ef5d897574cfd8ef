package o4;

/** Kotlin's Function0 as a supplier: get() is the call; a() and invoke() hand on to it. */
public interface Supplier extends a_2 {
    Object get();

    @Override
    default Object a() {
        return get();
    }
}
