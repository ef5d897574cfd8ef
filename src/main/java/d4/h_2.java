package d4;

/** kotlin.Unit under its shortened name. */
public final class h_2 {
    public static final kotlin.Unit a = kotlin.Unit.INSTANCE;
}
