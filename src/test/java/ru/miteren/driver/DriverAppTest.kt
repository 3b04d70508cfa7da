/*
 * Runs MainActivity under Robolectric and drives its Compose screens as a real user would, against
 * the stub server. Every test logs in, reaches the home screen, then checks a relaunch that asks
 * for the PIN, opening and closing a waybill, drawing a signature, the profile pages with logout,
 * and pull-to-refresh, through on-screen texts, toasts and the session preferences. Waits poll for
 * up to 20 s and idle the main looper on each poll, because answers come from the stub over the
 * network.
 */
package ru.miteren.driver

import android.content.Context
import android.os.Looper.getMainLooper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DriverAppTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    companion object {
        // The stub starts once for the class, before the rule launches any activity.
        @BeforeClass
        @JvmStatic
        fun server() = StubServer.start()
    }

    /**
     * Substring matching lets a label with a changing tail, such as the waybill number, match.
     */
    private fun SemanticsNodeInteractionsProvider.shows(text: String) =
        onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    /**
     * Idling the main looper on each poll lets posted UI work run before the condition is checked.
     */
    private fun until(condition: () -> Boolean) = rule.waitUntil(20_000) {
        shadowOf(getMainLooper()).idle()
        condition()
    }

    private fun waitFor(text: String) = until { rule.shows(text) }

    /**
     * Requiring a text action picks the input field, not some other node with the same word.
     */
    private fun field(label: String) = rule.onNode(hasText(label) and hasSetTextAction())

    private fun login(pass: String = "park123") {
        waitFor("Телефон")
        field("Телефон").performTextInput("79000000001")
        // Replacing the text lets a retry overwrite the earlier password instead of appending to
        // it.
        field("Пароль").performTextReplacement(pass)
        rule.onNodeWithText("Войти").performClick()
    }

    private fun home() {
        login()
        waitFor("Иванов Иван Иванович")
        // Home is ready only once the new-waybill button has appeared as well as the name.
        until { rule.shows("Новый путевой лист") }
    }

    /**
     * The same preference file that SecureBridge uses for the session.
     */
    private val prefs get() = rule.activity.getSharedPreferences("taxichi_pro_session", Context.MODE_PRIVATE)

    @Test
    fun loginRejectsWrongPasswordThenOpensHome() {
        login("wrong")
        waitFor("Неверный телефон или пароль")
        field("Пароль").performTextReplacement("park123")
        rule.onNodeWithText("Войти").performClick()
        waitFor("Иванов Иван Иванович")
        // A successful login marks the session as logged in.
        assertTrue(prefs.getBoolean("logged_in", false))
    }

    @Test
    fun savedSessionAsksPinAfterRestart() {
        home()
        // Finishing and relaunching with a saved session leads to the PIN prompt, not the password
        // form.
        rule.activity.finish()
        ActivityScenario.launch(MainActivity::class.java)
        waitFor("PIN")
        field("PIN").performTextInput("nope")
        rule.onNodeWithText("Войти").performClick()
        waitFor("Неверный PIN")
        // For this account the PIN is the login password.
        field("PIN").performTextReplacement("park123")
        rule.onNodeWithText("Войти").performClick()
        waitFor("Иванов Иван Иванович")
    }

    @Test
    fun opensWaybillFromStartAndClosesIt() {
        home()
        prefs.edit().putString("signature", "M1,1L20,20").commit()
        rule.onNodeWithText("Новый путевой лист").performClick()
        // The start odometer; the closing value of 125600 below is higher, so closing is accepted.
        field("Пробег, км").performTextInput("125500")
        rule.onNodeWithText("Запустить путевой лист").performClick()
        waitFor("Путевой лист № ")
        waitFor("Пробег на начало: 125500")
        rule.onNodeWithText("Закрыть смену").performClick()
        field("Пробег, км").performTextInput("125600")
        rule.onNodeWithText("Подтвердить и закрыть смену").performClick()
        // The close is confirmed by a toast, after which home shows no open waybill.
        until { ShadowToast.getTextOfLatestToast() == "ЭПЛ закрыт" }
        waitFor("Нет открытого путевого листа")
    }

    @Test
    fun drawsAndSavesSignature() {
        home()
        rule.onNodeWithText("Профиль").performClick()
        rule.onNodeWithText("Подпись").performClick()
        // A single swipe across the field draws one stroke.
        rule.onNodeWithContentDescription("Поле подписи").performTouchInput { swipe(Offset(20f, 20f), Offset(200f, 120f)) }
        rule.onNodeWithText("Сохранить подпись").performClick()
        until { ShadowToast.getTextOfLatestToast() == "Подпись сохранена" }
        // The saved value starts with M, like the signature stored in the waybill test.
        assertTrue(prefs.getString("signature", "")!!.startsWith("M"))
    }

    @Test
    fun profilePagesAndLogout() {
        home()
        rule.onNodeWithText("Профиль").performClick()
        // Each profile row opens a page that shows a value from the stub's data; Back returns to
        // the list.
        for ((row, value) in listOf("Автомобиль" to "XTA00000000000001", "Личные данные" to "77 00 123456", "Организация" to "7700000000")) {
            rule.onNodeWithText(row).performClick()
            waitFor(value)
            rule.onNodeWithContentDescription("Назад").performClick()
        }
        // Scrolling first brings the button into view if it sits below the visible area.
        rule.onNodeWithText("Выйти из аккаунта").performScrollTo().performClick()
        waitFor("Телефон")
        // Logging out returns to the login form and clears logged_in.
        assertTrue(!prefs.getBoolean("logged_in", false))
    }

    @Test
    fun pullDownRefreshesData() {
        home()
        // A 600 px downward swipe from the top of the name starts the refresh.
        rule.onNodeWithText("Иванов Иван Иванович").performTouchInput { swipe(Offset(centerX, 0f), Offset(centerX, 600f)) }
        until { ShadowToast.getTextOfLatestToast() == "Данные обновлены" }
    }
}
