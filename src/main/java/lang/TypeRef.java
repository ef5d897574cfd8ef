package lang;

/** A Kotlin class reference (KClass). */
public interface TypeRef {
}
