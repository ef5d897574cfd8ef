/*
 * Holds two liveness flags, one for the core and one for the bridge, with value equality over
 * both.
 */
package app.tunnel;

public final class TunnelLiveness {
    public final boolean coreAlive;
    public final boolean bridgeAlive;

    public TunnelLiveness(boolean coreAlive, boolean bridgeAlive) {
        this.coreAlive = coreAlive;
        this.bridgeAlive = bridgeAlive;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other)
            return true;
        if (!(other instanceof TunnelLiveness))
            return false;
        TunnelLiveness tunnelLiveness = (TunnelLiveness) other;
        if (coreAlive != tunnelLiveness.coreAlive) 
            return false;
        return bridgeAlive == tunnelLiveness.bridgeAlive;
    }

    @Override
    public final int hashCode() {
        // Combines the two flags with a multiplier of 31; for example, (true, false) gives 1231 *
        // 31 + 1237 = 39398.
        return (Boolean.hashCode(coreAlive) * 31) + Boolean.hashCode(bridgeAlive);
    }

    @Override
    public final String toString() {
        // Prints both flags by name, e.g. "TunnelLiveness(coreAlive=true, bridgeAlive=false)".
        return "TunnelLiveness(coreAlive=" + coreAlive + ", bridgeAlive=" + bridgeAlive + ")";
    }
}
