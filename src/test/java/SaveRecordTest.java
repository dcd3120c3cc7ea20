/*
 * Checks that GameScreen.saveState and loadState carry the season (difficulty, music flag,
 * committed stage, team, three ten-entry total arrays and three record id arrays) through the
 * TOURDEFRANCE record store, that loading with no store yields zeros, and what resetProgress
 * clears. Each test runs on the game started once by GameHarness.start. keepFields snapshots the
 * touched statics before each test, and restoreFields writes them back and deletes the store after
 * it. seed fills the statics with distinct known values, and scramble overwrites them with 9s so
 * that a load which skipped a field would show. series builds the ten-value arithmetic rows that
 * both sides compare against.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Save record rules: saveState/loadState round-trip the season in record 1 of TOURDEFRANCE; resetProgress clears it. */
public class SaveRecordTest {
    /**
     * Snapshots of the GameScreen statics the tests change; only element 0 of carIds is kept
     * because seed changes no other entry.
     */
    private int difficulty, musicOff, levelCommitted, savedTeam, carId0;
    private int[] timeTotals, pointTotals, mountainTotals, timeEntries, pointEntries, mountainEntries;

    @BeforeClass
    public static void startGame() throws Exception {
        GameHarness.start();
    }

    /** The running game sits in the main menu; its fields are put back after each test. */
    @Before
    public void keepFields() {
        difficulty = GameScreen.difficulty;
        musicOff = GameScreen.musicOff;
        levelCommitted = GameScreen.levelCommitted;
        savedTeam = GameScreen.savedTeam;
        carId0 = GameScreen.carIds[0];
        // The arrays are cloned because seed and scramble write into GameScreen's own arrays in
        // place, so holding the references alone would keep the altered values.
        timeTotals = GameScreen.timeTotals.clone();
        pointTotals = GameScreen.pointTotals.clone();
        mountainTotals = GameScreen.mountainTotals.clone();
        timeEntries = GameScreen.timeEntries.clone();
        pointEntries = GameScreen.pointEntries.clone();
        mountainEntries = GameScreen.mountainEntries.clone();
    }

    @After
    public void restoreFields() throws Exception {
        GameScreen.difficulty = difficulty;
        GameScreen.musicOff = musicOff;
        GameScreen.levelCommitted = levelCommitted;
        GameScreen.savedTeam = savedTeam;
        GameScreen.carIds[0] = carId0;
        // Copying back into the existing arrays, rather than assigning the clones, leaves
        // GameScreen holding the same array objects it had before the test.
        System.arraycopy(timeTotals, 0, GameScreen.timeTotals, 0, 10);
        System.arraycopy(pointTotals, 0, GameScreen.pointTotals, 0, 10);
        System.arraycopy(mountainTotals, 0, GameScreen.mountainTotals, 0, 10);
        System.arraycopy(timeEntries, 0, GameScreen.timeEntries, 0, 3);
        System.arraycopy(pointEntries, 0, GameScreen.pointEntries, 0, 3);
        System.arraycopy(mountainEntries, 0, GameScreen.mountainEntries, 0, 3);
        deleteStore();
    }

    /**
     * Deleting a store that was never created throws RecordStoreNotFoundException, which is caught
     * so that the call simply makes sure no store exists.
     */
    private static void deleteStore() throws Exception {
        try {
            RecordStore.deleteRecordStore("TOURDEFRANCE");
        } catch (RecordStoreNotFoundException e) {
            // nothing saved yet
        }
    }

    /**
     * Arithmetic row of ten values, e.g. series(300, -50) runs 300, 250, ... down to -150, so
     * negative totals also go through the save.
     */
    private static int[] series(int first, int step) {
        int[] values = new int[10];
        for (int i = 0; i < 10; i++) {
            values[i] = first + i * step;
        }
        return values;
    }

    /**
     * Distinct values for each saved field, including a negative point id and an id above 127 to
     * probe the one-byte encoding.
     */
    private static void seed() {
        GameScreen.difficulty = 2;
        GameScreen.musicOff = 1;
        GameScreen.levelCommitted = 17;
        GameScreen.savedTeam = 5;
        GameScreen.carIds[0] = 5;
        System.arraycopy(series(40000, 123), 0, GameScreen.timeTotals, 0, 10);
        System.arraycopy(series(1, 7), 0, GameScreen.pointTotals, 0, 10);
        System.arraycopy(series(300, -50), 0, GameScreen.mountainTotals, 0, 10);
        System.arraycopy(new int[]{3, 0, 6}, 0, GameScreen.timeEntries, 0, 3);
        System.arraycopy(new int[]{-5, 127, 1}, 0, GameScreen.pointEntries, 0, 3);
        // Ids are written as single bytes: 130 comes back as (byte) 130 = -126.
        System.arraycopy(new int[]{2, 130, 4}, 0, GameScreen.mountainEntries, 0, 3);
    }

    /**
     * Sets every saved field to 9, a value seed never uses for any of them, so each assertion
     * after loadState can only pass if that field was read back.
     */
    private static void scramble() {
        GameScreen.difficulty = 9;
        GameScreen.musicOff = 9;
        GameScreen.levelCommitted = 9;
        GameScreen.savedTeam = 9;
        System.arraycopy(series(9, 0), 0, GameScreen.timeTotals, 0, 10);
        System.arraycopy(series(9, 0), 0, GameScreen.pointTotals, 0, 10);
        System.arraycopy(series(9, 0), 0, GameScreen.mountainTotals, 0, 10);
        System.arraycopy(new int[]{9, 9, 9}, 0, GameScreen.timeEntries, 0, 3);
        System.arraycopy(new int[]{9, 9, 9}, 0, GameScreen.pointEntries, 0, 3);
        System.arraycopy(new int[]{9, 9, 9}, 0, GameScreen.mountainEntries, 0, 3);
    }

    @Test
    public void saveThenLoadRoundTripsTheSeasonIn145Bytes() throws Exception {
        // Starts from an empty store so the save creates the record that the length check and the
        // record count look at.
        deleteStore();
        seed();
        GameScreen.saveState();
        // 4 ints + 3 x 10 ints + 9 id bytes.
        assertEquals(145, GameHarness.savedRecord().length);
        scramble();
        GameScreen.loadState();
        assertEquals(2, GameScreen.difficulty);
        assertEquals(1, GameScreen.musicOff);
        assertEquals(17, GameScreen.levelCommitted);
        assertEquals(5, GameScreen.savedTeam);
        assertArrayEquals(series(40000, 123), GameScreen.timeTotals);
        assertArrayEquals(series(1, 7), GameScreen.pointTotals);
        assertArrayEquals(series(300, -50), GameScreen.mountainTotals);
        assertArrayEquals(new int[]{3, 0, 6}, GameScreen.timeEntries);
        assertArrayEquals(new int[]{-5, 127, 1}, GameScreen.pointEntries);
        assertArrayEquals(new int[]{2, -126, 4}, GameScreen.mountainEntries);
        // A second save replaces record 1 instead of adding another.
        GameScreen.saveState();
        // With true the store is created if missing; here it already exists from the saves above.
        RecordStore store = RecordStore.openRecordStore("TOURDEFRANCE", true);
        try {
            assertEquals(1, store.getNumRecords());
        } finally {
            store.closeRecordStore();
        }
    }

    @Test
    public void loadWithoutARecordReadsZeros() throws Exception {
        // The fields are seeded first so that the zeros below can only come from loadState
        // resetting them.
        deleteStore();
        seed();
        GameScreen.loadState();
        assertNull(GameHarness.savedRecord());
        assertEquals(0, GameScreen.difficulty);
        assertEquals(0, GameScreen.musicOff);
        assertEquals(0, GameScreen.levelCommitted);
        assertEquals(0, GameScreen.savedTeam);
        assertArrayEquals(new int[10], GameScreen.timeTotals);
        assertArrayEquals(new int[10], GameScreen.pointTotals);
        assertArrayEquals(new int[10], GameScreen.mountainTotals);
        assertArrayEquals(new int[3], GameScreen.timeEntries);
        assertArrayEquals(new int[3], GameScreen.pointEntries);
        assertArrayEquals(new int[3], GameScreen.mountainEntries);
    }

    @Test
    public void resetProgressClearsTheStageAndWithTheTeamTheSeasonButNotTheHallOfFame() {
        seed();
        // With false only the committed stage is cleared: the team, the player's car and all three
        // total arrays keep their seeded values.
        GameScreen.resetProgress(false);
        assertEquals(0, GameScreen.levelCommitted);
        assertEquals(5, GameScreen.savedTeam);
        assertEquals(5, GameScreen.carIds[0]);
        assertArrayEquals(series(40000, 123), GameScreen.timeTotals);
        assertArrayEquals(series(1, 7), GameScreen.pointTotals);
        assertArrayEquals(series(300, -50), GameScreen.mountainTotals);

        seed();
        GameScreen.resetProgress(true);
        assertEquals(0, GameScreen.levelCommitted);
        assertEquals(0, GameScreen.savedTeam);
        assertEquals(0, GameScreen.carIds[0]);
        // Entries 0..6 are the riders' totals and are cleared; entries 7..9 are the hall of fame
        // records and survive, e.g. timeTotals[7] stays 40000 + 7 * 123 = 40861.
        int[][] totals = {GameScreen.timeTotals, GameScreen.pointTotals, GameScreen.mountainTotals};
        int[][] seeded = {series(40000, 123), series(1, 7), series(300, -50)};
        for (int t = 0; t < 3; t++) {
            for (int i = 0; i < 7; i++) {
                assertEquals("totals " + t + " entry " + i, 0, totals[t][i]);
            }
            for (int i = 7; i < 10; i++) {
                assertEquals("hall of fame " + t + " entry " + i, seeded[t][i], totals[t][i]);
            }
        }
        // Settings and record ids are no part of the progress.
        assertEquals(2, GameScreen.difficulty);
        assertEquals(1, GameScreen.musicOff);
        assertArrayEquals(new int[]{3, 0, 6}, GameScreen.timeEntries);
    }
}
