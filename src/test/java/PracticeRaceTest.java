import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** Job 3: a practice race from the main menu runs to its finish and returns to the menu, saving nothing. */
public class PracticeRaceTest {
    @Test
    public void practiceRaceLoadsARandomStageFinishesAndReturnsToTheMenuWithoutSaving() throws Exception {
        GameHarness.start();
        assertEquals(0, GameScreen.menuCursor);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitState(8);
        int level = GameScreen.currentLevel;
        int team = GameScreen.carIds[0];
        assertTrue("stage " + level, level >= 0 && level <= 6);
        assertTrue("team " + team, team >= 0 && team <= 6);

        GameHarness.waitState(9);
        assertEquals(2, GameScreen.screenId);
        assertEquals(0, GameScreen.playerMode);
        assertTrue(GameScreen.quickRace);
        assertEquals(team, GameScreen.carIds[0]);
        // The race runs on /map{level+1}.bin: its track mode and segment count (the seven maps all
        // differ in length) are what the game loaded.
        DataInputStream map = new DataInputStream(PracticeRaceTest.class.getResourceAsStream("/map" + (level + 1) + ".bin"));
        map.readShort();
        int trackMode = map.readByte();
        map.readByte();
        map.readByte();
        int checkpoints = map.readByte();
        for (int i = 0; i < checkpoints; i++) {
            map.readShort();
        }
        int segments = map.readShort();
        map.close();
        assertEquals(trackMode, GameScreen.trackMode);
        assertEquals(segments, GameScreen.trackType.length);
        assertEquals(segments - 8, GameScreen.finishSegment);

        GameHarness.finishRace();
        assertEquals(1, GameScreen.endState);
        assertTrue(GameScreen.raceTimes[0] > 0);

        // Confirm on the finish panel: state 10 sends a practice race back through state 6 to the
        // main menu. A watcher records the states after 9 on the way.
        final List<Integer> states = new ArrayList<Integer>();
        Thread watcher = new Thread() {
            public void run() {
                int last = 9;
                long end = System.currentTimeMillis() + 20000;
                while (last != 7 && System.currentTimeMillis() < end) {
                    int state = GameScreen.gameState;
                    if (state != last) {
                        synchronized (states) {
                            states.add(state);
                        }
                        last = state;
                    }
                    try {
                        Thread.sleep(2);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        };
        watcher.start();
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitState(7);
        watcher.join(5000);
        synchronized (states) {
            assertEquals(Arrays.asList(10, 6, 7), states);
        }
        assertEquals(5, GameScreen.screenId);
        // A practice race commits no stage and writes no save record.
        assertEquals(0, GameScreen.levelCommitted);
        assertNull(GameHarness.savedRecord());
    }
}
