/*
 * Passes to debitAdminBalanceWithRetry the session PIN and app data as read at call time, the
 * stored profile id and the pending value, and returns its result unchanged.
 */
package ru.miteren.driver

import android.content.SharedPreferences

import androidx.compose.runtime.MutableState

import org.json.JSONObject

suspend fun debitConfirmation(
    phone: String,
    pending: String,
    sessionPin: MutableState<String>,
    prefs: SharedPreferences,
    appData: MutableState<JSONObject>,
): JSONObject? {
    return debitAdminBalanceWithRetry(
        phone,
        sessionPin.value,
        driverAppProfileId(prefs),
        pending,
        appData.value,
    )
}
