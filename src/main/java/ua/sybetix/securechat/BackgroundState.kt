/*
 * Immutable snapshot of notification, battery, background-restriction, channel and boot-receiver
 * flags, two of them nullable.
 */
package ua.sybetix.securechat

data class BackgroundState(
    val notifications: Boolean,
    val batteryUnrestricted: Boolean,
    val backgroundRestricted: Boolean?,
    val channelEnabled: Boolean?,
    val bootReceiverEnabled: Boolean,
)
