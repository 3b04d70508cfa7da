/*
 * Shows a subscription purchase screen as locally generated HTML inside a WebView that Compose
 * hosts. renderContent wraps SubscriptionView in an AndroidView, and every recomposition calls
 * bind with the dashboard JSON. bind repaints only when the subscription data or state string
 * changed, and resets offer acceptance when the price or offer text changed. paint rebuilds the
 * page with html and plan, which use the price, availability and formatting helpers. Links in the
 * page use a custom scheme. shouldOverrideUrlLoading turns them into commands that update the
 * view's fields, repaint the page, or start checkout through the hosting Activity.
 */
package ru.miteren.driver;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.util.Patterns;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.compose.foundation.layout.PaddingKt;
import androidx.compose.foundation.layout.PaddingValues;
import androidx.compose.foundation.layout.SizeKt;
import androidx.compose.runtime.Composer;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.viewinterop.AndroidView_androidKt;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import org.json.JSONObject;

public final class SubscriptionPresentation {
    /**
     * Font and heading rules that paint inserts just before each closing style tag, after CSS.
     * Because they come later, they win over CSS rules of equal specificity.
     */
    static final String UI_OVERRIDE =
        "body{font-family:Roboto,sans-serif;font-size:15px;-webkit-font-smoothing:antialiased}"
            + "main{padding-top:52px}"
            + "h1{font-family:Roboto,sans-serif;font-size:29px;font-weight:700;letter-spacing:-.25px;line-height:1.2}"
            + ".checkout input,.pay{font-family:Roboto,sans-serif}";
    /**
     * Complete stylesheet for the page, inlined into the head by html. The page's
     * Content-Security-Policy allows only inline styles, so the rules cannot live in an external
     * file.
     */
    static final String CSS =
            ":root{--yellow:#ffd21c;--ink:#20242a;--bg:#f5f6f7;--accent:#39434f;--paper:#fff;--muted:#858b98;--line:#dfe2e8}"
            + "*{box-sizing:border-box}html,body{min-height:100%}"
            + "body{margin:0;background:var(--bg);color:var(--ink);font-family:Roboto,sans-serif;font-size:15px;-webkit-font-smoothing:antialiased;-webkit-tap-highlight-color:transparent}"
            + "main{max-width:600px;margin:auto;padding:52px 18px 30px}a{color:inherit;text-decoration:none}"
            + "header{margin:0 2px 20px}"
            + "h1{font-size:29px;font-weight:700;letter-spacing:-.25px;line-height:1.2;margin:0}"
            + "h2{font-size:18px;font-weight:700;letter-spacing:-.15px;line-height:1.28;margin:10px 0 6px}"
            + "p{line-height:1.42;margin:5px 0;color:var(--muted)}"
            + ".summary{padding:18px;border:1px solid #efe8d1;background:#fffdf4;border-radius:21px;box-shadow:0 5px 18px rgba(27,33,45,.035)}"
            + ".summary.active{background:#f3fbf6;border-color:#dceee2}"
            + ".status{display:flex;align-items:center;gap:7px;font-size:12px;font-weight:700}"
            + ".dot{width:7px;height:7px;border-radius:50%;background:#e3b900}.active .dot{background:#26985b}"
            + ".summary small{color:#537661;font-size:12px}"
            + ".section-title{display:flex;align-items:baseline;justify-content:space-between;margin:22px 2px 11px;gap:8px}"
            + ".section-title h2{margin:0;font-size:19px}.section-title>span{font-size:11px;color:var(--muted)}"
            + ".plan{display:flex;align-items:center;gap:11px;border:1px solid #e6e8ed;border-radius:19px;background:var(--paper);min-height:82px;padding:13px;margin-bottom:10px;box-shadow:0 4px 14px rgba(24,30,40,.03)}"
            + ".plan.selected{border:2px solid #efbd00;padding:12px;background:#fffefa}"
            + ".tile{width:44px;height:46px;flex-shrink:0;display:grid;place-items:center;border-radius:14px;background:#f1f2f5}"
            + ".selected .tile{background:#fff1b5}.tile svg{width:23px;height:23px}"
            + ".plan-name{flex:1;min-width:0}.plan-name strong{display:block;font-size:16px;line-height:1.24}"
            + ".plan-name small{display:block;color:var(--muted);font-size:11px;line-height:1.3;margin-top:4px}"
            + ".price{font-size:21px;font-weight:700;letter-spacing:-.25px;white-space:nowrap}"
            + ".radio{width:20px;height:20px;flex-shrink:0;border:2px solid #d8dce3;border-radius:50%;display:grid;place-items:center}"
            + ".selected .radio{border-color:var(--yellow);background:var(--yellow)}.radio svg{width:15px;height:15px}"
            + ".unavailable{opacity:.52}"
            + ".offer{margin:18px 0 14px;display:flex;align-items:center;border:1px solid #e5e7ec;border-radius:18px;background:var(--paper);padding:5px 8px;box-shadow:0 4px 14px rgba(24,30,40,.025)}"
            + ".accept{display:flex;align-items:center;gap:11px;flex:1;padding:10px 7px;font-size:13px;line-height:1.35}"
            + ".checkbox{width:23px;height:23px;border-radius:6px;border:2px solid #d6dae1;display:grid;place-items:center;flex-shrink:0}"
            + ".checkbox.checked{border-color:var(--yellow);background:var(--yellow)}.checkbox svg{width:18px}"
            + ".read{padding:11px;color:var(--accent)}"
            + ".checkout{margin:0}.checkout label{display:block;margin:0 4px 7px;font-size:13px;font-weight:700}"
            + ".checkout input{width:100%;height:52px;border:1px solid var(--line);border-radius:16px;background:var(--paper);padding:0 14px;color:var(--ink);font:15px Roboto,sans-serif;outline:none}"
            + ".checkout input:focus{border:2px solid #efbd00;padding:0 13px}"
            + ".checkout>small{display:block;color:var(--muted);font-size:11px;margin:7px 4px 12px}"
            + ".pay{width:100%;border:0;color:var(--ink);display:flex;justify-content:center;align-items:center;gap:9px;min-height:54px;padding:14px;border-radius:17px;background:var(--yellow);font:700 16px Roboto,sans-serif}"
            + ".pay svg{width:22px;height:22px}"
            + ".pay.disabled{background:#e8eaee;color:#9499a3;pointer-events:none}"
            + ".hint{font-size:11px;text-align:center;margin:10px 4px;line-height:1.45}"
            + ".notice{border-radius:14px;background:#edf2f8;padding:12px;font-size:12px;margin:12px 0}"
            + "@media(max-width:350px){main{padding-left:14px;padding-right:14px}.plan{gap:7px;padding-left:10px;padding-right:10px}.plan.selected{padding-left:9px;padding-right:9px}.price{font-size:19px}.tile{width:40px}.plan-name strong{font-size:15px}}";

    private SubscriptionPresentation() {
    }

    /**
     * True only when the dashboard has a "subscription" object whose paymentMode is exactly
     * "subscription". A missing object or a missing field yields false.
     */
    public static boolean handles(JSONObject dashboard) {
        JSONObject subscription = dashboard.optJSONObject("subscription");
        return subscription != null && "subscription".equals(subscription.optString("paymentMode", ""));
    }

    /**
     * Passes no padding to renderContent and no home or profile actions to bind.
     */
    public static void render(JSONObject dashboard, Object sourceState, Function0<Unit> onHome, Function0<Unit> onProfile,
            Function1<Integer, Unit> onPurchase, Composer composer, int flags) {
        renderContent(dashboard, sourceState, onPurchase, null, composer, flags);
    }

    /**
     * Hosts the WebView in Compose. The factory lambda builds a SubscriptionView, and the update
     * lambda rebinds it with the current dashboard on each recomposition.
     */
    public static void renderContent(JSONObject dashboard, Object sourceState, Function1<Integer, Unit> onPurchase,
            PaddingValues contentPadding, Composer composer, int flags) {
        // The replaceable group around the AndroidView call is closed by the endReplaceableGroup
        // call below. The two calls must stay paired.
        composer.startReplaceableGroup(21235989);
        // Without padding the view fills the whole space. With padding, the insets are applied
        // before fillMaxSize.
        final Modifier mainModifier = contentPadding == null
                ? Modifier.Companion
                : PaddingKt.padding(Modifier.Companion, contentPadding);
        AndroidView_androidKt.AndroidView(
                new Function1<Context, SubscriptionView>() {
                    public SubscriptionView invoke(Context context) {
                        return new SubscriptionView(context);
                    }
                },
                SizeKt.fillMaxSize(mainModifier, 1f),
                new Function1<SubscriptionView, Unit>() {
                    public Unit invoke(SubscriptionView view) {
                        // Runs on every recomposition. bind's fingerprint check keeps unchanged
                        // data from reloading the page.
                        view.bind(dashboard, sourceState, null, null, onPurchase);
                        return Unit.INSTANCE;
                    }
                },
                composer,
                0,
                0);
        composer.endReplaceableGroup();
    }

    static final class SubscriptionView extends WebView {
        /**
         * May be null. The URL handler checks it before invoking it.
         */
        Function0<Unit> home;
        Function0<Unit> profile;
        Function1<Integer, Unit> pay;
        /**
         * Starts empty, so before the first bind every price reads as zero and every plan is
         * disabled.
         */
        JSONObject subscription = new JSONObject();
        /**
         * Source JSON text plus "|" plus the state. The value always contains "|", so it can never
         * equal this initial empty string, and the first bind always paints.
         */
        String fingerprint = "";
        String state = "";
        /**
         * Selected plan length in days. Only 15 and 30 are accepted from taps, and bind falls back
         * to one of them.
         */
        int selected = 15;
        boolean accepted = false;
        /**
         * Set while checkout is being opened. It blocks further pay links and makes html show the
         * "opening" label on a disabled button.
         */
        boolean submitting = false;

        SubscriptionView(Context context) {
            super(context);
            setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            setBackgroundColor(Color.rgb(245, 246, 247));
            // Scripts are enabled. File access, content access and network loads are all off, so
            // the page can only use what loadDataWithBaseURL hands it.
            getSettings().setJavaScriptEnabled(true);
            getSettings().setAllowFileAccess(false);
            getSettings().setAllowContentAccess(false);
            getSettings().setAllowFileAccessFromFileURLs(false);
            getSettings().setAllowUniversalAccessFromFileURLs(false);
            getSettings().setBlockNetworkLoads(true);
            // Follows the system font scale, so a fontScale of 1.3 gives a text zoom of 130.
            getSettings().setTextZoom(Math.round(
                    getResources().getConfiguration().fontScale * 100));
            // Every link tap comes through this handler, and it always returns true, so the
            // WebView never navigates on its own. Links act only as commands.
            setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // SubscriptionScreen gets the first chance at every URL. When it reports true,
                    // the page is repainted and no other branch runs.
                    if (SubscriptionScreen.route(SubscriptionView.this, url)) {
                        paint();
                    } else if ("taxichi-sub:home".equals(url)) {
                        if (home != null) home.invoke();
                    } else if ("taxichi-sub:profile".equals(url)) {
                        if (profile != null) profile.invoke();
                    } else if ("taxichi-sub:15".equals(url)
                            && SubscriptionPresentation.planEnabled(subscription, 15)) {
                        selected = 15;
                        paint();
                    } else if ("taxichi-sub:30".equals(url)
                            && SubscriptionPresentation.planEnabled(subscription, 30)) {
                        selected = 30;
                        paint();
                    } else if ("taxichi-sub:accept".equals(url)) {
                        OfferGate.acceptTap(SubscriptionView.this);
                    } else if ("taxichi-sub:offer".equals(url)) {
                        // Blank or missing offer text shows a fallback message instead of an empty
                        // dialog.
                        String offer = subscription.optString("publicOfferText", "").trim();
                        new AlertDialog.Builder(getContext())
                                .setTitle("Условия оферты")
                                .setMessage(offer.isEmpty()
                                        ? "Текст оферты недоступен. Обратитесь в ваш парк."
                                        : offer)
                                .setPositiveButton("Понятно", null)
                                .show();
                    } else if ((url.startsWith("taxichi-sub:pay")
                            || url.startsWith("taxichi-sub://pay"))
                            && accepted
                            && !submitting
                            && SubscriptionPresentation.available(subscription, selected)) {
                        String receiptEmail = SubscriptionPresentation.query(url, "email").trim();
                        // An empty email passes through to checkout. A non-empty one must be at
                        // most 64 characters, which matches the input's maxlength, and must match
                        // the Android email pattern.
                        if (!receiptEmail.isEmpty()
                                && (receiptEmail.length() > 64
                                || !Patterns.EMAIL_ADDRESS.matcher(receiptEmail).matches())) {
                            new AlertDialog.Builder(getContext())
                                    .setTitle("Проверьте email")
                                    .setMessage("Укажите правильный email — на него банк отправит чек.")
                                    .setPositiveButton("Понятно", null)
                                    .show();
                            return true;
                        }
                        // Set before checkout opens, so a second pay tap during this work fails
                        // the !submitting test.
                        submitting = true;
                        try {
                            Activity activity = SubscriptionPresentation.activity(getContext());
                            // Checkout needs a live Activity. Throwing here sends control to the
                            // catch block, which clears submitting and reports the error.
                            if (activity == null || activity.isFinishing()) {
                                throw new IllegalStateException("Activity unavailable");
                            }
                            // The repaint is posted instead of run directly, so the page reloads
                            // after this callback returns. The check skips it if the view was
                            // detached meanwhile.
                            post(new Runnable() {
                                public void run() {
                                    if (isAttachedToWindow()) paint();
                                }
                            });
                            // Finished may run off the UI thread. Its reset of submitting and its
                            // repaint are posted back to the view.
                            SubscriptionBrowserCheckout.open(activity, selected, receiptEmail,
                                    new SubscriptionBrowserCheckout.Finished() {
                                        public void run() {
                                            post(new Runnable() {
                                                public void run() {
                                                    submitting = false;
                                                    if (isAttachedToWindow()) paint();
                                                }
                                            });
                                        }
                                    });
                        } catch (Throwable error) {
                            // Clears the flag so the user can retry, then repaints to re-enable
                            // the pay button.
                            submitting = false;
                            post(new Runnable() {
                                public void run() {
                                    if (isAttachedToWindow()) paint();
                                }
                            });
                            Activity activity = SubscriptionPresentation.activity(getContext());
                            // The dialog needs a running Activity. Otherwise only a toast on the
                            // view's context is shown.
                            if (activity != null && !activity.isFinishing()) {
                                new AlertDialog.Builder(activity)
                                        .setTitle("Не удалось открыть оплату")
                                        .setMessage("Повторите попытку. Если ошибка сохранится, перезапустите приложение.")
                                        .setPositiveButton("Понятно", null)
                                        .show();
                            } else {
                                Toast.makeText(getContext(), "Не удалось открыть оплату", Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    return true;
                }
            });
        }

        /**
         * Stores the callbacks before the fingerprint check, so new lambdas take effect even when
         * the data is unchanged and no repaint follows.
         */
        void bind(JSONObject dashboard, Object sourceState,
                Function0<Unit> homeAction, Function0<Unit> profileAction,
                Function1<Integer, Unit> purchaseAction) {
            SubscriptionSession.prepare(getContext());
            home = homeAction;
            profile = profileAction;
            pay = purchaseAction;
            JSONObject source = dashboard.optJSONObject("subscription");
            // A missing subscription object is treated as empty, which gives every plan a zero
            // price.
            if (source == null) source = new JSONObject();

            // Skip repainting when neither the subscription data nor the state changed.
            String nextFingerprint = source.toString() + "|" + sourceState;
            if (nextFingerprint.equals(fingerprint)) return;

            // Read before the subscription is replaced, so the old and new prices of the same plan
            // can be compared. For example, "1500" against "1600" clears accepted.
            String previousPrice = SubscriptionPresentation.price(subscription, selected)
                    .toPlainString();
            String previousOffer = subscription.optString("publicOfferText");
            subscription = source;
            state = String.valueOf(sourceState);
            fingerprint = nextFingerprint;
            // A changed price or offer text requires accepting the offer again.
            if (!previousPrice.equals(SubscriptionPresentation.price(subscription, selected)
                    .toPlainString())
                    || !previousOffer.equals(subscription.optString("publicOfferText"))) {
                accepted = false;
            }
            if (!SubscriptionPresentation.planEnabled(subscription, selected)) {
                // Prefers 15 when it is enabled. Otherwise it falls back to 30 whether or not 30
                // is enabled.
                selected = SubscriptionPresentation.planEnabled(subscription, 15) ? 15 : 30;
            }
            paint();
        }

        /**
         * Rebuilds the whole page from the current fields and reloads it. Every state change goes
         * through here.
         */
        void paint() {
            String html = SubscriptionPresentation.html(
                    subscription,
                    selected,
                    accepted,
                    submitting,
                    state,
                    System.currentTimeMillis());
            // SubscriptionScreen.enhance post-processes the generated HTML. The replace then puts
            // UI_OVERRIDE before every closing style tag in the result.
            html = SubscriptionScreen.enhance(html, subscription, selected, accepted, this)
                    .replace("</style>", SubscriptionPresentation.UI_OVERRIDE + "</style>");
            // The page is loaded from an in-memory string under a fixed base URL, with UTF-8
            // declared to match the page's meta charset.
            loadDataWithBaseURL(
                    "https://subscription-ui.invalid/",
                    html,
                    "text/html",
                    "UTF-8",
                    null);
        }
    }

    /**
     * A plan can be paid only when it is enabled and the offer text is non-blank, so a missing
     * offer blocks payment even for a priced plan.
     */
    static boolean available(JSONObject subscription, int plan) {
        return planEnabled(subscription, plan)
                && !subscription.optString("publicOfferText", "").trim().isEmpty();
    }

    /**
     * Only 15 and 30 are recognised. A plan also needs a positive price and an "enabledN" flag
     * that is not false. An absent flag counts as enabled.
     */
    static boolean planEnabled(JSONObject subscription, int plan) {
        boolean known = plan == 15 || plan == 30;
        return known
                && price(subscription, plan).signum() > 0
                && subscription.optBoolean("enabled" + plan, true);
    }

    /**
     * Reads "price15" or "price30" as text. "1500.50" is kept. "1500.505" (three decimals), "-5",
     * "0" and unparsable text all become zero.
     */
    static BigDecimal price(JSONObject subscription, int plan) {
        try {
            BigDecimal value = new BigDecimal(subscription.optString("price" + plan, "0"));
            return value.signum() > 0 && value.scale() <= 2 ? value : BigDecimal.ZERO;
        } catch (Exception ignored) {
            return BigDecimal.ZERO;
        }
    }

    /**
     * Drops trailing zeros and uses a comma as the decimal mark. For example, 1500.50 becomes
     * "1500,5 ₽" and 1500 becomes "1500 ₽".
     */
    static String money(BigDecimal value) {
        return value.stripTrailingZeros().toPlainString().replace('.', ',') + " ₽";
    }

    /**
     * Ampersands are replaced first, so the entities added by the later replacements are not
     * escaped a second time.
     */
    static String esc(String value) {
        return value
                .replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    /**
     * Builds the full page for the given state. The now argument drives both the active check and
     * the days-left count, so the output depends only on the arguments.
     */
    static String html(JSONObject subscription, int selected, boolean accepted,
            boolean submitting, String sourceState, long now) {
        long expiresAt = expiry(subscription);
        // If paidUntil is missing or unparsable, expiry returns 0, and the subscription shows as
        // inactive.
        boolean active = expiresAt > now;
        boolean canPay = accepted && available(subscription, selected) && !submitting;
        String expiry = active
                ? new SimpleDateFormat("d MMMM yyyy", new Locale("ru")).format(new Date(expiresAt))
                : "";
        String status = active ? "Подписка активна" : "Нет активной подписки";
        String notice = "";
        // A PAYMENT_ERROR or NETWORK_ERROR state replaces this message with the failure notice.
        // Any other state shows no notice.
        if ("PAYMENT_PROCESSING".equals(sourceState)) {
            notice = "Ожидаем подтверждение оплаты. Возвращение из банка само по себе не означает успешную оплату.";
        }
        if ("PAYMENT_ERROR".equals(sourceState) || "NETWORK_ERROR".equals(sourceState)) {
            notice = "Не удалось подтвердить оплату. Проверьте подключение и статус платежа.";
        }
        StringBuilder out = new StringBuilder();
        out.append("<!doctype html><html lang='ru'><head><meta charset='utf-8'>")
                .append("<meta name='viewport' content='width=device-width,initial-scale=1'>")
                .append("<meta http-equiv='Content-Security-Policy' content=\"default-src 'none'; style-src 'unsafe-inline'; img-src data:; form-action taxichi-sub:;\">")
                .append("<style>").append(CSS).append("</style></head><body><main>")
                .append("<header><h1>Подписка</h1></header>")
                .append("<section class='summary ").append(active ? "active" : "").append("'>")
                .append("<div class='status'><span class='dot'></span>").append(status).append("</div>")
                .append(active
                        ? "<p>Действует до</p><h2>" + expiry + "</h2><small>Осталось "
                        + Math.max(1L, (long) Math.ceil((expiresAt - now) / 86400000d)) + " дн.</small>"
                        : "<p>Выберите подходящий срок<br>и оформите подписку.</p>")
                .append("</section><div class='section-title'><h2>")
                .append(active ? "Продлить подписку" : "Выберите срок").append("</h2><span>2 тарифа</span></div>")
                .append("<div role='radiogroup' aria-label='Срок подписки'>")
                .append(plan(subscription, 15, selected))
                .append(plan(subscription, 30, selected))
                .append("</div>")
                .append(active ? "<p class='hint'>Оставшиеся дни сохранятся при продлении.</p>" : "")
                .append("<section class='offer'><a class='accept' href='taxichi-sub:accept' role='checkbox' aria-checked='")
                .append(accepted).append("'><span class='checkbox ").append(accepted ? "checked" : "").append("'>")
                .append(accepted ? icon("check") : "").append("</span><span>Я принимаю<br><strong>условия оферты</strong></span></a>")
                .append("<a class='read' aria-label='Прочитать оферту' href='taxichi-sub:offer'>").append(icon("arrow")).append("</a></section>")
                .append(notice.isEmpty() ? "" : "<p class='notice'>" + notice + "</p>")
                .append("<form class='checkout' action='taxichi-sub:pay' method='get'>")
                .append("<label for='receipt-email'>Email для чека</label>")
                .append("<input id='receipt-email' name='email' type='email' inputmode='email' autocomplete='email' maxlength='64' required placeholder='name@example.ru'>")
                .append("<small>Почта нужна только для отправки чека</small>")
                .append("<button class='pay ").append(canPay ? "" : "disabled").append("' aria-disabled='")
                .append(!canPay).append("' ").append(canPay ? "" : "disabled").append(" type='submit'>")
                .append(icon("card"))
                .append("<span>").append(submitting ? "Открываем оплату…" : "Оплатить " + esc(money(price(subscription, selected)))).append("</span></button>")
                .append("</form>");
        boolean paymentAvailable = available(subscription, selected);
        // If payment is unavailable, that message takes precedence. Otherwise a hint to accept the
        // offer appears only while the offer is not accepted.
        out.append(!paymentAvailable
                ? "<p class='hint'>Оплата недоступна. Обратитесь в ваш парк.</p>"
                : accepted ? "" : "<p class='hint'>Для оплаты примите условия оферты.</p>");
        return out.append("</main></body></html>").toString();
    }

    /**
     * Renders one plan row whose link selects that plan. It computes availability the same way as
     * planEnabled, apart from the 15/30 check.
     */
    static String plan(JSONObject subscription, int plan, int selected) {
        BigDecimal price = price(subscription, plan);
        boolean available = price.signum() > 0 && subscription.optBoolean("enabled" + plan, true);
        // Rounds the daily price to kopecks, half up. For example, 999 over 30 days gives 33.30,
        // shown as "33,3 ₽". A zero price gives 0.00, but an unavailable plan shows "Тариф
        // недоступен" instead.
        BigDecimal daily = price.divide(
                BigDecimal.valueOf(plan),
                2,
                RoundingMode.HALF_UP);
        return "<a class='plan "
                + (selected == plan ? "selected " : "")
                + (!available ? "unavailable" : "")
                + "' href='taxichi-sub:" + plan + "' role='radio' aria-checked='"
                + (selected == plan) + "'><span class='tile'>"
                + icon("calendar")
                + "</span><span class='plan-name'><strong>" + plan + " дней</strong><small>"
                + (available ? money(daily) + " в день" : "Тариф недоступен")
                + "</small></span><b class='price'>"
                + (available ? esc(money(price)) : "—")
                + "</b><span class='radio'>"
                + (selected == plan ? icon("check") : "")
                + "</span></a>";
    }

    /**
     * Returns the first parameter whose decoded key equals name. A key with no "=" gives an empty
     * value. No "?", no match, or a decoding failure gives an empty string. URLDecoder turns "+"
     * into a space.
     */
    static String query(String url, String name) {
        try {
            int question = url.indexOf('?');
            if (question < 0) return "";
            // A limit of -1 keeps empty trailing segments, so a URL such as "?a=1&" splits into
            // two parts.
            String[] parts = url.substring(question + 1).split("&", -1);
            for (String part : parts) {
                int separator = part.indexOf('=');
                String key = URLDecoder.decode(separator < 0
                        ? part
                        : part.substring(0, separator), "UTF-8");
                if (name.equals(key)) {
                    String value = separator < 0 ? "" : part.substring(separator + 1);
                    return URLDecoder.decode(value, "UTF-8");
                }
            }
        } catch (Throwable ignored) {
        }
        return "";
    }

    /**
     * Parses paidUntil as an ISO offset timestamp, trying the form with milliseconds first. For
     * example, "2030-01-01T00:00:00Z" matches the second pattern. Strict parsing rejects
     * out-of-range fields. If neither pattern parses, the result is 0.
     */
    static long expiry(JSONObject subscription) {
        String value = subscription.optString("paidUntil", "");
        for (String pattern : new String[] {"yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX"}) {
            try {
                SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
                format.setLenient(false);
                return format.parse(value).getTime();
            } catch (Exception ignored) {
            }
        }
        return 0L;
    }

    /**
     * Returns inline SVG drawn with the current text colour. Any unknown name, including "check",
     * produces the check-mark path.
     */
    static String icon(String name) {
        String body;
        if ("calendar".equals(name)) {
            body = "<rect x='4' y='5' width='16' height='16' rx='3'/><path d='M8 3v4m8-4v4M4 11h16m-12 4h2m4 0h2'/>";
        } else if ("card".equals(name)) {
            body = "<rect x='3' y='5' width='18' height='14' rx='3'/><path d='M3 10h18m-13 5h4'/>";
        } else if ("home".equals(name)) {
            body = "<path d='m3 11 9-8 9 8M5 10v11h5v-7h4v7h5V10'/>";
        } else if ("person".equals(name)) {
            body = "<circle cx='12' cy='8' r='4'/><path d='M4 21v-2a8 8 0 0 1 16 0v2'/>";
        } else if ("arrow".equals(name)) {
            body = "<path d='m9 5 7 7-7 7'/>";
        } else {
            body = "<path d='m5 12 4 4L19 6'/>";
        }
        return "<svg viewBox='0 0 24 24' width='24' height='24' fill='none' stroke='currentColor' stroke-width='1.9' stroke-linecap='round' stroke-linejoin='round' aria-hidden='true'>"
                + body + "</svg>";
    }

    /**
     * Walks the chain of ContextWrapper base contexts until it finds an Activity. It stops if a
     * wrapper returns itself, which prevents an endless loop, and it returns null if no Activity
     * is found.
     */
    static Activity activity(Context context) {
        Context current = context;
        while (current instanceof ContextWrapper) {
            if (current instanceof Activity) {
                return (Activity) current;
            }
            Context next = ((ContextWrapper) current).getBaseContext();
            if (next == current) {
                break;
            }
            current = next;
        }
        return current instanceof Activity ? (Activity) current : null;
    }
}
