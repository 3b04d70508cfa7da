/*
 * Does the same profile fetch by phone and stored profile id, but any Exception becomes a null
 * result.
 */
package ru.miteren.driver

import android.content.SharedPreferences

import org.json.JSONObject

fun driverProfileFetchSafe(phone: String, prefs: SharedPreferences): JSONObject? {
    return try { fetchDriverProfile(phone, driverAppProfileId(prefs)) } catch (_: Exception) { null }
}
