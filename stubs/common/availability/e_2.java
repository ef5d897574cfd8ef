// Stand-in for Play services' version constants (obfuscated name): a is GOOGLE_PLAY_SERVICES_VERSION_CODE.
package common.availability;

public final class e_2 {
    public static final int a = 12451000;
}
