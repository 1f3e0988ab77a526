/*
 * Tests the emoji picker, message formatting and emoji usage counting. The UI test types formatted
 * text, inserts picked emoji at the cursor and sends the message. It then checks the rendered
 * spans, the list markers and the recents tab. Two plain tests check EmojiUsageStore with 64 known
 * ids and MessageFormat.parse on edge cases. In the field, an emoji is kept as :e<id>: in the
 * input text and shown as one character in the editable text.
 */
package ua.sybetix.securechat

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextInputSelection
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import ua.sybetix.securechat.ui.EmojiUsageStore
import ua.sybetix.securechat.ui.MessageFormat
import ua.sybetix.securechat.ui.MessageLineKind
import ua.sybetix.securechat.ui.MessagePart

@RunWith(AndroidJUnit4::class)
class EmojiTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Before fun setUp() = TestEnv.setUp()

    private fun tap(id: String) = compose.onNodeWithContentDescription("Емодзі $id").performClick()
    /**
     * Lists the id of every emoji on screen, in display order, by stripping the "Емодзі " prefix
     * from each content description.
     */
    private fun shownEmoji() = compose.onAllNodes(hasContentDescription("Емодзі ", substring = true)).fetchSemanticsNodes()
        .map { it.config[SemanticsProperties.ContentDescription].single().removePrefix("Емодзі ") }

    @Test
    fun pickedEmojiGoToTheCursorAndSentMessagesShowImagesAndFormatting() {
        Robolectric.buildActivity(MainActivity::class.java).setup().use {
            compose.createPin()
            compose.pairWithNewPeer()
            compose.click("Співрозмовник")
            compose.waitForText("Захищене з’єднання встановлено")
            compose.click("☺")
            listOf("Обличчя", "Люди", "Символи", "Інше", "•").forEach { tab -> compose.waitForText(tab) }
            // Before anything is picked, only these two emoji are shown.
            assertEquals(listOf("0_smile", "0_wink"), shownEmoji())
            val input = compose.onNode(hasSetTextAction())
            val typed = "**Жирний** *нахил* `код`\n- пункт\n7) сьомий\nab"
            input.performTextInput(typed)
            // Puts the cursor between a and b on the last line, so each pick must land there and
            // move the cursor past itself.
            input.performTextInputSelection(TextRange(typed.length - 1))
            tap("0_smile")
            compose.click("Люди")
            tap("1_wave")
            tap("1_wave")
            val field = input.fetchSemanticsNode().config
            // InputText holds the codes. EditableText holds the rendered form, where each of the
            // three emoji is a single ☺ character between a and b.
            assertEquals("a:e0_smile::e1_wave::e1_wave:b", field[SemanticsProperties.InputText].text.substringAfterLast('\n'))
            assertEquals("a☺☺☺b", field[SemanticsProperties.EditableText].text.substringAfterLast('\n'))
            compose.click("Надіслати")
            compose.waitForText("сьомий")
            // The markers are gone from the shown line, and each word carries one span: bold,
            // italic and monospace, checked in that order.
            val text = compose.onAllNodesWithText("Жирний нахил код").fetchSemanticsNodes().single().config[SemanticsProperties.Text].single()
            assertEquals(listOf("Жирний" to FontWeight.Bold, "нахил" to FontStyle.Italic, "код" to FontFamily.Monospace),
                text.spanStyles.map { text.text.substring(it.start, it.end) to (it.item.fontWeight ?: it.item.fontStyle ?: it.item.fontFamily) })
            // Each text must appear exactly once. The list line shows a bullet, the 7) line is
            // shown as 7., and a and b are separate nodes around the emoji.
            listOf("•", "пункт", "7.", "a", "b").forEach { text -> compose.onAllNodesWithText(text).fetchSemanticsNodes().single() }
            // No raw :e code may remain anywhere on screen after sending.
            assertEquals(0, compose.onAllNodesWithText(":e", substring = true).fetchSemanticsNodes().size)
            compose.click("☺")
            compose.waitForText("Часто")
            // After use, the Часто tab orders emoji by use count, so 1_wave, picked twice, comes
            // before 0_smile, picked once.
            assertEquals(listOf("1_wave", "0_smile"), shownEmoji())
        }
    }

    @Test
    fun aNewEmojiIsCountedWhenSixtyFourAreAlreadyKnown() {
        val usage = EmojiUsageStore(TestEnv.context)
        (1..64).forEach { usage.record("e$it") }
        usage.record("new")
        assertTrue("new" in usage.frequent(64))
    }

    @Test
    fun formattingRules() {
        // The predicate accepts only the id ok, so :eok: becomes an emoji part while :enope: stays
        // text.
        val lines = MessageFormat.parse("- 1. x\n**a :eok: b** :enope:\n**open *i*") { it == "ok" }
        assertEquals(listOf(MessageLineKind.BULLET, MessageLineKind.PARAGRAPH, MessageLineKind.PARAGRAPH), lines.map { it.kind })
        // On a bullet line, a leading 1. stays text rather than starting a second list. Bold
        // spanning an emoji keeps its ** markers literally. An unclosed ** stays literal, while
        // the closed *i* loses its markers.
        assertEquals(listOf("1. x", "**a [ok] b** :enope:", "**open i"), lines.map { line ->
            line.parts.joinToString("") { (it as? MessagePart.Text)?.value?.text ?: "[${(it as MessagePart.Emoji).id}]" } })
    }
}
