// Stand-in for the native tun-to-socks bridge (JNI over libproxella_tun.so): checks the fd and the YAML config, keeps a running flag and counters; no packets move here.
package ru.welbelix.app.core;

import java.util.concurrent.atomic.AtomicLongArray;

public final class TunNative {
    public static final TunNative INSTANCE = new TunNative();

    public static final int OK = 0;
    public static final int ERR_BUSY = -1;
    public static final int ERR_FD = -2;
    public static final int ERR_THREAD = -3;
    public static final int ERR_CONFIG = -4;
    public static final int ERR_START = -5;

    /** tx packets, tx bytes, rx packets, rx bytes. */
    public final AtomicLongArray stats = new AtomicLongArray(4);
    private volatile boolean running;
    private volatile int lastExitCode;
    public volatile int tunFd = -1;
    public volatile String config;

    private TunNative() {
    }

    public boolean isLoaded() {
        return true;
    }

    public synchronized int nativeStart(int fd, String yaml) {
        if (running) {
            return ERR_BUSY;
        }
        if (fd < 0) {
            return ERR_FD;
        }
        if (yaml == null || !validConfig(yaml)) {
            return ERR_CONFIG;
        }
        tunFd = fd;
        config = yaml;
        for (int i = 0; i < 4; i++) {
            stats.set(i, 0);
        }
        lastExitCode = 0;
        running = true;
        return OK;
    }

    /** A hev-socks5-tunnel config needs a tunnel section and a socks5 section with a port. */
    private static boolean validConfig(String yaml) {
        return yaml.contains("tunnel:") && yaml.contains("socks5:") && yaml.matches("(?s).*\\n\\s+port:\\s*\\d+.*");
    }

    public synchronized int nativeStop() {
        if (running) {
            running = false;
            lastExitCode = 0;
            tunFd = -1;
        }
        return lastExitCode;
    }

    public long[] nativeStats() {
        long[] out = new long[4];
        for (int i = 0; i < 4; i++) {
            out[i] = stats.get(i);
        }
        return out;
    }

    public String nativeVersion() {
        return "2.14.4";
    }

    public boolean nativeIsRunning() {
        return running;
    }

    public int nativeLastExitCode() {
        return lastExitCode;
    }

    /** For a caller that plays traffic through the tunnel: adds to the counters. */
    public void count(long sentBytes, long receivedBytes) {
        stats.incrementAndGet(0);
        stats.addAndGet(1, sentBytes);
        stats.incrementAndGet(2);
        stats.addAndGet(3, receivedBytes);
    }
}
