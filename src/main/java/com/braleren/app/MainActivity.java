/*
 * Runs a server's web app inside one full-screen WebView and lets its pages reach native features
 * through a JavaScript bridge. Every fresh start shows the bundled setup page. Its bridge calls
 * save the server, keep login details pending in memory and load the app path, where the login
 * page collects them once through takePending. Navigation is filtered: only the app path on the
 * saved host and local pages stay inside; other pages on that host are turned back, and other
 * hosts go to outside apps. Speech recognition, text-to-speech and Bio quick login report back by
 * evaluating JavaScript callbacks on the page. The state they share is serverUrl, curPage and the
 * pending fields, which are read from bridge threads and written on the UI thread.
 */
package com.braleren.app;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * VOS Manager Android shell.
 *
 * The UI is the server's own app (vos8/app/), loaded in a WebView.
 * This class adds:
 *  - a setup screen (first run / change server),
 *  - back button through the app history, offline retry page,
 *  - a JS Bridge (window.VOSAndroid) for the page,
 *  - fingerprint / screen-lock quick login (Bio),
 *  - speech recognition and text-to-speech for the page.
 */
public class MainActivity extends Activity {

    /**
     * APP_VERSION is appended to the user agent and returned by version(), and APP_CODE by
     * versionCode(). APP_PATH is the path that toAppUrl puts on every server address.
     */
    static final String APP_VERSION = "2.9";
    static final int    APP_CODE    = 11;
    static final String APP_PATH    = "/vos8/app/";

    private static final String PREFS         = "braleren";
    private static final String KEY_URL       = "server_url";
    private static final String KEY_USER      = "last_user";
    /**
     * Both pages are matched by prefix in onBackPressed and onSetupPage, so these strings must
     * equal the URLs actually loaded.
     */
    private static final String OFFLINE_PAGE  = "file:///android_asset/offline.html";
    private static final String SETUP_PAGE    = "file:///android_asset/setup.html";

    private WebView web;
    private SharedPreferences prefs;
    private Bio bio;
    /**
     * Filled by connectLogin or bioQuickLogin, emptied by the one successful takePending read or
     * by showStart.
     */
    private String pendUser, pendPass;                     // set by setup page, consumed by the login page
    private boolean pendBio, pendFromFinger;
    /**
     * Set by showStart and reported once by startInfo, which then resets it to empty.
     */
    private String startError = "";
    /**
     * Time of the last back press that only showed the exit toast; a second press within 2000 ms
     * leaves the app.
     */
    private long lastBack = 0;
    private boolean  autoFinger = true;     // offer the fingerprint login automatically only on the first start screen
    private boolean  freshHistory = false;  // set by saveAndOpen; the next finished page clears the history behind it
    /**
     * Written in onPageStarted on the UI thread and read by bridge methods, which run on a WebView
     * background thread, hence volatile.
     */
    private volatile String curPage = "";   // page currently shown in the web view

    // In-place speech recognizer (no system popup).
    private SpeechRecognizer sr;
    /**
     * True from startListening until onResults, onError or a cancel; it decides whether a running
     * session must be cancelled before a restart and whether stopListen has anything to report.
     */
    private boolean srBusy = false;
    /**
     * The codes tell apart the dialog result in onActivityResult and the microphone grant in
     * onRequestPermissionsResult.
     */
    private static final int REQ_VOICE = 7301, REQ_MIC = 7302;
    private String micPendLang;            // language waiting for the RECORD_AUDIO grant
    private TextToSpeech tts;              // system text-to-speech for speak()
    /**
     * Set by the engine's init callback; while it is false and tts exists, speak drops new text.
     */
    private boolean ttsReady = false;
    /**
     * Only the text that triggered engine creation is kept here; it is spoken by the init callback
     * once the engine is ready.
     */
    private String ttsPendText, ttsPendLang;

    /**
     * Builds the whole screen: colours, preferences, Bio, the WebView with its settings, bridge
     * and clients. It then either restores the saved history or starts at the setup page.
     */
    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        Window w = getWindow();   // status bar area takes the app bar colour
        w.setStatusBarColor(Color.parseColor("#0F4FA8"));
        w.setNavigationBarColor(Color.parseColor("#0F4FA8"));

        prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        String saved = prefs.getString(KEY_URL, null);
        // toAppUrl returns null for a missing preference, so on first run serverUrl stays null,
        // and sameServer then rejects every page.
        serverUrl = toAppUrl(saved);   // always the app path on the saved host
        bio = new Bio(this, prefs);

        web = new WebView(this);
        // shown before the first page paints
        web.setBackgroundColor(Color.parseColor("#1662BF"));
        web.setOverScrollMode(View.OVER_SCROLL_NEVER);
        setContentView(web);

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        s.setSupportZoom(false);
        s.setTextZoom(100);                    // ignore the phone's font-size preference
        s.setBuiltInZoomControls(false);
        s.setMediaPlaybackRequiresUserGesture(true);
        s.setAllowFileAccess(true);
        // The suffix is added to the stock agent string, e.g. " BraleRenAndroid/2.9" with the
        // current APP_VERSION.
        s.setUserAgentString(s.getUserAgentString() + " BraleRenAndroid/" + APP_VERSION);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, true);

        // The bridge is exposed to every page loaded, including the local setup and offline pages.
        // Methods that matter check the current page themselves through onSetupPage, onOwnServer
        // or takePending's checks.
        web.addJavascriptInterface(new Bridge(), "VOSAndroid");
        web.setWebChromeClient(new WebChromeClient());
        web.setWebViewClient(new AppClient());
        // Downloads are never saved here; the link is handed to another app, or a toast says none
        // can open it.
        web.setDownloadListener((url, ua, cd, mime, len) -> openExternal(url));

        // After recreation the saved back/forward list is restored. Otherwise the setup page
        // always comes first, even with a saved server, and reads startInfo to decide what to
        // show.
        if (state != null) {
            web.restoreState(state);
        } else {
            web.loadUrl(SETUP_PAGE);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        web.saveState(state);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // cancel so recognition never keeps running in the background
        stopListen(true);
        // persist cookies so a login survives the app being closed
        CookieManager.getInstance().flush();
    }

    /**
     * Always the app URL from toAppUrl, or null before any server is saved; sameServer compares
     * every page against its host and port.
     */
    private String serverUrl;

    /** Deliver the result of an async Bio operation back to the page. */
    private void bioReply(String cbId, boolean ok, String resultJson, String error, boolean cancelled) {
        try {
            JSONObject r = new JSONObject();
            r.put("ok", ok); r.put("error", error == null ? "" : error); r.put("cancelled", cancelled);
            if (ok && resultJson != null && !resultJson.isEmpty()) {
                String u = web.getUrl(); // credentials go only to our own app page
                // If the current page is not the app on the configured server, the method returns
                // without any callback, so the page's vosBioDone never fires for that request.
                if (u == null || !sameServer(Uri.parse(u)) || !isOurPage(Uri.parse(u))) return;
                // optString yields an empty string for a missing key, so a payload without u or p
                // still replies with both fields.
                JSONObject login = new JSONObject(resultJson); r.put("u", login.optString("u")); r.put("p", login.optString("p"));
            }
            // quote turns cbId into a JS string literal, and the JSONObject's text is itself a
            // valid JS object literal.
            final String js = "window.vosBioDone&&window.vosBioDone(" + JSONObject.quote(cbId) + "," + r + ")";
            web.evaluateJavascript(js, null);
        } catch (Exception ignored) {}
    }

    @Override
    public void onBackPressed() {
        String page = web.getUrl();
        boolean onSetup = page != null && page.startsWith(SETUP_PAGE);
        if (onSetup || !web.canGoBack()) {
            long now = System.currentTimeMillis();
            if (now - lastBack < 2000) { super.onBackPressed(); return; }
            lastBack = now;
            Toast.makeText(this, "Press back again to exit", Toast.LENGTH_SHORT).show();
            return;
        }
        web.goBack();
    }

    /** Turns any server address into the app path on that host (scheme, host and port kept). */
    static String toAppUrl(String url) {
        if (url == null || url.isEmpty()) return url;
        Uri u = Uri.parse(url);
        if (u.getScheme() == null || u.getHost() == null) return url;
        String port = u.getPort() > 0 ? ":" + u.getPort() : "";
        return u.getScheme() + "://" + u.getHost() + port + APP_PATH;
    }

    // --- Bridge the page calls (window.VOSAndroid) --------------------------

    private class Bridge {
        @JavascriptInterface
        public void saveServer(String raw) {
            // Only the bundled setup page may set the server, and only to an http or https
            // address.
            if (!onSetupPage()) return;
            if (raw == null || !(raw.startsWith("http://") || raw.startsWith("https://"))) return;
            saveAndOpen(toAppUrl(raw));
        }

        /** @return JSON for the page: {server,user,bio,bioUser,bioServer,error,auto} */
        @JavascriptInterface
        public String startInfo() {
            try {
                // Bio's own stored server is used for bio status and bioServer, which can differ
                // from serverUrl.
                String server = bio.server();
                JSONObject j = new JSONObject();
                j.put("server", serverUrl == null ? "" : serverUrl);
                j.put("user", prefs.getString(KEY_USER, ""));
                j.put("bio", bio.status(server));
                j.put("bioUser", bio.user());
                j.put("bioServer", server);
                j.put("error", startError);
                j.put("auto", autoFinger && startError.isEmpty());
                startError = ""; autoFinger = false;
                return j.toString();
            } catch (Exception e) { return "{}"; }
        }

        /** Save the server and open its app page with a fresh history. */
        private void saveAndOpen(String u) {
            prefs.edit().putString(KEY_URL, u).apply();
            serverUrl = u;
            runOnUiThread(() -> { freshHistory = true; web.loadUrl(u); });
        }

        @JavascriptInterface
        public void connectLogin(String raw, String username, String password, boolean wantBiometric) {
            if (!onSetupPage()) return;
            if (raw == null || !(raw.startsWith("http://") || raw.startsWith("https://"))) return;
            prefs.edit().putString(KEY_USER, username == null ? "" : username).apply();
            pendUser = username; pendPass = password; pendBio = wantBiometric; pendFromFinger = false;
            saveAndOpen(toAppUrl(raw));
        }

        @JavascriptInterface
        public void bioQuickLogin() { runOnUiThread(() -> {
            final String server = bio.server();
            bio.unlock(server, (ok, payload, error, cancelled) -> {
                boolean sent = false;
                if (ok) try {
                    JSONObject login = new JSONObject(payload); pendUser=login.optString("u");
                    pendPass=login.optString("p"); pendBio=false; pendFromFinger=true;
                    // Opening Bio's server, not serverUrl, makes the configured server the one the
                    // stored login belongs to.
                    saveAndOpen(server); sent=true;
                } catch(Exception e){ error="Fingerprint login could not be read"; }
                if(!sent){
                    try{
                        JSONObject r=new JSONObject(); r.put("error", error == null ? "" : error);
                        r.put("cancelled", cancelled); r.put("reset", !bio.isOn(server));
                        web.evaluateJavascript("window.startBioDone&&window.startBioDone("+r+")", null);
                    }catch(Exception e){}
                }
            });
        }); }

        /** Called by the page on load. Pending credentials are handed out only while the
         *  web view shows the configured server's app page, and only once. */
        @JavascriptInterface
        public String takePending() {
            String u = pendUser, p = pendPass;
            if (u == null || p == null) return "";
            Uri page = Uri.parse(curPage);
            if (!sameServer(page) || !isOurPage(page) || isLocal(page)) return "";
            try {
                JSONObject login = new JSONObject(); login.put("u", pendUser);
                login.put("p", pendPass); login.put("bio", pendBio);
                login.put("finger", pendFromFinger); return login.toString();
            } catch (Exception e) { return ""; }
            finally { pendUser = null; pendPass = null; pendBio = false; pendFromFinger = false; }  // cleared after one read
        }

        /** Back to the setup page, showing the given error there. */
        @JavascriptInterface
        public void showStart(String error) {
            // Pending credentials are dropped, so an abandoned login cannot be handed to a later
            // page.
            pendUser = null; pendPass = null;
            startError = error == null ? "" : error;
            runOnUiThread(() -> { web.loadUrl(SETUP_PAGE); web.clearHistory(); });
        }

        @JavascriptInterface public String getServer() { return serverUrl == null ? "" : serverUrl; }

        @JavascriptInterface
        public void changeServer() {
            // History is kept here, unlike showStart, so back can return to the app.
            runOnUiThread(() -> web.loadUrl(SETUP_PAGE));
        }

        @JavascriptInterface
        public void retry() {
            runOnUiThread(() -> {
                // Called from the offline page: reload the saved app, or go to setup when no
                // server is saved.
                if (serverUrl != null && !serverUrl.isEmpty()) web.loadUrl(serverUrl);
                else web.loadUrl(SETUP_PAGE);
            });
        }

        /** Put the given text on the clipboard. */
        @JavascriptInterface
        public boolean copy(String text) {
            try {
                ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE))
                    .setPrimaryClip(ClipData.newPlainText("VOS Manager", text));
                return true;
            } catch (Exception e) { return false; }
        }

        @JavascriptInterface public String version() { return APP_VERSION; }

        /** Cheap probe (no recognizer created): does this device have speech
         *  recognition at all. */
        @JavascriptInterface
        public boolean canListen() {
            try {
                return !getPackageManager().queryIntentActivities(
                    new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0).isEmpty();
            } catch (Exception e) { return false; }
        }

        /** Start speech recognition; results and progress are sent to the page. */
        @JavascriptInterface
        public void listen(final String language, final String prompt) {
            runOnUiThread(() -> {
                // Off the app page the call is ignored and no VOSVoice callback is sent.
                if (!onOwnServer()) return;
                String lang = (language != null && language.matches("[A-Za-z]{2,3}(-[A-Za-z0-9]{2,8})?"))
                    ? language : "en-US";
                if (!SpeechRecognizer.isRecognitionAvailable(MainActivity.this)) {
                    listenPopup(lang, prompt); return;
                }
                if (!micAllowed()) {
                    micPendLang = lang;
                    requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQ_MIC);
                    return;
                }
                listenDirect(lang);
            });
        }

        @JavascriptInterface
        public void stopListening() { runOnUiThread(() -> stopListen(true)); }

        /** Speak the text with the system text-to-speech; the engine is created on first use
         *  and the first text is spoken once it is ready. */
        @JavascriptInterface
        public void speak(final String text, final String lang) {
            // While the engine starts up, later calls are dropped because tts exists but ttsReady
            // is false. If init fails, ttsReady stays false and every later call is silent until
            // the activity is destroyed.
            runOnUiThread(() -> {
                if (text == null || text.isEmpty()) return;
                if (tts == null) {
                    ttsPendText = text; ttsPendLang = lang;
                    tts = new TextToSpeech(MainActivity.this, status -> {
                        ttsReady = status == TextToSpeech.SUCCESS;
                        if (ttsReady && ttsPendText != null) speakNow(ttsPendText, ttsPendLang);
                        // Cleared whether or not init succeeded, so a failed start never speaks
                        // stale text later.
                        ttsPendText = null;
                    });
                } else if (ttsReady) {
                    speakNow(text, lang);
                }
            });
        }

        @JavascriptInterface
        public void stopSpeaking() {
            runOnUiThread(() -> {
                if (tts != null) { try { tts.stop(); } catch (Exception ignored) {} }
            });
        }

        /** Open an external link outside the app; accepts only HTTP(S). */
        @JavascriptInterface
        public void openLink(String url) {
            // Only the scheme prefix is checked; the link is opened by another app, never in this
            // WebView.
            if (url == null || !(url.startsWith("http://") || url.startsWith("https://"))) return;
            runOnUiThread(() -> openExternal(url));
        }

        /** Fingerprint / screen-lock quick login, partitioned by server URL. */
        @JavascriptInterface public String bioStatus() { return bio.status(serverUrl); }
        @JavascriptInterface public String bioUser() { return bio.isOn(serverUrl) ? bio.user() : ""; }

        @JavascriptInterface
        public void bioEnable(final String u, final String p, final String cb) {
            runOnUiThread(() -> {
                if (!onOwnServer()) { bioReply(cb, false, "", "Not allowed here", false); return; }
                bio.enable(serverUrl, u == null ? "" : u, p == null ? "" : p,
                    (ok, payload, error, cancelled) -> bioReply(cb, ok, "", error, cancelled));
            });
        }

        @JavascriptInterface
        public void bioLogin(final String cb) {
            runOnUiThread(() -> {
                if (!onOwnServer()) { bioReply(cb, false, "", "Not allowed here", false); return; }
                bio.unlock(serverUrl, (ok, payload, error, cancelled) -> bioReply(cb, ok, payload, error, cancelled));
            });
        }

        @JavascriptInterface public void bioOff() { runOnUiThread(() -> bio.off()); }
        /** The server may only be set from the bundled setup page. */
        private boolean onSetupPage() {
            // Uses curPage, which is set as a navigation starts, because this runs on the bridge
            // thread rather than the UI thread.
            String page = curPage;
            return page != null && page.startsWith(SETUP_PAGE);
        }
        /**
         * Called only inside runOnUiThread blocks, where web.getUrl reads the page actually shown.
         */
        private boolean onOwnServer() {
            String u = web.getUrl(); return u != null && sameServer(Uri.parse(u)) && isOurPage(Uri.parse(u));
        }

        @JavascriptInterface public int versionCode() { return APP_CODE; }
    }

    /**
     * These schemes never come from the server's host; isOurPage admits them, and takePending
     * rejects them.
     */
    private boolean isLocal(Uri u) {
        String scheme = u.getScheme();
        return "file".equals(scheme) || "about".equals(scheme)
            || "data".equals(scheme) || "blob".equals(scheme) || "javascript".equals(scheme);
    }

    private boolean sameServer(Uri u) {
        if (serverUrl == null) return false;
        Uri server = Uri.parse(serverUrl);
        return server.getHost() != null && server.getHost().equalsIgnoreCase(u.getHost())
            && server.getPort() == u.getPort();
    }

    /** Pages allowed inside the app: the app itself, and local pages. */
    private boolean isOurPage(Uri u) {
        if (u == null) return false;
        if (isLocal(u)) return true;
        String path = u.getPath() == null ? "/" : u.getPath();
        return sameServer(u) && (path.startsWith(APP_PATH) || path.equals("/vos8/app"));
    }

    /** Decide whether a navigation stays in the WebView (false) or is handled here (true). */
    private boolean handleOutside(Uri u) {
        if (isOurPage(u)) return false;                // load it here
        if (sameServer(u)) {
            // other pages of the same server are not part of this app version
            Toast.makeText(this, "Not in this app version - update the server app "
                + "(vos_app_complete.sh)", Toast.LENGTH_SHORT).show();
            // This keeps the WebView on an allowed page when a stray same-host URL is loaded
            // first, e.g. at startup or after a redirect.
            if (web.getUrl() == null || !isOurPage(Uri.parse(web.getUrl())))
                web.loadUrl(serverUrl);
        } else {
            openExternal(u.toString());
        }
        return true;
    }

    private void openExternal(String url) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            Toast.makeText(this, "No app to open this link", Toast.LENGTH_SHORT).show();
        }
    }

    private class AppClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            if (!request.isForMainFrame()) return false;  // let assets/XHR/iframes load
            return handleOutside(request.getUrl());
        }

        // older Android (< 7) calls only this overload
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // This overload has no frame information, so every URL is treated like a main-frame
            // navigation.
            return handleOutside(Uri.parse(url));
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // curPage follows every page start, redirects included. A same-host page outside the
            // app path that started anyway, e.g. through loadUrl, which skips
            // shouldOverrideUrlLoading, is stopped and replaced by the app root.
            super.onPageStarted(view, url, favicon);
            curPage = url == null ? "" : url;
            Uri u = Uri.parse(url);
            if (!isOurPage(u) && sameServer(u)) { view.stopLoading(); view.loadUrl(serverUrl); }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Only now is the new page in the back/forward list, so clearing keeps it alone there.
            if (freshHistory) { freshHistory = false; view.clearHistory(); }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Only a failed main document replaces the page; failed images, scripts or XHR leave
            // it as is.
            if (request.isForMainFrame()) showOffline();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // only react to errors on the page itself
            if (failingUrl != null && failingUrl.equals(view.getUrl())) showOffline();
        }
    }

    /**
     * Replaces the current page with the bundled offline page; its retry button goes back through
     * the bridge's retry.
     */
    private void showOffline() { web.loadUrl(OFFLINE_PAGE); }

    // --- Android SpeechRecognizer ------------------------------------------

    /** Send a recognizer result (JSON array or null) and an error code back to the page. */
    private void voiceDone(final String jsonResults, final String error) {
        final String js = "window.VOSVoice&&window.VOSVoice.onResult("
            + jsonResults + "," + JSONObject.quote(error) + ")";
        runOnUiThread(() -> web.evaluateJavascript(js, null));
    }

    /** Notify the page of recognizer progress (mic button state). */
    private void voiceHook(final String hook, final String jsArg) {
        final String js = "window.VOSVoice&&window.VOSVoice." + hook + "&&window.VOSVoice."
            + hook + "(" + jsArg + ")";
        runOnUiThread(() -> web.evaluateJavascript(js, null));
    }

    private boolean micAllowed() {
        // Below API 23 the microphone permission is granted at install time, so there is nothing
        // to check.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
            || checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
    }

    /** Fallback: the system recognition dialog. */
    private void listenPopup(String lang, String prompt) {
        // The system dialog does its own capture; its result returns through onActivityResult with
        // REQ_VOICE.
        Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE, lang);
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, lang);
        i.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
        if (prompt != null && !prompt.isEmpty())
            i.putExtra(RecognizerIntent.EXTRA_PROMPT, prompt);
        try { startActivityForResult(i, REQ_VOICE); }
        catch (ActivityNotFoundException e) { voiceDone("null", "no-recognizer"); }
    }

    /** Live recognition in place, no popup: interim words and the finished
     *  transcript are sent to the page. */
    private void listenDirect(String lang) {
        try {
            if (sr == null) {
                sr = SpeechRecognizer.createSpeechRecognizer(MainActivity.this);
                sr.setRecognitionListener(new RecognitionListener() {
                    public void onReadyForSpeech(Bundle b) { voiceHook("onListening", "true"); }
                    public void onBeginningOfSpeech() {}
                    public void onRmsChanged(float rms) {}
                    public void onBufferReceived(byte[] buf) {}
                    public void onEndOfSpeech() { voiceHook("onListening", "false"); }
                    public void onPartialResults(Bundle b) {
                        ArrayList<String> p = b == null ? null
                            : b.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                        // Only the first non-empty partial hypothesis is sent, as a quoted string
                        // for onPartial.
                        if (p != null && !p.isEmpty() && p.get(0) != null && !p.get(0).isEmpty())
                            voiceHook("onPartial", JSONObject.quote(p.get(0)));
                    }
                    public void onEvent(int t, Bundle b) {}
                    public void onResults(Bundle b) {
                        srBusy = false;
                        voiceHook("onListening", "false");
                        ArrayList<String> m = b == null ? null
                            : b.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                        // An empty result is reported as "nothing"; otherwise all alternatives go
                        // to onResult as a JSON array with an empty error.
                        if (m == null || m.isEmpty()) voiceDone("null", "nothing");
                        else voiceDone(new JSONArray(m).toString(), "");
                    }
                    public void onError(int e) {
                        srBusy = false;
                        voiceHook("onListening", "false");
                        String why;
                        // Codes map to the page's short reasons; any code not listed, say n, is
                        // sent as "error-n".
                        switch (e) {
                            case SpeechRecognizer.ERROR_NO_MATCH:
                            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                                why = "nothing"; break;
                            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                                why = "no-permission"; break;
                            case SpeechRecognizer.ERROR_NETWORK:
                            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                            case SpeechRecognizer.ERROR_SERVER:
                                why = "network"; break;
                            case SpeechRecognizer.ERROR_CLIENT:
                                why = "cancelled"; break;
                            default:  why = "error-" + e;
                        }
                        voiceDone("null", why);
                    }
                });
            } else if (srBusy) sr.cancel();
            Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            i.putExtra(RecognizerIntent.EXTRA_LANGUAGE, lang);
            i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, lang);
            i.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
            i.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
            i.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getPackageName());
            // Set before startListening so a stop or a new listen during startup still cancels
            // this session.
            srBusy = true;
            sr.startListening(i);
        } catch (Exception e) {
            srBusy = false;
            listenPopup(lang, "");   // recognition service broken -> at least the popup
        }
    }

    /** Cancel any live recognition; optionally report 'cancelled' to the page. */
    private void stopListen(boolean notify) {
        // With no live session nothing is sent, so pausing while idle leaves the page untouched.
        if (sr != null && srBusy) {
            try { sr.cancel(); } catch (Exception ignored) {}
            srBusy = false;
            voiceHook("onListening", "false");
            if (notify) voiceDone("null", "cancelled");
        }
    }

    @Override
    public void onRequestPermissionsResult(int req, String[] perms, int[] res) {
        super.onRequestPermissionsResult(req, perms, res);
        // A null micPendLang means the grant was not asked for by listen. A denial still offers
        // the system dialog, which captures audio itself.
        if (req == REQ_MIC && micPendLang != null) {
            String lang = micPendLang; micPendLang = null;
            if (res.length > 0 && res[0] == PackageManager.PERMISSION_GRANTED) listenDirect(lang);
            else listenPopup(lang, "");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQ_VOICE) return;
        // Defaults cover a dismissed dialog: any result other than RESULT_OK is reported as
        // 'cancelled' with null results.
        String results = "null", error = "cancelled";
        if (resultCode == RESULT_OK && data != null) {
            ArrayList<String> m = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            if (m == null || m.isEmpty()) error = "nothing";
            else { results = new JSONArray(m).toString(); error = ""; }
        }
        final String js = "window.VOSVoice&&window.VOSVoice.onResult("
            + results + "," + JSONObject.quote(error) + ")";
        runOnUiThread(() -> web.evaluateJavascript(js, null));
    }

    @Override
    protected void onDestroy() {
        // Both engines hold system resources, so they are released and nulled here.
        if (sr != null) { try { sr.destroy(); } catch (Exception ignored) {} sr = null; }
        if (tts != null) { try { tts.shutdown(); } catch (Exception ignored) {} tts = null; }
        super.onDestroy();
    }

    /** Speak the text in the given language (default en-US); stays silent when
     *  the engine has no voice for that language. */
    private void speakNow(String text, String lang) {
        if (tts == null) return;
        try {
            Locale l = Locale.forLanguageTag(lang == null || lang.isEmpty() ? "en-US" : lang);
            if (tts.isLanguageAvailable(l) < TextToSpeech.LANG_AVAILABLE) return;
            tts.setLanguage(l);
            tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "vos");
        } catch (Exception ignored) {}
    }
}
