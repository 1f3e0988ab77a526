/*
 * One rendered message line: its kind, list marker and content parts.
 */
package ua.sybetix.securechat.ui

data class MessageLine(
    val kind: MessageLineKind,
    val marker: String,
    val parts: List<MessagePart>,
)
