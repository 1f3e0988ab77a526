/*
 * Compose visual transformation: the stored text keeps its tokens, while the display shows one
 * placeholder character per token. filter builds the display string and a forward offset table in
 * one pass, then inverts that into a reverse table for the returned OffsetMapping.
 */
package ua.sybetix.securechat

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

// Shows each ":e...:" token as a single glyph and maps cursor offsets between the source and displayed text.
internal class EmojiTokenTransformation : VisualTransformation {
    /**
     * A token is a colon, 'e', 1 to 64 letters, digits, underscores or hyphens, then a colon.
     */
    private val token = Regex(":e[A-Za-z0-9_-]{1,64}:")

    override fun filter(text: AnnotatedString): TransformedText {
        val sourceText = text.text
        val matches = token.findAll(sourceText).toList()
        // With no tokens, the text and the identity mapping are returned, so no tables are built.
        if (matches.isEmpty()) return TransformedText(text, OffsetMapping.Identity)
        val transformed = StringBuilder(sourceText.length)
        // forward[i] is the display offset for source offset i; the extra slot covers the cursor
        // at the end of the text.
        val forward = IntArray(sourceText.length + 1)
        var transformedOffset = 0
        var sourceOffset = 0
        matches.forEach { match ->
            while (sourceOffset < match.range.first) {
                forward[sourceOffset] = transformedOffset
                transformed.append(sourceText[sourceOffset])
                sourceOffset++
                transformedOffset++
            }
            // Every offset inside a token maps to the glyph's position, so the cursor cannot rest
            // inside a token.
            for (offset in match.range) forward[offset] = transformedOffset
            transformed.append('☺')
            transformedOffset++
            sourceOffset = match.range.last + 1
            forward[sourceOffset] = transformedOffset
        }
        while (sourceOffset < sourceText.length) {
            forward[sourceOffset] = transformedOffset
            transformed.append(sourceText[sourceOffset])
            sourceOffset++
            transformedOffset++
        }
        forward[sourceText.length] = transformedOffset
        // Each displayed offset maps back to the smallest source offset that lands on it.
        val reverse = IntArray(transformedOffset + 1) { sourceText.length }
        for (source in forward.indices) {
            val mapped = forward[source]
            // Lowest source wins; for example, 'a:ex:b' gives forward [0,1,1,1,1,2,3] and reverse
            // [0,1,5,6].
            if (source < reverse[mapped]) reverse[mapped] = source
        }
        val mapping = object : OffsetMapping {
            // Clamping keeps any cursor offset within the table bounds.
            override fun originalToTransformed(offset: Int): Int = forward[offset.coerceIn(0, sourceText.length)]
            override fun transformedToOriginal(offset: Int): Int = reverse[offset.coerceIn(0, transformedOffset)]
        }
        return TransformedText(AnnotatedString(transformed.toString()), mapping)
    }
}
