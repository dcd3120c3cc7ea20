import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

/** Job 7: the options screen toggles the sound, and sound off is saved and kept after a restart. */
public class OptionsTest {
    @Test
    public void soundOffIsSavedOnLeavingTheOptionsAndLoadedAtStartUp() throws Exception {
        GameHarness.start();
        assertNull("fresh store", GameHarness.savedRecord());
        for (int row = 1; row <= 4; row++) {
            final int next = row;
            GameHarness.pressUntil(GameHarness.DOWN, () -> GameScreen.menuCursor == next, "menu row " + row);
        }
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitState(30);
        GameHarness.waitState(31);
        assertEquals(6, GameScreen.screenId);
        assertEquals(0, GameScreen.musicOff);

        GameHarness.pressUntil(GameHarness.RIGHT, () -> GameScreen.musicOff == 1, "RIGHT turns sound off");
        GameHarness.assertSilent();
        GameHarness.pressUntil(GameHarness.LEFT, () -> GameScreen.musicOff == 0, "LEFT turns sound on");
        GameHarness.waitFor("title music plays", () -> GameScreen.soundPlayer.playStatus[9][0] == 1);
        GameHarness.pressUntil(GameHarness.FIRE, () -> GameScreen.musicOff == 1, "confirm turns sound off");
        GameHarness.assertSilent();
        assertNull("toggling alone saves nothing", GameHarness.savedRecord());

        GameHarness.press(GameHarness.LEFT_SOFT);
        GameHarness.waitState(7);
        assertEquals(5, GameScreen.screenId);
        // State 6 saved the setting: the record's second int is the sound flag.
        byte[] record = GameHarness.savedRecord();
        assertNotNull("saved on leaving the options", record);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
        in.readInt();
        assertEquals(1, in.readInt());
        // And the menu's title music, which start-up plays the same way, stays silent.
        GameHarness.assertSilent();

        // A restart loads the class afresh, with musicOff 0 (= on); start-up (runGame) then
        // calls loadState before anything plays. Do the same here.
        GameScreen.musicOff = 0;
        GameScreen.loadState();
        assertEquals(1, GameScreen.musicOff);
    }
}
