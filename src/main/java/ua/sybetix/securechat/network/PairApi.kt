/*
 * Wraps the server's pairing, presence and revocation endpoints as blocking calls that run on the
 * calling thread. Each method builds a request to baseUrl with its trailing slashes trimmed, sends
 * the JWT as a Bearer header, and closes the response through use. A non-2xx status or an absent
 * body becomes an IOException, and malformed JSON becomes a JSONException. The only state is
 * baseUrl and the OkHttp client, so calls do not depend on each other's order.
 */
package ua.sybetix.securechat.network

import android.util.Base64
import java.io.IOException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONException
import org.json.JSONObject

class PairApi(private val baseUrl: String, private val client: OkHttpClient = OkHttpClient()) {
    @Throws(IOException::class, JSONException::class)
    fun createCode(jwt: String): PairCode {
        val req = Request.Builder()
            .url("${baseUrl.trimEnd('/')}/api/v2/pair/code").header("Authorization", "Bearer $jwt")
            .post("{}".toRequestBody("application/json; charset=utf-8".toMediaType())).build()
        // use closes the response on every path, including the throws inside the block.
        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) throw IOException("Code creation failed: HTTP ${resp.code}")
            // Missing "code" or "expires_at", or a non-numeric expires_at, surfaces as
            // JSONException.
            val json = JSONObject(resp.body?.string() ?: throw IOException("Code response is empty"))
            return PairCode(json.getString("code"), json.getLong("expires_at"))
        }
    }

    @Throws(IOException::class, JSONException::class)
    fun claimCode(jwt: String, code: String): String {
        // Exactly eight uppercase letters or digits: "AB12CD34" passes, "ab12cd34" throws
        // IllegalArgumentException before any request is sent.
        require(code.matches(Regex("[A-Z0-9]{8}"))) { "Invalid pairing code" }
        val body = JSONObject().put("code", code).toString()
        val req = Request.Builder()
            .url("${baseUrl.trimEnd('/')}/api/v2/pair/code/claim").header("Authorization", "Bearer $jwt")
            .post(body.toRequestBody("application/json; charset=utf-8".toMediaType())).build()
        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) {
                // The body is read here only on failure, because a response body can be consumed
                // once; a null body becomes "".
                val raw = resp.body?.string().orEmpty()
                // Only a 422 whose body holds this exact text gets its own message; every other
                // failure reports just the status code.
                if (resp.code == 422 && raw.contains("Cannot pair a device with itself")) {
                    throw IOException("Cannot pair a device with itself")
                }
                throw IOException("Code claim failed: HTTP ${resp.code}")
            }
            val json = JSONObject(resp.body?.string() ?: throw IOException("Code claim response is empty"))
            return json.getString("pair_id")
        }
    }

    @Throws(IOException::class, JSONException::class)
    fun codeStatus(jwt: String, code: String): PairCodeStatus {
        // The same check means the code goes into the URL path with no characters that need
        // escaping.
        require(code.matches(Regex("[A-Z0-9]{8}"))) { "Invalid pairing code" }
        val req = Request.Builder()
            .url("${baseUrl.trimEnd('/')}/api/v2/pair/code/$code/status")
            .header("Authorization", "Bearer $jwt")
            .get()
            .build()
        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) throw IOException("Code status failed: HTTP ${resp.code}")
            val json = JSONObject(resp.body?.string() ?: throw IOException("Code status response is empty"))
            // A missing or blank pair_id becomes null, so callers can tell an unclaimed code from
            // a claimed one.
            return PairCodeStatus(json.getString("status"), json.optString("pair_id").takeIf { it.isNotBlank() })
        }
    }

    @Throws(IOException::class)
    fun cancelCode(jwt: String, code: String) {
        require(code.matches(Regex("[A-Z0-9]{8}"))) { "Invalid pairing code" }
        val req = Request.Builder()
            .url("${baseUrl.trimEnd('/')}/api/v2/pair/code/$code").header("Authorization", "Bearer $jwt")
            .delete().build()
        // Success is judged by status alone; any response body is ignored.
        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) throw IOException("Code cancellation failed: HTTP ${resp.code}")
        }
    }

    @Throws(IOException::class, JSONException::class)
    fun listPairs(jwt: String): List<RemotePair> {
        val req = Request.Builder()
            .url("${baseUrl.trimEnd('/')}/api/v2/pairs").header("Authorization", "Bearer $jwt").get().build()
        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) throw IOException("Pair list failed: HTTP ${resp.code}")
            val json = JSONObject(resp.body?.string() ?: throw IOException("Pair list response is empty"))
            val pairs = json.getJSONArray("pairs")
            // Items keep the server's array order; a non-object entry throws JSONException.
            return List(pairs.length()) { index ->
                val item = pairs.getJSONObject(index)
                // The four ids and keys are required, while a missing state defaults to "active"
                // and a missing presence to "offline".
                RemotePair(
                    item.getString("pair_id"), item.getString("device_id"),
                    item.getString("id_pubkey"), item.getString("dh_pubkey"),
                    item.optString("state", "active"), item.optString("presence", "offline")
                )
            }
        }
    }

    @Throws(IOException::class, JSONException::class)
    fun pairInactivityMonths(jwt: String): Int {
        val req = Request.Builder()
            .url("${baseUrl.trimEnd('/')}/api/v2/settings/pair-inactivity")
            .header("Authorization", "Bearer $jwt")
            .get().build()
        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) throw IOException("Pair inactivity read failed: HTTP ${resp.code}")
            // The server value is clamped, e.g. 0 becomes 1 and 24 becomes 12; a non-integer
            // "months" throws JSONException.
            return JSONObject(resp.body?.string() ?: throw IOException("Pair inactivity response is empty"))
                .getInt("months").coerceIn(1, 12)
        }
    }

    @Throws(IOException::class, JSONException::class)
    fun setPairInactivityMonths(jwt: String, months: Int) {
        // Unlike the read, which clamps, the write rejects out-of-range values with
        // IllegalArgumentException.
        require(months in 1..12) { "Invalid pair inactivity period" }
        val req = Request.Builder()
            .url("${baseUrl.trimEnd('/')}/api/v2/settings/pair-inactivity")
            .header("Authorization", "Bearer $jwt")
            .post(JSONObject().put("months", months).toString()
                .toRequestBody("application/json; charset=utf-8".toMediaType())).build()
        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) throw IOException("Pair inactivity update failed: HTTP ${resp.code}")
        }
    }

    @Throws(IOException::class, JSONException::class)
    fun setPresence(jwt: String, state: String) {
        // Only these three literal strings are accepted, case-sensitively.
        require(state == "online" || state == "background" || state == "offline") { "Invalid presence" }
        val req = Request.Builder()
            .url("${baseUrl.trimEnd('/')}/api/v2/presence").header("Authorization", "Bearer $jwt")
            .post(JSONObject().put("state", state).toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()
        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) throw IOException("Presence update failed: HTTP ${resp.code}")
        }
    }

    @Throws(IOException::class, JSONException::class)
    fun revoke(pairId: String, jwt: String, timestamp: Long, signature: ByteArray, nonce: String? = null) {
        // Pair ids must be 20 to 128 characters of letters, digits, underscore or hyphen.
        require(pairId.matches(Regex("[A-Za-z0-9_-]{20,128}"))) { "Invalid pair id" }
        val body = JSONObject().put("pair_id", pairId).put("timestamp", timestamp)
            .put("signature", Base64.encodeToString(signature, Base64.NO_WRAP))
        // When nonce is null the key is left out entirely rather than sent as JSON null.
        if (nonce != null) body.put("nonce", nonce)
        val req = Request.Builder()
            .url("${baseUrl.trimEnd('/')}/api/v2/pair/revoke").header("Authorization", "Bearer $jwt")
            .post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType())).build()
        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) throw IOException("Pair revoke failed: HTTP ${resp.code}")
        }
    }

    @Throws(IOException::class, JSONException::class)
    fun revokeAll(jwt: String, timestamp: Long, signature: ByteArray, nonce: String? = null) {
        // Same body as revoke minus pair_id, so there is no id check here.
        val body = JSONObject().put("timestamp", timestamp)
            .put("signature", Base64.encodeToString(signature, Base64.NO_WRAP))
        if (nonce != null) body.put("nonce", nonce)
        val req = Request.Builder()
            .url("${baseUrl.trimEnd('/')}/api/v2/pair/revoke-all").header("Authorization", "Bearer $jwt")
            .post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType())).build()
        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) throw IOException("Pair revoke-all failed: HTTP ${resp.code}")
        }
    }
}
