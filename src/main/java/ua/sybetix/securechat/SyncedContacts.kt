/*
 * Merges the given remote pairs into the pairing store and returns its updated contact list.
 */
package ua.sybetix.securechat

import ua.sybetix.securechat.network.RemotePair

internal suspend fun syncedContacts(
    pairingStore: PairingStore,
    pairs: List<RemotePair>,
): List<Contact> {
    pairingStore.addAll(pairs)
    return pairingStore.contacts()
}
