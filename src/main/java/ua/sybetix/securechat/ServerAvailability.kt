/*
 * Holds a connection status label and, once known, the reachable server's address.
 */
package ua.sybetix.securechat

internal data class ServerAvailability(
    val label: String,
    val address: String? = null,
)
