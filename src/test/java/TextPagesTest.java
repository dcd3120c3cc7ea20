import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

/** Job 10: the help and about pages, and scrolling their text. */
public class TextPagesTest {
    @Test
    public void helpScrollsLineByLineWithinItsOverflowAndAboutFits() throws Exception {
        GameHarness.start();
        int line = GameScreen.fontHeight();

        GameHarness.pressUntil(GameHarness.DOWN, () -> GameScreen.menuCursor == 1, "menu row 1");
        GameHarness.pressUntil(GameHarness.DOWN, () -> GameScreen.menuCursor == 2, "menu row 2");
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitState(41);
        GameHarness.waitState(42);
        assertEquals(3, GameScreen.screenId);
        assertEquals(0, GameScreen.scrollPosition);
        // The painter stored how far the help text runs past the page: more than a line.
        int overflow = GameScreen.scrollLimit;
        assertTrue("help overflow " + overflow, overflow >= line);
        int[] top = screen();

        // DOWN scrolls a line at a time while a whole line still fits into the overflow.
        int lines = overflow / line;
        for (int i = 1; i <= lines; i++) {
            final int expected = i * line;
            GameHarness.pressUntil(GameHarness.DOWN, () -> GameScreen.scrollPosition == expected, "scroll to " + expected);
            if (i == 1) {
                // The scroll repainted the page with the text moved.
                assertFalse("page not repainted after scrolling", Arrays.equals(top, screen()));
            }
        }
        GameHarness.press(GameHarness.DOWN);
        GameHarness.beats(3);
        assertEquals("no scrolling past the end", lines * line, GameScreen.scrollPosition);

        // UP scrolls back a line at a time, down to 0 and not below.
        for (int i = lines - 1; i >= 0; i--) {
            final int expected = i * line;
            GameHarness.pressUntil(GameHarness.UP, () -> GameScreen.scrollPosition == expected, "scroll back to " + expected);
        }
        GameHarness.press(GameHarness.UP);
        GameHarness.beats(3);
        assertEquals(0, GameScreen.scrollPosition);
        assertArrayEquals("page at the top again", top, screen());

        GameHarness.press(GameHarness.POUND);
        GameHarness.waitState(7);
        assertEquals(5, GameScreen.screenId);

        // About: row 5, reached upwards from row 0.
        GameHarness.pressUntil(GameHarness.UP, () -> GameScreen.menuCursor == 6, "menu row 6");
        GameHarness.pressUntil(GameHarness.UP, () -> GameScreen.menuCursor == 5, "menu row 5");
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitState(99);
        GameHarness.waitState(98);
        assertEquals(3, GameScreen.screenId);
        assertTrue("about text fits, overflow " + GameScreen.scrollLimit, GameScreen.scrollLimit < line);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.beats(3);
        assertEquals(0, GameScreen.scrollPosition);

        GameHarness.press(GameHarness.LEFT_SOFT);
        GameHarness.waitState(7);
        assertEquals(5, GameScreen.screenId);
    }

    /** The pixels MicroEmulator's display shows, as the game's painter left them. */
    private static int[] screen() throws Exception {
        Field context = Common.class.getDeclaredField("emulatorContext");
        context.setAccessible(true);
        Image display = ((EmulatorContext) context.get(MIDletBridge.getMicroEmulator()))
                .getDisplayComponent().getDisplayImage();
        int[] pixels = new int[display.getWidth() * display.getHeight()];
        display.getRGB(pixels, 0, display.getWidth(), 0, 0, display.getWidth(), display.getHeight());
        return pixels;
    }
}
