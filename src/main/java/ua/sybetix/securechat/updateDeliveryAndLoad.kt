/*
 * Changes one message's delivery state by id, then returns the pair's reloaded history.
 */
package ua.sybetix.securechat

internal fun updateDeliveryAndLoad(
    history: MessageHistoryStore,
    contact: Contact,
    messageId: String,
    delivery: String
): List<StoredMessage> {
    history.updateDelivery(contact.pairId, messageId, delivery)
    return history.load(contact.pairId)
}
