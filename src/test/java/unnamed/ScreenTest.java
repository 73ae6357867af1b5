/*
 * Tests the key queue and masks that Screen turns raw key codes into. A small Screen subclass maps
 * three codes onto two masks and records each press. Screen's step polls the queue, calls onPress
 * and sets the active masks for that frame. GameContext is checked for how far one frame moves
 * game time after a stall.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The key ring and masks that every screen's input rests on. */
public class ScreenTest {
    private static final class Engine extends Screen {
        final List<Integer> presses = new ArrayList<>();

        Engine() {
            // No cap on events per poll, so one step handles every queued key.
            maxEventsPerPoll = Integer.MAX_VALUE;
            // Codes 50 and 1 share mask 1; code 52 has mask 4.
            setKeyMap(new int[] {50, 1, 52}, new long[] {1L, 1L, 4L});
        }

        public void onPress(int keyCode) {
            presses.add(keyCode);
        }

        public void paint(Painter canvas) {
        }
    }

    @Test
    public void tapInOneFrameStillShowsAndCodesShareMasks() {
        Engine engine = new Engine();
        engine.press(-1);
        engine.release(-1);
        // A press and release before one step still show mask 1 for that frame, and onPress sees
        // code 1 for the raw -1.
        engine.step(0);
        assertTrue(engine.isActive(1L));
        assertFalse(engine.isActive(4L));
        assertEquals(1, (int) engine.presses.get(0));
        // The following frame clears the mask.
        engine.step(0);
        assertFalse(engine.isActive(1L));
        engine.press(50);
        engine.step(0);
        assertTrue(engine.isActive(1L));
    }

    @Test
    public void resetDropsQueuedKeysAndSuspendIgnoresPresses() {
        Engine engine = new Engine();
        engine.press(52);
        // markReset drops the queued 52, so neither its mask nor onPress ever sees it.
        engine.markReset();
        engine.step(0);
        engine.step(0);
        assertFalse(engine.isActive(4L));
        assertTrue(engine.presses.isEmpty());
        Screen.suspended = true;
        try {
            // While suspended, step returns 100.
            assertEquals(100, engine.step(0));
        } finally {
            Screen.suspended = false;
        }
    }

    @Test
    public void frameAfterAStallMovesGameTimeOnByTheCap() {
        GameContext engine = new GameContext();
        engine.step(1000);
        engine.step(1500);
        // The 500 ms gap moves the frame time only to 1200.
        assertEquals(1200, GameContext.getFrameTime());
    }
}
