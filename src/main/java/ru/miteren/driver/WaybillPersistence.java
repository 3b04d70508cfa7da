/*
 * Keeps the driver's open waybill in SharedPreferences, keyed by normalized phone, and reconciles
 * it with the server. init sets up the prefs and context, and rememberCreated stores a newly
 * created open waybill. fetch answers from the cache or the server and decides when the cache may
 * be cleared. close sends the end odometer and, only after the server confirms, removes the cache,
 * shows a toast and recreates the remembered activity. fetch, rememberCreated and close are
 * synchronized on the class, so their cache reads and writes do not interleave.
 */
package ru.miteren.driver;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONObject;

public final class WaybillPersistence {
  /**
   * Twelve hours, 43,200,000 ms; a waybill closed by the driver without an end odometer only
   * counts as closed once this much time has passed since it opened.
   */
  static final long LIFETIME = 12 * 60 * 60_000L;
  static SharedPreferences prefs;
  static volatile Context appContext;
  static volatile WeakReference<Activity> activityRef = new WeakReference<>(null);
  /**
   * Phones whose cached waybill was already returned once in this process; see fetch.
   */
  static final Set<String> restored = new HashSet<>();

  /**
   * Must run first: until prefs is set, fetch sees no cache, save and rememberCreated do nothing
   * and close refuses.
   */
  public static void init(Context context) {
    appContext = context.getApplicationContext();
    SecureBridge.init(context);
    prefs = appContext.getSharedPreferences("taxichi_pro_session", Context.MODE_PRIVATE);
    // Only an Activity context is kept, weakly, as the target for notifyClosure.
    if (context instanceof Activity) activityRef = new WeakReference<>((Activity) context);
  }

  static void message(String text) {
    Context context = appContext;
    if (context == null || text == null || text.isEmpty()) return;
    // Posting to the main looper lets worker threads show the toast; nothing shows before init or
    // for null or empty text.
    new Handler(Looper.getMainLooper()).post(() ->
        Toast.makeText(context, text, Toast.LENGTH_LONG).show());
  }

  static void notifyClosure() {
    Activity activity = activityRef.get();
    if (activity == null || activity.isFinishing()) return;
    activity.runOnUiThread(() -> {
      // Re-checked on the UI thread because the activity may finish between the post and the run.
      if (!activity.isFinishing() && !activity.isDestroyed()) activity.recreate();
    });
  }

  static String phone(String raw) {
    // Keeps digits only; an 11-digit number starting with 8 is rewritten to start with 7, so both
    // spellings map to the same cache key.
    String p = raw == null ? "" : raw.replaceAll("[^0-9]", "");
    if (p.length() == 11 && p.startsWith("8")) p = "7" + p.substring(1);
    return p;
  }

  static String cacheKey(String phone) { return "open_waybill_v2_" + phone; }

  static JSONObject cached(String phone) {
    try {
      // Any failure, including no stored entry or prefs not yet set, yields null, as does a stored
      // waybill for another phone or one no longer open.
      JSONObject saved = new JSONObject(prefs.getString(cacheKey(phone), ""));
      return owned(saved, phone) && isOpen(saved) ? saved : null;
    } catch (Exception ignored) {
      return null;
    }
  }

  static boolean owned(JSONObject waybill, String phone) {
    // A waybill is owned when it has a non-empty id and its phone normalizes to the given one; a
    // null waybill is never owned.
    return waybill != null
        && !waybill.optString("id").isEmpty()
        && phone.equals(phone(waybill.optString("phone")));
  }

  static boolean isOpen(JSONObject waybill) {
    return "Открыто".equals(waybill.optString("status"))
        && waybill.isNull("closedAt") && waybill.isNull("deleted_at");
  }

  static void save(String phone, JSONObject waybill) {
    // commit writes synchronously, so the cache is on disk before the caller goes on.
    if (prefs != null) prefs.edit().putString(cacheKey(phone), waybill.toString()).commit();
  }

  public static synchronized void rememberCreated(JSONObject waybill) {
    if (prefs == null || waybill == null) return;
    String phone = phone(prefs.getString("driver_phone", ""));
    // Cached only for a valid 11-digit stored driver phone, and marked restored so the next fetch
    // asks the server instead of replaying the cache.
    if (phone.length() == 11 && owned(waybill, phone) && isOpen(waybill)) {
      save(phone, waybill);
      restored.add(phone);
    }
  }

  public static synchronized RemoteWaybillResult fetch(
      String rawPhone, String rawPin, String readPathUnused) {
    String phone = phone(rawPhone);
    if (phone.length() != 11) return new RemoteWaybillResult(false, null);
    JSONObject cached = cached(phone);
    // The first fetch per phone in this process answers from the cache alone with no request;
    // restored.add is false on later calls, which then ask the server.
    if (cached != null && restored.add(phone)) return new RemoteWaybillResult(true, cached);
    try {
      // With a cache the request names its id; otherwise the server picks the waybill.
      String path = cached != null
          ? "/api/v1/driver/app/waybill?id=" + URLEncoder.encode(cached.optString("id"), "UTF-8")
          : "/api/v1/driver/app/waybill";
      SecureBridge.Reply response = SecureBridge.call("GET", path, null, true, 4000, 5000);
      // A failed reply falls back to the cache, with the first argument true only if a cached
      // waybill exists.
      if (!response.ok()) return new RemoteWaybillResult(cached != null, cached);
      JSONObject remote = response.body.optJSONObject("waybill");
      if (!owned(remote, phone)) {
        // A null waybill from the server gives true with whatever cache exists; a waybill for
        // another phone keeps the cache answer.
        return new RemoteWaybillResult(cached != null || remote == null, cached);
      }
      // A different waybill on the server does not replace the cached one.
      if (cached != null && !cached.optString("id").equals(remote.optString("id")))
        return new RemoteWaybillResult(true, cached);
      SecureBridge.rememberView(remote);
      if (isOpen(remote)) {
        save(phone, remote);
        restored.add(phone);
        return new RemoteWaybillResult(true, remote);
      }
      // Only a confirmed close clears the cache; any other state, or an exception, keeps the
      // cached waybill.
      if (confirmedClosed(remote, System.currentTimeMillis())) {
        if (prefs != null) prefs.edit().remove(cacheKey(phone)).commit();
        return new RemoteWaybillResult(true, null);
      }
      return new RemoteWaybillResult(cached != null, cached);
    } catch (Exception offline) {
      return new RemoteWaybillResult(cached != null, cached);
    }
  }

  static boolean confirmedClosed(JSONObject waybill, long now) {
    // Requires the closed status and a closedAt; a close by anyone but the driver, or one with an
    // end odometer, is accepted at once.
    if (!"Закрыто".equals(waybill.optString("status")) || waybill.isNull("closedAt")) return false;
    if (!"driver".equals(waybill.optString("closedBy")) || !waybill.isNull("endOdometer")) return true;
    long opened = openedAt(waybill);
    // A driver close without an odometer counts only after LIFETIME: opened at T, now must be at
    // least T plus 43,200,000 ms; an unknown opening time never qualifies.
    return opened > 0 && now - opened >= LIFETIME;
  }

  static long openedAt(JSONObject waybill) {
    long start = 0;
    long leadMinutes = 0;
    // openedBy holds ;-separated key=value parts; the first parseable startedAt wins and ends the
    // loop, so a lead after it is ignored.
    for (String part : waybill.optString("openedBy").split(";")) {
      if (part.startsWith("startedAt=")) {
        start = parseTime(part.substring(10));
        if (start > 0) return start;
      }
      if (part.startsWith("lead=")) {
        // Lead is clamped to 0..360 minutes; an unparsable value leaves the previous lead.
        try { leadMinutes = Math.max(0, Math.min(360, Long.parseLong(part.substring(5)))); }
        catch (Exception ignored) { }
      }
    }
    long scheduled = parseTime(waybill.optString("date"));
    // Fallback is the date field plus the lead, e.g. lead=30 adds 1,800,000 ms; 0 when the date
    // does not parse.
    return scheduled > 0 ? scheduled + leadMinutes * 60_000L : 0;
  }

  static long parseTime(String value) {
    // Cuts fractional seconds to three digits, e.g. .123456 becomes .123, since SSS reads the
    // whole digit run as milliseconds.
    String normalized = value.replaceAll("\\.(\\d{3})\\d+", ".$1");
    // Tried with milliseconds first, then without; XXX accepts Z or a numeric offset, and 0 means
    // neither pattern matched.
    for (String pattern : new String[]{
        "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX"
    }) {
      try {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.parse(normalized).getTime();
      } catch (Exception ignored) { }
    }
    return 0;
  }

  public static synchronized void close(
      String id, String odometer, long dontCloseBeforeUtcMillis, String yandexPath, String osmPath) {
    // Checks run in order: prefs, waybill id, token, odometer; each failure shows a message and
    // sends nothing.
    if (prefs == null) {
      message("Сессия не готова. Войдите в аккаунт заново.");
      return;
    }
    String closeId = id == null ? "" : id;
    String value = odometer == null ? "" : odometer.replaceAll("[^0-9]", "");
    if (closeId.isEmpty()) {
      message("Не найден ЭПЛ для закрытия.");
      return;
    }
    if (SecureBridge.token().isEmpty()) {
      message("Сессия истекла. Войдите в аккаунт заново.");
      return;
    }
    // The odometer keeps its digits only and must have 1 to 9 of them, so Long.parseLong below
    // cannot overflow.
    if (value.isEmpty() || value.length() > 9) {
      message("Укажите конечный пробег. ЭПЛ не закрыт.");
      return;
    }
    try {
      SecureBridge.Reply response = SecureBridge.post(
          "/api/v1/driver/app/waybill/" + URLEncoder.encode(closeId, "UTF-8") + "/close",
          new JSONObject().put("endOdometer", Long.parseLong(value)));
      // Code 0 is treated as no connection.
      if (response.code == 0) {
        message("Нет подключения к серверу. ЭПЛ не закрыт.");
        return;
      }
      JSONObject closed = response.body.optJSONObject("waybill");
      // Success needs an ok reply carrying the same id and a close that confirmedClosed accepts at
      // the current time; otherwise the server's message or the default text is shown.
      if (!response.ok() || closed == null || !closeId.equals(closed.optString("id"))
          || !confirmedClosed(closed, System.currentTimeMillis())) {
        message(response.message("Сервер не подтвердил закрытие. ЭПЛ не закрыт."));
        return;
      }
      // The cache is dropped before the activity is recreated, so a following fetch finds no
      // cached copy of the closed waybill.
      forgetClosed(closed);
      message("ЭПЛ закрыт");
      notifyClosure();
    } catch (Exception offline) {
      message("Нет подключения к серверу. ЭПЛ не закрыт.");
    }
  }

  static void forgetClosed(JSONObject waybill) {
    String phone = phone(waybill.optString("phone"));
    JSONObject cachedWaybill = cached(phone);
    // Removed only when the cached entry is this same waybill, found through the phone in the
    // server's copy.
    if (cachedWaybill != null && cachedWaybill.optString("id").equals(waybill.optString("id")))
      prefs.edit().remove(cacheKey(phone)).commit();
  }
}
