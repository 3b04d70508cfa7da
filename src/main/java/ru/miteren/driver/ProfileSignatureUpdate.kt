/*
 * Sends signature data for the driver profile, keyed by phone and stored profile id.
 */
package ru.miteren.driver

import android.content.SharedPreferences

fun profileSignatureUpdate(phone: String, data: String, prefs: SharedPreferences) {
    updateDriverProfileSignature(phone, data, driverAppProfileId(prefs))
}
