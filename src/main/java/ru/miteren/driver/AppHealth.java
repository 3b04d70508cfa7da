/*
 * Collects driver-app diagnostics (uncaught exceptions, main-thread freezes, and failed or slow
 * network requests) as JSON event files in a private directory, then posts them one at a time to a
 * log endpoint. start installs the crash handler, the screen-visibility tracking and a watchdog
 * thread, and it must run before net or flush do anything, because both check started or dir
 * first. Every event is built by event, written by save and later uploaded by flush on a single
 * background executor, so uploads do not overlap. The main thread, the watchdog and the sender all
 * share the static visible counter and freezing flag to decide whether to record or upload.
 */
package ru.miteren.driver;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Отправка диагностики водителя на сервер: необработанные исключения, зависания
 * главного потока и сетевые проблемы (нет связи / ошибки сервера / медленные ответы).
 *
 * События копятся в файлах и уходят разом; одно и то же сетевое событие —
 * не чаще раза в минуту.
 */
final class AppHealth {

    /**
     * Main-thread stall, in milliseconds, after which the watchdog records a freeze.
     */
    private static final long FREEZE_MS = 5000;
    /**
     * Upper bound on stored .json event files; save deletes the oldest ones beyond it.
     */
    private static final int MAX_FILES = 50;
    private static volatile Context app;
    private static File dir;
    private static String appVersion = "";
    private static final ExecutorService sender = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "driverapp-health-send");
        t.setDaemon(true);
        return t;
    });
    /**
     * Uptime of the last heartbeat run on the main thread; the watchdog measures a stall as the
     * current uptime minus this value.
     */
    private static volatile long beat = SystemClock.uptimeMillis();
    private static volatile boolean freezing;
    /**
     * Number of started but not yet stopped activities; zero means no screen is shown, which
     * pauses freeze detection and network recording.
     */
    private static volatile int visible;
    private static volatile boolean started;
    /**
     * Last recording uptime for each normalised endpoint, used to rate-limit network events; every
     * access synchronizes on the map itself.
     */
    private static final Map<String, Long> lastNet = new HashMap<>();

    private AppHealth() {
    }

    /**
     * A synchronized check of started makes repeated calls do nothing. If the directory cannot be
     * created, it returns with started still false, so net stays inert and a later call can try
     * again.
     */
    static synchronized void start(Context context) {
        if (started || context == null) return;
        try {
            app = context.getApplicationContext();
            dir = new File(app.getFilesDir(), "driverapp-health");
            if (!dir.isDirectory() && !dir.mkdirs()) return;
            try {
                PackageInfo pi = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
                // Produces a string such as "2.3 (45)", using getLongVersionCode from API 28 on
                // and the older int versionCode below that.
                appVersion = pi.versionName + " (" + (Build.VERSION.SDK_INT >= 28 ? pi.getLongVersionCode() : pi.versionCode) + ")";
            } catch (Throwable ignored) {
            }
            installCrashHandler();
            trackVisibility();
            startWatchdog();
            started = true;
            // The first upload attempt runs ten seconds after startup, posted to the main looper.
            new Handler(Looper.getMainLooper()).postDelayed(AppHealth::flush, 10000);
        } catch (Throwable ignored) {
            // диагностика никогда не должна ронять приложение
        }
    }

    private static void installCrashHandler() {
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // The crash event is written to disk synchronously while the process is still alive; the
        // previous handler is then called so the normal crash handling still happens.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            try {
                JSONObject extra = new JSONObject();
                extra.put("thread", thread.getName());
                save(event("crash", String.valueOf(error), stackOf(error), extra), "crash");
            } catch (Throwable ignored) {
            }
            if (previous != null) previous.uncaughtException(thread, error);
        });
    }

    private static void trackVisibility() {
        if (!(app instanceof Application)) return;
        ((Application) app).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            // Starting an activity also refreshes beat, so time spent in the background is not
            // counted as a stall when the app returns.
            public void onActivityStarted(Activity activity) {
                visible++;
                beat = SystemClock.uptimeMillis();
            }

            public void onActivityStopped(Activity activity) {
                // Guarded so that an unmatched stop cannot drive the counter below zero.
                if (visible > 0) visible--;
            }

            public void onActivityCreated(Activity a, Bundle b) {
            }

            public void onActivityResumed(Activity a) {
            }

            public void onActivityPaused(Activity a) {
            }

            public void onActivitySaveInstanceState(Activity a, Bundle b) {
            }

            public void onActivityDestroyed(Activity a) {
            }
        });
    }

    // Сторож: следит, чтобы главный поток не простаивал.
    // Раз в ~секунду ставим метку; если она не обновилась за 5 с — приложение зависло,
    // сохраняем событие со стеком, а когда очнулось — сохраняем длительность и отправляем.
    // Нагрузка — одна маленькая задача в очереди главного потока раз в секунду.
    private static void startWatchdog() {
        final Handler main = new Handler(Looper.getMainLooper());
        final Runnable heartbeat = () -> beat = SystemClock.uptimeMillis();
        Thread t = new Thread(() -> {
            long lastFlush = SystemClock.uptimeMillis();
            long lastTick = SystemClock.uptimeMillis();
            String stack = "";
            String screen = "";
            long freezeStart = 0;
            String freezeKey = null; // файл события зависания, пока оно длится
            while (true) {
                try {
                    main.post(heartbeat);
                    Thread.sleep(1000);
                    long now = SystemClock.uptimeMillis();
                    // разрыв больше 3 с при сне в 1 с: телефон спал / был в Doze — это не зависание приложения
                    boolean sleptOrDozed = now - lastTick > 3000;
                    lastTick = now;
                    // не следим, если приложение свёрнуто (нет видимых экранов)
                    if (sleptOrDozed || visible == 0) {
                        beat = now;
                        if (freezing) {
                            freezing = false;
                            // An ongoing freeze interrupted by sleep or backgrounding is discarded
                            // by deleting its file, so no unfinished freeze is uploaded.
                            if (freezeKey != null) new File(dir, freezeKey + ".json").delete();
                        }
                        continue;
                    }
                    long stalled = now - beat;
                    // Example: beat is 10000 and now is 15200, so stalled is 5200, which is at
                    // least 5000; freezeStart becomes 10000 and an "ongoing" event is saved under
                    // a fixed freeze key, so the later completed event overwrites the same file.
                    if (!freezing && stalled >= FREEZE_MS) {
                        freezing = true;
                        freezeStart = beat;
                        // запоминаем всё сразу, пока главный поток стоит: приложение может
                        // так и не очнуться
                        stack = stackOf(Looper.getMainLooper().getThread().getStackTrace());
                        screen = screen();
                        freezeKey = "freeze-" + System.currentTimeMillis();
                        save(freezeEvent(stalled, stack, screen, true), freezeKey);
                    } else if (freezing && stalled < 1500) {
                        freezing = false;
                        // событие зависания завершилось: сохраняем его с итоговой длительностью,
                        // затем сразу досылаем все накопившиеся файлы
                        save(freezeEvent(beat - freezeStart, stack, screen, false), freezeKey);
                        flush();
                    } else if (!freezing && now - lastFlush > 5 * 60 * 1000) {
                        lastFlush = now;
                        flush();
                    }
                } catch (InterruptedException e) {
                    // An interrupt is the only way out of the loop; every other error is swallowed
                    // and the loop goes on.
                    return;
                } catch (Throwable ignored) {
                }
            }
        }, "driverapp-health-watch");
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }

    private static JSONObject freezeEvent(long durationMs, String stack, String screen, boolean ongoing) throws Exception {
        JSONObject extra = new JSONObject();
        extra.put("durationMs", durationMs);
        extra.put("ongoing", ongoing); // false = уже закончилось, true = ещё длится
        extra.put("screen", screen);
        // An ongoing freeze is reported in whole seconds, and a finished one to one decimal using
        // Locale.US, so the separator is always a dot.
        return event("freeze",
                ongoing
                        ? "Приложение не отвечает больше " + durationMs / 1000 + " с (возможно, закрыто системой)"
                        : "Приложение не отвечало " + String.format(Locale.US, "%.1f", durationMs / 1000.0) + " с",
                stack, extra);
    }

    // Учёт проблемного сетевого запроса.
    static void net(String method, String url, int status, long durationMs) {
        // Does nothing until start has completed.
        if (!started) return;
        // интересуют только проблемы: сбой (0), серверная ошибка (5xx) или сильно медленный ответ
        if (status > 0 && status < 500 && durationMs < 8000) return;
        if (visible == 0) return; // к свёрнутой программе метрики не собираем
        try {
            // The query string is stripped and any slash followed by eight or more hex digits or
            // dashes becomes "/:id", so "GET /orders/1a2b3c4d?x=1" and "GET /orders/9f8e7d6c"
            // share the key "GET /orders/:id".
            String endpoint = method + " " + (url == null ? "" : url.replaceAll("\\?.*$", "").replaceAll("/[0-9a-fA-F-]{8,}", "/:id"));
            long now = SystemClock.uptimeMillis();
            synchronized (lastNet) {
                Long prev = lastNet.get(endpoint);
                // The check and the update run under one lock, so two concurrent failures on the
                // same endpoint cannot both pass within the minute.
                if (prev != null && now - prev < 60_000) return; // по одному и тому же не чаще раза в минуту
                lastNet.put(endpoint, now);
            }
            JSONObject extra = new JSONObject();
            extra.put("request", endpoint);
            extra.put("code", status);
            extra.put("durationMs", durationMs);
            extra.put("screen", screen());
            String message = status == 0
                    ? "Нет связи с сервером: " + endpoint + " (" + durationMs + " мс)"
                    : status >= 500
                            ? "Ошибка сервера " + status + ": " + endpoint
                            : "Медленный ответ " + durationMs / 1000 + " с: " + endpoint;
            save(event("network", message, "", extra), "net");
            // Network problems trigger an immediate upload attempt rather than waiting for the
            // periodic flush.
            flush();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Builds the common event envelope. Memory and network details are added into the caller's
     * extra object, which is modified in place; each block fails on its own, so partial details
     * are still sent.
     */
    private static JSONObject event(String kind, String message, String stack, JSONObject extra) throws Exception {
        JSONObject payload = new JSONObject();
        payload.put("kind", kind);
        payload.put("message", message == null ? "" : message);
        payload.put("stack", stack == null ? "" : stack);
        payload.put("at", System.currentTimeMillis());
        payload.put("appVersion", appVersion);
        payload.put("device", (Build.MANUFACTURER + " " + Build.MODEL).trim());
        payload.put("android", Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")");
        try {
            ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);
            // Byte counts become whole megabytes by integer division, so 1.9 MB reads as 1.
            extra.put("ramFreeMb", mi.availMem / (1024 * 1024));
            extra.put("ramTotalMb", mi.totalMem / (1024 * 1024));
            extra.put("lowMemory", mi.lowMemory);
            Runtime rt = Runtime.getRuntime();
            extra.put("heapMb", (rt.totalMemory() - rt.freeMemory()) / (1024 * 1024));
            extra.put("heapMaxMb", rt.maxMemory() / (1024 * 1024));
        } catch (Throwable ignored) {
        }
        try {
            extra.put("network", networkType());
        } catch (Throwable ignored) {
        }
        payload.put("extra", extra);
        return payload;
    }

    /**
     * Synchronized, so writers from the crash handler, the watchdog and net cannot interleave
     * their writes and pruning. Names starting with "freeze-" are used as given, so repeated saves
     * replace one file; other kinds get a nanoTime suffix to keep each name unique.
     */
    private static synchronized void save(JSONObject event, String kind) {
        if (dir == null) return;
        try {
            File file = new File(dir, kind.startsWith("freeze-") ? kind + ".json" : kind + "-" + System.nanoTime() + ".json");
            // The event is written and synced to a .tmp file before the rename; listFiles only
            // picks names ending in .json, so a half-written event is not uploaded.
            File tmp = new File(dir, file.getName() + ".tmp");
            FileOutputStream out = new FileOutputStream(tmp);
            try {
                out.write(event.toString().getBytes("UTF-8"));
                out.getFD().sync();
            } finally {
                out.close();
            }
            // If the rename fails, the temporary file is removed and that event is lost.
            if (!tmp.renameTo(file)) tmp.delete();
            File[] files = dir.listFiles((d, name) -> name.endsWith(".json"));
            if (files != null && files.length > MAX_FILES) {
                // Sorted by modification time, oldest first; with 53 files, the first 3 are
                // deleted.
                Arrays.sort(files, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
                for (int i = 0; i < files.length - MAX_FILES; i++) files[i].delete();
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Returns at once; the upload runs on the single-thread sender, sending files oldest first.
     */
    static void flush() {
        if (dir == null || freezing) return; // к зависшему приложению не грузим сеть и диск
        try {
            sender.execute(() -> {
                File[] files = dir.listFiles((d, name) -> name.endsWith(".json"));
                if (files == null) return;
                Arrays.sort(files, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
                for (File file : files) {
                    // The watchdog may have set freezing after this task was queued; the
                    // unfinished freeze file is then kept for a later flush.
                    if (freezing && file.getName().startsWith("freeze-")) continue; // зависание ещё длится
                    int code = send(file);
                    // A retryable result stops the whole batch, so the remaining files wait for
                    // the next flush. Any other code, including 2xx, 3xx and 4xx other than 404
                    // and 429, deletes the file.
                    if (code == 0 || code == 404 || code == 429 || code >= 500) return; // сеть/лимит/нет у сервера — повтор позже
                    file.delete(); // принято или отклонено сервером — убираем, чтобы не зацикливаться
                }
            });
        } catch (Throwable ignored) {
        }
    }

    private static int send(File file) {
        HttpURLConnection connection = null;
        try {
            // Only the first 64 KiB of a file are read, and length is then cut down to the number
            // of bytes actually read.
            int length = (int) Math.min(file.length(), 64 * 1024);
            byte[] buffer = new byte[length];
            FileInputStream in = new FileInputStream(file);
            try {
                int read = 0;
                while (read < length) {
                    int n = in.read(buffer, read, length - read);
                    if (n < 0) break;
                    read += n;
                }
                length = read;
            } finally {
                in.close();
            }
            connection = (HttpURLConnection) new URL("https://api.driverapp.example/api/v1/driver/app-log").openConnection();
            // Redirects are not followed, so a 3xx status is returned to flush as it is.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(8000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            String token = SecureBridge.token();
            // The Authorization header is added only when the token is not empty.
            if (!token.isEmpty()) connection.setRequestProperty("Authorization", "Bearer " + token);
            OutputStream out = connection.getOutputStream();
            try {
                out.write(buffer, 0, length);
            } finally {
                out.close();
            }
            return connection.getResponseCode();
        } catch (Throwable ignored) {
            // Any failure, including timeouts, maps to 0, which flush treats as "try again later".
            return 0; // нет связи — пришлём позже
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private static String screen() {
        try {
            // Gives the simple class name of the activity in that reference, or an empty string if
            // the reference is cleared or reading it throws.
            Activity a = WaybillPersistence.activityRef.get();
            return a != null ? a.getClass().getSimpleName() : "";
        } catch (Throwable ignored) {
            return "";
        }
    }

    private static String networkType() {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) return "";
        // Null capabilities, for example when there is no active network, are reported as having
        // no network.
        NetworkCapabilities caps = manager.getNetworkCapabilities(manager.getActiveNetwork());
        if (caps == null) return "нет сети";
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return "Wi-Fi";
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) return "мобильная";
        return "другая";
    }

    private static String stackOf(Throwable error) {
        StringWriter sw = new StringWriter();
        error.printStackTrace(new PrintWriter(sw));
        String s = sw.toString();
        // The stack trace text is cut to 15000 characters.
        return s.length() > 15000 ? s.substring(0, 15000) : s;
    }

    private static String stackOf(StackTraceElement[] trace) {
        StringBuilder sb = new StringBuilder();
        for (StackTraceElement element : trace) {
            sb.append("  at ").append(element).append('\n');
            // The length check comes after each append, so the result can exceed 15000 characters
            // by up to one frame line.
            if (sb.length() > 15000) break;
        }
        return sb.toString();
    }
}
