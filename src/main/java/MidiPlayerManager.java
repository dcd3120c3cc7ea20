/*
 * Plays looping MIDI background music from a fixed list of bundled tracks through one shared
 * instance. The constructor reads every track into memory. Each start builds a fresh Player from
 * those bytes after releasing all the others, so at most one player is kept. playStatus and
 * currentTrack are written both by the play methods and by the player-event callback, which
 * restarts the last track after the device becomes unavailable.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class MidiPlayerManager implements PlayerListener {
	public int currentTrack = -1;

	public int[][] playStatus;

	private Player[] players;

	private String[] trackPaths = {
			"/bgm0.mid", "/bgm1.mid", "/bgm5.mid", "/bgm6.mid", "/sp_bgm0.mid", "/sp_bgm1.mid", "/ending.mid", "/finish.mid", "/gameover.mid", "/title.mid",
	};

	private byte[][] trackData = null;

	private static MidiPlayerManager instance = null;

	public static int statusIndex = 0;

	/**
	 * Creates the instance lazily; if construction throws, the exception is dropped and null is
	 * returned, and the next call tries again.
	 */
	public static final MidiPlayerManager getInstance() {
		if (instance == null) {
			try {
				instance = new MidiPlayerManager();
			} catch (Exception e) {
			}
		}
		return instance;
	}

	private MidiPlayerManager() {
		players = new Player[trackPaths.length];
		// One row per track; only the column chosen by statusIndex is used, holding 1 while the
		// track plays and 0 otherwise.
		playStatus = new int[trackPaths.length][2];
		trackData = new byte[trackPaths.length][];
		for (int i = 0; i < trackPaths.length; i++) {
			trackData[i] = readResource(trackPaths[i]);
		}
	}

	final public void playerUpdate(Player aPlayer, String event, Object eventData) {
		try {
			// Stays 0 when aPlayer is not in players, for example one already released, so such
			// events are recorded against track 0.
			int index = 0;
			for (int i = 0; i < players.length; i++) {
				if ((players[i] != null) && (players[i] == aPlayer)) {
					index = i;
				}
			}

			if (event == PlayerListener.STARTED) {
				playStatus[index][statusIndex] = 1;
				currentTrack = index;
			} else if (event == PlayerListener.STOPPED) {
				playStatus[index][statusIndex] = 0;
			}

			// Tears everything down, waits three seconds, then restarts the track with endless
			// looping in fail-over mode, which skips the already-playing check.
			if (event == PlayerListener.DEVICE_UNAVAILABLE) {
				try {
					releasePlayers();
					Thread.sleep(3000);
					playSound(index, -1, true);
				} catch (Exception e) {
				}
			}
		} catch (Exception ex) {
			log("Error: playerUpdate()");
		}
	}

	public final void play(int index, int loopNum) {
		playSound(index, loopNum, false);
	}

	public final synchronized void playSound(int index, int loopNum, boolean failOver) {
		try {
			// A normal request for a track already marked playing is ignored rather than
			// restarted.
			if (!failOver && playStatus[index][statusIndex] == 1) {
				return;
			}

			if (failOver) {
				// Fail-over first starts and releases the track three times through playOnce
				// before the real start.
				for (int c = 0; c < 3; c++) {
					playOnce(index);
				}

				startPlayer(index, loopNum);
				return;
			}

			startPlayer(index, loopNum);
		} catch (Exception ex) {
			log("Error: playSound()");
		}
	}

	private final void startPlayer(int index, int loopNum) {
		try {
			releasePlayers();
			ByteArrayInputStream in = new ByteArrayInputStream(trackData[index]);
			players[index] = Manager.createPlayer(in, "audio/midi");
			players[index].realize();
			players[index].prefetch();
			// The loop count is set before start; -1 loops without end.
			players[index].setLoopCount(loopNum);
			players[index].addPlayerListener(this);
			players[index].start();
			playStatus[index][statusIndex] = 1;
			currentTrack = index;
		} catch (Exception e) {
			log("Error: play()");
		}
	}

	public final void playOnce(int index) {
		try {
			ByteArrayInputStream in = new ByteArrayInputStream(trackData[index]);

			players[index] = Manager.createPlayer(in, "audio/midi");

			players[index].realize();
			players[index].prefetch();
			players[index].setLoopCount(1);

			players[index].addPlayerListener(this);
			players[index].start();

			playStatus[index][statusIndex] = 1;
			// Releasing right after starting also resets the status just set back to 0.
			releasePlayers();
		} catch (Exception e) {
			log("Error: loadAndUnloadSOund()");
		}
	}

	public final void resume() {
		if (currentTrack == -1) {
			// With nothing played yet, track 3 is used; play still ignores the call if that track
			// is already marked playing.
			currentTrack = 3;
		}
		play(currentTrack, -1);
	}

	public final synchronized void releasePlayers() {
		for (int c = 0; c < players.length; c++) {
			try {
				// Every player is torn down, also one the platform stopped, and every slot's status
				// is reset to 0 afterwards.
				if (players[c] != null) {
					// The listener is removed first so that teardown of this player is not
					// reported back to playerUpdate.
					players[c].removePlayerListener(this);
					players[c].deallocate();
					players[c].stop();
					players[c].close();
					players[c] = null;
				}
			} catch (Exception ex) {
			}
			playStatus[c][statusIndex] = 0;
		}
	}

	public final byte[] readResource(String aResource) {
		byte[] bytes = null;
		try {
			// A missing resource gives a null stream; the resulting exception is caught and null
			// is returned for that track.
			InputStream in = this.getClass().getResourceAsStream(aResource);

			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();

			int chr = in.read();
			while (chr >= 0) {
				byteStream.write(chr);
				chr = in.read();
			}
			bytes = byteStream.toByteArray();
			in.close();
			System.gc();
			return bytes;
		} catch (Exception e) {
			log("Error: readDataFromJar()  ");
			log("Reource: " + aResource);
		}

		return bytes;
	}

	public final void log(Object aObject) {
		System.out.println(aObject);
	}
}
