/*
 * Drives the welbelix/links channel as Dart would, checking deep links coming in and links,
 * browsers and shares going out. call() sends a method and casts the success result to a map.
 * startedActivities() empties the activity's started-intent queue, so each later
 * getNextStartedActivity() sees just the intents the call under test started. Incoming links are
 * checked two ways: through links.initial after a launch, and as a links.incoming message in the
 * messenger's outbox after a new intent.
 */
package ru.welbelix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

/** welbelix/links through MainActivity's registration: deep links in, links out. */
@RunWith(RobolectricTestRunner.class)
public class LinksChannelTest {
    private static final String CHANNEL = "welbelix/links";
    /**
     * JUnit makes a new test-class instance for each test, so every test gets its own host,
     * activity and installed packages.
     */
    private final AppHost host = new AppHost();

    /**
     * Meant for replies whose result is a map; any other result fails at the cast.
     */
    private Map<?, ?> call(String method, Object args) {
        return (Map<?, ?>) host.call(CHANNEL, method, args).result;
    }

    /** The activity's shadow, with the activities started so far dropped. */
    private ShadowActivity startedActivities() {
        ShadowActivity shadow = shadowOf(host.activity());
        // The body is empty on purpose: the loop runs until the queue is empty, dropping intents
        // from the launch or earlier calls.
        while (shadow.getNextStartedActivity() != null) {
            // dropped
        }
        return shadow;
    }

    @Test
    public void initialIsTheDeepLinkThatStartedTheActivityOnce() {
        // A launch with no intent leaves nothing for links.initial to report.
        host.launch(null);
        assertNull(call("links.initial", null).get("url"));
        // Relaunching with a VIEW intent makes its URI the initial link; the first links.initial
        // returns it and the next returns null, so it is handed out once.
        host.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("welbelix://open/promo?id=5")));
        assertEquals("welbelix://open/promo?id=5", call("links.initial", null).get("url"));
        assertNull(call("links.initial", null).get("url"));
    }

    @Test
    public void aLaterDeepLinkReachesDartAsLinksIncoming() {
        // Brings the activity up and drops what it sent while starting, so the outbox read later
        // holds only what the new intent caused.
        host.activity();
        host.messenger().drainOutbox();
        host.activity.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("welbelix://open/settings")));
        // The outbox is read only after the pending main-thread work has run.
        host.pump(0);
        List<Map<String, Object>> sent = host.messenger().drainOutbox();
        assertEquals(1, sent.size());
        assertEquals("links.incoming", sent.get(0).get("method"));
        assertEquals(Map.of("url", "welbelix://open/settings"), sent.get(0).get("args"));
    }

    @Test
    public void openStartsAViewOrForMailASendto() {
        ShadowActivity shadow = startedActivities();
        // An https URL is opened with a VIEW intent carrying the URL as data.
        assertEquals(true, call("links.open", Map.of("url", "https://welbelix.example/help")).get("opened"));
        Intent view = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://welbelix.example/help", view.getDataString());
        // A mailto URL is opened with SENDTO instead of VIEW.
        assertEquals(true, call("links.open", Map.of("url", "mailto:support@welbelix.example")).get("opened"));
        Intent mail = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@welbelix.example", mail.getDataString());
        // A scheme that is neither web nor mail is refused, and the empty queue below shows
        // nothing was started.
        assertEquals(false, call("links.open", Map.of("url", "ftp://welbelix.example/")).get("opened"));
        assertNull(shadow.getNextStartedActivity());
    }

    @Test
    public void openBrowserStartsTheUrlInAnInstalledBrowser() throws Exception {
        ShadowActivity shadow = startedActivities();
        // With no browser installed yet, the call answers a reason instead of starting anything.
        assertEquals(Map.of("opened", false, "reason", "no_browser"), call("links.openBrowser", Map.of("url", "https://welbelix.example/")));
        // Installs a package whose activity handles VIEW for https, which is what makes it count
        // as a browser here.
        HostPackages.install(host.app, "com.android.chrome", Intent.ACTION_VIEW, "https");
        assertEquals(Map.of("opened", true), call("links.openBrowser", Map.of("url", "https://welbelix.example/")));
        Intent view = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://welbelix.example/", view.getDataString());
        // The intent is pinned to the browser's package rather than left for the system to
        // resolve.
        assertEquals("com.android.chrome", view.getPackage());
        // Plain http is refused as bad_url even with a browser present.
        assertEquals(Map.of("opened", false, "reason", "bad_url"), call("links.openBrowser", Map.of("url", "http://welbelix.example/")));
        assertNull(shadow.getNextStartedActivity());
    }

    @Test
    public void aBrowserWithCustomTabsIsPreferred() throws Exception {
        // Both packages handle https VIEW; only the second also gets a service answering the
        // custom-tabs service action.
        HostPackages.install(host.app, "org.plain.browser", Intent.ACTION_VIEW, "https");
        HostPackages.install(host.app, "org.tabs.browser", Intent.ACTION_VIEW, "https");
        ComponentName tabs = new ComponentName("org.tabs.browser", "org.tabs.browser.Tabs");
        ShadowPackageManager pm = shadowOf(host.app.getPackageManager());
        pm.addServiceIfNotPresent(tabs);
        pm.addIntentFilterForService(tabs, new IntentFilter("android.support.customtabs.action.CustomTabsService"));
        ShadowActivity shadow = startedActivities();

        // links.open picks the browser with the custom-tabs service, and the intent carries the
        // custom-tabs session extra.
        assertEquals(true, call("links.open", Map.of("url", "https://welbelix.example/help")).get("opened"));
        Intent tab = shadow.getNextStartedActivity();
        assertEquals("org.tabs.browser", tab.getPackage());
        assertTrue(tab.getExtras().containsKey("android.support.customtabs.extra.SESSION"));
        // links.openBrowser makes the same choice.
        assertEquals(Map.of("opened", true), call("links.openBrowser", Map.of("url", "https://welbelix.example/")));
        assertEquals("org.tabs.browser", shadow.getNextStartedActivity().getPackage());
    }

    @Test
    public void shareStartsAChooserForTheText() {
        ShadowActivity shadow = startedActivities();
        // The shared text goes out as a SEND intent wrapped in a chooser.
        assertEquals(true, call("links.share", Map.of("text", "https://welbelix.example/invite", "title", "Share")).get("shared"));
        Intent chooser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("https://welbelix.example/invite", send.getStringExtra(Intent.EXTRA_TEXT));
        // Text of spaces only and text of 2001 characters are both refused, and no chooser is
        // started for either.
        assertEquals(false, call("links.share", Map.of("text", "   ")).get("shared"));
        assertEquals(false, call("links.share", Map.of("text", "x".repeat(2001))).get("shared"));
        assertNull(shadow.getNextStartedActivity());
    }

    @Test
    public void unknownMethodIsNotImplemented() {
        // A method the channel does not know gets the notImplemented reply, not an error.
        assertEquals("notImplemented", host.call(CHANNEL, "links.nope", null).kind);
    }
}
