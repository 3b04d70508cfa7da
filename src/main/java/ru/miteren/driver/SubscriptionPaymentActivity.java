/*
 * Runs a subscription payment screen: it fixes the term at 15 or 30 days, loads the matching plan
 * from the billing API, and creates an order with a reusable idempotency key. It then offers SBP
 * link, QR and status-check actions until the bank confirms or the order ends. Every request goes
 * through call, which runs one at a time on a background thread and returns parsed JSON on the UI
 * thread. The saved order id and key let a recreated screen check the existing order instead of
 * creating another.
 */
package ru.miteren.driver;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SubscriptionPaymentActivity extends Activity {
    /**
     * Receives the parsed body of a 2xx response, always on the UI thread and after busy has been
     * cleared, so it may start the next request.
     */
    interface Result { void done(JSONObject response); }
    /**
     * Base URL; each request appends a path such as /plans or /orders/{id}.
     */
    static final String API = "https://api.billing-host.example/billing/v1";

    /**
     * A single thread keeps requests in order; onDestroy shuts it down.
     */
    final ExecutorService network = Executors.newSingleThreadExecutor();
    /**
     * Starts as 15 or 30 from the intent, but checkStatus may replace it with the server's
     * durationDays.
     */
    int days = 15;
    /**
     * Amount in kopecks: first computed locally, then overwritten by the server's plan and order
     * values.
     */
    long amount;
    String token = "", orderId = "", key = "", offerVersion = "", sbpUrl = "", receiptEmail = "";
    /**
     * busy blocks a second request while one is in flight; destroyed stops callbacks from touching
     * a finished activity.
     */
    boolean busy, destroyed;
    LinearLayout content;
    TextView message;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        try {
            // Никогда не позволяем крашу пропустить кнопку "Назад": даже при неверном extra экран всегда строится.
            days = getIntent().getIntExtra("days", 15);
            days = days == 30 ? 30 : 15; // независимо от чужого Intent оплата может быть только за 15 или 30 дней
            receiptEmail = getIntent().getStringExtra("receiptEmail");
            if (receiptEmail == null) receiptEmail = "";
            if (state != null) { orderId = state.getString("orderId", ""); key = state.getString("key", ""); }
            SharedPreferences prefs = getSharedPreferences("taxichi_pro_session", MODE_PRIVATE);
            token = SubscriptionSession.forPhone(prefs.getString("driver_phone", ""));
            page("Открываем оплату");
            // movePointRight(2) turns rubles into kopecks, e.g. 499.50 becomes 49950;
            // longValueExact throws on a leftover fraction, and that or a bad subscription extra
            // ends in the catch below.
            amount = SubscriptionPresentation.price(new JSONObject(getIntent().getStringExtra("subscription")), days).movePointRight(2).longValueExact();
            // С неверным e-mail для чека сеть не запускаем.
            if (receiptEmail.length() > 64 || !Patterns.EMAIL_ADDRESS.matcher(receiptEmail).matches()) {
                message.setText("Проверьте email для чека и повторите оплату.");
                return;
            }
            if (token.isEmpty()) {
                message.setText("Платёжная сессия недоступна. Войдите в приложение ещё раз.");
                return;
            }
            // A restored order id means an order already exists, so its status is checked rather
            // than a new plan being loaded.
            if (!orderId.isEmpty()) checkStatus(); else loadPlan();
        } catch (Throwable ignored) {
            safeErrorPage();
        }
    }

    /**
     * Falls back to finish() if even the error page cannot be built, so the user is never left on
     * a broken screen.
     */
    void safeErrorPage() {
        try {
            page("Оплата");
            message.setText("Не удалось открыть оплату. Вернитесь назад и повторите попытку.");
        } catch (Throwable ignored) { finish(); }
    }

    @Override protected void onSaveInstanceState(Bundle state) {
        // Keeping the key lets a recreated screen send the same idempotency key, and keeping
        // orderId makes onCreate check that order.
        state.putString("orderId", orderId); state.putString("key", key); super.onSaveInstanceState(state);
    }
    /**
     * Clearing the token and setting destroyed means a late response is ignored; shutdownNow
     * interrupts any running request.
     */
    @Override protected void onDestroy() { destroyed = true; token = ""; network.shutdownNow(); super.onDestroy(); }
    /**
     * Re-checks the order when the user returns, for example from a bank app, unless a request is
     * already running.
     */
    @Override protected void onResume() { super.onResume(); if (!token.isEmpty() && !orderId.isEmpty() && !busy) checkStatus(); }

    /**
     * Replaces the whole view and re-points content and message, so every later label, button and
     * status text goes onto the new page.
     */
    void page(String title) {
        ScrollView scroll = new ScrollView(this); content = new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL);
        int p = dp(22); content.setPadding(p, p, p, p); content.setBackgroundColor(Color.rgb(247, 248, 250));
        scroll.addView(content); setContentView(scroll); button("‹ Назад", v -> finish());
        label(title, 25, true); message = label("", 14, false);
    }

    /**
     * Converts dp to pixels, e.g. 22 at density 2.0 gives 44.
     */
    int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    TextView label(String text, int size, boolean bold) {
        TextView view = new TextView(this); view.setText(text); view.setTextSize(size); view.setTextColor(Color.rgb(24, 27, 32));
        view.setPadding(0, dp(10), 0, dp(10)); if (bold) view.setTypeface(null, Typeface.BOLD); content.addView(view); return view;
    }
    Button button(String text, View.OnClickListener listener) {
        Button button = new Button(this); button.setText(text); button.setAllCaps(false); button.setMinHeight(dp(48));
        // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
        content.addView(button, new LinearLayout.LayoutParams(-1, -2)); button.setOnClickListener(listener); return button;
    }

    void loadPlan() {
        call("GET", "/plans", null, response -> {
            JSONArray plans = response.optJSONArray("plans");
            JSONObject found = null;
            // If several plans share the same duration, the last one wins.
            if (plans != null) for (int i = 0; i < plans.length(); i++) {
                JSONObject plan = plans.optJSONObject(i);
                if (plan != null && plan.optInt("durationDays") == days) found = plan;
            }
            // Без версии оферты и валидной цены платёж не создаём.
            offerVersion = response.optString("offerVersion", "");
            // 1000 kopecks is a 10-ruble floor; a price below it, no matching plan or a missing
            // offer version stops here.
            if (found != null && found.optLong("amountKopecks") >= 1000L && !offerVersion.isEmpty()) {
                // The server's price replaces the locally computed one before the order is
                // created.
                amount = found.optLong("amountKopecks"); createOrder();
            } else message.setText("Тариф временно недоступен. Обратитесь в ваш парк.");
        });
    }

    /**
     * Scale 2 places the decimal point, e.g. 49950 becomes "499,50 ₽".
     */
    static String money(long kopecks) { return BigDecimal.valueOf(kopecks, 2).toPlainString().replace('.', ',') + " ₽"; }

    void createOrder() {
        if (busy || offerVersion.isEmpty()) return;
        // The key is generated only once, so a repeated create for the same order sends the same
        // idempotency key.
        if (key.isEmpty()) key = UUID.randomUUID().toString();
        JSONObject body = new JSONObject();
        // The plan id is built from the term, e.g. 30 gives "plan_30_days".
        try { body.put("planId", "plan_" + days + "_days"); body.put("idempotencyKey", key); body.put("offerVersion", offerVersion); body.put("offerAccepted", true); body.put("receiptEmail", receiptEmail); } catch (Exception ignored) { return; }
        call("POST", "/orders", body, response -> {
            orderId = response.optString("id", "");
            if (orderId.isEmpty()) { message.setText("Сервер не подтвердил создание платежа."); return; }
            // sbpUrl is set only here and is not saved in the state, so a restored screen shows
            // the text notice instead of the SBP buttons.
            amount = response.optLong("amountKopecks", amount); sbpUrl = response.optString("sbpUrl", ""); showOrder(response);
        });
    }

    void showOrder(JSONObject order) {
        String status = order.optString("status", "");
        page("Оплата подписки");
        label("Подписка на " + days + " дней · " + money(amount), 21, true);
        JSONObject subscription = order.optJSONObject("subscription");
        // Paid, terminal and pending states each build a different page; paid and terminal pages
        // return early.
        if ("paid".equals(status)) {
            label("Оплата подтверждена банком", 22, true);
            if (subscription != null && subscription.optBoolean("active"))
                label("Подписка действует до: " + subscription.optString("expiresAt"), 17, false);
            else label("Обновите данные подписки в приложении.", 16, false);
            button("Вернуться в приложение", v -> finish()); return;
        }
        if ("failed".equals(status) || "cancelled".equals(status) || "expired".equals(status)) {
            // Clearing the key as well as the order id makes the next createOrder generate a new
            // idempotency key for a genuinely new payment.
            label("Платёж не завершён", 20, true); button("Новый платёж", v -> { orderId = ""; key = ""; sbpUrl = ""; loadPlan(); }); return;
        }
        // Принимаем только HTTPS URL NSPK: без userinfo/нестандартного порта.
        if (validSbpUrl(sbpUrl)) {
            button("Оплатить через СБП", v -> {
                try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(sbpUrl))); }
                catch (Exception ignored) { message.setText("Не удалось открыть банк. Используйте QR-код."); }
            });
            button("Показать QR-код", v -> showQr());
        } else label("Платёж создан. Если ссылка ещё не получена, не создавайте повторный платёж.", 16, false);
        button("Проверить оплату", v -> checkStatus());
        label("Доступ откроется после подтверждения банка.", 14, false);
    }

    void checkStatus() {
        // Without an order id there is nothing to poll; the busy check drops repeated taps during
        // a request.
        if (busy || orderId.isEmpty()) return;
        call("GET", "/orders/" + orderId, null, response -> {
            amount = response.optLong("amountKopecks", amount);
            days = response.optInt("durationDays", days);
            showOrder(response);
        });
    }

    static boolean validSbpUrl(String value) {
        try {
            URL url = new URL(value);
            // getPort returns -1 only when no port is written, so even an explicit :443 is
            // rejected; anything the URL constructor refuses also returns false.
            return "https".equals(url.getProtocol()) && "qr.nspk.ru".equals(url.getHost())
                && url.getUserInfo() == null && url.getPort() == -1;
        } catch (Exception ignored) { return false; }
    }

    void showQr() {
        if (!validSbpUrl(sbpUrl)) return;
        try {
            // ZXing is reached through reflection, so if it is absent the ClassNotFoundException
            // lands in the catch and the user is pointed to the SBP button.
            Class<?> format = Class.forName("com.google.zxing.BarcodeFormat");
            Object qr = Class.forName("com.google.zxing.qrcode.QRCodeWriter").newInstance();
            Method encode = qr.getClass().getMethod("encode", String.class, format, int.class, int.class);
            Object matrix = encode.invoke(qr, sbpUrl, Enum.valueOf((Class<Enum>) format, "QR_CODE"), 512, 512);
            Method get = matrix.getClass().getMethod("get", int.class, int.class);
            int[] pixels = new int[512 * 512];
            for (int y = 0; y < 512; y++) for (int x = 0; x < 512; x++)
                pixels[y * 512 + x] = (Boolean) get.invoke(matrix, x, y) ? 0xff000000 : 0xffffffff;
            ImageView image = new ImageView(this); image.setImageBitmap(Bitmap.createBitmap(pixels, 512, 512, Bitmap.Config.ARGB_8888));
            image.setAdjustViewBounds(true); image.setPadding(dp(12), dp(12), dp(12), dp(12));
            new AlertDialog.Builder(this).setTitle("Оплатите " + money(amount)).setView(image)
                .setPositiveButton("Закрыть", null).show();
        } catch (Exception ignored) { message.setText("QR-код не удалось показать. Используйте кнопку СБП."); }
    }

    void call(String method, String path, JSONObject body, Result result) {
        // The token is copied before the background task starts, so the request uses the value
        // current at the time of the call.
        if (busy || destroyed) return; busy = true; message.setText("Загрузка…"); String authorization = token;
        network.execute(() -> {
            String error = null; JSONObject response = null; int status = 0;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(API + path).openConnection();
                // Redirects are not followed, so a 3xx counts as non-2xx and is read from the
                // error stream.
                connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(15000); connection.setReadTimeout(20000);
                connection.setRequestMethod(method); connection.setRequestProperty("Accept", "application/json");
                connection.setRequestProperty("X-Taxichi-Version-Code", "47");
                if (!authorization.isEmpty()) connection.setRequestProperty("Authorization", "Bearer " + authorization);
                try {
                    if (body != null) { connection.setDoOutput(true); connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                        try (OutputStream output = connection.getOutputStream()) { output.write(body.toString().getBytes("UTF-8")); } }
                    status = connection.getResponseCode();
                    InputStream input = status >= 200 && status < 300 ? connection.getInputStream() : connection.getErrorStream();
                    if (input == null) throw new IOException();
                    try (InputStream source = input) {
                        ByteArrayOutputStream raw = new ByteArrayOutputStream(); byte[] buffer = new byte[4096]; int read;
                        // Responses over 262144 bytes (256 KiB) abort with an IOException that is
                        // reported as network_error.
                        while ((read = source.read(buffer)) != -1) { if (raw.size() + read > 262144) throw new IOException(); raw.write(buffer, 0, read); }
                        response = new JSONObject(raw.toString("UTF-8"));
                    }
                    // status is set before the body is read, so a 401 with an unreadable body
                    // still reaches the 401 branch below.
                    if (status < 200 || status >= 300) error = response.optString("error", "payment_unavailable");
                } finally { connection.disconnect(); }
            } catch (Exception ignored) { error = "network_error"; }
            if (body != null) body.remove("password"); String finalError = error; int finalStatus = status; JSONObject finalResponse = response;
            runOnUiThread(() -> {
                // busy is cleared before the destroyed check so the flag never stays set.
                busy = false; if (destroyed) return;
                if (finalError != null) {
                    if (finalStatus == 401 && !authorization.isEmpty()) {
                        // Clearing the token after a 401 stops onResume from re-checking with a
                        // rejected session.
                        token = ""; SubscriptionSession.clear();
                    }
                    message.setText("invalid_credentials".equals(finalError) ? "Проверьте телефон и пароль." :
                        finalStatus == 429 ? "Слишком много запросов. Попробуйте позже." : "Оплата пока недоступна. Если уже оплатили, не платите повторно — проверьте статус позже.");
                } else {
                    // The message is cleared before the callback, which may rebuild the page or
                    // start another call.
                    message.setText(""); result.done(finalResponse);
                }
            });
        });
    }
}
