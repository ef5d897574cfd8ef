package e0;

/** androidx.window's core Version under its shortened name: major.minor.patch and a description. */
public final class h_2 {
    public final int a;
    public final int b;
    public final int c;
    public final String d;

    public h_2(int major, int minor, int patch, String description) {
        this.a = major;
        this.b = minor;
        this.c = patch;
        this.d = description;
    }

    @Override
    public String toString() {
        return a + "." + b + "." + c + (d.length() == 0 ? "" : "-" + d);
    }
}
