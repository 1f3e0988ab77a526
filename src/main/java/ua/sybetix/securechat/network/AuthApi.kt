/*
 * Registers a device, obtains a login challenge, signs in and refreshes session tokens by sending
 * blocking JSON POST requests to an authentication server. Each public method builds a JSONObject
 * payload, passes it to execute, and reads named fields from the parsed reply. The device id
 * returned by register is the input to challenge and login, and the challenge bytes are sent back
 * unchanged in login. Binary values travel as single-line Base64 strings.
 */
package ua.sybetix.securechat.network

import android.util.Base64
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.io.IOException

class AuthApi(
    private val baseUrl: String,
    private val client: OkHttpClient = OkHttpClient(),
) {
    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()

    /**
     * NO_WRAP keeps each Base64 value on one line inside the JSON string; getString throws a
     * JSONException if the reply lacks device_id.
     */
    fun register(identityPublicKey: ByteArray, dhPublicKey: ByteArray, timestamp: Long, signature: ByteArray): String {
        val response = execute(
            path = "/api/v2/auth/register",
            payload = JSONObject()
                .put("id_pubkey", Base64.encodeToString(identityPublicKey, Base64.NO_WRAP))
                .put("dh_pubkey", Base64.encodeToString(dhPublicKey, Base64.NO_WRAP))
                .put("timestamp", timestamp)
                .put("signature", Base64.encodeToString(signature, Base64.NO_WRAP)),
        )
        return response.getString("device_id")
    }

    fun challenge(deviceId: String): ByteArray {
        val response = execute(
            path = "/api/v2/auth/challenge",
            payload = JSONObject().put("device_id", deviceId),
        )
        // Base64.decode throws IllegalArgumentException when the server's challenge string is not
        // valid Base64.
        return Base64.decode(response.getString("challenge"), Base64.NO_WRAP)
    }

    fun login(deviceId: String, challenge: ByteArray, signature: ByteArray): SessionTokens {
        val response = execute(
            path = "/api/v2/auth/login",
            payload = JSONObject()
                .put("device_id", deviceId)
                .put("challenge", Base64.encodeToString(challenge, Base64.NO_WRAP))
                .put("signature", Base64.encodeToString(signature, Base64.NO_WRAP)),
        )
        // getLong throws a JSONException when expires_at is missing or not numeric, so no partial
        // SessionTokens is ever returned.
        return SessionTokens(
            sessionJwt = response.getString("session_jwt"),
            refreshToken = response.getString("refresh_token"),
            expiresAt = response.getLong("expires_at"),
        )
    }

    /**
     * Both the JWT and the refresh token are taken from the reply.
     */
    fun refresh(refreshToken: String): SessionTokens {
        val response = execute(
            path = "/api/v2/auth/refresh",
            payload = JSONObject().put("refresh_token", refreshToken),
        )
        return SessionTokens(
            sessionJwt = response.getString("session_jwt"),
            refreshToken = response.getString("refresh_token"),
            expiresAt = response.getLong("expires_at"),
        )
    }

    private fun execute(path: String, payload: JSONObject): JSONObject {
        val request = Request.Builder()
            .url(baseUrl.trimEnd('/') + path)
            .post(payload.toString().toRequestBody(jsonMediaType))
            .build()
        // use closes the response on every path, including the thrown IOException. The body is
        // read before the status check but is not included in the error.
        client.newCall(request).execute().use { response ->
            val body = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                throw IOException("API request failed: HTTP ${response.code}")
            }
            // An empty or non-object body on a successful status makes this constructor throw a
            // JSONException.
            return JSONObject(body)
        }
    }
}
