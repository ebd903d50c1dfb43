/*
 * Hosts the scorer page in a full-screen WebView that keeps the screen on, and gives the page two
 * JavaScript bridges: DreamsTTS for speech and DreamsRemote for the remote service. Every key
 * event passes through remoteKeyEvent, which either sends it to the page (learning and 3-button
 * modes), hands it to RemoteService, holds it while asking to turn the remote on, or lets it pass.
 * The page drives settings through the bridge, and the activity reports service state back by
 * calling window hooks with JSON. The "remote" SharedPreferences file holds the on flag, the key
 * map, the button mode and one-time flags, and the static pageView and resumed fields can be read
 * from other threads.
 */
package us.sysanor.dreamsscorer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.util.Locale;

import org.json.JSONObject;

/**
 * 드림스 스코어러 페이지를 화면 켜짐 유지로 WebView에 띄우고,
 * 페이지와 네이티브를 잇는 JS 브리지(DreamsTTS, DreamsRemote)를 제공한다.
 * 리모컨 키는 RemoteService로 넘긴다.
 */
public class MainActivity extends Activity {

    /**
     * HOST must match a link's host exactly for the link to stay in the WebView, START is loaded
     * only when no saved state exists, and VERSION is appended to the user agent.
     */
    static final String HOST = "app.example";
    static final String START = "https://app.example/scorer/";
    static final String VERSION = "1.99.10";

    /** 페이지가 알려 준 현재 화면. */
    static volatile String pageView = "";

    /** 액티비티가 전면에 있는지. */
    static volatile boolean resumed = false;
    /** 「리모컨 사용」을 켤지 묻는 다이얼로그. */
    AlertDialog enablePrompt;

    /**
     * Set to null in onDestroy, so every later use checks for null first.
     */
    WebView web;
    TextToSpeech tts;
    /**
     * Written by the TextToSpeech init callback and read by bridge calls on the WebView's
     * JavaBridge thread, hence volatile.
     */
    volatile boolean ttsReady = false;
    /**
     * Kept so that onDestroy clears the static RemoteService.listener only if it still points to
     * this instance's listener and not to one that another instance installed since.
     */
    RemoteService.Listener myListener;

    /** 키 학습 모드 — 페이지가 켜고 끈다. */
    volatile boolean learning = false;
    /** 3버튼 모드 — 페이지 화면이 3버튼일 때 리모컨 키를 페이지로 바로 넘긴다. */
    volatile boolean keys3 = false;
    /** 저장된 매핑 — 키 분류에만 쓰고 사건은 무시한다. */
    final Keys keys = new Keys(new Keys.Sink() {
        @Override public void holeOut() {}
        @Override public void minus() {}
        @Override public void strokes(int n) {}
    });
    /** 진단 로그용 카운터 — 롱프레스 repeat 수를 손뗄 때 한 줄로 남기려고. */
    int lastRepeats = 0;
    /** 휴대폰 키 로그를 1.5초에 한 번으로 줄인다. */
    long phoneKeyLogAt = 0;

    /** 서비스 상태를 type과 함께 페이지에 알린다. */
    void push(final String type) {
        // Reads the static service reference once into a local, so it can't turn null between the
        // check and its use. The page hook is guarded by a check that it exists, so a page without
        // __dsRemote gets no script error. Any exception from building the JSON is dropped.
        final RemoteService s = RemoteService.self;
        if (s == null || web == null) return;
        try {
            web.evaluateJavascript("window.__dsRemote&&window.__dsRemote(" + s.state().put("type", type) + ")", null);
        } catch (Exception ignored) {}
    }

    /** Android 13+에서 알림 권한을 묻는다. */
    void askNotify() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33. Request code 3 gets no
        // handling in onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT < 33) return;
        if (checkSelfPermission("android.permission.POST_NOTIFICATIONS")
                != android.content.pm.PackageManager.PERMISSION_GRANTED)
            requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 3);
    }

    void setRemote(boolean on) {
        // The flag is saved first, so onCreate, onResume and isOn() see the new value before the
        // service starts or stops. The boolean is then written into the page call as the literal
        // true or false.
        getSharedPreferences("remote", MODE_PRIVATE).edit().putBoolean("on", on).apply();
        if (on) {
            RemoteService.start(this);
            askNotify();
            askBattery();askBluetooth();           // 화면이 꺼진 중에도 리모컨이 받히게
        } else {
            RemoteService.stop(this);
        }
        Diag.report(this, "setting", "리모컨 사용 " + (on ? "ON" : "OFF"), null);
        if (web != null) web.evaluateJavascript(
                "window.__dsRemoteSetting&&window.__dsRemoteSetting(" + on + ")", null);
    }

    /** Android 12+에서 BLUETOOTH_CONNECT 권한을 묻는다 — 리모컨 카드에 페어링 상태를 보이려고. */
    void askBluetooth() {
        // BLUETOOTH_CONNECT exists only from API 31. Request code 4 is the one that
        // onRequestPermissionsResult acts on.
        if (Build.VERSION.SDK_INT < 31) return;
        try {
            if (checkSelfPermission("android.permission.BLUETOOTH_CONNECT")
                    == android.content.pm.PackageManager.PERMISSION_GRANTED) return;
            requestPermissions(new String[]{"android.permission.BLUETOOTH_CONNECT"}, 4);
            Diag.event(this, "asked BLUETOOTH_CONNECT (paired state on the 리모컨 card)");
        } catch (Throwable ignored) {}
    }

    @Override public void onRequestPermissionsResult(int code, String[] perms, int[] results) {
        super.onRequestPermissionsResult(code, perms, results);
        // Only the Bluetooth request refreshes the page, whatever the answer. An empty result
        // array, as when the request is cancelled, counts as denied.
        if (code != 4) return;
        boolean granted = results.length > 0
                && results[0] == android.content.pm.PackageManager.PERMISSION_GRANTED;
        Diag.event(this, "BLUETOOTH_CONNECT " + (granted ? "granted" : "denied"));
        push("device");
    }

    /** 배터리 최적화 예외 — 화면이 꺼져도 리모컨이 되도록, 아직 예외가 아니면 설정 화면으로 안내한다. */
    void askBattery() {
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // Returns with no dialog when the app is already exempt or the activity is finishing.
        // Failure to open the settings screen, for example when no activity handles the intent, is
        // ignored.
        if (pm == null || pm.isIgnoringBatteryOptimizations(getPackageName()) || isFinishing()) return;
        new AlertDialog.Builder(this)
            .setTitle("배터리 설정")
            .setMessage("화면이 꺼져도 경기 내내 리모컨이 되도록, 다음 화면에서 「허용」을 눌러 주세요.")
            .setPositiveButton("확인", new android.content.DialogInterface.OnClickListener() {
                @Override public void onClick(android.content.DialogInterface d, int w) {
                    try { startActivity(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                        Uri.parse("package:" + getPackageName()))); } catch (Exception ignored) {}
                }
            })
            .setNegativeButton("나중에", null)
            .show();
    }

    /** 1회 보정(mapReset19970): 저장된 매핑이 볼륨 코드(24/25)뿐이면 휴대폰 키로 학습된
     *  것으로 보고 지운다. 그 밖의 매핑은 그대로 둔다. */
    void resetPhoneMap() {
        // Runs once, guarded by the mapReset19970 flag, which is written even when the map is kept
        // so the check never repeats. Example: a map whose up and down lists hold only codes 24
        // and 25 is cleared, together with seen24, and a running service gets an empty map. A map
        // with code 66 anywhere is kept. Any Throwable is swallowed.
        try {
            SharedPreferences p = getSharedPreferences("remote", MODE_PRIVATE);
            if (p.getBoolean("mapReset19970", false)) return;
            String old = p.getString("map", "");
            Keys k = new Keys(new Keys.Sink() {
                @Override public void holeOut() {}
                @Override public void minus() {}
                @Override public void strokes(int n) {}
            });
            k.load(old);
            // An empty map starts as false, so there is nothing to clear and only the flag is
            // saved.
            boolean volumeOnly = k.up.length + k.down.length > 0;
            for (int c : k.up) if (c != KeyEvent.KEYCODE_VOLUME_UP
                    && c != KeyEvent.KEYCODE_VOLUME_DOWN) volumeOnly = false;
            for (int c : k.down) if (c != KeyEvent.KEYCODE_VOLUME_UP
                    && c != KeyEvent.KEYCODE_VOLUME_DOWN) volumeOnly = false;
            SharedPreferences.Editor ed = p.edit().putBoolean("mapReset19970", true);
            if (volumeOnly) ed.putString("map", "").putBoolean("seen24", false);
            ed.apply();
            if (volumeOnly) {
                RemoteService s = RemoteService.self;
                if (s != null) s.setMap("");
                Diag.report(this, "map", "mapping reset on upgrade to 1.99.9: "
                    + old + " (volume codes only, learned from the phone keys) -> (none)", null);
            }
        } catch (Throwable t) { /* 업그레이드 보정은 기능 경로를 깨먹어서는 안 된다 */ }
    }

    /** 휴대폰 자신의 시스템 키는 학습 대상이 아니다. */
    static boolean learnable(int code) {
        // Excludes the phone's own system keys and KEYCODE_UNKNOWN, so these keep their normal
        // meaning even in learning mode.
        return code != KeyEvent.KEYCODE_BACK && code != KeyEvent.KEYCODE_HOME
            && code != KeyEvent.KEYCODE_POWER && code != KeyEvent.KEYCODE_APP_SWITCH
            && code != KeyEvent.KEYCODE_UNKNOWN
            && code != KeyEvent.KEYCODE_SLEEP
            && code != KeyEvent.KEYCODE_WAKEUP;
    }

    /** 리모컨이 흔히 보내는 키 코드 */
    static boolean remoteKey(int code) {
        // A fixed list, claimed whatever the saved map says. For example, KEYCODE_ENTER always
        // counts as a remote key, while a letter key counts only through extraRemoteKey or the
        // map.
        switch (code) {
            case KeyEvent.KEYCODE_VOLUME_UP: case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_ENTER: case KeyEvent.KEYCODE_NUMPAD_ENTER:
            case KeyEvent.KEYCODE_CAMERA: case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_HEADSETHOOK: case KeyEvent.KEYCODE_MEDIA_NEXT:
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS: case KeyEvent.KEYCODE_MEDIA_PLAY:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                return true;
            default: return false;
        }
    }

    /** 리모컨 장치에서 온 그 밖의 학습 가능한 키도 리모컨 키로 친다 —
     *  자판 장치와 방향키·가운데·메뉴·검색 키는 제외. */
    static boolean extraRemoteKey(int code, InputDevice d) {
        // Accepts any other learnable key from an external non-keyboard device. Alphabetic
        // keyboards are rejected whole, and D-pad, menu and search keys are rejected, so they
        // still work for navigation.
        if (!isRemoteDevice(d) || !learnable(code)) return false;
        if (d.getKeyboardType() == InputDevice.KEYBOARD_TYPE_ALPHABETIC) return false;
        return code != KeyEvent.KEYCODE_DPAD_UP && code != KeyEvent.KEYCODE_DPAD_DOWN
            && code != KeyEvent.KEYCODE_DPAD_LEFT && code != KeyEvent.KEYCODE_DPAD_RIGHT
            && code != KeyEvent.KEYCODE_DPAD_CENTER && code != KeyEvent.KEYCODE_MENU
            && code != KeyEvent.KEYCODE_SEARCH;
    }

    /**
     * Root.dispatchKeyEventPreIme sends events here as well. An event consumed in that pre-IME
     * pass never reaches the IME or the focused view.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent e) {
        if (remoteKeyEvent(e)) return true;
        return super.dispatchKeyEvent(e);
    }

    /** 모든 키 사건의 단일 처리 — dispatchKeyEvent와 Root.dispatchKeyEventPreIme가 호출한다.
     *  true면 소비한다. */
    boolean remoteKeyEvent(KeyEvent e) {
        // The checks run in a fixed order: learning, 3-button mode, claimed keys from the phone,
        // keys handed to the service, and the setting-off prompt. An earlier branch that returns
        // decides the event, so reordering changes which mode wins.
        int code = e.getKeyCode();
        // 학습 모드: 학습 가능한 키는 모두 먹고, 리모컨에서 온 첫 누름만 페이지에 보낸다.
        // 휴대폰에서 온 누름은 배우지 않고 페이지에 알린다.
        if (learning && learnable(code)) {
            // first is true only for the initial ACTION_DOWN (repeat count 0). Repeats and
            // ACTION_UP are still consumed but not sent, so one press is reported once.
            boolean first = e.getAction() == KeyEvent.ACTION_DOWN && e.getRepeatCount() == 0;
            if (!isRemoteDevice(e.getDevice())) {
                if (first && web != null) web.evaluateJavascript(
                    "window.__dsLearnPhone&&window.__dsLearnPhone()", null);
                if (first) Diag.key(this, code, true, "act",
                    "learning: phone key (" + (e.getDevice() != null ? e.getDevice().getName() : "no device")
                    + ") refused, not learned");
                return true;
            }
            if (first && web != null) web.evaluateJavascript(
                "window.__dsLearnKey&&window.__dsLearnKey(" + code + ")", null);
            return true;
        }
        RemoteService svc = RemoteService.self;
        // Computed only for keys outside the fixed list, so the log can mark keys accepted only
        // through extraRemoteKey as OTHER.
        boolean extra = !remoteKey(code) && extraRemoteKey(code, e.getDevice());
        // 3버튼 모드: 리모컨 장치의 리모컨 키·매핑 키는 페이지로 바로 넘긴다.
        if (keys3 && ((remoteKey(code) || extra || Keys.has(keys.up, code)
                || Keys.has(keys.down, code))
                && isRemoteDevice(e.getDevice()))) {
            // The whole down/repeat/up stream is consumed, but only the first down goes to the
            // page. The device name goes through JSONObject.quote so it becomes a valid JS string
            // literal.
            if (e.getAction() == KeyEvent.ACTION_DOWN && e.getRepeatCount() == 0 && web != null) {
                InputDevice d = e.getDevice();
                web.evaluateJavascript("window.__dsKey3In&&window.__dsKey3In(" + code + ","
                    + JSONObject.quote(d != null ? d.getName() : "") + ")", null);
                Diag.key(this, code, true, "act", "keys3: to the page");
            }
            return true;
        }
        // 리모컨 키이거나 매핑이 쓰는 키면 맡는다.
        boolean claim = remoteKey(code) || extra || (keys.mapped() && keys.classify(code) != Keys.UP)
            || Keys.has(keys.up, code);
        boolean isDown = e.getAction() == KeyEvent.ACTION_DOWN && e.getRepeatCount() == 0;
        if (claim && !isRemoteDevice(e.getDevice())) {
            // 휴대폰(또는 가상) 키: 세지 않는다. 로그는 1.5초에 한 번,
            // 서비스가 held 중이면 볼륨 키만 삼켜 서비스가 처리한다.
            if (isDown && svc != null && SystemClock.uptimeMillis() - phoneKeyLogAt > 1500) {
                phoneKeyLogAt = SystemClock.uptimeMillis();
                InputDevice ph = e.getDevice();
                Diag.key(this, code, true, "act", "phone key ("
                    + (ph != null ? ph.getName() + (ph.isVirtual() ? ", virtual" : "") : "no device")
                    + "): phone volume, not counted");
            }
            boolean volume = code == KeyEvent.KEYCODE_VOLUME_UP || code == KeyEvent.KEYCODE_VOLUME_DOWN;
            // Volume keys are swallowed only while the service is held, and every ACTION_DOWN,
            // repeats included, sends a step of +1 or −1. In every other case false lets the
            // system change the volume as usual.
            if (volume && svc != null && svc.held) {
                if (e.getAction() == KeyEvent.ACTION_DOWN)
                    svc.phoneVolume(code == KeyEvent.KEYCODE_VOLUME_UP ? 1 : -1);
                return true;
            }
            return false;
        }
        if (svc != null && claim) {
            // Repeat downs reach the service with the repeat flag set, and lastRepeats keeps the
            // highest count. It is reset at the next first down, after svc.key runs. Example: a
            // hold of 900 ms whose last repeat count is 12 is logged on key up as 900 and 12.
            if (e.getAction() == KeyEvent.ACTION_DOWN) {
                svc.key(code, true, e.getRepeatCount() > 0);
                if (e.getRepeatCount() > 0) lastRepeats = e.getRepeatCount();
            } else if (e.getAction() == KeyEvent.ACTION_UP) {
                svc.key(code, false, false);
            }
            if (isDown) {
                lastRepeats = 0;
                Diag.key(this, code, true, "act", (extra ? "OTHER remote key " + code
                    + " (" + (e.getDevice() == null ? "?" : e.getDevice().getName()) + "), " : "")
                    + svc.outcome() + " role " + svc.keys.classify(code));
            }
            if (e.getAction() == KeyEvent.ACTION_UP) Diag.keyUp(this, code, "act",
                    e.getEventTime() - e.getDownTime(), lastRepeats);
            return true;
        }
        InputDevice dv = e.getDevice();
        boolean remoteDevice = isRemoteDevice(dv);
        // 리모컨 키인데 설정이 꺼져 있으면 한 번 켤지 묻는다.
        if (claim && remoteDevice && !getSharedPreferences("remote", MODE_PRIVATE).getBoolean("on", false)) {
            if (isDown)
                Diag.key(this, code, true, "act",
                    promptShown ? "NOT consumed (setting OFF, prompt already answered)"
                                : "held, asked to turn 리모컨 사용 on");
            if (promptShown) return false;          // 이미 답했으면 키를 그대로 넘긴다
            if (isDown) askEnable();
            return true;
        } else if (claim && isDown && remoteDevice) {
            Diag.key(this, code, true, "act", "NOT consumed (service not running)");
        } else if (!claim && isDown && remoteDevice) {
            Diag.key(this, code, true, "act", "UNUSED key from " + dv.getName()
                + " (keyboard type " + dv.getKeyboardType() + "), passed on");
        }
        return false;
    }

    /** 가상이 아닌 외부 장치인지. API 29 미만은 자판이 아니고 이름에 gpio가 없는 장치로 본다. */
    static boolean isRemoteDevice(InputDevice dv) {
        // Virtual devices and a null device never count. From API 29 the external flag decides.
        // Before that, any device that isn't an alphabetic keyboard and has no "gpio" in its
        // lower-cased name counts.
        if (dv == null || dv.isVirtual()) return false;
        if (Build.VERSION.SDK_INT >= 29) return dv.isExternal();
        return dv.getKeyboardType() != InputDevice.KEYBOARD_TYPE_ALPHABETIC
            && !dv.getName().toLowerCase(Locale.US).contains("gpio");
    }

    /** 켤지 묻는 다이얼로그는 한 번만 띄운다. */
    boolean promptShown = false;
    void askEnable() {
        // promptShown is set before the dialog is built, so key events that arrive while it opens
        // can't start a second dialog.
        if (promptShown || isFinishing()) return;
        promptShown = true;
        AlertDialog b = new AlertDialog.Builder(this)
            .setTitle("블루투스 리모컨")
            .setMessage("리모컨 버튼이 눌렸습니다. 「리모컨 사용」을 켤까요?\n"
                + "켜면 한 번 = 1타, 두 번 빠르게 = 취소, 세 번 빠르게 = 컵인입니다. "
                + "휴대폰 볼륨은 바뀌지 않습니다.")
            .setPositiveButton("켜기", new android.content.DialogInterface.OnClickListener() {
                @Override public void onClick(android.content.DialogInterface d, int w) { setRemote(true); }
            })
            .setNegativeButton("나중에", null)
            .create();
        // 다이얼로그가 떠 있는 동안 리모컨 키는 삼킨다.
        b.setOnKeyListener(new android.content.DialogInterface.OnKeyListener() {
            // Returning true for codes in the fixed remote list makes the dialog consume those
            // keys, including Enter, while it is showing.
            @Override public boolean onKey(android.content.DialogInterface d, int code, KeyEvent e) {
                return remoteKey(code);
            }
        });
        enablePrompt = b;
        b.show();
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Keeps the display on for as long as this window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        web = new WebView(this);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        // Appends DreamsScorerApp and VERSION to the default user agent, so the page can tell it
        // runs inside this app.
        s.setUserAgentString(s.getUserAgentString() + " DreamsScorerApp/" + VERSION);
        s.setMediaPlaybackRequiresUserGesture(false);   // 페이지의 소리·영상 자동 재생 허용

        // Initialisation is asynchronous, so speak returns false until onInit reports SUCCESS. The
        // default language is Korean.
        tts = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
            @Override public void onInit(int status) {
                ttsReady = status == TextToSpeech.SUCCESS;
                if (ttsReady) tts.setLanguage(Locale.KOREA);
            }
        });

        // Bridge methods run on the WebView's JavaBridge thread, not the UI thread, so the Remote
        // methods that touch views or the service post their work with runOnUiThread.
        web.addJavascriptInterface(new Tts(), "DreamsTTS");
        web.addJavascriptInterface(new Remote(), "DreamsRemote");
        // 서비스가 보내는 리모컨 사건을 페이지로 넘긴다.
        myListener = new RemoteService.Listener() {
            @Override public void onRemote(String json) {
                if (web != null) web.evaluateJavascript("window.__dsRemote&&window.__dsRemote(" + json + ")", null);
            }
        };
        // The static listener is replaced by this instance's, so service events go to this
        // WebView.
        RemoteService.listener = myListener;
        // Runs before keys.load, so the activity's copy of the map already reflects a cleared
        // volume-only map.
        resetPhoneMap();
        keys.load(getSharedPreferences("remote", MODE_PRIVATE).getString("map", ""));
        if (getSharedPreferences("remote", MODE_PRIVATE).getBoolean("on", false)) RemoteService.start(this);
        // 리모컨이 이미 켜진 채 업그레이드한 사용자에게 블루투스 권한을 한 번 묻는다.
        if (getSharedPreferences("remote", MODE_PRIVATE).getBoolean("on", false)
                && !getSharedPreferences("remote", MODE_PRIVATE).getBoolean("btAsked199100", false)) {
            getSharedPreferences("remote", MODE_PRIVATE).edit().putBoolean("btAsked199100", true).apply();
            web.postDelayed(new Runnable() {
                @Override public void run() { askBluetooth(); }
            }, 2500);
        }
        Diag.report(this, "start", "app started", null);

        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, true);

        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
                Uri u = req.getUrl();
                // Only an exact host match loads inside the WebView. Other hosts, subdomains
                // included, open through ACTION_VIEW, and a failure when no app handles the link
                // is ignored.
                if (HOST.equals(u.getHost())) return false;   // 스코어러 호스트만 WebView, 나머지는 외부 앱으로
                try { startActivity(new Intent(Intent.ACTION_VIEW, u)); } catch (Exception ignored) {}
                return true;
            }
            // 로드가 끝나면 키 입력을 받도록 포커스를 되찾는다.
            @Override public void onPageFinished(WebView v, String url) {
                if (!v.hasFocus()) v.requestFocus();
            }
            // 무장 중 스코어러 페이지를 떠나면 무장을 푼다.
            @Override public void onPageStarted(WebView v, String url, android.graphics.Bitmap fav) {
                try {
                    Uri u = Uri.parse(url);
                    String path = u.getPath() == null ? "" : u.getPath();
                    RemoteService rs = RemoteService.self;
                    // Does nothing unless a service exists and is armed. Only the path is tested:
                    // "/scorer/" and "/scorerX" both keep the arming, while "/home" disarms it.
                    if (rs == null || !rs.armed()) return;
                    // path로 판정한다 — 쿼리·fragment는 보지 않는다
                    if (!path.startsWith("/scorer")) rs.disarm("left the scorer page (" + path + ")", true);
                } catch (Exception ignored) {}
            }
        });

        // 리모컨 키를 IME보다 먼저 가로채는 루트 뷰
        Root root = new Root();
        root.addView(web, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);
        web.requestFocus();

        // A recreated activity restores its history from the bundle written in onSaveInstanceState
        // and does not reload START.
        if (state != null) web.restoreState(state);
        else web.loadUrl(START);
    }

    @Override protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        if (web != null) web.saveState(out);
    }

    @Override protected void onDestroy() {
        // Clearing the listener first stops service events from reaching a WebView that is being
        // destroyed.
        if (RemoteService.listener == myListener) RemoteService.listener = null;
        // An open enable-remote prompt would leak its window.
        if (enablePrompt != null) enablePrompt.dismiss();
        // 실제로 종료될 때만 무장을 푼다(구성 변경으로 다시 만들어질 때는 그대로).
        if (isFinishing() && !isChangingConfigurations()) {
            RemoteService rs = RemoteService.self;
            if (rs != null && rs.armed()) rs.disarm("app closed", true);
        }
        try {
            // The bridges are removed and the view is detached before destroy. Any exception in
            // this sequence is ignored, so the TTS shutdown and super.onDestroy still run.
            if (web != null) {
                web.removeJavascriptInterface("DreamsRemote");
                web.removeJavascriptInterface("DreamsTTS");
                web.loadUrl("about:blank");
                ((ViewGroup) web.getParent()).removeView(web);
                web.destroy();
            }
        } catch (Exception ignored) {}
        // Nulling web makes pending callbacks such as push, onRemote and bridge posts skip their
        // work.
        web = null;
        if (tts != null) tts.shutdown();
        super.onDestroy();
    }

    @Override protected void onResume() {
        super.onResume();
        resumed = true;

        if (web != null && !web.hasFocus()) web.requestFocus();
        // 설정이 켜져 있는데 서비스가 없으면 다시 띄운다.
        if (getSharedPreferences("remote", MODE_PRIVATE).getBoolean("on", false)
                && RemoteService.self == null) RemoteService.start(this);
        // An armed service re-checks its arming on every resume, and the page then gets a "resume"
        // state push.
        RemoteService rs = RemoteService.self;
        if (rs != null && rs.armed()) rs.validate("app resumed");
        push("resume");
    }

    @Override protected void onPause() {
        super.onPause();
        resumed = false;
        // Writes cookies to storage on every pause, so a session survives the process being
        // killed.
        CookieManager.getInstance().flush();
    }

    @Override public boolean onKeyDown(int key, KeyEvent e) {
        // Back steps through the WebView's history first and leaves the activity only when there
        // is none.
        if (key == KeyEvent.KEYCODE_BACK && web != null && web.canGoBack()) {
            web.goBack();
            return true;
        }
        return super.onKeyDown(key, e);
    }

    // 리모컨 키를 포커스·IME보다 먼저 remoteKeyEvent로 보낸다.
    class Root extends FrameLayout {
        Root() { super(MainActivity.this); }
        /**
         * Runs remoteKeyEvent before the IME and the focused WebView can act on the key, and
         * passes the event on only if that method doesn't consume it.
         */
        @Override public boolean dispatchKeyEventPreIme(KeyEvent e) {
            return remoteKeyEvent(e) || super.dispatchKeyEventPreIme(e);
        }
    }

    /** 페이지가 쓰는 음성 브리지(DreamsTTS). */
    class Tts {
        @JavascriptInterface public boolean ready() { return ttsReady; }

        /** lang이 없으면 ko-KR. 엔진이 그 언어를 못 하면 false. */
        @JavascriptInterface public boolean speak(String text, String lang) {
            // Returns false when the engine isn't ready or text is null. An empty or null lang
            // becomes ko-KR, and a negative isLanguageAvailable result, meaning missing data or no
            // support, also returns false.
            if (!ttsReady || tts == null || text == null) return false;
            Locale l = Locale.forLanguageTag(lang == null || lang.isEmpty() ? "ko-KR" : lang);
            if (tts.isLanguageAvailable(l) < 0) return false;
            tts.setLanguage(l);
            // QUEUE_ADD plays this after any speech already queued, and nanoTime gives each
            // utterance a separate id.
            tts.speak(text, TextToSpeech.QUEUE_ADD, null, "ds" + System.nanoTime());
            return true;
        }
    }

    /** 페이지가 쓰는 리모컨 브리지(DreamsRemote). */
    class Remote {
        @JavascriptInterface public boolean available() { return true; }
        @JavascriptInterface public boolean running() { return RemoteService.self != null; }
        @JavascriptInterface public void enable(boolean v) { runOnUiThread(new Runnable() {
            @Override public void run() { setRemote(v); } }); }
        /**
         * A null or empty value disarms, any other value arms. push("armed") runs in both cases,
         * but only when a service exists and the activity is alive.
         */
        @JavascriptInterface public void arm(final String s) { runOnUiThread(new Runnable() {
            @Override public void run() { if (isDestroyed() || web == null) return;
                // 빈 값이면 무장을 푼다
                RemoteService rs = RemoteService.self; if (rs == null) return;
                if (s != null && !s.isEmpty()) rs.arm(s); else rs.disarm(); push("armed"); } }); }
        /**
         * Set directly from the bridge thread. The field is volatile, so the next key event on the
         * UI thread sees it.
         */
        @JavascriptInterface public void learn(boolean on) { learning = on; }
        /** 3버튼 모드를 지원함을 페이지에 알린다. */
        @JavascriptInterface public boolean three() { return true; }
        @JavascriptInterface public void keys3(boolean on) {
            keys3 = on;
            Diag.event(MainActivity.this, "keys3 " + (on ? "on (page screen: 3-button)" : "off"));
        }
        /**
         * A null spec becomes "". The spec is saved, loaded into the activity's copy used for key
         * classification, and passed to a running service, so all three stay the same.
         */
        @JavascriptInterface public void setMap(final String spec) { runOnUiThread(new Runnable() {
            @Override public void run() { String s = spec == null ? "" : spec;
                getSharedPreferences("remote", MODE_PRIVATE).edit().putString("map", s).apply();
                keys.load(s);
                RemoteService rs = RemoteService.self; if (rs != null) rs.setMap(s); } }); }
        /**
         * Does nothing when no service is running.
         */
        @JavascriptInterface public void select(final String id) { runOnUiThread(new Runnable() {
            @Override public void run() { RemoteService rs = RemoteService.self; if (rs != null) rs.select(id); } }); }
        @JavascriptInterface public String diag() { return Diag.state(MainActivity.this); }
        @JavascriptInterface public String remotes() { return RemoteService.remoteStateJson(MainActivity.this); }
        /** 리모컨 버튼 수 모드(auto/1/3) — 페이지가 정하고 여기 저장한다. */
        @JavascriptInterface public String buttons() {
            return getSharedPreferences("remote", MODE_PRIVATE).getString("rbtn", "auto"); }
        @JavascriptInterface public void setButtons(String v) {
            // Any value other than "1" or "3" is stored as "auto". For example, "2" or null saves
            // "auto".
            if (!"1".equals(v) && !"3".equals(v)) v = "auto";
            getSharedPreferences("remote", MODE_PRIVATE).edit().putString("rbtn", v).apply();
            Diag.report(MainActivity.this, "setting", "리모컨 버튼 수 "
                + ("auto".equals(v) ? "자동" : v + "개") + " (화면에서 선택, 저장됨)",
                null);
        }
        /** 페이지의 진단 로그. type이 없으면 "page". */
        @JavascriptInterface public void log(String type, String msg) {
            // A null or empty type logs as "page", and a null message as "".
            Diag.report(MainActivity.this, type == null || type.isEmpty() ? "page" : type,
                msg == null ? "" : msg, null); }
        /**
         * Stored in the static pageView, with null turned into "".
         */
        @JavascriptInterface public void view(String v) { pageView = v == null ? "" : v; }
        @JavascriptInterface public boolean isOn() {
            return getSharedPreferences("remote", MODE_PRIVATE).getBoolean("on", false); }
        @JavascriptInterface public String getMap() {
            return getSharedPreferences("remote", MODE_PRIVATE).getString("map", ""); }
        @JavascriptInterface public String state() {
            RemoteService rs = RemoteService.self;
            // With no running service, the page gets the fixed JSON {"running":false} rather than
            // null.
            return rs == null ? "{\"running\":false}" : rs.state().toString(); }
        /** 시험용 — 볼륨 업을 ms(최소 30ms) 동안 눌렀다 뗀 것으로 서비스에 넣는다. */
        @JavascriptInterface public void press(final int ms) { runOnUiThread(new Runnable() {
            // The delay is at least 30 ms: ms=10 gives 30 and ms=200 gives 200. The captured rs
            // gets both the down and the up, even if RemoteService.self changes in between.
            @Override public void run() { RemoteService rs = RemoteService.self; if (rs == null) return;
                rs.key(KeyEvent.KEYCODE_VOLUME_UP, true, false);
                rs.h.postDelayed(new Runnable() { @Override public void run() {
                    rs.key(KeyEvent.KEYCODE_VOLUME_UP, false, false); } }, Math.max(30, ms)); } }); }
    }
}
