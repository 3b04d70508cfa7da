package ru.miteren.driver

import androidx.compose.runtime.MutableState

// Takes the end time and waybill id but does no work with them.
fun waybillExpiryTick(endAt: Long, remoteWaybillId: MutableState<String>) {
}
