/*
 * Runs each job of the app end to end through Host. Calls go through the page bridges, key presses
 * through the activity or the service, and the clock is moved by Host.pass. The tests check what
 * the page is sent, what the service's text-to-speech says, and what Loopback records as network
 * requests. Each test starts from a fresh Host and an empty Loopback record.
 */
package us.sysanor.dreamsscorer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.webkit.WebView;
import java.util.Locale;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

/** One test for each job of ../shared/JOBS.md, through the app as Host runs it. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    /**
     * These are arm payloads left without a closing brace so each test can add fields. Host.arm
     * turns their single quotes into double quotes, and both describe round 1 with holes 1 and 2.
     */
    static final String OWN = "{'matchId':'m1','lineupId':'L1','group':1,'rounds':1,'holes':[{'r':1,'h':1},{'r':1,'h':2}]";
    /**
     * The group payload scores three players by id, announced by their names.
     */
    static final String GROUP = "{'matchId':'m1','mode':'group','group':2,'rounds':1,'holes':[{'r':1,'h':1},{'r':1,'h':2}],"
        + "'players':[{'id':'A','name':'가'},{'id':'B','name':'나'},{'id':'C','name':'다'}]";
    Host h;

    @Before public void open() {
        Loopback.reset();
        h = new Host();
        h.open();
    }

    /**
     * The state bridge answers with a JSON string.
     */
    JSONObject state() throws Exception { return new JSONObject((String) h.page("DreamsRemote.state")); }
    /**
     * Reads the service's engine, the one that speaks counts, rather than the activity's.
     */
    String said() { return shadowOf(h.s().tts).getLastSpokenText(); }
    /**
     * The most recent script the app evaluated in the page.
     */
    String lastJs() { return Host.js.get(Host.js.size() - 1); }

    @Test public void opensTheScorer() throws Exception {
        WebView w = h.a().web;
        assertEquals(MainActivity.START, shadowOf(w).getLastLoadedUrl());
        // The user agent carries the app version.
        assertTrue(w.getSettings().getUserAgentString().endsWith(" DreamsScorerApp/1.99.10"));
        assertNotNull(shadowOf(w).getJavascriptInterface("DreamsTTS"));
        assertNotNull(shadowOf(w).getJavascriptInterface("DreamsRemote"));
        assertNotEquals(0, h.a().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertTrue(Loopback.to("POST /reports").get(0).contains("start: app started"));
        // A link inside the app loads in the WebView, while an outside link leaves as an
        // ACTION_VIEW intent.
        h.link("https://app.example/scorer/2");
        assertEquals("https://app.example/scorer/2", shadowOf(w).getLastLoadedUrl());
        h.link("https://maps.example/x");
        Intent out = shadowOf(h.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("https://maps.example/x", out.getDataString());
        // A recreated activity reloads the last page, and Back goes back in history instead of
        // finishing.
        h.act.recreate();
        w = h.a().web;
        assertEquals("https://app.example/scorer/2", shadowOf(w).getLastLoadedUrl());
        h.press(KeyEvent.KEYCODE_BACK, 100, false);
        assertEquals(1, shadowOf(w).getGoBackInvocations());
        assertFalse(h.a().isFinishing());
    }

    @Test public void speaksForThePage() throws Exception {
        assertEquals(true, h.page("DreamsTTS.ready"));
        // An empty language speaks Korean. Only Korean and US English were made available by Host,
        // so fr-FR and a null text return false.
        assertEquals(true, h.page("DreamsTTS.speak [\"3번 홀\", \"\"]"));
        ShadowTextToSpeech tts = shadowOf(h.a().tts);
        assertEquals("3번 홀", tts.getLastSpokenText());
        assertEquals(Locale.KOREA, tts.getCurrentLanguage());
        assertEquals(true, h.page("DreamsTTS.speak [\"hole 3\", \"en-US\"]"));
        assertEquals(Locale.US, tts.getCurrentLanguage());
        assertEquals(false, h.page("DreamsTTS.speak [\"trou 3\", \"fr-FR\"]"));
        assertEquals(false, h.page("DreamsTTS.speak [null, \"ko-KR\"]"));
    }

    @Test public void turnsTheRemoteOnAndOff() throws Exception {
        // Turning the remote on starts a foreground service, tells the page, and asks for
        // notification and Bluetooth permission. It also shows the battery settings dialog.
        h.page("DreamsRemote.enable true");
        assertEquals(true, h.page("DreamsRemote.isOn"));
        assertEquals(true, h.page("DreamsRemote.running"));
        assertNotNull(shadowOf(h.s()).getLastForegroundNotification());
        assertTrue(Host.js.contains("window.__dsRemoteSetting&&window.__dsRemoteSetting(true)"));
        assertArrayEquals(new String[]{"android.permission.POST_NOTIFICATIONS"}, shadowOf(h.app)
            .getNextStartedActivity().getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"));
        assertArrayEquals(new String[]{"android.permission.BLUETOOTH_CONNECT"},
            shadowOf(h.a()).getLastRequestedPermission().requestedPermissions);
        assertEquals("배터리 설정", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // After the service dies, a new launch starts it again because the setting is still on.
        h.svc.destroy();
        h.open();
        assertNotNull("restarted on launch", h.s());
        h.page("DreamsRemote.enable false");
        assertNull(h.s());
        assertEquals(false, h.page("DreamsRemote.isOn"));
        assertEquals("window.__dsRemoteSetting&&window.__dsRemoteSetting(false)", lastJs());
    }

    @Test public void armsAHole() throws Exception {
        h.on();
        // 'at' picks round 1 hole 2, and the arm sets the count to 3. The state, the page push and
        // the notification text all follow it.
        h.arm(OWN + ",'at':{'r':1,'h':2},'count':3}");
        JSONObject st = state();
        assertTrue(st.getBoolean("armed"));
        assertEquals(2, st.getInt("hole"));
        assertEquals(3, st.getInt("count"));
        assertTrue(lastJs().startsWith("window.__dsRemote&&window.__dsRemote({\"armed\":true"));
        assertTrue(shadowOf(h.s()).getLastForegroundNotification().extras.getString("android.text").startsWith("2번 홀 3타"));
        // Arming with no argument disarms.
        h.page("DreamsRemote.arm");
        assertFalse(state().getBoolean("armed"));
    }

    @Test public void countsStrokesWithTheRemote() throws Exception {
        h.on();
        h.arm(OWN + "}");
        // One tap is one stroke. A later double tap takes one back, leaving 1.
        h.taps(1);
        assertEquals("1번 홀 1타", said());
        h.taps(1);
        h.taps(2);
        assertEquals("하나 취소, 1번 홀 1타", said());
        // A triple cups: hole 1 is saved with 1 stroke and hole 2 is next.
        h.taps(3);
        assertEquals("컵인, 1번 홀 1타 저장, 다음 2번 홀", said());
        // A 1200 ms hold sends 14 repeats and asks for a cup. At zero strokes it is refused with a
        // spoken hint.
        h.press(KeyEvent.KEYCODE_VOLUME_UP, 1200, true);
        assertEquals("2번 홀 타수가 없습니다. 한 번 누를 때마다 1타입니다", said());
        h.taps(1);
        // With one stroke the hold cups the last hole and saves it.
        h.press(KeyEvent.KEYCODE_VOLUME_UP, 1200, true);
        assertEquals("컵인, 2번 홀 1타 저장, 마지막 홀까지 저장했습니다", said());
    }

    @Test public void scoresAGroup() throws Exception {
        h.on();
        // Scoring starts with B. B gets one stroke and cups, then a double undoes the cup, leaving
        // B at 1.
        h.arm(GROUP + ",'sel':'B'}");
        h.taps(1);
        assertEquals("나 1번 홀 1타", said());
        h.taps(3);
        assertEquals("나 컵인 1타, 다음 다", said());
        h.taps(2);
        assertEquals("나 컵인 취소, 1타", said());
        // Then C takes one stroke and cups. A takes two and cups, and B's cup completes hole 1 and
        // moves to hole 2.
        h.page("DreamsRemote.select C");
        h.taps(1);
        h.taps(3);
        h.taps(1);
        h.taps(1);
        h.taps(3);
        assertEquals("가 컵인 2타, 다음 나", said());
        h.taps(3);
        assertEquals("나 컵인, 1번 홀 저장, 다음 2번 홀, 가", said());
        // The saved hole carries every player's entry, with strokes 2, 1 and 1 for A, B and C.
        String op = Loopback.to("POST /api/scorer/op").get(0);
        assertTrue(op, op.contains("\"entries\":[{\"lineupId\":\"A\",\"state\":\"PLAY\",\"strokes\":2,\"penalty\":0,\"cupIn\":true},"
            + "{\"lineupId\":\"B\",\"state\":\"PLAY\",\"strokes\":1,\"penalty\":0,\"cupIn\":true},"
            + "{\"lineupId\":\"C\",\"state\":\"PLAY\",\"strokes\":1,\"penalty\":0,\"cupIn\":true}]"));
    }

    @Test public void savesCupsToTheServer() throws Exception {
        h.on();
        h.arm(OWN + "}");
        h.taps(1);
        h.taps(3);
        String op = Loopback.to("POST /api/scorer/op").get(0);
        // Each op carries the session cookie and an opId beginning "rm-".
        assertTrue(op, op.startsWith("POST /api/scorer/op session=t {\"opId\":\"rm-"));
        assertTrue(op, op.contains("\"matchId\":\"m1\",\"round\":1,\"hole\":1,\"group\":1,\"entries\":[{\"lineupId\":\"L1\",\"state\":\"PLAY\",\"strokes\":1,\"penalty\":0,\"cupIn\":true}]"));
        // After the reply, the page is told nothing is pending and gets a sent event.
        assertTrue(lastJs().contains("\"pending\":0"));
        assertTrue(lastJs().contains("\"type\":\"sent\""));
        h.taps(1);
        h.taps(3);
        // Cupping hole 2 finishes the match with one op per hole.
        assertTrue(state().getBoolean("finished"));
        assertEquals(2, Loopback.to("POST /api/scorer/op").size());
    }

    @Test public void checksTheMatch() throws Exception {
        h.on();
        h.arm(OWN + "}");
        // Arming checks the match at once with the lineup id.
        assertEquals("GET /api/scorer/live/m1?lineupId=L1 session=t ", Loopback.to("GET").get(0));
        // The next check is answered with a closed match. After VALIDATE_MS the service checks
        // again and disarms.
        Loopback.reply("/api/scorer/live/", 200, "{\"open\":false,\"status\":\"CLOSED\"}");
        h.pass(RemoteService.VALIDATE_MS);
        assertFalse(state().getBoolean("armed"));
        assertEquals(2, Loopback.to("GET").size());
    }

    @Test public void parksAndResumes() throws Exception {
        h.on();
        h.arm(OWN + "}");
        h.taps(1);
        h.taps(1);
        // Closing the app disarms the service but keeps its counts. Re-arming the same hole brings
        // back the 2 strokes.
        h.close();
        assertFalse(h.s().armed());
        h.open();
        h.arm(OWN + "}");
        assertEquals(2, state().getInt("count"));
    }

    @Test public void learnsAndMapsKeys() throws Exception {
        h.on();
        // In learn mode a remote key is passed to the page by code (87 is KEYCODE_MEDIA_NEXT),
        // while a phone key only reports that it came.
        h.page("DreamsRemote.learn true");
        h.press(KeyEvent.KEYCODE_MEDIA_NEXT, 100, true);
        assertEquals("window.__dsLearnKey&&window.__dsLearnKey(87)", lastJs());
        h.press(KeyEvent.KEYCODE_VOLUME_DOWN, 100, false);
        assertEquals("window.__dsLearnPhone&&window.__dsLearnPhone()", lastJs());
        h.page("DreamsRemote.learn false");
        // The map sends 87 up, 88 (KEYCODE_MEDIA_PREVIOUS) down and ignores 66 (KEYCODE_ENTER).
        h.page("DreamsRemote.setMap up=87;down=88;ign=66");
        assertEquals("up=87;down=88;ign=66", h.page("DreamsRemote.getMap"));
        h.arm(OWN + "}");
        // Two NEXT presses a second apart give two strokes. ENTER adds nothing and PREVIOUS takes
        // one back.
        h.press(KeyEvent.KEYCODE_MEDIA_NEXT, 100, true);
        h.pass(1000);
        h.press(KeyEvent.KEYCODE_MEDIA_NEXT, 100, true);
        h.pass(1000);
        h.press(KeyEvent.KEYCODE_ENTER, 100, true);
        h.press(KeyEvent.KEYCODE_MEDIA_PREVIOUS, 100, true);
        assertEquals("하나 취소, 1번 홀 1타", said());
    }

    @Test public void handsKeysToA3ButtonScreen() throws Exception {
        h.on();
        h.arm(OWN + "}");
        assertEquals(true, h.page("DreamsRemote.three"));
        // With keys3 on, remote keys go to the page with their code and device name, and no stroke
        // is counted.
        h.page("DreamsRemote.keys3 true");
        h.press(KeyEvent.KEYCODE_VOLUME_UP, 100, true);
        h.pass(1000);
        assertTrue(Host.js.contains("window.__dsKey3In&&window.__dsKey3In(24,\"BT Remote\")"));
        assertEquals(0, state().getInt("count"));
    }

    @Test public void savesTheButtonCount() throws Exception {
        assertEquals("auto", h.page("DreamsRemote.buttons"));
        // Saving 2 reads back as "auto", the same as the default.
        h.page("DreamsRemote.setButtons 3");
        assertEquals("3", h.page("DreamsRemote.buttons"));
        h.page("DreamsRemote.setButtons 2");
        assertEquals("auto", h.page("DreamsRemote.buttons"));
    }

    @Test public void leavesPhoneKeysToThePhone() throws Exception {
        h.on();
        h.arm(OWN + "}");
        AudioManager am = h.app.getSystemService(AudioManager.class);
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        // A phone volume key while armed raises the music volume from 5 to 6 and counts nothing.
        h.press(KeyEvent.KEYCODE_VOLUME_UP, 100, false);
        h.pass(1000);
        assertEquals(6, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(0, state().getInt("count"));
    }

    @Test public void shipsDiagnostics() throws Exception {
        // The page view is recorded, and a log from the page goes out as a report tagged "page".
        // That report carries the version and page=hole.
        h.page("DreamsRemote.view hole");
        h.page("DreamsRemote.log [\"\", \"hello\"]");
        String report = Loopback.to("POST /reports").toString();
        assertTrue(report, report.contains("\"customerId\":\"YOUR_CUSTOMER_ID\",\"source\":\"dreams-scorer-remote\""));
        assertTrue(report, report.contains("page: hello\\napp 1.99.10"));
        assertTrue(report, report.contains("page=hole"));
        String diag = (String) h.page("DreamsRemote.diag");
        // The remote was never enabled here, so the diag text shows the setting off and no
        // service.
        assertTrue(diag, diag.contains("setting 리모컨 사용=OFF service=NOT RUNNING"));
        assertTrue(new JSONObject((String) h.page("DreamsRemote.remotes")).has("connected"));
    }

    @Test public void followsTheRemoteConnection() throws Exception {
        h.page("DreamsRemote.enable true");
        h.arm(OWN + "}");
        // The service has nothing held until a remote is connected.
        assertFalse(h.s().held);
        // Connecting takes hold, tells the page with a device event, posts a report and lists the
        // remote's name.
        h.connect("Shutter");
        assertTrue(h.s().held);
        assertTrue(lastJs().contains("\"type\":\"device\""));
        assertTrue(Loopback.to("POST /reports").toString().contains("conn: 리모컨 연결 상태 바뀜"));
        JSONObject r = new JSONObject((String) h.page("DreamsRemote.remotes"));
        assertEquals("[\"Shutter\"]", r.getJSONArray("names").toString());
        // Disconnecting lets go and reports no remote connected.
        h.disconnect();
        assertFalse(h.s().held);
        assertFalse(new JSONObject((String) h.page("DreamsRemote.remotes")).getBoolean("connected"));
    }
}
