/*
 * Unit tests for Keys that record each Sink callback into log as a text trace ("+n ", "undo ",
 * "cup "). Each test feeds key, volume and tick calls with explicit millisecond timestamps, then
 * compares the trace or the parsed map fields.
 */
package us.sysanor.dreamsscorer;

import static org.junit.Assert.*;

import org.junit.Test;

public class KeysTest {
    final StringBuilder log = new StringBuilder();
    final Keys k = new Keys(new Keys.Sink() {
        @Override public void strokes(int n) { log.append('+').append(n).append(' '); }
        @Override public void minus() { log.append("undo "); }
        @Override public void holeOut() { log.append("cup "); }
    });

    /**
     * A quick tap: down at the given time, up 50 ms later.
     */
    void press(int code, long at) { k.key(code, true, false, at); k.key(code, false, false, at + 50); }

    @Test public void loadsTheMapAndSkipsWhatItCannotRead() {
        // The later up=24 replaces up=79, the pieces it cannot read are skipped, and the empty
        // ign= leaves an empty array.
        k.load("up=79, x,85;down=87;junk;ign=;up=24");
        assertArrayEquals(new int[]{24}, k.up);
        assertArrayEquals(new int[]{87}, k.down);
        assertArrayEquals(new int[0], k.ign);
        assertTrue(k.mapped());
        k.load(null);
        assertFalse(k.mapped());
    }

    @Test public void classifiesWithAndWithoutAMap() {
        // Before mainSeen is set, 66 (Android's Enter code) classifies as UP; after it is set, the
        // same code gives CUP.
        assertEquals(Keys.UP, k.classify(66));
        k.mainSeen = true;
        assertEquals(Keys.UP, k.classify(24));
        assertEquals(Keys.DOWN, k.classify(25));
        assertEquals(Keys.CUP, k.classify(66));
        k.load("up=79;down=87;ign=85");
        assertEquals(Keys.IGNORE, k.classify(85));
        assertEquals(Keys.DOWN, k.classify(87));
        // 25 is in none of the mapped sets, and the test expects UP for it.
        assertEquals(Keys.UP, k.classify(25));
    }

    @Test public void aCompanionCodeOfTheMainPressIsDropped() {
        k.mainSeen = true;
        press(24, 0);
        // This 66 comes 60 ms after the 24 press and adds no entry, so the log holds one +1 per
        // burst.
        press(66, 60);
        k.tick(1000);
        k.key(25, true, false, 2000);
        // The deadline is 120 ms after the down at 2000; tick(4119) against tick(4120) below shows
        // the same 120 ms wait for a lone 25 press at 4000.
        assertEquals(2120, k.nextDeadline());
        press(24, 2050);
        k.tick(2700);
        assertEquals("+1 +1 ", log.toString());
        press(25, 4000);
        k.tick(4119);
        assertEquals("+1 +1 ", log.toString());
        k.tick(4120);
        assertEquals("+1 +1 undo ", log.toString());
    }

    @Test public void repeatsAndDoubleContactsOfACancelKeyCountOnce() {
        k.load("up=79;down=87");
        k.key(87, true, false, 0);
        k.key(87, true, true, 50);
        k.key(87, true, false, 600);
        k.key(87, false, false, 650);
        k.key(87, true, false, 700);
        k.key(87, false, false, 720);
        k.key(87, true, false, 760);
        // Five downs, one of them flagged as a repeat, end up as just two undo entries.
        assertEquals("undo undo ", log.toString());
    }

    @Test public void aVolumeReleaseEndsTheLastVolumeKey() {
        assertFalse(k.volume(1, 0));
        assertTrue(k.volume(1, 500));
        // After the 1s at 0 and 500 (only the second returns true), the release at 1000 ends in
        // cup. A single 1 released 80 ms later ends in +1.
        k.volume(0, 1000);
        k.tick(2000);
        assertEquals("cup ", log.toString());
        k.volume(1, 3000);
        k.volume(0, 3080);
        k.tick(4000);
        assertEquals("cup +1 ", log.toString());
    }

    @Test public void learnsAMapFromTwoCodeSets() {
        // 85 appears in both sets and goes to ign, and the repeated 79 is listed once; two
        // identical sets give null.
        assertEquals("up=79;down=87;ign=85", Keys.learn(new int[]{79, 85, 79}, new int[]{85, 87}));
        assertNull(Keys.learn(new int[]{24}, new int[]{24}));
    }
}
