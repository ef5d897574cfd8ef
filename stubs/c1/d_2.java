// Stand-in for datatransport's Priority (obfuscated name).
package c1;

public enum d_2 {
    DEFAULT,
    VERY_LOW,
    HIGHEST
}
