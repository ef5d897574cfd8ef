/*
 * Four probe outcome classes; ProbeResult.isOk counts only OK as success.
 */
package app.tunnel;

public enum Verdict {
    OK,
    TUNNEL_FAIL,
    NODE_FAIL,
    CORE_FAIL;
}
