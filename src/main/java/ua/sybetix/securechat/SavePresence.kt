/*
 * Stores a contact's presence state through PairingStore; the context must be non-null.
 */
package ua.sybetix.securechat

import android.content.Context

internal fun savePresence(context: Context?, contact: Contact, nextPresence: String) {
    PairingStore(context!!).updatePresence(contact.pairId, nextPresence)
}
