// Stand-in for Firebase's Dependency under the spelling WelbelixUtils.kt uses: of(Class) = required, type is its Qualified.
package components;

import p2.i_2;

public final class DependencyRef extends i_2 {
    public final QualifiedType type;

    public DependencyRef(QualifiedType type) {
        super(type, 1, 0);
        this.type = type;
    }

    public static DependencyRef of(Class<?> type) {
        return new DependencyRef(QualifiedType.of(type));
    }
}
