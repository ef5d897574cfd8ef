package io.flutter.plugin.editing;

/** One route line of the core's log: a = IPv6 destination, b = outbound tag, c = destination host. */
public final class l_2 {
    public final boolean a;
    public final String b;
    public final String c;

    public l_2(boolean a, String b, String c) {
        this.a = a;
        this.b = b;
        this.c = c;
    }
}
