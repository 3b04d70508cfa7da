/*
 * Creates a waybill on the server, then charges the admin balance in two stages: an optimistic
 * local charge saved with a pending marker, then a retried server debit. The driver phone and
 * signature come from SharedPreferences. Both app-data snapshots that get stored carry the next
 * driver waybill number. State writes and Toasts switch to Dispatchers.Main. If creation yields no
 * id, the session is deactivated and the screen returns to Start.
 */
package ru.miteren.driver

import android.content.Context
import android.content.SharedPreferences
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun startWaybillCreation(
    prefs: SharedPreferences,
    appData: MutableState<JSONObject>,
    startOdo: MutableState<String>,
    context: Context,
    active: MutableState<Boolean>,
    screen: MutableState<Screen>,
    remoteWaybillId: MutableState<String>,
    sessionPin: MutableState<String>
) {
                            // A missing phone becomes an empty string, so the calls below never
                            // get null.
                            val currentDriverPhone = prefs.getString("driver_phone", "").orEmpty()
                            val driverWaybillNo = nextDriverWaybillNumber(currentDriverPhone)
                            // Rebuilding from the string gives a separate object, so the put calls
                            // below leave appData.value unchanged until it is reassigned.
                            val baseAppData = JSONObject(appData.value.toString())
                                .put("driverWaybillNo", driverWaybillNo)
                            val preparedAppData = withVehicleMileage(baseAppData, startOdo.value)
                            val remoteId = createRemoteWaybill(
                                startOdo.value,
                                prefs.getString("signature", "").orEmpty(),
                                currentDriverPhone,
                                preparedAppData
                            )
                            // A null or blank id counts as a failed creation.
                            if (remoteId.isNullOrBlank()) {
                                withContext(Dispatchers.Main) {
                                    active.value = false
                                    Toast.makeText(context, "Не удалось создать путевой лист в админке", Toast.LENGTH_LONG).show()
                                    screen.value = Screen.Start
                                }
                                // Returning here means no balance is charged when the server gave
                                // no waybill id.
                                return
                            }
                            // Optimistic debit, kept as pending until the server confirms it
                            val chargedAppData = chargeAdminBalance(preparedAppData, remoteId)
                                .put("driverWaybillNo", driverWaybillNo)
                            // The id and the optimistic data are published together.
                            // pending_balance_debit holds the remote id until a confirmed debit
                            // removes it.
                            withContext(Dispatchers.Main) {
                                remoteWaybillId.value = remoteId
                                appData.value = chargedAppData
                                prefs.edit()
                                    .putString("app_data", chargedAppData.toString())
                                    .putString("pending_balance_debit", remoteId)
                                    .apply()
                            }
                            // The server debit starts from preparedAppData, not the locally
                            // charged copy. A null result counts as failure.
                            val freshData = debitAdminBalanceWithRetry(
                                currentDriverPhone,
                                sessionPin.value,
                                driverAppProfileId(prefs),
                                remoteId,
                                preparedAppData
                            )?.put("driverWaybillNo", driverWaybillNo)
                            // On success, the server's data replaces the optimistic snapshot and
                            // the pending marker is cleared.
                            if (freshData != null) {
                                withContext(Dispatchers.Main) {
                                    appData.value = freshData
                                    prefs.edit()
                                        .putString("app_data", freshData.toString())
                                        .remove("pending_balance_debit")
                                        .apply()
                                }
                            } else {
                                // On failure, the waybill stays open and the optimistic data and
                                // pending marker are kept.
                                withContext(Dispatchers.Main) {
                                    Toast.makeText(context, "ЭПЛ открыт. Баланс синхронизируется с сервером", Toast.LENGTH_LONG).show()
                                }
                            }
}
