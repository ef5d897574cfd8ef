/*
 * Builds an AppHost and, through its messenger, checks that MainActivity has registered a method
 * handler on each of five method channels and a stream handler on both event channels.
 */
package ru.welbelix.app;

import static org.junit.Assert.assertTrue;

import messaging.Messenger;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsAndRegistersEveryChannel() {
        Messenger messenger = new AppHost().messenger();
        for (String channel : new String[] {"welbelix/vpn", "welbelix/platform", "welbelix/notify", "welbelix/push", "welbelix/links"}) {
            assertTrue(channel, messenger.hasMethodHandler(channel));
        }
        for (String channel : new String[] {"welbelix/vpn/events", "welbelix/network"}) {
            assertTrue(channel, messenger.hasStreamHandler(channel));
        }
    }
}
