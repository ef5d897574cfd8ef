// Stand-in for datatransport's Dagger Provider / Factory (obfuscated name): get() gives the value.
package h1;

public interface b_2 {
    Object get();
}
