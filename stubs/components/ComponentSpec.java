// Stand-in for Firebase's Component under the spelling WelbelixUtils.kt uses.
package components;

import java.util.Set;

import p2.b_2;

public final class ComponentSpec extends b_2 {
    public ComponentSpec(String name, Set provided, Set dependencies, int instantiation, int type, Object factory, Set published) {
        super(name, provided, dependencies, instantiation, type, factory, published);
    }
}
