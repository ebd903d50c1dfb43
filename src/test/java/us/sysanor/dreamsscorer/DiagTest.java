/*
 * Checks Diag's reports as Loopback records them at POST /reports. It covers the daily cap kept in
 * the "remote" preferences, a key burst shipped as one report once it goes quiet, and the trimming
 * of an oversized text.
 */
package us.sysanor.dreamsscorer;

import static org.junit.Assert.*;

import android.content.SharedPreferences;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DiagTest {
    Host h;

    /**
     * Loopback is cleared before the host opens, so its record starts with the app's own start
     * report.
     */
    @Before public void open() {
        Loopback.reset();
        h = new Host();
        h.open();
    }

    String reports() { return Loopback.to("POST /reports").toString(); }

    @Test public void reportsStopAtTheDailyCapAndANewDayStartsAgain() {
        SharedPreferences p = h.app.getSharedPreferences("remote", 0);
        String today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        // Today's date with one report left under the cap lets exactly one more through and drops
        // the next.
        p.edit().putString("diagDay", today).putInt("diagN", Diag.DAILY_CAP - 1).commit();
        Diag.report(h.app, "t", "last of the day", null);
        Diag.report(h.app, "t", "over the cap", null);
        Host.settle();
        assertTrue(reports().contains("t: last of the day"));
        assertFalse(reports().contains("over the cap"));
        // Any stored day other than today resets the count, so the next report goes out and diagN
        // restarts at 1.
        p.edit().putString("diagDay", "20000101").commit();
        Diag.report(h.app, "t", "a new day", null);
        Host.settle();
        assertTrue(reports().contains("t: a new day"));
        assertEquals(1, p.getInt("diagN", 0));
    }

    @Test public void aBurstOfKeysShipsOnceWithItsEventsAndTheServiceTrace() throws Exception {
        h.on();
        // The startup traffic finishes before the record is cleared, so only the burst's report is
        // counted.
        h.pass(4000);
        Loopback.reset();
        Diag.key(h.app, 24, true, "act", "own line");
        h.pass(1000);
        Diag.keyUp(h.app, 24, "act", 120, 0);
        h.pass(1000);
        Diag.gesture(h.app, "tap x1 -> +1");
        // 2999 ms after the gesture nothing has shipped, and one more millisecond sends a single
        // report.
        h.pass(2999);
        assertEquals("[]", reports());
        h.pass(1);
        // Each record entry splits into method, path, cookie and body, and the body is the report
        // JSON.
        String text = new JSONObject(Loopback.to("POST /reports").get(0).split(" ", 4)[3]).getString("text");
        // Key code 24 is KEYCODE_VOLUME_UP, shown by its Korean label, and the three calls above
        // appear as 3 events.
        assertTrue(text, text.startsWith("[dreams-scorer-remote][YOUR_CUSTOMER_ID] key: 3 remote event(s), "
            + "last key: 볼륨 올리기 · own line => tap x1 -> +1\napp 1.99.10"));
        assertTrue(text, text.contains("\nevents:\n"));
        assertTrue(text, text.contains(" act 볼륨 올리기(24) up held=120ms repeats=0\n"));
        assertTrue(text, text.contains("\nservice trace:\n"));
        assertEquals(1, Loopback.to("POST /reports").size());
    }

    @Test public void anOversizedReportKeepsItsHeadAndTail() throws Exception {
        Diag.post("big", "a".repeat(15000) + "b".repeat(10000));
        // Entry 0 is the start report. Of the 25000 characters, the first and last 10000 survive
        // around a "\n...\n" marker.
        String text = new JSONObject(Loopback.to("POST /reports").get(1).split(" ", 4)[3]).getString("text");
        assertEquals("a".repeat(10000) + "\n...\n" + "b".repeat(10000), text);
    }
}
