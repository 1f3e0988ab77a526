/*
 * Turns raw chat text with light markup into plain strings for previews or into styled lines for
 * rendering. parse caps the input, splits it into lines and sorts each one as a bullet, numbered
 * item or paragraph. split then cuts each line's content into text runs and emoji tokens, and
 * inline styles each text run with bold, code and italic spans. The caller's emojiExists check
 * decides which :e…: tokens become emoji.
 */
package ua.sybetix.securechat.ui

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight

object MessageFormat {
    /**
     * Removes the markers but keeps their content. Bold runs first: if the single-star pattern ran
     * first, "**hi**" would become "*hi*".
     */
    fun toPlainText(raw: String): String = raw
        .replace(Regex("\\*\\*(.+?)\\*\\*"), "$1")
        .replace(Regex("`([^`]+)`"), "$1")
        .replace(Regex("\\*([^*]+)\\*"), "$1")

    fun toPreviewText(
        raw: String,
        maxLength: Int = 200,
    ): String {
        // Every :e…: token becomes a generic smiley whether or not that emoji exists, and line
        // breaks become spaces. The result is trimmed and then cut to maxLength UTF-16 chars.
        val stripped = toPlainText(raw)
            .replace(Regex(":e[A-Za-z0-9_-]{1,64}:"), "🙂")
            .replace('\n', ' ')
            .trim()
        return stripped.take(maxLength)
    }

    /**
     * Work limits: at most 4000 characters are scanned, giving at most 200 lines, each clipped to
     * 500 characters. Text past these limits does not appear in the output.
     */
    private const val MAX_LINES = 200
    private const val MAX_LINE_LENGTH = 500
    private const val MAX_MARKUP_SCAN = 4_000
    /**
     * A star counts as a bullet only when whitespace follows it, so "* item" is a bullet while
     * "*word*" stays a paragraph for italic styling.
     */
    private val bullet = Regex("^\\s*[-*•]\\s+(.*)$")
    private val numbered = Regex("^\\s*(\\d{1,3})[.)]\\s+(.*)$")
    private val emoji = Regex(":e([A-Za-z0-9_-]{1,64}):")

    fun parse(
        raw: String,
        emojiExists: (String) -> Boolean = { false },
    ): List<MessageLine> {
        // Blank input still yields one empty paragraph, so callers always get at least one line
        // with one part.
        if (raw.isBlank()) return listOf(MessageLine(
            MessageLineKind.PARAGRAPH,
            "",
            listOf(MessagePart.Text(AnnotatedString(""))),
        ))
        // Numbering restarts after any line that is not a numbered item.
        var number = 0
        return raw.take(MAX_MARKUP_SCAN).split('\n').take(MAX_LINES).map { line ->
            val clipped = if (line.length > MAX_LINE_LENGTH) line.take(MAX_LINE_LENGTH) else line
            val bulletMatch = bullet.find(clipped)
            if (bulletMatch != null) {
                number = 0
                MessageLine(MessageLineKind.BULLET, "•", split(bulletMatch.groupValues[1], emojiExists))
            } else {
                val numberedMatch = numbered.find(clipped)
                if (numberedMatch != null) {
                    // The written number becomes the marker, and ")" is shown as ".": "3) milk"
                    // gives "3.".
                    number = numberedMatch.groupValues[1].toIntOrNull() ?: (number + 1)
                    MessageLine(
                        MessageLineKind.NUMBERED,
                        "$number.",
                        split(numberedMatch.groupValues[2], emojiExists),
                    )
                } else {
                    number = 0
                    MessageLine(MessageLineKind.PARAGRAPH, "", split(clipped, emojiExists))
                }
            }
        }
    }

    /**
     * Walks the text once. Where ":e" starts, an anchored match is tried, and only ids that
     * emojiExists accepts become Emoji parts, after the pending text is flushed. Other characters,
     * including rejected tokens, are copied one at a time. Example: "hi :eparty: ok" with party
     * known gives Text("hi "), Emoji("party"), Text(" ok").
     */
    private fun split(
        raw: String,
        emojiExists: (String) -> Boolean,
    ): List<MessagePart> {
        val parts = mutableListOf<MessagePart>()
        val text = StringBuilder()
        var index = 0
        while (index < raw.length) {
            val match = if (raw.startsWith(":e", index)) emoji.matchAt(raw, index) else null
            val id = match?.groupValues?.get(1)
            if (match != null && id != null && emojiExists(id)) {
                flushPlain(text, parts)
                parts += MessagePart.Emoji(id)
                index += match.value.length
            } else {
                text.append(raw[index++])
            }
        }
        flushPlain(text, parts)
        return parts.ifEmpty { listOf(MessagePart.Text(AnnotatedString(""))) }
    }

    /**
     * Skipping an empty buffer keeps adjacent emoji free of empty Text parts between them.
     */
    private fun flushPlain(
        source: StringBuilder,
        target: MutableList<MessagePart>,
    ) {
        if (source.isEmpty()) return
        target += MessagePart.Text(inline(source.toString()))
        source.clear()
    }

    /**
     * Pairs each opening marker with the nearest closing one and appends the text between them
     * without further parsing, so styles do not nest: "**a *b* c**" renders "a *b* c" in bold. An
     * empty or unclosed pair stays literal, so "****" stays "****".
     */
    private fun inline(raw: String): AnnotatedString = buildAnnotatedString {
        var index = 0
        while (index < raw.length) {
            when {
                raw.startsWith("**", index) -> {
                    val end = raw.indexOf("**", index + 2)
                    if (end <= index + 2) {
                        append("**")
                        index += 2
                    } else {
                        val style = pushStyle(SpanStyle(fontWeight = FontWeight.Bold))
                        try {
                            append(raw.substring(index + 2, end))
                        } finally {
                            pop(style)
                        }
                        index = end + 2
                    }
                }

                raw[index] == '`' -> {
                    val end = raw.indexOf('`', index + 1)
                    if (end <= index + 1) {
                        append('`')
                        index++
                    } else {
                        val style = pushStyle(SpanStyle(
                            color = SecureColors.CryptoGreen,
                            fontFamily = FontFamily.Monospace,
                            background = SecureColors.SurfaceHigh,
                        ))
                        try {
                            append(raw.substring(index + 1, end))
                        } finally {
                            pop(style)
                        }
                        index = end + 1
                    }
                }

                raw[index] == '*' -> {
                    val end = raw.indexOf('*', index + 1)
                    if (end <= index + 1) {
                        append('*')
                        index++
                    } else {
                        val style = pushStyle(SpanStyle(fontStyle = FontStyle.Italic))
                        try {
                            append(raw.substring(index + 1, end))
                        } finally {
                            pop(style)
                        }
                        index = end + 1
                    }
                }

                else -> append(raw[index++])
            }
        }
    }
}
