// Stand-in for Firebase's LibraryVersion: a library name and version.
package entries;

public final class KeyValueEntry {
    public final String libraryName;
    public final String version;

    public KeyValueEntry(String libraryName, String version) {
        this.libraryName = libraryName;
        this.version = version;
    }
}
