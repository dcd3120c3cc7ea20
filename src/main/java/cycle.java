import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class cycle extends MIDlet implements Runnable {
	private GameScreen canvas = null;
	private static cycle instance = null;
	private Display display = null;
	private boolean started = false;

	public final void startApp() {
		try {
			// startApp can run again after a pause, and this guard keeps it from starting a second
			// game thread.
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
			// quit follows as soon as runGame returns.
			canvas.runGame();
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
		if (xKey == -21) {
			return 0;
		}
		if (xKey == -22) {
			return 0;
		}
		if (xKey == -20 || xKey == 53) {
			return 8;
		}
		if (xKey == -1 || xKey == 50) {
			return 1;
		}
		if (xKey == -6 || xKey == 56) {
			return 6;
		}
		if (xKey == -2 || xKey == 52) {
			return 2;
		}
		if (xKey == -5 || xKey == 54) {
			return 5;
		}
		if (xKey == 35) {
			return 12;
		}
		if (xKey == 42) {
			return 11;
		}
		if (xKey == 57) {
			return 10;
		}
		if (xKey == 55) {
			return 9;
		}
		return 0;
	}

	// Maps a game action back to its internal key code.
	public static int minisoyoKeyCode(int xKey) {
		if (xKey == 1) {
			return -1;
		}
		if (xKey == 6) {
			return -6;
		}
		if (xKey == 2) {
			return -2;
		}
		if (xKey == 5) {
			return -5;
		}
		if (xKey == 8) {
			return -20;
		}
		if (xKey == 9) {
			return 55;
		}
		if (xKey == 10) {
			return 57;
		}
		if (xKey == 11) {
			return 42;
		}
		if (xKey == 12) {
			return 35;
		}
		return 0;
	}
}
