/*
 * Logs in as the subscription driver, opens the Subscription tab and works its page through the
 * WebView's own link handling. The pay link does nothing until the offer is accepted; after
 * acceptance and a 30-day choice, paying with an email opens a checkout link that validCheckoutUrl
 * accepts.
 */
package ru.miteren.driver

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SubscriptionTabTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun tabShowsPlansAndPaysThroughCheckoutOnceOfferAccepted() {
        StubServer.start()
        // Idles the main looper on each poll, so results from the stub reach the screen.
        val until = { shown: String -> rule.waitUntil(20_000) {
            shadowOf(Looper.getMainLooper()).idle()
            rule.onAllNodes(hasText(shown)).fetchSemanticsNodes().isNotEmpty()
        } }
        until("Телефон")
        rule.onNode(hasText("Телефон") and hasSetTextAction()).performTextInput("79000000002")
        rule.onNode(hasText("Пароль") and hasSetTextAction()).performTextInput("sub123")
        rule.onNodeWithText("Войти").performClick()
        until("Петров Пётр Петрович")
        rule.onNodeWithText("Подписка").performClick()
        // The tab's page is a WebView subclass inside the view tree, found by type.
        val found = { views(rule.activity.window.decorView).filterIsInstance<SubscriptionPresentation.SubscriptionView>().firstOrNull() }
        rule.waitUntil(20_000) { found() != null }
        val view = found()!!
        // Reads the HTML that the view loaded last, so each call sees the current render.
        fun page() = shadowOf(view).lastLoadDataWithBaseURL.data
        assertTrue(page().contains("990 ₽") && page().contains("1790 ₽"))
        // Before acceptance the pay button is rendered as disabled.
        assertTrue(page().contains("class='pay disabled'"))
        val client = shadowOf(view).webViewClient
        client.shouldOverrideUrlLoading(view, "taxichi-sub:pay?email=")
        // Paying without acceptance starts no activity.
        assertNull(shadowOf(rule.activity).nextStartedActivity)

        client.shouldOverrideUrlLoading(view, "taxichi-sub:accept")
        // The accept link re-renders the page without the disabled class.
        assertFalse(page().contains("pay disabled"))
        client.shouldOverrideUrlLoading(view, "taxichi-sub:30")
        // The email comes URL-encoded, as a form on the page would send it.
        client.shouldOverrideUrlLoading(view, "taxichi-sub:pay?email=driver%40mail.ru")
        // The checkout request runs in the background, so the test waits until an activity is
        // started.
        val checkout = await { shadowOf(rule.activity).nextStartedActivity }
        assertEquals(Intent.ACTION_VIEW, checkout.action)
        assertTrue(SecureBridge.validCheckoutUrl(checkout.dataString))
    }
}
