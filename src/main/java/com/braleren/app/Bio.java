/*
 * Keeps one server's username and password encrypted under an AES-GCM key in the Android Keystore,
 * and the key works only after a fingerprint or strong biometric check. enable makes a fresh key,
 * asks for the fingerprint with an encrypt Cipher, and then writes the ciphertext, IV, server and
 * user to the shared preferences. unlock rebuilds a decrypt Cipher from the stored IV, asks again,
 * and returns the decrypted JSON text. Both paths go through ask, which uses BiometricPrompt on
 * API 28+ and FingerprintManager with an app dialog below that, and both report through Done.
 * Failures in opening or using the key call off, which wipes the preferences and the key entry.
 */
package com.braleren.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Build;
import android.os.CancellationSignal;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

/**
 * Fingerprint sign-in.
 *
 * <p>Stores the username and password for one server, encrypted with an AES key
 * that lives in the Android Keystore. The key can only be used after a successful
 * fingerprint, and it is invalidated when new fingerprints are enrolled, so the
 * saved login then stops opening and is cleared.
 *
 * <p>API 23+ via Cipher. The old FingerprintManager and the new BiometricPrompt share
 * one Cipher, so the same code serves both.
 */
class Bio {

    /**
     * The single Keystore entry: newKeyCipher replaces it and off deletes it, so only one server's
     * login can be held at a time.
     */
    private static final String KEY_ALIAS = "braleren_fingerprint";

    /**
     * P_DATA and P_IV hold Base64 text without line wraps, and isOn needs both present together
     * with a matching P_SERVER.
     */
    private static final String P_DATA   = "bio_data";
    private static final String P_IV     = "bio_iv";
    private static final String P_SERVER = "bio_server";
    private static final String P_USER   = "bio_user";

    private final Activity act;
    private final SharedPreferences prefs;
    /**
     * Signal of the latest fingerprint request, set by askPrompt or askOld, so stop (and each new
     * ask) can cancel it.
     */
    private CancellationSignal cancel;

    Bio(Activity act, SharedPreferences prefs) {
        this.act = act;
        this.prefs = prefs;
    }

    /**
     * "ready" when the phone can do this at all. "on" when this server already has
     * a saved login. Anything else says why it cannot be used.
     */
    String status(String server) {
        // Below API 23 there is no Keystore fingerprint path, so "none" comes back without
        // touching any manager; otherwise the result is "none", "no_finger", "ready" or "on".
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return "none";
        String hw = hardware();
        if (!"ready".equals(hw)) return hw;
        return isOn(server) ? "on" : "ready";
    }

    /** Is fingerprint sign-in already set up for this exact server. */
    boolean isOn(String server) {
        // A null or empty server never counts as on, and the match is exact text equality, so the
        // same host written with and without a trailing slash counts as two servers.
        if (server == null || server.isEmpty()) return false;
        return server.equals(prefs.getString(P_SERVER, null))
                && prefs.getString(P_DATA, null) != null
                && prefs.getString(P_IV, null) != null;
    }

    String server() { return prefs.getString(P_SERVER, ""); }

    String user() { return prefs.getString(P_USER, ""); }

    /* ---------------------------------------------------------------- state */

    private String hardware() {
        // On API 30+ BiometricManager is asked about BIOMETRIC_STRONG, the same class of
        // authenticator the key demands. Success still needs a secure lock screen, else
        // "no_finger", and any other error code such as missing or busy hardware gives "none".
        KeyguardManager km = (KeyguardManager) act.getSystemService(Context.KEYGUARD_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            BiometricManager bm = act.getSystemService(BiometricManager.class);
            if (bm == null) return "none";
            int r = bm.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG);
            if (r == BiometricManager.BIOMETRIC_SUCCESS) {
                return km != null && km.isDeviceSecure() ? "ready" : "no_finger";
            }
            if (r == BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED) return "no_finger";
            return "none";
        }
        // On API 23 to 29 the answer comes from FingerprintManager: no sensor gives "none", and no
        // enrolled finger or no secure keyguard gives "no_finger".
        FingerprintManager fp = (FingerprintManager) act.getSystemService(Context.FINGERPRINT_SERVICE);
        if (fp == null || !fp.isHardwareDetected()) return "none";
        if (!fp.hasEnrolledFingerprints() || km == null || !km.isKeyguardSecure()) return "no_finger";
        return "ready";
    }

    /* ------------------------------------------------------------------ off */

    /**
     * Throws the saved login and the key locking it away. Used for "turn it off"
     * and whenever it has stopped being usable.
     */
    void off() {
        // apply writes in the background. Keystore errors are swallowed so that the failure paths
        // in enable and unlock can call this without a second exception.
        prefs.edit()
                .remove(P_DATA).remove(P_IV).remove(P_SERVER).remove(P_USER)
                .apply();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
                ks.load(null);
                ks.deleteEntry(KEY_ALIAS);
            } catch (Exception ignored) {}
        }
    }

    /* ------------------------------------------------------------- turn on */

    /**
     * Saves the login behind a fingerprint. Asks for the fingerprint first and only
     * writes after it succeeds; if saving fails, everything is cleared again.
     */
    void enable(final String server, final String user, final String pass, final Done done) {
        // "on" is accepted as well as "ready", so turning it on again for the same server
        // replaces the saved login.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) { done.result(false, "", "Needs Android 6 or newer.", false); return; }
        String hw = status(server);
        if (!"ready".equals(hw) && !"on".equals(hw)) {
            done.result(false, "",
                    "Fingerprint is not available on this phone. Add a fingerprint in the phone settings first.",
                    false);
            return;
        }
        Cipher enc;
        // newKeyCipher deletes and regenerates the key under the one alias, so a login saved
        // earlier could no longer be decrypted; it is dropped first, so a cancelled or failed
        // prompt leaves fingerprint sign-in off instead of on with a key that does not match.
        off();
        try { enc = newKeyCipher(); } catch (Exception e) {
            done.result(false, "", "Could not create the fingerprint key: " + e.getMessage(), false);
            return;
        }
        ask(enc, "Turn on fingerprint sign-in", "Touch the sensor to save your login for " + hostOf(server),
                (c, err, usePassword) -> {
                    // A null cipher means cancel, error or "Use password"; usePassword is passed
                    // straight through to done.
                    if (c == null) { done.result(false, "", err, usePassword); return; }
                    try {
                        // The plaintext is a small JSON object with keys "u" and "p", for example
                        // {"u":"u1","p":"x9"}; unlock hands this text back unparsed in Done.data.
                        JSONObject o = new JSONObject();
                        o.put("u", user);
                        o.put("p", pass);
                        // doFinal only succeeds because the Keystore accepted the authentication
                        // bound to this Cipher. The IV the Keystore picked at init is read with
                        // getIV and must be stored, because openCipher cannot decrypt without it.
                        byte[] ct = c.doFinal(o.toString().getBytes(StandardCharsets.UTF_8));
                        prefs.edit()
                                .putString(P_DATA, Base64.encodeToString(ct, Base64.NO_WRAP))
                                .putString(P_IV, Base64.encodeToString(c.getIV(), Base64.NO_WRAP))
                                .putString(P_SERVER, server)
                                .putString(P_USER, user)
                                .apply();
                        done.result(true, "", "", false);
                    } catch (Exception e) {
                        // Clearing here leaves neither half-written preferences nor a key that no
                        // stored data matches.
                        off();
                        done.result(false, "", "Saving failed: " + e.getMessage(), false);
                    }
                });
    }

    /* --------------------------------------------------------------- unlock */

    /** Opens the saved login with the fingerprint. */
    void unlock(final String server, final Done done) {
        // Checked before anything else, so no key is touched and no prompt appears when this
        // server has no saved login.
        if (!isOn(server)) { done.result(false, "", "Fingerprint sign-in is off for this server.", false); return; }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) { done.result(false, "", "Needs Android 6 or newer.", false); return; }

        Cipher dec;
        try {
            // isOn has already shown that P_IV is present, so the "" default is not reached in
            // normal use.
            dec = openCipher(Base64.decode(prefs.getString(P_IV, ""), Base64.NO_WRAP));
        } catch (KeyPermanentlyInvalidatedException e) {
            // Fingerprints were changed on the phone, so the key has been invalidated.
            // The saved password is unreachable now - clear it so this does not
            // repeat, and send them to the password.
            off();
            done.result(false, "",
                    "The phone's fingerprints were changed. Sign in with your password and turn fingerprint on again.",
                    false);
            return;
        } catch (Exception e) {
            // Any other failure, such as a missing key entry or a bad IV, is handled like
            // invalidation: wipe everything and send the user to the password.
            off();
            done.result(false, "", "Fingerprint sign-in was reset. Sign in with your password and turn it on again.", false);
            return;
        }

        ask(dec, "Sign in to VOS Manager", user() + " \u00b7 " + hostOf(server), (c, err, usePassword) -> {
            if (c == null) { done.result(false, "", err, usePassword); return; }
            try {
                // In GCM, doFinal checks the authentication tag, so a wrong key or altered data
                // throws and leads to a reset instead of returning garbage.
                byte[] pt = c.doFinal(Base64.decode(prefs.getString(P_DATA, ""), Base64.NO_WRAP));
                done.result(true, new String(pt, StandardCharsets.UTF_8), "", false);
            } catch (Exception e) {
                off();
                done.result(false, "", "Fingerprint sign-in was reset. Sign in with your password and turn it on again.", false);
            }
        });
    }

    /** Cancels any fingerprint request still running. */
    void stop() {
        // Calling this with no request pending does nothing; clearing the field stops a second
        // cancel on the same signal.
        if (cancel != null) { cancel.cancel(); cancel = null; }
    }

    /* ----------------------------------------------------------------- misc */

    private static String hostOf(String url) {
        // Used only for prompt text; if parsing throws, the full string is shown instead.
        try { return Uri.parse(url).getHost(); } catch (Exception e) { return url; }
    }

    /** Cipher for turning the key on. ENCRYPT so it does not need the iv up front. */
    private Cipher newKeyCipher() throws Exception {
        // Deleting first means each enable starts with a key that no earlier saved login used.
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        ks.deleteEntry(KEY_ALIAS);
        KeyGenParameterSpec.Builder b = new KeyGenParameterSpec.Builder(KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                // Every use of the key needs its own authentication, not a timed window.
                .setUserAuthenticationRequired(true);
        // The enrollment flag exists only from API 24. With it, adding or removing fingerprints
        // makes openCipher throw KeyPermanentlyInvalidatedException.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) b.setInvalidatedByBiometricEnrollment(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // A timeout of 0 means each use of the key needs its own authentication, limited to
            // strong biometrics in line with the canAuthenticate check in hardware().
            b.setUserAuthenticationParameters(0, KeyProperties.AUTH_BIOMETRIC_STRONG);
        }
        KeyGenerator kg = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        kg.init(b.build());
        SecretKey k = kg.generateKey();
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed for encryption: the Keystore creates a random one, and enable reads it
        // back after doFinal.
        c.init(Cipher.ENCRYPT_MODE, k);
        return c;
    }

    /** Cipher for opening the saved login. Throws KeyPermanentlyInvalidatedException
        when fingerprints have been added or removed since it was made. */
    private Cipher openCipher(byte[] iv) throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        SecretKey k = (SecretKey) ks.getKey(KEY_ALIAS, null);
        // After off the entry is gone, so this throws and unlock's general catch resets and asks
        // for the password.
        if (k == null) throw new IllegalStateException("no key");
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        // The 128-bit tag length must match the tag the encrypt Cipher produced, otherwise doFinal
        // in unlock fails.
        c.init(Cipher.DECRYPT_MODE, k, new GCMParameterSpec(128, iv));
        return c;
    }

    /* ------------------------------------------------------------------ ui */

    interface Done { void result(boolean ok, String data, String error, boolean usePassword); }

    /**
     * c is non-null only after a successful authentication; err is shown when c is null, and
     * usePassword is true when the user chose or cancelled to the password.
     */
    private interface Auth { void done(Cipher c, String err, boolean usePassword); }

    /**
     * Shows the fingerprint dialog. The Cipher is handed to the system for real use
     * afterwards, so the authentication itself is what unlocks the key - not a flag
     * this app could flip in its own memory.
     */
    private void ask(Cipher cipher, String title, String sub, Auth cb) {
        // Any earlier request is cancelled before cancel is pointed at the new signal, so two
        // prompts never listen at once.
        stop();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            askPrompt(cipher, title, sub, cb);
        } else {
            askOld(cipher, title, sub, cb);
        }
    }

    /** Android 9 and newer - the system biometric prompt. */
    private void askPrompt(Cipher cipher, String title, String sub, final Auth cb) {
        // The negative button calls sig.cancel, which can also raise onAuthenticationError; fired
        // makes sure cb runs only once per request.
        final boolean[] fired = {false};
        final CancellationSignal sig = new CancellationSignal();
        cancel = sig;
        BiometricPrompt.Builder b = new BiometricPrompt.Builder(act)
                .setTitle(title)
                .setSubtitle(sub)
                .setNegativeButton("Use password", act.getMainExecutor(), (d, w) -> {
                    if (fired[0]) return;
                    fired[0] = true;
                    sig.cancel();
                    cb.done(null, "", true);
                });
        // With confirmation off on API 29+, a passive biometric such as a face finishes without an
        // extra confirm tap.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) b.setConfirmationRequired(false);
        BiometricPrompt prompt = b.build();
        prompt.authenticate(new BiometricPrompt.CryptoObject(cipher), sig, act.getMainExecutor(),
                new BiometricPrompt.AuthenticationCallback() {
                    @Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult r) {
                        if (fired[0]) return; fired[0] = true;
                        // The error text is used only if the result carries no cipher, because the
                        // caller treats a null cipher as a failure.
                        Cipher c = r.getCryptoObject() != null ? r.getCryptoObject().getCipher() : null;
                        cb.done(c, "Fingerprint failed - try again.", false);
                    }
                    @Override public void onAuthenticationError(int code, CharSequence msg) {
                        if (fired[0]) return; fired[0] = true;
                        // User or system cancellation and the negative button set usePassword to
                        // true, while lockout and hardware errors pass the system message with
                        // false.
                        boolean usePassword = code == BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED
                                || code == BiometricPrompt.BIOMETRIC_ERROR_CANCELED
                                || code == BiometricPrompt.BIOMETRIC_ERROR_NEGATIVE_BUTTON;
                        cb.done(null, msg == null ? "Fingerprint failed" : msg.toString(), usePassword);
                    }
                });
    }

    /** Android 6-8 - an app dialog shown while FingerprintManager listens. */
    private void askOld(Cipher cipher, String title, String sub, final Auth cb) {
        // setCancelable(false) means only the button or an authentication callback closes the
        // dialog.
        FingerprintManager fp = (FingerprintManager) act.getSystemService(Context.FINGERPRINT_SERVICE);
        final boolean[] fired = {false};
        final CancellationSignal sig = new CancellationSignal();
        cancel = sig;
        final AlertDialog dlg = new AlertDialog.Builder(act)
                .setTitle(title)
                .setMessage(sub + "\n\nTouch the fingerprint sensor")
                .setNegativeButton("Use password", (d, w) -> {
                    if (fired[0]) return; fired[0] = true;
                    sig.cancel();
                    cb.done(null, "", true);
                })
                .setCancelable(false)
                .create();
        dlg.show();
        fp.authenticate(new FingerprintManager.CryptoObject(cipher), sig, 0,
                new FingerprintManager.AuthenticationCallback() {
                    @Override public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult r) {
                        if (fired[0]) return; fired[0] = true;
                        dlg.dismiss();
                        Cipher c = r.getCryptoObject() != null ? r.getCryptoObject().getCipher() : null;
                        cb.done(c, "Fingerprint failed - try again.", false);
                    }
                    @Override public void onAuthenticationFailed() {
                        // A failed read does not end the request: the sensor keeps listening and
                        // only the dialog text changes.
                        dlg.setMessage(sub + "\n\nNot recognised - try again");
                    }
                    @Override public void onAuthenticationHelp(int code, CharSequence msg) {
                        if (msg != null) dlg.setMessage(sub + "\n\n" + msg);
                    }
                    @Override public void onAuthenticationError(int code, CharSequence msg) {
                        if (fired[0]) return; fired[0] = true;
                        dlg.dismiss();
                        // Only FINGERPRINT_ERROR_CANCELED means "use password". This code also
                        // arrives when stop or a new ask cancels the signal before fired is set.
                        boolean usePassword = code == FingerprintManager.FINGERPRINT_ERROR_CANCELED;
                        cb.done(null, msg == null ? "Fingerprint failed" : msg.toString(), usePassword);
                    }
                }, null);
    }

    /*
     * Static one-line helpers that build a KeyGenParameterSpec.Builder, a BiometricPrompt.Builder and
     * the two CryptoObject types from their arguments, and that forward requestPermissions and
     * checkSelfPermission to a MainActivity; noOp does nothing.
     */
    public static void noOp() {
    }

    public static KeyGenParameterSpec.Builder createKeyGenParameterSpecBuilder(String alias, int purposes) {
        return new KeyGenParameterSpec.Builder(alias, purposes);
    }

    public static BiometricPrompt.Builder createBiometricPromptBuilder(Context context) {
        return new BiometricPrompt.Builder(context);
    }

    public static BiometricPrompt.CryptoObject createBiometricCryptoObject(Cipher cipher) {
        return new BiometricPrompt.CryptoObject(cipher);
    }

    public static FingerprintManager.CryptoObject createFingerprintCryptoObject(Cipher cipher) {
        return new FingerprintManager.CryptoObject(cipher);
    }

    /**
     * Forwards the permission array and request code unchanged, and the answer arrives later
     * through the activity's permission result callback.
     */
    public static void requestPermissions(MainActivity mainActivity, String[] permissions, int requestCode) {
        mainActivity.requestPermissions(permissions, requestCode);
    }

    /**
     * Returns the platform's int result for the permission, for example
     * PackageManager.PERMISSION_GRANTED, which the caller has to compare.
     */
    public static int checkPermission(MainActivity mainActivity, String permission) {
        return mainActivity.checkSelfPermission(permission);
    }
}
