/*
 * Makes the driver app's backend calls through SecureBridge under one API prefix: login, profile,
 * waybill creation, finalizing and signatures, and the balance debit. It also holds local helpers
 * that number waybills per phone, set the vehicle mileage, and apply and reconcile an optimistic
 * balance debit. Failures are reported in one of three ways, depending on the function: a null or
 * false result, a toast, or a thrown IOException carrying the server's message.
 */
package ru.miteren.driver

import android.content.SharedPreferences

import java.io.IOException
import java.net.URLEncoder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

import org.json.JSONObject

private const val APP = "/api/v1/driver/app"

/**
 * URLEncoder uses form encoding, so an id "a b" becomes "a+b" in the path.
 */
internal fun waybillPath(id: String) = "$APP/waybill/" + URLEncoder.encode(id, "UTF-8")

/**
 * Keeps only digits, so "12 345 km" gives 12345; no digits, or a value beyond Long range, gives
 * null.
 */
private fun odometer(text: String) = text.filter { it.isDigit() }.toLongOrNull()

fun driverAppProfileId(prefs: SharedPreferences): String = prefs.getString("driver_profile_id", "").orEmpty()

fun authenticateDriver(phone: String, pass: String): DriverAuthResult {
    // The phone is normalised by WaybillPersistence.phone before it is sent.
    val body = JSONObject().put("phone", WaybillPersistence.phone(phone)).put("password", pass)
    val reply = SecureBridge.call("POST", "$APP/login", body, false, 8000, 10000)
    val token = reply.body.optString("token")
    val data = reply.body.optJSONObject("data")
    if (!reply.ok() || token.isEmpty() || data == null) {
        // Code 0 is taken as no response at all; otherwise the server's message is used, with an
        // empty fallback.
        return DriverAuthResult(false, error = reply.message(if (reply.code == 0) "Нет подключения к серверу" else ""))
    }
    // The session starts only once the reply is OK and has both a token and data.
    SecureBridge.startSession(token)
    return DriverAuthResult(true, data)
}

fun fetchDriverProfile(phone: String, profileId: String): JSONObject {
    val reply = SecureBridge.call("GET", "$APP/profile?profileId=" + URLEncoder.encode(profileId, "UTF-8"), null, true, 8000, 10000)
    val data = reply.body.optJSONObject("data")
    if (!reply.ok() || data == null) throw IOException(reply.message("Профиль не загружен (${reply.code})"))
    return data
}

// Counted per phone in the session preferences, so the number survives a restart.
fun nextDriverWaybillNumber(phone: String): Int {
    val key = "driver_waybill_no_" + WaybillPersistence.phone(phone)
    val next = WaybillPersistence.prefs.getInt(key, 0) + 1
    // commit writes synchronously, so the number is stored before it is returned; the first number
    // for a phone is 1.
    WaybillPersistence.prefs.edit().putInt(key, next).commit()
    return next
}

fun withVehicleMileage(appData: JSONObject, startOdo: String): JSONObject {
    // Copied through a string round trip so the caller's object is left unchanged; a start
    // odometer with no digits returns the plain copy.
    val copy = JSONObject(appData.toString())
    val mileage = odometer(startOdo) ?: return copy
    return copy.put("vehicle", (copy.optJSONObject("vehicle") ?: JSONObject()).put("mileage", mileage))
}

fun createRemoteWaybill(startOdo: String, signature: String, phone: String, appData: JSONObject): String? {
    // Returns null before any request when the odometer text has no digits; a missing
    // driverWaybillNo is sent as 0.
    val body = JSONObject()
        .put("startOdometer", odometer(startOdo) ?: return null)
        .put("signature", signature)
        .put("number", appData.optInt("driverWaybillNo"))
    val reply = SecureBridge.post("$APP/waybill", body)
    val waybill = reply.body.optJSONObject("waybill")
    if (!reply.ok() || waybill == null) {
        // The server's reason, e.g. a subscription without paid time; the caller adds its own notice.
        reply.body.optString("error").takeIf { it.isNotEmpty() }?.let { SecureBridge.toast(it) }
        return null
    }
    WaybillPersistence.rememberCreated(waybill)
    SecureBridge.rememberView(waybill)
    return waybill.optString("id").ifEmpty { null }
}

// The local, optimistic debit: balanceAt marks it newer than the server's balance until the server debits.
fun chargeAdminBalance(appData: JSONObject, waybillId: String): JSONObject {
    val charged = JSONObject(appData.toString())
    // For example, a balance of 500 with waybillPrice 120 becomes 380, stamped with the current
    // time.
    return charged.put("balance", charged.optDouble("balance", 0.0) - charged.optDouble("waybillPrice", 0.0))
        .put("balanceAt", System.currentTimeMillis())
}

suspend fun debitAdminBalanceWithRetry(
    phone: String,
    pin: String,
    profileId: String,
    waybillId: String,
    appData: JSONObject,
): JSONObject? = withContext(Dispatchers.IO) {
    val body = JSONObject().put("waybillId", waybillId).put("profileId", profileId)
    // Up to three attempts, waiting 1.5 s after the first and 3 s after the second; null after the
    // third failure.
    for (attempt in 1..3) {
        val reply = SecureBridge.post("$APP/balance/debit", body)
        val data = reply.body.optJSONObject("data")
        if (reply.ok() && data != null) return@withContext data
        if (attempt < 3) delay(1500L * attempt)
    }
    null
}

fun preferNewestBalance(fresh: JSONObject, current: JSONObject): JSONObject {
    // fresh is kept unless current's balanceAt is strictly later; then fresh is copied with
    // current's balance and stamp. For example, a local stamp of 200 beats a server stamp of 100,
    // and equal stamps keep the server's value.
    if (current.optLong("balanceAt") <= fresh.optLong("balanceAt")) return fresh
    return JSONObject(fresh.toString())
        .put("balance", current.opt("balance"))
        .put("balanceAt", current.optLong("balanceAt"))
}

fun fetchRemoteOpenWaybill(phone: String): RemoteWaybillResult =
    WaybillPersistence.fetch(phone, WaybillPersistence.prefs?.getString("driver_pin", "").orEmpty(), "$APP/waybill")

suspend fun closeRemoteWaybill(id: String, endOdo: String) {
    withContext(Dispatchers.IO) { WaybillPersistence.close(id, endOdo, 0L, "", "") }
}

// Accepted by the server only 12 hours after opening; the cache goes once confirmedClosed agrees.
suspend fun finalizeRemoteWaybill(id: String) {
    // A blank id makes no request.
    if (id.isBlank()) return
    withContext(Dispatchers.IO) {
        val reply = SecureBridge.post(waybillPath(id) + "/finalize", JSONObject())
        val waybill = reply.body.optJSONObject("waybill")
        if (reply.ok() && waybill != null) {
            SecureBridge.rememberView(waybill)
            // The cache is dropped and the closure reported only when confirmedClosed accepts the
            // returned waybill at the current time.
            if (WaybillPersistence.confirmedClosed(waybill, System.currentTimeMillis())) {
                WaybillPersistence.forgetClosed(waybill)
                WaybillPersistence.message("Срок ЭПЛ истёк, ЭПЛ закрыт")
                WaybillPersistence.notifyClosure()
            }
        }
    }
}

// Blocking, and throws on failure; a blank id (no open waybill) leaves only the profile to update.
fun updateRemoteWaybillSignature(id: String, sig: String) {
    if (id.isBlank()) return
    // On success the returned waybill replaces the bridge's remembered view.
    val reply = SecureBridge.post(waybillPath(id) + "/signature", JSONObject().put("signature", sig))
    val waybill = reply.body.optJSONObject("waybill")
    if (!reply.ok() || waybill == null) throw IOException(reply.message("Подпись ЭПЛ не сохранена"))
    SecureBridge.rememberView(waybill)
}

fun updateDriverProfileSignature(phone: String, sig: String, profileId: String) {
    // Only a reply that is OK and has a data object counts; anything else throws with the server's
    // message.
    val reply = SecureBridge.post("$APP/signature", JSONObject().put("signature", sig).put("profileId", profileId))
    if (!reply.ok() || reply.body.optJSONObject("data") == null) throw IOException(reply.message("Подпись не сохранена"))
}
