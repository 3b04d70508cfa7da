/*
 * Hands each received broadcast's context and intent straight to AppUpdate.onInstallerResult,
 * keeping no state of its own.
 */
package ru.miteren.driver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Forwards installer results to AppUpdate. */
public final class UpdateReceiver extends BroadcastReceiver {
  @Override public void onReceive(Context context, Intent intent) {
    AppUpdate.onInstallerResult(context, intent);
  }
}
