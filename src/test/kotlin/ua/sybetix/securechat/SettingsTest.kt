/*
 * Sets every settings field through the UI, recreates the activity and checks that the values read
 * back. It then unlocks with the changed PIN. Along the way it checks that saving a name sends the
 * name to the paired peer as an encrypted message. It also checks that renaming and unlinking a
 * contact show up in the security log.
 */
package ua.sybetix.securechat

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric

@RunWith(AndroidJUnit4::class)
class SettingsTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Before fun setUp() = TestEnv.setUp()

    /**
     * Label of the auto-unlink period field, used both to type into it and to find it again after
     * recreation.
     */
    private val months = "Відв’язати неактивні пари через, міс. (1–12)"

    @Test
    fun settingsSaveAndReadBackAfterRecreation() {
        Robolectric.buildActivity(MainActivity::class.java).setup().use {
            compose.createPin()
            val (peer, pair) = compose.pairWithNewPeer()
            peer.send(pair, "hi")
            compose.waitUntilTrue { peer.frames.any { f -> f.optString("type") == "ack" } } // the app's session is open
            compose.click("Налаштування")
            // A name made only of a space is refused.
            compose.type("Ваше ім’я", " ")
            compose.click("Зберегти ім’я")
            compose.waitForText("Name is required")
            compose.type("Ваше ім’я", "Olena")
            compose.click("Зберегти ім’я")
            assertEquals("\u0000SC_NAME:Olena", peer.read(pair, peer.next("msg")))
            listOf("Показувати ім’я контакту", "Показувати текст повідомлення", "Без звуку").forEach { compose.click(it) }
            compose.type(months, "3")
            compose.click("Зберегти строк")
            compose.waitForText("Строк збережено")
            compose.type("Новий PIN", "5678")
            compose.click("Змінити PIN")
            compose.waitForText("PIN змінено", 60)
            compose.type("Панічний PIN", "0000")
            compose.click("Зберегти панічний PIN")
            compose.waitForText("Панічний PIN встановлено", 60)
            compose.click("Назад")
            compose.click("Перейменувати")
            compose.type("Ім’я", "Friend")
            compose.click("Зберегти")
            compose.waitForText("Friend")
            compose.click("Відв’язати")
            compose.waitForText("Контактів ще немає")

            it.recreate()
            // The saved period is also sent to the server, so after recreation this waits until
            // the device record shows 3.
            compose.waitUntil(20_000) { TestEnv.device().getInt("months") == 3 }
            compose.click("Налаштування")
            compose.onNode(hasSetTextAction() and hasText("Ваше ім’я")).assert(hasText("Olena"))
            compose.onNode(hasSetTextAction() and hasText(months)).assert(hasText("3"))
            compose.onAllNodesWithText("Показувати ім’я контакту").onFirst().assertIsOn()
            compose.onAllNodesWithText("Показувати текст повідомлення").onFirst().assertIsOn()
            compose.onAllNodesWithText("Без звуку").onFirst().assertIsSelected()
            // Takes the last word of each log line about a contact. The newest entry comes first,
            // so unlinking is listed before renaming.
            val log = compose.onAllNodesWithText("Контакт ", substring = true).fetchSemanticsNodes().map { node -> node.config[SemanticsProperties.Text].joinToString().substringAfterLast(' ') }
            assertEquals(listOf("відв’язано", "перейменовано"), log)
            compose.click("Видалити панічний PIN")
            compose.waitForText("Панічний PIN не встановлено")

            compose.click("Назад")
            it.get().onBackPressedDispatcher.onBackPressed()
            // The old PIN 1234 now counts as a wrong try, and only the changed 5678 unlocks.
            for ((pin, answer) in listOf("1234" to "Невірний PIN (1/11)", "5678" to "Додати контакт")) {
                compose.unlock(pin)
                compose.waitForText(answer)
            }
        }
    }
}
