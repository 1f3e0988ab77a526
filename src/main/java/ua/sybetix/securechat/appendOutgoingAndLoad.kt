/*
 * Saves a sent message under the contact's pair id and returns that pair's reloaded history.
 */
package ua.sybetix.securechat

internal fun appendOutgoingAndLoad(
    history: MessageHistoryStore,
    contact: Contact,
    text: String,
    messageId: String
): List<StoredMessage> {
    history.append(contact.pairId, "out", text, messageId)
    return history.load(contact.pairId)
}
