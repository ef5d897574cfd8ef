package enums;

/** The optimiser's unboxed enums are kept as ordinal + 1 (0 meaning null). */
public final class EnumUnboxing {
    private EnumUnboxing() {
    }

    public static int ordinal(int value) {
        return value - 1;
    }
}
