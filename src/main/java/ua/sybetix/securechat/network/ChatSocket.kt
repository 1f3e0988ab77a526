/*
 * Opens a WebSocket for one chat pair, sends an auth frame as soon as it opens, and passes each
 * parsed server frame or close or failure event to a caller-supplied Listener. The socket field
 * holds the socket from the latest connect. send writes through it, and close shuts it and clears
 * it. After that, send returns false until connect runs again.
 */
package ua.sybetix.securechat.network

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import java.util.concurrent.TimeUnit

private const val DEFAULT_PING_INTERVAL_SECONDS = 45L

/**
 * The default client uses pingIntervalSeconds. If a caller passes its own client, that parameter
 * is ignored.
 */
class ChatSocket(
    private val baseWebSocketUrl: String,
    pingIntervalSeconds: Long = DEFAULT_PING_INTERVAL_SECONDS,
    private val client: OkHttpClient = OkHttpClient.Builder()
        .pingInterval(pingIntervalSeconds, TimeUnit.SECONDS)
        .build(),
) {
    /**
     * Null before connect and after close.
     */
    private var socket: WebSocket? = null

    /**
     * onFailure receives fixed text only. The underlying exception is never passed on.
     */
    interface Listener {
        fun onClosed(code: Int)
        fun onFailure(message: String)
        fun onFrame(frame: JSONObject)
    }

    fun connect(
        pairId: String,
        jwt: String,
        listener: Listener,
        mode: String = "normal",
    ) {
        // Only 20 to 128 letters, digits, underscores or hyphens are accepted, so the id can go
        // straight into the URL path. A 19-character id throws IllegalArgumentException.
        require(pairId.matches(Regex("[A-Za-z0-9_-]{20,128}"))) { "Invalid pair id" }
        // This checks only the three-segment shape. The token's contents are not inspected.
        require(jwt.count { it == '.' } == 2) { "Invalid JWT" }
        require(mode == "normal" || mode == "locked") { "Invalid delivery mode" }
        val request = Request.Builder()
            .url(baseWebSocketUrl.trimEnd('/') + "/api/v2/chat/ws/" + pairId)
            .build()
        socket = client.newWebSocket(
            request,
            object : WebSocketListener() {
                // The JWT goes in the first frame rather than in the URL or headers.
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    webSocket.send(
                        JSONObject()
                            .put("type", "auth")
                            .put("jwt", jwt)
                            .put("pair_id", pairId)
                            .put("mode", mode)
                            .toString(),
                    )
                }

                // A frame that is not a JSON object is reported through onFailure, and the
                // connection stays open.
                override fun onMessage(webSocket: WebSocket, text: String) {
                    try {
                        listener.onFrame(JSONObject(text))
                    } catch (exception: Exception) {
                        listener.onFailure("Malformed server frame")
                    }
                }

                override fun onFailure(webSocket: WebSocket, throwable: Throwable, response: Response?) {
                    listener.onFailure("WebSocket connection failed")
                }

                // The server's close (4002/4003 for a revoked pair) is answered, so onClosed follows.
                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                    webSocket.close(code, null)
                }

                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                    listener.onClosed(code)
                }
            },
        )
    }

    /**
     * A frame without a type gives "" from optString and so fails the require. Without a socket
     * the result is false.
     */
    fun send(frame: JSONObject): Boolean {
        val type = frame.optString("type")
        require(type in setOf("msg", "ack", "received")) { "Unsupported frame type" }
        return socket?.send(frame.toString()) ?: false
    }

    /**
     * Code 1000 is a normal closure. The listener's onClosed can still arrive after socket is
     * cleared.
     */
    fun close() {
        socket?.close(1000, "client closed")
        socket = null
    }
}
