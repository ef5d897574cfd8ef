// Stand-in for the Flutter engine's PlatformViewsController: no platform views here; d(flag) only records the call.
package io.flutter.plugin.platform;

public class k_2 {
    public volatile int cleanups;

    public void d(boolean flag) {
        cleanups++;
    }
}
