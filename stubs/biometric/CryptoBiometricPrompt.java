/*
 * Stand-in shadow for the system's biometric prompt. Robolectric's ShadowBiometricPrompt answers
 * success without the CryptoObject that was passed to authenticate, so a Keystore Cipher never comes
 * back unlocked. This subclass keeps that CryptoObject and hands it back on succeed(); errors and
 * cancel stay with ShadowBiometricPrompt.
 */
package biometric;

import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;

import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBiometricPrompt;

@Implements(BiometricPrompt.class)
public class CryptoBiometricPrompt extends ShadowBiometricPrompt {
    private static Runnable success;

    @Implementation
    @Override
    protected void authenticate(BiometricPrompt.CryptoObject crypto, CancellationSignal cancel, Executor executor,
            BiometricPrompt.AuthenticationCallback callback) {
        success = () -> executor.execute(() -> callback.onAuthenticationSucceeded(
                new BiometricPrompt.AuthenticationResult(crypto, BiometricManager.Authenticators.BIOMETRIC_STRONG)));
        super.authenticate(crypto, cancel, executor, callback);
    }

    /** The user's finger is accepted: the prompt's callback gets the CryptoObject it was given. */
    public static void succeed() {
        ShadowBiometricPrompt.reset();
        success.run();
    }
}
