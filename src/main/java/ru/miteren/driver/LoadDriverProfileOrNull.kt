/*
 * Fetches the driver profile for a phone, returning null instead of propagating any exception.
 */
package ru.miteren.driver

import android.content.SharedPreferences
import org.json.JSONObject

suspend fun loadDriverProfileOrNull(phone: String, prefs: SharedPreferences): JSONObject? {
    return try {
        fetchDriverProfile(phone, driverAppProfileId(prefs))
    } catch (e: Exception) {
        null
    }
}
