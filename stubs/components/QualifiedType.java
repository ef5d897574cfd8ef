// Stand-in for Firebase's Qualified under the spelling WelbelixUtils.kt uses: of(Class) = unqualified.
package components;

import p2.q_2;

public final class QualifiedType extends q_2 {
    public QualifiedType(Class<?> type) {
        super(null, type);
    }

    public static QualifiedType of(Class<?> type) {
        return new QualifiedType(type);
    }
}
