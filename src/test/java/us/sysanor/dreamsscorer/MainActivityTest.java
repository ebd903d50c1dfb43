/*
 * Robolectric tests of MainActivity's remote-key handling, page bridge calls and link handling.
 * Each test starts from an emptied Loopback and a newly opened Host, then drives key events from
 * the Host's remote or phone device, page calls, links and dialog taps. It checks the return
 * values, the shown dialogs, the "remote" preferences, the strings recorded in Host.js and the
 * service's state.
 */
package us.sysanor.dreamsscorer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    Host h;

    @Before public void open() {
        Loopback.reset();
        h = new Host();
        h.open();
    }

    boolean key(int code, int action, int repeat, InputDevice d) {
        // Down time and event time are both the current uptime; the shadow attaches the chosen
        // device so the activity can tell the remote from the phone.
        KeyEvent e = new KeyEvent(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, code, repeat);
        shadowOf(e).setDevice(d);
        // The tests read true as the activity taking the key and false as leaving it to the
        // system.
        return h.a().remoteKeyEvent(e);
    }

    SharedPreferences prefs() { return h.app.getSharedPreferences("remote", 0); }

    @Test public void learningSendsOnlyFirstRemoteDownsAndLeavesSystemKeys() throws Exception {
        h.page("DreamsRemote.learn true");
        // This down carries repeat 1, so it is not a first down; together with its up it is taken,
        // yet nothing reaches Host.js.
        assertTrue(key(66, KeyEvent.ACTION_DOWN, 1, h.remote));
        assertTrue(key(66, KeyEvent.ACTION_UP, 0, h.remote));
        assertFalse(key(KeyEvent.KEYCODE_BACK, KeyEvent.ACTION_DOWN, 0, h.remote));
        assertEquals("[]", Host.js.toString());
    }

    @Test public void threeButtonModeTakesOnlyTheRemotesMappedKeys() throws Exception {
        h.page("DreamsRemote.keys3 true");
        // In three-button mode with no map set yet, even the remote's key is not taken.
        assertFalse(key(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.ACTION_DOWN, 0, h.remote));
        h.page("DreamsRemote.setMap up=19;down=20");
        assertFalse(key(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.ACTION_DOWN, 0, h.phone));
        assertTrue(key(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.ACTION_DOWN, 0, h.remote));
        // Only the remote's mapped key reaches the page, as one call carrying code 19 and the
        // device name.
        assertEquals("[window.__dsKey3In&&window.__dsKey3In(19,\"BT Remote\")]", Host.js.toString());
    }

    @Test public void phoneVolumeKeysPassUnlessTheServiceHoldsThem() throws Exception {
        h.page("DreamsRemote.enable true");
        assertFalse(key(KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.ACTION_DOWN, 0, h.phone));
        assertFalse(key(KeyEvent.KEYCODE_ENTER, KeyEvent.ACTION_DOWN, 0, h.phone));
        h.connect("BT Remote");
        h.arm(JobsTest.OWN + "}");
        // Once a remote is connected and a hole is armed, the phone's volume key is taken, but it
        // leaves the count at 0; Enter from the phone still passes.
        assertTrue(key(KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent.ACTION_DOWN, 3, h.phone));
        assertFalse(key(KeyEvent.KEYCODE_ENTER, KeyEvent.ACTION_DOWN, 0, h.phone));
        assertEquals(0, h.s().count);
    }

    @Test public void aRemoteKeyWhileOffAsksOnceAndTurningItOnStartsTheService() throws Exception {
        assertTrue(key(KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.ACTION_DOWN, 0, h.remote));
        assertEquals("블루투스 리모컨", shadowOf(ShadowDialog.getLatestDialog()).getTitle());
        h.tap("나중에");
        // After the dialog is put off, the same key is no longer taken and no second dialog
        // appears, so the prompt shows once.
        assertFalse(key(KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.ACTION_DOWN, 0, h.remote));
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        h.open();
        h.press(KeyEvent.KEYCODE_VOLUME_UP, 100, true);
        h.tap("켜기");
        assertTrue(prefs().getBoolean("on", false));
        assertNotNull(h.s());
    }

    @Test public void aVolumeOnlyMapIsClearedOnceOnUpgrade() {
        // Removing the marker key makes this open look like the first one after the upgrade.
        prefs().edit().putString("map", "up=24;down=25").putBoolean("seen24", true).remove("mapReset19970").commit();
        h.open();
        assertEquals("", prefs().getString("map", null));
        assertFalse(prefs().getBoolean("seen24", true));
        prefs().edit().putString("map", "up=24;down=25").commit();
        // The map stays this time, so the clearing runs only while the marker key is absent.
        h.open();
        assertEquals("up=24;down=25", prefs().getString("map", null));
        prefs().edit().putString("map", "up=24;down=66").remove("mapReset19970").commit();
        // Enter in place of volume down means the map is not volume-only, so it survives even
        // without the marker.
        h.open();
        assertEquals("up=24;down=66", prefs().getString("map", null));
    }

    @Test public void leavingTheScorerPathParksTheHole() throws Exception {
        h.link("https://sub.app.example/scorer/");
        // A scorer path on a different host is handed to an outside viewer with ACTION_VIEW.
        assertEquals(Intent.ACTION_VIEW, shadowOf(h.app).getNextStartedActivity().getAction());
        h.on();
        h.arm(JobsTest.OWN + "}");
        h.taps(1);
        h.link("https://app.example/scorerX?x=1");
        // "/scorerX" with a query keeps the hole armed, but "/home" disarms it.
        assertTrue(h.s().armed());
        h.link("https://app.example/home");
        assertFalse(h.s().armed());
        h.arm(JobsTest.OWN + "}");
        // Re-arming the same context brings back the one tap counted before the hole was parked.
        assertEquals(1, h.s().count);
    }

    @Test public void speechWaitsForTheEngine() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivity.Tts tts = (MainActivity.Tts) shadowOf(a.web).getJavascriptInterface("DreamsTTS");
        // On a freshly built activity the engine has not reported ready, so ready() is false and
        // speak() returns false.
        assertFalse(tts.ready());
        assertFalse(tts.speak("1번 홀", "ko-KR"));
    }
}
