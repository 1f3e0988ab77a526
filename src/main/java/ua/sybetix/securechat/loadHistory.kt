/*
 * Reads the stored history for the contact's pair id without writing anything.
 */
package ua.sybetix.securechat

internal fun loadHistory(history: MessageHistoryStore, contact: Contact): List<StoredMessage> = history.load(contact.pairId)
