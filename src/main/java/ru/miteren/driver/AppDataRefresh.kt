/*
 * After a 1200 ms pause, refetches the driver profile on the IO dispatcher, then either caches it
 * in state and preferences or marks a network error.
 */
package ru.miteren.driver

import android.content.SharedPreferences

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

import org.json.JSONObject

suspend fun appDataRefresh(
    phone: String,
    prefs: SharedPreferences,
    appData: MutableState<JSONObject>,
    subscriptionOverride: MutableState<SubscriptionUiState?>,
) {
    delay(1200)
    val obj = withContext(Dispatchers.IO) { driverProfileFetchSafe(phone, prefs) }
    // Null means the fetch threw an exception; the old appData stays as it was.
    if (obj != null) {
        appData.value = obj
        prefs.edit().putString("app_data", obj.toString()).apply()
        subscriptionOverride.value = null
    } else {
        subscriptionOverride.value = SubscriptionUiState.NETWORK_ERROR
    }
}
