package ru.miteren.driver

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun refreshAppData(prefs: android.content.SharedPreferences, context: Context, appData: androidx.compose.runtime.MutableState<JSONObject>) {
    val phone = prefs.getString("driver_phone", "").orEmpty()
    val fresh = withContext(Dispatchers.IO) { fetchDriverProfile(phone, driverAppProfileId(prefs)) }
    // A failed profile fetch throws, so the current data and prefs stay unchanged and neither the
    // waybill fetch nor the toast runs.
    if (fresh != null) {
        appData.value = preferNewestBalance(fresh, appData.value)
        prefs.edit().putString("app_data", appData.value.toString()).putString("driver_profile_id", fresh.optString("_profile_id", "")).apply()
    }
    withContext(Dispatchers.IO) { fetchRemoteOpenWaybill(phone) }
    Toast.makeText(context, "Данные обновлены", Toast.LENGTH_SHORT).show()
}
