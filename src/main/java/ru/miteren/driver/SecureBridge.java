/*
 * Keeps the driver's bearer token in private shared preferences and sends JSON requests to the API
 * with it, turning every outcome, including no connection, into a Reply with a status code and a
 * JSON body. init must run first: until then token() is empty and session writes are dropped. A
 * 401 on an authenticated call clears the stored token, and each call is reported to AppHealth
 * with its duration. It also holds the server's latest waybill for the screen, hashes PINs and
 * vets checkout links before they are opened.
 */
package ru.miteren.driver;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

import org.json.JSONObject;

/**
 * The app's session and its JSON calls to the driver API.
 */
public final class SecureBridge {
  static final String API = "https://api.driver-app.example";
  static final String CHECKOUT_HOST = "securepayments.tbank.ru";
  static final String TOKEN = "auth_token";
  /**
   * Holds the application context, never an activity, so the static field does not keep a screen
   * alive; it is null until init.
   */
  static volatile Context app;
  /**
   * The server's latest copy of the driver's waybill, open or closed, for the Waybill screen.
   */
  static volatile JSONObject view;

  private SecureBridge() { }

  /**
   * A null context is ignored, which leaves any earlier context in place.
   */
  static void init(Context context) {
    if (context != null) app = context.getApplicationContext();
  }

  /**
   * Returns null before init, and token, startSession and sessionExpired each treat that as no
   * storage.
   */
  private static SharedPreferences prefs() {
    Context context = app;
    return context == null ? null
        : context.getSharedPreferences("taxichi_pro_session", Context.MODE_PRIVATE);
  }

  static String token() {
    SharedPreferences prefs = prefs();
    return prefs == null ? "" : prefs.getString(TOKEN, "");
  }

  /**
   * commit writes to disk before returning, so the session is stored even if the process ends
   * right after.
   */
  static void startSession(String token) {
    SharedPreferences prefs = prefs();
    if (prefs != null) prefs.edit().putString(TOKEN, token).commit();
  }

  static void sessionExpired() {
    SharedPreferences prefs = prefs();
    if (prefs != null) prefs.edit().remove(TOKEN).commit();
  }

  /**
   * Returns the lowercase hex SHA-256 of a fixed prefix followed by the password, so 32 digest
   * bytes become 64 characters, equal passwords give equal strings and the password itself never
   * appears in the result.
   */
  static String pinVerifier(String password) {
    try {
      byte[] digest = MessageDigest.getInstance("SHA-256")
          .digest(("ru.miteren.driver/pin:" + password).getBytes("UTF-8"));
      StringBuilder hex = new StringBuilder();
      for (byte b : digest) hex.append(String.format("%02x", b));
      return hex.toString();
    } catch (Exception e) {
      // SHA-256 and UTF-8 are required on the platform, so this only wraps checked exceptions.
      throw new IllegalStateException(e);
    }
  }

  /**
   * An authenticated POST with a 10 s connect timeout and a 15 s read timeout.
   */
  static Reply post(String path, JSONObject body) {
    return call("POST", path, body, true, 10000, 15000);
  }

  /**
   * Never throws on network or parse failures: code 0 means no HTTP answer arrived, and body is at
   * least an empty JSONObject. When auth is false or no token is stored, no Authorization header
   * is sent and a 401 leaves the session alone.
   */
  static Reply call(String method, String path, JSONObject body, boolean auth, int connectMs, int readMs) {
    String url = API + path;
    String token = auth ? token() : "";
    long started = System.currentTimeMillis();
    int code = 0;
    JSONObject answer = new JSONObject();
    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection) new URL(url).openConnection();
      // A redirect comes back as its own 3xx code instead of being followed.
      connection.setInstanceFollowRedirects(false);
      connection.setConnectTimeout(connectMs);
      connection.setReadTimeout(readMs);
      connection.setRequestMethod(method);
      connection.setRequestProperty("Accept", "application/json");
      if (!token.isEmpty()) connection.setRequestProperty("Authorization", "Bearer " + token);
      if (body != null) {
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        try (OutputStream out = connection.getOutputStream()) { out.write(body.toString().getBytes("UTF-8")); }
      }
      code = connection.getResponseCode();
      // Statuses of 400 and above carry their body on the error stream, and getInputStream would
      // throw for them.
      InputStream stream = code < 400 ? connection.getInputStream() : connection.getErrorStream();
      if (stream != null) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try (InputStream in = stream) {
          byte[] chunk = new byte[4096];
          for (int n; (n = in.read(chunk)) != -1; ) buffer.write(chunk, 0, n);
        }
        String text = buffer.toString("UTF-8").trim();
        // A blank answer keeps the empty object; text that is not a JSON object throws into the
        // catch, and the code already read is kept.
        if (!text.isEmpty()) answer = new JSONObject(text);
      }
    } catch (Exception ignored) {
      // No connection keeps code 0; an unreadable answer keeps its code and an empty body.
    } finally {
      // Runs after failures too, so the connection is always released.
      if (connection != null) connection.disconnect();
    }
    // After this, token() is empty, so later calls go out without the rejected token.
    if (code == 401 && !token.isEmpty()) sessionExpired();
    // The duration runs from before connecting to the end of reading the body.
    AppHealth.net(method, url, code, System.currentTimeMillis() - started);
    return new Reply(code, answer);
  }

  static void rememberView(JSONObject waybill) {
    view = waybill;
  }

  /**
   * Accepts only an https link to exactly CHECKOUT_HOST with no user info and no port written:
   * getPort is -1 only when none is given, so even an explicit 443 is refused. Malformed input
   * yields false.
   */
  static boolean validCheckoutUrl(String value) {
    try {
      URL url = new URL(value);
      return "https".equals(url.getProtocol()) && CHECKOUT_HOST.equals(url.getHost())
          && url.getUserInfo() == null && url.getPort() == -1;
    } catch (Exception ex) {
      return false;
    }
  }

  static void toast(String text) {
    WaybillPersistence.message(text);
  }

  /**
   * The result of call: code is the HTTP status, or 0 when no answer came.
   */
  static final class Reply {
    final int code;
    final JSONObject body;

    Reply(int code, JSONObject body) {
      this.code = code;
      this.body = body;
    }

    /**
     * Any 2xx counts; 0, redirects and errors do not.
     */
    boolean ok() { return code >= 200 && code < 300; }

    /**
     * Returns the server's non-empty error text, otherwise the fallback.
     */
    String message(String fallback) {
      String error = body.optString("error", "");
      return error.isEmpty() ? fallback : error;
    }
  }
}
