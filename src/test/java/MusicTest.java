import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import org.junit.Test;

/** Job 13: music: the track each event asks MidiPlayerManager for, and silence with sound off. */
public class MusicTest {
    private static final int TITLE = 9, ENDING = 6;

    @Test
    public void eachEventPlaysItsTrackAndSoundOffPlaysNothing() throws Exception {
        GameHarness.start();
        MidiPlayerManager music = GameScreen.soundPlayer;

        // Race start: one of the six race tunes, looped.
        GameHarness.practiceRace();
        int track = music.currentTrack;
        assertTrue("race track " + track, track >= 0 && track <= 5);
        assertPlaying(music, track, true);

        // The platform stops the tune (an interruption) and reports it; pause releases every
        // player, the stopped one too; continue plays the same tune again.
        Player interrupted = player(music, track);
        interrupted.stop();
        music.playerUpdate(interrupted, PlayerListener.STOPPED, null);
        GameHarness.press(GameHarness.LEFT_SOFT);
        GameHarness.waitState(13);
        GameHarness.assertSilent();
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitState(9);
        assertEquals(track, music.currentTrack);
        assertPlaying(music, track, true);
        assertEquals("stopped player closed", Player.CLOSED, interrupted.getState());

        // Finish: ending.mid, not looped.
        GameHarness.finishRace();
        assertEquals(ENDING, music.currentTrack);
        assertPlaying(music, ENDING, false);

        // Back on the main menu: title.mid, not looped.
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitState(7);
        assertEquals(TITLE, music.currentTrack);
        assertPlaying(music, TITLE, false);

        // Options: sound off stops the music, and the menu then plays nothing.
        while (GameScreen.menuCursor != 4) {
            GameHarness.press(GameHarness.DOWN);
        }
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitState(31);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitState(31);
        assertEquals(1, GameScreen.musicOff);
        GameHarness.assertSilent();
        GameHarness.press(GameHarness.LEFT_SOFT);
        GameHarness.waitState(7);
        assertEquals(5, GameScreen.screenId);
        GameHarness.assertSilent();
    }

    /** Only the track is marked playing; a looped one was started with loop count -1. */
    private static void assertPlaying(MidiPlayerManager music, int track, boolean looped) throws Exception {
        for (int i = 0; i < music.playStatus.length; i++) {
            assertEquals("track " + i, i == track ? 1 : 0, music.playStatus[i][MidiPlayerManager.statusIndex]);
        }
        // A tune played once counts its loop down from 1 as it ends, so only -1 is checked exactly.
        int loops = loopCount(music, track);
        assertTrue("loop count " + loops + " of track " + track, looped ? loops == -1 : loops >= 0);
    }

    private static Player player(MidiPlayerManager music, int track) throws Exception {
        Field players = MidiPlayerManager.class.getDeclaredField("players");
        players.setAccessible(true);
        return ((Player[]) players.get(music))[track];
    }

    /** The loop count the game set on the track's player (MicroEmulator's MidiAudioPlayer). */
    private static int loopCount(MidiPlayerManager music, int track) throws Exception {
        Player player = player(music, track);
        Field loops = player.getClass().getDeclaredField("iLoopCount");
        loops.setAccessible(true);
        return loops.getInt(player);
    }
}
