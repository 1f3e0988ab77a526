/*
 * A piece of a line's content: styled text or an emoji id.
 */
package ua.sybetix.securechat.ui

import androidx.compose.ui.text.AnnotatedString

sealed interface MessagePart {
    data class Text(val value: AnnotatedString) : MessagePart
    data class Emoji(val id: String) : MessagePart
}
