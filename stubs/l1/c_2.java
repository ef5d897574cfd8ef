// Stand-in for datatransport's SchedulerConfig.Flag (obfuscated name).
package l1;

public enum c_2 {
    NETWORK_UNMETERED,
    DEVICE_IDLE,
    DEVICE_CHARGING
}
