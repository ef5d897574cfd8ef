// Stand-in for Firebase Messaging's SharedPreferencesQueue (also the container type of a component factory): the queue, its preferences, key and separator.
package messaging;

public final class UplinkMonitor {
    public Object entries;
    public Object preferences;
    public Object key;
    public Object separator;
}
