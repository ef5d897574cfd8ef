package n0;

/** androidx.work.Logger under its shortened names: d() = get(), a = debug, g = warning, f = tagWithPrefix. */
public final class r_2 {
    private static final r_2 INSTANCE = new r_2();

    private r_2() {
    }

    public static r_2 d() {
        return INSTANCE;
    }

    public static String f(String tag) {
        return androidx.work.Logger.tagWithPrefix(tag);
    }

    public void a(String tag, String message) {
        androidx.work.Logger.get().debug(tag, message);
    }

    public void g(String tag, String message) {
        androidx.work.Logger.get().warning(tag, message);
    }
}
