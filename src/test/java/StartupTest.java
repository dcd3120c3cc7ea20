import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/** Job 1: start-up runs the splash screens, loads every resource and ends on the main menu. */
public class StartupTest {
    @Test
    public void startUpEndsOnTheMainMenuWithAllResourcesLoaded() throws Exception {
        GameScreen screen = GameHarness.start();
        assertEquals(7, GameScreen.gameState);
        assertEquals(5, GameScreen.screenId);
        assertEquals(0, GameScreen.menuCursor);
        assertEquals(GameScreen.buttonLabels[3], screen.leftCommand.getLabel());
        for (int i = 0; i < GameScreen.imageTable.length; i++) {
            assertNotNull(GameScreen.imageResourceNames[i], GameScreen.imageTable[i]);
        }
        for (int i = 0; i < GameScreen.byteTable.length; i++) {
            assertNotNull(GameScreen.dataResourceNames[i], GameScreen.byteTable[i]);
        }
        assertNotNull(GameScreen.paramBytes);
        assertNotNull(GameScreen.soundPlayer);
        // The title music plays once on the way into the menu.
        assertEquals(9, GameScreen.soundPlayer.currentTrack);
    }
}
