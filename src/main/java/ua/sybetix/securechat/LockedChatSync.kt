package ua.sybetix.securechat

import android.content.Context
import java.util.concurrent.ConcurrentHashMap
import ua.sybetix.securechat.network.PairApi
import ua.sybetix.securechat.network.RemotePair

/**
 * Keeps transport sessions open for every active pair while the chat vault is
 * locked, and raises a local notification for incoming messages.
 */
class LockedChatSync(
    context: Context,
    private val registration: RegistrationCoordinator,
) {
    private val appContext = context.applicationContext
    private val sessions = ConcurrentHashMap<String, ChatSession>()
    private val notifiedMessageIds: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /**
     * Synchronized so overlapping calls cannot both open a session for the same pair.
     */
    @Synchronized
    fun sync() {
        if (!registration.ensureSession()) return
        val credentials = registration.chatCredentials() ?: return
        val jwt = credentials.sessionJwt
        val remote = runCatching {
            PairApi(ServerConfig.httpBase).listPairs(jwt)
        }.getOrElse { return }
        val keepAlive: Map<String, RemotePair> = remote.filter { it.state == "active" }
            .associateBy { it.pairId }

        // Disconnect sessions for pairs that are gone or no longer active.
        sessions.filterKeys { !keepAlive.containsKey(it) || sessions[it]?.isClosed() == true }
            .forEach { it.value.close() }
        // isClosed() != false is also true for a missing entry. Closed sessions leave the map, so
        // the loop below reconnects them.
        sessions.keys.removeAll { !keepAlive.containsKey(it) || sessions[it]?.isClosed() != false }

        // Connect sessions for newly active pairs.
        keepAlive.forEach { (pairId, pair) ->
            if (sessions.containsKey(pairId)) return@forEach
            val contact = Contact(
                pairId,
                pair.deviceId,
                pair.identityPublicKey,
                pair.dhPublicKey,
                "",
                "active",
                pair.presence,
            )
            val session = ChatSession(registration, contact, { "" }, BACKGROUND_PING_INTERVAL_SECONDS, false)
            sessions[pairId] = session
            session.connect(
                { messageId, plaintext ->
                    // Skip name control frames; only alert on real chats.
                    if (!plaintext.startsWith(PROFILE_NAME_PREFIX) &&
                        notifiedMessageIds.add(messageId)
                    ) {
                        ChatNotifications.showLocked(appContext)
                    }
                },
                { _, _ -> },
                { },
                { },
                "locked",
            )
        }
    }

    @Synchronized
    fun close() {
        sessions.values.forEach(ChatSession::close)
        sessions.clear()
    }
}
