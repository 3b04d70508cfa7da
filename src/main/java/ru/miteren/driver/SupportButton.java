/*
 * Adds a floating support button to MainActivity each time it resumes, and keeps its visibility
 * and an incoming-call poll running while it is on screen. install registers lifecycle callbacks
 * once, and their resume hook calls attach. attach creates or reuses the tagged button and starts
 * refresh, a loop that reschedules itself every 2 seconds. The button shows only while the screen
 * last reported through screen() is Home and SecureBridge holds a token. Static state links the
 * parts: current holds the screen name, shown holds the latest button, and checking and
 * lastIncoming keep to one poll at a time and handle each call id once.
 */
package ru.miteren.driver;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

final class SupportButton {
  /**
   * View tag used to find a button already added under the content root, so a resumed activity
   * reuses it instead of adding a second one.
   */
  private static final int TAG = 2138705922;
  private static volatile String current = "";
  /**
   * Id of the last incoming call handed to CallActivity.incoming; a poll that returns the same id
   * again is ignored.
   */
  private static volatile long lastIncoming;
  /**
   * Set while a poll thread runs, so refresh cannot start a second overlapping request.
   */
  private static volatile boolean checking;
  private static boolean installed;
  /**
   * Counts only refreshes that happen while the button's window has focus; only even counts poll,
   * so with the 2-second refresh a focused screen polls about every 4 seconds.
   */
  private static int tick;
  private static WeakReference<TextView> shown = new WeakReference<>(null);

  private SupportButton() { }

  static void screen(Object s) {
    try {
      // Enums are stored by name(), other values by String.valueOf, so a null argument becomes the
      // text null and hides the button.
      current = s instanceof Enum ? ((Enum<?>) s).name() : String.valueOf(s);
      TextView v = shown.get();
      // Posting to the view's thread lets this be called from any thread; failures are swallowed.
      if (v != null) v.post(() -> v.setVisibility(visible() ? View.VISIBLE : View.GONE));
    } catch (Throwable ignored) { }
  }

  private static boolean visible() {
    return "Home".equals(current) && !SecureBridge.token().isEmpty();
  }

  static synchronized void install(Context context) {
    // Runs at most once per process; if the application context is not an Application, nothing is
    // registered and a later call may try again.
    if (installed || !(context.getApplicationContext() instanceof Application)) return;
    installed = true;
    ((Application) context.getApplicationContext())
        .registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
          // Only resume does anything: attach runs on every resume, which also restarts the
          // refresh loop for a returning activity.
          @Override public void onActivityResumed(Activity a) { attach(a); }
          @Override public void onActivityCreated(Activity a, Bundle b) { }
          @Override public void onActivityStarted(Activity a) { }
          @Override public void onActivityPaused(Activity a) { }
          @Override public void onActivityStopped(Activity a) { }
          @Override public void onActivitySaveInstanceState(Activity a, Bundle b) { }
          @Override public void onActivityDestroyed(Activity a) { }
        });
  }

  private static int dp(Context c, float v) {
    return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v,
        c.getResources().getDisplayMetrics());
  }

  static void attach(Activity a) {
    try {
      // Matched by class name, so every other activity is left untouched.
      if (!"ru.miteren.driver.MainActivity".equals(a.getClass().getName())) return;
      ViewGroup root = a.findViewById(android.R.id.content);
      if (root == null) return;
      // Reuse the button if an earlier resume already added it to this content view.
      TextView b = root.findViewWithTag(TAG) instanceof TextView
          ? (TextView) root.findViewWithTag(TAG) : null;
      if (b == null) {
        b = new TextView(a);
        b.setTag(TAG);
        b.setText("💬  Поддержка");
        b.setContentDescription("Позвонить в поддержку");
        b.setTextColor(0xFF15171C);
        b.setTypeface(Typeface.DEFAULT_BOLD);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        b.setGravity(Gravity.CENTER);
        b.setPadding(dp(a, 16), 0, dp(a, 16), 0);
        GradientDrawable g = new GradientDrawable();
        g.setColor(0xFFFFCD0A);
        g.setCornerRadius(dp(a, 24));
        b.setBackground(g);
        b.setElevation(dp(a, 6));
        b.setOnClickListener((v) -> CallActivity.open(a));
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, dp(a, 44),
            Gravity.BOTTOM | Gravity.END);
        lp.setMargins(0, 0, dp(a, 16), dp(a, 96));
        root.addView(b, lp);
      }
      // Visibility updates from screen() go to the newest button; the weak reference does not keep
      // a destroyed activity's view alive.
      shown = new WeakReference<>(b);
      refresh(b);
    } catch (Throwable ignored) { }
  }

  private static void checkIncoming(Activity a) {
    // Without a token nothing is polled; the flag guards against overlapping requests.
    if (checking || SecureBridge.token().isEmpty()) return;
    checking = true;
    new Thread(() -> {
      try {
        SecureBridge.Reply r = SecureBridge.call("GET",
            "/api/v1/driver/calls/incoming", null, true, 5000, 6000);
        JSONObject inc = r.ok() ? r.body.optJSONObject("incoming") : null;
        // A failed reply, a missing incoming object or an id of 0 all read as no call.
        long id = inc == null ? 0 : inc.optLong("id", 0);
        if (id > 0 && id != lastIncoming) {
          lastIncoming = id;
          a.runOnUiThread(() -> {
            // Skipped if the activity began finishing while the request was in flight.
            if (!a.isFinishing()) CallActivity.incoming(a, id);
          });
        }
      } catch (Throwable ignored) { }
      // Cleared after every outcome, exceptions included, so a later even refresh can poll again.
      checking = false;
    }, "taxichi-incoming").start();
  }

  private static void refresh(TextView b) {
    b.setVisibility(visible() ? View.VISIBLE : View.GONE);
    // Short-circuit order matters: tick only advances when the context is an Activity and the
    // window has focus.
    if (b.getContext() instanceof Activity && b.hasWindowFocus() && (++tick % 2) == 0)
      checkIncoming((Activity) b.getContext());
    // The pending runnable is kept under a second tag key; cancelling it first stops a repeated
    // attach from running two loops on the same view.
    b.removeCallbacks((Runnable) b.getTag(2138705923));
    Runnable next = () -> {
      // The loop ends once the view leaves the window, such as after its activity is destroyed.
      if (b.isAttachedToWindow()) refresh(b);
    };
    b.setTag(2138705923, next);
    b.postDelayed(next, 2000);
  }
}
