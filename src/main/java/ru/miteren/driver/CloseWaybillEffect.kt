/*
 * Passes the current remote waybill id and end odometer text to closeRemoteWaybill.
 */
package ru.miteren.driver

import androidx.compose.runtime.MutableState

internal suspend fun closeWaybillEffect(
    remoteWaybillId: MutableState<String>,
    endOdo: MutableState<String>
) {
    closeRemoteWaybill(remoteWaybillId.value, endOdo.value)
}
