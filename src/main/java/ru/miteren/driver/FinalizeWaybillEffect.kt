/*
 * Passes the current remote waybill id to finalizeRemoteWaybill.
 */
package ru.miteren.driver

import androidx.compose.runtime.MutableState

internal suspend fun finalizeWaybillEffect(remoteWaybillId: MutableState<String>) {
    finalizeRemoteWaybill(remoteWaybillId.value)
}
