/*
 * Keeps one relay WebSocket per contact pair open, decrypts inbound msg frames and turns relay
 * frames into delivery and presence updates, posting every UI callback to the main thread. connect
 * fetches credentials and opens the socket with a listener. Failures and unexpected closes go to
 * reconnect, which waits with exponential backoff, renews the session on a new thread and calls
 * connect again. All these paths share the closed flag: close and certain close codes set it,
 * connect clears it, and reconnect checks it both before and after the delay. Outbound text goes
 * through send, which encrypts and frames it.
 */
package ua.sybetix.securechat

import android.os.Handler
import android.os.Looper
import android.util.Base64
import org.json.JSONObject
import ua.sybetix.securechat.crypto.IdentityKeyManager
import ua.sybetix.securechat.crypto.SecureMessageEnvelope
import ua.sybetix.securechat.crypto.SecureMessageProtocol
import ua.sybetix.securechat.network.ChatSocket

internal const val BACKGROUND_PING_INTERVAL_SECONDS = 60L
private const val FOREGROUND_PING_INTERVAL_SECONDS = 45L
/**
 * Marks an ordinary encrypted message as carrying the sender's profile name; auth_ok sends the
 * name this way.
 */
const val PROFILE_NAME_PREFIX = "\u0000SC_NAME:"

/**
 * Maintains a live, resilient WebSocket to the relay. Forwards inbound messages and
 * delivery receipts to the UI and transparently reconnects with backoff.
 */
class ChatSession(
    private val registration: RegistrationCoordinator,
    private val contact: Contact,
    private val profileNameProvider: () -> String = { "" },
    pingIntervalSeconds: Long = FOREGROUND_PING_INTERVAL_SECONDS,
    private val acknowledgeMessages: Boolean = true,
) {
    private val protocol = SecureMessageProtocol(IdentityKeyManager())
    private val socket = ChatSocket(ServerConfig.webSocketBase, pingIntervalSeconds)
    private val mainHandler = Handler(Looper.getMainLooper())
    private var retryCount = 0
    @Volatile private var closed = false
    // Kept from the last connect call so that reconnect reuses the same delivery mode.
    @Volatile private var deliveryMode: String = "normal"

    fun connect(
        onMessage: (messageId: String, plaintext: String) -> Unit,
        onDelivery: (messageId: String, state: String) -> Unit,
        onStatus: (String) -> Unit,
        onPresence: (state: String) -> Unit = {},
        deliveryMode: String = "normal",
    ) {
        closed = false
        this.deliveryMode = deliveryMode
        // Credentials are read on each connect, so a reconnect after ensureSession picks up
        // renewed ones; the listener below keeps this call's key for decryption.
        val creds = registration.chatCredentials()
        if (creds == null) {
            // Missing credentials end the attempt with only a status message; no retry is
            // scheduled.
            mainHandler.post { onStatus("Немає ключів чату") }
            return
        }
        socket.connect(
            pairId = contact.pairId,
            jwt = creds.sessionJwt,
            listener = object : ChatSocket.Listener {
                override fun onFrame(frame: JSONObject) {
                    try {
                        when (frame.optString("type")) {
                            "msg" -> {
                                val envelope = SecureMessageEnvelope(
                                    messageId = frame.getString("msg_id"),
                                    ephemeralPublicKey = frame.getString("eph_pub"),
                                    nonce = frame.getString("nonce"),
                                    ciphertext = frame.getString("ciphertext"),
                                    signature = frame.getString("sig"),
                                )
                                // The sender identity key is decoded from the contact's Base64
                                // value for every message, using a fresh IdentityKeyManager.
                                val plaintext = protocol.decrypt(
                                    pairId = contact.pairId,
                                    localDhPrivateKey = creds.dhPrivateKey,
                                    senderIdentityPublicKey = IdentityKeyManager()
                                        .decodePeerPublicKey(Base64.decode(contact.identityPublicKey, Base64.NO_WRAP)),
                                    envelope = envelope,
                                )
                                mainHandler.post { onMessage(envelope.messageId, plaintext) }
                                // A successful decrypt is reported back as ack, or as received
                                // when acknowledgeMessages is false.
                                val receiptType = if (acknowledgeMessages) "ack" else "received"
                                socket.send(JSONObject().put("type", receiptType).put("msg_id", envelope.messageId))
                            }
                            "queued" -> mainHandler.post { onDelivery(frame.getString("msg_id"), "sent") }
                            "received", "ack" -> mainHandler.post { onDelivery(frame.getString("msg_id"), "delivered") }
                            "auth_ok" -> {
                                // A successful auth resets the backoff, so the next failure waits
                                // one second again.
                                retryCount = 0
                                // Example: "  abc  " becomes "abc", and a 60-character name keeps
                                // its first 48; a blank name sends nothing.
                                val profileName = profileNameProvider().trim().take(48)
                                if (profileName.isNotBlank()) {
                                    send("$PROFILE_NAME_PREFIX$profileName")
                                }
                                mainHandler.post { onStatus("Захищене з’єднання встановлено") }
                            }
                            "presence" -> mainHandler.post { onPresence(frame.getString("state")) }
                        }
                    } catch (_: Exception) {
                        // Any exception while handling a frame lands here, including missing JSON
                        // fields and a failed decrypt; a msg frame with an id is still
                        // acknowledged when acknowledgeMessages is true.
                        val messageId = frame.optString("msg_id")
                        if (frame.optString("type") == "msg" && messageId.isNotEmpty() && acknowledgeMessages) {
                            socket.send(JSONObject().put("type", "ack").put("msg_id", messageId))
                        }
                        mainHandler.post { onStatus("Неможливо перевірити повідомлення") }
                    }
                }

                // Every failure asks for a reconnect; reconnect itself drops the request once
                // closed is set.
                override fun onFailure(message: String) = reconnect(onMessage, onDelivery, onStatus, onPresence)
                override fun onClosed(code: Int) {
                    // Other codes reconnect only when closed is not already set.
                    if (code == 4002 || code == 4003) {
                        // These close codes end the session without reconnecting.
                        closed = true
                        mainHandler.post { onStatus("Співрозмовника відв’язано") }
                    } else if (!closed) reconnect(onMessage, onDelivery, onStatus, onPresence)
                }
            },
            mode = deliveryMode,
        )
    }

    private fun reconnect(
        onMessage: (String, String) -> Unit,
        onDelivery: (String, String) -> Unit,
        onStatus: (String) -> Unit,
        onPresence: (String) -> Unit,
    ) {
        if (closed) return
        // The delay doubles per attempt up to 16 s: retryCount 0 gives 1000 ms, 1 gives 2000, 3
        // gives 8000, and both 4 and 5 give 16000.
        val backoff = 1_000L * (1 shl retryCount.coerceAtMost(4))
        // The counter stops at 5, and only auth_ok resets it to 0.
        retryCount = (retryCount + 1).coerceAtMost(5)
        mainHandler.post {
            onStatus("Відновлюємо з’єднання…")
            mainHandler.postDelayed({
                // Rechecked because close may run during the backoff wait.
                if (closed) return@postDelayed
                // ensureSession and connect run off the main thread. A close while the session is
                // renewed cancels it as well, since connect would clear that close.
                Thread {
                    registration.ensureSession()
                    synchronized(this@ChatSession) { if (!closed) connect(onMessage, onDelivery, onStatus, onPresence, deliveryMode) }
                }.start()
            }, backoff)
        }
    }

    /** Encrypts [text] and sends it. Returns the message id, or null if the socket did not accept it. */
    fun send(text: String): String? {
        // Nothing here catches errors from decoding or encryption; only a socket refusal yields
        // null.
        val peerDhKey = protocol.decodePeerDhKey(contact.dhPublicKey)
        val envelope = protocol.encrypt(contact.pairId, peerDhKey, text)
        val sent = socket.send(
            JSONObject()
                .put("type", "msg")
                .put("msg_id", envelope.messageId)
                .put("eph_pub", envelope.ephemeralPublicKey)
                .put("nonce", envelope.nonce)
                .put("ciphertext", envelope.ciphertext)
                .put("sig", envelope.signature)
        )
        return if (sent) envelope.messageId else null
    }

    // Shares the monitor with reconnect's synchronized block, so close cannot slip between that
    // block's closed check and connect clearing the flag.
    @Synchronized
    fun close() {
        closed = true
        socket.close()
    }

    fun isClosed(): Boolean = closed
}
