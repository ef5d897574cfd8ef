/*
 * Carries service, core and tun status flags along with a core version and a detail string, and
 * exports them through toMap as a map.
 */
package app.tunnel;

import collections.MapBuilder;
import java.util.Map;
import tuples.KeyValue;

public final class StatusSnapshot {
    public final boolean service;
    public final boolean core;
    public final boolean tun;
    public final String coreVersion;
    public final String detail;

    public StatusSnapshot(boolean service, boolean core, boolean tun, String coreVersion, String detail) {
        this.service = service;
        this.core = core;
        this.tun = tun;
        this.coreVersion = coreVersion;
        this.detail = detail;
    }

    /**
     * The map has five keys named after the fields, and the booleans are boxed before they go in.
     */
    public final Map toMap() {
        return MapBuilder.of(
                new KeyValue("service", Boolean.valueOf(service)),
                new KeyValue("core", Boolean.valueOf(core)),
                new KeyValue("tun", Boolean.valueOf(tun)),
                new KeyValue("coreVersion", coreVersion),
                new KeyValue("detail", detail));
    }
}
