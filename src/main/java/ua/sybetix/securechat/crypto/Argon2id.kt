/*
 * Derives a fixed number of bytes from a PIN and a salt with Argon2id at fixed cost settings;
 * PinHasher and PinKek both call it.
 */
package ua.sybetix.securechat.crypto

import org.bouncycastle.crypto.generators.Argon2BytesGenerator
import org.bouncycastle.crypto.params.Argon2Parameters

internal object Argon2id {
    /**
     * The cost is 64 MiB of memory, three passes and four lanes; changing any of these changes
     * every output, so stored hashes would stop matching.
     */
    private const val MEMORY_KIB = 65_536; private const val ITERATIONS = 3; private const val PARALLELISM = 4
    fun derive(pin: CharArray, salt: ByteArray, outputBytes: Int): ByteArray {
        require(outputBytes in 16..1024) { "Invalid Argon2 output length" }
        val generator = Argon2BytesGenerator()
        generator.init(Argon2Parameters.Builder(Argon2Parameters.ARGON2_id).withSalt(salt).withIterations(ITERATIONS).withMemoryAsKB(MEMORY_KIB).withParallelism(PARALLELISM).build())
        return ByteArray(outputBytes).also { generator.generateBytes(pin.concatToString().toByteArray(Charsets.UTF_8), it) }
    }
}
