import java.io.OutputStream;
import java.io.PrintStream;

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
        waitState(7, 30000);
        return screen();
    }

    static GameScreen screen() {
        return (GameScreen) display().getCurrent();
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(cycle.getInstance()).getDisplayAccess();
    }

    /** A short press: down, held for a few frames, up; then the game is given time to react. */
    static void press(int keyCode) throws Exception {
        hold(keyCode, 60);
        Thread.sleep(100);
    }

    static void hold(int keyCode, long millis) throws Exception {
        display().keyPressed(keyCode);
        Thread.sleep(millis);
        display().keyReleased(keyCode);
    }

    static void presses(int... keyCodes) throws Exception {
        for (int i = 0; i < keyCodes.length; i++) {
            press(keyCodes[i]);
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
        for (int beats = 0; beats < 2; beats++) {
            long beat = GameScreen.lastFrameTime;
            while (GameScreen.lastFrameTime == beat) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("game loop stopped in state " + state);
                }
                Thread.sleep(5);
            }
        }
    }

    static void waitState(int state) throws Exception {
        waitState(state, 20000);
    }

    /** Types the sequence # 5 6 * that puts the lead rider near the finish. */
    static void cheat() throws Exception {
        presses(POUND, NUM5, NUM6, STAR);
    }

    /** Starts a practice race from the main menu and waits until it runs. */
    static void practiceRace() throws Exception {
        while (GameScreen.menuCursor != 0) {
            press(UP);
        }
        press(FIRE);
        waitState(9);
    }

    /**
     * Runs a started race to its finish with the cheat and waits for the finish panel. In the
     * race # pauses and 5 continues; a 5 that came while the pause menu was still opening is
     * given again.
     */
    static void finishRace() throws Exception {
        cheat();
        long end = System.currentTimeMillis() + 20000;
        while (GameScreen.endState == 0) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("race did not finish");
            }
            if (GameScreen.gameState == 13) {
                waitState(13);
                press(FIRE);
            }
            Thread.sleep(10);
        }
        waitState(9);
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
