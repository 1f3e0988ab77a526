package ua.sybetix.securechat.ui

import android.content.Context
import ua.sybetix.securechat.storage.EncryptedBlobStore
import org.json.JSONObject

/**
 * Emoji usage counts, kept as JSON in the encrypted blob store. The map is
 * trimmed to the 64 most used entries on every write.
 */
class EmojiUsageStore(context: Context) {
    private val store = EncryptedBlobStore(context.applicationContext)

    private fun read(): MutableMap<String, Int> {
        val raw = store.get(KEY)?.toString(Charsets.UTF_8) ?: return mutableMapOf()
        // Unparseable JSON reads as empty, so the next record replaces all stored counts.
        return runCatching {
            val json = JSONObject(raw)
            buildMap {
                // Non-numeric values count as 0.
                for (key in json.keys()) put(key, json.optInt(key, 0))
            }.toMutableMap()
        }.getOrDefault(mutableMapOf())
    }

    /** Counts one use of [id]; invalid IDs are ignored. */
    fun record(id: String) {
        if (!id.matches(Regex("[A-Za-z0-9_-]{1,64}"))) return
        val counts = read()
        counts[id] = (counts[id] ?: 0) + 1
        // keep only the 64 most used entries; among equal counts the one just used stays
        val trimmed = counts.entries.sortedWith(compareByDescending<Map.Entry<String, Int>> { it.value }.thenBy { it.key != id }).take(64)
            .associate { it.key to it.value }
        // A failed write is dropped and this use goes uncounted.
        runCatching { store.put(KEY, JSONObject(trimmed).toString().toByteArray(Charsets.UTF_8)) }
    }

    /** Most-used IDs, most frequent first. */
    fun frequent(limit: Int = 24): List<String> =
        read().entries.sortedByDescending { it.value }.take(limit).map { it.key }

    private companion object {
        const val KEY = "emoji.usage"
    }
}
