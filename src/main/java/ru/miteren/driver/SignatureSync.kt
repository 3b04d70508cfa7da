/*
 * Writes the same signature data to the remote waybill first, then to the driver profile.
 */
package ru.miteren.driver

import android.content.SharedPreferences

import androidx.compose.runtime.MutableState

fun signatureSync(
    data: String,
    phone: String,
    remoteWaybillId: MutableState<String>,
    prefs: SharedPreferences,
) {
    // If this call throws, the profile update below never runs.
    updateRemoteWaybillSignature(remoteWaybillId.value, data)
    updateDriverProfileSignature(phone, data, driverAppProfileId(prefs))
}
