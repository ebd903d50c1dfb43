/*
 * Robolectric tests of RemoteService against the Loopback server, with the service switched on
 * through Host before each test. Tests arm holes from single-quoted JSON contexts (OWN and GROUP
 * shared with JobsTest, THREE here), simulate taps and elapsed time, and queue Loopback replies.
 * They check the count, the hole index, the pending outbox, the recorded HTTP requests and the
 * last spoken message.
 */
package us.sysanor.dreamsscorer;

import static org.junit.Assert.*;

import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RemoteServiceTest {
    /**
     * LIVE ends in a slash because Loopback sends every path under it to one reply queue, whatever
     * the match id.
     */
    static final String OWN = JobsTest.OWN, GROUP = JobsTest.GROUP, LIVE = "/api/scorer/live/", OP = "/api/scorer/op";
    /**
     * A three-hole lineup in round 1, so the hole index has somewhere to advance.
     */
    static final String THREE = "{'matchId':'m1','lineupId':'L1','group':1,'holes':[{'r':1,'h':1},{'r':1,'h':2},{'r':1,'h':3}]}";
    Host h;

    @Before public void open() throws Exception {
        Loopback.reset();
        h = new Host();
        h.open();
        h.on();
    }

    RemoteService s() { return h.s(); }
    /**
     * Size of the outbox of ops not yet accepted by the server.
     */
    int pending() { return s().pendingArr().length(); }

    @Test public void armingPicksTheHoleAndKeepsCountsOnlyInTheSameContext() throws Exception {
        // Hole 9 is not chosen, so the index stays at 0.
        h.arm(OWN + ",'at':{'r':1,'h':9}}");
        assertEquals(0, s().idx);
        h.taps(1);
        h.arm(OWN + "}");
        assertEquals(1, s().count);
        h.arm(OWN + ",'at':{'r':1,'h':2},'keep':true}");
        // With keep set, the new 'at' is ignored and the earlier count survives; without keep
        // (next arm), moving to hole 2 resets the count.
        assertEquals(0, s().idx);
        assertEquals(1, s().count);
        h.arm(OWN + ",'at':{'r':1,'h':2}}");
        assertEquals(1, s().idx);
        assertEquals(0, s().count);
        h.arm(OWN + ",'count':25}");
        // Counts are clamped to the range 0 to 20: 25 becomes 20 and -3 becomes 0.
        assertEquals(20, s().count);
        h.arm(OWN + ",'count':-3}");
        assertEquals(0, s().count);
    }

    @Test public void aParkedHoleIsPickedUpOnceWithin5HoursOnTheSameHole() throws Exception {
        h.arm(GROUP + "}");
        h.taps(1);
        h.taps(3);
        h.taps(1);
        h.taps(1);
        s().disarm("test", true);
        // The parked state wins over the requested 'sel', so B stays selected and the taps before
        // parking come back.
        h.arm(GROUP + ",'sel':'C'}");
        assertEquals("{\"A\":1,\"B\":2,\"C\":0}", s().state().getJSONObject("counts").toString());
        assertEquals("{\"A\":true,\"B\":false,\"C\":false}", s().state().getJSONObject("cups").toString());
        assertEquals("B", s().state().getString("sel"));
        s().disarm("test", true);
        h.arm(GROUP + ",'at':{'r':1,'h':2}}");
        // A plain disarm after re-arming the parked hole leaves nothing to pick up, so the next
        // arm starts with 0 at index 1.
        s().disarm();
        h.arm(GROUP + "}");
        assertEquals(0, s().gc[1]);
        h.arm(OWN + "}");
        h.taps(1);
        s().disarm("test", true);
        // Past the arm lifetime by 1 s, the parked count of 1 is not restored.
        h.pass(RemoteService.ARM_TTL_MS + 1000);
        h.arm(OWN + "}");
        assertEquals(0, s().count);
    }

    @Test public void theOutboxKeepsAnOpOnFailureAndRetriesItEvery20Seconds() throws Exception {
        Loopback.reply(OP, 503, "{}");
        // Queued in order: a 503, then two closed connections (the dropped attempt and the
        // client's own retry).
        Loopback.drop(OP);
        h.arm(OWN + "}");
        h.taps(1);
        h.taps(3);
        assertEquals(1, pending());
        h.pass(18_000);
        // At 18 s only the first attempt has gone out; the op is still pending at 19 s.
        assertEquals(1, Loopback.to("POST " + OP).size());
        h.pass(1_000);
        assertEquals(1, pending());
        h.pass(20_000);
        assertEquals(0, pending());
        // Four POSTs: the 503, the dropped attempt and its automatic retry, then the default 200.
        assertEquals(4, Loopback.to("POST " + OP).size());
    }

    @Test public void refusedOpsAreSpokenAndSomeCodesDisarm() throws Exception {
        Loopback.reply(OP, 401, "{}");
        Loopback.reply(OP, 200, "{}");
        Loopback.reply(OP, 400, "{\"code\":\"BAD_HOLE\",\"message\":\"없는 홀입니다\"}");
        Loopback.reply(OP, 409, "{\"code\":\"REMOTE_CLOSED\",\"message\":\"종료\"}");
        // Replies are used in order: 401 for the first op, 200 for its resend, 400 for the next
        // op, 409 for the one after.
        h.arm(THREE);
        h.taps(1);
        h.taps(3);
        assertEquals("로그인이 풀렸습니다. 휴대폰에서 다시 로그인해 주세요", s().lastSaid);
        // After a 401 the op stays in the outbox and the login message is spoken.
        assertEquals(1, pending());
        h.taps(1);
        h.taps(3);
        assertEquals("저장 안 됨. 없는 홀입니다", s().lastSaid);
        assertEquals(0, pending());
        // The next taps first resend the kept op unchanged (identical recorded requests); the new
        // op then gets the 400, which is spoken and dropped while the hole stays armed.
        assertEquals(Loopback.to("POST " + OP).get(0), Loopback.to("POST " + OP).get(1));
        assertTrue(s().armed());
        h.taps(1);
        h.taps(3);
        // REMOTE_CLOSED (409) both disarms and is spoken.
        assertFalse(s().armed());
        assertEquals("저장 안 됨. 종료", s().lastSaid);
    }

    @Test public void liveChecksDisarmOnlyOnAVerdict() throws Exception {
        Loopback.reply(LIVE, 500, "{}");
        Loopback.drop(LIVE);
        // A 500 and a closed connection are not verdicts and keep the hole armed; an open:true
        // reply with remaining 0 disarms it.
        Loopback.reply(LIVE, 200, "{\"open\":true,\"remaining\":0}");
        Loopback.reply(LIVE, 403, "{}");
        h.arm(OWN + "}");
        assertTrue(s().armed());
        h.pass(RemoteService.VALIDATE_MS);
        assertTrue(s().armed());
        h.pass(RemoteService.VALIDATE_MS);
        assertFalse(s().armed());
        h.arm(OWN + "}");
        assertFalse(s().armed());
        // Five GETs: the 500, the dropped one and its retry, the 200, and the 403 that refuses the
        // new arm.
        assertEquals(5, Loopback.to("GET " + LIVE + "m1?lineupId=L1").size());
    }

    @Test public void aCampaignWithNoPressFor5HoursExpires() throws Exception {
        h.arm(OWN + "}");
        h.pass(RemoteService.ARM_TTL_MS);
        // Reaching the lifetime alone does not disarm; the expiry shows up at the next live check.
        assertTrue(s().armed());
        h.pass(RemoteService.VALIDATE_MS);
        assertFalse(s().armed());
    }

    @Test public void aRestartedServiceRestoresItsGroupAndRechecksIt() throws Exception {
        h.arm(GROUP + ",'sel':'B'}");
        h.taps(1);
        h.taps(3);
        h.taps(1);
        h.svc.destroy();
        h.screen(false);
        // Requests counted before the screen turns back on, so the assert below sees exactly one
        // new recheck.
        int checks = Loopback.to("GET").size();
        h.screen(true);
        // The restarted service must reproduce the state the three group taps left, including the
        // selection moving on to C.
        assertEquals(1, s().gc[1]);
        assertTrue(s().gd[1]);
        assertEquals(1, s().gc[2]);
        assertEquals("C", s().state().getString("sel"));
        assertEquals(checks + 1, Loopback.to("GET").size());
    }

    @Test public void groupUndoAndCupStopAtZero() throws Exception {
        h.arm(GROUP + "}");
        h.taps(2);
        // With no strokes to undo or finish, undo and cup only speak guidance, and the first cup
        // flag stays false.
        assertEquals("가 취소할 타수가 없습니다", s().lastSaid);
        h.taps(3);
        assertEquals("가 타수가 없습니다. 한 번 누를 때마다 1타입니다", s().lastSaid);
        assertFalse(s().gd[0]);
    }

    @Test public void pressesCountThroughEveryLane() throws Exception {
        h.arm(THREE);
        h.screen(false);
        // The hardware volume key counts while the screen is off, and the media key then moves to
        // the second hole.
        h.press(KeyEvent.KEYCODE_VOLUME_UP, 100, true);
        h.pass(1000);
        assertEquals(1, s().count);
        h.press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 100, true);
        h.pass(1000);
        assertEquals(1, s().idx);
        AudioManager am = h.app.getSystemService(AudioManager.class);
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        h.app.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION")
            .putExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", AudioManager.STREAM_MUSIC)
            .putExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", 6)
            .putExtra("android.media.EXTRA_PREV_VOLUME_STREAM_VALUE", 5));
        // The volume-change broadcast counts as a press on the new hole, and the stream volume
        // stays at the 5 set before the broadcast.
        h.pass(1000);
        assertEquals(1, s().count);
        assertEquals(5, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        h.screen(true);
        // With the screen on, a press coming through the page bridge brings the count to 2.
        h.page("DreamsRemote.press 200");
        h.pass(1000);
        assertEquals(2, s().count);
    }

    @Test public void aPressWhileNotScoringGetsGuidance() throws Exception {
        h.taps(1);
        // With nothing armed, a tap sends the page a press-idle notice instead of counting.
        assertTrue(Host.js.get(Host.js.size() - 1).contains("\"type\":\"press-idle\""));
        h.screen(false);
        h.press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 100, true);
        h.pass(1000);
        // With the screen off, the media key gets spoken guidance in place of the page notice.
        assertEquals("채점 중이 아닙니다. 채점 앱에서 경기를 열고 채점을 시작해 주세요", s().lastSaid);
    }
}
