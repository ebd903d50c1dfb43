/*
 * Collects remote-control diagnostics. key(), keyUp(), gesture() and event() each build a
 * timestamped line, append it to the shared EVENTS deque (keeping the newest 80), log it, and
 * re-post FLUSH on the main-thread handler for 3 s later. Once that quiet period passes,
 * flushKeys() drains the deque into report(). report() enforces a per-day counter in the "remote"
 * preferences, combines the message, a state() snapshot, the events and the RemoteService trace,
 * and hands the text to post() on a new thread. Every entry point catches Throwable, so a
 * diagnostics failure never reaches the caller.
 */
package us.sysanor.dreamsscorer;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.InputDevice;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/** Field diagnostics: every remote key, gesture and timer decision is
 * logged, and bursts of them are shipped as reports (capped at
 * DAILY_CAP per calendar day) to the diagnostics sink. Fail-open
 * everywhere. */
public final class Diag {
    /** The diagnostics sink; the system property dreams.reports points it elsewhere. */
    static final String WORKS_API = System.getProperty("dreams.reports", "https://reports.example/api");
    static final String SOURCE = "dreams-scorer-remote";
    static final String CUSTOMER_ID = "YOUR_CUSTOMER_ID";
    /**
     * Reports allowed per calendar day. report() returns silently once the stored diagN reaches
     * this, so the 301st report of a day is dropped.
     */
    static final int DAILY_CAP = 300;

    /**
     * Bound to the main looper, so FLUSH always runs on the main thread no matter which thread
     * logged the event.
     */
    static final Handler H = new Handler(Looper.getMainLooper());
    /**
     * Set by the first call that passes a non-null context, and refreshed by report(). flushKeys()
     * sends nothing while it is still null.
     */
    static Context app;
    /** Rolling log of recent remote events (unknown keys included),
     * shipped shortly after activity stops. */
    static final ArrayDeque<String> EVENTS = new ArrayDeque<>();
    /**
     * Summary of the latest key-down as name · lane. gesture() later adds a => suffix; state()
     * prints this value and flush reports use it as their title.
     */
    static volatile String lastKey = "";
    static volatile long lastKeyAt = 0;
    /**
     * Counts key-downs only, since process start; key-ups, gestures and events leave it unchanged.
     */
    static volatile int keysSinceStart = 0;

    private Diag() {}

    /** Anything that reaches our remote class gets a line here.
     * source tells where the key was seen. */
    static void key(Context c, int code, boolean down, String source, String lane) {
        try {
            // Keeps the application context rather than c, because the field is static and lives
            // as long as the process.
            if (c != null && app == null) app = c.getApplicationContext();
            String line = clock() + " " + source + " " + Keys.name(code) + "("
                    + code + ") " + (down ? "down" : "up") + " -> " + lane;
            // EVENTS is read and cleared by flushKeys(), so every append and trim happens under
            // its lock. The loop drops the oldest lines, so at most 80 survive between flushes.
            synchronized (EVENTS) {
                EVENTS.addLast(line);
                while (EVENTS.size() > 80) EVENTS.removeFirst();
            }
            // Only key-downs update the last-key summary, its time and the counter; key-ups are
            // still recorded as lines.
            if (down) {
                lastKey = Keys.name(code) + " · " + lane;
                lastKeyAt = System.currentTimeMillis();
                keysSinceStart++;
            }
            android.util.Log.i("DreamsRemote", "diag " + line);
            // remotes type in bursts: ship the burst ~3 s after it ends
            H.removeCallbacks(FLUSH);
            // Removing the callback first leaves at most one FLUSH pending. Keys at 0 s, 1 s and 2
            // s therefore give one flush at 5 s that covers all three.
            H.postDelayed(FLUSH, 3000);
        } catch (Throwable ignored) {}
    }

    /** Key-UP with its hold facts: how long it was down and how many
     * auto-repeats it had. */
    static void keyUp(Context c, int code, String source, long heldMs, int repeats) {
        // Unlike key(), this leaves lastKey, lastKeyAt and keysSinceStart alone; the hold length
        // and repeat count appear only in the event line.
        try {
            if (c != null && app == null) app = c.getApplicationContext();
            String line = clock() + " " + source + " " + Keys.name(code) + "("
                    + code + ") up held=" + heldMs + "ms repeats=" + repeats;
            synchronized (EVENTS) {
                EVENTS.addLast(line);
                while (EVENTS.size() > 80) EVENTS.removeFirst();
            }
            android.util.Log.i("DreamsRemote", "diag " + line);
            H.removeCallbacks(FLUSH);
            H.postDelayed(FLUSH, 3000);
        } catch (Throwable ignored) {}
    }

    /** A classified gesture, timestamped, also appended to the last key
     * summary. */
    static void gesture(Context c, String what) {
        try {
            if (c != null && app == null) app = c.getApplicationContext();
            String line = clock() + " => " + what;
            synchronized (EVENTS) {
                EVENTS.addLast(line);
                while (EVENTS.size() > 80) EVENTS.removeFirst();
            }
            // The regex strips any earlier " => …" suffix before adding the new one, so "X · lane
            // => a" becomes "X · lane => b" instead of growing.
            lastKey = lastKey.replaceAll(" => .*$", "") + " => " + what;
            android.util.Log.i("DreamsRemote", "diag " + line);
            H.removeCallbacks(FLUSH);
            H.postDelayed(FLUSH, 3000);
        } catch (Throwable ignored) {}
    }

    /** A gesture/timer decision with no key behind it. */
    static void event(Context c, String what) {
        try {
            if (c != null && app == null) app = c.getApplicationContext();
            // Uses the ## marker instead of => so decisions without a key stand apart in the
            // trace; lastKey is not touched.
            String line = clock() + " ## " + what;
            synchronized (EVENTS) {
                EVENTS.addLast(line);
                while (EVENTS.size() > 80) EVENTS.removeFirst();
            }
            android.util.Log.i("DreamsRemote", "diag " + line);
            H.removeCallbacks(FLUSH);
            H.postDelayed(FLUSH, 3000);
        } catch (Throwable ignored) {}
    }

    /**
     * A single shared instance, which is what lets removeCallbacks(FLUSH) cancel the flush posted
     * earlier.
     */
    static final Runnable FLUSH = new Runnable() { public void run() { flushKeys(); } };

    static void flushKeys() {
        int n;
        StringBuilder sb = new StringBuilder();
        // The snapshot and the clear happen under one lock, so lines appended while the report is
        // built land in the next batch.
        synchronized (EVENTS) {
            n = EVENTS.size();
            for (String s : EVENTS) sb.append(s).append('\n');
            EVENTS.clear();
        }
        // An empty deque or no captured context sends nothing and uses none of the daily quota.
        if (n > 0 && app != null)
            report(app, "key", n + " remote event(s), last key: " + lastKey, sb.toString());
    }

    /** Ship one report (cap: DAILY_CAP per calendar day, persisted in
     * prefs). The body carries the message, the current state, the
     * given events and the service's event trace. */
    static void report(Context c, final String kind, String msg, String detail) {
        try {
            if (c == null) return;
            app = c.getApplicationContext();
            SharedPreferences p = app.getSharedPreferences("remote", Context.MODE_PRIVATE);
            String day = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
            // A new day resets the count: when the stored day differs from today, n starts at 0,
            // and the apply below overwrites both the day and the count.
            int n = day.equals(p.getString("diagDay", "")) ? p.getInt("diagN", 0) : 0;
            if (n >= DAILY_CAP) return;
            // The quota is charged before the upload is attempted, so failed uploads still count
            // toward DAILY_CAP.
            p.edit().putString("diagDay", day).putInt("diagN", n + 1).apply();

            final StringBuilder body = new StringBuilder();
            body.append('[').append(SOURCE).append("][").append(CUSTOMER_ID)
                    .append("] ").append(kind).append(": ").append(msg).append('\n');
            body.append(state(app)).append('\n');
            if (detail != null && detail.length() > 0)
                body.append("events:\n").append(detail);
            // The static self is read once into rs, so the null check and the trace copy refer to
            // the same instance.
            final RemoteService rs = RemoteService.self;
            if (rs != null) {                 // the service's event trace
                body.append("service trace:\n");
                synchronized (rs.evlog) {
                    for (String s : rs.evlog) body.append(s).append('\n');
                }
            }
            // The upload runs on its own thread because Android forbids network I/O on the main
            // thread, where FLUSH calls this method.
            new Thread(new Runnable() {
                public void run() { post(kind, body.toString()); }
            }).start();
        } catch (Throwable t) {
            android.util.Log.i("DreamsRemote", "diag error " + t);
        }
    }

    /** Current device+app state for field reports. */
    static String state(Context c) {
        // Builds a multi-line snapshot. Any exception appends "state error" after the text
        // gathered so far, so a failing probe loses only the lines after it.
        StringBuilder s = new StringBuilder();
        try {
            SharedPreferences p = c.getSharedPreferences("remote", Context.MODE_PRIVATE);
            RemoteService rs = RemoteService.self;
            s.append("app ").append(MainActivity.VERSION)
             .append(" | ").append(Build.MANUFACTURER).append(' ')
             .append(Build.MODEL).append(" (").append(Build.DEVICE)
             .append(") android ").append(Build.VERSION.RELEASE)
             .append(" sdk ").append(Build.VERSION.SDK_INT)
             .append(oneUi()).append(" build ").append(Build.DISPLAY)
             .append('\n');
            // When the service isn't running, the session part is left out and armed, count and
            // pending show false, 0 and 0.
            s.append("setting 리모컨 사용=").append(p.getBoolean("on", false) ? "ON" : "OFF")
             .append(" service=").append(rs == null ? "NOT RUNNING" : "running")
             .append(rs == null ? "" : " session=" + rs.sessionState())
             .append(" armed=").append(rs != null && rs.armed())
             .append(" count=").append(rs == null ? 0 : rs.count)
             .append(" pending=").append(rs == null ? 0 : rs.pendingArr().length())
             .append(" map=").append(p.getString("map", ""))
             .append('\n');
            s.append("remote ").append(RemoteService.remoteStateJson(c))
             .append(" rbtn=").append(p.getString("rbtn", "auto"))
             .append('\n');
            PowerManager pm = (PowerManager) c.getSystemService(Context.POWER_SERVICE);
            KeyguardManager km = (KeyguardManager) c.getSystemService(Context.KEYGUARD_SERVICE);
            // Notifications read DENIED only on SDK 33 and later with the runtime permission
            // missing; earlier versions always show granted. The screen reads off when
            // PowerManager is unavailable.
            s.append("battery exempt=")
             .append(pm != null && pm.isIgnoringBatteryOptimizations(c.getPackageName()))
             .append(" notifications=")
             .append(Build.VERSION.SDK_INT >= 33
                     && c.checkSelfPermission("android.permission.POST_NOTIFICATIONS")
                     != PackageManager.PERMISSION_GRANTED ? "DENIED" : "granted")
             .append(" screen=").append(pm == null || !pm.isInteractive() ? "off" : "on")
             .append(" locked=").append(km != null && km.isKeyguardLocked())
             .append(" appInFront=").append(MainActivity.resumed)
             .append(" page=").append(MainActivity.pageView.isEmpty() ? "?" : MainActivity.pageView)
             .append('\n');
            AudioManager am = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
            if (am != null)
                s.append("volume music=").append(am.getStreamVolume(AudioManager.STREAM_MUSIC))
                 .append('/').append(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC))
                 .append(" ring=").append(am.getStreamVolume(AudioManager.STREAM_RING))
                 .append('/').append(am.getStreamMaxVolume(AudioManager.STREAM_RING))
                 .append(" musicActive=").append(am.isMusicActive())
                 .append(" mode=").append(am.getMode())
                 .append('\n');
            // Elapsed time is in whole seconds since the last key-down, so 12500 ms prints "12s
            // ago". It is omitted until a key-down has happened.
            s.append("last key=").append(lastKey.isEmpty() ? "(none yet)" : lastKey)
             .append(lastKeyAt > 0 ? " " + ((System.currentTimeMillis() - lastKeyAt) / 1000) + "s ago" : "")
             .append(" keys since start=").append(keysSinceStart)
             .append(" uptime=").append(SystemClock.uptimeMillis() / 1000).append("s\n");
            s.append("bt input devices:");
            // Only external input devices are listed, with vendor and product ids in hex; for
            // example, id 255 prints as vff.
            for (int id : InputDevice.getDeviceIds()) {
                InputDevice d = InputDevice.getDevice(id);
                if (d != null && d.isExternal())
                    s.append(" [").append(d.getName()).append(" v")
                     .append(Integer.toHexString(d.getVendorId())).append(" p")
                     .append(Integer.toHexString(d.getProductId())).append(']');
            }
        } catch (Throwable t) {
            s.append("state error ").append(t);
        }
        return s.toString();
    }

    /** OneUI version from the undocumented SEM_PLATFORM_INT —
     * diagnostic-only, never branched on. */
    static String oneUi() {
        try {
            // The field is read by reflection, so the code runs on devices that lack it; any
            // failure returns "" and leaves the state line unchanged.
            int sem = Build.VERSION.class.getField("SEM_PLATFORM_INT").getInt(null);
            int v = sem - 90000;
            // After 90000 is subtracted, the ten-thousands give the part before the dot and the
            // hundreds the part after it, so v = 20300 prints 2.3; the raw value follows in
            // parentheses.
            return " oneui " + (v / 10000) + "." + (v % 10000 / 100) + " (" + sem + ")";
        } catch (Throwable t) { return ""; }
    }

    static String clock() {
        // A new formatter is made per call because SimpleDateFormat is not thread-safe and callers
        // may run on any thread.
        return new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(new Date());
    }

    static void post(String kind, String text) {
        HttpURLConnection h = null;
        try {
            // An oversized report keeps its first and last 10000 characters, so 25000 characters
            // shrink to 20005, counting the five-character marker.
            if (text.length() > 20000)   // keep head and tail of an oversized report
                text = text.substring(0, 10000) + "\n...\n" + text.substring(text.length() - 10000);
            h = (HttpURLConnection) new URL(WORKS_API).openConnection();
            h.setConnectTimeout(8000);
            h.setReadTimeout(10000);
            h.setRequestMethod("POST");
            h.setDoOutput(true);
            h.setRequestProperty("Content-Type", "application/json");
            // JSONObject escapes the newlines and quotes in the report text.
            String b = new JSONObject()
                    .put("customerId", CUSTOMER_ID)
                    .put("source", SOURCE)
                    .put("text", text).toString();
            OutputStream os = h.getOutputStream();
            os.write(b.getBytes("UTF-8"));
            os.close();
            // getResponseCode() waits for the server's reply. Only the status is logged; the
            // response body is never read.
            android.util.Log.i("DreamsRemote", "artifacts " + kind + " " + h.getResponseCode());
        } catch (Throwable t) {
            android.util.Log.i("DreamsRemote", "artifacts failed " + kind + " " + t);
        } finally {
            // The disconnect runs in finally, so the connection is released whether the post
            // succeeded or threw.
            if (h != null) try { h.disconnect(); } catch (Throwable ignored) {}
        }
    }
}
