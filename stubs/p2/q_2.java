// Stand-in for Firebase's Qualified (obfuscated name): a component type, optionally with a qualifier.
package p2;

import java.util.Objects;

public class q_2 {
    /**
     * A null qualifier marks an unqualified type; Firebase's Qualified uses a marker annotation
     * instead.
     */
    public final Class<?> qualifier;
    public final Class<?> type;

    public q_2(Class<?> qualifier, Class<?> type) {
        this.qualifier = qualifier;
        this.type = type;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof q_2 && Objects.equals(qualifier, ((q_2) o).qualifier) && type.equals(((q_2) o).type);
    }

    @Override
    public int hashCode() {
        return Objects.hash(qualifier, type);
    }

    @Override
    public String toString() {
        return qualifier == null ? type.getName() : "@" + qualifier.getName() + " " + type.getName();
    }
}
