/*
 * Static session hooks that forward to SecureBridge: prepare sets SecureBridge.app once, forPhone
 * returns SecureBridge.token(), and clear calls SecureBridge.sessionExpired().
 */
package ru.miteren.driver;

import android.content.Context;

/** Delegates session state to SecureBridge. */
public final class SubscriptionSession {
    private SubscriptionSession() {
    }

    public static void prepare(Context context) {
        if (context != null && SecureBridge.app == null) {
            SecureBridge.app = context.getApplicationContext();
        }
    }

    public static void afterLogin(String login, String password) {
    }

    static synchronized String forPhone(String phone) {
        return SecureBridge.token();
    }

    static synchronized void clear() {
        SecureBridge.sessionExpired();
    }

    /**
     * Keeps only digits and turns an 11-digit number that starts with 8 into the same number
     * starting with 7.
     */
    static String normalize(String phone) {
        String digits = phone == null ? "" : phone.replaceAll("[^0-9]", "");
        if (digits.length() == 11 && digits.startsWith("8")) {
            return "7" + digits.substring(1);
        }
        return digits;
    }
}
