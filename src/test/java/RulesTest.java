import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Race rules: the top-3 records (insertRank), the stage points (nextStage), time format and collision rectangles. */
public class RulesTest {
    private static GameScreen screen;

    private int currentLevel, levelCommitted;
    private int[] carIds, raceTimes, checkPoints, timeTotals, pointTotals, mountainTotals;
    private int[][] splitTimes;

    @BeforeClass
    public static void startGame() throws Exception {
        screen = GameHarness.start();
    }

    /** The running game sits in the main menu; the fields changed here are put back after each test. */
    @Before
    public void keepFields() {
        currentLevel = GameScreen.currentLevel;
        levelCommitted = GameScreen.levelCommitted;
        carIds = GameScreen.carIds;
        raceTimes = GameScreen.raceTimes;
        checkPoints = GameScreen.checkPoints;
        splitTimes = GameScreen.splitTimes;
        timeTotals = GameScreen.timeTotals;
        pointTotals = GameScreen.pointTotals;
        mountainTotals = GameScreen.mountainTotals;
    }

    @After
    public void restoreFields() throws Exception {
        GameScreen.currentLevel = currentLevel;
        GameScreen.levelCommitted = levelCommitted;
        GameScreen.carIds = carIds;
        GameScreen.raceTimes = raceTimes;
        GameScreen.checkPoints = checkPoints;
        GameScreen.splitTimes = splitTimes;
        GameScreen.timeTotals = timeTotals;
        GameScreen.pointTotals = pointTotals;
        GameScreen.mountainTotals = mountainTotals;
        try {
            RecordStore.deleteRecordStore("TOURDEFRANCE");
        } catch (RecordStoreNotFoundException e) {
            // nothing saved
        }
    }

    /** scores[0..6] are the riders' values, scores[7..9] the records. */
    private static int[] scores(int rider0, int r7, int r8, int r9) {
        return new int[]{rider0, 0, 0, 0, 0, 0, 0, r7, r8, r9};
    }

    private static int[] records(int[] scores) {
        return new int[]{scores[7], scores[8], scores[9]};
    }

    @Test
    public void insertRankWithSmallestFirst() {
        GameScreen.carIds = new int[]{9, 0, 0, 0, 0, 0, 0};
        // Beats slot 1: the rest shifts down and the last record drops.
        int[] s = scores(7, 5, 8, 12);
        int[] ids = {1, 2, 3};
        screen.insertRank(0, s, ids, true);
        assertArrayEquals(new int[]{5, 7, 8}, records(s));
        assertArrayEquals(new int[]{1, 9, 2}, ids);
        // Beats all: first slot.
        s = scores(3, 5, 8, 12);
        ids = new int[]{1, 2, 3};
        screen.insertRank(0, s, ids, true);
        assertArrayEquals(new int[]{3, 5, 8}, records(s));
        assertArrayEquals(new int[]{9, 1, 2}, ids);
        // Equal to slot 1: lands behind it.
        s = scores(8, 5, 8, 12);
        ids = new int[]{1, 2, 3};
        screen.insertRank(0, s, ids, true);
        assertArrayEquals(new int[]{5, 8, 8}, records(s));
        assertArrayEquals(new int[]{1, 2, 9}, ids);
        // Beats none (equal to the last counts as none): no change.
        s = scores(12, 5, 8, 12);
        ids = new int[]{1, 2, 3};
        screen.insertRank(0, s, ids, true);
        assertArrayEquals(new int[]{5, 8, 12}, records(s));
        assertArrayEquals(new int[]{1, 2, 3}, ids);
        // An empty (zero) slot is beaten by any time, so the hall of fame fills.
        s = scores(7, 5, 0, 0);
        ids = new int[]{1, 0, 0};
        screen.insertRank(0, s, ids, true);
        assertArrayEquals(new int[]{5, 7, 0}, records(s));
        assertArrayEquals(new int[]{1, 9, 0}, ids);
    }

    @Test
    public void insertRankWithLargestFirst() {
        GameScreen.carIds = new int[]{0, 0, 0, 6, 0, 0, 0};
        int[] s = {0, 0, 0, 9, 0, 0, 0, 12, 8, 5};
        int[] ids = {1, 2, 3};
        screen.insertRank(3, s, ids, false);
        assertArrayEquals(new int[]{12, 9, 8}, records(s));
        assertArrayEquals(new int[]{1, 6, 2}, ids);
        s = new int[]{0, 0, 0, 20, 0, 0, 0, 12, 8, 5};
        ids = new int[]{1, 2, 3};
        screen.insertRank(3, s, ids, false);
        assertArrayEquals(new int[]{20, 12, 8}, records(s));
        assertArrayEquals(new int[]{6, 1, 2}, ids);
        s = new int[]{0, 0, 0, 8, 0, 0, 0, 12, 8, 5};
        ids = new int[]{1, 2, 3};
        screen.insertRank(3, s, ids, false);
        assertArrayEquals(new int[]{12, 8, 8}, records(s));
        assertArrayEquals(new int[]{1, 2, 6}, ids);
        s = new int[]{0, 0, 0, 5, 0, 0, 0, 12, 8, 5};
        ids = new int[]{1, 2, 3};
        screen.insertRank(3, s, ids, false);
        assertArrayEquals(new int[]{12, 8, 5}, records(s));
        assertArrayEquals(new int[]{1, 2, 3}, ids);
    }

    /**
     * Seeds a finished stage of level `level` with two checkpoints. At checkpoint 0 riders 1 and
     * 3 tie in front (1 ranks first), then rider 2; at the last checkpoint riders 0 and 4 tie in
     * front (0 first), then rider 2.
     */
    private static void finishStage(int level) {
        GameScreen.currentLevel = level;
        GameScreen.checkPoints = new int[2];
        GameScreen.splitTimes = new int[][]{{50, 100}, {30, 300}, {40, 200}, {30, 400}, {90, 100}, {80, 500}, {70, 600}};
        GameScreen.raceTimes = new int[]{1000, 1001, 1002, 1003, 1004, 1005, 1006};
        GameScreen.timeTotals = new int[]{1, 2, 3, 4, 5, 6, 7, 70, 80, 90};
        GameScreen.pointTotals = new int[10];
        GameScreen.mountainTotals = new int[10];
        screen.nextStage();
    }

    private static int savedLevel() throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(GameHarness.savedRecord()));
        in.readInt();
        in.readInt();
        return in.readInt();
    }

    private static void assertStageCommitted(int level) throws Exception {
        assertArrayEquals(new int[]{1001, 1003, 1005, 1007, 1009, 1011, 1013, 70, 80, 90}, GameScreen.timeTotals);
        assertEquals(level + 1, GameScreen.currentLevel);
        assertEquals(level + 1, GameScreen.levelCommitted);
        assertEquals(level + 1, savedLevel());
    }

    @Test
    public void nextStageAwardsPointsOnPointAndMountainLevelsAndCommitsEveryStage() throws Exception {
        // Points level: 12/8/4 at a checkpoint, 20/15/10 at the last one, into pointTotals.
        finishStage(1);
        assertArrayEquals(new int[]{20, 12, 4 + 10, 8, 15, 0, 0, 0, 0, 0}, GameScreen.pointTotals);
        assertArrayEquals(new int[10], GameScreen.mountainTotals);
        assertStageCommitted(1);

        // Mountain level: 6/4/2 and 15/10/5, into mountainTotals.
        finishStage(9);
        assertArrayEquals(new int[]{15, 6, 2 + 5, 4, 10, 0, 0, 0, 0, 0}, GameScreen.mountainTotals);
        assertArrayEquals(new int[10], GameScreen.pointTotals);
        assertStageCommitted(9);

        // Any other level: no points, the times still count.
        finishStage(3);
        assertArrayEquals(new int[10], GameScreen.pointTotals);
        assertArrayEquals(new int[10], GameScreen.mountainTotals);
        assertStageCommitted(3);
    }

    @Test
    public void formatTimeShowsTenthsOfASecond() {
        assertEquals("01:15:4", GameScreen.formatTime(754));
        assertEquals("1:06:40:0", GameScreen.formatTime(40000));
        assertEquals("00:00:0", GameScreen.formatTime(0));
    }

    @Test
    public void rectsOverlapCountsTouchingEdges() {
        int[] r = {10, 20, 30, 40};
        assertTrue(GameScreen.rectsOverlap(r, new int[]{15, 25, 18, 28}));
        // Touching on each side.
        assertTrue(GameScreen.rectsOverlap(r, new int[]{30, 25, 50, 28}));
        assertTrue(GameScreen.rectsOverlap(r, new int[]{0, 25, 10, 28}));
        assertTrue(GameScreen.rectsOverlap(r, new int[]{15, 40, 18, 60}));
        assertTrue(GameScreen.rectsOverlap(r, new int[]{15, 0, 18, 20}));
        // One pixel apart on each side.
        assertFalse(GameScreen.rectsOverlap(r, new int[]{31, 25, 50, 28}));
        assertFalse(GameScreen.rectsOverlap(r, new int[]{0, 25, 9, 28}));
        assertFalse(GameScreen.rectsOverlap(r, new int[]{15, 41, 18, 60}));
        assertFalse(GameScreen.rectsOverlap(r, new int[]{15, 0, 18, 19}));
    }
}
