package ua.sybetix.securechat

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.net.ServerSocket
import java.net.URL
import java.util.concurrent.LinkedBlockingQueue
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import ua.sybetix.securechat.stubs.StandInServer

/** Sends this JVM's HTTPS through a proxy on [port] (by default one where nothing answers) while [block] runs. */
fun <T> throughProxy(port: Int = ServerSocket(0).use { it.localPort }, block: () -> T): T {
    // The JDK exempts localhost from proxies by default, so clearing http.nonProxyHosts (which
    // HTTPS also uses) sends localhost through the proxy too. The default port comes from a socket
    // that is opened and closed at once, so nothing listens there.
    val settings = mapOf("https.proxyHost" to "localhost", "https.proxyPort" to "$port", "http.nonProxyHosts" to "")
    // Unset properties come back as null, and the finally block clears those instead of setting
    // them.
    val before = settings.mapValues { System.getProperty(it.key) }
    settings.forEach { (key, value) -> System.setProperty(key, value) }
    try {
        return block()
    } finally {
        before.forEach { (key, value) -> if (value == null) System.clearProperty(key) else System.setProperty(key, value) }
    }
}

@RunWith(AndroidJUnit4::class)
class UpdateCheckTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Before fun setUp() = TestEnv.setUp()

    /**
     * Waits up to 20 seconds for AppUpdateManager.state to reach UpToDate.
     */
    private fun checked() = compose.waitUntil(20_000) { AppUpdateManager.state.value == UpdateState.UpToDate }
    private fun noUpdateOffered() = compose.onAllNodesWithText("Оновити до", substring = true).assertCountEquals(0)

    @Test
    fun theCheckOnResumeRefusesTheStandInsSignatureAndOffersNoUpdate() {
        // setup() takes the activity through create, start and resume, which starts the check that
        // runs on resume; use closes the controller afterwards.
        Robolectric.buildActivity(MainActivity::class.java).setup().use {
            checked()
            compose.waitForText("Створити PIN")
            noUpdateOffered()
            compose.createPin()
            noUpdateOffered()
        }
    }

    @Test
    fun foreignSignatureWrongAlgorithmMalformedPayloadAndServerErrorEndUpToDate() {
        val manifest = URL("${TestEnv.http}/updates/update.json").readText()
        fun changed(key: String, value: String) = MockResponse().setBody(JSONObject(manifest).put(key, value).toString())
        // Each check takes one answer in this order: unchanged, wrong algorithm, payload that is
        // not base64, a body that is not JSON, then HTTP 500.
        val answers = LinkedBlockingQueue(listOf(MockResponse().setBody(manifest), changed("algorithm", "RSA_PKCS1_SHA256"),
            changed("payload", "not base64!"), MockResponse().setBody("<html>"), MockResponse().setResponseCode(500)))
        val proxy = MockWebServer()
        proxy.useHttps(HandshakeCertificates.Builder().heldCertificate(HeldCertificate.decode(File(StandInServer.dir, "server.pem").readText()))
            .build().sslSocketFactory(), true)
        proxy.dispatcher = object : Dispatcher() {
            override fun peek() = MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END)
            // Any other path, or a call after the queue is empty, gets a 503.
            override fun dispatch(request: RecordedRequest) = if (request.method == "CONNECT") peek()
                else answers.takeIf { request.path == "/updates/update.json" }?.poll() ?: MockResponse().setResponseCode(503)
        }
        // The manifest client may hold a pooled connection that goes straight to the stand-in.
        (AppUpdateManager::class.java.getDeclaredField("client").apply { isAccessible = true }.get(null) as OkHttpClient).connectionPool.evictAll()
        proxy.start()
        try {
            throughProxy(proxy.port) {
                // answers.size is read once, so this makes five checks.
                repeat(answers.size) {
                    AppUpdateManager.check(TestEnv.context)
                    checked()
                }
                assertTrue(answers.isEmpty())
            }
        } finally {
            proxy.shutdown()
        }
    }
}
