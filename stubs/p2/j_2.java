// Stand-in for Firebase's DependencyCycleException (obfuscated name).
package p2;

public final class j_2 extends RuntimeException {
    public j_2(String message) {
        super(message);
    }
}
