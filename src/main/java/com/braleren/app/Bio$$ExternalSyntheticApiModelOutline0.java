/*
 * Static one-line helpers that build a KeyGenParameterSpec.Builder, a BiometricPrompt.Builder and
 * the two CryptoObject types from their arguments, and that forward requestPermissions and
 * checkSelfPermission to a MainActivity; noOp does nothing.
 */
package com.braleren.app;

import android.content.Context;
import android.hardware.biometrics.BiometricPrompt;
import android.hardware.fingerprint.FingerprintManager;
import android.security.keystore.KeyGenParameterSpec;

import javax.crypto.Cipher;

//D8$$SyntheticClass
public final /* synthetic */ class Bio$$ExternalSyntheticApiModelOutline0 {
    public static /* synthetic */ void noOp() {
    }

    public static /* synthetic */ KeyGenParameterSpec.Builder createKeyGenParameterSpecBuilder(String alias, int purposes) {
        return new KeyGenParameterSpec.Builder(alias, purposes);
    }

    public static /* synthetic */ BiometricPrompt.Builder createBiometricPromptBuilder(Context context) {
        return new BiometricPrompt.Builder(context);
    }

    public static /* synthetic */ BiometricPrompt.CryptoObject createBiometricCryptoObject(Cipher cipher) {
        return new BiometricPrompt.CryptoObject(cipher);
    }

    public static /* synthetic */ FingerprintManager.CryptoObject createFingerprintCryptoObject(Cipher cipher) {
        return new FingerprintManager.CryptoObject(cipher);
    }

    /**
     * Forwards the permission array and request code unchanged, and the answer arrives later
     * through the activity's permission result callback.
     */
    public static /* synthetic */ void requestPermissions(MainActivity mainActivity, String[] strArr, int i) {
        mainActivity.requestPermissions(strArr, i);
    }

    /**
     * Returns the platform's int result for the permission, for example
     * PackageManager.PERMISSION_GRANTED, which the caller has to compare.
     */
    public static /* synthetic */ int checkPermission(MainActivity mainActivity, String str) {
        return mainActivity.checkSelfPermission(str);
    }
}
