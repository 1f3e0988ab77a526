package ua.sybetix.securechat

import android.content.Context

// The rest of a name control message is the peer's new display name.
internal fun renameRemote(context: Context?, contact: Contact, message: String) {
    // If the prefix is absent, the message is kept whole; an empty name is stored as is.
    val name = message.removePrefix(PROFILE_NAME_PREFIX)
    PairingStore(context!!).updateRemoteName(contact.pairId, name)
}
