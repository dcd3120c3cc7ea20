import java.io.OutputStream;
import java.io.PrintStream;
import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet cycle in MicroEmulator inside the test's JVM and drives it with key codes,
 * as a player would. Surefire gives every test class a JVM of its own, so each class starts the
 * game once.
 */
final class GameHarness {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static final int NUM4 = 52, NUM5 = 53, NUM6 = 54, STAR = 42, POUND = 35;

    private static DisplayAccess display;

    private GameHarness() {
    }

    /** Starts the game and waits for the main menu to take keys. */
    static GameScreen start() throws Exception {
        // runGame prints gameState on every pass of its loop.
        System.setOut(new PrintStream(new OutputStream() {
            public void write(int b) {
            }
        }));
        Headless.main(new String[]{"--appclassloader", "system", "--rms", "memory", "cycle"});
        // Kept: once the MIDlet has ended, its display can no longer be looked up.
        display = MIDletBridge.getMIDletAccess(cycle.getInstance()).getDisplayAccess();
        waitState(7, 30000);
        return screen();
    }

    static GameScreen screen() {
        return (GameScreen) display.getCurrent();
    }

    /**
     * A short press: down, held long enough for the game loop to see it on a busy machine, up;
     * then the game is given time to react. Arrows and fire count only while they are down; the
     * soft keys stay set until the game reads them.
     */
    static void press(int keyCode) throws Exception {
        hold(keyCode, 150);
        Thread.sleep(100);
    }

    static void hold(int keyCode, long millis) throws Exception {
        display.keyPressed(keyCode);
        Thread.sleep(millis);
        display.keyReleased(keyCode);
    }

    static void presses(int... keyCodes) throws Exception {
        for (int i = 0; i < keyCodes.length; i++) {
            press(keyCodes[i]);
        }
    }

    /** Confirm, with the right soft key. */
    static void confirm() throws Exception {
        press(RIGHT_SOFT);
    }

    /** Back, with the left soft key. */
    static void back() throws Exception {
        press(LEFT_SOFT);
    }

    /**
     * Presses a key until the game shows its effect, then waits two beats: a press the busy game
     * loop missed is given again.
     */
    static void pressUntil(int keyCode, BooleanSupplier done, String what) throws Exception {
        for (int tries = 0; tries < 5; tries++) {
            hold(keyCode, 150);
            long end = System.currentTimeMillis() + 1000;
            while (System.currentTimeMillis() < end) {
                if (done.getAsBoolean()) {
                    beats(2);
                    return;
                }
                Thread.sleep(10);
            }
        }
        throw new AssertionError(what + ": gameState " + GameScreen.gameState);
    }

    /** Presses an arrow until menuCursor moves. */
    static void arrow(int keyCode) throws Exception {
        final int before = GameScreen.menuCursor;
        pressUntil(keyCode, () -> GameScreen.menuCursor != before, "menuCursor stayed " + before);
    }

    static void waitFor(String what, BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(what + ": gameState " + GameScreen.gameState);
            }
            Thread.sleep(5);
        }
    }

    static void menuRow(int row) throws Exception {
        while (GameScreen.menuCursor != row) {
            arrow(GameScreen.menuCursor < row ? DOWN : UP);
        }
    }

    /** Waits for the given number of beats (70 ms each) of the game loop. */
    static void beats(int count) throws Exception {
        long end = System.currentTimeMillis() + 10000 + 100 * count;
        for (int i = 0; i < count; i++) {
            long beat = GameScreen.lastFrameTime;
            while (GameScreen.lastFrameTime == beat) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("game loop stopped in state " + GameScreen.gameState);
                }
                Thread.sleep(5);
            }
        }
    }

    /**
     * Waits for gameState, then for two beats of the game loop, so that the labels and key
     * resets a state does on entry are over before the next key comes.
     */
    static void waitState(int state, long timeout) throws Exception {
        long end = System.currentTimeMillis() + timeout;
        while (GameScreen.gameState != state) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("gameState " + GameScreen.gameState + ", expected " + state);
            }
            Thread.sleep(5);
        }
        beats(2);
    }

    static void waitState(int state) throws Exception {
        waitState(state, 20000);
    }

    /** Starts a practice race from the main menu and waits until it runs. */
    static void practiceRace() throws Exception {
        menuRow(0);
        confirm();
        waitState(9);
    }

    /**
     * Pauses the running race and types keys in the pause menu, where # does nothing and 5
     * continues the race; typed in the race, a 5 could start a relay. A pause menu still open
     * afterwards is continued with *, which does nothing in a running race.
     */
    static void typeInPause(int... keyCodes) throws Exception {
        back();
        waitState(13);
        presses(keyCodes);
        waitFor("race continued", () -> {
            if (GameScreen.gameState == 13) {
                try {
                    waitState(13);
                    press(STAR);
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
            return GameScreen.gameState == 9;
        });
        waitState(9);
    }

    /**
     * Runs a started race to its finish with the cheat, typed in the pause menu so that no relay
     * puts a rider the cheat did not move in front, and waits for the finish panel.
     */
    static void finishRace() throws Exception {
        typeInPause(POUND, NUM5, NUM6, STAR);
        waitFor("race finish", () -> GameScreen.endState != 0);
        waitState(9);
    }

    /** Confirms into a race from the practice row or a stage intro and rides it to its finish. */
    static void raceToFinish() throws Exception {
        confirm();
        waitState(9);
        finishRace();
    }

    /** Fails when a music track is marked playing. */
    static void assertSilent() {
        for (int track = 0; track < GameScreen.soundPlayer.playStatus.length; track++) {
            if (GameScreen.soundPlayer.playStatus[track][MidiPlayerManager.statusIndex] != 0) {
                throw new AssertionError("track " + track + " plays");
            }
        }
    }

    /** The save record, or null when the store holds none. */
    static byte[] savedRecord() throws Exception {
        RecordStore store = RecordStore.openRecordStore("TOURDEFRANCE", true);
        try {
            return store.getNumRecords() == 0 ? null : store.getRecord(1);
        } finally {
            store.closeRecordStore();
        }
    }
}
