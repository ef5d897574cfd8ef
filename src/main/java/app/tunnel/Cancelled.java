package app.tunnel;

/**
 * Stateless outcome with no fields. Share the single INSTANCE.
 */
public final class Cancelled extends TunnelHelper {

    public static final Cancelled INSTANCE = new Cancelled();
}
