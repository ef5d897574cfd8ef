/*
 * Holds the application name as a constant that compilers inline.
 */
package app.strings;

/** Fixed application texts. */
public final class AppStrings {
    public static final String APP_NAME = "Welbelix";

    private AppStrings() {
    }
}
