/*
 * Value object for four network flags. equals, hashCode and toString all use every flag, so two
 * states are equal exactly when all four flags match.
 */
package app.work;

public final class NetworkState {
    public final boolean isConnected;
    public final boolean isValidated;
    public final boolean isMetered;
    public final boolean isNotRoaming;

    public NetworkState(boolean isConnected, boolean isValidated, boolean isMetered, boolean isNotRoaming) {
        this.isConnected = isConnected;
        this.isValidated = isValidated;
        this.isMetered = isMetered;
        this.isNotRoaming = isNotRoaming;
    }

    @Override
    public final boolean equals(Object o) {
        // Identity shortcut for comparing an object with itself.
        if (this == o) return true;
        // instanceof also rejects null.
        if (!(o instanceof NetworkState)) return false;

        NetworkState that = (NetworkState) o;
        if (isConnected != that.isConnected) return false;
        if (isValidated != that.isValidated) return false;
        if (isMetered != that.isMetered) return false;
        return isNotRoaming == that.isNotRoaming;
    }

    @Override
    public final int hashCode() {
        int isConnectedInt = isConnected ? 1 : 0;
        int isValidatedInt = isValidated ? 1 : 0;
        int isMeteredInt = isMetered ? 1 : 0;
        int isNotRoamingInt = isNotRoaming ? 1 : 0;

        // The flags are folded in order with the multiplier 31. For example, all true steps
        // through 1, 32 and 993 to 30784, and all false gives 0. Each of the 16 combinations gets
        // a distinct hash, because each weight is larger than the sum of all the lower ones.
        int result = isConnectedInt;
        result = 31 * result + isValidatedInt;
        result = 31 * result + isMeteredInt;
        result = 31 * result + isNotRoamingInt;

        return result;
    }

    @Override
    public final String toString() {
        return "NetworkState(isConnected=" + isConnected + ", isValidated=" + isValidated + ", isMetered=" + isMetered + ", isNotRoaming=" + isNotRoaming + ")";
    }
}
