/*
 * Turns caller-timestamped key edges into scoring commands. down(), repeat() and up() drive a
 * single hold; each finished short press adds to a tap burst in shortPress(), and tick() closes
 * holds and bursts whose deadlines have passed, reaching the Sink through resolve() or cup().
 * Nothing fires by itself, so the driver must call tick() at nextDeadline() for a lone tap or a
 * silent hold to resolve.
 */
package us.sysanor.dreamsscorer;

/** The remote gesture machine, kept pure so it can be tested off-device:
 * the caller feeds timestamped key edges and gets commands back through a Sink.
 * All timing comes from the caller — no clock reads — so every scenario is a
 * deterministic transcript.
 *
 * Holds are segmented by the auto-repeat lane: a repeat within REPEAT_MAX_MS of
 * the previous one continues the hold; the first repeat may come up to
 * FIRST_REPEAT_MS after the down. A hold reaching LONG_MS is one long action.
 * Taps close after HOLD_GAP_MS without events; tap*1 = +1, tap*2 = undo,
 * tap*3 or a long hold = cup. */
public class Gesture {
    public static final long BURST_MS = 600;
    public static final long LONG_MS = 900;
    public static final long HOLD_GAP_MS = 3000;   // no-event gap that closes a hold
    public static final long DEBOUNCE_MS = 100;
    public static final long REPEAT_MAX_MS = 250;  // gap between later repeats
    public static final long FIRST_REPEAT_MS = 650; // gap allowed before the first repeat

    public interface Sink {
        void strokes(int n);      // +1 / +2 / +n
        void minus();             // tap*2
        void holeOut();           // tap*3 or long hold
        /**
         * With these defaults every cup is a plain holeOut unless the sink reports no strokes.
         */
        default boolean hasStrokes() { return true; }
        default void cupAtZero() { holeOut(); }
    }

    final Sink sink;
    public Gesture(Sink sink) { this.sink = sink; }

    boolean holding = false, longFired = false, ignoreHold = false;
    /**
     * lastPress and swallowUntil start far in the past, so a first press at time 0 is neither
     * debounced nor swallowed.
     */
    long downAt = 0, lastEvt = 0, lastPress = -100000;
    int burst = 0; long burstEnd = 0, swallowUntil = -100000;

    /** last classified gesture, for the test transcript */
    public volatile String lastGesture = "";

    public void down(long now) {
        tick(now);
        // While holding, a down within 250 ms of the last event counts as an auto-repeat; for
        // example, lastEvt 1000 and now 1200.
        if (holding && now - lastEvt <= REPEAT_MAX_MS) { repeat(now); return; } // auto-repeat of a held key
        // A later down while still holding ends the old hold as a short press, dated at its last
        // event, before the new hold starts.
        if (holding) { holding = false; if (!longFired) closeHold(lastEvt); } // seamless re-press
        // debounce: a second down within DEBOUNCE_MS of the last
        // one is a dup switch contact inside one press — ignore it.
        if (now - lastPress < DEBOUNCE_MS) return;
        holding = true; longFired = false; ignoreHold = false; downAt = now; lastEvt = now; lastPress = now;
    }

    /** an auto-repeat DOWN from the key device. */
    public void repeat(long now) { repeat(now, true); }

    /** @param strokeAllowed when false, a hold reaching LONG_MS first resolves any
     * pending burst, and is ignored as a phone key if there are no strokes yet. */
    public void repeat(long now, boolean strokeAllowed) {
        if (!holding) return;
        // No event since the down means this is the first repeat, which gets the longer
        // FIRST_REPEAT_MS allowance.
        boolean firstRepeat = lastEvt == downAt;
        long gap = now - lastEvt;
        // For example, a down at 0 and a first repeat at 700 exceed 650, so down(700) closes the
        // old hold as a tap and starts a new hold at 700.
        if (gap > (firstRepeat ? FIRST_REPEAT_MS : REPEAT_MAX_MS)) { // a longer pause starts a second hold
            down(now);
            return;
        }
        lastEvt = now;
        // Only the first repeat at or past 900 ms after the down goes on; later repeats return
        // because longFired is set.
        if (longFired || ignoreHold || now - downAt < LONG_MS) return;
        if (!strokeAllowed) {
            if (burst > 0) { int n = burst; burst = 0; resolve(n); }
            if (!sink.hasStrokes()) {
                ignoreHold = true;
                lastGesture = "held key with auto-repeat at 0 strokes (phone key?), ignored";
                return;
            }
        }
        fireLong();               // one long action, not one per repeat
    }

    public void up(long now) {
        if (!holding) return;
        holding = false; lastEvt = now;
        if (longFired) return;
        if (ignoreHold) { closeHold(now); return; }
        // A release before LONG_MS is a tap. A release at or after it with no long action fired
        // yet still counts as a long hold.
        boolean beforeLong = now - downAt < LONG_MS;
        if (!beforeLong) { fireLong(); return; }
        shortPress(now);
    }

    void closeHold(long at) {
        if (ignoreHold) { ignoreHold = false; return; }
        shortPress(at);
    }

    /** close any deadline that has passed. deterministic with what was appended */
    public void tick(long now) {
        // A hold silent for HOLD_GAP_MS closes as a short press dated at its last event, not at
        // now.
        if (holding && !longFired && now - lastEvt >= HOLD_GAP_MS) { holding = false; closeHold(lastEvt); }
        if (holding && longFired && now - lastEvt >= HOLD_GAP_MS) holding = false;
        // For example, a tap at 1000 sets burstEnd to 1600, and tick(1600) resolves the burst of
        // one into strokes(1).
        if (burst > 0 && now >= burstEnd) { int n = burst; burst = 0; resolve(n); }
    }

    /** driver hint: nearest pending deadline, or -1 */
    public long nextDeadline() {
        long d = -1;
        if (holding) d = lastEvt + HOLD_GAP_MS;
        // When both deadlines are pending, the earlier of the hold gap and the burst end is
        // returned.
        if (burst > 0) d = d < 0 ? burstEnd : Math.min(d, burstEnd);
        return d;
    }

    void shortPress(long now) {
        if (now < swallowUntil) {
            // a press right after a tap*3 cup belongs to the same run:
            // swallow it and extend the window by one burst length.
            swallowUntil = now + BURST_MS;
            lastGesture = "swallowed (same run as the 컵인)";
            return;
        }
        burst++; burstEnd = now + BURST_MS;
        // stamp swallowUntil at the 3rd tap so late echoes of the run
        // can't start a new burst
        if (burst >= 3) { burst = 0; swallowUntil = burstEnd; cup("tap x3"); }
    }

    void resolve(int n) {
        // Bursts of 3 never reach here because shortPress cups at the third tap.
        if (n == 1) { lastGesture = "tap x1 -> +1"; sink.strokes(1); }
        else if (n == 2) { lastGesture = "tap x2 -> 취소"; sink.minus(); }
    }

    /** force a pending burst to resolve now (hold start) */
    public void flushBurst(long now) {
        if (burst > 0) { int n = burst; burst = 0; resolve(n); }
    }

    /**
     * Any pending taps resolve before the cup, so their commands reach the sink first.
     */
    void fireLong() { longFired = true; flushBurst(downAt); cup("long"); }
    void cup(String kind) {
        if (!sink.hasStrokes()) { lastGesture = kind + " at 0 strokes -> no 컵인"; sink.cupAtZero(); return; }
        lastGesture = kind + " -> 컵인"; sink.holeOut();
    }

}
