/*
 * Starts a paid subscription checkout in the browser for the driver whose phone is stored in
 * preferences. A checkout link created for the same phone within the last twenty minutes is
 * reopened at once. Otherwise a background thread lists the plans, creates an order and caches the
 * returned link, then posts back to the UI thread to open it or show a toast. BUSY allows only one
 * order request at a time. The Finished callback runs once the attempt ends, whether a link opened
 * or a message was shown.
 */
package ru.miteren.driver;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

final class SubscriptionBrowserCheckout {
    static final String API = "https://api.billing-service.example/billing/v1";

    interface Finished { void run(); }

    /**
     * Set by compareAndSet before the worker starts and cleared only inside the UI-thread
     * callback, so a second tap while a request is in flight gets a toast instead of a second
     * order.
     */
    static final AtomicBoolean BUSY = new AtomicBoolean(false);
    /**
     * The three cache fields are written on the worker thread and read on the UI thread, hence
     * volatile; cachedUntil of 0 means no usable link.
     */
    static volatile String cachedPhone = "";
    static volatile String cachedUrl = "";
    static volatile long cachedUntil = 0L;

    static void open(Activity activity, int requestedDays, String email, Finished finished) {
        String phone = SubscriptionSession.normalize(activity.getSharedPreferences(
                "taxichi_pro_session", Context.MODE_PRIVATE).getString("driver_phone", ""));
        String session = SubscriptionSession.forPhone(phone);
        // Reuse a recently created checkout link for the same driver
        if (validCheckoutUrl(cachedUrl) && phone.equals(cachedPhone)
                && cachedUntil > System.currentTimeMillis()) {
            openUrl(activity, cachedUrl, finished);
            return;
        }
        // Checked after the cache lookup, so a cached link still reopens even when no session can
        // be derived.
        if (session.isEmpty()) {
            toast(activity, "Для безопасной оплаты выйдите и войдите в приложение один раз.");
            finished.run();
            return;
        }
        if (!BUSY.compareAndSet(false, true)) {
            toast(activity, "Платёж уже открывается…");
            finished.run();
            return;
        }
        Thread thread = new Thread(() -> {
            String url = "";
            String error = null;
            try {
                JSONObject plans = request("GET", "/plans", session, null);
                String offer = plans.optString("offerVersion", "");
                boolean available = false;
                JSONArray list = plans.optJSONArray("plans");
                if (list != null) {
                    for (int i = 0; i < list.length(); i++) {
                        JSONObject plan = list.optJSONObject(i);
                        // Stays true once any listed plan has the requested duration and costs at
                        // least 1000 kopecks; null entries are skipped.
                        available = available || plan != null && plan.optInt("durationDays") == requestedDays
                                && plan.optLong("amountKopecks") >= 1000;
                    }
                }
                if (!available || offer.isEmpty()) throw new IOException("plan_unavailable");
                JSONObject body = new JSONObject();
                // A requestedDays of 30 gives plan_30_days; every other value, for example 15,
                // gives plan_15_days.
                body.put("planId", "plan_" + (requestedDays == 30 ? "30" : "15") + "_days");
                // A fresh key is generated on each attempt, so a retry after a failure creates a
                // new order rather than repeating the old one.
                body.put("idempotencyKey", UUID.randomUUID().toString());
                body.put("offerVersion", offer);
                body.put("offerAccepted", true);
                body.put("receiptEmail", email);
                JSONObject result = request("POST", "/orders", session, body);
                url = result.optString("checkoutUrl", "");
                if (!validCheckoutUrl(url)) throw new IOException("checkout_link_unavailable");
                // Expiry is now plus 20 × 60,000 = 1,200,000 ms, and the cache is keyed by phone
                // so another driver never reuses it.
                cachedPhone = phone; cachedUrl = url; cachedUntil = System.currentTimeMillis() + 20 * 60_000L;
            } catch (Throwable ex) {
                // String.valueOf turns a null message into "null", so the contains checks cannot
                // throw; the codes come from the server's error field via request.
                String message = String.valueOf(ex.getMessage());
                error = message.contains("payment_form_not_enabled")
                        ? "В Т-Банке не включена платёжная форма. В настройках терминала выберите тип «Универсальное»."
                        : message.contains("sbp_not_enabled")
                        ? "Для терминала не включён СБП. Активируйте СБП в кабинете Т-Бизнес."
                        : "Оплата пока недоступна. Повторите попытку позже.";
            }
            String errorFinal = error;
            String urlFinal = url;
            activity.runOnUiThread(() -> {
                BUSY.set(false);
                // BUSY is released first, so an activity that is closing does not leave later
                // attempts blocked.
                if (activity.isFinishing()) { finished.run(); return; }
                if (errorFinal != null) { toast(activity, errorFinal); finished.run(); return; }
                openUrl(activity, urlFinal, finished);
            });
        }, "taxichi-sbp-checkout");
        // Daemon, so a stalled request does not keep the process alive.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Sends an optional JSON body with the bearer token and parses the response, whether success
     * or error, as a JSON object. A non-2xx status throws an IOException carrying the server's
     * error field, or payment_unavailable when that field is absent.
     */
    static JSONObject request(String method, String path, String token, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(API + path).openConnection();
        try {
            // Redirects are not followed, so a 3xx status takes the error-stream path and fails.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(20_000);
            connection.setRequestMethod(method);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Authorization", "Bearer " + token);
            connection.setRequestProperty("X-Taxichi-Version-Code", "54");
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream output = connection.getOutputStream()) { output.write(body.toString().getBytes("UTF-8")); }
            }
            int code = connection.getResponseCode();
            InputStream stream = code >= 200 && code < 300 ? connection.getInputStream() : connection.getErrorStream();
            if (stream == null) throw new IOException("empty_response");
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try (InputStream closable = stream) {
                byte[] buffer = new byte[4096];
                for (int read; (read = closable.read(buffer)) != -1; ) {
                    // Checked before writing, so the buffered body never exceeds 262,144 bytes.
                    if (output.size() + read > 262_144) throw new IOException("large_response");
                    output.write(buffer, 0, read);
                }
            }
            JSONObject result = new JSONObject(output.toString("UTF-8"));
            if (code < 200 || code >= 300) throw new IOException(result.optString("error", "payment_unavailable"));
            return result;
        } finally {
            connection.disconnect();
            if (body != null) body.remove("password");
        }
    }

    /**
     * finished runs in the finally block, both when a browser opens and when no app can handle the
     * link.
     */
    static void openUrl(Activity activity, String url, Finished finished) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            activity.startActivity(intent);
        } catch (Throwable ex) {
            toast(activity, "Не найдено приложение для открытия оплаты.");
        } finally { finished.run(); }
    }

    static boolean validSbpUrl(String value) {
        try {
            URL url = new URL(value);
            return "https".equals(url.getProtocol()) && "qr.nspk.ru".equals(url.getHost())
                    && url.getUserInfo() == null && url.getPort() == -1;
        } catch (Exception ex) { return false; }
    }

    static boolean validCheckoutUrl(String value) { return SecureBridge.validCheckoutUrl(value); }

    static void toast(Activity activity, String value) {
        Toast.makeText(activity, value, Toast.LENGTH_LONG).show();
    }
}
