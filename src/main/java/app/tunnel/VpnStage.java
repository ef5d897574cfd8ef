/*
 * Enumerates the VPN stages: NONE, CONSENT, TUN_UP, CORE_UP and VERIFYING.
 */
package app.tunnel;

public enum VpnStage { NONE, CONSENT, TUN_UP, CORE_UP, VERIFYING }
