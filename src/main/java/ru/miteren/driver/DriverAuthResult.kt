/*
 * Carries an outcome as a success flag, a JSON payload and an error message.
 */
package ru.miteren.driver

import org.json.JSONObject

data class DriverAuthResult(
    val ok: Boolean,
    val data: JSONObject = JSONObject(),
    val error: String = ""
)
