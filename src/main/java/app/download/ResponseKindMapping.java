/*
 * Builds an int table from a fixed assignment of positions to case numbers. Position 1 maps to 1,
 * 0 to 2, 4 to 3, 3 to 4, 2 to 5 and 5 to 6. The table is sized from
 * ArrayFactory.createIntArray(6).
 */
package app.download;

import app.fragment.ArrayFactory;

public abstract class ResponseKindMapping {
    // Maps ordinal positions to the case labels used when switching over them.
    public static final int[] MAPPING;

    static {
        int[] arr = new int[ArrayFactory.createIntArray(6).length];
        try { arr[1] = 1; } catch (NoSuchFieldError ignored) {}
        try { arr[0] = 2; } catch (NoSuchFieldError ignored) {}
        try { arr[4] = 3; } catch (NoSuchFieldError ignored) {}
        try { arr[3] = 4; } catch (NoSuchFieldError ignored) {}
        try { arr[2] = 5; } catch (NoSuchFieldError ignored) {}
        try { arr[5] = 6; } catch (NoSuchFieldError ignored) {}
        MAPPING = arr;
    }
}
