import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

/** Job 11: the season results after the last stage, and the season's end in the save. */
public class SeasonResultsTest {
    @Test
    public void theLastStageEndsTheSeasonWithItsResults() throws Exception {
        GameHarness.start();
        // Shortcut: a season saved after stage 20 with team 4, as loadState restores it at
        // start-up. Riding the 20 stages before it would take far too long.
        GameScreen.levelCommitted = 20;
        GameScreen.savedTeam = 4;

        GameHarness.menuRow(1);
        GameHarness.confirm();
        GameHarness.waitState(38);
        GameHarness.arrow(GameHarness.DOWN);
        GameHarness.confirm();
        GameHarness.waitState(5);
        assertEquals(20, GameScreen.currentLevel);
        GameHarness.raceToFinish();
        assertEquals(21, GameScreen.currentLevel);

        GameHarness.confirm();
        GameHarness.waitState(16);
        assertEquals(10, GameScreen.screenId);
        assertEquals("finish.mid", 7, GameScreen.soundPlayer.currentTrack);
        // Only times were won this season (stage 21 gives no points): the time leader is the car
        // with the lowest total, the points and mountain categories have no leader.
        int[] times = new int[7];
        System.arraycopy(GameScreen.timeTotals, 0, times, 0, 7);
        int leader = 0;
        int place = 0;
        for (int car = 0; car < 7; car++) {
            assertTrue("time of car " + car, times[car] > 0);
            if (times[car] < times[leader]) {
                leader = car;
            }
            if (times[car] < times[0]) {
                place++;
            }
        }
        assertArrayEquals(new int[]{leader, -1, -1}, GameScreen.categoryLeaders);
        assertEquals("player's season place", place, GameScreen.carRank[0]);

        // Confirm ends the season: the save keeps the totals but no stage to resume.
        GameHarness.confirm();
        GameHarness.waitState(7);
        assertEquals(0, GameScreen.levelCommitted);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(GameHarness.savedRecord()));
        in.readInt(); // difficulty
        in.readInt(); // sound off flag
        assertEquals("saved stage", 0, in.readInt());
        in.readInt(); // team
        assertEquals("saved season time", times[0], in.readInt());
        GameHarness.menuRow(1);
        GameHarness.confirm();
        GameHarness.waitState(3);
        assertEquals(8, GameScreen.screenId);
    }
}
