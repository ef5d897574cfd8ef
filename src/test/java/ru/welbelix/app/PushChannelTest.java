/*
 * Checks the push channel through AppHost.call, each test on a new AppHost. Without the Google
 * Play services package the token is null with reason no_gms. With that package installed, two
 * calls give the same token, and after push.forget a token is still given but a different one.
 */
package ru.welbelix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.Map;

import messaging.DartReply;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** welbelix/push through MainActivity's registration: the token without and with Google Play services. */
@RunWith(RobolectricTestRunner.class)
public class PushChannelTest {
    private static final String CHANNEL = "welbelix/push";
    private final AppHost host = new AppHost();

    /**
     * Fails the test unless push.token replies with success, then gives the result map.
     */
    private Map<?, ?> token() {
        DartReply reply = host.call(CHANNEL, "push.token", null);
        assertEquals("success", reply.kind);
        return (Map<?, ?>) reply.result;
    }

    @Test
    public void withoutGooglePlayServicesThereIsNoToken() {
        Map<?, ?> reply = token();
        assertNull(reply.get("token"));
        assertEquals("no_gms", reply.get("reason"));
    }

    @Test
    public void withGooglePlayServicesTheTokenIsKeptUntilForgotten() throws Exception {
        HostPackages.install(host.app, "com.google.android.gms", null, null);
        Map<?, ?> first = token();
        assertNotNull(first.get("token"));
        assertNull(first.get("reason"));
        // A second call with nothing in between must give the first token back.
        assertEquals(first.get("token"), token().get("token"));

        DartReply forget = host.call(CHANNEL, "push.forget", null);
        assertEquals("success", forget.kind);
        assertNull(forget.result);
        // After forget, a non-null token is still handed out, and it must differ from the first.
        Object next = token().get("token");
        assertNotNull(next);
        assertNotEquals(first.get("token"), next);
    }

    @Test
    public void unknownMethodIsNotImplemented() {
        assertEquals("notImplemented", host.call(CHANNEL, "push.nope", null).kind);
    }
}
