import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 6: the pause menu (continue, sound toggle, back to the main menu) of a running race. */
public class PauseMenuTest {
    @Test
    public void backPausesTheRaceAndThePauseMenuContinuesTogglesSoundAndLeaves() throws Exception {
        GameHarness.start();
        GameHarness.practiceRace();
        // Let the riders roll a while, so a restarted race would put them back.
        GameHarness.beats(30);
        int track = GameScreen.soundPlayer.currentTrack;
        assertEquals("race music plays", 1, GameScreen.soundPlayer.playStatus[track][0]);

        GameHarness.press(GameHarness.POUND);
        GameHarness.waitState(13);
        assertEquals(7, GameScreen.screenId);
        assertEquals(0, GameScreen.optionCursor);
        GameHarness.assertSilent();
        int pausedX = leadX();
        GameHarness.beats(5);
        assertEquals("the race stands still", pausedX, leadX());

        GameHarness.pressUntil(GameHarness.UP, () -> GameScreen.optionCursor == 2, "UP wraps 0 -> 2");
        GameHarness.pressUntil(GameHarness.DOWN, () -> GameScreen.optionCursor == 0, "DOWN wraps 2 -> 0");
        GameHarness.pressUntil(GameHarness.DOWN, () -> GameScreen.optionCursor == 1, "DOWN 0 -> 1");
        assertEquals(0, GameScreen.musicOff);
        GameHarness.pressUntil(GameHarness.LEFT, () -> GameScreen.musicOff == 1, "LEFT turns sound off");
        GameHarness.pressUntil(GameHarness.RIGHT, () -> GameScreen.musicOff == 0, "RIGHT turns sound on");
        GameHarness.pressUntil(GameHarness.FIRE, () -> GameScreen.musicOff == 1, "confirm turns sound off");
        GameHarness.pressUntil(GameHarness.RIGHT, () -> GameScreen.musicOff == 0, "RIGHT turns sound on");
        assertEquals(13, GameScreen.gameState);
        assertEquals(1, GameScreen.optionCursor);
        // Toggling in the pause menu starts no music.
        GameHarness.assertSilent();

        GameHarness.pressUntil(GameHarness.UP, () -> GameScreen.optionCursor == 0, "UP 1 -> 0");
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitState(9);
        // The race goes on from where it stood, with its music (sound is on).
        assertEquals(0, GameScreen.endState);
        int x = leadX();
        assertTrue("lead rider at " + x + ", paused at " + pausedX, x >= pausedX && x < pausedX + 300);
        GameHarness.beats(5);
        assertTrue("the race runs again", leadX() > x);
        assertEquals(1, GameScreen.soundPlayer.playStatus[track][0]);

        GameHarness.press(GameHarness.LEFT_SOFT);
        GameHarness.waitState(13);
        assertEquals(0, GameScreen.optionCursor);
        GameHarness.pressUntil(GameHarness.DOWN, () -> GameScreen.optionCursor == 1, "DOWN 0 -> 1");
        GameHarness.pressUntil(GameHarness.DOWN, () -> GameScreen.optionCursor == 2, "DOWN 1 -> 2");
        GameHarness.press(GameHarness.FIRE);
        // Through state 6 (fade, title load) to the main menu.
        GameHarness.waitState(7);
        assertEquals(5, GameScreen.screenId);
    }

    private static int leadX() {
        return GameScreen.carX[0][GameScreen.carLane[0][0]];
    }
}
