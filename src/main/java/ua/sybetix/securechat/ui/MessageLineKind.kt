/*
 * Layout of a parsed line: paragraph, bullet item or numbered item.
 */
package ua.sybetix.securechat.ui

enum class MessageLineKind { PARAGRAPH, BULLET, NUMBERED }
