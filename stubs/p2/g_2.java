// Stand-in for Firebase's CycleDetector.ComponentNode (obfuscated name): a the component, b the nodes depending on it, c the nodes it depends on.
package p2;

import java.util.HashSet;
import java.util.Set;

public final class g_2 {
    public final b_2 a;
    public final Set<g_2> b = new HashSet<>();
    public final Set<g_2> c = new HashSet<>();

    public g_2(b_2 a) {
        this.a = a;
    }
}
