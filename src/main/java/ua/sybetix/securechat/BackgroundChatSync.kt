/*
 * Keeps one ChatSession per active contact and routes its events into local stores on fresh
 * threads. sync reconciles the session map with the contact list: it closes sessions for removed,
 * inactive or already-closed pairs and connects new ones. Callbacks store messages, delivery
 * states, remote profile names and presence, and show a notification when the app is hidden or
 * locked. close tears everything down, and publishProfileName sends the local name over every open
 * session.
 */
package ua.sybetix.securechat

import android.content.Context
import java.util.concurrent.ConcurrentHashMap

class BackgroundChatSync(
    context: Context,
    private val registration: RegistrationCoordinator,
    private val onContactUpdated: () -> Unit = {},
) {
    private val appContext = context.applicationContext
    private val sessions = ConcurrentHashMap<String, ChatSession>()

    // Synchronized so that overlapping syncs cannot open two sessions for one pair.
    @Synchronized
    fun sync(contacts: List<Contact>) {
        val active = contacts.filter { it.state == "active" }.associateBy { it.pairId }
        // Closes stale sessions before removeIf drops them from the map.
        sessions.filter { (pairId, session) -> pairId !in active || session.isClosed() }.forEach { (_, session) -> session.close() }
        sessions.entries.removeIf { (pairId, session) -> pairId !in active || session.isClosed() }
        active.forEach { (pairId, contact) ->
            if (!sessions.containsKey(pairId)) {
                // The profile name is read from the store on each call, so it stays current.
                val session = ChatSession(registration, contact, profileNameProvider = { ProfileStore(appContext).name() }, BACKGROUND_PING_INTERVAL_SECONDS)
                sessions[pairId] = session
                session.connect(
                    onMessage = { messageId, plaintext ->
                        Thread {
                            // Prefixed plaintext is a profile-name update, so it is stored as the
                            // remote name and kept out of history.
                            if (plaintext.startsWith(PROFILE_NAME_PREFIX)) {
                                PairingStore(appContext).updateRemoteName(pairId, plaintext.removePrefix(PROFILE_NAME_PREFIX))
                                onContactUpdated()
                            } else {
                                val inserted = MessageHistoryStore(appContext).append(pairId, "in", plaintext, messageId, "delivered")
                                // Notifies only when append reports an insert and the chat isn't
                                // visible, meaning the app is in the background or locked.
                                if (inserted && (!AppVisibility.isForeground || AppLockState.isLocked)) {
                                    ChatNotifications.show(appContext, contact, messageId, plaintext)
                                }
                            }
                        }.start()
                    },
                    onDelivery = { messageId, state ->
                        Thread { MessageHistoryStore(appContext).updateDelivery(pairId, messageId, state) }.start()
                    },
                    {},
                    onPresence = { presence ->
                        Thread {
                            PairingStore(appContext).updatePresence(pairId, presence)
                            onContactUpdated()
                        }.start()
                    },
                )
            }
        }
    }

    @Synchronized
    fun close() {
        sessions.values.forEach { it.close() }
        sessions.clear()
    }

    fun publishProfileName(name: String) {
        // The name is trimmed and cut to 48 characters, so "  Alice  " sends the prefix plus
        // "Alice".
        val payload = PROFILE_NAME_PREFIX + name.trim().take(48)
        // Each send runs on its own thread, so sessions are not blocked one after another.
        sessions.values.forEach { session -> Thread { session.send(payload) }.start() }
    }
}
