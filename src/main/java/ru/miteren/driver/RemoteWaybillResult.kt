/*
 * Holds a loaded flag together with a nullable waybill JSON object.
 */
package ru.miteren.driver

import org.json.JSONObject

data class RemoteWaybillResult(val loaded: Boolean, val waybill: JSONObject?)
