/*
 * Runs hole-by-hole stroke scoring from a Bluetooth remote as a foreground service, so scoring
 * keeps working with the screen off or the app gone. The service claims the volume and media keys
 * through a MediaSession only while a hole is armed and a remote input device is connected. Raw
 * key events go to Keys, which calls back strokes, minus and holeOut through the Keys.Sink
 * interface. Those callbacks change the per-hole counts, announce the result through TextToSpeech,
 * and persist everything with save(); save also re-syncs the key hold. Finished holes become ops
 * in an outbox kept in preferences, and background threads post them to the server, as do the
 * periodic match checks. Those threads hand their results back to the main-looper Handler, and any
 * open UI gets the full state as JSON through the static listener.
 */
package us.sysanor.dreamsscorer;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.hardware.input.InputManager;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.VolumeProvider;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The foreground service that owns the whole remote feature: it holds the
 * volume keys via a MediaSession, keeps scoring counters alive with the
 * screen off or the app closed, speaks "N타" through TTS, saves cups to the
 * server, and drives the MainActivity UI when the app is alive.
 */
public class RemoteService extends Service implements Keys.Sink {

    /**
     * Server root for both the match check GET and the op POST. Request cookies are read from the
     * WebView CookieManager for this same origin, so the remote shares the page's login. The
     * system property dreams.scorer points it elsewhere, such as the stand-in in stubs/.
     */
    static final String BASE = System.getProperty("dreams.scorer", "https://scorer.example");
    /**
     * Used both as the SharedPreferences file name and as the notification channel id.
     */
    static final String CH = "remote";
    /**
     * startForeground always gets this id, so each startFg call replaces the one ongoing
     * notification instead of adding another.
     */
    static final int NID = 7;
    /**
     * Appended to the armed notification text so the press gestures stay visible on the lock
     * screen.
     */
    static final String HOWTO = "한 번 1타, 두 번 빠르게 취소, 세 번 빠르게 컵인";
    // Volume-key scoring stays armed for this long after the last press or
    // arm; a stale campaign then stops consuming the volume keys. While
    // armed, the match is also re-checked against the server every
    // VALIDATE_MS.
    static final long ARM_TTL_MS = 5L * 60 * 60 * 1000;
    /**
     * 180,000 ms is three minutes, the interval the validator's "every 3 min" label refers to.
     */
    static final long VALIDATE_MS = 180_000;

    /**
     * Receives the whole state() object plus a "type" tag, serialized to a string, every time emit
     * runs.
     */
    interface Listener { void onRemote(String stateJson); }
    /** The open UI, if any. Everything works without it. */
    static volatile Listener listener;
    /**
     * Set in onCreate and cleared in onDestroy, so it is non-null exactly while a service instance
     * exists.
     */
    static volatile RemoteService self;

    /**
     * All timers (ticker, validator, retry) are posted here, and so are the results of background
     * network threads, so scoring fields are read and written on the main thread.
     */
    final Handler h = new Handler(Looper.getMainLooper());
    /**
     * Holds the map, seen24, ctx, idx, count, grp, armedAt, park and pending keys. These are what
     * let a restarted service resume.
     */
    SharedPreferences sp;
    TextToSpeech tts;
    /**
     * Written from the TextToSpeech init callback; until it turns true, say() only records the
     * text.
     */
    volatile boolean ttsReady = false;

    MediaSession ms;
    VolumeProvider vp;
    InputManager im;
    /**
     * Receives every counted key event and deadline tick; its decisions come back through this
     * class's Keys.Sink methods.
     */
    Keys keys;

    // Scoring state.
    JSONObject ctx;        // {matchId, lineupId, holes:[{r,h}], rounds}
    /**
     * Index into ctx.holes of the hole being scored; -1 means disarmed, and armed() requires 0 <=
     * idx < holes.length.
     */
    int idx = -1;
    /**
     * Own-line strokes on the current hole, always kept within 0..20 by strokes, minus and arm.
     */
    int count = 0;
    /**
     * Per-player stroke counts in group mode, parallel to gd (cupped flags) and to the order of
     * gplayers(); gReset resizes both together.
     */
    int[] gc = new int[0];
    boolean[] gd = new boolean[0];
    /**
     * Index of the group player presses currently apply to; gcount() guards against it being out
     * of range.
     */
    int gsel = 0;
    /**
     * lastKeyAt is the uptime of the last counted key; restoreUntil is an uptime deadline before
     * which volume broadcasts are treated as this service's own writes.
     */
    long lastKeyAt = 0, restoreUntil = 0;
    /**
     * What syncSession last applied; compared with ms.isActive() to detect a session the system
     * dropped.
     */
    boolean held = false;
    int volRepeats = 0;
    /**
     * Last remoteStateJson seen, so deviceChanged reports a connection change only when the JSON
     * really differs.
     */
    String lastState = "";
    // Each entry: "p<sel>" (group) or "p-1" (own line) = one counted stroke,
    // undo removes it again; "c<sel>" = cup marker, undo un-cups that player
    // without touching their total.
    final ArrayList<String> undo = new ArrayList<>();

    /**
     * From API 26 a background start must use startForegroundService; onCreate then calls startFg,
     * which makes the startForeground call that this start requires.
     */
    static void start(Context context) {
        Intent intent = new Intent(context, RemoteService.class);
        if (Build.VERSION.SDK_INT >= 26) context.startForegroundService(intent);
        else context.startService(intent);
    }

    static void stop(Context context) {
        context.stopService(new Intent(context, RemoteService.class));
    }

    /**
     * Start-only service; nothing binds to it.
     */
    @Override public IBinder onBind(Intent i) { return null; }

    @Override public void onCreate() {
        super.onCreate();
        self = this;
        sp = getSharedPreferences(CH, MODE_PRIVATE);
        keys = new Keys(this);
        keys.load(sp.getString("map", ""));
        keys.mainSeen = sp.getBoolean("seen24", false);
        // restore must run before expireIfStale and startFg, because both of them, and armed(),
        // read the restored ctx and idx.
        restore();
        expireIfStale();
        startFg();
        // Init is asynchronous; anything said before the callback reports SUCCESS is logged but
        // not spoken.
        tts = new TextToSpeech(this, s -> {
            ttsReady = (s == TextToSpeech.SUCCESS);
            if (ttsReady) tts.setLanguage(Locale.KOREA);
        });
        ms = new MediaSession(this, "dreams-remote");
        ms.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
        ms.setCallback(new MediaSession.Callback() {
            // Media buttons from the remote arrive here as intents; the KeyEvent is forwarded
            // whether or not a hole is armed. Diagnostics skip repeat events so a held button logs
            // once.
            @Override public boolean onMediaButtonEvent(Intent mi) {
                KeyEvent ev = mi.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                if (ev == null) return false;
                key(ev.getKeyCode(), ev.getAction() == KeyEvent.ACTION_DOWN, ev.getRepeatCount() > 0);
                if (ev.getRepeatCount() == 0)
                    Diag.key(RemoteService.this, ev.getKeyCode(), ev.getAction() == KeyEvent.ACTION_DOWN, "mbtn", outcome());
                // Returning true consumes the button even when idle; key() and Keys decide what,
                // if anything, it does.
                return true;
            }
        });
        // Volume keys reach this provider while the session plays to it.
        vp = new VolumeProvider(VolumeProvider.VOLUME_CONTROL_RELATIVE, 100, 50) {
            // This code treats a non-zero dir as a press in that direction and dir 0 as the
            // release of the held key.
            @Override public void onAdjustVolume(int dir) {
                long now = SystemClock.uptimeMillis();
                // A press only counts while armed, with a remote connected and
                // our screen not in front; anything else goes to the phone volume.
                String miss = null;
                // The checks run in order, so the first failing condition names the miss; for
                // example, armed with no remote reports "no Bluetooth remote connected" even if
                // the screen is also in front.
                if (!armed()) miss = "not armed";
                else if (!remotePresent()) miss = "no Bluetooth remote connected";
                else if (screenOn() && MainActivity.resumed) miss = "our screen in front (phone key)";
                if (miss != null) {
                    if (dir != 0) {
                        // Passes the press on to the music stream so the phone keys keep working
                        // as volume keys while nothing is being scored.
                        phoneVolume(dir);
                        // At most one report line per 1.5 s of phone keys.
                        if (now - phoneLogAt > 1500) { phoneLogAt = now; Diag.key(RemoteService.this, dir > 0 ? KeyEvent.KEYCODE_VOLUME_UP : KeyEvent.KEYCODE_VOLUME_DOWN, true, "vol", "phone key, " + miss + ": phone volume, not counted"); }
                    }
                    trace("vol " + dir + " passed (" + miss + ")");
                    // A press that reached the provider while unwanted means the hold is out of
                    // date, so it is re-synced right away.
                    syncSession("vol while " + miss);
                    return;
                }
                // Stamping lastKeyAt here makes volWatch ignore any stream change this press
                // causes within the next 400 ms.
                lastVolume = dir; lastKeyAt = now;
                if (dir > 0) seen24();
                // The return value tells whether Keys treated this as a repeat of a held key; it
                // drives only the diagnostics below.
                boolean rep = keys.volume(dir, lastKeyAt);
                // Rescheduled after every event so the ticker always waits for the newest gesture
                // deadline.
                schedule();
                // Only counted presses reach this point, so only they renew the five-hour window.
                touch();
                trace("vol " + dir + (rep ? " repeat" : ""));
                // Repeats of a held key are tallied for the key-up report only.
                if (dir != 0 && rep) volRepeats++;
                else if (dir != 0) {
                    // A fresh press resets the tally and remembers when and which key went down;
                    // at key-up the report gets the hold time and repeat count, e.g. held 900 ms
                    // with 4 repeats.
                    volRepeats = 0;
                    volDownAt = lastKeyAt;
                    volCode = dir > 0 ? KeyEvent.KEYCODE_VOLUME_UP : KeyEvent.KEYCODE_VOLUME_DOWN;
                    Diag.key(RemoteService.this, volCode, true, "vol", outcome());
                } else {
                    Diag.keyUp(RemoteService.this, volCode, "vol", lastKeyAt - volDownAt, volRepeats);
                }
            }
        };
        // Played once at start as well as whenever the hold is taken, so the session has produced
        // audio before it claims the keys.
        silence();
        syncSession("service start");
        // Baseline taken now, so the first device event reports a connection change only if the
        // state really moved.
        lastState = remoteStateJson(this);
        try {
            im = (InputManager) getSystemService(INPUT_SERVICE);
            // Callbacks run on h, i.e. the main thread, like the rest of the scoring state
            // changes.
            im.registerInputDeviceListener(devWatch, h);
        } catch (Exception ignored) {}
        // A campaign restored from preferences is re-checked against the server at once instead of
        // waiting three minutes.
        if (armed()) validate("service start");
        // Retry any saves still queued from before this run.
        h.postDelayed(retry, 20_000);
        h.postDelayed(() -> Diag.report(this, "service", "remote service started", null), 3000);
        // Catches volume changes that bypassed the session and reached a system stream; see
        // volWatch.
        try { registerReceiver(volWatch, new IntentFilter("android.media.VOLUME_CHANGED_ACTION")); } catch (Exception ignored) {}
    }

    /**
     * Records once that a volume-up key has been pressed; persisted so roleName keeps reporting
     * the auto map after a restart. setMap clears it again.
     */
    void seen24() {
        if (!keys.mainSeen) { keys.mainSeen = true; sp.edit().putBoolean("seen24", true).apply(); }
    }

    /** Session state line for diagnostics. */
    String sessionState() {
        // Diagnostic text such as "active/HOLDING volume keys remote=connected lastDir=1"; lastDir
        // is omitted until a volume press has arrived.
        try {
            return ms == null ? "none"
                    : (ms.isActive() ? "active" : "inactive")
                      + (held ? "/HOLDING volume keys" : "/released (phone volume normal)")
                      + " remote=" + (remotePresent() ? "connected" : "none")
                      + (lastVolume == 99 ? "" : " lastDir=" + lastVolume);
        } catch (Exception e) { return "error"; }
    }

    /** Is the screen on right now. */
    boolean screenOn() {
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        return pm != null && pm.isInteractive();
    }

    /**
     * Based only on attached input devices, not on Bluetooth bonds, so a paired but disconnected
     * remote does not count.
     */
    static boolean remotePresent() {
        return !remoteNames().isEmpty();
    }

    // Connected and paired remotes plus the Bluetooth state; never throws.
    static String remoteStateJson(Context context) {
        // The state field follows a fixed precedence: connected, then unknown (bond list
        // unreadable), then paired, then none. With Bluetooth off but permitted it reads "none"
        // and bluetooth "off". Any throw leaves whatever fields were already put.
        JSONObject o = new JSONObject();
        try {
            List<String> active = remoteNames();
            JSONArray paired = new JSONArray();
            Boolean permitted = bondedRemotes(context, paired);
            boolean connected = !active.isEmpty();
            String state = connected ? "connected"
                    : permitted == null ? "unknown"
                    : paired.length() > 0 ? "paired" : "none";
            JSONArray names = new JSONArray();
            for (String n : active) names.put(n);
            o.put("connected", connected).put("names", names)
                .put("paired", paired).put("state", state)
                .put("bluetooth", bluetoothState(context));
        } catch (Throwable ignored) { }
        return o.toString();
    }

    /** Adds paired remotes to out; null when Bluetooth or its permission is unavailable. */
    static Boolean bondedRemotes(Context context, JSONArray out) {
        // Tri-state result: null when there is no adapter, no permission, or an error; true
        // otherwise, including when the adapter is off and nothing is added.
        if (context == null) return null;
        try {
            BluetoothManager bm = (BluetoothManager) context.getSystemService(BLUETOOTH_SERVICE);
            BluetoothAdapter adapter = bm == null ? null : bm.getAdapter();
            if (adapter == null) return null;
            // The permission needed to list bonds changed at API 31, so each side checks only its
            // own permission.
            if (Build.VERSION.SDK_INT >= 31
                    && context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)
                return null;
            else if (Build.VERSION.SDK_INT < 31
                    && context.checkSelfPermission(Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED)
                return null;
            if (!adapter.isEnabled()) return true;
            for (BluetoothDevice d : adapter.getBondedDevices()) {
                if (d == null || !looksLikeRemote(d)) continue;
                String name = d.getName();
                // Unnamed remotes share one label, and has() skips duplicates, so two unnamed
                // remotes appear once.
                if (name == null || name.isEmpty()) name = "리모컨";
                if (!has(out, name)) out.put(name);
            }
            return true;
        } catch (Throwable t) { return null; }
    }

    /**
     * Returns "on", "off" or "unknown"; below API 31 no permission check is made before reading
     * the adapter state.
     */
    static String bluetoothState(Context context) {
        try {
            BluetoothManager bm = (BluetoothManager) context.getSystemService(BLUETOOTH_SERVICE);
            BluetoothAdapter a = bm == null ? null : bm.getAdapter();
            if (a == null) return "unknown";
            if (Build.VERSION.SDK_INT >= 31
                    && context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
                    != PackageManager.PERMISSION_GRANTED) return "unknown";
            return a.isEnabled() ? "on" : "off";
        } catch (Throwable t) { return "unknown"; }
    }

    /**
     * Checks the lowercased name against a pattern first (Locale.US keeps lowercasing independent
     * of the device language); if that fails or throws, it falls back to the Bluetooth device
     * class.
     */
    static boolean looksLikeRemote(BluetoothDevice device) {
        try {
            String name = device.getName();
            if (name != null && name.toLowerCase(Locale.US)
                    .matches(".*(snapshot|yoitch|shutter|selfie|remote|e3-|리모컨).*"))
                return true;
        } catch (Throwable ignored) { }
        try {
            BluetoothClass cls = device.getBluetoothClass();
            // Major class 0x0500 is Peripheral; minor subclass remains in the low
            // byte, so compare only the major class.
            return cls != null && cls.getMajorDeviceClass()
                    == BluetoothClass.Device.Major.PERIPHERAL;
        } catch (Throwable ignored) { }
        return false;
    }

    /**
     * Linear scan by string equality; optString turns non-string items into text, so any item type
     * can match.
     */
    static boolean has(JSONArray items, String wanted) {
        for (int i = 0; i < items.length(); i++)
            if (wanted.equals(items.optString(i))) return true;
        return false;
    }

    /**
     * Lists attached input devices that have every bit of the source mask and that
     * MainActivity.isRemoteDevice accepts, deduplicated by name. An exception ends the scan and
     * returns what was found so far.
     */
    static List<String> remoteNames() {
        List<String> names = new ArrayList<>();
        try {
            for (int id : InputDevice.getDeviceIds()) {
                InputDevice d = InputDevice.getDevice(id);
                // The AND with the mask must equal the whole mask, so a device with only some of
                // those source bits is skipped.
                if (d != null && (d.getSources() & InputDevice.SOURCE_KEYBOARD) == InputDevice.SOURCE_KEYBOARD
                        && MainActivity.isRemoteDevice(d) && !names.contains(d.getName()))
                    names.add(d.getName());
            }
        } catch (Exception ignored) {}
        return names;
    }

    /**
     * Always logs and emits "device"; the "conn" report is sent only when the remote/Bluetooth
     * JSON differs from the last one seen.
     */
    void deviceChanged(String why) {
        List<String> names = remoteNames();
        String json = remoteStateJson(this);
        Diag.event(this, "input device " + why + ", remotes now: "
            + (names.isEmpty() ? "none" : names.toString()) + ", " + json);
        emit("device", null);
        if (!json.equals(lastState)) {
            lastState = json;
            Diag.report(this, "conn", "리모컨 연결 상태 바뀜: " + json, null);
        }
    }

    /** A press while not scoring: the open page on screen gets it, otherwise
     *  the user is told out loud. */
    void idlePress(String what) {
        // The UI gets the press only when it is registered, in front and the screen is on; in
        // every other case the user hears spoken guidance.
        if (listener != null && MainActivity.resumed && screenOn()) {
            emit("press-idle", null);
        } else {
            say("채점 중이 아닙니다. 채점 앱에서 경기를 열고 채점을 시작해 주세요");
        }
        gesture(what);
    }

    /**
     * The 600 ms window covers the broadcast this adjustment triggers, so volWatch does not count
     * it as a remote press.
     */
    void phoneVolume(int dir) {
        try {
            AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
            // Adjusting the stream fires the volume watcher too: swallow our
            // own change, exactly as restoreUntil swallows our own setStreamVolume.
            restoreUntil = SystemClock.uptimeMillis() + 600;
            am.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                dir > 0 ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
        } catch (Exception ignored) {}
    }

    // Hold the volume keys exactly while armed with a remote connected.
    void syncSession(String why) {
        // Called from save(), device events and the volume path; it does nothing until onCreate
        // has built both ms and vp.
        if (ms == null || vp == null) return;
        boolean want = armed() && remotePresent();
        // Both the remembered flag and the session's real state must match; a session the system
        // deactivated is re-applied on the next call.
        if (want == held && want == ms.isActive()) return;
        held = want;
        try {
            if (want) {
                // Routes volume keys to vp instead of the phone streams; the playing state and
                // actions make the session a target for media buttons.
                ms.setPlaybackToRemote(vp);
                ms.setPlaybackState(new PlaybackState.Builder()
                    .setActions(PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_PLAY
                        | PlaybackState.ACTION_PAUSE)
                    .setState(PlaybackState.STATE_PLAYING, 0, 1).build());
                ms.setActive(true);
                // A session that claims active must really be audible.
                silence();
            } else {
                ms.setPlaybackState(new PlaybackState.Builder().setState(PlaybackState.STATE_STOPPED, 0, 0).build());
                // Releasing returns volume handling to the local music stream and stops the
                // session claiming the keys.
                ms.setPlaybackToLocal(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
                ms.setActive(false);
            }
        } catch (Exception e) { trace("session error " + e); }
        trace("session " + (want ? "held" : "released") + " (" + why + ")");
        Diag.event(this, "session " + (want ? "HOLDING volume keys" : "released, phone volume normal") + " (" + why + ")");
        // Refreshes the notification so its status text follows the new hold state.
        startFg();
    }

    /** Any scoring activity renews the TTL window. Called by key presses and
     *  every successful arm, so "armed but nothing happens for ARM_TTL_MS"
     *  is the condition that auto-disarms. */
    void touch() {
        // Wall-clock time, not uptime: expireIfStale compares it across service restarts and
        // reboots, where uptime restarts from zero.
        sp.edit().putLong("armedAt", System.currentTimeMillis()).apply();
    }

    /** Called on service start and with every validation: if the armed state
     * hasn't been touched for longer than ARM_TTL_MS, disarm it now rather
     * than leaving volume keys held indefinitely. */
    void expireIfStale() {
        // Example: ARM_TTL_MS is 18,000,000 ms; armedAt 301 minutes old gives mins 301 and
        // disarm("armed 301 min ago with no press, expired").
        if (!armed()) return;
        long armedAt = sp.getLong("armedAt", 0);
        if (System.currentTimeMillis() - armedAt > ARM_TTL_MS) {
            long mins = (System.currentTimeMillis() - armedAt) / 60000;
            disarm("armed " + mins + " min ago with no press, expired");
        }
    }

    // ---------- Match validation ----------

    volatile String lastSaid = "", lastMsg = "", lastCode = "";

    /**
     * Checks the TTL before asking the server; validate reposts this runnable, so the chain runs
     * every VALIDATE_MS for as long as the campaign stays armed.
     */
    final Runnable validator = new Runnable() { public void run() { expireIfStale(); validate("every 3 min"); } };

    /** Ask the server whether the match we are holding is still taking scores,
     *  and disarm if it is not. */
    void validate(String why) {
        // Removing first keeps at most one pending validator however often validate is called;
        // when disarmed, the chain stops here.
        h.removeCallbacks(validator);
        if (!armed()) return;
        h.postDelayed(validator, VALIDATE_MS);
        // Captured on the main thread before the worker starts, because ctx may be replaced or
        // cleared while the request runs.
        String mid = ctx.optString("matchId"), lid = ctx.optString("lineupId");
        boolean grp = group();
        int grpId = ctx.optInt("group");
        new Thread(() -> {
            JSONObject body = null;
            String verdict = null;
            int st = 0;
            HttpURLConnection c = null;
            try {
                // Validate the exact thing we are scoring, not just the match.
                String sel = grp ? "group=" + grpId : "lineupId=" + URLEncoder.encode(lid, "UTF-8");
                c = (HttpURLConnection) new URL(BASE + "/api/scorer/live/"
                    + URLEncoder.encode(mid, "UTF-8") + "?" + sel).openConnection();
                c.setConnectTimeout(8000);
                c.setReadTimeout(10000);
                c.setRequestProperty("Accept", "application/json");
                c.setRequestProperty("User-Agent", "DreamsScorerApp/" + MainActivity.VERSION + " remote");
                String cookie = CookieManager.getInstance().getCookie(BASE);
                if (cookie != null) c.setRequestProperty("Cookie", cookie);
                st = c.getResponseCode();
                // Error responses are read from the error stream so their JSON body is still
                // parsed; an empty or non-JSON body leaves body null.
                InputStream in = st >= 400 ? c.getErrorStream() : c.getInputStream();
                String raw = "";
                if (in != null) {
                    ByteArrayOutputStream bo = new ByteArrayOutputStream();
                    byte[] buf = new byte[4096]; int n; while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
                    raw = bo.toString("UTF-8");
                }
                try { body = new JSONObject(raw); } catch (Exception ignored) {}
                // Only these answers disarm. A missing "open" counts as open and a missing
                // "remaining" is ignored; for example, 200 with {"open":true,"remaining":0}
                // disarms, while a 500 changes nothing.
                if (st == 401 || st == 403 || st == 404) verdict = "server " + st;
                else if (st == 200 && body != null && !body.optBoolean("open", true))
                    verdict = "match closed on the server (" + body.optString("status") + ")";
                else if (st == 200 && body != null && body.has("remaining") && body.optInt("remaining", 1) <= 0)
                    verdict = "every hole already saved on the server";
            } catch (Exception e) {
                // Could not reach the server: keep holding the game.
                trace("validate (" + why + ") failed " + e);
                // An unreachable server gives no verdict; the next check is already scheduled.
                return;
            } finally { if (c != null) c.disconnect(); }

            String verdict2 = verdict;
            int code = st;
            h.post(() -> {
                trace("validate (" + why + "): " + code + " " + (verdict2 == null ? "ok" : verdict2));
                // The verdict is applied only if the campaign still belongs to the same match, so
                // a match switched during the request is not disarmed by the old answer.
                if (verdict2 != null && ctx != null && mid.equals(ctx.optString("matchId"))) {
                    disarm(verdict2);
                }
            });
        }).start();
    }

    // ---------- Foreground service and TTS ----------

    final Runnable ticker = new Runnable() { public void run() { keys.tick(SystemClock.uptimeMillis()); schedule(); } };
    final Runnable retry = new Runnable() { public void run() { flushPending(); } };
    /** Held by each outbox pass in flushPending. */
    final Object flushLock = new Object();

    /** A volume change that reaches a system stream while armed with a remote
     *  connected is put back and counted as a volume key. */
    @SuppressWarnings("deprecation")
    final BroadcastReceiver volWatch = new BroadcastReceiver() {
        // Example: music goes 7 to 8 while armed with the screen off; restoreUntil is set before
        // the stream is put back to 7, so the broadcast the restore causes is ignored. The change
        // is then counted as a volume-up press, with a synthetic key-up 80 ms later.
        @Override public void onReceive(Context context, Intent i) {
            try {
                int stream = i.getIntExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", -1);
                int value = i.getIntExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", -1);
                int prev = i.getIntExtra("android.media.EXTRA_PREV_VOLUME_STREAM_VALUE", -1);
                if (value < 0 || prev < 0 || value == prev) return;
                // Music, ring and notification streams only.
                if (stream != AudioManager.STREAM_MUSIC && stream != AudioManager.STREAM_RING
                        && stream != AudioManager.STREAM_NOTIFICATION) return;
                // Our own write, our own phone-key restore, or a key press we
                // already counted.
                long nowMs = SystemClock.uptimeMillis();
                // These are the windows set by phoneVolume, by the restore below, and by key
                // presses already counted through the session.
                if (nowMs < restoreUntil || nowMs - lastKeyAt < 400) return;
                PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                boolean interactive = pm != null && pm.isInteractive();
                // With our screen in front the phone keys are meant for the phone, matching the
                // check in onAdjustVolume.
                if (interactive && MainActivity.resumed) return;
                if (!armed() || !remotePresent()) return;
                AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
                restoreUntil = nowMs + 600;
                // Flag 0 puts the old level back without showing the volume UI.
                am.setStreamVolume(stream, prev, 0);
                int code = value > prev ? KeyEvent.KEYCODE_VOLUME_UP : KeyEvent.KEYCODE_VOLUME_DOWN;
                trace("sysvol " + stream + " " + prev + "->" + value);
                Diag.key(RemoteService.this, code, true, "sysvol",
                    "volume put back " + value + "->" + prev + ", counted");
                key(code, true, false);
                h.postDelayed(() -> key(code, false, false), 80);
            } catch (Exception ignored) {}
        }
    };

    @SuppressWarnings("deprecation")
    final InputManager.InputDeviceListener devWatch = new InputManager.InputDeviceListener() {
        @Override public void onInputDeviceAdded(int i) { syncSession("device added"); deviceChanged("added"); }
        @Override public void onInputDeviceRemoved(int i) { syncSession("device removed"); deviceChanged("removed"); }
        @Override public void onInputDeviceChanged(int i) { syncSession("device changed"); }
    };
    long volDownAt = 0;
    int volCode = KeyEvent.KEYCODE_VOLUME_UP;
    long phoneLogAt = 0;
    /** Last volume direction, for diagnostics; 99 = none yet. */
    volatile int lastVolume = 99;
    /** Recent events for diagnostics, the last 60. */
    final ArrayDeque<String> evlog = new ArrayDeque<>();

    /**
     * Every key path, including synthetic volWatch presses, ends here. Only a first press while
     * armed renews the TTL, and the shared lastKeyAt stamp also feeds volWatch's 400 ms filter.
     */
    void key(int code, boolean down, boolean repeat) {
        lastKeyAt = SystemClock.uptimeMillis();
        if (down && !repeat && armed()) touch();
        if (code == KeyEvent.KEYCODE_VOLUME_UP && down) seen24();
        keys.key(code, down, repeat, lastKeyAt);
        schedule();
        if (down && !repeat) trace("key " + code);
        else if (!down) trace("up " + code);
    }

    /** Wake up for the next gesture deadline, if any. */
    void schedule() {
        // A negative deadline means none is pending; postAtTime uses the uptime clock, so Keys
        // deadlines must be uptimeMillis values.
        h.removeCallbacks(ticker);
        long next = keys.nextDeadline();
        if (next >= 0) h.postAtTime(ticker, next);
    }

    /**
     * A null map is stored as ""; seen24 is reset both in memory and in preferences, so the auto
     * roles are inferred again from scratch.
     */
    void setMap(String map) {
        sp.edit().putString("map", map == null ? "" : map).putBoolean("seen24", false).apply();
        keys.load(map);
        keys.mainSeen = false;
        startFg();
        Diag.report(this, "map", "mapping set: " + (map == null || map.isEmpty() ? "(none, every key +1)" : map), null);
    }

    /**
     * Describes where the next press would go, for the key diagnostics.
     */
    String outcome() {
        return armed()
            ? (group() ? "for " + gname(gsel) : "own line") + " (role " + roleName() + ")"
            : "consumed, not scoring (채점 중이 아닙니다)";
    }

    /**
     * Three cases: a learned map, the auto roles once a volume-up has been seen, or every key
     * counting as main before that.
     */
    String roleName() {
        return keys == null ? "?"
            : keys.mapped() ? "learned map"
            : keys.mainSeen ? "auto: 24 main, 25 취소, other 컵인" : "auto: every key main";
    }

    /**
     * Keeps the last 60 lines, each prefixed with the uptime in ms, and mirrors them to logcat.
     */
    void trace(String line) {
        synchronized (evlog) {
            evlog.addLast(SystemClock.uptimeMillis() + " " + line);
            while (evlog.size() > 60) evlog.removeFirst();
        }
        Log.i("DreamsRemote", line);
    }

    /** One recognized gesture: where it happened and what it wrote. */
    void gesture(String what) {
        trace("gesture " + keys.lastGesture() + " " + what);
        Diag.gesture(this, keys.lastGesture() + " · " + what);
    }
    // ======== Scoring (direct to the server, no WebView) ========
    @Override public void strokes(int n) {
        if (!armed()) { idlePress("not scoring"); return; }
        if (group()) {
            gc[gsel] = Math.min(20, gc[gsel] + n);
            for (int i = 0; i < n; i++) undo.add("p" + gsel);
            save();
            say(gname(gsel) + " " + holeWord(idx) + " " + gc[gsel] + "타");
            trace("plus " + gname(gsel) + " " + gc[gsel]);
            gesture(gname(gsel) + " " + gc[gsel]);
            emit("count", null);
            startFg(); return;
        }
        count = Math.min(20, count + n);
        for (int i = 0; i < n; i++) undo.add("p-1");
        save();
        say(holeWord(idx) + " " + count + "타");
        trace("plus " + count);
        gesture("own " + count);
        emit("count", null);
        startFg();
    }
    @Override public void minus() {
        if (!armed()) { trace("minus idle"); idlePress("not scoring"); return; }
        if (group()) {
            // Undo the last thing that happened, which may have been a cup
            // rather than a stroke.
            String was = undo.isEmpty() ? null : undo.remove(undo.size() - 1);
            int i = was == null ? gsel : Integer.parseInt(was.substring(1));
            if (i < 0 || i >= gc.length) i = gsel;
            // Undoing a cup only clears the cupped flag and moves the selection back to that
            // player; the stroke total stays.
            if (was != null && was.startsWith("c")) {
                gd[i] = false; gsel = i; save();
                say(gname(i) + " 컵인 취소, " + gc[i] + "타");
                gesture("uncup " + gname(i) + " " + gc[i]);
                try {
                    emit("undo", new JSONObject().put("lineupId", gid(i)).put("strokes", gc[i]).put("uncup", true));
                } catch (Exception ignored) {}
                startFg(); return;
            }
            // Counts never go below zero; an empty undo at 0 only announces that there is nothing
            // to undo.
            if (gc[i] < 1) { say(gname(i) + " 취소할 타수가 없습니다"); gesture("nothing to undo"); emit("count", null); return; }
            gc[i]--; gsel = i; save();
            say(gname(i) + " 하나 취소, " + gc[i] + "타");
            gesture("undo " + gname(i) + " " + gc[i]);
            try {
                emit("undo", new JSONObject().put("lineupId", gid(i)).put("strokes", gc[i]));
            } catch (Exception ignored) {}
            startFg(); return;
        }
        // The own-line undo entries carry no player, so one is dropped per undo just to keep the
        // history in step.
        if (!undo.isEmpty()) undo.remove(undo.size() - 1);
        if (count < 1) { say("취소할 타수가 없습니다"); trace("minus floor"); gesture("nothing to undo"); emit("count", null); return; }
        count--; save();
        say("하나 취소, " + holeWord(idx) + " " + count + "타");
        trace("minus " + count);
        gesture("undo own " + count);
        emit("count", null);
        startFg();
    }
    /**
     * Own-line cup: turns the current count into one op for this hole, advances to the next hole
     * and queues the op. It is refused at 0 strokes.
     */
    @Override public void holeOut() {
        if (!armed()) { idlePress("not scoring"); return; }
        if (group()) { groupCup(); return; }
        // A cup with nothing on it is an accident, not a hole in one.
        if (count < 1) { say(holeWord(idx) + " 타수가 없습니다. 한 번 누를 때마다 1타입니다"); gesture("cup with 0"); return; }
        try {
            JSONObject hole = ctx.getJSONArray("holes").getJSONObject(idx);
            JSONObject entry = new JSONObject().put("lineupId", ctx.getString("lineupId"))
                .put("state", "PLAY").put("strokes", count).put("penalty", 0).put("cupIn", true);
            // The opId combines the current time in base 36 with a random hex part; flushPending
            // uses it to remove exactly this op once the server answers.
            JSONObject op = new JSONObject().put("opId", "rm-" + Long.toString(System.currentTimeMillis(), 36)
                    + "-" + Integer.toHexString((int) (Math.random() * 0xFFFFFFF)))
                .put("matchId", ctx.getString("matchId")).put("round", hole.getInt("r"))
                .put("hole", hole.getInt("h")).put("group", ctx.getInt("group"))
                .put("entries", new JSONArray().put(entry));
            String what = "컵인, " + holeWord(idx) + " " + count + "타 저장";
            JSONObject done = new JSONObject().put("round", hole.getInt("r"))
                .put("hole", hole.getInt("h")).put("strokes", count).put("opId", op.getString("opId"));
            gesture("cup own " + count);
            // The count and undo history reset for the new hole; the op and the done object were
            // built from the old values first.
            idx++; count = 0; undo.clear();
            // Example: with 18 holes, cupping at idx 17 makes idx 18, which is set to -1, so
            // armed() turns false and save() releases the volume keys.
            if (idx >= ctx.getJSONArray("holes").length()) {
                idx = -1; what += ", 마지막 홀까지 저장했습니다";
                finishedNote();
            } else
                what += ", 다음 " + holeWord(idx);
            save();
            say(what); queue(op);
            emit("holeout", done);
            startFg();
        } catch (Exception e) { say("저장 오류"); }
    }

    // ---------- Group play: draw order, independent counts ----------

    boolean group() { return ctx != null && "group".equals(ctx.optString("mode")); }
    JSONArray gplayers() { return ctx == null ? new JSONArray() : ctx.optJSONArray("players") == null ? new JSONArray() : ctx.optJSONArray("players"); }
    String gname(int i) { JSONObject p = gplayers().optJSONObject(i); return p == null ? "" : p.optString("name"); }
    String gid(int i) { JSONObject p = gplayers().optJSONObject(i); return p == null ? "" : p.optString("id"); }
    int gcount() { return gsel >= 0 && gsel < gc.length ? gc[gsel] : 0; }
    /**
     * When not in group mode the player list is empty, so both arrays have length 0 and gsel is 0.
     */
    void gReset() { int n = gplayers().length(); gc = new int[n]; gd = new boolean[n]; gsel = 0; }

    /** Cup the selected player and advance the draw order; the last cup of the
     *  hole submits every player at once. */
    void groupCup() {
        try {
            if (gc[gsel] < 1) { say(gname(gsel) + " 타수가 없습니다. 한 번 누를 때마다 1타입니다"); gesture("cup with 0"); return; }
            gd[gsel] = true; undo.add("c" + gsel);
            gesture("cup " + gname(gsel) + " " + gc[gsel]);
            int next = -1;
            // Steps run up to gc.length so every other player is checked once, ending back on
            // gsel, which was just marked as cupped.
            for (int step = 1; step <= gc.length; step++) {
                int j = (gsel + step) % gc.length;
                if (!gd[j]) { next = j; break; }
            }
            if (next >= 0) {
                String what = gname(gsel) + " 컵인 " + gc[gsel] + "타, 다음 " + gname(next);
                JSONObject done = new JSONObject().put("lineupId", gid(gsel)).put("strokes", gc[gsel]);
                gsel = next; save(); say(what); emit("cup", done); startFg();
                return;
            }
            JSONObject hole = ctx.getJSONArray("holes").getJSONObject(idx);
            JSONArray entries = new JSONArray();
            for (int i = 0; i < gc.length; i++)
                entries.put(new JSONObject().put("lineupId", gid(i)).put("state", "PLAY").put("strokes", gc[i]).put("penalty", 0).put("cupIn", true));
            JSONObject op = new JSONObject().put("opId", "rm-" + Long.toString(System.currentTimeMillis(), 36)
                    + "-" + Integer.toHexString((int) (Math.random() * 0xFFFFFFF)))
                .put("matchId", ctx.getString("matchId")).put("round", hole.getInt("r"))
                .put("hole", hole.getInt("h")).put("group", ctx.getInt("group")).put("entries", entries);
            String what = gname(gsel) + " 컵인, " + holeWord(idx) + " 저장";
            JSONObject done = new JSONObject().put("round", hole.getInt("r")).put("hole", hole.getInt("h"))
                .put("group", ctx.getInt("group")).put("opId", op.getString("opId")).put("entries", entries);
            // After a full submit the arrays are reset and gsel goes back to 0, which is why the
            // announcement names gname(0) as next.
            idx++; gReset(); undo.clear();
            if (idx >= ctx.getJSONArray("holes").length()) {
                idx = -1; what += ", 마지막 홀까지 저장했습니다";
                finishedNote();
            } else what += ", 다음 " + holeWord(idx) + ", " + gname(0);
            save(); say(what); queue(op); emit("holeout", done); startFg();
        } catch (Exception e) { say("저장 오류"); }
    }

    /** Manual player selection. */
    void select(String id) {
        JSONArray ps = gplayers();
        for (int i = 0; i < ps.length(); i++) if (id != null && id.equals(ps.optJSONObject(i).optString("id"))) { gsel = i; break; }
        undo.clear(); save(); startFg(); emit("select", null);
    }
    /** Whether a cup key has anything to act on. */
    public boolean hasStrokes() { return armed() && (group() ? gcount() >= 1 : count >= 1); }

    void finishedNote() { trace("finished: last hole saved, disarmed"); Diag.event(this, "last hole saved: disarmed, volume keys released"); }

    /**
     * When disarmed it goes through holeOut, which then routes to idlePress; when armed it only
     * announces that there are no strokes.
     */
    public void cupAtZero() {
        if (!armed()) { holeOut(); return; }
        say((group() ? gname(gsel) : holeWord(idx)) + " 타수가 없습니다. 한 번 누를 때마다 1타입니다");
        gesture("no 컵인 at 0 strokes" + (group() ? " (" + gname(gsel) + ")" : ""));
        emit("count", null);
    }

    /**
     * Any malformed ctx counts as not armed, so every caller gets a plain boolean.
     */
    boolean armed() {
        try { return ctx != null && idx >= 0 && idx < ctx.getJSONArray("holes").length(); }
        catch (Exception e) { return false; }
    }

    /**
     * Example: with rounds 2, a hole {r:2,h:5} reads "2회차 5번 홀"; with one round it is just "5번 홀".
     * A bad index or ctx gives "".
     */
    String holeWord(int i) {
        try {
            JSONObject hole = ctx.getJSONArray("holes").getJSONObject(i);
            return ctx.optInt("rounds", 1) > 1
                ? hole.getInt("r") + "회차 " + hole.getInt("h") + "번 홀"
                : hole.getInt("h") + "번 홀";
        } catch (Exception e) { return ""; }
    }

    /**
     * QUEUE_FLUSH cuts off the previous announcement so rapid presses speak only the newest count;
     * the nanoTime utterance id keeps ids distinct.
     */
    void say(String text) {
        lastSaid = text;
        Log.i("DreamsRemote", "say " + text);
        if (!ttsReady || tts == null) return;
        tts.setLanguage(Locale.KOREA);
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "rm" + System.nanoTime());
    }

    /** Push the whole app state to the page so its UI stays in lockstep. */
    void emit(String type, JSONObject done) {
        Listener l = listener;
        if (l == null) return;
        try {
            JSONObject o = state().put("type", type);
            if (done != null) o.put("done", done);
            l.onRemote(o.toString());
        } catch (Exception ignored) {}
    }

    // ---------- Persistence (also what makes this survive the app closing) ----------

    /** The page hands over everything for one hole. */
    void arm(String json) {
        try {
            JSONObject o = new JSONObject(json);
            JSONArray holes = o.getJSONArray("holes");
            JSONObject at = o.optJSONObject("at");
            int idx = -1;
            for (int i = 0; i < holes.length(); i++) {
                JSONObject hole = holes.getJSONObject(i);
                if (at != null && hole.getInt("r") == at.getInt("r") && hole.getInt("h") == at.getInt("h")) { idx = i; break; }
            }
            // With no "at" match the first hole is used; an empty hole list leaves idx -1, so the
            // arm succeeds but nothing is armed.
            if (idx < 0 && holes.length() > 0) idx = 0;
            // Same context means already armed on the same match, line, group and round/hole; only
            // then do the counts and undo history survive.
            boolean sameContext = ctx != null && this.idx >= 0
                && o.getString("matchId").equals(ctx.optString("matchId"))
                && o.optString("lineupId").equals(ctx.optString("lineupId"))
                && o.optInt("group") == ctx.optInt("group")
                && idx >= 0 && sameRH(holes.getJSONObject(idx), ctx.getJSONArray("holes").getJSONObject(this.idx));
            // keep: stay on the hole already being scored if the new list still has it.
            if (o.optBoolean("keep") && ctx != null && this.idx >= 0 && o.getString("matchId").equals(ctx.optString("matchId"))) {
                JSONObject shown = ctx.getJSONArray("holes").getJSONObject(this.idx);
                for (int i = 0; i < holes.length(); i++)
                    if (sameRH(holes.getJSONObject(i), shown)) { idx = i; sameContext = true; break; }
            }

            // Group state before re-arming, carried over when the context is the same.
            boolean wasGroup = group();
            String oldGsel = wasGroup ? gid(gsel) : "";
            int[] oldGc = gc; boolean[] oldGd = gd; JSONArray oldPlayers = gplayers();

            // A campaign parked when the app closed is picked up when the page
            // re-arms the same match, line, group and hole within ARM_TTL_MS.
            JSONObject parked = null;
            try {
                String rawPark = sp.getString("park", null);
                if (rawPark != null) parked = new JSONObject(rawPark);
            } catch (Exception ignored) {}
            // The parked record is removed on every arm, so it can be picked up at most once.
            sp.edit().remove("park").apply();
            // Inheriting requires that nothing was loaded (ctx null), a park younger than
            // ARM_TTL_MS, and the same match, line, group, round and hole.
            boolean inherit = !sameContext && ctx == null && parked != null && idx >= 0 && System.currentTimeMillis() - parked.optLong("at") < ARM_TTL_MS
                && o.getString("matchId").equals(parked.optString("matchId"))
                && o.optString("lineupId").equals(parked.optString("lineupId"))
                && o.optInt("group") == parked.optInt("group")
                && holes.getJSONObject(idx).getInt("r") == parked.optInt("r")
                && holes.getJSONObject(idx).getInt("h") == parked.optInt("h");

            ctx = o; this.idx = idx;
            if (!sameContext) { count = 0; undo.clear(); }
            if (inherit) {
                count = parked.optInt("count");
                trace("unpark " + parked);
            }
            // A page count overrides both carried and parked values, clamped; e.g. 25 becomes 20
            // and -3 becomes 0.
            if (o.has("count")) count = Math.max(0, Math.min(20, o.getInt("count")));
            if (group()) {
                gReset();
                JSONArray players = gplayers();
                for (int i = 0; i < players.length(); i++) {
                    String id = players.getJSONObject(i).optString("id");
                    // Carried counts are matched by player id, not position, so a reordered player
                    // list keeps each player's strokes.
                    if (sameContext && wasGroup) for (int k = 0; k < oldPlayers.length(); k++)
                        if (id.equals(oldPlayers.getJSONObject(k).optString("id")) && k < oldGc.length) { gc[i] = oldGc[k]; gd[i] = oldGd[k]; }
                    if (id.equals(sameContext ? oldGsel : "")) gsel = i;
                }
                // The page's selection wins unless this is a keep for the
                // group already being scored.
                String pageSel = o.optString("sel", "");
                if (!o.optBoolean("keep") || !sameContext || !wasGroup) for (int i = 0; i < players.length(); i++) {
                    if (pageSel.equals(players.getJSONObject(i).optString("id"))) gsel = i;
                }
                // The parked "g" string looks like "a=3;b=4c;", where a trailing c marks a cupped
                // player; ids not in the current list are ignored.
                if (inherit) for (String e : parked.optString("g").split(";")) {
                    int eq = e.indexOf('='); if (eq < 0) continue;
                    String id = e.substring(0, eq), v = e.substring(eq + 1);
                    for (int i = 0; i < players.length(); i++) {
                        if (id.equals(players.getJSONObject(i).optString("id"))) {
                            gd[i] = v.endsWith("c");
                            try { gc[i] = Integer.parseInt(v.replace("c", "")); } catch (Exception ignored) {}
                            if (id.equals(parked.optString("sel"))) gsel = i;
                        }
                    }
                }
                // Counts supplied by the page override the rest.
                JSONObject counts = o.optJSONObject("counts");
                if (counts != null) for (int i = 0; i < players.length(); i++) {
                    String id = players.getJSONObject(i).optString("id");
                    if (counts.has(id)) gc[i] = Math.max(0, Math.min(20, counts.optInt(id)));
                }
            }
            // save() also syncs the key hold, and touch() starts a fresh TTL window for the new
            // campaign.
            save(); touch(); startFg();
            // A keep for the same context needs no new validation.
            if (o.optBoolean("keep") && sameContext) return;
            validate("arm");
        } catch (Exception e) { ctx = null; idx = -1; count = 0; save(); }
    }

    /**
     * Throws when either hole lacks r or h; callers are inside arm's try block.
     */
    static boolean sameRH(JSONObject a, JSONObject b) throws Exception {
        return a.getInt("r") == b.getInt("r") && a.getInt("h") == b.getInt("h");
    }

    void disarm() { disarm("page"); }
    void disarm(String why) { disarm(why, false); }
    /** Drop the campaign. Parking keeps the hole's counts for a later re-arm
     *  of the same hole; otherwise any parked copy is erased. */
    void disarm(String why, boolean park) {
        // A park record is written only when a campaign was armed and parking was asked for; any
        // other disarm erases an older park so it cannot be inherited later.
        boolean wasArmed = armed();
        if (wasArmed && park) {
            try {
                JSONObject hole = ctx.getJSONArray("holes").getJSONObject(idx);
                StringBuilder g = new StringBuilder();
                for (int i = 0; i < gc.length; i++) g.append(gid(i)).append('=').append(gc[i]).append(gd[i] ? "c" : "").append(';');
                sp.edit().putString("park", new JSONObject()
                    .put("matchId", ctx.optString("matchId")).put("lineupId", ctx.optString("lineupId"))
                    .put("group", ctx.optInt("group")).put("r", hole.getInt("r")).put("h", hole.getInt("h"))
                    .put("count", count).put("g", g.toString()).put("sel", gid(gsel))
                    .put("at", System.currentTimeMillis()).toString()).apply();
            } catch (Exception ignored) {}
        } else sp.edit().remove("park").apply();
        // Clearing the state before save() makes syncSession release the keys; the validator chain
        // is cancelled too.
        ctx = null; idx = -1; count = 0; undo.clear(); gReset(); save();
        startFg();
        h.removeCallbacks(validator);
        trace("disarm (" + why + ")" + (wasArmed ? "" : " (was not armed)"));
        // The UI hears "idle" only on a real transition, not on a repeated disarm.
        if (wasArmed) { Diag.event(this, "disarmed: " + why); emit("idle", null); }
    }

    /**
     * Builds the snapshot the UI receives. After the last hole ctx is still set but idx is -1,
     * which produces {"armed":false,...,"finished":true} with the matchId.
     */
    JSONObject state() {
        JSONObject o = new JSONObject();
        try {
            o.put("armed", armed()).put("count", count).put("pending", pendingArr().length())
                .put("map", sp.getString("map", ""));
            if (armed()) {
                JSONObject hole = ctx.getJSONArray("holes").getJSONObject(idx);
                o.put("matchId", ctx.getString("matchId")).put("round", hole.getInt("r"))
                    .put("hole", hole.getInt("h")).put("lineupId", ctx.optString("lineupId"));
                if (group()) {
                    JSONObject cs = new JSONObject(), cu = new JSONObject();
                    for (int i = 0; i < gc.length; i++) { cs.put(gid(i), gc[i]); cu.put(gid(i), gd[i]); }
                    // In group mode "count" is overwritten with the selected player's count, and
                    // the per-player maps are keyed by lineup id.
                    o.put("mode", "group").put("sel", gid(gsel)).put("selName", gname(gsel))
                        .put("count", gc.length > 0 ? gc[gsel] : 0).put("counts", cs).put("cups", cu)
                        .put("group", ctx.optInt("group"));
                }
            } else if (ctx != null) { o.put("matchId", ctx.optString("matchId")).put("finished", true); }
        } catch (Exception ignored) {}
        return o;
    }

    /**
     * Group state is stored as "gsel;count[c];..."; for example "1;4;5c;3" means player 1 is
     * selected and cupped with 5 strokes.
     */
    void save() {
        StringBuilder grp = new StringBuilder().append(gsel);
        for (int i = 0; i < gc.length; i++) grp.append(';').append(gc[i]).append(gd[i] ? "c" : "");
        sp.edit().putString("ctx", ctx == null ? null : ctx.toString())
            .putInt("idx", idx).putInt("count", count).putString("grp", grp.toString()).apply();
        // The volume-key hold follows the saved state.
        syncSession("state");
    }

    /**
     * Group entries are read back against the restored ctx's player list, extra entries are
     * dropped and gsel is clamped. Example: "1;4;5c;3" with three players gives gsel 1, gc [4,5,3]
     * and gd [F,T,F].
     */
    void restore() {
        try {
            String s = sp.getString("ctx", null);
            ctx = s == null ? null : new JSONObject(s);
            idx = sp.getInt("idx", -1);
            count = sp.getInt("count", 0);
        } catch (Exception e) { ctx = null; idx = -1; count = 0; }
        try {
            gReset(); String[] p = sp.getString("grp", "0").split(";");
            gsel = Math.max(0, Math.min(Math.max(0, gc.length - 1), Integer.parseInt(p[0])));
            // Any parse failure resets the group arrays to zeros instead of leaving them partly
            // filled.
            for (int i = 1; i < p.length && i - 1 < gc.length; i++) { gd[i - 1] = p[i].endsWith("c"); gc[i - 1] = Integer.parseInt(p[i].replace("c", "")); }
        } catch (Exception e) { gReset(); }
    }

    // ---------- Outbox: one record per hole, retried until it takes ----------

    JSONArray pendingArr() {
        // A corrupt outbox reads as empty instead of throwing.
        try { return new JSONArray(sp.getString("pending", "[]")); }
        catch (Exception e) { return new JSONArray(); }
    }

    /**
     * Synchronized on the service, like the read and remove blocks in flushPending, so an append
     * cannot interleave with a removal and be lost.
     */
    synchronized void queue(JSONObject op) {
        JSONArray a = pendingArr();
        a.put(op);
        sp.edit().putString("pending", a.toString()).apply();
        flushPending();
    }

    /**
     * Sends ops oldest first. A network failure or 5xx stops the pass and keeps the op, so the
     * order is kept for the retry 20 s later. A 401 also stops the pass and keeps the op, for the
     * next pass. Any other answer removes the op by opId; other 4xx answers are announced before
     * the pass continues.
     */
    void flushPending() {
        h.removeCallbacks(retry);
        // One pass at a time: a pass started meanwhile waits here and then reads the outbox anew,
        // so no op is posted twice and lastMsg and lastCode belong to this pass's op.
        new Thread(() -> { synchronized (flushLock) {
            boolean retryLater = false;
            while (true) {
                final JSONObject op;
                synchronized (RemoteService.this) {
                    JSONArray a = pendingArr();
                    if (a.length() == 0) break;
                    try { op = a.getJSONObject(0); } catch (Exception e) { break; }
                }
                int st = post(op);
                // 0 = network, 5xx = server: keep it and try again later.
                // 401 keeps it too, so the next pass after logging in again sends it first.
                // Any other answer removes it from the outbox.
                if (st == 0 || st >= 500) { retryLater = true; break; }
                if (st == 401) { h.post(() -> say("로그인이 풀렸습니다. 휴대폰에서 다시 로그인해 주세요")); break; }
                synchronized (RemoteService.this) {
                    JSONArray a = pendingArr(), rest = new JSONArray();
                    for (int i = 0; i < a.length(); i++) {
                        JSONObject item = a.optJSONObject(i);
                        if (item != null && !item.optString("opId").equals(op.optString("opId"))) rest.put(item);
                    }
                    sp.edit().putString("pending", rest.toString()).apply();
                }
                if (st >= 400) {
                    // Copied now because the next post() call on this thread overwrites both
                    // fields.
                    final String m = lastMsg, code = lastCode;
                    h.post(() -> { say("저장 안 됨. " + m); emit("error", null);
                        // Only these server codes end the campaign; any other refusal drops the op
                        // and the campaign goes on.
                        if (code.startsWith("REMOTE_CLOSED") || code.startsWith("REMOTE_ROUND_DONE") || "LOCKED".equals(code))
                            disarm("server refused: " + code); });
                    continue;
                }
                h.post(() -> emit("sent", null));
            }
            if (retryLater) h.postDelayed(retry, 20_000);
        } }).start();
    }

    /**
     * Returns the HTTP status, or 0 on any exception. lastMsg and lastCode change only when a body
     * was read, and an unparsable body clears them.
     */
    int post(JSONObject op) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(BASE + "/api/scorer/op").openConnection();
            c.setConnectTimeout(10000); c.setReadTimeout(15000);
            c.setRequestMethod("POST"); c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            c.setRequestProperty("Accept", "application/json");
            c.setRequestProperty("User-Agent", "DreamsScorerApp/" + MainActivity.VERSION + " remote");
            String ck = CookieManager.getInstance().getCookie(BASE);
            if (ck != null) c.setRequestProperty("Cookie", ck);
            OutputStream os = c.getOutputStream();
            os.write(op.toString().getBytes("UTF-8")); os.close();
            int st = c.getResponseCode();
            InputStream in = st >= 400 ? c.getErrorStream() : c.getInputStream();
            if (in != null) {
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                byte[] buf = new byte[4096]; int n;
                while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
                try { JSONObject b = new JSONObject(bo.toString("UTF-8")); lastMsg = b.optString("message", ""); lastCode = b.optString("code", ""); }
                catch (Exception ignored) { lastMsg = ""; lastCode = ""; }
            }
            return st;
        } catch (Exception e) { return 0; }
        finally { if (c != null) c.disconnect(); }
    }

    // ---------- Foreground service plumbing ----------

    void startFg() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26)
            nm.createNotificationChannel(new NotificationChannel(CH, "리모컨 채점", NotificationManager.IMPORTANCE_LOW));
        PendingIntent pi = PendingIntent.getActivity(this, 0,
            new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE);
        @SuppressWarnings("deprecation")
        Notification.Builder b = Build.VERSION.SDK_INT >= 26
            ? new Notification.Builder(this, CH) : new Notification.Builder(this);
        Notification n = b.setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle("드림즈 채점 중, 리모컨 대기")
            .setContentText(status())
            .setOngoing(true).setContentIntent(pi).build();
        // From API 29 the media playback type is passed with startForeground.
        if (Build.VERSION.SDK_INT >= 29)
            startForeground(NID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        else
            startForeground(NID, n);
    }

    /**
     * Examples: "3번 홀 2타 · " followed by HOWTO for the own line, or the hole, player name and
     * count in group mode; idle shows a fixed message.
     */
    String status() {
        if (ctx == null || idx < 0) return "채점 중인 경기가 없습니다";
        if (group())
            return holeWord(idx) + " · " + gname(gsel) + " " + gcount() + "타 · " + HOWTO;
        return holeWord(idx) + " " + count + "타 · " + HOWTO;
    }
    /** Plays a moment of silence so the session counts as playing. */
    void silence() {
        try {
            AudioTrack t = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, 8000, AudioTrack.MODE_STATIC);
            t.write(new short[4000], 0, 4000);
            t.play();
            h.postDelayed(() -> { try { t.release(); } catch (Exception ignored) {} }, 1500);
        } catch (Exception ignored) {}
    }

    /**
     * Sticky, so a killed service is recreated and onCreate restores the campaign from
     * preferences.
     */
    @Override public int onStartCommand(Intent i, int f, int id) { return START_STICKY; }
    @Override public void onTaskRemoved(Intent root) {
        // Closing the app parks the current hole's counts, so re-arming the same hole within
        // ARM_TTL_MS picks them up.
        if (armed()) disarm("app closed (task removed)", true);
        super.onTaskRemoved(root);
    }
    @Override public void onDestroy() {
        self = null;
        try { unregisterReceiver(volWatch); } catch (Exception ignored) {}
        try { if (im != null) im.unregisterInputDeviceListener(devWatch); } catch (Exception ignored) {}
        // Drops every pending ticker, validator, retry and posted result, so none runs against the
        // released session.
        h.removeCallbacksAndMessages(null);
        try { ms.setActive(false); ms.release(); } catch (Exception ignored) {}
        try { tts.shutdown(); } catch (Exception ignored) {}
        super.onDestroy();
    }
}
