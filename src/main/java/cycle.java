/*
 * Starts the game as a MIDlet: the constructor registers the instance and builds the game screen,
 * and startApp shows it once and runs the game loop on its own thread. When that loop returns, the
 * music is released and the MIDlet ends. Static helpers translate between raw key codes, internal
 * key codes and Canvas game actions.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class cycle extends MIDlet implements Runnable {
	private GameScreen canvas = null;
	private static cycle instance = null;
	private Display display = null;
	private boolean started = false;

	public final void startApp() {
		try {
			// The flag keeps a second startApp call, as after a pause, from starting another game
			// thread.
			if (!started) {
				started = true;
				display.setCurrent(canvas);
				Thread t = new Thread(this);
				t.start();
			}
		} catch (Exception e) {
		}
	}

	public final void run() {
		try {
			canvas.runGame();
			// Reached only when runGame returns normally; an exception skips quit.
			quit();
		} catch (Exception e) {
		}
	}

	public final void pauseApp() {}

	public final void destroyApp(boolean unconditional) {}

	public final void quit() {
		try {
			MidiPlayerManager.getInstance().releasePlayers();
			notifyDestroyed();
		} catch (Exception e) {
		}
	}

	public cycle() {
		try {
			instance = this;
			display = Display.getDisplay(this);
			canvas = new GameScreen();
		} catch (Exception e) {
		}
	}

	public final static cycle getInstance() {
		return instance;
	}

	// Maps the device's raw key codes to the game's internal key codes.
	public static int minisoyoKeyConvert(int xKey) {
		// Not idempotent: raw -2 becomes -6, which a second pass would turn into -21, so each raw
		// code is converted once.
		if (xKey == -6) {
			return -21;
		}
		if (xKey == -7) {
			return -22;
		}
		if (xKey == -5) {
			return -20;
		}
		if (xKey == -1) {
			return -1;
		}
		if (xKey == -2) {
			return -6;
		}
		if (xKey == -3) {
			return -2;
		}
		if (xKey == -4) {
			return -5;
		}
		return xKey;
	}

	// Maps an internal key code to its game action.
	public static int minisoyoGameAction(int xKey) {
		// Trace: raw -2 converts to -6, which gives DOWN here, and minisoyoKeyCode(DOWN) returns
		// -6 again.
		if (xKey == -21) {
			return 0;
		}
		if (xKey == -22) {
			return 0;
		}
		if (xKey == -20 || xKey == Canvas.KEY_NUM5) {
			return Canvas.FIRE;
		}
		if (xKey == -1 || xKey == Canvas.KEY_NUM2) {
			return Canvas.UP;
		}
		if (xKey == -6 || xKey == Canvas.KEY_NUM8) {
			return Canvas.DOWN;
		}
		if (xKey == -2 || xKey == Canvas.KEY_NUM4) {
			return Canvas.LEFT;
		}
		if (xKey == -5 || xKey == Canvas.KEY_NUM6) {
			return Canvas.RIGHT;
		}
		if (xKey == Canvas.KEY_POUND) {
			return Canvas.GAME_D;
		}
		if (xKey == Canvas.KEY_STAR) {
			return Canvas.GAME_C;
		}
		if (xKey == Canvas.KEY_NUM9) {
			return Canvas.GAME_B;
		}
		if (xKey == Canvas.KEY_NUM7) {
			return Canvas.GAME_A;
		}
		return 0;
	}

	// Maps a game action back to its internal key code.
	public static int minisoyoKeyCode(int xKey) {
		if (xKey == Canvas.UP) {
			return -1;
		}
		if (xKey == Canvas.DOWN) {
			return -6;
		}
		if (xKey == Canvas.LEFT) {
			return -2;
		}
		if (xKey == Canvas.RIGHT) {
			return -5;
		}
		if (xKey == Canvas.FIRE) {
			return -20;
		}
		if (xKey == Canvas.GAME_A) {
			return Canvas.KEY_NUM7;
		}
		if (xKey == Canvas.GAME_B) {
			return Canvas.KEY_NUM9;
		}
		if (xKey == Canvas.GAME_C) {
			return Canvas.KEY_STAR;
		}
		if (xKey == Canvas.GAME_D) {
			return Canvas.KEY_POUND;
		}
		// Unknown actions, including the 0 given for soft keys, return 0, so soft keys do not
		// round-trip.
		return 0;
	}
}
