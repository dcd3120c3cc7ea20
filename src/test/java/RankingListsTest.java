import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 9: the three ranking lists (time, points, mountain) after one season stage. */
public class RankingListsTest {
    @Test
    public void afterATimeTrialOnlyTheTimeListHoldsTheSevenTeams() throws Exception {
        GameHarness.start();
        // One season stage: stage 1 is a time trial, it gives times but no points.
        GameHarness.menuRow(1);
        GameHarness.confirm();
        GameHarness.waitState(3);
        GameHarness.confirm();
        GameHarness.waitState(5);
        GameHarness.raceToFinish();
        for (int car = 0; car < 7; car++) {
            assertTrue("time of car " + car, GameScreen.timeTotals[car] > 0);
            assertEquals("points of car " + car, 0, GameScreen.pointTotals[car]);
            assertEquals("mountain points of car " + car, 0, GameScreen.winTotals[car]);
        }
        // Stage 2 intro, back to the main menu, then 排名.
        GameHarness.confirm();
        GameHarness.waitState(5);
        GameHarness.back();
        GameHarness.waitState(7);
        GameHarness.menuRow(3);
        GameHarness.confirm();
        GameHarness.waitState(34);
        assertEquals(12, GameScreen.screenId);

        // confirmTick is the overflow of drawRecordList's lines below the page, so it grows by
        // one line height per line: 7 teams (name and value each) are 14 lines more than the
        // header alone of an empty list.
        int timeList = openList(0, 61, 19);
        int pointsList = openList(1, 63, 20);
        int mountainList = openList(2, 65, 21);
        assertEquals("mountain list like the empty points list", pointsList, mountainList);
        assertEquals("time list lines beyond the empty list", 14 * GameScreen.fontHeight(), timeList - pointsList);
    }

    /** Opens a list from the rankings menu, reads its overflow and goes back to the menu. */
    private static int openList(int row, int state, int screenId) throws Exception {
        GameHarness.menuRow(row);
        GameHarness.confirm();
        GameHarness.waitState(state);
        assertEquals(screenId, GameScreen.screenId);
        int overflow = GameScreen.confirmTick;
        GameHarness.back();
        GameHarness.waitState(34);
        return overflow;
    }
}
