/*
 * Rewrites the server-supplied subscription page HTML before it is shown. It injects extra CSS and
 * makes the receipt email field collapsible. For a subscription that has not yet expired, it
 * replaces the active summary section with a dated status card, a live countdown script and a
 * renewal link. route() handles the taxichi-sub links: "extend" records the view's current
 * paidUntil in a weak map and "back" clears it. While that entry still matches, enhance() uses
 * extendPage() to render a compact renewal page instead of the card. time() parses the timestamps
 * used here and in SubscriptionReminder.
 */
package ru.miteren.driver;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/** Adjusts the subscription page HTML before it is displayed. */
final class SubscriptionScreen {
    /**
     * Non-greedy with DOTALL, so the match spans lines but ends at the first closing section tag.
     */
    private static final Pattern ACTIVE_SUMMARY = Pattern.compile(
            "<section class='summary active'>.*?</section>", Pattern.DOTALL);
    /**
     * Matches from the email label through the first following closing small tag.
     */
    private static final Pattern EMAIL_BLOCK = Pattern.compile(
            "<label for='receipt-email'>.*?</small>", Pattern.DOTALL);
    /**
     * Keyed weakly by view, so an entry disappears once its view is collected. Each value is the
     * paidUntil string seen when renewal was opened. All access synchronizes on the map itself.
     */
    private static final WeakHashMap<Object, String> extendOpen = new WeakHashMap<>();

    private static final String CSS =
            ".summary.soon{background:#fffaf0;border-color:#f2dfb0}"
                    + ".summary.soon .dot{background:#d18b00}"
                    + ".dates{display:grid;grid-template-columns:auto 1fr;gap:4px 12px;margin:12px 0 0;font-size:14px}"
                    + ".dates dt{color:#858b98}.dates dd{margin:0;font-weight:700;color:#20242a}"
                    + ".cd{display:grid;grid-template-columns:repeat(4,1fr);gap:8px;margin:14px 0 4px}"
                    + ".cd div{background:#fff;border:1px solid #dceee2;border-radius:14px;padding:10px 4px;text-align:center}"
                    + ".soon .cd div{border-color:#f2dfb0}"
                    + ".cd b{display:block;font-size:24px;font-weight:700;letter-spacing:-.3px;font-variant-numeric:tabular-nums;color:#20242a}"
                    + ".cd small{color:#858b98;font-size:11px}"
                    + ".left{font-size:13px;margin:6px 0 0;color:#537661}"
                    + ".soon .left{color:#8a5a00}"
                    + ".extend-btn{margin-top:18px;text-decoration:none}"
                    + ".back{display:inline-block;margin:0 0 10px;color:#39434f;font-weight:700;font-size:15px;text-decoration:none}"
                    + ".summary.mini{padding:12px 16px}"
                    + ".mini-line{margin:0;color:#20242a;font-size:14px}"
                    + ".mini-line span{color:#537661}"
                    + ".soon .mini-line span{color:#8a5a00}"
                    + ".email-box{margin:0 0 12px}"
                    + ".email-box>summary{cursor:pointer;color:#39434f;font-size:14px;font-weight:700;margin:0 4px 8px;list-style:none}"
                    + ".email-box>summary::-webkit-details-marker{display:none}"
                    + ".email-box>summary:before{content:'+ '}"
                    + ".email-box[open]>summary:before{content:'\u2212 '}"
                    + ".email-box small{display:block;color:#858b98;font-size:11px;line-height:1.4;margin:7px 4px 12px}";

    // Live countdown for the #cd block inserted by enhance().
    private static final String SCRIPT =
            "<script>(function(){"
                    + "var c=document.getElementById('cd');if(!c)return;"
                    + "var u=+c.getAttribute('data-until'),p=function(n){return(n<10?'0':'')+n};"
                    + "function t(){var ms=u-Date.now();"
                    + "if(ms<=0){c.style.display='none';"
                    + "var l=document.getElementById('left');"
                    + "if(l)l.textContent='Подписка закончилась';return}"
                    + "var s=Math.floor(ms/1000);"
                    + "document.getElementById('cd-d').textContent=Math.floor(s/86400);"
                    + "document.getElementById('cd-h').textContent=p(Math.floor(s%86400/3600));"
                    + "document.getElementById('cd-m').textContent=p(Math.floor(s%3600/60));"
                    + "document.getElementById('cd-s').textContent=p(s%60);"
                    + "setTimeout(t,1000-Date.now()%1000)}t()})();"
                    + "</script>";

    private SubscriptionScreen() {
    }

    /**
     * Returns true for the extend and back commands and false for anything else, including null
     * input.
     */
    static boolean route(Object view, String command) {
        if (command == null || view == null) return false;
        if (command.startsWith("taxichi-sub:extend")) {
            // view must be a SubscriptionPresentation.SubscriptionView; any other type throws
            // ClassCastException here.
            JSONObject subscription = ((SubscriptionPresentation.SubscriptionView) view).subscription;
            synchronized (extendOpen) {
                // A missing subscription is stored as "", so in extendPage it matches only a
                // paidUntil that is also missing.
                extendOpen.put(view, subscription == null
                        ? "" : subscription.optString("paidUntil", ""));
            }
            return true;
        }
        if (command.startsWith("taxichi-sub:back")) {
            synchronized (extendOpen) {
                extendOpen.remove(view);
            }
            return true;
        }
        return false;
    }

    /**
     * True only while the view is in renewal mode and paidUntil is unchanged. If paidUntil
     * changed, for example after a payment extended it, the entry is removed and the normal card
     * comes back.
     */
    private static boolean extendPage(Object view, JSONObject subscription) {
        synchronized (extendOpen) {
            String openedFor = extendOpen.get(view);
            if (openedFor == null) return false;
            String actual = subscription == null
                    ? "" : subscription.optString("paidUntil", "");
            if (!openedFor.equals(actual)) {
                extendOpen.remove(view);
                return false;
            }
            return true;
        }
    }

    static String enhance(String rawHtml, JSONObject subscription, int selected,
                          boolean accepted, Object view) {
        if (rawHtml == null) return "";
        try {
            // The CSP line gains inline-script permission so SCRIPT can run, and CSS is inserted
            // before every closing style tag.
            String html = rawHtml
                    .replace("default-src 'none';",
                            "default-src 'none'; script-src 'unsafe-inline';")
                    .replace("</style>", CSS + "</style>");
            html = optionalEmail(html);
            long until = time(subscription == null
                    ? "" : subscription.optString("paidUntil", ""));
            long now = System.currentTimeMillis();
            Matcher summary = ACTIVE_SUMMARY.matcher(html);
            // Only an expiry still in the future on a page that has an active summary gets the
            // card. Otherwise the result carries just the CSS and email changes.
            if (until > now && summary.find()) {
                long paidAt = time(subscription.optString("paidAt", ""));
                long left = until - now;
                // Under 72 hours counts as soon. With 50 hours left, the card gets the soon class
                // and the amber styling.
                boolean soon = left < 3L * 24L * 3600_000L;
                StringBuilder block = new StringBuilder();
                block.append("<section class='summary active").append(soon ? " soon" : "")
                        .append("'><div class='status'><span class='dot'></span>")
                        .append(soon ? "Подписка скоро закончится" : "Подписка активна")
                        .append("</div><dl class='dates'>");
                // The start date row is omitted when paidAt is missing or fails to parse, since
                // time() returns 0.
                if (paidAt > 0) {
                    block.append("<dt>Оформлена</dt><dd>")
                            .append(fmt(paidAt, "d MMMM yyyy, HH:mm"))
                            .append("</dd>");
                }
                block.append("<dt>Действует до</dt><dd>")
                        .append(fmt(until, "d MMMM yyyy, HH:mm"))
                        .append("</dd></dl><div class='cd' id='cd' data-until='")
                        .append(until).append("'>")
                        .append(cell("d", "дн.")).append(cell("h", "час."))
                        .append(cell("m", "мин.")).append(cell("s", "сек."))
                        .append("</div><p class='left' id='left'>").append(leftText(left))
                        .append("</p></section>");
                String before = html.substring(0, summary.start());
                String after = html.substring(summary.end());
                // mainEnd marks the end of the content that follows the summary. The normal card
                // drops that content and keeps only the text from the last closing main tag
                // onward, while the renewal page keeps it. Without that tag, the whole rest is
                // treated as content.
                int mainEnd = after.lastIndexOf("</main>");
                if (mainEnd < 0) mainEnd = after.length();
                if (extendPage(view, subscription)) {
                    // Renewal page: a back link plus a compact summary instead of
                    // the full status card.
                    String title = "<header><h1>Подписка</h1></header>";
                    // The header is swapped only when it matches this exact string.
                    before = before.replace(title,
                            "<header>" + back()
                                    + "<h1>Продление подписки</h1></header>");
                    StringBuilder mini = new StringBuilder();
                    mini.append("<section class='summary active mini")
                            .append(soon ? " soon" : "")
                            .append("'><p class='mini-line'>Сейчас действует до <b>")
                            .append(fmt(until, "d MMMM, HH:mm"))
                            .append("</b> · <span id='left'>")
                            .append(leftText(left)).append("</span></p></section>");
                    before = before + mini;
                    String body = after.substring(0, mainEnd).replace(
                            "<h2>Продлить подписку</h2>", "<h2>Выберите срок</h2>");
                    html = before + body + after.substring(mainEnd);
                    // SCRIPT is not added on this path. The page has no #cd block, and the
                    // remaining time stays as the static leftText value.
                    return html;
                }
                html = (before + block
                        + "<a class='pay extend-btn' href='taxichi-sub:extend'>"
                        + "Продлить подписку</a><p class='hint'>Оставшиеся дни "
                        + "сохранятся при продлении.</p>" + after.substring(mainEnd));
                // The countdown script goes before the closing body tag, after the #cd block it
                // reads.
                html = html.replace("</body>", SCRIPT + "</body>");
            }
            return html;
        } catch (Throwable ignored) {
            // Any failure returns the untouched page, without the CSS either.
            return rawHtml;
        }
    }

    private static String back() {
        return "<a class='back' href='taxichi-sub:back'>← Назад</a>";
    }

    /** Turns the receipt email field into an optional collapsible block. */
    private static String optionalEmail(String html) {
        Matcher matcher = EMAIL_BLOCK.matcher(html);
        if (!matcher.find()) return html;
        // Drops the " required " attribute, removes the label, and replaces the trailing hint with
        // a note about the phone number. The label and hint are rewritten only when they contain
        // no nested tags.
        String group = matcher.group()
                .replace(" required ", " ")
                .replaceFirst("<label for='receipt-email'>[^<]*</label>", "")
                .replaceFirst("<small>[^<]*</small>$", "<small>"
                        + "Если не указать, чек придёт на ваш номер телефона.</small>");
        return html.substring(0, matcher.start())
                + "<details class='email-box'><summary>"
                + "Добавить email для чека?</summary>" + group + "</details>"
                + html.substring(matcher.end());
    }

    /**
     * Each cell shows a dash until SCRIPT fills in its cd-unit element.
     */
    private static String cell(String unit, String label) {
        return "<div><b id='cd-" + unit + "'>–</b><small>" + label + "</small></div>";
    }

    /**
     * Works in whole minutes, so seconds are truncated and days appear only when nonzero. For
     * example, 90,061,000 ms is 1501 minutes: 1501 / 1440 gives 1 day, 61 / 60 gives 1 hour, and
     * 1501 % 60 gives 1 minute. Under a minute gives 0 h 0 min.
     */
    static String leftText(long left) {
        if (left <= 0) return "Подписка закончилась";
        long minutes = left / 60_000L;
        long days = minutes / (60L * 24L);
        long hours = minutes % (60L * 24L) / 60L;
        long rest = minutes % 60L;
        StringBuilder text = new StringBuilder("Осталось ");
        if (days > 0) text.append(days).append(" дн. ");
        text.append(hours).append(" ч ").append(rest).append(" мин");
        return text.toString();
    }

    private static String fmt(long when, String pattern) {
        // A new formatter is made on each call, since SimpleDateFormat instances are not
        // thread-safe.
        SimpleDateFormat format = new SimpleDateFormat(pattern, new Locale("ru"));
        format.setTimeZone(TimeZone.getDefault());
        return format.format(new Date(when));
    }

    /**
     * Tries ISO timestamps with milliseconds first, then without. Every Z is rewritten to +00:00
     * so the XXX offset parses. Parsing is strict. Returns 0 for null, empty or unparsable input,
     * and callers treat 0 as no date.
     */
    static long time(String value) {
        if (value == null || value.isEmpty()) return 0;
        String[] patterns = {"yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX"};
        for (String pattern : patterns) {
            try {
                SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
                format.setLenient(false);
                return format.parse(value.replace("Z", "+00:00")).getTime();
            } catch (Throwable ignored) {
            }
        }
        return 0;
    }
}
