/*
 * Drives login, waybill, signature, balance and subscription calls directly against the stub
 * server under Robolectric, with no UI. The state fields collect what submitLogin writes, so the
 * tests read the screen, error text, PIN and app data it produces. Most tests log in first,
 * because the server calls need the session token, and then read the server's copy back through
 * SecureBridge.call to check what was stored. Each test starts with an empty restored list, so a
 * waybill recovered in one test does not leak into the next.
 */
package ru.miteren.driver

import androidx.compose.runtime.mutableStateOf
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BackendTest {
    /**
     * The driver that the password test123 logs in.
     */
    private val phone = "79000000003"
    private val screen = mutableStateOf(Screen.Login)
    private val error = mutableStateOf("")
    private val pin = mutableStateOf("")
    private val appData = mutableStateOf(JSONObject())

    @Before
    fun setUp() {
        // The stub must answer before any call; clearing restored drops waybills recovered by
        // earlier tests.
        StubServer.start()
        WaybillPersistence.init(RuntimeEnvironment.getApplication())
        WaybillPersistence.restored.clear()
    }

    /**
     * Runs submitLogin to completion on the test thread, so the assertions see its final state.
     */
    private fun login(pass: String, who: String = phone) = runBlocking {
        submitLogin(who, pass, WaybillPersistence.prefs, mutableStateOf(true), mutableStateOf(false), pin, appData,
            mutableStateOf(""), mutableStateOf(false), screen, error)
    }

    /**
     * Copies appData through its JSON text, so the put does not change the logged-in state object;
     * returns the new waybill id, or null when the server refuses.
     */
    private fun open(odometer: String): String? {
        val data = JSONObject(appData.value.toString()).put("driverWaybillNo", nextDriverWaybillNumber(phone))
        return createRemoteWaybill(odometer, "", phone, withVehicleMileage(data, odometer))
    }

    /**
     * getJSONObject throws if the answer has no waybill, which fails the test at that point.
     */
    private fun serverCopy(id: String) = SecureBridge.call("GET", "/api/v1/driver/app/waybill?id=$id", null, true, 4000, 5000).body.getJSONObject("waybill")

    @Test
    fun loginRejectsWrongPasswordThenKeepsSession() {
        // A wrong password shows the error, stays on Login and stores no token.
        login("wrong")
        assertEquals("Неверный телефон или пароль", error.value)
        assertEquals(Screen.Login, screen.value)
        assertEquals("", SecureBridge.token())
        login("test123")
        assertEquals(Screen.Home, screen.value)
        assertEquals("p-1003", driverAppProfileId(WaybillPersistence.prefs))
        assertEquals(SecureBridge.pinVerifier("test123"), WaybillPersistence.prefs.getString("driver_pin", ""))
        assertTrue(SecureBridge.token().isNotEmpty())
    }

    @Test
    fun waybillOpensRestoresAndClosesOnlyWithValidOdometer() {
        login("test123")
        val id = open("300100")!!
        assertEquals(300100, serverCopy(id).getJSONObject("vehicle").getLong("mileage"))
        WaybillPersistence.restored.clear() // a restart: the cached copy comes first, then the server's
        // After the clear, the open waybill is found again on the server with the same id.
        assertEquals(id, fetchRemoteOpenWaybill(phone).waybill?.optString("id"))
        assertEquals("Открыто", fetchRemoteOpenWaybill(phone).waybill?.optString("status"))
        runBlocking { finalizeRemoteWaybill(id) } // refused before 12 hours
        runBlocking { closeRemoteWaybill(id, "300000") } // below the start odometer
        // Both refused attempts keep the local copy.
        assertNotNull(WaybillPersistence.cached(phone))
        // The spaced value is read as 300250, which is above the start of 300100, so closing
        // succeeds and the cached copy is removed.
        runBlocking { closeRemoteWaybill(id, "300 250") }
        assertNull(WaybillPersistence.cached(phone))
        assertEquals(300250, serverCopy(id).getLong("endOdometer"))
    }

    @Test
    fun signatureReachesWaybillAndProfile() {
        login("test123")
        val id = open("310100")!!
        // With an open waybill id, the signature reaches both that waybill and the profile.
        signatureSync("sig-$id", phone, mutableStateOf(id), WaybillPersistence.prefs)
        assertEquals("sig-$id", serverCopy(id).getString("signature"))
        assertEquals("sig-$id", driverProfileFetch(phone, WaybillPersistence.prefs).getString("_signature"))
        signatureSync("sig-profile", phone, mutableStateOf(""), WaybillPersistence.prefs) // no open waybill
        assertEquals("sig-profile", fetchDriverProfile(phone, "p-1003").getString("_signature"))
    }

    @Test
    fun serverDebitsOncePerWaybillAndWinsWhenNewer() {
        login("test123")
        val id = open("320100")!!
        // The local charge takes 150 off the logged-in balance; a balance of 1000, for example,
        // becomes 850.
        val expected = appData.value.getDouble("balance") - 150.0
        val charged = chargeAdminBalance(appData.value, id)
        assertEquals(expected, charged.getDouble("balance"), 0.001)
        // Two server debits with the same waybill id give the same balance, so the second charges
        // nothing, and preferNewestBalance picks the server copy because its balanceAt is newer.
        repeat(2) {
            val fresh = runBlocking { debitAdminBalanceWithRetry(phone, pin.value, "p-1003", id, appData.value) }!!
            assertEquals(expected, fresh.getDouble("balance"), 0.001)
            assertEquals(fresh.getLong("balanceAt"), preferNewestBalance(fresh, charged).getLong("balanceAt"))
        }
    }

    @Test
    fun subscriptionDriverWithoutPaidTimeCannotOpenWaybill() {
        login("sub123", "79000000002")
        // With no paid time the server refuses, createRemoteWaybill returns null and nothing is
        // cached.
        assertNull(createRemoteWaybill("1000", "", "79000000002", appData.value))
        assertNull(WaybillPersistence.cached("79000000002"))
    }

    @Test
    fun sessionAndLocalRules() {
        // The verifier is deterministic and depends on its input.
        assertEquals(SecureBridge.pinVerifier("a"), SecureBridge.pinVerifier("a"))
        assertNotEquals(SecureBridge.pinVerifier("a"), SecureBridge.pinVerifier("b"))
        assertFalse(SecureBridge.pinVerifier("test123").contains("test123"))
        // The stub rejects this token: the profile fetch throws IOException and the 401 clears the
        // token.
        SecureBridge.startSession("expired")
        assertThrows(IOException::class.java) { fetchDriverProfile(phone, "p-1003") }
        assertEquals("", SecureBridge.token())
        // Numbering follows the phone's digits, so a formatted spelling of the same number
        // continues the same sequence.
        val number = nextDriverWaybillNumber(phone)
        assertEquals(number + 1, nextDriverWaybillNumber("8 (900) 000-00-03"))
        // balanceAt decides: the local 2000 beats the server's 1000, then the server, changed in
        // place to 3000, wins.
        val server = JSONObject().put("balance", 100.0).put("balanceAt", 1000L)
        val local = JSONObject().put("balance", 50.0).put("balanceAt", 2000L)
        assertEquals(50.0, preferNewestBalance(server, local).getDouble("balance"), 0.0)
        assertEquals(100.0, preferNewestBalance(server.put("balanceAt", 3000L), local).getDouble("balance"), 0.0)
    }

    @Test
    fun checkoutLinkOnlyToTheBankHost() {
        // The test passes a link only when it is https and goes to the exact checkout host.
        assertTrue(SecureBridge.validCheckoutUrl("https://securepayments.tbank.ru/pay/ord-1"))
        // Refused in turn: plain http, an explicit port, user info, a host that merely starts with
        // the checkout host, and a non-URL.
        for (bad in listOf("http://securepayments.tbank.ru/x", "https://securepayments.tbank.ru:443/x",
                "https://u@securepayments.tbank.ru/x", "https://securepayments.tbank.ru.evil.example/x", "x"))
            assertFalse(bad, SecureBridge.validCheckoutUrl(bad))
    }
}
