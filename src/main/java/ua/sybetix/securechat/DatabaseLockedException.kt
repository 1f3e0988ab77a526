/*
 * Internal IllegalStateException with a fixed message saying local storage is locked.
 */
package ua.sybetix.securechat

internal class DatabaseLockedException : IllegalStateException("Локальне сховище замкнене")
