// Stand-in for datatransport's Clock (obfuscated name): b() is getTime().
package o1;

public interface a_2 {
    long b();
}
