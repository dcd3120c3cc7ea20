import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

/** Job 2: main-menu navigation (up/down over 7 rows with wrap, back does nothing) and exit on row 6. */
public class MainMenuTest {
    @Test
    public void upDownWrapOverSevenRowsBackStaysAndExitEndsTheMidlet() throws Exception {
        GameHarness.start();
        assertEquals(0, GameScreen.menuCursor);

        step(GameHarness.UP, 6);
        step(GameHarness.DOWN, 0);
        for (int row = 1; row <= 6; row++) {
            step(GameHarness.DOWN, row);
        }

        GameHarness.press(GameHarness.LEFT_SOFT);
        GameHarness.press(GameHarness.POUND);
        GameHarness.beats(4);
        assertEquals(7, GameScreen.gameState);
        assertEquals(5, GameScreen.screenId);
        assertEquals(6, GameScreen.menuCursor);

        // The title track is marked playing since the way into the menu.
        assertEquals(1, GameScreen.soundPlayer.playStatus[9][0]);

        // Exit.
        GameHarness.press(GameHarness.FIRE);
        long end = System.currentTimeMillis() + 20000;
        while (MIDletBridge.getMIDletContext(cycle.getInstance()) != null) {
            assertTrue("the MIDlet was not destroyed", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
        // notifyDestroyed: MicroEmulator dropped the MIDlet and its launcher took over.
        assertNull(MIDletBridge.getMIDletContext(cycle.getInstance()));
        assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Launcher);
        // The players were released: no track is marked playing.
        GameHarness.assertSilent();
    }

    /** Presses a key until the cursor is on the given row. */
    private static void step(int key, final int row) throws Exception {
        GameHarness.pressUntil(key, () -> GameScreen.menuCursor == row, "menu row " + row);
    }
}
