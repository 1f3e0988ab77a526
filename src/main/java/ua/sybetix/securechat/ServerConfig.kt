/*
 * Picks the server the app talks to by probing each candidate's health endpoint on a background
 * pool, and publishes the outcome through a state flow. The first successful probe records its
 * host and marks it connected. If every probe fails, the status becomes unavailable. The HTTP and
 * WebSocket base URLs read the selected host, falling back to the default until one is chosen,
 * while the update URLs always name the default host.
 */
package ua.sybetix.securechat

import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import okhttp3.OkHttpClient
import okhttp3.Request

internal object ServerConfig {
    // Fallback used while no server has been selected by a successful probe. The system property
    // securechat.server ("host:port") points every URL naming this host elsewhere.
    private val DEFAULT_SERVER = System.getProperty("securechat.server") ?: "securechat.example"

    /**
     * Sizes the probe pool and the remaining counter, so with one entry there is one thread and
     * one probe per round.
     */
    private val candidates = listOf(DEFAULT_SERVER)

    /**
     * Stays null until a probe succeeds and is never cleared afterwards, so once set it is final
     * for the process.
     */
    private val selectedServer = AtomicReference<String?>(null)
    private val probeInProgress = AtomicBoolean(false)
    private val mutableAvailability = MutableStateFlow(
        ServerAvailability("Перевіряємо підключення до сервера…"),
    )

    val availability: StateFlow<ServerAvailability> = mutableAvailability.asStateFlow()

    // Shared executor running one health probe per candidate.
    private val probeExecutor = Executors.newFixedThreadPool(candidates.size)

    private val probeClient = OkHttpClient.Builder()
        .connectTimeout(2, TimeUnit.SECONDS)
        .readTimeout(2, TimeUnit.SECONDS)
        .callTimeout(3, TimeUnit.SECONDS)
        .build()

    fun startAvailabilityChecks() {
        // Skips probing once a server is selected; the compareAndSet lets only one caller start a
        // round while another is running.
        if (selectedServer.get() != null || !probeInProgress.compareAndSet(false, true)) return
        // Counts unfinished probes so that the probe finishing last decides the failure status.
        val remaining = AtomicInteger(candidates.size)
        candidates.forEach { host ->
            probeExecutor.execute {
                try {
                    val request = Request.Builder()
                        .url("https://$host/api/v2/health")
                        .get()
                        .build()
                    probeClient.newCall(request).execute().use { response ->
                        if (response.isSuccessful && selectedServer.compareAndSet(null, host)) {
                            mutableAvailability.value = ServerAvailability(
                                label = "Підключено до сервера",
                                address = host,
                            )
                        }
                    }
                } catch (e: Exception) {
                    // an unreachable server is simply not selected
                } finally {
                    // Reports the server as unavailable only after every probe has finished
                    // without a selection; with one candidate, the count goes from 1 to 0 here.
                    if (remaining.decrementAndGet() == 0 && selectedServer.get() == null) {
                        mutableAvailability.value = ServerAvailability(
                            label = "Сервер недоступний",
                        )
                    }
                    // Clears the flag once all probes are done, so a later call can retry after a
                    // failed round.
                    if (remaining.get() == 0) probeInProgress.set(false)
                }
            }
        }
    }

    /**
     * Changes value after selection, so callers should read the base URLs after probing rather
     * than cache them earlier.
     */
    private val server: String
        get() = selectedServer.get() ?: DEFAULT_SERVER

    val httpBase: String
        get() = "https://$server"

    val webSocketBase: String
        get() = "wss://$server"

    fun updateManifestUrls(): List<String> = listOf(
        "https://$DEFAULT_SERVER/updates/update.json",
    )

    fun updateApkUrls(): List<String> = listOf(
        "https://$DEFAULT_SERVER/updates/SecureChat.apk",
    )
}
