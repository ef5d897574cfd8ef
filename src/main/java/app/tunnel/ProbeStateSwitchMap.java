/*
 * Static table that maps ProbeState ordinals 0, 1 and 2 to case numbers 1, 2 and 3; any further
 * ordinal maps to 0.
 */
package app.tunnel;

public abstract class ProbeStateSwitchMap {
    public static final int[] $SwitchMap$app$tunnel$ProbeState;

    static {
        int[] mapping = new int[ProbeState.values().length];
        try {
            mapping[0] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            mapping[1] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            mapping[2] = 3;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$app$tunnel$ProbeState = mapping;
    }
}
