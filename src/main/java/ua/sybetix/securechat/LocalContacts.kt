/*
 * Returns contacts already held in the pairing store, with no network call.
 */
package ua.sybetix.securechat

internal suspend fun localContacts(pairingStore: PairingStore): List<Contact> {
    return pairingStore.contacts()
}
