/*
 * Shows the support call screen, either for a driver-started call or for an incoming call from
 * support. The support number comes from the app_data JSON that DriverApp stores in the same
 * preferences file. The screen's widgets are built in code and stacked into one vertical layout.
 * Answering or calling opens the phone dialer with the number and then closes the screen.
 */
package ru.miteren.driver;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

/** Support call screen: calls the park's support, or answers an incoming call from it. */
public final class CallActivity extends Activity {
    /**
     * The vertical layout that label and button append to; onCreate assigns it before calling
     * either.
     */
    LinearLayout content;

    static void open(Activity from) { from.startActivity(new Intent(from, CallActivity.class)); }

    /**
     * The call id travels as the "incoming" extra; onCreate treats any id above zero as incoming,
     * and a missing extra reads as 0.
     */
    static void incoming(Activity from, long id) {
        from.startActivity(new Intent(from, CallActivity.class).putExtra("incoming", id));
    }

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        String phone;
        try {
            // Any parse error, or a missing app_data or supportPhone value, leaves the number
            // empty, which hides the call button.
            phone = new JSONObject(getSharedPreferences("taxichi_pro_session", MODE_PRIVATE)
                    .getString("app_data", "{}")).optString("supportPhone", "");
        } catch (Exception e) { phone = ""; }
        // A final copy, because phone is assigned in both try and catch and so can't be used
        // inside the lambdas.
        String number = phone;
        long id = getIntent().getLongExtra("incoming", 0L);
        content = new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL);
        int p = dp(22); content.setPadding(p, p, p, p); content.setBackgroundColor(Color.rgb(247, 248, 250));
        setContentView(content);
        if (id == 0) button("‹ Назад", v -> finish());
        label(id > 0 ? "Входящий звонок из поддержки" : "Поддержка", 25, true);
        label(number.isEmpty() ? "Номер поддержки недоступен" : number, 18, false);
        if (!number.isEmpty()) button(id > 0 ? "Ответить" : "Позвонить", v -> {
            // ACTION_DIAL opens the dialer without placing the call; only digits and plus are
            // kept, so "+7 (900) 123-45-67" becomes "+79001234567".
            startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number.replaceAll("[^0-9+]", ""))));
            finish();
        });
        if (id > 0) button("Отклонить", v -> finish());
    }

    /**
     * Converts dp to pixels; at density 2.0, dp(22) gives 44.
     */
    int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    void label(String text, int size, boolean bold) {
        TextView view = new TextView(this); view.setText(text); view.setTextSize(size); view.setTextColor(Color.rgb(24, 27, 32));
        view.setPadding(0, dp(10), 0, dp(10)); if (bold) view.setTypeface(null, Typeface.BOLD); content.addView(view);
    }
    void button(String text, View.OnClickListener listener) {
        Button button = new Button(this); button.setText(text); button.setAllCaps(false); button.setMinHeight(dp(48));
        // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
        content.addView(button, new LinearLayout.LayoutParams(-1, -2)); button.setOnClickListener(listener);
    }
}
