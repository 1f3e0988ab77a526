/*
 * Holds a process-wide lock flag, starting locked, that is readable from any thread.
 */
package ua.sybetix.securechat

object AppLockState {
    @Volatile var isLocked: Boolean = true
}
