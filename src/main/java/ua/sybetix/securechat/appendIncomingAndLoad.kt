/*
 * Saves an incoming message already marked "delivered", then returns the contact's full reloaded
 * history.
 */
package ua.sybetix.securechat

internal fun appendIncomingAndLoad(
    history: MessageHistoryStore,
    contact: Contact,
    message: String,
    messageId: String
): List<StoredMessage> {
    history.append(contact.pairId, "in", message, messageId, "delivered")
    return history.load(contact.pairId)
}
