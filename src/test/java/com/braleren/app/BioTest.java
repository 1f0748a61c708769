/*
 * Tests fingerprint sign-in: storing a user's credentials behind a biometric key, reading them
 * back after a successful prompt, quick login from the setup page, cancelling, and recovery when
 * the key has gone. Setup installs the in-memory AndroidKeyStore provider, makes strong biometrics
 * and a secure lock screen available, logs ann in on the app page and enables fingerprint login,
 * so each test starts with status on. Successful prompts go through CryptoBiometricPrompt.succeed
 * and errors through ShadowBiometricPrompt; both need idle before the evaluated script is read.
 */
package com.braleren.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;

import java.security.KeyStore;
import java.security.Security;

import biometric.CryptoBiometricPrompt;

import keystore.AndroidKeyStoreProvider;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

/** Jobs 8 and 9: fingerprint sign-in through the Keystore stand-in and Robolectric's prompt. */
@Config(shadows = CryptoBiometricPrompt.class)
public class BioTest extends AppTest {

    @Before
    @Override
    public void start() throws Exception {
        // The provider is registered before the activity launches, and only when it is absent,
        // because registered providers stay installed for the whole JVM across tests.
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new AndroidKeyStoreProvider());
        super.start();
        ShadowBiometricManager bm = Shadow.extract(activity.getSystemService(BiometricManager.class));
        bm.setCanAuthenticate(true);
        bm.setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG);
        shadowOf((KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE)).setIsDeviceSecure(true);
        call("connectLogin", APP, "ann", "pw", true);
        started(APP);
        // Status is ready while the hardware and lock screen allow fingerprint login but nothing
        // is stored yet; after the prompt succeeds, the app answers vosBioDone with the callback
        // id c1 and ok true.
        assertEquals("ready", call("bioStatus"));
        call("bioEnable", "ann", "s3cret", "c1");
        CryptoBiometricPrompt.succeed();
        idle();
        assertEquals("window.vosBioDone&&window.vosBioDone(\"c1\",{\"ok\":true,\"error\":\"\",\"cancelled\":false})", js());
    }

    /**
     * Takes the JSON argument of the last callback script, from the first brace up to but not
     * including the final parenthesis; for example, window.vosBioDone("c2",{...}) yields {...}.
     */
    private JSONObject reply() throws Exception {
        String js = js();
        return new JSONObject(js.substring(js.indexOf('{'), js.lastIndexOf(')')));
    }

    @Test
    public void enableThenLogin() throws Exception {
        assertEquals("on", call("bioStatus"));
        assertEquals("ann", call("bioUser"));
        // The stored blob must be non-empty and must contain neither the password nor the user
        // name as plain text.
        String blob = activity.getSharedPreferences("braleren", Context.MODE_PRIVATE).getString("bio_data", "");
        assertFalse(blob.isEmpty() || blob.contains("s3cret") || blob.contains("ann"));

        call("bioLogin", "c2");
        CryptoBiometricPrompt.succeed();
        idle();
        assertTrue(js().contains("vosBioDone(\"c2\""));
        assertEquals("ann", reply().getString("u"));
        assertEquals("s3cret", reply().getString("p"));
    }

    @Test
    public void quickLoginFromSetupAndCancel() throws Exception {
        call("changeServer");
        started(SETUP);
        assertEquals("on", new JSONObject((String) call("startInfo")).getString("bio"));
        call("bioQuickLogin");
        // A user cancel answers startBioDone with cancelled true and reset false, so the stored
        // key survives and the next quick login can succeed.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(
                BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled");
        idle();
        assertTrue(js().startsWith("window.startBioDone"));
        assertTrue(reply().getBoolean("cancelled"));
        assertFalse(reply().getBoolean("reset"));

        call("bioQuickLogin");
        CryptoBiometricPrompt.succeed();
        idle();
        // A successful quick login loads the stored app URL and leaves the credentials, marked
        // finger, for the app page to take exactly once; the second takePending gives an empty
        // string.
        assertEquals(APP, web.getUrl());
        JSONObject p = new JSONObject((String) call("takePending"));
        assertEquals("s3cret", p.getString("p"));
        assertTrue(p.getBoolean("finger"));
        assertEquals("", call("takePending"));
    }

    @Test
    public void offAndLostKeyReset() throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        // Once the key has been deleted, bioLogin answers at once, with no prompt, with an error
        // mentioning reset, and it drops the stored login, so status falls back to ready.
        ks.deleteEntry("braleren_fingerprint");
        call("bioLogin", "c3");
        assertTrue(reply().getString("error").contains("reset"));
        assertEquals("ready", call("bioStatus"));

        call("bioEnable", "ann", "s3cret", "c4");
        CryptoBiometricPrompt.succeed();
        idle();
        // bioOff clears the stored user and also deletes the Keystore entry.
        call("bioOff");
        assertEquals("ready", call("bioStatus"));
        assertEquals("", call("bioUser"));
        assertFalse(ks.containsAlias("braleren_fingerprint"));
    }
}
