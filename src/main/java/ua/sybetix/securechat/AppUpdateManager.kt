/*
 * Checks signed update manifests from several configured sources in parallel, then downloads and
 * installs a newer APK when asked. check starts one task per manifest URL on a shared pool. Each
 * task verifies an ECDSA P-256 signature over the payload with the embedded public key, and the
 * first manifest newer than the installed version publishes Available. A generation counter makes
 * results from superseded checks drop out. downloadAndInstall needs install permission first, then
 * tries the manifest's APK URL and the mirror URLs, matches the SHA-256 from the signed manifest,
 * and opens the system installer through a FileProvider URI; progress goes out through state.
 */
package ua.sybetix.securechat

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

object AppUpdateManager {
    /**
     * Three threads are shared by manifest fetches and downloads, so with more than three manifest
     * URLs the extra fetches queue behind the earlier ones.
     */
    private val executor = Executors.newFixedThreadPool(3)
    /**
     * Each check increments this, and its tasks compare it with their captured value, so only the
     * newest check may change state.
     */
    private val checkGeneration = AtomicLong(0)
    /**
     * Short timeouts keep an unreachable manifest source from holding up a check for long.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(3, java.util.concurrent.TimeUnit.SECONDS)
        .readTimeout(3, java.util.concurrent.TimeUnit.SECONDS)
        .callTimeout(4, java.util.concurrent.TimeUnit.SECONDS)
        .build()
    /**
     * This separate client has long read and call limits, since an APK body can take minutes to
     * arrive.
     */
    private val downloadClient = OkHttpClient.Builder()
        .connectTimeout(15, java.util.concurrent.TimeUnit.SECONDS)
        .readTimeout(2, java.util.concurrent.TimeUnit.MINUTES)
        .callTimeout(5, java.util.concurrent.TimeUnit.MINUTES)
        .build()
    private val mutableState = MutableStateFlow<UpdateState>(UpdateState.Checking)
    val state: StateFlow<UpdateState> = mutableState.asStateFlow()

    fun check(context: Context) {
        val generation = checkGeneration.incrementAndGet()
        mutableState.value = UpdateState.Checking
        // Shared by this check's tasks, so only the first qualifying manifest publishes Available.
        val updateFound = AtomicBoolean(false)
        // Counts the tasks still running, and the last one decides UpToDate; with an empty URL
        // list nothing counts down and state stays Checking.
        val remaining = AtomicInteger(ServerConfig.updateManifestUrls().size)
        ServerConfig.updateManifestUrls().forEach { url ->
            executor.execute {
                try {
                    val verified = fetchVerifiedUpdate(url)
                    // Only a strictly higher version counts: installed 41 with manifest 42 gives
                    // Available, while 42 with 42 does not.
                    if (verified != null && verified.versionCode > installedVersion(context) && updateFound.compareAndSet(false, true) && checkGeneration.get() == generation) {
                        mutableState.value = UpdateState.Available(verified)
                    }
                } catch (_: Exception) {
                    // Try every configured source before deciding nothing is available.
                } finally {
                    // This runs after failures too, so every source counts down. With three URLs
                    // where two throw and one is older, the third decrement reaches 0 with no
                    // update found, giving UpToDate.
                    if (remaining.decrementAndGet() == 0 && !updateFound.get() && checkGeneration.get() == generation) {
                        mutableState.value = UpdateState.UpToDate
                    }
                }
            }
        }
    }

    fun downloadAndInstall(context: Context, update: VerifiedUpdate) {
        executor.execute {
            try {
                // On API 26 and later, a missing install permission parks the update so
                // resumeAfterInstallPermission can offer it again.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !context.packageManager.canRequestPackageInstalls()) {
                    mutableState.value = UpdateState.InstallPermissionRequired(update)
                    return@execute
                }
                mutableState.value = UpdateState.Downloading
                // The file is named by version code, so a retry for the same version overwrites
                // the earlier file.
                val apk = File(context.cacheDir, "updates/SecureChat-${update.versionCode}.apk")
                apk.parentFile?.mkdirs()
                downloadVerifiedCandidate(apk, update)
                // The file is hashed again after the per-candidate check; on a mismatch it is
                // deleted and reported as VerificationFailed.
                val digest = MessageDigest.getInstance("SHA-256").digest(apk.readBytes())
                if (!digest.toHex().equals(update.sha256, ignoreCase = true)) {
                    apk.delete()
                    mutableState.value = UpdateState.VerificationFailed
                    return@execute
                }

                // The read grant lets the installer open the file through the app's
                // ".fileprovider" authority.
                val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", apk)
                context.startActivity(Intent(Intent.ACTION_VIEW).apply {
                    setDataAndType(uri, "application/vnd.android.package-archive")
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
                })
            } catch (exception: Exception) {
                // Any exception, including every source failing, ends in VerificationFailed.
                android.util.Log.e("SecureChatUpdate", "Verified APK download failed", exception)
                mutableState.value = UpdateState.VerificationFailed
            }
        }
    }

    private fun downloadVerifiedCandidate(target: File, update: VerifiedUpdate) {
        var lastError: Exception? = null
        // The manifest's own URL comes first, then the configured mirrors; distinct drops repeats
        // so no URL is tried twice.
        val candidates = buildList {
            add(update.apkUrl)
            addAll(ServerConfig.updateApkUrls())
        }.distinct()
        for (candidate in candidates) {
            try {
                downloadClient.newCall(Request.Builder().url(candidate).get().build()).execute().use { response ->
                    check(response.isSuccessful) { "APK download HTTP ${response.code}" }
                    val body = checkNotNull(response.body) { "Empty APK response" }
                    body.byteStream().use { input -> target.outputStream().use { output -> input.copyTo(output) } }
                }
                // The hash is checked per candidate, so a mirror serving a wrong file falls
                // through to the next one.
                val digest = MessageDigest.getInstance("SHA-256").digest(target.readBytes()).toHex()
                check(digest.equals(update.sha256, ignoreCase = true)) { "APK checksum mismatch" }
                return
            } catch (exception: Exception) {
                // Removes the partial or mismatched file before the next attempt.
                target.delete()
                lastError = exception
                android.util.Log.w("SecureChatUpdate", "APK source unavailable: $candidate", exception)
            }
        }
        // Rethrows the last failure; the fallback error applies only when there were no
        // candidates.
        throw lastError ?: IllegalStateException("No APK update source is available")
    }

    fun requestInstallPermission(context: Context) {
        // Opens this package's unknown-sources setting; NEW_TASK is needed because context may not
        // be an Activity.
        context.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
            data = Uri.parse("package:${context.packageName}")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        })
    }

    fun resumeAfterInstallPermission(context: Context) {
        // Does nothing unless a permission request is pending.
        val pending = mutableState.value as? UpdateState.InstallPermissionRequired ?: return
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || context.packageManager.canRequestPackageInstalls()) {
            // Only restores Available, so the user must start the download again.
            mutableState.value = UpdateState.Available(pending.update)
        }
    }

    /**
     * Returns null for an HTTP failure, a missing body, a different algorithm or a bad signature.
     * Malformed JSON or Base64 throws instead, and check catches it.
     */
    private fun fetchVerifiedUpdate(url: String): VerifiedUpdate? {
        val envelope = client.newCall(Request.Builder().url(url).get().build()).execute().use { response ->
            if (!response.isSuccessful) return null
            response.body?.string() ?: return null
        }
        val json = JSONObject(envelope)
        if (json.optString("algorithm") != "ECDSA_P256_SHA256") return null
        val payload = Base64.getDecoder().decode(json.getString("payload"))
        val signature = Base64.getDecoder().decode(json.getString("signature"))
        val verifier = Signature.getInstance("SHA256withECDSA")
        val publicKey = KeyFactory.getInstance("EC")
            .generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(PUBLIC_KEY_DER_BASE64)))
        verifier.initVerify(publicKey)
        verifier.update(payload)
        // The signature covers the raw payload bytes, so the manifest is parsed only after they
        // verify.
        if (!verifier.verify(signature)) return null

        // getLong and getString throw if a field is missing, which fails this source.
        val manifest = JSONObject(payload.decodeToString())
        return VerifiedUpdate(
            versionCode = manifest.getLong("version_code"),
            versionName = manifest.getString("version_name"),
            apkUrl = manifest.getString("apk_url"),
            sha256 = manifest.getString("sha256"),
        )
    }

    private fun installedVersion(context: Context): Long {
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        // API 28 and later use the long version code; earlier versions fall back to the int field.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) packageInfo.longVersionCode else @Suppress("DEPRECATION") packageInfo.versionCode.toLong()
    }

    /**
     * Gives two lowercase hex digits per byte, so 0x0a becomes "0a" and 0xff becomes "ff"; the
     * comparisons ignore case.
     */
    private fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }

    /**
     * A Base64 X.509 SubjectPublicKeyInfo for the EC key that verifies each manifest.
     */
    private const val PUBLIC_KEY_DER_BASE64 = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEi1PMlK4+qy41LdTFRgbUhsZL5a5YKo21ZYuEiZVpAow0rDHE+tJzhmXsbTgGue+rujuYRSs3bqiqLEn4MXoXrA=="
}
