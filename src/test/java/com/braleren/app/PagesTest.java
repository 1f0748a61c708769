/*
 * Checks the launch path and the two bundled HTML pages against the bridge. The launcher must open
 * the setup page with VOSAndroid registered, and every VOSAndroid call written in setup.html and
 * offline.html must name a bridge method with the same argument count. The setup page's run of
 * startInfo, connect, failure and retry must also work end to end.
 */
package com.braleren.app;

import static org.junit.Assert.*;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;

/** The start through the launcher, and the two bundled pages (jobs 1, 2, 3 and 6). */
public class PagesTest extends AppTest {

    @Test
    public void launcherStartsSetupPageWithBridge() {
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        assertEquals(SETUP, web.getUrl());
        assertNotNull(bridge);
    }

    /** Every VOSAndroid call in the bundled pages exists on the bridge with that argument count. */
    @Test
    public void pagesCallOnlyBridgeMethods() throws Exception {
        String setup = asset("setup.html");
        for (String c : new String[] {"startInfo()", "connectLogin(", "saveServer(", "bioQuickLogin()"})
            assertTrue(c, setup.contains("VOSAndroid." + c));
        assertTrue(setup.contains("window.startBioDone"));
        assertTrue(asset("offline.html").contains("VOSAndroid.retry()"));
        // Captures the method name and the text up to the first closing parenthesis; arguments are
        // counted by commas, so () counts 0 and (url) counts 1, and a comma inside a string
        // argument counts as a separator too.
        Matcher m = Pattern.compile("VOSAndroid\\.(\\w+)\\(([^)]*)\\)").matcher(setup + asset("offline.html"));
        while (m.find()) {
            int n = m.group(2).isEmpty() ? 0 : m.group(2).split(",").length;
            boolean found = false;
            // Any public method with that name and count will do; unlike call, this does not check
            // the @JavascriptInterface annotation.
            for (java.lang.reflect.Method bm : bridge.getClass().getMethods())
                found |= bm.getName().equals(m.group(1)) && bm.getParameterCount() == n;
            assertTrue(m.group(), found);
        }
    }

    /** The page's run: startInfo, then connect; the server is stored, fails, and retry reloads it. */
    @Test
    public void setupConnectOfflineRetry() throws Exception {
        JSONObject info = new JSONObject((String) call("startInfo"));
        assertEquals("", info.getString("server"));
        // The /x path is dropped and APP is both stored and loaded.
        call("connectLogin", "http://vos.test:8080/x", "ann", "pw", false);
        assertEquals(APP, web.getUrl());
        info = new JSONObject((String) call("startInfo"));
        assertEquals(APP, info.getString("server"));
        assertEquals("ann", info.getString("user"));

        // After a main-frame failure on the server, retry reloads the stored server URL rather
        // than setup.
        failed(APP, true);
        assertEquals(OFFLINE, web.getUrl());
        call("retry");
        assertEquals(APP, web.getUrl());
    }

    private String asset(String name) throws Exception {
        try (InputStream in = activity.getAssets().open(name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
