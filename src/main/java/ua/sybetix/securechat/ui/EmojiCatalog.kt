package ua.sybetix.securechat.ui

import android.content.Context
import android.graphics.BitmapFactory
import android.util.LruCache
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

/**
 * The emoji catalog shipped inside the APK (`assets/emoji/<id>.png`).
 *
 * IDs are filename stems restricted to `[A-Za-z0-9_-]{1,64}`. A token is
 * `:e<id>:`.
 */
object EmojiCatalog {
    private const val ASSET_DIR = "emoji"
    private const val MAX_ID_LENGTH = 64
    private val VALID_ID = Regex("[A-Za-z0-9_-]{1,64}")
    private val TOKEN = Regex(":e([A-Za-z0-9_-]{1,64}):")

    @Volatile
    private var cachedIds: List<String>? = null
    /**
     * Holds at most 96 bitmaps; the default size counts entries, not bytes.
     */
    private val cache = LruCache<String, ImageBitmap>(96)

    /** All shipped emoji IDs, ordered by group key (see [groupOf]) and then by ID.
     *  The list is read once and cached; on failure it is empty. */
    fun ids(context: Context): List<String> {
        // Fast path without locking; @Volatile makes a list stored by another thread visible here.
        cachedIds?.let { return it }
        synchronized(this) {
            // Rechecked under the lock so threads that waited do not list the assets again.
            cachedIds?.let { return it }
            // A failed listing is also cached as an empty list, so later calls never retry.
            return runCatching {
                context.applicationContext.assets.list(ASSET_DIR)
                    ?.asSequence()
                    ?.filter { it.endsWith(".png", ignoreCase = true) }
                    ?.map { it.removeSuffix(".png") }
                    ?.filter { it.matches(VALID_ID) }
                    ?.sortedWith(compareBy({ groupOf(it) }, { it }))
                    ?.toList()
                    .orEmpty()
            }.getOrDefault(emptyList()).also { cachedIds = it }
        }
    }

    /** Whether [id] names a catalog file in this build. */
    fun exists(context: Context, id: String): Boolean = id in ids(context)

    /**
     * Picker group for an ID: the part before the first `_` if it is all
     * digits, otherwise the shared "•" group.
     */
    fun groupOf(id: String): String {
        val prefix = id.substringBefore('_')
        // all() is true for an empty prefix, so "_x" gets group "". "12_smile" gives "12", "smile"
        // gives "•".
        return if (prefix.all { it.isDigit() }) prefix else "•"
    }

    /** Distinct group keys, numeric groups by number first, the "•" group last. */
    fun groups(context: Context): List<String> =
        ids(context).map(::groupOf).distinct().sortedBy { it.toIntOrNull() ?: Int.MAX_VALUE }

    /**
     * Decode [id] into a [ImageBitmap], or null if it is not a valid ID or the
     * asset cannot be read or decoded. Decoded images are memoized.
     */
    fun bitmap(context: Context, id: String): ImageBitmap? {
        // Matching VALID_ID first keeps "/" and ".." out of the asset path.
        if (!id.matches(VALID_ID)) return null
        // Check and put are not atomic, so two threads may both decode an ID and the later put
        // wins. Failed decodes are not cached and are retried.
        cache.get(id)?.let { return it }
        val decoded = runCatching {
            context.applicationContext.assets.open("$ASSET_DIR/$id.png").use { stream ->
                BitmapFactory.decodeStream(stream)?.asImageBitmap()
            }
        }.getOrNull() ?: return null
        cache.put(id, decoded)
        return decoded
    }

    /** The token for [id] (`:e1f600:`), or an empty string for an invalid ID. */
    fun token(id: String): String = if (id.matches(VALID_ID)) ":e$id:" else ""

    /** Every token ID in [text], in order of appearance, duplicates kept. */
    fun tokensIn(text: String): List<String> =
        TOKEN.findAll(text).map { it.groupValues[1] }.toList()
}
