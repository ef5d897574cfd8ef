// Stand-in for Firebase's Dependency (obfuscated name): a (the Qualified type), b (0 optional, 1 required, 2 set), c (0 direct, 1 provider, 2 deferred).
package p2;

public class i_2 {
    public final q_2 a;
    public final int b;
    public final int c;

    public i_2(q_2 a, int b, int c) {
        this.a = a;
        this.b = b;
        this.c = c;
    }
}
