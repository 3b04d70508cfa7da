/*
 * Fetches the driver profile by phone and stored profile id; exceptions reach the caller.
 */
package ru.miteren.driver

import android.content.SharedPreferences

import org.json.JSONObject

fun driverProfileRefetch(phone: String, prefs: SharedPreferences): JSONObject {
    return fetchDriverProfile(phone, driverAppProfileId(prefs))
}
