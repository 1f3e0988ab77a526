/*
 * Shows a strong-biometric prompt bound to the given cipher and reports through onResult the
 * cipher from the authentication result, or null on error, cancellation or a failed start.
 */
package ua.sybetix.securechat

import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import javax.crypto.Cipher

class BiometricUnlocker(private val activity: FragmentActivity) {
    fun prompt(cipher: Cipher, title: String, subtitle: String, onResult: (Cipher?) -> Unit) {
        val executor = ContextCompat.getMainExecutor(activity)
        val prompt = BiometricPrompt(activity, executor, object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) =
                onResult(result.cryptoObject?.cipher)
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) = onResult(null)
            // A rejected attempt keeps the prompt open for another try, so nothing is reported
            // yet.
            override fun onAuthenticationFailed() = Unit
        })
        try {
            prompt.authenticate(
                BiometricPrompt.PromptInfo.Builder()
                    .setTitle(title)
                    .setSubtitle(subtitle)
                    .setNegativeButtonText("Використати PIN")
                    .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
                    .build(),
                BiometricPrompt.CryptoObject(cipher),
            )
        } catch (_: Exception) { onResult(null) }
    }
}
