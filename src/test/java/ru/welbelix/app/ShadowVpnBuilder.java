package ru.welbelix.app;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * The host's TUN device under Robolectric: establish() hands out one end of a pipe, as the system hands the app
 * the TUN's descriptor; the other builder calls stay real. {@link #refuse} makes it return null (no consent).
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    public static volatile boolean refuse;
    public static volatile ParcelFileDescriptor last;
    public static volatile int established;

    @RealObject
    private VpnService.Builder builder;

    // The framework parses addresses with an Android-only InetAddress method; the host takes them as given.
    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        return builder;
    }

    @Implementation
    protected VpnService.Builder addAllowedApplication(String packageName) {
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) {
        return builder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        if (refuse) {
            return null;
        }
        ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
        pipe[1].close();
        last = pipe[0];
        established++;
        return pipe[0];
    }

    /** Whether a descriptor that establish() handed out is closed. */
    public static boolean isClosed(ParcelFileDescriptor fd) {
        try {
            fd.getFd();
            return false;
        } catch (IllegalStateException closed) {
            return true;
        }
    }
}
