/*
 * Turns raw key events into presses on a main key and into single cancel and cup actions, all sent
 * to the Sink. load fills the code lists, and classify gives each code a role. key routes main
 * presses through Gesture and handles cancel/cup presses itself: it drops auto-repeat and presses
 * under 100 ms apart, and when no mapping is loaded it holds them for COMPANION_MS so they can be
 * dropped if they arrive with a main press. A periodic tick, scheduled from nextDeadline, sends
 * held presses once they fall due and clears a stale held state.
 */
package us.sysanor.dreamsscorer;

import java.util.ArrayList;
import java.util.List;

/**
 * 키 매핑과 키 이벤트 분류.
 * <p>
 * 메인 키는 Gesture로 넘기고, 취소/컵인 키는 바로 Sink로 보낸다.
 * 안드로이드 의존이 없다. 모든 출력은 Sink로 간다.
 */
public class Keys {
    /** Key codes of the volume keys, and the roles returned by {@link #classify}. */
    public static final int VOLUME_UP = 24, VOLUME_DOWN = 25, CUP = 2, DOWN = -1, UP = 1, IGNORE = 0;
    /** How long a cancel/cup key waits to see whether it came with a main press. */
    public static final long COMPANION_MS = 120;
    /** Events on a held key closer than this count as auto-repeat. */
    public static final long MINUS_REPEAT_MS = 650;

    /**
     * Key codes parsed by load; mapped() only checks that down is non-empty.
     */
    int[] up = {}, down = {}, ign = {};

    // 취소/컵인 키 상태.
    long lastMinus = -100000, lastMinusEvt = -100000;
    boolean minusHeld = false;
    int lastVolCode = VOLUME_UP;
    boolean volHeld = false;
    long lastVolEvt = -100000;

    // 메인 키 누름과 함께 오는 두 번째 코드를 걸러내기 위한 상태.
    public boolean mainSeen = false;
    long lastMainDown = -100000;
    /**
     * Role of a cancel/cup press held back until pendAt; 0 means nothing is pending, which cannot
     * clash with DOWN (-1) or CUP (2).
     */
    int pendRole = 0;
    long pendAt = 0;

    final Sink sink;
    /** 최근 상태 한 줄 요약. */
    public volatile String last = "";
    public final Gesture g;

    public interface Sink extends Gesture.Sink {}

    public Keys(Sink sink) { this.sink = sink; this.g = new Gesture(sink); }

    /** 형식: "up=...;down=...;ign=..." (각 값은 쉼표로 구분한 키 코드). */
    public void load(String spec) {
        // All three lists are reset first, so any list missing from spec stays empty; unknown
        // names and parts without '=' are skipped, and a repeated name keeps its last value.
        up = down = ign = new int[0];
        if (spec == null) return;
        for (String part : spec.split(";")) {
            int eq = part.indexOf('=');
            if (eq < 0) continue;
            int[] vals = parse(part.substring(eq + 1));
            switch (part.substring(0, eq).trim()) {
                case "up":   up = vals;   break;
                case "down": down = vals; break;
                case "ign":  ign = vals;  break;
            }
        }
    }

    public boolean mapped() { return down.length > 0; }

    /** 키 코드의 역할: UP, DOWN, CUP 또는 IGNORE. */
    public int classify(int code) {
        if (!mapped())
            // Without a mapping, volume up is the main key; once it has been seen, volume down cancels and others are cup.
            return code == VOLUME_UP || !mainSeen ? UP : (code == VOLUME_DOWN ? DOWN : CUP);
        if (has(ign, code)) return IGNORE;
        if (has(down, code)) return DOWN;
        // Codes in neither ign nor down are treated as main keys, so the up list is not consulted
        // here.
        return UP;
    }

    public String lastGesture() { return g.lastGesture; }

    public void key(int code, boolean down, boolean rep, long now) {
        key(code, down, rep, now, true);
    }

    /** @param strokeAllowed passed on to {@link Gesture#repeat}; {@link #volume} passes false. */
    public void key(int code, boolean down, boolean rep, long now, boolean strokeAllowed) {
        int role = classify(code);
        if (role == IGNORE) return;

        if (role == DOWN || role == CUP) {
            if (!down) { minusHeld = false; lastMinusEvt = now; return; }
            // Events on a held key no more than 650 ms apart are taken as repeats; each one
            // refreshes lastMinusEvt, so a steady stream of repeats never ends the hold.
            if (rep || (minusHeld && now - lastMinusEvt <= MINUS_REPEAT_MS)) {
                lastMinusEvt = now; return;   // OS auto-repeat of a held key.
            }
            // A real down. A second one within 100 ms is dropped.
            minusHeld = true; lastMinusEvt = now;
            // The -100000 start values keep the very first press from being dropped or taken as a
            // companion.
            if (now - lastMinus < Gesture.DEBOUNCE_MS) return;
            lastMinus = now;
            if (!mapped()) {
                // A main press within the last 120 ms means this code came with it.
                if (now - lastMainDown <= COMPANION_MS) {
                    g.lastGesture = "key " + code + " with the main press, ignored";
                    return;
                }
                // For example, a press at 1000 sets pendAt to 1120; a main down by then cancels
                // it, and otherwise tick at or after 1120 fires it.
                pendRole = role; pendAt = now + COMPANION_MS; return;   // wait for a possible main press
            }
            fire(role, now); return;
        }

        if (down && !rep) {
            if (code == VOLUME_UP) mainSeen = true;
            lastMainDown = now;
            // Main down at 1050 with pendAt 1120: the held cancel/cup press is dropped.
            if (pendRole != 0 && now <= pendAt) {
                pendRole = 0;
                g.lastGesture = "second code with the main press, ignored";
            }
        }
        // Fresh downs, repeats and releases of the main key all go to Gesture, which builds the
        // gesture.
        if (down) { if (rep) g.repeat(now, strokeAllowed); else g.down(now); }
        else g.up(now);
    }

    void fire(int role, long now) {
        // Pending main-key presses are flushed first, so they are handled before this cancel or
        // cup.
        g.flushBurst(now);
        if (role == DOWN) { g.lastGesture = "취소 key -> 취소"; sink.minus(); }
        else g.cup("컵인 key");
    }

    /**
     * 볼륨 키 입력. dir &gt; 0 은 올리기, dir &lt; 0 은 내리기, 0 은 뗌.
     * 같은 키가 계속 눌려 있으면 반복으로 본다.
     *
     * @return 반복 이벤트이면 true
     */
    public boolean volume(int dir, long now) {
        if (dir == 0) {
            volHeld = false; lastVolEvt = now;
            // The release carries no direction, so it is sent for whichever volume key was last
            // pressed.
            key(lastVolCode, false, false, now, false);   // release of the last volume key.
            return false;
        }
        int code = dir > 0 ? VOLUME_UP : VOLUME_DOWN;
        // Up at 0 and up again at 500 gives a repeat; down at 500 or up at 700 after a release
        // does not.
        boolean rep = volHeld && code == lastVolCode && (now - lastVolEvt) <= MINUS_REPEAT_MS;
        lastVolCode = code; volHeld = true; lastVolEvt = now;
        key(code, true, rep, now, false);
        return rep;
    }

    /** 시간 경과 처리: 오래된 눌림 상태를 풀고, 대기 중인 키를 내보낸다. */
    public void tick(long now) {
        // A held state with no event for 3 seconds is cleared, so a lost release cannot block
        // later presses.
        if (minusHeld && now - lastMinusEvt >= Gesture.HOLD_GAP_MS) minusHeld = false;
        // pendRole is cleared before fire so the press is sent only once.
        if (pendRole != 0 && now >= pendAt) { int r = pendRole; pendRole = 0; fire(r, now); }
        g.tick(now);
    }

    /** 다음에 tick이 필요한 시각. 없으면 음수. */
    public long nextDeadline() {
        // Takes the earliest of Gesture's deadline, the stale-hold timeout and pendAt, with a
        // negative value meaning none.
        long best = g.nextDeadline();
        long d;
        if (minusHeld) {
            d = lastMinusEvt + Gesture.HOLD_GAP_MS;
            if (best < 0 || d < best) best = d;
        }
        if (pendRole != 0 && (best < 0 || pendAt < best)) best = pendAt;
        return best;
    }

    /**
     * 두 키 코드 집합으로 매핑 문자열을 만든다. first에만 있는 코드는 up, second에만 있는 코드는 down,
     * 둘 다에 있는 코드는 ign이 된다. up이나 down이 비면 null.
     */
    public static String learn(int[] first, int[] second) {
        List<Integer> up = new ArrayList<>(), down = new ArrayList<>(), ign = new ArrayList<>();
        // first {79,85} and second {85,87} give "up=79;down=87;ign=85"; add keeps each code once.
        for (int code : first) if (!has(second, code)) add(up, code); else add(ign, code);
        for (int code : second) if (!has(first, code)) add(down, code);
        if (down.isEmpty() || up.isEmpty()) return null;
        return "up=" + join(up) + ";down=" + join(down) + ";ign=" + join(ign);
    }

    static void add(List<Integer> l, int c) { if (!l.contains(c)) l.add(c); }
    static boolean has(int[] a, int c) { for (int x : a) if (x == c) return true; return false; }
    static String join(List<Integer> l) { StringBuilder b = new StringBuilder(); for (int x : l) { if (b.length() > 0) b.append(','); b.append(x); } return b.toString(); }
    static int[] parse(String s) {
        List<Integer> l = new ArrayList<>();
        for (String tok : s.split(",")) {
            tok = tok.trim();
            if (tok.isEmpty()) continue;
            // Tokens that are not integers are skipped, so "24, x,25" gives [24,25].
            try { l.add(Integer.parseInt(tok)); } catch (NumberFormatException ignored) { }
        }
        int[] a = new int[l.size()];
        for (int i = 0; i < a.length; i++) a[i] = l.get(i);
        return a;
    }

    /** 키 코드의 표시 이름. */
    public static String name(int k) {
        switch (k) {
            case 79:  return "헤드셋 버튼";
            case 85:  return "재생/일시정지";
            case 126: return "재생";
            case 127: return "일시정지";
            case 87:  return "다음 곡";
            case 88:  return "이전 곡";
            case VOLUME_UP: return "볼륨 올리기";
            case VOLUME_DOWN: return "볼륨 내리기";
            case 27:  return "카메라";
            case 160: return "엔터 (숫자패드)";
            case 66:  return "엔터";
            case 62:  return "스페이스";
            // Codes without a name are shown by number.
            default:  return "키 " + k;
        }
    }
}
