/*
 * A pairing code's status text, with pair id once given.
 */
package ua.sybetix.securechat.network

data class PairCodeStatus(val status: String, val pairId: String?)
