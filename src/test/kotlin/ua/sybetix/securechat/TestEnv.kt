package ua.sybetix.securechat

import android.content.Context
import android.os.Looper
import android.util.Base64
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import java.security.KeyStore
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import ua.sybetix.securechat.crypto.IdentityKeyManager
import ua.sybetix.securechat.crypto.SecureMessageEnvelope
import ua.sybetix.securechat.crypto.SecureMessageProtocol
import ua.sybetix.securechat.crypto.X25519KeyAgreement
import ua.sybetix.securechat.network.AuthApi
import ua.sybetix.securechat.network.ChatSocket
import ua.sybetix.securechat.network.PairApi
import ua.sybetix.securechat.network.RemotePair
import ua.sybetix.securechat.storage.EncryptedBlobStore
import ua.sybetix.securechat.stubs.AndroidKeyStoreStandIn
import ua.sybetix.securechat.stubs.FingerprintSensorStandIn
import ua.sybetix.securechat.stubs.StandInServer

/** What every test starts from: fresh stand-ins, one stand-in server for the run, a locked app. */
object TestEnv {
    val server: StandInServer by lazy { StandInServer().start().also { System.setProperty("securechat.server", it.hostPort) } }
    val http get() = "https://${server.hostPort}"
    val context get() = ApplicationProvider.getApplicationContext<android.app.Application>()
    /** PinManager's own preferences: failed attempts, lockout and backgrounding times. */
    val profile get() = context.getSharedPreferences("securechat.profile", Context.MODE_PRIVATE)

    fun setUp() {
        server
        AndroidKeyStoreStandIn.install()
        LocalKeyVault(context).lock()
        SecureDatabase.destroy(context)
        MainActivity.LockSignals.unlockedInProcess = false
        MainActivity.LockSignals.forceLock.value = false
        AppLockState.isLocked = true
        FingerprintSensorStandIn.nextScan = null
    }

    /** The stand-in server's record of this app's device. */
    fun device(): JSONObject = server.snapshot().getJSONObject("devices")
        .getJSONObject(EncryptedBlobStore(context).get("device.id")!!.decodeToString())
}

/** Lets [ms] pass for the app: real time for its threads, the effects' clock and the main looper's. */
fun ComposeTestRule.tick(ms: Long = 100) {
    Thread.sleep(ms)
    mainClock.advanceTimeBy(ms)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
}

fun ComposeTestRule.waitUntilTrue(seconds: Long = 20, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000
    while (!condition()) { check(System.currentTimeMillis() < end) { "Timed out" }; tick() }
}

fun ComposeTestRule.waitForText(text: String, seconds: Long = 20) =
    waitUntilTrue(seconds) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

fun ComposeTestRule.type(label: String, text: String) =
    onAllNodes(hasSetTextAction() and hasText(label)).onFirst().run { performTextClearance(); performTextInput(text) }

/** Clicks the first clickable thing showing [text] through its click action, as a tap on its own part of the screen would. */
fun ComposeTestRule.click(text: String) =
    onAllNodes(hasText(text) and hasClickAction()).onFirst().apply { runCatching { performScrollTo() } }.performSemanticsAction(SemanticsActions.OnClick)

/** Creates the PIN on the first screen and waits for the registered home screen. */
fun ComposeTestRule.createPin(pin: String = "1234") {
    waitForText("Створити PIN")
    type("Стійкий вхідний PIN", pin)
    click("Створити PIN")
    waitForText("Додати контакт")
}

/** Enters [pin] on the lock screen. */
fun ComposeTestRule.unlock(pin: String) {
    type("PIN", pin)
    click("Розблокувати")
}

/** On the add-contact screen, A enters [code] and waits for [status]. */
fun ComposeTestRule.enterCode(code: String, status: String = "Співрозмовника додано") {
    type("Код з іншого пристрою", code)
    click("Додати")
    waitForText(status)
}

/** Pairs A with [peer] through a code the peer makes; returns the pair as the peer sees it. */
fun ComposeTestRule.pairWith(peer: Peer) = peer.api.createCode(peer.jwt).code.let { click("Додати контакт"); enterCode(it); peer.pair() }

/** Pairs A with a new [Peer] whose relay socket is then open. */
fun ComposeTestRule.pairWithNewPeer(): Pair<Peer, RemotePair> =
    Peer().register().let { peer -> peer to pairWith(peer).also { peer.connect(it); peer.next("auth_ok") } }

/** A second device in the same run: the app's own network and crypto classes with keys of its own. */
class Peer {
    private val keys = ConcurrentHashMap<String, KeyStore.Entry>()
    private fun <T> own(block: () -> T) = AndroidKeyStoreStandIn.asDevice(keys, block)
    private val identity = IdentityKeyManager()
    private val protocol = SecureMessageProtocol(identity)
    private val dh = X25519KeyAgreement.generateKeyPair()
    private val socket = ChatSocket("wss://${TestEnv.server.hostPort}")
    val frames = LinkedBlockingQueue<JSONObject>()
    val identityKey: ByteArray get() = own { Base64.decode(identity.encodedPublicKey(), Base64.NO_WRAP) }
    lateinit var jwt: String

    fun register(): Peer = own {
        val auth = AuthApi(TestEnv.http)
        val ts = System.currentTimeMillis() / 1000
        val id = auth.register(identityKey, dh.publicKey, ts, identity.sign("register$ts".toByteArray()))
        val challenge = auth.challenge(id)
        jwt = auth.login(id, challenge, identity.sign(challenge)).sessionJwt
        this
    }

    val api get() = PairApi(TestEnv.http)
    fun pair(): RemotePair = api.listPairs(jwt).single()

    fun connect(pair: RemotePair) = socket.connect(pair.pairId, jwt, object : ChatSocket.Listener {
        override fun onClosed(code: Int) { frames.put(JSONObject().put("type", "closed").put("code", code)) }
        override fun onFailure(message: String) = Unit
        override fun onFrame(frame: JSONObject) { frames.put(frame) }
    })

    /** The next frame of [type], skipping others. */
    fun next(type: String): JSONObject {
        while (true) {
            val frame = frames.poll(20, TimeUnit.SECONDS) ?: error("No $type frame")
            if (frame.optString("type") == type) return frame
        }
    }

    fun send(pair: RemotePair, text: String, tamper: Boolean = false): String {
        val envelope = own { protocol.encrypt(pair.pairId, protocol.decodePeerDhKey(pair.dhPublicKey), text) }
        val ciphertext = if (tamper) envelope.ciphertext.reversed() else envelope.ciphertext
        socket.send(JSONObject().put("type", "msg").put("msg_id", envelope.messageId).put("eph_pub", envelope.ephemeralPublicKey)
            .put("nonce", envelope.nonce).put("ciphertext", ciphertext).put("sig", envelope.signature))
        return envelope.messageId
    }

    fun read(pair: RemotePair, frame: JSONObject): String = protocol.decrypt(pair.pairId, dh.privateKey,
        identity.decodePeerPublicKey(Base64.decode(pair.identityPublicKey, Base64.NO_WRAP)),
        SecureMessageEnvelope(frame.getString("msg_id"), frame.getString("eph_pub"), frame.getString("nonce"), frame.getString("ciphertext"), frame.getString("sig")))

    fun ack(frame: JSONObject, type: String = "ack") = socket.send(JSONObject().put("type", type).put("msg_id", frame.getString("msg_id")))
}
