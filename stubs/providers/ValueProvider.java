// Stand-in for firebase-components' inject.Provider.
package providers;

public interface ValueProvider {
    Object get();
}
