// Stand-in for firebase-components' LazySet: values once resolved, providers pending before that.
package components;

import java.util.HashSet;
import java.util.Set;

public final class LazyCollection {
    public Set values;
    public final Set pending = new HashSet();
}
