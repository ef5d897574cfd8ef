/*
 * Three outcomes a reachability check can record for one address.
 */
package app.tunnel;

public enum ProbeState {
    OPEN, SHUT, UNKNOWN
}
