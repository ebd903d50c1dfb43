/*
 * The app's host under Robolectric: launches MainActivity as Android does, creates or destroys
 * RemoteService when the app starts or stops it, reports the text-to-speech engines ready, and
 * plays the page (calls on the bridges), the remote and the phone's keys (key events), the screen,
 * links, dialogs and the clock. The app's own classes do all the work. play() runs a script of
 * such events from a file (README: "Run the app"); the tests use the same host.
 */
package us.sysanor.dreamsscorer;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.content.Intent;
import android.hardware.input.InputManager;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class Host {
    /** Keeps every script the app evaluates in the page (robolectric.properties installs it). */
    @Implements(WebView.class)
    public static class Page extends ShadowWebView {
        @Implementation protected void evaluateJavascript(String script, ValueCallback<String> cb) {
            super.evaluateJavascript(script, cb);
            js.add(script);
            if (out != null) out.println("page <- " + script);
        }
    }

    static final List<String> js = new ArrayList<>();
    /** Where play() prints what the app shows; null in the tests. */
    static PrintStream out;

    final Application app = RuntimeEnvironment.getApplication();
    ActivityController<MainActivity> act;
    ServiceController<RemoteService> svc;
    int starts = 0;
    InputDevice remote = device(11, "BT Remote", true);
    final InputDevice phone = device(1, "gpio-keys", false);
    Dialog shownDialog;
    String shownText;

    public Host() {
        // The app's statics outlive a test; a new host starts from a clean phone.
        js.clear();
        RemoteService.self = null; RemoteService.listener = null;
        MainActivity.resumed = false; MainActivity.pageView = "";
        Diag.app = null;
        ShadowTextToSpeech.addLanguageAvailability(Locale.KOREA);
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(true);
    }

    static InputDevice device(int id, String name, boolean external) {
        return new InputDevice.Builder().setId(id).setName(name).setExternal(external)
            .setSources(InputDevice.SOURCE_KEYBOARD).setKeyboardType(InputDevice.KEYBOARD_TYPE_NON_ALPHABETIC).build();
    }

    MainActivity a() { return act.get(); }
    RemoteService s() { return RemoteService.self; }
    boolean front() { return act != null && MainActivity.resumed; }

    static void ready(TextToSpeech tts) { shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS); }

    void open() {
        act = Robolectric.buildActivity(MainActivity.class).setup();
        ready(a().tts);
        if (shadowOf(a().web).getLastLoadedUrl() != null) shadowOf(a().web).pushEntryToHistory(MainActivity.START);
        sync();
    }

    /** Android's part after each event: starts and stops the service, lands the network replies. */
    void sync() {
        settle();
        Intent i;
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            if (s() == null) {
                svc = Robolectric.buildService(RemoteService.class, i).create();
                ready(s().tts);
            }
            svc.withIntent(i).startCommand(0, ++starts);
        }
        while (shadowOf(app).getNextStoppedService() != null) if (s() != null) svc.destroy();
        if (act != null && a().isFinishing() && !a().isDestroyed()) act.pause().stop().destroy();
        settle();
        if (out != null) show();
    }

    /** Waits for the app's network threads and runs what they hand back to the main thread. */
    static void settle() {
        for (int n = 0; n < 1000; n++) {
            ShadowLooper.idleMainLooper();
            boolean busy = false;
            for (Thread t : Thread.getAllStackTraces().keySet())
                busy |= t.isAlive() && t.getName().startsWith("Thread-");
            if (!busy) return;
            try { Thread.sleep(5); } catch (InterruptedException e) { return; }
        }
    }

    /** Prints each dialog shown, activity started outside the app and notification text change. */
    void show() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != shownDialog && d instanceof AlertDialog && d.isShowing()) {
            StringBuilder b = new StringBuilder();
            for (int w = -1; w >= -3; w--) {
                Button k = ((AlertDialog) d).getButton(w);
                if (k != null && k.getText().length() > 0) b.append(" [").append(k.getText()).append(']');
            }
            out.println("dialog: " + shadowOf(d).getTitle() + " / " + shadowOf((AlertDialog) d).getMessage() + b);
        }
        shownDialog = d;
        Intent i;
        while ((i = shadowOf(app).getNextStartedActivity()) != null)
            out.println("activity: " + i.getAction() + " " + i.getData());
        Notification n = s() == null ? null : shadowOf(s()).getLastForegroundNotification();
        String text = n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
        if (text != null && !text.equals(shownText)) out.println("notification: " + text);
        shownText = text;
    }

    /** The page calls NAME.method with the rest of the line, or a JSON array for several arguments. */
    Object page(String call) throws Exception {
        String[] p = call.split(" ", 2);
        String[] name = p[0].split("\\.");
        Object bridge = shadowOf(a().web).getJavascriptInterface(name[0]);
        for (Method m : bridge.getClass().getMethods()) {
            if (!m.getName().equals(name[1]) || !m.isAnnotationPresent(JavascriptInterface.class)) continue;
            Class<?>[] types = m.getParameterTypes();
            String arg = p.length > 1 ? p[1] : "";
            JSONArray many = types.length > 1 ? new JSONArray(arg) : null;
            Object[] args = new Object[types.length];
            for (int k = 0; k < types.length; k++) {
                Object v = many == null ? arg : many.get(k);
                String text = v == JSONObject.NULL ? null : v.toString();
                args[k] = types[k] == boolean.class ? Boolean.valueOf(text)
                    : types[k] == int.class ? Integer.valueOf(text) : text;
            }
            m.setAccessible(true);
            Object r = m.invoke(bridge, args);
            sync();
            return r;
        }
        throw new IllegalArgumentException("no bridge method " + p[0]);
    }

    /** The tests' start: the remote connected, the page logged in and the remote setting on. */
    void on() throws Exception {
        connect("BT Remote");
        CookieManager.getInstance().setCookie(RemoteService.BASE, "session=t");
        page("DreamsRemote.enable true");
    }

    /** The page arms with json written with ' for ". */
    void arm(String json) throws Exception { page("DreamsRemote.arm " + json.replace('\'', '"')); }

    /** n quick presses of the remote's volume-up, then the burst closes. */
    void taps(int n) {
        for (int i = 0; i < n; i++) press(KeyEvent.KEYCODE_VOLUME_UP, 100, true);
        pass(1000);
    }

    /** Presses code on the remote or the phone, held ms, with auto-repeats every 50 ms after 500 ms. */
    void press(int code, long ms, boolean fromRemote) {
        long down = SystemClock.uptimeMillis();
        send(code, KeyEvent.ACTION_DOWN, 0, down, fromRemote);
        int repeat = 0;
        for (long t = 500; t < ms; t += 50) { advance(down + t); send(code, KeyEvent.ACTION_DOWN, ++repeat, down, fromRemote); }
        advance(down + ms);
        send(code, KeyEvent.ACTION_UP, 0, down, fromRemote);
        sync();
    }

    /** Our screen in front gets the key; otherwise volume keys reach the held session's volume
     *  provider (or the phone volume) and other keys the session's media button callback. */
    void send(int code, int action, int repeat, long down, boolean fromRemote) {
        KeyEvent e = new KeyEvent(down, SystemClock.uptimeMillis(), action, code, repeat);
        shadowOf(e).setDevice(fromRemote ? remote : phone);
        boolean volume = code == KeyEvent.KEYCODE_VOLUME_UP || code == KeyEvent.KEYCODE_VOLUME_DOWN;
        if (front() && screenOn()) a().dispatchKeyEvent(e);
        else if (s() == null) return;
        else if (volume && s().ms.isActive())
            s().vp.onAdjustVolume(action == KeyEvent.ACTION_UP ? 0 : code == KeyEvent.KEYCODE_VOLUME_UP ? 1 : -1);
        else if (volume) {
            if (action == KeyEvent.ACTION_DOWN) app.getSystemService(AudioManager.class).adjustStreamVolume(
                AudioManager.STREAM_MUSIC, code == KeyEvent.KEYCODE_VOLUME_UP ? 1 : -1, 0);
        } else {
            MediaSession.Callback cb = ReflectionHelpers.getField(ReflectionHelpers.getField(s().ms, "mCallback"), "mCallback");
            cb.onMediaButtonEvent(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, e));
        }
    }

    static void advance(long to) {
        long d = to - SystemClock.uptimeMillis();
        if (d > 0) ShadowLooper.idleMainLooper(d, MILLISECONDS);
    }

    /** MS pass on the app's clock, from one due timer to the next; the network replies of each
     *  land before the clock moves on. */
    void pass(long ms) {
        for (long end = SystemClock.uptimeMillis() + ms; SystemClock.uptimeMillis() < end; ) {
            long next = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis();
            advance(next == 0 ? end : Math.min(end, next));
            settle();
        }
        sync();
    }

    boolean screenOn() { return app.getSystemService(PowerManager.class).isInteractive(); }

    void screen(boolean on) {
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(on);
        if (act != null && !a().isDestroyed()) { if (on) act.resume(); else act.pause(); }
        sync();
    }

    void connect(String name) {
        remote = device(11, name, true);
        shadowOf(app.getSystemService(InputManager.class)).addInputDevice(remote);
        if (s() != null) s().devWatch.onInputDeviceAdded(11);
        sync();
    }

    void disconnect() {
        shadowOf(app.getSystemService(InputManager.class)).removeInputDevice(11);
        if (s() != null) s().devWatch.onInputDeviceRemoved(11);
        sync();
    }

    /** The page navigates: the WebViewClient decides, and a page that stays starts and finishes. */
    void link(String url) {
        WebView web = a().web;
        WebViewClient client = shadowOf(web).getWebViewClient();
        WebResourceRequest req = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
        if (!client.shouldOverrideUrlLoading(web, req)) {
            client.onPageStarted(web, url, null);
            web.loadUrl(url);
            shadowOf(web).pushEntryToHistory(url);
            client.onPageFinished(web, url);
        }
        sync();
    }

    void tap(String text) {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int w = -1; w >= -3; w--) {
            Button b = d.getButton(w);
            if (b != null && text.contentEquals(b.getText())) { b.performClick(); break; }
        }
        sync();
    }

    /** The user closes the app: the activity finishes and the task is removed. */
    void close() {
        a().finish();
        act.pause().stop().destroy();
        if (s() != null) s().onTaskRemoved(new Intent());
        sync();
    }

    @Test public void play() throws Exception {
        out = System.out;
        ShadowLog.stream = new PrintStream(System.out, true) {
            @Override public void println(String line) { if (line.contains("/DreamsRemote: ")) super.println(line); }
        };
        open();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("script")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            out.println("> " + line);
            String[] w = line.split(" ", 2);
            String rest = w.length > 1 ? w[1] : "";
            switch (w[0]) {
                case "page": Object r = page(rest); if (r != null) out.println("= " + r); break;
                case "remote": case "phone":
                    String[] k = rest.split(" ");
                    press(Integer.parseInt(k[0]), k.length > 1 ? Long.parseLong(k[1]) : 100, w[0].equals("remote"));
                    break;
                case "screen": screen(rest.equals("on")); break;
                case "connect": connect(rest); break;
                case "disconnect": disconnect(); break;
                case "cookie": CookieManager.getInstance().setCookie(RemoteService.BASE, rest); break;
                case "link": link(rest); break;
                case "tap": tap(rest); break;
                case "back": press(KeyEvent.KEYCODE_BACK, 100, false); break;
                case "close": close(); break;
                case "open": open(); break;
                case "wait": pass(Long.parseLong(rest)); break;
                default: throw new IllegalArgumentException("unknown event: " + line);
            }
        }
        sync();
    }
}
