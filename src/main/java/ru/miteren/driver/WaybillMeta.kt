/*
 * Private to this file; defaults are 40 lead minutes, a fixed phone string and an empty
 * JSONObject.
 */
package ru.miteren.driver

import org.json.JSONObject

private data class WaybillMeta(
    val leadMinutes: Int = 40,
    val supportPhone: String = "+7 000 000-00-00",
    val data: JSONObject = JSONObject()
)
