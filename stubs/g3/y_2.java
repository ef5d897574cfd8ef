// Stand-in for Firebase's ComponentContainer (obfuscated name): get(Class) gives a registered component.
package g3;

public interface y_2 {
    Object get(Class<?> type);
}
