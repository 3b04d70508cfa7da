/*
 * Sends a signature for the remote waybill whose id the state holds at call time.
 */
package ru.miteren.driver

import androidx.compose.runtime.MutableState

fun remoteWaybillSignatureUpdate(sig: String, remoteWaybillId: MutableState<String>) {
    updateRemoteWaybillSignature(remoteWaybillId.value, sig)
}
