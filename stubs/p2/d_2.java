// Stand-in for Firebase's ComponentFactory (obfuscated name): a(container) creates the component.
package p2;

import g3.y_2;

public interface d_2 {
    Object a(y_2 container);
}
