/*
 * Describes an update release: version, APK download URL and its expected SHA-256 hash.
 */
package ua.sybetix.securechat

data class VerifiedUpdate(
    val versionCode: Long,
    val versionName: String,
    val apkUrl: String,
    val sha256: String,
)
