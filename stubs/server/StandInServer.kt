// Stands in for the SecureChat server (https/wss on securechat.example): device registration and
// challenge login with JWT sessions, pairing codes, the pair list, presence, the pair-inactivity
// setting, signed revocations, the chat relay and the update files. It does that work for real, in
// memory, on localhost, over TLS with a self-signed certificate that it makes once and reuses.
package ua.sybetix.securechat.stubs

import java.io.File
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.concurrent.TimeUnit
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.math.abs
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

class StandInServer {
    private class Fail(val code: Int, message: String) : Exception(message)
    private class Device(val idKey: PublicKey, val idPub: String, val dhPub: String) { var presence = "offline"; var months = 6 }
    private class Code(val creator: String, val expiresAt: Long) { var status = "pending"; var pairId: String? = null }
    private class Held(val from: String, val frame: JSONObject)

    private val server = MockWebServer()
    private val random = SecureRandom()
    private val jwtKey = bytes(32)
    private val updateKey = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
    private val apk = bytes(4096)
    private val devices = HashMap<String, Device>()
    private val challenges = HashMap<String, String>() // challenge -> device id
    private val refreshTokens = HashMap<String, String>() // token -> device id
    private val codes = HashMap<String, Code>()
    private val pairs = HashMap<String, List<String>>() // pair id -> both device ids
    private val held = HashMap<String, LinkedHashMap<String, Held>>() // pair id -> msg id -> message
    private val receipts = HashMap<String, MutableList<JSONObject>>() // "pairId/deviceId" -> receipts kept for it
    private val sockets = HashMap<String, HashMap<WebSocket, String>>() // pair id -> authenticated socket -> device id

    /** Lifetime of session tokens and of pairing codes, in seconds; tests may shorten them. */
    @Volatile var sessionSeconds = 3600L
    @Volatile var codeSeconds = 300L

    val hostPort: String get() = "localhost:${server.port}"

    fun start(port: Int = 0): StandInServer {
        trustIt()
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = try {
                synchronized(this@StandInServer) { route(request) }
            } catch (e: Fail) {
                reply(e.code, JSONObject().put("error", e.message))
            } catch (e: Exception) {
                reply(400, JSONObject().put("error", e.toString()))
            }
        }
        server.start(port)
        return this
    }

    fun shutdown() = server.shutdown()

    /** What the server holds, for tests: devices (presence, months), pairs, held messages, kept receipts. */
    @Synchronized fun snapshot(): JSONObject = JSONObject()
        .put("devices", JSONObject(devices.mapValues { (_, d) -> JSONObject().put("presence", d.presence).put("months", d.months) }))
        .put("pairs", JSONObject(pairs.mapValues { JSONArray(it.value) }))
        .put("held", JSONObject(held.mapValues { (_, m) -> JSONArray(m.values.map { it.frame }) }))
        .put("receipts", JSONObject(receipts.mapValues { JSONArray(it.value) }))

    private fun route(r: RecordedRequest): MockResponse {
        val path = r.requestUrl!!.encodedPath
        val call = "${r.method} $path"
        val body = r.body.readUtf8().let { if (it.isBlank()) JSONObject() else JSONObject(it) }
        val now = now()
        when (call) {
            "GET /api/v2/health" -> return ok(JSONObject().put("status", "ok"))
            "GET /updates/update.json" -> return ok(manifest())
            "GET /updates/SecureChat.apk" -> return MockResponse().setHeader("Content-Type", "application/vnd.android.package-archive").setBody(Buffer().write(apk))
            "POST /api/v2/auth/register" -> {
                val ts = body.getLong("timestamp")
                val key = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(b64(body.getString("id_pubkey"))))
                if (abs(now - ts) > 300 || !verify(key, "register$ts", body.getString("signature"))) throw Fail(401, "Bad registration signature")
                if (b64(body.getString("dh_pubkey")).size != 32) throw Fail(400, "Bad DH key")
                val id = hex(16)
                devices[id] = Device(key, body.getString("id_pubkey"), body.getString("dh_pubkey"))
                return ok(JSONObject().put("device_id", id))
            }
            "POST /api/v2/auth/challenge" -> {
                val id = body.getString("device_id")
                if (id !in devices) throw Fail(404, "Unknown device")
                val challenge = b64(bytes(32))
                challenges[challenge] = id
                return ok(JSONObject().put("challenge", challenge))
            }
            "POST /api/v2/auth/login" -> {
                val id = body.getString("device_id")
                val challenge = body.getString("challenge")
                if (challenges.remove(challenge) != id || !verify(devices.getValue(id).idKey, b64(challenge), body.getString("signature"))) throw Fail(401, "Bad login")
                return ok(session(id))
            }
            "POST /api/v2/auth/refresh" -> return ok(session(refreshTokens.remove(body.getString("refresh_token")) ?: throw Fail(401, "Unknown refresh token")))
        }
        if (path.startsWith("/api/v2/chat/ws/")) return MockResponse().withWebSocketUpgrade(Relay(path.substringAfterLast('/')))
        val me = deviceOf(r.getHeader("Authorization")?.removePrefix("Bearer ")) ?: throw Fail(401, "Unauthorized")
        val mine = devices.getValue(me)
        val codePath = Regex("/api/v2/pair/code/([^/]+)(/status)?").matchEntire(path)
        when {
            call == "POST /api/v2/pair/code" -> {
                var code: String
                do { code = String(CharArray(8) { CODE_CHARS[random.nextInt(CODE_CHARS.length)] }) } while (code in codes)
                val expiresAt = now + codeSeconds
                codes[code] = Code(me, expiresAt)
                return ok(JSONObject().put("code", code).put("expires_at", expiresAt))
            }
            call == "POST /api/v2/pair/code/claim" -> {
                val code = codes[body.getString("code")] ?: throw Fail(404, "Unknown code")
                if (code.status != "pending" || now > code.expiresAt) throw Fail(410, "Code is no longer valid")
                if (code.creator == me) throw Fail(422, "Cannot pair a device with itself")
                val id = hex(16)
                pairs[id] = listOf(code.creator, me)
                code.status = "paired"
                code.pairId = id
                return ok(JSONObject().put("pair_id", id))
            }
            codePath != null -> {
                val code = codes[codePath.groupValues[1]]?.takeIf { it.creator == me } ?: throw Fail(404, "Unknown code")
                if (code.status == "pending" && now > code.expiresAt) code.status = "expired"
                if (r.method == "DELETE" && codePath.groupValues[2].isEmpty()) {
                    if (code.status == "pending") code.status = "cancelled"
                    return ok(JSONObject())
                }
                if (r.method == "GET" && codePath.groupValues[2].isNotEmpty()) return ok(JSONObject().put("status", code.status).putOpt("pair_id", code.pairId))
            }
            call == "GET /api/v2/pairs" -> return ok(JSONObject().put("pairs", JSONArray(pairsOf(me).map { (id, p) ->
                val peer = peerOf(p, me)
                val d = devices.getValue(peer)
                JSONObject().put("pair_id", id).put("device_id", peer).put("id_pubkey", d.idPub).put("dh_pubkey", d.dhPub)
                    .put("state", "active").put("presence", d.presence)
            })))
            path == "/api/v2/settings/pair-inactivity" && r.method in setOf("GET", "POST") -> {
                if (r.method == "POST") mine.months = body.getInt("months").also { if (it !in 1..12) throw Fail(400, "months must be 1..12") }
                return ok(JSONObject().put("months", mine.months))
            }
            call == "POST /api/v2/presence" -> {
                val state = body.getString("state")
                if (state !in setOf("online", "background", "offline")) throw Fail(400, "Bad presence")
                mine.presence = state
                pairsOf(me).forEach { (id, p) -> push(id, peerOf(p, me), JSONObject().put("type", "presence").put("state", state)) }
                return ok(JSONObject())
            }
            call == "POST /api/v2/pair/revoke" -> {
                val id = body.getString("pair_id")
                checkSigned(mine, "revoke$id", body)
                if (pairs[id]?.contains(me) != true) throw Fail(404, "Unknown pair")
                drop(id, me)
                return ok(JSONObject())
            }
            call == "POST /api/v2/pair/revoke-all" -> {
                checkSigned(mine, "revoke_all", body)
                pairsOf(me).keys.forEach { drop(it, me) }
                return ok(JSONObject())
            }
        }
        throw Fail(404, "Not found")
    }

    /** The chat relay of one pair: first frame auth, then msg / ack / received. */
    private inner class Relay(private val pairId: String) : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) = synchronized(this@StandInServer) {
            val frame = runCatching { JSONObject(text) }.getOrNull()
            val me = sockets[pairId]?.get(webSocket)
            val pair = pairs[pairId]
            if (me == null) return@synchronized auth(webSocket, frame)
            if (frame == null || pair == null) return@synchronized
            val peer = peerOf(pair, me)
            val messages = held.getOrPut(pairId) { LinkedHashMap() }
            val type = frame.optString("type")
            val msgId = frame.optString("msg_id")
            when (type) {
                "msg" -> {
                    val msg = JSONObject().put("type", "msg")
                    listOf("msg_id", "eph_pub", "nonce", "ciphertext", "sig").forEach { msg.put(it, frame.getString(it)) }
                    messages[msgId] = Held(me, msg)
                    if (!push(pairId, peer, msg)) push(pairId, me, JSONObject().put("type", "queued").put("msg_id", msgId))
                }
                "ack", "received" -> if (messages[msgId]?.from == peer) {
                    if (type == "ack") messages.remove(msgId)
                    push(pairId, peer, JSONObject().put("type", type).put("msg_id", msgId), keep = true)
                }
            }
        }

        private fun auth(webSocket: WebSocket, frame: JSONObject?) {
            val me = deviceOf(frame?.optString("jwt"))
            if (frame?.optString("type") != "auth" || frame.optString("pair_id") != pairId || pairs[pairId]?.contains(me) != true) {
                webSocket.close(4001, "Unauthorized")
                return
            }
            sockets.getOrPut(pairId) { HashMap() }[webSocket] = me!!
            webSocket.send(JSONObject().put("type", "auth_ok").toString())
            held[pairId]?.values?.filter { it.from != me }?.forEach { webSocket.send(it.frame.toString()) }
            receipts.remove("$pairId/$me")?.forEach { webSocket.send(it.toString()) }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            forget(webSocket)
            webSocket.close(1000, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = forget(webSocket)
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = forget(webSocket)
        private fun forget(webSocket: WebSocket) = synchronized(this@StandInServer) { sockets.values.forEach { it.remove(webSocket) } }
    }

    /** Sends [frame] to every authenticated socket of [device] in the pair; keeps it for the next auth if asked and none is open. */
    private fun push(pairId: String, device: String, frame: JSONObject, keep: Boolean = false): Boolean {
        val open = sockets[pairId].orEmpty().filterValues { it == device }.keys
        open.forEach { it.send(frame.toString()) }
        if (open.isEmpty() && keep) receipts.getOrPut("$pairId/$device") { mutableListOf() } += frame
        return open.isNotEmpty()
    }

    private fun drop(pairId: String, by: String) {
        pairs.remove(pairId)
        held.remove(pairId)
        receipts.keys.removeAll { it.startsWith("$pairId/") }
        sockets.remove(pairId)?.forEach { (socket, device) -> socket.close(if (device == by) 4002 else 4003, "Pair revoked") }
    }

    private fun pairsOf(device: String) = pairs.filterValues { device in it }
    private fun peerOf(pair: List<String>, me: String) = if (pair[0] == me) pair[1] else pair[0]

    private fun checkSigned(device: Device, prefix: String, body: JSONObject) {
        val signed = "$prefix${body.getLong("timestamp")}${body.optString("nonce")}"
        if (!verify(device.idKey, signed, body.getString("signature"))) throw Fail(403, "Bad signature")
    }

    private fun session(device: String): JSONObject {
        val exp = now() + sessionSeconds
        val unsigned = b64url("""{"alg":"HS256","typ":"JWT"}""".toByteArray()) + "." +
            b64url(JSONObject().put("sub", device).put("exp", exp).toString().toByteArray())
        val refresh = b64url(bytes(32))
        refreshTokens[refresh] = device
        return JSONObject().put("session_jwt", "$unsigned.${b64url(hmac(unsigned))}").put("refresh_token", refresh).put("expires_at", exp)
    }

    /** The device a session JWT names, if its HMAC is ours, it has not expired and the device is known. */
    private fun deviceOf(jwt: String?): String? = runCatching {
        val parts = jwt!!.split('.')
        require(parts.size == 3 && MessageDigest.isEqual(hmac("${parts[0]}.${parts[1]}"), Base64.getUrlDecoder().decode(parts[2])))
        val payload = JSONObject(String(Base64.getUrlDecoder().decode(parts[1])))
        payload.getString("sub").takeIf { payload.getLong("exp") > now() && it in devices }
    }.getOrNull()

    /** Signed with the server's own key, never the app's: the app must refuse it. */
    private fun manifest(): JSONObject {
        val payload = JSONObject().put("version_code", 1_000_000).put("version_name", "stand-in")
            .put("apk_url", "https://$hostPort/updates/SecureChat.apk")
            .put("sha256", MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) })
            .toString().toByteArray()
        val signature = Signature.getInstance("SHA256withECDSA").run { initSign(updateKey.private); update(payload); sign() }
        return JSONObject().put("algorithm", "ECDSA_P256_SHA256").put("payload", b64(payload)).put("signature", b64(signature))
    }

    private fun verify(key: PublicKey, signed: String, signature: String) = verify(key, signed.toByteArray(Charsets.US_ASCII), signature)
    private fun verify(key: PublicKey, signed: ByteArray, signature: String) = runCatching {
        Signature.getInstance("SHA256withECDSA").run { initVerify(key); update(signed); verify(b64(signature)) }
    }.getOrDefault(false)
    private fun hmac(data: String) = Mac.getInstance("HmacSHA256").run { init(SecretKeySpec(jwtKey, "HmacSHA256")); doFinal(data.toByteArray()) }
    private fun bytes(n: Int) = ByteArray(n).also(random::nextBytes)
    private fun hex(n: Int) = bytes(n).joinToString("") { "%02x".format(it) }
    private fun now() = System.currentTimeMillis() / 1000
    private fun ok(json: JSONObject) = reply(200, json)
    private fun reply(code: Int, json: JSONObject) = MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(json.toString())

    companion object {
        private const val CODE_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"
        private const val PASSWORD = "changeit"
        private fun b64(data: ByteArray): String = Base64.getEncoder().encodeToString(data)
        private fun b64(data: String): ByteArray = Base64.getDecoder().decode(data)
        private fun b64url(data: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(data)

        /** Holds server.pem (certificate + key, reused if present) and truststore.p12 (password "changeit"). */
        @JvmStatic val dir = File(System.getProperty("securechat.stubs.dir", "target/stand-in-server")).absoluteFile
        @JvmStatic val truststore = File(dir, "truststore.p12")

        private val certificate: HeldCertificate by lazy {
            val pem = File(dir, "server.pem")
            val fresh = !pem.exists()
            val held = if (!fresh) HeldCertificate.decode(pem.readText()) else HeldCertificate.Builder()
                .commonName("localhost").addSubjectAlternativeName("localhost").addSubjectAlternativeName("127.0.0.1")
                .duration(3650, TimeUnit.DAYS).build().also { dir.mkdirs(); pem.writeText(it.certificatePem() + it.privateKeyPkcs8Pem()) }
            if (fresh || !truststore.exists()) truststore.outputStream().use {
                KeyStore.getInstance("PKCS12").apply { load(null); setCertificateEntry("stand-in-server", held.certificate) }.store(it, PASSWORD.toCharArray())
            }
            held
        }

        /** Makes this JVM trust the stand-in's certificate (made here, or read from [dir] when the server runs alone). */
        @JvmStatic fun trustIt() {
            certificate
            System.setProperty("javax.net.ssl.trustStore", truststore.path)
            System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD)
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        }

        @JvmStatic fun main(args: Array<String>) {
            val server = StandInServer().start(args.getOrNull(0)?.toInt() ?: 8443)
            println("Stand-in server on ${server.hostPort}")
            println("Truststore: ${truststore.path} (password $PASSWORD)")
            Thread.currentThread().join()
        }
    }
}
