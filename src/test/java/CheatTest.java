import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 12: the key sequence # 5 6 * puts the lead rider one screen width before the finish line. */
public class CheatTest {
    @Test
    public void onlyTheWholeSequencePutsTheLeadRiderNearTheFinish() throws Exception {
        GameScreen screen = GameHarness.start();
        GameHarness.practiceRace();
        assertEquals(176, GameScreen.viewWidth);
        int target = GameScreen.finishSegment * 40 - GameScreen.viewWidth;

        // A wrong key, or a key of the sequence out of its place, breaks the sequence.
        typeInPause(GameHarness.POUND, GameHarness.NUM5, GameHarness.NUM4, GameHarness.STAR);
        typeInPause(GameHarness.POUND, GameHarness.NUM5, GameHarness.POUND, GameHarness.NUM6, GameHarness.STAR);
        assertFalse(screen.konamiDone);
        assertTrue("rider moved to " + front(), front() < target - 1000);
        assertEquals(0, GameScreen.endState);

        // The whole sequence: the first pass of the running race puts the front rider there.
        typeInPause(GameHarness.POUND, GameHarness.NUM5, GameHarness.NUM6, GameHarness.STAR);
        long end = System.currentTimeMillis() + 20000;
        while (screen.konamiDone) {
            assertTrue("the cheat was not taken", System.currentTimeMillis() < end);
            Thread.sleep(1);
        }
        int x = front();
        assertTrue("rider at " + x + ", target " + target, x >= target && x < target + GameScreen.viewWidth);
        end = System.currentTimeMillis() + 5000;
        while (GameScreen.endState == 0) {
            assertTrue("the race did not end", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
        assertEquals(1, GameScreen.endState);
    }

    /**
     * Types keys from the pause menu, where # does nothing and 5 continues the race (in the
     * running race # would pause and the 5 could start a relay). STAR continues a pause menu that
     * is still open afterwards; in the running race it does nothing.
     */
    private static void typeInPause(int... keys) throws Exception {
        GameHarness.press(GameHarness.LEFT_SOFT);
        GameHarness.waitState(13);
        GameHarness.presses(keys);
        long end = System.currentTimeMillis() + 20000;
        while (GameScreen.gameState != 9) {
            assertTrue("still paused", System.currentTimeMillis() < end);
            if (GameScreen.gameState == 13) {
                GameHarness.waitState(13);
                GameHarness.press(GameHarness.STAR);
            }
            Thread.sleep(10);
        }
        GameHarness.waitState(9);
    }

    private static int front() {
        return GameScreen.carX[0][GameScreen.carLane[0][0]];
    }
}
