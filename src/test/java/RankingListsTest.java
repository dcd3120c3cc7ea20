import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Graphics;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 9: the three ranking lists (time, points, mountain) after one season stage. */
public class RankingListsTest {
    private static GameScreen screen;

    @BeforeClass
    public static void startGame() throws Exception {
        screen = GameHarness.start();
    }

    @Test
    public void afterATimeTrialOnlyTheTimeListHoldsTheSevenTeams() throws Exception {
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
            assertEquals("mountain points of car " + car, 0, GameScreen.mountainTotals[car]);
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

        // scrollLimit is the overflow of drawRecordList's lines below the page, so it grows by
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
        int overflow = GameScreen.scrollLimit;
        GameHarness.back();
        GameHarness.waitState(34);
        return overflow;
    }

    /** Times rank smallest first with empty (zero) times last, and a redraw keeps each id with its record. */
    @Test
    public void timeListsPutEmptyTimesLastAndKeepTheirIds() {
        GameScreen.savedTeam = 0;
        String[] team = GameScreen.teamNames;
        // Teams 2 and 5 have times; the others have none.
        List<String> lines = drawRecordList(new int[]{0, 0, 300, 0, 0, 200, 0, 0, 0, 0}, new int[3]);
        int first = 0;
        while (!lines.get(first).startsWith("1: ")) {
            first++;
        }
        assertEquals(Arrays.asList("1: " + team[5], "00:20:0", "2: " + team[2], "00:30:0"), lines.subList(first, first + 4));

        // The hall of fame holds two times, teams 6 and 3, and an empty first slot.
        int[] records = {0, 0, 0, 0, 0, 0, 0, 0, 400, 100};
        int[] ids = {1, 6, 3};
        List<String> best = Arrays.asList("1: " + team[3], "00:10:0", "2: " + team[6], "00:40:0");
        lines = drawRecordList(records, ids);
        assertEquals(best, lines.subList(lines.size() - 4, lines.size()));
        lines = drawRecordList(records, ids);
        assertEquals("redrawn", best, lines.subList(lines.size() - 4, lines.size()));
        assertArrayEquals(new int[]{1, 6, 3}, ids);
    }

    /** The non-empty lines drawRecordList draws in time mode, once each (without their shadow copies). */
    private static List<String> drawRecordList(int[] records, int[] ids) {
        final List<String> lines = new ArrayList<String>();
        screen.drawRecordList(new Graphics() {
            public void setColor(int rgb) {
            }

            public void setClip(int x, int y, int width, int height) {
            }

            public void drawString(String text, int x, int y, int anchor) {
                if (text.length() > 0 && (lines.isEmpty() || !lines.get(lines.size() - 1).equals(text))) {
                    lines.add(text);
                }
            }
        }, records, ids, 0);
        return lines;
    }
}
