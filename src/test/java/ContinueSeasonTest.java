import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 8: Tour > 继续 continues the saved season at its stage with its team. */
public class ContinueSeasonTest {
    @Test
    public void continueResumesTheSavedStageWithTheSavedTeam() throws Exception {
        GameHarness.start();
        // Save a season the real way: stage 1 with team 2.
        GameHarness.menuRow(1);
        GameHarness.confirm();
        GameHarness.waitState(3);
        GameHarness.arrow(GameHarness.RIGHT);
        GameHarness.arrow(GameHarness.RIGHT);
        GameHarness.confirm();
        GameHarness.waitState(5);
        GameHarness.raceToFinish();
        assertEquals(1, GameScreen.levelCommitted);
        assertEquals(2, GameScreen.savedTeam);
        // Confirm leads to the stage 2 intro; back from there goes to the main menu.
        GameHarness.confirm();
        GameHarness.waitState(5);
        GameHarness.back();
        GameHarness.waitState(7);

        // Practice races pick a random stage and team; play until both differ from the saved
        // season, so that only 继续 can bring them back.
        for (int tries = 0; GameScreen.currentLevel == 1 || GameScreen.carIds[0] == 2; tries++) {
            assertTrue("practice races kept the season's stage or team", tries < 8);
            GameHarness.menuRow(0);
            GameHarness.raceToFinish();
            GameHarness.confirm();
            GameHarness.waitState(7);
        }

        // With a saved season, Tour opens the mode select; 继续 is its second row.
        GameHarness.menuRow(1);
        GameHarness.confirm();
        GameHarness.waitState(38);
        assertEquals(18, GameScreen.screenId);
        assertEquals(0, GameScreen.menuCursor);
        GameHarness.arrow(GameHarness.DOWN);
        assertEquals(1, GameScreen.menuCursor);
        GameHarness.confirm();
        GameHarness.waitState(5);
        assertEquals(9, GameScreen.screenId);
        assertEquals(2, GameScreen.playerMode);
        assertEquals(1, GameScreen.currentLevel);
        assertEquals(2, GameScreen.carIds[0]);
    }
}
