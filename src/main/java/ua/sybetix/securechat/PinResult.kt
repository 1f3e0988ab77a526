/*
 * Outcomes of PinManager.verify; Rejected carries the running failure count and the delay it set,
 * Locked the milliseconds left.
 */
package ua.sybetix.securechat

sealed interface PinResult {
    data object NotConfigured : PinResult
    data object Accepted : PinResult
    data object PanicTriggered : PinResult
    data object StorageUnavailable : PinResult
    data class Rejected(val attempts: Int, val delayMillis: Long) : PinResult
    data class Locked(val remainingMillis: Long) : PinResult
    data object WipeRequired : PinResult
}
