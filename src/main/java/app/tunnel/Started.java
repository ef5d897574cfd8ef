package app.tunnel;

/**
 * Successful start outcome, with no fields. Share the single INSTANCE.
 */
public final class Started extends TunnelHelper {

    public static final Started INSTANCE = new Started();
}
