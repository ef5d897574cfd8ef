/*
 * Holds a singleton and the default probe target: port 443 on a fixed host.
 */
package app.tunnel;

public final class ProbeDefaults {
    public static final ProbeDefaults INSTANCE = new ProbeDefaults();
    public static final Target DEFAULT_TARGET = new Target(443, "ya.ru");
}
