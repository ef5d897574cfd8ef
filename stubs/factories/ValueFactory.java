// Stand-in for Firebase's Component.of(value) factory lambda: always gives the value.
package factories;

import g3.y_2;

import p2.d_2;

public final class ValueFactory implements d_2 {
    public final int kind;
    public final Object value;

    public ValueFactory(int kind, Object value) {
        this.kind = kind;
        this.value = value;
    }

    @Override
    public Object a(y_2 container) {
        return value;
    }
}
