/*
 * Completes a login attempt by authenticating on the IO dispatcher, then updating the caller's
 * Compose states and preferences. On success it marks the session authenticated, keeps a PIN
 * verifier rather than the password, caches the profile JSON and signature, and opens Home with a
 * waybill check pending. On failure it only sets an error message.
 */
package ru.miteren.driver

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun submitLogin(
    phone: String,
    pass: String,
    prefs: android.content.SharedPreferences,
    loginBusy: androidx.compose.runtime.MutableState<Boolean>,
    authenticatedThisLaunch: androidx.compose.runtime.MutableState<Boolean>,
    sessionPin: androidx.compose.runtime.MutableState<String>,
    appData: androidx.compose.runtime.MutableState<JSONObject>,
    supportPhone: androidx.compose.runtime.MutableState<String>,
    checkingWaybill: androidx.compose.runtime.MutableState<Boolean>,
    screen: androidx.compose.runtime.MutableState<Screen>,
    loginError: androidx.compose.runtime.MutableState<String>
) {
    val result = withContext(Dispatchers.IO) { authenticateDriver(phone, pass) }
    // This is cleared before branching, so the busy flag drops on both success and failure.
    loginBusy.value = false
    if (result.ok) {
        authenticatedThisLaunch.value = true
        sessionPin.value = SecureBridge.pinVerifier(pass)
        appData.value = result.data
        // A missing or a blank supportPhone both fall back to the placeholder number.
        supportPhone.value = result.data.optString("supportPhone", "+7 000 000-00-00").ifBlank { "+7 000 000-00-00" }
        val signature = result.data.optString("_signature", "")
        // A blank signature removes any stored one, so no stale value from an earlier login
        // remains.
        prefs.edit().putBoolean("logged_in", true)
            .putString("auth_session_version", "2.0")
            .putString("driver_phone", phone)
            .putString("driver_pin", SecureBridge.pinVerifier(pass))
            .putString("driver_profile_id", result.data.optString("_profile_id", ""))
            .putString("app_data", result.data.toString())
            .also { editor -> if (signature.isBlank()) editor.remove("signature") else editor.putString("signature", signature) }
            .apply()
        checkingWaybill.value = true
        screen.value = Screen.Home
    } else {
        loginError.value = result.error.ifBlank { "Неверный телефон или пароль" }
    }
}
