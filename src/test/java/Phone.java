import java.util.concurrent.Callable;

import org.microemu.app.Headless;

/**
 * Test helper: starts the MIDlet BSG once per test JVM inside MicroEmulator's headless mode, with
 * memory RMS and the handset stand-in device of stubs/ (240x299 full screen canvas), and drives the
 * game screen with the handset's key codes.
 */
public final class Phone {

	public static final int UP = -1;
	public static final int DOWN = -6;
	public static final int LEFT = -2;
	public static final int RIGHT = -5;
	public static final int SELECT = -20;
	public static final int SOFT_LEFT = -21;
	public static final int SOFT_RIGHT = -22;

	private static boolean started;

	/** Starts the game once and returns its screen. */
	public static synchronized GameScreen start() {
		if (!started) {
			started = true;
			System.setProperty("java.awt.headless", "true");
			// Headless adds "--rms memory"; the project folder is on the test classpath (see pom.xml).
			Headless.main(new String[] { "--device", "stubs/device.xml", "--appclassloader", "system", "BSG" });
			waitFor("BSG.s_screen", 10000, () -> BSG.s_screen != null);
		}
		return BSG.s_screen;
	}

	/** Main menu, carousel idle on "Play". */
	public static void menu() throws Exception {
		Phone.start();
		if (GameLogic.currentScreen < 5) {
			Phone.waitFor("sound prompt", 30000, () -> GameLogic.currentScreen == 4);
			Phone.tap(Phone.SOFT_LEFT, 150);
		}
		Phone.waitFor("main menu", 5000, () -> GameLogic.currentScreen == 5 && GameLogic.screenState == 1);
	}

	public static void press(int keyCode) {
		start().keyPressed(keyCode);
	}

	public static void release(int keyCode) {
		start().keyReleased(keyCode);
	}

	/** Holds the key for the given time, so the logic loop sees it in at least one frame. */
	public static void tap(int keyCode, long millis) throws InterruptedException {
		press(keyCode);
		Thread.sleep(millis);
		release(keyCode);
		Thread.sleep(millis);
	}

	/** Waits until the game is in the given state (GameLogic.currentScreen) with the given sub-state (GameLogic.screenState). */
	public static void waitState(int state, int energy, long timeoutMillis) {
		waitFor("state " + state + "/" + energy, timeoutMillis, () -> GameLogic.currentScreen == state && GameLogic.screenState == energy);
	}

	/** Polls the condition until it holds; fails with the given name after timeoutMillis. */
	public static void waitFor(String what, long timeoutMillis, Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + timeoutMillis;
		try {
			while (!condition.call().booleanValue()) {
				if (System.currentTimeMillis() > end)
					throw new AssertionError("timed out waiting for " + what);
				Thread.sleep(10);
			}
		} catch (AssertionError e) {
			throw e;
		} catch (Exception e) {
			throw new AssertionError(what + ": " + e);
		}
	}
}
