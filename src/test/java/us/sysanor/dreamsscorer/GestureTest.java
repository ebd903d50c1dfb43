/*
 * Drives Gesture directly with explicit millisecond timestamps, so no clock or looper is involved.
 * The Sink records each outcome as a token in log, and hasStrokes answers from the strokes flag.
 * Each test feeds presses, repeats and ticks, then compares the log.
 */
package us.sysanor.dreamsscorer;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GestureTest {
    /**
     * Holds the Sink's calls in order, as "+n", "undo", "cup" or "zero" tokens.
     */
    final StringBuilder log = new StringBuilder();
    boolean strokes = true;
    final Gesture g = new Gesture(new Gesture.Sink() {
        @Override public void strokes(int n) { log.append('+').append(n).append(' '); }
        @Override public void minus() { log.append("undo "); }
        @Override public void holeOut() { log.append("cup "); }
        @Override public boolean hasStrokes() { return strokes; }
        @Override public void cupAtZero() { log.append("zero "); }
    });

    /**
     * A tap is an 80 ms press.
     */
    void tap(long at) { g.down(at); g.up(at + 80); }

    /** Repeats every 50 ms from first until to, as a held key sends them. */
    void repeats(long first, long to, boolean strokeAllowed) { for (long t = first; t <= to; t += 50) g.repeat(t, strokeAllowed); }

    @Test public void tapsResolveByCountWhenTheBurstCloses() {
        tap(0);
        // The deadline is the up at 80 plus 600 ms. The tap stays pending until tick reaches 680.
        assertEquals(680, g.nextDeadline());
        g.tick(679);
        assertEquals("", log.toString());
        g.tick(680);
        // Two taps resolve as an undo when the tick closes the burst. Three taps give a cup on the
        // third up with no tick, leaving no deadline.
        tap(1000); tap(1200); g.tick(2000);
        tap(3000); tap(3200); tap(3400);
        assertEquals("+1 undo cup ", log.toString());
        assertEquals(-1, g.nextDeadline());
    }

    @Test public void aLongHoldCupsOnceAndFlushesTheTapsBeforeIt() {
        tap(0);
        // A hold starting 200 ms after a tap first flushes that tap as +1. Eleven repeats then
        // produce a single cup.
        g.down(200);
        repeats(700, 1200, true);
        g.up(1250);
        assertEquals("+1 cup ", log.toString());
        g.down(2000);
        // A 950 ms hold with no repeats still cups on release.
        g.up(2950);
        assertEquals("+1 cup cup ", log.toString());
    }

    @Test public void theFirstRepeatMayComeLaterThanTheRest() {
        // The first hold's repeats start at 600 ms and it cups. The holds with one late repeat,
        // and with two repeats 300 ms apart, each end as an undo by tick 7000.
        g.down(0);
        repeats(600, 1000, true);
        g.up(1050);
        g.down(3000);
        g.repeat(3700);
        g.up(3750);
        g.down(5000);
        g.repeat(5500);
        g.repeat(5800);
        g.up(5850);
        g.tick(7000);
        assertEquals("cup undo undo ", log.toString());
    }

    @Test public void contactBounceIsIgnoredAndEchoesOfATripleTapAreSwallowed() {
        // Two contacts 30 ms apart count as one tap.
        g.down(0); g.up(30); g.down(60); g.up(90);
        g.tick(1000);
        assertEquals("+1 ", log.toString());
        tap(2000); tap(2200); tap(2400);
        // Taps 500 and 1000 ms after a triple's last up add nothing. A tap 1600 ms after it counts
        // again.
        tap(2900); tap(3400);
        g.tick(5000);
        assertEquals("+1 cup ", log.toString());
        tap(5000);
        g.tick(6000);
        assertEquals("+1 cup +1 ", log.toString());
    }

    @Test public void aSilentHoldClosesAsATapAfterTheGap() {
        g.down(0);
        // A press with no up and no repeats closes as a tap 3000 ms after its down.
        assertEquals(3000, g.nextDeadline());
        g.tick(2999);
        assertEquals("", log.toString());
        g.tick(3000);
        assertEquals("+1 ", log.toString());
    }

    @Test public void withNoStrokesACupIsRefusedAndAPhoneKeyHoldIgnored() {
        strokes = false;
        // With no strokes, a triple calls cupAtZero instead of holeOut.
        tap(0); tap(200); tap(400);
        assertEquals("zero ", log.toString());
        g.down(2000);
        // Repeats marked as not allowing a stroke, as for a phone key, leave the hold with no
        // outcome at all.
        repeats(2500, 3000, false);
        g.up(3050);
        g.tick(5000);
        assertEquals("zero ", log.toString());
    }
}
