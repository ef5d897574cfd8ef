package supply;

/**
 * A value source read with {@code read()}; also usable where a Function0 ({@code o4.a_2}) is taken.
 */
public interface Supplier extends o4.a_2 {
    Object read();

    @Override
    default Object a() {
        return read();
    }
}
