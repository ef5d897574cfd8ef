/*
 * Serves links.* calls from a method-name switch. handleCall reads arguments from the map, starts
 * an activity through the given Activity, and answers with a small result map, or null for a
 * method it does not know. links.openBrowser and links.open build browser package lists from
 * PackageManager queries. addBrowserPackage filters those names and drops repeats into an
 * insertion-ordered set. links.initial reads and clears the pending link in the static
 * sharedState, so a pending value is returned once and later calls get null until d is set again.
 */
package app.links;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;

import d4.c_2;

import e4.l_2;
import e4.x_2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import v4.g_2;

import w0.e_2;
import kotlin.collections.CollectionsKt;

/** Обработка вызовов links.*: открытие ссылок, отправка текста и начальная ссылка. */
public abstract class LinkBridge {

    /** Holds the pending initial link (d) and the last handed-out one (e). */
    public static final e_2 sharedState = new e_2();

    /**
     * Every branch accepts a null args map and treats each argument as absent; an argument that is
     * present but not a String is handled the same way.
     */
    public static Map handleCall(String method, Map args, Activity activity) {
        switch (method) {

            case "links.openBrowser": {
                Object urlAny = args != null ? args.get("url") : null;
                String urlStr = (urlAny instanceof String) ? (String) urlAny : null;
                Uri u = null;
                if (urlStr != null) {
                    try { u = Uri.parse(urlStr); } catch (Throwable t) { u = null; }
                }

                boolean good = u != null
                        && "https".equals((u.getScheme() == null) ? null : u.getScheme().toLowerCase(Locale.ROOT))
                        && u.getHost() != null
                        && u.getHost().length() > 0;

                // Only https links with a host are opened.
                if (!good) {
                    return x_2.Z(new c_2[] { new c_2("opened", Boolean.FALSE), new c_2("reason", "bad_url") });
                }

                PackageManager pm = activity.getPackageManager();
                // The probe intent uses a fixed https address rather than the caller's URL, so the
                // browser lists depend only on which apps handle web links, not on the target
                // site.
                Intent browsable = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/"))
                        .addCategory(Intent.CATEGORY_BROWSABLE);

                // Packages that offer a Custom Tabs service.
                List<String> tabCandidates;
                // A failing package query falls back to an empty list instead of aborting the call.
                try {
                    Intent svcI = new Intent("android.support.customtabs.action.CustomTabsService");
                    tabCandidates = new ArrayList<String>();
                    for (ResolveInfo ri : pm.queryIntentServices(svcI, 0)) {
                        String pn = (ri.serviceInfo != null) ? ri.serviceInfo.packageName : null;
                        if (pn != null) { tabCandidates.add(pn); }
                    }
                } catch (Throwable t) { tabCandidates = CollectionsKt.emptyList(); }

                String defaultViewPkg = null;
                try {
                    // MATCH_DEFAULT_ONLY keeps only activities in the default category. When no
                    // default browser is set, the resolve result may be the platform chooser,
                    // whose package "android" addBrowserPackage later drops.
                    ResolveInfo ri = pm.resolveActivity(browsable, PackageManager.MATCH_DEFAULT_ONLY);
                    if (ri != null && ri.activityInfo != null) { defaultViewPkg = ri.activityInfo.packageName; }
                } catch (Throwable t) { defaultViewPkg = null; }

                List<String> viewCandidates;
                try {
                    List<ResolveInfo> rs = pm.queryIntentActivities(browsable, PackageManager.MATCH_DEFAULT_ONLY);
                    viewCandidates = new ArrayList<String>();
                    for (ResolveInfo ri : rs) {
                        String pn = (ri.activityInfo != null) ? ri.activityInfo.packageName : null;
                        if (pn != null) { viewCandidates.add(pn); }
                    }
                } catch (Throwable t) { viewCandidates = CollectionsKt.emptyList(); }

                // Ordered candidates: the default browser if it supports Custom Tabs, the other
                // Custom Tabs browsers, the default browser, then every other browser.
                String own = activity.getPackageName();
                // A repeated name keeps its first position. With default D, Custom Tabs list [T,
                // D] and view list [D, V], the result is D, T, V; with Custom Tabs list [T]
                // instead, it is T, D, V.
                LinkedHashSet<String> ordered = new LinkedHashSet<String>();
                if (defaultViewPkg != null && tabCandidates.contains(defaultViewPkg)) {
                    addBrowserPackage(own, ordered, defaultViewPkg);
                }
                for (String p : tabCandidates) { addBrowserPackage(own, ordered, p); }
                // defaultViewPkg may still be null here; addBrowserPackage turns null into an
                // empty name and skips it.
                addBrowserPackage(own, ordered, defaultViewPkg);
                for (String p : viewCandidates) { addBrowserPackage(own, ordered, p); }

                List<String> candidates = l_2.W(ordered);
                // An empty list means no query found a package or every one was filtered out; the
                // caller then gets reason no_browser.
                if (candidates.isEmpty()) {
                    return x_2.Z(new c_2[] { new c_2("opened", Boolean.FALSE), new c_2("reason", "no_browser") });
                }

                // Candidates are tried in order and the first successful start returns
                // opened=true. Only ActivityNotFoundException and SecurityException move on to the
                // next package; any other exception leaves handleCall.
                for (String pkg : candidates) {
                    // Each attempt pins the caller's URL to one package, so a failure cannot fall
                    // through to an app outside the ordered list.
                    Intent view = new Intent(Intent.ACTION_VIEW, u)
                            .addCategory(Intent.CATEGORY_BROWSABLE)
                            .setPackage(pkg);
                    try { activity.startActivity(view); return Collections.singletonMap("opened", Boolean.TRUE); }
                    catch (ActivityNotFoundException | SecurityException e) { /* try the next candidate */ }
                }
                // Reached only when every candidate threw one of the caught exceptions.
                return x_2.Z(new c_2[] { new c_2("opened", Boolean.FALSE), new c_2("reason", "start_failed") });
            }

            case "links.open": {
                Object urlAny = args != null ? args.get("url") : null;
                String urlStr = (urlAny instanceof String) ? (String) urlAny : null;
                boolean opened = false;
                // A null, non-String or empty url yields opened=false without starting anything.
                // The same holds for a URL without a scheme or with a scheme other than http,
                // https or mailto.
                if (urlStr != null && urlStr.length() != 0) {
                    Uri u;
                    try {
                        u = Uri.parse(urlStr);
                    } catch (Throwable t) {
                        u = null;
                    }
                    if (u != null) {
                        String scheme = u.getScheme();
                        String sl = (scheme == null) ? null : scheme.toLowerCase(Locale.ROOT);
                        if (sl != null) {
                            switch (sl) {
                                case "https":
                                case "http": {
                                    // Prefer a Custom Tabs browser, the default one if it has Custom Tabs.
                                    String tabPkg;
                                    try {
                                        PackageManager pm = activity.getPackageManager();
                                        Intent svcQuery = new Intent("android.support.customtabs.action.CustomTabsService");
                                        ArrayList<String> tabCapable = new ArrayList<String>();
                                        for (ResolveInfo ri : pm.queryIntentServices(svcQuery, 0)) {
                                            String pn = (ri.serviceInfo != null) ? ri.serviceInfo.packageName : null;
                                            if (pn != null) { tabCapable.add(pn); }
                                        }
                                        if (!tabCapable.isEmpty()) {
                                            // Unlike openBrowser, this resolve uses flag 0 and a
                                            // different probe address. If the resolved package is
                                            // not in tabCapable, l_2.O picks from tabCapable
                                            // instead.
                                            ResolveInfo resolved = pm.resolveActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://site.example")), 0);
                                            String
                                                    resolvedPkg = (resolved != null && resolved.activityInfo != null) ? resolved.activityInfo.packageName : null;
                                            tabPkg = (resolvedPkg != null && tabCapable.contains(resolvedPkg)) ? resolvedPkg : (String) l_2.O(tabCapable);
                                        } else {
                                            tabPkg = null;
                                        }
                                    } catch (Throwable t) {
                                        tabPkg = null;
                                    }
                                    if (tabPkg != null) {
                                        Intent iT = new Intent(Intent.ACTION_VIEW, u);
                                        iT.setPackage(tabPkg);
                                        Bundle extras = new Bundle();
                                        // The session extra, even with a null binder, marks the
                                        // intent as a Custom Tabs launch for the browser;
                                        // TITLE_VISIBILITY 1 asks the browser to show the page
                                        // title.
                                        extras.putBinder("android.support.customtabs.extra.SESSION", null);
                                        iT.putExtras(extras);
                                        iT.putExtra("android.support.customtabs.extra.TITLE_VISIBILITY", 1);
                                        try { activity.startActivity(iT); opened = true; } catch (ActivityNotFoundException | SecurityException e) { /* fall back to a plain VIEW */ }
                                    }
                                    // Runs when no Custom Tabs package was found or starting it
                                    // failed; without setPackage the system picks the handler.
                                    if (!opened) {
                                        Intent iH = new Intent(Intent.ACTION_VIEW, u);
                                        try { activity.startActivity(iH); opened = true; } catch (ActivityNotFoundException | SecurityException e) { /* opened = false */ }
                                    }
                                    break;
                                }
                                case "mailto": {
                                    // ACTION_SENDTO with the mailto URI lets a mail app take the
                                    // address from the URI.
                                    Intent iM = new Intent(Intent.ACTION_SENDTO, u);
                                    try { activity.startActivity(iM); opened = true; } catch (ActivityNotFoundException | SecurityException e) { /* opened = false */ }
                                    break;
                                }
                            }
                        }
                    }
                }
                return Collections.singletonMap("opened", opened);
            }

            case "links.share": {
                Object textAny = args != null ? args.get("text") : null;
                String text = (textAny instanceof String) ? (String) textAny : null;
                Object titleAny = args != null ? args.get("title") : null;
                String title = (titleAny instanceof String) ? (String) titleAny : null;
                boolean shared = false;
                // The text must be non-null, pass the g_2.G check and be at most 2000 characters;
                // otherwise nothing is started and shared stays false.
                if (text != null && !g_2.G(text) && text.length() <= 2000) {
                    Intent send = new Intent(Intent.ACTION_SEND);
                    send.setType("text/plain");
                    send.putExtra(Intent.EXTRA_TEXT, text);
                    // The title is used only when it passes the same g_2.G check; otherwise the
                    // chooser gets null as its title.
                    Intent chooser = Intent.createChooser(send, (title != null && !g_2.G(title)) ? title : null);
                    try { activity.startActivity(chooser); shared = true; } catch (ActivityNotFoundException | SecurityException e) { /* shared = false */ }
                }
                return Collections.singletonMap("shared", shared);
            }

            case "links.initial": {
                // Hands out the pending initial link once and remembers it as the last one.
                e_2 s = LinkBridge.sharedState;
                // The cast expects d to hold a String or null. After this call d is null, so a
                // second call returns null. e is overwritten only when a link was actually handed
                // out, so the previous last link is kept otherwise.
                String url = (String) s.d;
                s.d = null;
                if (url != null) { s.e = url; }
                return Collections.singletonMap("url", url);
            }

            default:
                return null;
        }
    }

    /** Adds the trimmed package name unless it is empty, this app or "android". */
    public static final void addBrowserPackage(String own, LinkedHashSet<String> ordered, String pkg) {
        // Names are compared after the g_2.P conversion, so the own-package and "android" filters
        // apply to the converted text. LinkedHashSet.add ignores a name already present, which
        // keeps its earlier position.
        String p = (pkg != null) ? g_2.P(pkg).toString() : null;
        String pn = (p != null) ? p : "";
        if (pn.length() == 0) { return; }
        if (pn.equals(own)) { return; }
        if (pn.equals("android")) { return; }
        ordered.add(pn);
    }
}
