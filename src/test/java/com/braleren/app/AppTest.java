/*
 * Launches MainActivity through the package's launcher intent, takes the WebView that is the first
 * child of its content view, runs the first page load's client callbacks and fetches the object
 * registered as VOSAndroid. Tests then act as the page and the system would: call invokes bridge
 * methods by reflection, started and failed replay the WebViewClient's start and error callbacks,
 * and js reads the last script the app evaluated. call and started drain the main looper so work
 * the app posted has run before a test asserts.
 */
package com.braleren.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/** Starts MainActivity from the manifest's launcher entry and calls its bridge as a page would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final String SETUP = "file:///android_asset/setup.html";
    static final String OFFLINE = "file:///android_asset/offline.html";
    static final String APP = "http://vos.test:8080/vos8/app/";

    Intent launch;
    MainActivity activity;
    WebView web;
    ShadowWebView shadow;
    Object bridge;

    @Before
    public void start() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        launch = c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());
        activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        shadow = shadowOf(web);
        // Runs the client's page callbacks for the page onCreate loaded, as a real WebView would
        // once that load finished.
        shadow.performSuccessfulPageLoadClientCallbacks();
        bridge = shadow.getJavascriptInterface("VOSAndroid");
        // Replays page start for the current URL and drains the looper before the first bridge
        // call; this is skipped when no VOSAndroid object was registered.
        if (bridge != null) started(web.getUrl());
    }

    /** The WebView's page-start callback for the page onCreate loaded. */
    void started(String url) {
        shadow.getWebViewClient().onPageStarted(web, url, null);
        idle();
    }

    void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    Object call(String name, Object... args) throws Exception {
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length
                    && m.isAnnotationPresent(JavascriptInterface.class)) {
                m.setAccessible(true);
                Object r = m.invoke(bridge, args);
                idle();
                return r;
            }
        }
        throw new AssertionError("no bridge method " + name + "/" + args.length);
    }

    /**
     * The proxy answers only getUrl and isForMainFrame; every other method returns null, which
     * throws a NullPointerException for any other method with a primitive return type.
     */
    WebResourceRequest request(String url, boolean mainFrame) {
        return (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {WebResourceRequest.class},
                (o, m, a) -> m.getName().equals("getUrl") ? Uri.parse(url)
                        : m.getName().equals("isForMainFrame") ? (Object) mainFrame : null);
    }

    /** The WebView's error callback for a request that could not load. */
    void failed(String url, boolean mainFrame) {
        // Reports a refused connection (ERROR_CONNECT) for the request; unlike call and started,
        // this does not drain the looper.
        shadow.getWebViewClient().onReceivedError(web, request(url, mainFrame), new WebResourceError() {
            @Override public int getErrorCode() { return WebViewClient.ERROR_CONNECT; }
            @Override public CharSequence getDescription() { return "net::ERR_CONNECTION_REFUSED"; }
        });
    }

    /**
     * Only the most recent script is kept, so a test must read it right after the step that
     * produced it.
     */
    String js() { return shadow.getLastEvaluatedJavascript(); }
}
