// Stands in for the device's fingerprint sensor, which Robolectric lacks: a shadow of the framework's
// BiometricPrompt (androidx.biometric goes through it on API 28+). A scan hands back the prompt's own
// CryptoObject when it matches, or ends with BIOMETRIC_ERROR_USER_CANCELED. Runs register it with
// @Config(shadows = [ShadowFingerprintPrompt::class]) and decide each scan with FingerprintSensorStandIn.
package ua.sybetix.securechat.stubs

import android.hardware.biometrics.BiometricPrompt
import android.os.CancellationSignal
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

object FingerprintSensorStandIn {
    /** The answer to the next prompt as it opens: true matches, false cancels, null leaves it open for [scan]. */
    @Volatile var nextScan: Boolean? = null
    @Volatile private var open: ((Boolean) -> Unit)? = null

    /** Answers the prompt left open; false when none is. */
    @Synchronized fun scan(matches: Boolean): Boolean = open?.also { open = null }?.invoke(matches) != null

    @Synchronized internal fun prompt(answer: (Boolean) -> Unit, cancel: CancellationSignal) {
        val preset = nextScan.also { nextScan = null }
        if (preset != null) return answer(preset)
        open = answer
        cancel.setOnCancelListener { synchronized(this) { if (open === answer) open = null } }
    }
}

@Implements(BiometricPrompt::class)
class ShadowFingerprintPrompt {
    @Implementation
    fun authenticate(crypto: BiometricPrompt.CryptoObject, cancel: CancellationSignal, executor: Executor, callback: BiometricPrompt.AuthenticationCallback) =
        scan(crypto, cancel, executor, callback)

    @Implementation
    fun authenticate(cancel: CancellationSignal, executor: Executor, callback: BiometricPrompt.AuthenticationCallback) = scan(null, cancel, executor, callback)

    private fun scan(crypto: BiometricPrompt.CryptoObject?, cancel: CancellationSignal, executor: Executor, callback: BiometricPrompt.AuthenticationCallback) =
        FingerprintSensorStandIn.prompt({ matches ->
            executor.execute {
                if (matches) callback.onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult(crypto, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC))
                else callback.onAuthenticationError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled")
            }
        }, cancel)
}
