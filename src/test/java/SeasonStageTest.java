import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

/** Job 4: a season stage, from the main menu through team select and stage 1 to the next stage's intro. */
public class SeasonStageTest {
    @Test
    public void aNewSeasonRunsStageOneWithTheChosenTeamAndOffersStageTwo() throws Exception {
        GameHarness.start();
        // Tour with no saved season goes straight to team select.
        GameHarness.menuRow(1);
        GameHarness.confirm();
        GameHarness.waitState(3);
        assertEquals(8, GameScreen.screenId);
        assertEquals(0, GameScreen.menuCursor);

        // The team cursor wraps both ways over the 7 teams.
        GameHarness.arrow(GameHarness.LEFT);
        assertEquals(6, GameScreen.menuCursor);
        GameHarness.arrow(GameHarness.RIGHT);
        assertEquals(0, GameScreen.menuCursor);
        GameHarness.arrow(GameHarness.RIGHT);
        GameHarness.arrow(GameHarness.RIGHT);
        GameHarness.arrow(GameHarness.RIGHT);
        assertEquals(3, GameScreen.menuCursor);

        // Confirm starts a new season with team 3 at stage 1.
        GameHarness.confirm();
        GameHarness.waitState(5);
        assertEquals(9, GameScreen.screenId);
        assertEquals(1, GameScreen.playerMode);
        assertEquals(0, GameScreen.currentLevel);
        assertEquals(0, GameScreen.levelCommitted);
        assertEquals(3, GameScreen.carIds[0]);
        assertEquals(3, GameScreen.savedTeam);

        GameHarness.raceToFinish();

        // The finished stage is committed and saved.
        assertEquals(1, GameScreen.currentLevel);
        assertEquals(1, GameScreen.levelCommitted);
        assertTrue("player's season time " + GameScreen.timeTotals[0], GameScreen.timeTotals[0] > 0);
        byte[] record = GameHarness.savedRecord();
        assertNotNull(record);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
        in.readInt(); // difficulty
        in.readInt(); // sound off flag
        assertEquals("saved stage", 1, in.readInt());
        assertEquals("saved team", 3, in.readInt());
        assertEquals("saved season time", GameScreen.timeTotals[0], in.readInt());

        // Confirm on the finish panel offers the next stage.
        GameHarness.confirm();
        GameHarness.waitState(5);
        assertEquals(9, GameScreen.screenId);
        assertEquals(1, GameScreen.currentLevel);
        assertEquals(3, GameScreen.carIds[0]);

        // Loading the stage names each category's leader, a car at most once: the time leader
        // also leads on points, so points get none, and mountain points still get theirs.
        int timeLeader = 0;
        for (int car = 1; car < 7; car++) {
            if (GameScreen.timeTotals[car] < GameScreen.timeTotals[timeLeader]) {
                timeLeader = car;
            }
        }
        int climber = (timeLeader + 1) % 7;
        GameScreen.pointTotals[timeLeader] = 10;
        GameScreen.mountainTotals[climber] = 5;
        GameHarness.confirm();
        GameHarness.waitState(9);
        assertArrayEquals(new int[]{timeLeader, -1, climber}, GameScreen.categoryLeaders);
    }
}
