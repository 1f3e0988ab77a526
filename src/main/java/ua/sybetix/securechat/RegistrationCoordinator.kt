/*
 * Manages this device's account with the chat server: registering it, keeping a valid session and
 * handing out credentials for pairing and chat. The device id, session tokens, expiry, server
 * origin and an X25519 key pair are kept in EncryptedBlobStore, and signatures come from
 * IdentityKeyManager. Every public method first runs migrateServerSessionIfNeeded, so state left
 * from another server origin is dropped before use. ensureSession tries, in order, the stored
 * session, a refresh, a challenge-response login and then a fresh registration, with the
 * session-changing methods synchronized on the instance.
 */
package ua.sybetix.securechat

import android.content.Context
import android.util.Base64
import java.io.IOException
import ua.sybetix.securechat.crypto.IdentityKeyManager
import ua.sybetix.securechat.crypto.X25519KeyAgreement
import ua.sybetix.securechat.network.AuthApi
import ua.sybetix.securechat.network.SessionTokens
import ua.sybetix.securechat.storage.EncryptedBlobStore

class RegistrationCoordinator(
    context: Context,
    private val apiProvider: () -> AuthApi
) {
    private val encryptedStore = EncryptedBlobStore(context.applicationContext)
    private val identity = IdentityKeyManager()
    /**
     * Read once at construction, so a later change to ServerConfig.httpBase is not seen by this
     * instance.
     */
    private val serverOrigin = ServerConfig.httpBase

    @Synchronized
    fun register(): String {
        migrateServerSessionIfNeeded()
        val api = apiProvider()
        // Reuses the stored X25519 public key if present; otherwise generates a pair and stores
        // both halves before continuing.
        val publicDh = encryptedStore.get(DH_PUBLIC_KEY) ?: run {
            val keyPair = X25519KeyAgreement.generateKeyPair()
            encryptedStore.put(DH_PRIVATE_KEY, keyPair.privateKey)
            encryptedStore.put(DH_PUBLIC_KEY, keyPair.publicKey)
            keyPair.publicKey
        }
        // Seconds since the epoch; the proof signs the ASCII text "register" followed by this
        // number, so a timestamp of 12345 signs "register12345".
        val timestamp = System.currentTimeMillis() / 1000L
        val proof = identity.sign("register$timestamp".toByteArray(Charsets.US_ASCII))
        // The identity public key is sent as raw bytes decoded from its Base64 form; any server
        // error here propagates out of register.
        val deviceId = api.register(Base64.decode(identity.encodedPublicKey(), Base64.NO_WRAP), publicDh, timestamp, proof)
        // Logs in straight away by signing the server's challenge, so a successful registration
        // leaves a stored session.
        val challenge = api.challenge(deviceId)
        val session = api.login(deviceId, challenge, identity.sign(challenge))
        storeSession(deviceId, session)
        return deviceId
    }

    /**
     * Checks only that a device id and a JWT are stored, not whether the session has expired.
     */
    fun isRegistered(): Boolean {
        migrateServerSessionIfNeeded()
        return encryptedStore.get(DEVICE_ID) != null && encryptedStore.get(SESSION_JWT) != null
    }

    @Synchronized
    fun ensureSession(): Boolean {
        migrateServerSessionIfNeeded()
        if (hasUsableSession()) return true

        // 1. Try the refresh token
        if (refreshSession()) return true

        // 2. Try re-login with the stored device id
        if (relogin()) return true

        // 3. No device id stored — register from scratch
        if (encryptedStore.get(DEVICE_ID) == null) {
            // register throws on failure, and runCatching turns that into false.
            val ok = runCatching { register(); true }.getOrDefault(false)
            if (ok) return true
        }

        // Reached when a device id is stored but refresh and re-login both failed; the id is kept.
        return false
    }

    fun pairingCredentials(): PairingCredentials? {
        migrateServerSessionIfNeeded()
        // Null until both a JWT and the DH public key are stored; the key is returned as Base64
        // without line wraps.
        val jwt = encryptedStore.get(SESSION_JWT)?.decodeToString() ?: return null
        val dhPublic = encryptedStore.get(DH_PUBLIC_KEY) ?: return null
        return PairingCredentials(jwt, identity.encodedPublicKey(), Base64.encodeToString(dhPublic, Base64.NO_WRAP))
    }

    fun chatCredentials(): ChatCredentials? {
        migrateServerSessionIfNeeded()
        val jwt = encryptedStore.get(SESSION_JWT)?.decodeToString() ?: return null
        val dhPrivate = encryptedStore.get(DH_PRIVATE_KEY) ?: return null
        return ChatCredentials(jwt, dhPrivate)
    }

    @Synchronized
    fun refreshSession(): Boolean = try {
        migrateServerSessionIfNeeded()
        val api = apiProvider()
        // These early returns leave refreshSession with false, and any exception from the server
        // call also gives false.
        val refreshToken = encryptedStore.get(REFRESH_TOKEN)?.decodeToString() ?: return false
        val tokens = api.refresh(refreshToken)
        // The device id is re-read so storeSession can rewrite it alongside the new tokens.
        val deviceId = encryptedStore.get(DEVICE_ID)?.decodeToString() ?: return false
        storeSession(deviceId, tokens)
        true
    } catch (e: Exception) {
        false
    }

    /** Full two-step challenge-response login using the identity key already on device. */
    @Synchronized
    private fun relogin(): Boolean = try {
        val deviceId = encryptedStore.get(DEVICE_ID)?.decodeToString() ?: return false
        val api = apiProvider()
        // Only an IOException whose message contains "404" is treated as the server not knowing
        // this device and leads to reregister; any other IO error returns false.
        val challenge = try { api.challenge(deviceId) } catch (e: IOException) {
            // 404 → device not known to this server
            return if (e.message?.contains("404") == true) reregister() else false
        }
        val session = api.login(deviceId, challenge, identity.sign(challenge))
        storeSession(deviceId, session)
        true
    } catch (e: Exception) {
        false
    }

    /** Device unknown to server — clear session tokens and register from scratch. */
    @Synchronized
    private fun reregister(): Boolean = try {
        // The device id is left in place here; register overwrites it through storeSession.
        encryptedStore.delete(SESSION_JWT)
        encryptedStore.delete(REFRESH_TOKEN)
        encryptedStore.delete(SESSION_EXPIRES_AT)
        register()
        true
    } catch (e: Exception) {
        false
    }

    private fun hasUsableSession(): Boolean {
        val token = encryptedStore.get(SESSION_JWT) ?: return false
        val expiry = encryptedStore.get(SESSION_EXPIRES_AT)
            ?.decodeToString()
            ?.toLongOrNull()
            ?: return false
        // With a 300-second skew, an expiry 600 s ahead counts as usable but one 200 s ahead does
        // not, so the session is renewed before it lapses.
        return token.isNotEmpty() && expiry > (System.currentTimeMillis() / 1000L) + REFRESH_SKEW_SECONDS
    }

    @Synchronized
    private fun migrateServerSessionIfNeeded() {
        val storedOrigin = encryptedStore.get(SESSION_SERVER_ORIGIN)?.decodeToString()
        // A missing origin on first run also differs, so ids and tokens are cleared, while the DH
        // keys and identity key are kept.
        if (storedOrigin == serverOrigin) return
        encryptedStore.delete(DEVICE_ID)
        encryptedStore.delete(SESSION_JWT)
        encryptedStore.delete(REFRESH_TOKEN)
        encryptedStore.delete(SESSION_EXPIRES_AT)
        encryptedStore.put(SESSION_SERVER_ORIGIN, serverOrigin.toByteArray(Charsets.UTF_8))
    }

    private fun storeSession(deviceId: String, session: SessionTokens) {
        // The origin is written with every session so the next migration check passes.
        encryptedStore.put(SESSION_SERVER_ORIGIN, serverOrigin.toByteArray(Charsets.UTF_8))
        encryptedStore.put(DEVICE_ID, deviceId.toByteArray(Charsets.UTF_8))
        encryptedStore.put(SESSION_JWT, session.sessionJwt.toByteArray(Charsets.UTF_8))
        encryptedStore.put(REFRESH_TOKEN, session.refreshToken.toByteArray(Charsets.UTF_8))
        // Stored as decimal text, which hasUsableSession parses back with toLongOrNull.
        encryptedStore.put(SESSION_EXPIRES_AT, session.expiresAt.toString().toByteArray(Charsets.UTF_8))
    }

    private companion object {
        const val DEVICE_ID = "device.id"
        const val DH_PRIVATE_KEY = "dh.private.raw"
        const val DH_PUBLIC_KEY = "dh.public.raw"
        const val SESSION_JWT = "session.jwt"
        const val REFRESH_TOKEN = "session.refresh"
        const val SESSION_EXPIRES_AT = "session.expires_at"
        const val SESSION_SERVER_ORIGIN = "session.server_origin"
        const val REFRESH_SKEW_SECONDS = 300L
    }
}
