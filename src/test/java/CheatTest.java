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
        GameHarness.typeInPause(GameHarness.POUND, GameHarness.NUM5, GameHarness.NUM4, GameHarness.STAR);
        GameHarness.typeInPause(GameHarness.POUND, GameHarness.NUM5, GameHarness.POUND, GameHarness.NUM6, GameHarness.STAR);
        assertFalse(screen.konamiDone);
        assertTrue("rider moved to " + front(), front() < target - 1000);
        assertEquals(0, GameScreen.endState);

        // The whole sequence: the first pass of the running race puts the front rider there.
        GameHarness.typeInPause(GameHarness.POUND, GameHarness.NUM5, GameHarness.NUM6, GameHarness.STAR);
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

    private static int front() {
        return GameScreen.carX[0][GameScreen.carLane[0][0]];
    }
}
