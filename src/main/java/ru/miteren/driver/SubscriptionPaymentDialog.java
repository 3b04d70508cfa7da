/*
 * Runs a full-screen subscription payment flow: it reads a stored session token, fetches the plan
 * list, creates an order and then redraws the order's state with a bank-link button, a QR option
 * and a status check. Every request goes through call(), which does HTTP on one background thread
 * and posts the parsed JSON back to the UI thread, so the callbacks that mutate orderId, key,
 * amount and sbpUrl all run on the UI thread. The busy flag allows one request at a time, and
 * dismissing the dialog sets destroyed, clears the token and stops the executor. page() must run
 * before label() or textButton(), because they append to the content layout that page() replaces.
 */
package ru.miteren.driver;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class SubscriptionPaymentDialog {
    static final String API = "https://api.driver-payments.example/billing/v1";
    final Activity owner;
    final Dialog dialog;
    /**
     * A single-thread executor runs requests in submission order; after shutdownNow on dismiss,
     * any further execute call would be rejected, which is why call() checks destroyed first.
     */
    final ExecutorService network = Executors.newSingleThreadExecutor();
    LinearLayout content; TextView message; String token = "";
    /**
     * Amounts are kept in kopecks as a long, so 1500 roubles is 150000; key is reused across
     * createOrder retries and only cleared when the user starts a new payment.
     */
    String orderId = "", key = "", offerVersion = "", sbpUrl = "", receiptEmail = ""; int days = 15; long amount;
    boolean busy, destroyed;
    /**
     * Receives the parsed body of a 2xx response, always on the UI thread.
     */
    interface Result { void done(JSONObject response); }
    SubscriptionPaymentDialog(Activity owner, int days, String email, JSONObject app) {
        // Any day count other than 30 becomes 15; for example 7 or 0 both select the 15-day plan.
        // A null email becomes empty, which then fails the email check in start().
        this.owner = owner; this.days = days == 30 ? 30 : 15; receiptEmail = email == null ? "" : email;
        dialog = new Dialog(owner, android.R.style.Theme_Material_Light_NoActionBar_Fullscreen);
        // Dismissal is the only path that sets destroyed; from then on call() refuses new requests
        // and pending UI callbacks return early.
        dialog.setOnDismissListener(d -> { destroyed = true; token = ""; network.shutdownNow(); });
    }
    /**
     * Construct-and-start shortcut; the dialog becomes visible during start() through page().
     */
    static void open(Activity owner, int days, String email, JSONObject app) { new SubscriptionPaymentDialog(owner, days, email, app).start(app); }
    void start(JSONObject app) {
        try {
            token = SubscriptionSession.forPhone(owner.getSharedPreferences("taxichi_pro_session", owner.MODE_PRIVATE)
                    .getString("driver_phone", ""));
            // The initial amount comes from the local price with two decimal places moved into
            // kopecks; longValueExact throws if fractions of a kopeck remain, which lands in
            // safeError(). The server plan later overwrites it.
            page("Оплата подписки"); amount = SubscriptionPresentation.price(app, days).movePointRight(2).longValueExact();
            // Email is checked before the token so a bad address is reported even when a session
            // exists; anything over 64 characters is rejected outright.
            if (receiptEmail.length() > 64 || !android.util.Patterns.EMAIL_ADDRESS.matcher(receiptEmail).matches()) { message.setText("Проверьте email для чека и повторите оплату."); return; }
            if (token.isEmpty()) { message.setText("Платёжная сессия недоступна. Войдите в приложение ещё раз."); return; }
            loadPlan();
        } catch (Throwable ignored) { safeError(); }
    }
    /**
     * Rebuilds the whole screen each time, so any previously created views and the old message
     * label are discarded and message always points at the new page.
     */
    void page(String title) {
        ScrollView scroll = new ScrollView(owner); content = new LinearLayout(owner);
        content.setOrientation(LinearLayout.VERTICAL); int pad = dp(22); content.setPadding(pad, dp(42), pad, dp(28));
        content.setBackgroundColor(Color.rgb(246, 247, 249)); scroll.addView(content, new FrameLayout.LayoutParams(-1, -2)); dialog.setContentView(scroll);
        if (!dialog.isShowing()) dialog.show(); android.view.Window window = dialog.getWindow();
        if (window != null) { window.setStatusBarColor(Color.rgb(246, 247, 249)); window.setNavigationBarColor(Color.WHITE); window.setLayout(-1, -1); }
        // The back button dismisses the dialog, which also triggers the shutdown in the dismiss
        // listener.
        textButton("‹ Назад", v -> dialog.dismiss(), false); label(title, 30, true); message = label("", 14, false);
    }
    /**
     * If even drawing the error page fails, the dialog is closed so the user is not left with a
     * blank screen.
     */
    void safeError() { try { page("Оплата"); message.setText("Не удалось открыть оплату. Закройте окно и повторите попытку."); } catch (Throwable ignored) { if (dialog.isShowing()) dialog.dismiss(); } }
    /**
     * Converts dp to pixels by the screen density; at density 2.0, dp(22) gives 44.
     */
    int dp(int v) { return Math.round(v * owner.getResources().getDisplayMetrics().density); }
    GradientDrawable shape(int fill, int stroke, int radius) { GradientDrawable d = new GradientDrawable(); d.setColor(fill); d.setCornerRadius(dp(radius)); if (stroke != 0) d.setStroke(dp(1), stroke); return d; }
    TextView label(String text, int sp, boolean bold) { TextView t = new TextView(owner); t.setText(text); t.setTextSize(sp); t.setTextColor(Color.rgb(20, 23, 29)); t.setTypeface(Typeface.create("sans-serif", bold ? Typeface.BOLD : Typeface.NORMAL)); t.setPadding(0, dp(10), 0, dp(10)); content.addView(t); return t; }
    TextView textButton(String text, View.OnClickListener click, boolean primary) { TextView b = new TextView(owner); b.setText(text); b.setGravity(Gravity.CENTER); b.setTextSize(primary ? 17 : 15); b.setTypeface(Typeface.create("sans-serif", Typeface.BOLD)); b.setTextColor(Color.rgb(20, 23, 29)); b.setMinHeight(dp(primary ? 58 : 48)); b.setBackground(shape(primary ? Color.rgb(255, 207, 0) : Color.WHITE, primary ? 0 : Color.rgb(226, 229, 235), 17)); LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2); lp.setMargins(0, dp(6), 0, dp(6)); content.addView(b, lp); b.setOnClickListener(click); return b; }
    /**
     * Scans all plans and keeps the last one whose durationDays equals days. A missing match, a
     * price under 1000 kopecks or an empty offerVersion stops the flow before any order is
     * created.
     */
    void loadPlan() { call("GET", "/plans", null, r -> { JSONArray plans = r.optJSONArray("plans"); JSONObject selected = null; if (plans != null) for (int i = 0; i < plans.length(); i++) { JSONObject plan = plans.optJSONObject(i); if (plan != null && plan.optInt("durationDays") == days) selected = plan; } offerVersion = r.optString("offerVersion", ""); if (selected == null || selected.optLong("amountKopecks") < 1000L || offerVersion.isEmpty()) { message.setText("Тариф временно недоступен. Обратитесь в ваш парк."); return; } amount = selected.optLong("amountKopecks"); createOrder(); }); }
    /**
     * Formats kopecks as roubles with a comma separator: 150000 becomes BigDecimal 1500.00 and
     * then "1500,00 ₽".
     */
    static String money(long kopecks) { return java.math.BigDecimal.valueOf(kopecks, 2).toPlainString().replace('.', ',') + " ₽"; }
    /**
     * The idempotency key is generated once and kept, so a repeated createOrder after a lost
     * response sends the same key instead of a fresh one. A reply without an id is treated as
     * failure and nothing is shown.
     */
    void createOrder() { if (busy || offerVersion.isEmpty()) return; if (key.isEmpty()) key = UUID.randomUUID().toString(); JSONObject body = new JSONObject(); try { body.put("planId", "plan_" + days + "_days"); body.put("idempotencyKey", key); body.put("offerVersion", offerVersion); body.put("offerAccepted", true); body.put("receiptEmail", receiptEmail); } catch (Exception ignored) { return; } call("POST", "/orders", body, r -> { orderId = r.optString("id", ""); if (orderId.isEmpty()) { message.setText("Сервер не подтвердил создание платежа."); return; } amount = r.optLong("amountKopecks", amount); sbpUrl = r.optString("sbpUrl", ""); showOrder(r); }); }
    /**
     * Paid, terminal-failure and pending states each draw a different page. The new-payment button
     * clears orderId, key and sbpUrl so the next order gets a fresh idempotency key. The pay
     * button appears only when sbpUrl passes validSbpUrl().
     */
    void showOrder(JSONObject order) { String status = order.optString("status", ""); page("Оплата подписки"); label("Подписка на " + days + " дней", 18, true); label(money(amount), 30, true); JSONObject sub = order.optJSONObject("subscription"); if ("paid".equals(status)) { label("Оплата подтверждена банком", 21, true); if (sub != null && sub.optBoolean("active")) label("Подписка действует до: " + sub.optString("expiresAt"), 16, false); else label("Обновите данные подписки в приложении.", 16, false); textButton("Вернуться в приложение", v -> dialog.dismiss(), true); return; } if ("failed".equals(status) || "cancelled".equals(status) || "expired".equals(status)) { label("Платёж не завершён", 20, true); textButton("Новый платёж", v -> { orderId = ""; key = ""; sbpUrl = ""; loadPlan(); }, true); return; } if (validSbpUrl(sbpUrl)) { textButton("Оплатить через СБП", v -> { try { owner.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(sbpUrl))); } catch (Throwable ignored) { message.setText("Не удалось открыть банк. Используйте QR-код."); } }, true); textButton("Показать QR-код", v -> showQr(), false); } else label("Платёж создан. Если ссылка ещё не получена, не создавайте повторный платёж.", 16, false); textButton("Проверить оплату", v -> checkStatus(), false); label("Доступ откроется после подтверждения банка.", 14, false); }
    /**
     * Server values for amount and duration replace local ones, falling back to the current values
     * when fields are absent.
     */
    void checkStatus() { if (!busy && !orderId.isEmpty()) call("GET", "/orders/" + orderId, null, r -> { amount = r.optLong("amountKopecks", amount); days = r.optInt("durationDays", days); showOrder(r); }); }
    /**
     * Accepts only https links to the host qr.nspk.ru with no user info and no explicit port; a
     * malformed string makes the URL constructor throw and returns false.
     */
    static boolean validSbpUrl(String value) { try { URL u = new URL(value); return "https".equals(u.getProtocol()) && "qr.nspk.ru".equals(u.getHost()) && u.getUserInfo() == null && u.getPort() == -1; } catch (Exception e) { return false; } }
    // ZXing is reached through reflection; any failure falls back to a message.
    void showQr() { if (!validSbpUrl(sbpUrl)) return; try { Class<?> format = Class.forName("com.google.zxing.BarcodeFormat"); Object writer = Class.forName("com.google.zxing.qrcode.QRCodeWriter").newInstance(); java.lang.reflect.Method encode = writer.getClass().getMethod("encode", String.class, format, int.class, int.class); Object matrix = encode.invoke(writer, sbpUrl, Enum.valueOf((Class) format, "QR_CODE"), 512, 512); java.lang.reflect.Method get = matrix.getClass().getMethod("get", int.class, int.class); int[] pixels = new int[512 * 512]; for (int y = 0; y < 512; y++) for (int x = 0; x < 512; x++) pixels[y * 512 + x] = (Boolean) get.invoke(matrix, x, y) ? Color.BLACK : Color.WHITE; ImageView image = new ImageView(owner); image.setImageBitmap(Bitmap.createBitmap(pixels, 512, 512, Bitmap.Config.ARGB_8888)); image.setAdjustViewBounds(true); image.setPadding(dp(12), dp(12), dp(12), dp(12)); new AlertDialog.Builder(owner).setTitle("Оплатите " + money(amount)).setView(image).setPositiveButton("Закрыть", null).show(); } catch (Throwable ignored) { message.setText("QR-код не удалось показать. Используйте кнопку СБП."); } }
    /**
     * A 2xx body goes to done; otherwise problem is set from the error field or a default.
     * Redirects are not followed, and bodies over 262144 bytes (256 * 1024) raise an IOException,
     * which ends up as network_error. A 401 on a request that carried a token clears both the
     * token and the stored session; a 429 gets its own message.
     */
    void call(String method, String path, JSONObject body, Result done) { if (busy || destroyed) return; busy = true; message.setText("Загрузка…"); String session = token; network.execute(() -> { String problem = null; int status = 0; JSONObject response = null; HttpURLConnection c = null; try { c = (HttpURLConnection) new URL(API + path).openConnection(); c.setInstanceFollowRedirects(false); c.setConnectTimeout(15000); c.setReadTimeout(20000); c.setRequestMethod(method); c.setRequestProperty("Accept", "application/json"); c.setRequestProperty("X-Taxichi-Version-Code", "47"); if (!session.isEmpty()) c.setRequestProperty("Authorization", "Bearer " + session); if (body != null) { c.setDoOutput(true); c.setRequestProperty("Content-Type", "application/json; charset=utf-8"); try (OutputStream out = c.getOutputStream()) { out.write(body.toString().getBytes("UTF-8")); } } status = c.getResponseCode(); try (InputStream in = status >= 200 && status < 300 ? c.getInputStream() : c.getErrorStream()) { if (in == null) throw new IOException(); ByteArrayOutputStream buffer = new ByteArrayOutputStream(); byte[] chunk = new byte[4096]; for (int n; (n = in.read(chunk)) != -1; ) { if (buffer.size() + n > 256 * 1024) throw new IOException(); buffer.write(chunk, 0, n); } response = new JSONObject(buffer.toString("UTF-8")); if (status < 200 || status >= 300) problem = response.optString("error", "payment_unavailable"); } c.disconnect(); } catch (Exception ignored) { problem = "network_error"; if (c != null) { try { c.disconnect(); } catch (Exception ignoredOnClose) { } } } final String error = problem; final int code = status; final JSONObject data = response; owner.runOnUiThread(() -> { busy = false; if (destroyed || owner.isFinishing()) return; if (error != null) { if (code == 401 && !session.isEmpty()) { token = ""; SubscriptionSession.clear(); } message.setText(code == 429 ? "Слишком много запросов. Попробуйте позже." : "Оплата пока недоступна. Если уже оплатили, не платите повторно — проверьте статус позже."); } else { message.setText(""); done.done(data); } }); }); }
}
