/*
 * Fetches the driver profile by phone and stored profile id; any exception reaches the caller.
 */
package ru.miteren.driver

import android.content.SharedPreferences

import org.json.JSONObject

fun driverProfileFetch(phone: String, prefs: SharedPreferences): JSONObject {
    return fetchDriverProfile(phone, driverAppProfileId(prefs))
}
