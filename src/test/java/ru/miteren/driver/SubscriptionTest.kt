/*
 * Shared helpers for Robolectric tests and checks of the subscription logic: refreshing after
 * payment, the payment screen and dialog, the expiry reminder, the active page's extend and back
 * links, and the rules for prices, dates, remaining time and link queries. Before each test the
 * subscription driver authenticates against the stub, and the phone and login data are saved where
 * the app reads its session.
 */
package ru.miteren.driver

import android.app.Activity
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

/** Runs the main looper until probe gives a value, while background threads talk to the stub. */
fun <T : Any> await(seconds: Int = 20, probe: () -> T?): T {
    // Polls 20 times a second, so the default 20 seconds give 400 tries of about 50 ms; a non-null
    // value ends it, which is why callers use takeIf to turn a condition into a value.
    repeat(seconds * 20) {
        shadowOf(Looper.getMainLooper()).idle()
        probe()?.let { return it }
        Thread.sleep(50)
    }
    throw AssertionError("timed out")
}

/**
 * Formats in UTC with milliseconds, where the XXX offset prints as Z.
 */
fun iso(ms: Long): String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US)
    .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(ms))

/**
 * Lists root first, then each child's subtree in order, depth first.
 */
fun views(root: View): List<View> =
    listOf(root) + ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

fun texts(root: View) = views(root).filterIsInstance<TextView>().map { it.text.toString() }

/**
 * Clicks the first TextView whose text matches exactly; first throws if none does.
 */
fun click(root: View, text: String) = views(root).filterIsInstance<TextView>().first { it.text.toString() == text }.performClick()

@RunWith(RobolectricTestRunner::class)
class SubscriptionTest {
    private val phone = "79000000002"
    private lateinit var activity: Activity
    private lateinit var subscription: JSONObject

    @Before fun login() {
        StubServer.start()
        // A plain Activity is enough here, because the tests build their own views and screens.
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        WaybillPersistence.init(activity)
        val login = authenticateDriver(phone, "sub123")
        assertTrue(login.ok)
        // The subscription object from login feeds the payment screens and the pages built below.
        subscription = login.data.getJSONObject("subscription")
        activity.getSharedPreferences("taxichi_pro_session", Context.MODE_PRIVATE).edit()
            .putString("driver_phone", phone).putString("app_data", login.data.toString()).commit()
    }

    @Test fun refreshAfterPayingUpdatesDataOrShowsNetworkNotice() {
        val prefs = activity.getSharedPreferences("taxichi_pro_session", Context.MODE_PRIVATE)
        val appData = mutableStateOf(JSONObject())
        val override = mutableStateOf<SubscriptionUiState?>(SubscriptionUiState.LOADING)
        // A successful refresh fills appData and clears the override state.
        runBlocking { appDataRefresh(phone, prefs, appData, override) }
        assertEquals(phone, appData.value.optString("phone"))
        assertNull(override.value)

        SecureBridge.sessionExpired()
        // With the session cleared, the refresh cannot confirm and the override becomes
        // NETWORK_ERROR, whose page shows the notice that payment could not be confirmed.
        runBlocking { appDataRefresh(phone, prefs, appData, override) }
        assertEquals(SubscriptionUiState.NETWORK_ERROR, override.value)
        assertTrue(SubscriptionPresentation.html(subscription, 15, false, false, "NETWORK_ERROR", 0)
            .contains("Не удалось подтвердить оплату"))
    }

    @Test fun paymentScreensReachUnpaidOrderWithSbpLinkAndQr() {
        val intent = Intent(activity, SubscriptionPaymentActivity::class.java).putExtra("days", 30)
            .putExtra("receiptEmail", "driver@mail.ru").putExtra("subscription", subscription.toString())
        val payment = Robolectric.buildActivity(SubscriptionPaymentActivity::class.java, intent).setup().get()
        val root = payment.window.decorView
        // The screen is ready once the check button shows, after the order is created on the stub.
        await { texts(root).takeIf { "Проверить оплату" in it } }
        assertTrue("Подписка на 30 дней · 1790,00 ₽" in texts(root))
        click(root, "Оплатить через СБП")
        // The first payment button opens a link that validSbpUrl accepts.
        assertTrue(SubscriptionPaymentActivity.validSbpUrl(shadowOf(payment).nextStartedActivity.dataString))
        click(root, "Показать QR-код")
        // The QR dialog's title carries the 30-day price in the same format.
        assertEquals("Оплатите 1790,00 ₽", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        click(root, "Проверить оплату")
        // Waits for loading to end; the stub's order stays unpaid, so no confirmation appears.
        await { texts(root).takeIf { "Проверить оплату" in it && "Загрузка…" !in it } }
        assertFalse("Оплата подтверждена банком" in texts(root))

        // The dialog form of the same flow, for 15 days, shows the lower price.
        SubscriptionPaymentDialog.open(activity, 15, "driver@mail.ru", subscription)
        val dialog = ShadowDialog.getLatestDialog().window!!.decorView
        await { texts(dialog).takeIf { "Проверить оплату" in it } }
        assertTrue("990,00 ₽" in texts(dialog))
    }

    @Test fun scheduledReminderFiresNotification() {
        // Expiry is two days ahead.
        val until = System.currentTimeMillis() + 2 * 86_400_000L
        val paid = JSONObject(subscription.toString()).put("paidUntil", iso(until))
        SubscriptionReminder.schedule(activity, JSONObject().put("subscription", paid))
        val context = ApplicationProvider.getApplicationContext<Context>()
        val alarms = shadowOf(context.getSystemService(AlarmManager::class.java))
        // 3 days before is already past: the next alarm is the one a day before expiry
        val alarm = alarms.peekNextScheduledAlarm()!!
        // The alarm is due exactly one day before expiry.
        assertEquals(until - 86_400_000L, alarm.triggerAtTime)
        alarms.fireAlarm(alarm)
        shadowOf(Looper.getMainLooper()).idle()
        val posted = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications
        // Firing the alarm posts a single notification about expiry tomorrow.
        assertTrue(posted.single().extras.getString("android.text")!!.startsWith("Подписка закончится завтра"))
    }

    @Test fun activePageOffersExtendAndBack() {
        val view = SubscriptionPresentation.SubscriptionView(activity)
        // Ten days ahead at creation is slightly less by the time the page renders, so the page
        // shows 9 whole days.
        val active = JSONObject(subscription.toString()).put("paidUntil", iso(System.currentTimeMillis() + 10 * 86_400_000L))
        view.bind(JSONObject().put("subscription", active), SubscriptionUiState.ACTIVE, null, null, null)
        fun page() = shadowOf(view).lastLoadDataWithBaseURL.data
        assertTrue(page().contains("href='taxichi-sub:extend'") && page().contains("Осталось 9 дн."))
        val client = shadowOf(view).webViewClient
        client.shouldOverrideUrlLoading(view, "taxichi-sub:extend")
        assertTrue(page().contains("Продление подписки") && page().contains("href='taxichi-sub:back'"))
        // The extend page replaces the extend link with a back link, and back restores it.
        assertFalse(page().contains("taxichi-sub:extend"))
        client.shouldOverrideUrlLoading(view, "taxichi-sub:back")
        assertTrue(page().contains("href='taxichi-sub:extend'"))
    }

    @Test fun pricesExpiryLeftTimeAndQueryFollowTheirRules() {
        // Three decimal places give a price of zero, while 1E+3 equals 1000 and compareTo ignores
        // the scale.
        val sub = JSONObject().put("price15", "199.999").put("price30", "1E+3").put("publicOfferText", " ")
        assertEquals(BigDecimal.ZERO, SubscriptionPresentation.price(sub, 15))
        assertEquals(0, BigDecimal(1000).compareTo(SubscriptionPresentation.price(sub, 30)))
        // The test expects the 30-day plan to be unavailable with a blank offer text, even though
        // it has a price.
        assertFalse(SubscriptionPresentation.available(sub, 30))
        // The test expects a 20-day plan not to be enabled even with a price, and a 30-day plan
        // not to be enabled when its enabled flag is false.
        assertFalse(SubscriptionPresentation.planEnabled(sub.put("price20", "500"), 20))
        assertFalse(SubscriptionPresentation.planEnabled(sub.put("enabled30", false), 30))
        assertEquals("99,5 ₽", SubscriptionPresentation.money(BigDecimal("99.50")))
        // Payment amounts are in minor units: 150000 gives 1500,00.
        assertEquals("1500,00 ₽", SubscriptionPaymentActivity.money(150000))

        // An impossible calendar day gives 0 instead of a rolled-over date.
        assertEquals(0L, SubscriptionPresentation.expiry(JSONObject().put("paidUntil", "2026-02-30T10:00:00Z")))
        assertEquals(1_797_060_600_000L, SubscriptionPresentation.expiry(JSONObject().put("paidUntil", "2026-12-12T10:30:00+03:00")))
        // The offset form and the UTC form of the same moment give the same milliseconds.
        assertEquals(SubscriptionScreen.time("2026-12-12T07:30:00.000Z"), 1_797_060_600_000L)

        // 90061000 ms is 86400000 for one day, 3600000 for one hour and 61000 for one minute and
        // one second; the seconds are dropped.
        assertEquals("Осталось 1 дн. 1 ч 1 мин", SubscriptionScreen.leftText(90_061_000))
        // One millisecond short of an hour shows 59 minutes, so minutes round down.
        assertEquals("Осталось 0 ч 59 мин", SubscriptionScreen.leftText(3_599_999))
        assertEquals("Подписка закончилась", SubscriptionScreen.leftText(0))

        // Takes the first email parameter, decoding + to a space and %40 to @; the second one is
        // ignored.
        assertEquals("a b@c.ru", SubscriptionPresentation.query("taxichi-sub:pay?x&email=a+b%40c.ru&email=2", "email"))
        // A broken escape and a missing query both give an empty string.
        assertEquals("", SubscriptionPresentation.query("taxichi-sub:pay?email=%zz", "email"))
        assertEquals("", SubscriptionPresentation.query("taxichi-sub:pay", "email"))
    }
}
