import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Key input rules: device codes are converted and set the key-flag bits that runGame reads as key groups. */
public class KeyInputTest {
    // runGame's key groups are {LEFT|4, UP|2, RIGHT|6, DOWN|8, *, #, FIRE|5} as bit masks
    // {0x2010, 0x1004, 0x4040, 0x8100, 0x400, 0x800, 0x10020}; the bits below are what fills them.
    private static final int UP_BIT = 0x1000, LEFT_BIT = 0x2000, RIGHT_BIT = 0x4000, DOWN_BIT = 0x8000;
    private static final int FIRE_BIT = 0x10000, STAR_BIT = 0x400, POUND_BIT = 0x800;

    private static GameScreen canvas;

    @BeforeClass
    public static void startGame() throws Exception {
        GameHarness.start();
        // A canvas of our own: the running game's loop takes the flags of the live canvas every
        // beat, so exact checks there would race with it.
        canvas = new GameScreen();
    }

    @Before
    public void noKeysDown() {
        canvas.clearKeyFlags();
    }

    @Test
    public void deviceCodesAreConvertedToTheGameCodes() {
        int[] device = {-6, -7, -5, -1, -2, -3, -4};
        int[] game = {-21, -22, -20, -1, -6, -2, -5};
        for (int i = 0; i < device.length; i++) {
            assertEquals("device code " + device[i], game[i], cycle.minisoyoKeyConvert(device[i]));
        }
        int[] unchanged = {48, 49, 53, 35, 42, -8, -20, 100};
        for (int i = 0; i < unchanged.length; i++) {
            assertEquals(unchanged[i], cycle.minisoyoKeyConvert(unchanged[i]));
        }
    }

    @Test
    public void heldKeysSetTheirBitsOnPressAndClearThemOnRelease() {
        int[][] keyBits = {
                {GameHarness.UP, UP_BIT}, {GameHarness.LEFT, LEFT_BIT}, {GameHarness.RIGHT, RIGHT_BIT},
                {GameHarness.DOWN, DOWN_BIT}, {GameHarness.FIRE, FIRE_BIT},
                // Digits by their MIDP codes ('2' == KEY_NUM2 == 50).
                {'2', 0x4}, {'4', 0x10}, {'5', 0x20}, {'6', 0x40}, {'8', 0x100},
                // 1 and 3 read as up+left and up+right.
                {'1', 0x4 | 0x10}, {'3', 0x4 | 0x40},
                {GameHarness.STAR, STAR_BIT}, {GameHarness.POUND, POUND_BIT}};
        for (int i = 0; i < keyBits.length; i++) {
            int code = keyBits[i][0];
            canvas.keyPressed(code);
            assertEquals("pressed " + code, keyBits[i][1], canvas.keyStates);
            canvas.keyReleased(code);
            assertEquals("released " + code, 0, canvas.keyStates);
        }
        // Releasing one key leaves the bits of another still held.
        canvas.keyPressed(GameHarness.UP);
        canvas.keyPressed(GameHarness.FIRE);
        canvas.keyReleased(GameHarness.UP);
        assertEquals(FIRE_BIT, canvas.keyStates);
    }

    @Test
    public void softKeysSetTheirBitOnPressOnly() {
        canvas.keyPressed(GameHarness.RIGHT_SOFT);
        assertEquals(STAR_BIT, canvas.keyStates);
        canvas.keyReleased(GameHarness.RIGHT_SOFT);
        assertEquals(STAR_BIT, canvas.keyStates);
        canvas.keyPressed(GameHarness.LEFT_SOFT);
        assertEquals(STAR_BIT | POUND_BIT, canvas.keyStates);
        canvas.keyReleased(GameHarness.LEFT_SOFT);
        assertEquals(STAR_BIT | POUND_BIT, canvas.keyStates);
    }

    @Test
    public void takeKeyFlagsReportsStarAndPoundOnceButKeepsHeldKeys() {
        canvas.keyPressed(GameHarness.UP);
        canvas.keyPressed(GameHarness.RIGHT_SOFT);
        canvas.keyPressed(GameHarness.POUND);
        assertEquals(UP_BIT | STAR_BIT | POUND_BIT, canvas.takeKeyFlags());
        // # is still held, yet it is not reported again; the held arrow is.
        assertEquals(UP_BIT, canvas.takeKeyFlags());
        assertEquals(UP_BIT, canvas.keyStates);
    }
}
