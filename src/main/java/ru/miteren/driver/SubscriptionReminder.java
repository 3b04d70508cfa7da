/*
 * Schedules up to four exact alarms ahead of a subscription's paidUntil time (three days, one day
 * and two hours before, and at expiry) and shows a notification when one fires. schedule() first
 * stores the current expiry in preferences, then cancels and re-arms each alarm. Receiver compares
 * the expiry carried by the alarm with the stored one, so alarms armed for an earlier expiry post
 * nothing. On API 33 and later, a future expiry also triggers a one-time request for notification
 * permission through the activity held by WaybillPersistence.activityRef. Exceptions in both paths
 * are swallowed.
 */
package ru.miteren.driver;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

final class SubscriptionReminder {
    static final String CHANNEL = "taxichi_subscription";
    private static final String PREFS = "taxichi_reminder";
    /**
     * Offsets before expiry in milliseconds, indexed by alarm kind: 3 days, 1 day, 2 hours, and 0
     * for the expiry moment. The same index picks the message in Receiver and the request code in
     * pending().
     */
    private static final long[] BEFORE = {3 * 86_400_000L, 86_400_000L, 2 * 3_600_000L, 0};

    private SubscriptionReminder() {
    }

    static void schedule(Context context, JSONObject state) {
        try {
            Context appContext = context.getApplicationContext();
            JSONObject subscription = state == null ? null : state.optJSONObject("subscription");
            boolean active = subscription != null
                    && "subscription".equals(subscription.optString("paymentMode", ""));
            // An expiry is used only when paymentMode is "subscription". Otherwise until is 0,
            // which cancels every alarm below and makes any alarm already delivered fail the
            // Receiver check.
            long until = active ? SubscriptionScreen.time(subscription.optString("paidUntil", "")) : 0L;
            // Written before the alarms are touched so that Receiver can reject stale alarms. For
            // example, after a renewal moves the expiry later, any alarm still carrying the old
            // value no longer matches and is ignored.
            appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putLong("until", until).apply();
            AlarmManager alarms = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
            if (alarms == null) return;
            long now = System.currentTimeMillis();
            for (int kind = 0; kind < BEFORE.length; kind++) {
                // The request code depends only on kind, so this PendingIntent matches the one set
                // earlier for the same kind. FLAG_UPDATE_CURRENT swaps in the new until extra, and
                // cancel clears the old alarm before it may be re-armed.
                PendingIntent old = pending(appContext, kind, until);
                alarms.cancel(old);
                long at = until - BEFORE[kind];
                // Times already past or less than a minute away are skipped. With 30 hours left,
                // the 3-day alarm (until minus 72 h) is in the past and is not set, while the
                // 1-day, 2-hour and expiry alarms are.
                if (until > 0 && at > now + 60_000L)
                    alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, old);
            }
            if (until > 0) askPermission();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Request codes 7800 to 7803, one per kind.
     */
    private static PendingIntent pending(Context context, int kind, long until) {
        Intent intent = new Intent(context, Receiver.class)
                .putExtra("kind", kind)
                .putExtra("until", until);
        return PendingIntent.getBroadcast(context, 7800 + kind, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * The "asked" flag is saved before the request is made, so the prompt is shown at most once
     * even if the user declines. It returns early below API 33, with no live activity, or when
     * permission is already granted.
     */
    private static void askPermission() {
        if (Build.VERSION.SDK_INT < 33) return;
        Activity activity = WaybillPersistence.activityRef.get();
        if (activity == null || activity.isFinishing()) return;
        if (activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED) return;
        SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs.getBoolean("asked", false)) return;
        prefs.edit().putBoolean("asked", true).apply();
        // requestPermissions is posted to the UI thread, with request code 7801.
        activity.runOnUiThread(() -> {
            try {
                activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 7801);
            } catch (Throwable ignored) {
            }
        });
    }

    /**
     * Handles one fired alarm by building and posting the matching reminder.
     */
    public static final class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                long until = intent.getLongExtra("until", 0L);
                long current = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong("until", 0L);
                // Drops alarms with no expiry or one that no longer equals the stored expiry.
                if (until <= 0 || until != current) return;
                int kind = intent.getIntExtra("kind", 0);
                // Formats the date in the device's default time zone with Russian month names.
                SimpleDateFormat format = new SimpleDateFormat("d MMMM, HH:mm", new Locale("ru"));
                String date = format.format(new Date(until));
                String message;
                if (kind == 0)
                    message = "Подписка закончится через 3 дня (" + date + "). "
                            + "Продлите заранее, чтобы не остаться без путевых листов.";
                else if (kind == 1)
                    message = "Подписка закончится завтра (" + date + "). "
                            + "Продлите её в разделе «Подписка».";
                else if (kind == 2)
                    message = "Подписка закончится через 2 часа (" + date + "). "
                            + "Продлите, чтобы открыть путевой лист.";
                else
                    message = "Подписка закончилась. Продлите её в разделе «Подписка», "
                            + "чтобы открывать путевые листы.";

                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (manager == null) return;
                // On API 26 and later the builder needs the channel to exist, so it is created
                // here if it is missing.
                if (Build.VERSION.SDK_INT >= 26 && manager.getNotificationChannel(CHANNEL) == null)
                    manager.createNotificationChannel(new NotificationChannel(
                            CHANNEL, "Подписка", NotificationManager.IMPORTANCE_HIGH));
                Intent open = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                // Tapping the notification opens the app's launch activity. If there is none, the
                // notification gets no tap action.
                PendingIntent content = open == null ? null : PendingIntent.getActivity(context, 7810, open,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                Notification.Builder builder = Build.VERSION.SDK_INT >= 26
                        ? new Notification.Builder(context, CHANNEL)
                        : new Notification.Builder(context);
                builder.setSmallIcon(context.getApplicationInfo().icon)
                        .setContentTitle(kind == 3 ? "Подписка Taxichi Pro закончилась"
                                : "Подписка Taxichi Pro")
                        .setContentText(message)
                        .setStyle(new Notification.BigTextStyle().bigText(message))
                        .setAutoCancel(true);
                if (content != null) builder.setContentIntent(content);
                // A fixed id, so each reminder replaces the previous one instead of stacking.
                manager.notify(7820, builder.build());
            } catch (Throwable ignored) {
            }
        }
    }
}
