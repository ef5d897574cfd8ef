package lang;

/** Kotlin's ClassReference: a class reference backed by a Java class. */
public final class ClassRef implements TypeRef {
    public final Class jClass;

    public ClassRef(Class jClass) {
        this.jClass = jClass;
    }

    public Class javaClass() {
        return jClass;
    }
}
