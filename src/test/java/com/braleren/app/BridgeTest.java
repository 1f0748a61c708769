/*
 * Tests the bridge and the WebView client apart from biometrics: the start info handed to the
 * setup page, saving and normalising the server address, the one-time pending login, which
 * navigations stay in the WebView, the offline page, back handling, and clipboard, version and
 * user agent. Each test begins on the setup page, as AppTest leaves it. connect logs ann in
 * through connectLogin, which stores the server and user and moves to the app page. Preferences
 * are read directly from the braleren SharedPreferences to check what the app persisted.
 */
package com.braleren.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1 to 7 and 12: setup, server, pending login, navigation filter, offline, back, misc. */
public class BridgeTest extends AppTest {

    /**
     * Gives null for a key that was never written, which the refused-address checks rely on.
     */
    private String pref(String key) {
        return activity.getSharedPreferences("braleren", Context.MODE_PRIVATE).getString(key, null);
    }

    private void connect() throws Exception {
        call("connectLogin", "http://vos.test:8080/login", "ann", "pw", true);
    }

    @Test
    public void startInfoReportsErrorAndAutoOnce() throws Exception {
        // auto is true only for the first startInfo after launch; the second call already reports
        // false.
        JSONObject first = new JSONObject((String) call("startInfo"));
        assertTrue(first.getBoolean("auto"));
        assertFalse(new JSONObject((String) call("startInfo")).getBoolean("auto"));

        connect();
        started(APP);
        // showStart returns to the setup page and leaves its message for exactly one startInfo;
        // the next read has an empty error.
        call("showStart", "Session expired");
        assertEquals(SETUP, web.getUrl());
        JSONObject info = new JSONObject((String) call("startInfo"));
        assertEquals("Session expired", info.getString("error"));
        assertEquals("", new JSONObject((String) call("startInfo")).getString("error"));
    }

    @Test
    public void saveServerNormalisesAndRefusesBadAddresses() throws Exception {
        // Empty, non-http, scheme-less and null addresses store nothing; each address is the
        // assertion's message, so a failure shows which one was accepted.
        for (String bad : new String[] {"", "ftp://vos.test/", "vos.test:8080", null}) {
            call("saveServer", bad);
            assertNull(bad, pref("server_url"));
        }
        call("saveServer", "https://vos.test:8443/some/page?x=1");
        assertEquals("https://vos.test:8443/vos8/app/", pref("server_url"));
        assertEquals("https://vos.test:8443/vos8/app/", web.getUrl());
        assertEquals("https://vos.test:8443/vos8/app/", call("getServer"));

        started(web.getUrl());   // off the setup page the server can't be changed
        call("saveServer", "http://evil.test/");
        assertEquals("https://vos.test:8443/vos8/app/", pref("server_url"));
        // changeServer is still allowed from the app page and goes back to setup.
        call("changeServer");
        assertEquals(SETUP, web.getUrl());
    }

    @Test
    public void pendingLoginIsHandedOnceOnlyToTheAppPage() throws Exception {
        connect();
        assertEquals(APP, pref("server_url"));
        assertEquals("ann", pref("last_user"));
        // The pending login goes only to a page under the stored server URL: another host with the
        // same path gets an empty string, while APP + login receives it with bio true and finger
        // false.
        started("http://other.test:8080/vos8/app/");
        assertEquals("", call("takePending"));
        started(APP + "login");
        JSONObject p = new JSONObject((String) call("takePending"));
        assertEquals("ann", p.getString("u"));
        assertEquals("pw", p.getString("p"));
        assertTrue(p.getBoolean("bio"));
        assertFalse(p.getBoolean("finger"));
        assertEquals("", call("takePending"));

        // Returning to setup through showStart drops a pending login, so the app page then finds
        // nothing.
        started(SETUP);
        connect();
        call("showStart", "");
        started(APP);
        assertEquals("", call("takePending"));
    }

    /**
     * true means the app took over the URL and the WebView must not load it.
     */
    private boolean navigate(String url, boolean mainFrame) {
        return shadow.getWebViewClient().shouldOverrideUrlLoading(web, request(url, mainFrame));
    }

    private Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void navigationFilter() throws Exception {
        connect();
        started(APP);
        // Main-frame loads under the app path and any subresource stay in the WebView.
        assertFalse(navigate(APP + "#/calls", true));
        assertFalse(navigate("https://cdn.test/lib.js", false));

        // A same-host page outside the app path is refused with a toast and is not handed to
        // another app.
        assertTrue(navigate("http://vos.test:8080/admin/", true));
        assertNotNull(ShadowToast.getLatestToast());
        assertNull(nextStarted());
        started("http://vos.test:8080/admin/");   // a same-host page that started anyway
        // Even if such a page starts, the start callback sends the WebView back to APP.
        assertEquals(APP, web.getUrl());

        // Main-frame links to other hosts leave as an ACTION_VIEW intent for the system to open.
        assertTrue(navigate("https://help.test/doc", true));
        Intent out = nextStarted();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("https://help.test/doc", out.getDataString());

        call("openLink", "https://help.test/a");
        assertEquals("https://help.test/a", nextStarted().getDataString());
        // A javascript: URL passed to openLink starts nothing.
        call("openLink", "javascript:alert(1)");
        assertNull(nextStarted());
        // Downloads are handed out as a view intent for the file URL.
        shadow.getDownloadListener().onDownloadStart("http://vos.test:8080/f.csv", "", "", "text/csv", 3);
        assertEquals("http://vos.test:8080/f.csv", nextStarted().getDataString());

        // With activity checking on, an intent that nothing resolves cannot start, and the app
        // answers with a toast instead.
        shadowOf(activity.getApplication()).checkActivities(true);
        ShadowToast.reset();
        call("openLink", "https://help.test/b");
        assertEquals("No app to open this link", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void offlineOnlyForMainFrameAndRetryWithoutServer() throws Exception {
        // A failed image, which is not the main frame, leaves the setup page in place; only a
        // main-frame failure switches to the offline page.
        failed("http://vos.test:8080/img.png", false);
        assertEquals(SETUP, web.getUrl());
        failed(SETUP, true);
        assertEquals(OFFLINE, web.getUrl());
        // With no server saved, retry goes back to setup.
        call("retry");
        assertEquals(SETUP, web.getUrl());
    }

    @Test
    public void backGoesThroughHistoryThenExitsOnSecondPress() throws Exception {
        connect();
        // Two history entries let the first back press go back inside the WebView instead of
        // leaving.
        shadow.pushEntryToHistory(APP);
        shadow.pushEntryToHistory(APP + "calls");
        activity.onBackPressed();
        assertEquals(APP, web.getUrl());
        assertFalse(activity.isFinishing());

        // On the setup page, back needs two presses: the first only shows a toast and the second
        // finishes the activity.
        call("showStart", "");
        activity.onBackPressed();
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void copyVersionAndUserAgent() throws Exception {
        // copy returns Boolean true and puts the text in as the clip's first item.
        assertEquals(true, call("copy", "4711"));
        ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("4711", cm.getPrimaryClip().getItemAt(0).getText().toString());
        android.content.pm.PackageInfo pi = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
        assertEquals(pi.versionName, call("version"));
        assertEquals(pi.versionCode, call("versionCode"));
        // The app appends its own token to the WebView's user agent string.
        assertTrue(web.getSettings().getUserAgentString().endsWith(" BraleRenAndroid/2.9"));
    }
}
