/*
 * Polls a server for a newer build of this package, offers it in a dialog over the current screen,
 * and on request downloads the APK into a PackageInstaller session, checks its SHA-256 and commits
 * it. start schedules check on the main looper. check queries the server on a worker thread and
 * posts show back to the main thread. onUpdate runs install on another worker thread, and progress
 * comes back through main-thread posts. onInstallerResult then handles the installer status by
 * launching the confirmation screen, or by resetting state and checking again. The flags
 * installing, shown and dismissedCode are shared across these threads.
 */
package ru.miteren.driver;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Обновление приложения через PackageInstaller.
 * Проверка, скачивание, хеширование и установка идут в фоновом потоке.
 * Пользователь видит прогресс, может отложить необязательное обновление
 * и повторить загрузку после ошибки.
 */
final class AppUpdate {

    /**
     * Receives the bytes written so far and the expected size, which is zero or negative when the
     * server gave none; it is called on the download thread.
     */
    interface Progress { void on(long done, long total); }

    /**
     * All dialog and view changes are posted through this handler, because check and install run
     * on background threads.
     */
    private static final Handler main =
            new Handler(Looper.getMainLooper());
    /**
     * Set by start and read by every other method, so start must run before anything else here.
     */
    private static volatile Context app;
    // Версия, от которой пользователь нажал «Позже». Сбрасывается при перезапуске
    // процесса; на следующем запуске просим снова.
    private static volatile int dismissedCode = 0;
    /**
     * Dialog currently on screen; show uses it to avoid stacking a second dialog, and
     * onInstallerResult dismisses it.
     */
    private static volatile AlertDialog shown;
    /**
     * Set when the download begins and cleared on a download error or a final installer status;
     * while it is true, check returns at once.
     */
    private static volatile boolean installing = false;
    private static volatile boolean started = false;

    private AppUpdate() { }

    /** Идемпотентно: повторные вызовы ничего не делают. */
    static synchronized void start(Context ctx) {
        if (started || ctx == null) return;
        started = true;
        app = ctx.getApplicationContext();
        // The runnable reposts itself after each check, so checks run 4 seconds after start and
        // then every 30 minutes while the process lives.
        main.postDelayed(new Runnable() {
            @Override
            public void run() {
                check();
                main.postDelayed(this, 30L * 60L * 1000L);
            }
        }, 4000L);
    }

    /**
     * On API 28 and above the long version code is narrowed to int; any failure sends
     * Integer.MAX_VALUE as the current code.
     */
    private static int ownCode() {
        try {
            PackageInfo i = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
            return Build.VERSION.SDK_INT >= 28 ? (int) i.getLongVersionCode() : i.versionCode;
        } catch (Throwable t) { return Integer.MAX_VALUE; }
    }

    private static void check() {
        if (installing) return;
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(
                        "https://api.driver-app.example/api/v1/driver/app/latest?package=" + app.getPackageName()
                        + "&code=" + ownCode()).openConnection();
                conn.setConnectTimeout(7000);
                conn.setReadTimeout(9000);
                // Redirects are not followed, so a 3xx response fails the 200 test and the check
                // simply ends.
                conn.setInstanceFollowRedirects(false);
                if (conn.getResponseCode() != 200) return;
                InputStream is = conn.getInputStream();
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                byte[] buf = new byte[4096]; int r;
                while ((r = is.read(buf)) > 0 && bo.size() < 65536) bo.write(buf, 0, r);
                is.close();
                JSONObject j = new JSONObject(bo.toString("UTF-8"));
                if (!j.optBoolean("update")) return;
                boolean mandatory = j.optBoolean("mandatory");
                // A postponed optional update stays hidden only while the server offers that same
                // versionCode; a newer code shows the dialog again. Mandatory updates ignore
                // dismissedCode.
                if (!mandatory && j.optInt("versionCode") == dismissedCode) return;
                main.post(() -> show(j, mandatory, 0));
            } catch (Throwable ignored) {
                // Сервер недоступен — до следующей проверки обычный сценарий остаётся активным.
            } finally {
                if (conn != null) conn.disconnect();
            }
        }, "driverapp-update-check").start();
    }

    /** Диалог ищет активный экран, но не более чем за 30 секунд ожидания. */
    private static void show(JSONObject j, boolean mandatory, int tries) {
        // A null, finishing or destroyed activity means no screen can host the dialog yet.
        Activity a = WaybillPersistence.activityRef.get();
        if (a == null || a.isFinishing() || a.isDestroyed()) {
            // Retries once a second; with tries starting at 0 it gives up after 30 retries, and
            // the next periodic check tries again.
            if (tries < 30) main.postDelayed(() -> show(j, mandatory, tries + 1), 1000L);
            return;
        }
        if (shown != null && shown.isShowing()) return;

        int pad = dp(a, 22);
        LinearLayout layout = new LinearLayout(a);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(pad, dp(a, 8), pad, 0);
        TextView info = new TextView(a);
        info.setTextSize(15);
        info.setTextColor(0xFF3A3F47);
        // Bytes become megabytes with one decimal and a comma: 15728640 / 1048576 = 15.0, shown as
        // "15,0".
        String mb = String.format(Locale.US, "%.1f",
                j.optLong("size") / (1024.0 * 1024.0)).replace('.', ',');
        info.setText("Версия " + j.optString("versionName") + " (" + mb + " МБ). "
                + "Данные и вход сохранятся."
                + (mandatory ? "\n\nЭто обязательное обновление: без него приложение работать не будет." : ""));
        layout.addView(info);

        ProgressBar bar = new ProgressBar(a, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100);
        bar.setVisibility(View.GONE);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(a, 14);
        layout.addView(bar, lp);

        AlertDialog.Builder b = new AlertDialog.Builder(a)
                .setTitle("Доступна новая версия")
                .setView(layout)
                .setCancelable(!mandatory)
                .setPositiveButton("Обновить", null);
        if (!mandatory) {
            b.setNegativeButton("Позже", (d, w) -> dismissedCode = j.optInt("versionCode"));
        }
        AlertDialog dialog = b.create();
        // Касание вне диалога его не закрывает.
        dialog.setCanceledOnTouchOutside(false);
        // getButton only returns the button once the dialog is shown, so the click handler is
        // attached here.
        dialog.setOnShowListener(dlg -> {
            Button ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            ok.setOnClickListener(v -> onUpdate(a, dialog, j, info, bar, ok, mandatory));
        });
        shown = dialog;
        dialog.show();
    }

    /** Обновление скачивается только по явному действию пользователя. */
    private static void onUpdate(Activity a, AlertDialog dialog, JSONObject j,
                                 TextView info, ProgressBar bar, Button ok, boolean mandatory) {
        // On Android 8 and later, installing needs the per-source permission. Without it the user
        // is sent to settings and must press the button again, and nothing else changes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && !a.getPackageManager().canRequestPackageInstalls()) {
            info.setText("Разрешите установку обновлений: в открывшемся окне включите "
                    + "«Разрешить установку из этого источника», вернитесь назад и нажмите "
                    + "«Обновить» ещё раз.");
            try {
                a.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + a.getPackageName())));
            } catch (Throwable ignored) { a.startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS)); }
            return;
        }

        // Set before the thread starts so periodic checks stop. Disabling both buttons and
        // cancelling keeps the dialog open during the download.
        installing = true;
        ok.setEnabled(false);
        Button cancel = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        if (cancel != null) cancel.setEnabled(false);
        dialog.setCancelable(false);
        bar.setVisibility(View.VISIBLE);
        info.setText("Загрузка обновления…");

        new Thread(() -> {
            String err = install(j, (d, t) -> main.post(() -> {
                // Multiplying before dividing keeps integer precision: 5242880 of 20971520 bytes
                // gives 25. A total of zero or less shows 0.
                int pct = t > 0 ? (int) (d * 100L / t) : 0;
                bar.setProgress(pct);
                info.setText("Загрузка обновления… " + pct + "%");
            }));
            main.post(() -> {
                if (err == null) {
                    // Сессия отправлена на установку; дальше ждём колбэк PackageInstaller.
                    info.setText("Подтвердите установку в окне Android. После установки откройте приложение снова.");
                    // Only an optional-update dialog closes itself; a mandatory one stays with
                    // this message. installing stays true until onInstallerResult.
                    if (!mandatory) main.postDelayed(dialog::dismiss, 1500L);
                    return;
                }
                // The error path restores the buttons and cancelability so the same button
                // retries, and clears installing so periodic checks resume.
                installing = false;
                bar.setVisibility(View.GONE);
                info.setText(err + "\n\nПроверьте интернет и попробуйте ещё раз.");
                ok.setEnabled(true);
                if (cancel != null) cancel.setEnabled(true);
                dialog.setCancelable(!mandatory);
            });
        }, "driverapp-update-download").start();
    }

    /**
     * Скачивает APK и отдаёт его в PackageInstaller.
     * Возвращает null при успешно отправленной на установку сессии, иначе
     * короткое человеческое сообщение об ошибке.
     */
    private static String install(JSONObject j, Progress progress) {
        PackageInstaller.Session session = null;
        HttpURLConnection conn = null;
        try {
            PackageInstaller inst = app.getPackageManager().getPackageInstaller();
            PackageInstaller.SessionParams params =
                    new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            params.setAppPackageName(app.getPackageName());
            long expected = j.optLong("size");
            // The size hint is given only when the server sent a positive size.
            if (expected > 0) params.setSize(expected);
            session = inst.openSession(inst.createSession(params));

            // The server-supplied path is appended to the fixed host; redirects are not followed,
            // so only a direct 200 proceeds.
            conn = (HttpURLConnection) new URL("https://api.driver-app.example" + j.optString("path")).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(30000);
            conn.setInstanceFollowRedirects(false);
            if (conn.getResponseCode() != 200) {
                session.abandon();
                return "Сервер не отдал файл обновления (" + conn.getResponseCode() + ").";
            }

            MessageDigest md = MessageDigest.getInstance("SHA-256");
            InputStream is = conn.getInputStream();
            // openWrite takes -1 as an unknown length.
            long total = expected > 0 ? expected : -1L;
            long done = 0;
            try (OutputStream os = session.openWrite("base.apk", 0, total)) {
                byte[] buf = new byte[65536];
                long lastReport = 0; int r;
                while ((r = is.read(buf)) > 0) {
                    os.write(buf, 0, r);
                    md.update(buf, 0, r);
                    done += r;
                    // Reports only after more than 256 KB since the last report, which is roughly
                    // every fifth 64 KB read. This limits main-thread posts.
                    if (done - lastReport > 262144L) {
                        lastReport = done;
                        progress.on(done, expected);
                    }
                }
                // Flushes the written bytes to storage before the stream closes and the session is
                // committed.
                session.fsync(os);
            } finally {
                is.close();
            }
            // The final report gives 100% when the download matches the expected size.
            progress.on(done, expected);

            StringBuilder hex = new StringBuilder();
            // Each digest byte becomes two lowercase hex digits, compared case-insensitively with
            // the server's sha256; on a mismatch the session is abandoned and never committed.
            for (byte b : md.digest()) hex.append(String.format("%02x", b));
            if (!hex.toString().equalsIgnoreCase(j.optString("sha256"))) {
                session.abandon();
                return "Файл обновления повреждён при загрузке.";
            }

            // Результат commit приходит в UpdateReceiver.
            Intent cb = new Intent(app, UpdateReceiver.class);
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            // On Android 12 and later the PendingIntent must be mutable so the installer can add
            // status extras. FLAG_UPDATE_CURRENT with request code 7731 reuses one PendingIntent
            // across commits.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) flags |= PendingIntent.FLAG_MUTABLE;
            session.commit(PendingIntent.getBroadcast(app, 7731, cb, flags).getIntentSender());
            session.close(); // закрывает ТОЛЬКО дескриптор; commit уже отправлен
            return null; // пользователь подтверждает инсталлятор в окне Android
        } catch (Throwable th) {
            // Any exception abandons the open session so no partial session remains; errors from
            // abandon itself are swallowed.
            if (session != null) { try { session.abandon(); } catch (Throwable ig) { /* ignored */ } }
            return "Не удалось загрузить обновление.";
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /** Колбэк от PackageInstaller (статус из UpdateReceiver). */
    static void onInstallerResult(Context ctx, Intent i) {
        // An intent without a status counts as a failure.
        int status = i.getIntExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE);
        // The installer hands back a confirmation intent that must be started from here. NEW_TASK
        // is needed because ctx need not be an activity. installing stays true because the outcome
        // is not final yet.
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirm = i.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirm != null) {
                confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try { ctx.startActivity(confirm); } catch (Throwable ignored) { /* ignored */ }
            }
            return;
        }
        installing = false;
        // On success only installing is cleared; nothing else changes.
        if (status == PackageInstaller.STATUS_SUCCESS) {
            return;
        }

        String message;
        switch (status) {
            case PackageInstaller.STATUS_FAILURE_ABORTED:
                message = "Установка отменена.";
                break;
            case PackageInstaller.STATUS_FAILURE_CONFLICT:
            case PackageInstaller.STATUS_FAILURE_INCOMPATIBLE:
                message = "Обновление не подходит к этому приложению. Обратитесь в парк.";
                break;
            default:
                message = "Не удалось установить обновление.";
        }
        SecureBridge.toast(message);
        // Runs on the main thread to close the dialog and check again at once, so a failed update
        // can be offered again without waiting 30 minutes.
        main.post(() -> {
            if (shown != null && shown.isShowing()) shown.dismiss();
            shown = null;
            check();
        });
    }

    /**
     * Converts dp to pixels, truncated: 22 dp at density 2.0 gives 44 px.
     */
    private static int dp(Context c, int v) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                v, c.getResources().getDisplayMetrics());
    }
}
