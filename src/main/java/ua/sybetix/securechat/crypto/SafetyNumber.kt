package ua.sybetix.securechat.crypto

import java.math.BigInteger
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.Arrays

/**
 * 60 digits in groups of 5 from iterated SHA-256 over both identity keys, sorted so that both
 * devices get the same number.
 */
object SafetyNumber {
    fun compute(localIdentityKey: ByteArray, peerIdentityKey: ByteArray): String {
        val (first, second) = listOf(localIdentityKey, peerIdentityKey).sortedWith { a, b -> Arrays.compareUnsigned(a, b) }
        val input = ByteBuffer.allocate(8 + first.size + second.size).putInt(first.size).put(first).putInt(second.size).put(second).array()
        val digest = MessageDigest.getInstance("SHA-256")
        var hash = input
        repeat(5200) { digest.update(hash); hash = digest.digest(input) }
        return BigInteger(1, hash).mod(BigInteger.TEN.pow(60)).toString().padStart(60, '0').chunked(5).joinToString(" ")
    }
}
