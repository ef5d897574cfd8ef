// Stand-in for an unidentified library callback interface (obfuscated name) with e() and f(int, Object).
package s;

public interface c_2 {
    void e();

    void f(int i, Object o);
}
