/*
 * Returns the remote open waybill result for a phone, passed straight through.
 */
package ru.miteren.driver

fun openWaybillFetch(phone: String): RemoteWaybillResult {
    return fetchRemoteOpenWaybill(phone)
}
