/*
 * Reaches play of level 0 once, then tests the pause box and the MIDlet's pause and resume calls
 * by reading GameLogic, GameData and GameScreen fields directly. Most tests open the box with
 * right soft, move its selector with slide and act on an item with fire. They then return through
 * play(), which waits for screen 10 with the box shut and GameScreen.started set. The last test
 * leaves play for the main menu. Interruptions are made by calling pauseApp and startApp on the
 * running MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Issue 14: the pause box in play and an interruption of the application. The tests share one
 * MIDlet, run in name order and start in play of level 0 with the pause box closed.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {

	/** Level time played so far, as the timer and the level scripts count it. */
	static long playMs() {
		// Subtracts both pause counters from the wall time since startTime, so time with the box
		// open is left out; tests compare differences of this value, never its absolute size.
		return System.currentTimeMillis() - GameLogic.startTime - GameLogic.pauseElapsedMs - GameLogic.pausedTotalMs;
	}

	static void openBox() throws Exception {
		Phone.tap(Phone.SOFT_RIGHT, 100);
		// Waiting for pauseBoxPercent 100 means keys are sent only once the box has fully opened.
		Phone.waitFor("pause box", 3000, () -> GameLogic.pauseState == 1 && GameLogic.pauseBoxPercent == 100);
	}

	/** Slides the box's selector one item left or right. */
	static void slide(int key, int item) throws Exception {
		Phone.tap(key, 60);
		Phone.waitFor("item " + item, 3000, () -> GameLogic.pauseItem == item && GameLogic.screenState == 0);
	}

	/** The phone shows the application again, as MicroEmulator does when its window is restored. */
	static void resume() throws Exception {
		BSG.s_midlet.startApp();
		// 300 ms gives the game thread time to react to startApp before the test reads state.
		Thread.sleep(300);
	}

	static void play() {
		Phone.waitFor("play", 20000, () -> GameLogic.currentScreen == 10 && GameLogic.pauseState == 0 && GameScreen.started);
	}

	@BeforeClass
	public static void toLevel0() throws Exception {
		PlayTest.play(0);
	}

	@Test
	public void a_pauseBoxStopsTheClockAndCloses() throws Exception {
		openBox();
		assertEquals(GameData.texts[31], GameLogic.titleText);
		assertTrue(GameLogic.bodyText.startsWith(GameData.texts[207]));
		long t = playMs();
		Phone.tap(Phone.DOWN, 300);
		assertEquals("text fits the box: no scroll", 59, GameLogic.pauseTextY);
		Thread.sleep(700);
		assertTrue("clock stopped", playMs() - t < 100);
		Phone.tap(Phone.SOFT_RIGHT, 100);
		play();
		t = playMs();
		Thread.sleep(500);
		// A 500 ms sleep must add at least 400 ms of play time, allowing some slack for thread
		// scheduling.
		assertTrue("clock runs again", playMs() - t >= 400);
		openBox();
		// Fire on the first item, which is selected when the box opens, closes the box and resumes
		// play.
		Phone.tap(Phone.SELECT, 100);
		play();
	}

	@Test
	public void b_soundItemTogglesSoundAndSaves() throws Exception {
		openBox();
		slide(Phone.RIGHT, 1);
		slide(Phone.RIGHT, 2);
		boolean was = GameData.soundOn;
		Phone.tap(Phone.SELECT, 100);
		assertEquals(!was, GameData.soundOn);
		// Restoring the old value before loading proves that the toggled value came from the
		// record.
		GameData.soundOn = was;
		GameData.loadSettings();
		assertEquals("saved", !was, GameData.soundOn);
		Phone.tap(Phone.SOFT_RIGHT, 100);
		play();
	}

	@Test
	public void c_restartReloadsFirstPartWithStartScore() throws Exception {
		// These values are set by hand so the restart shows which are reset (stepCounter and score
		// to 0) and which are kept (lives).
		GameLogic.score = 777;
		GameLogic.stepCounter = 1;
		GameLogic.lives = 2;
		openBox();
		slide(Phone.RIGHT, 1);
		Phone.tap(Phone.SELECT, 100);
		Phone.waitFor("loading", 3000, () -> GameLogic.currentScreen == 14);
		assertEquals(13, GameLogic.paintMode);
		play();
		assertEquals(0, GameLogic.stepCounter);
		assertEquals("score of the level start", 0, GameLogic.score);
		assertEquals("lives kept", 2, GameLogic.lives);
	}

	@Test
	public void d_interruptionInPlayStopsSoundClearsKeysAndOpensBox() throws Exception {
		Phone.press(Phone.RIGHT);
		Thread.sleep(100);
		// A pending sound is set and RIGHT stays held, so pauseApp can be seen clearing both:
		// pendingSound to -1 and keyState to 0.
		GameData.pendingSound = 0;
		BSG.s_midlet.pauseApp();
		assertFalse(GameScreen.visible);
		assertEquals(0, GameScreen.keyState);
		assertEquals(-1, GameData.pendingSound);
		Thread.sleep(700);
		// While the application is hidden the box stays shut; pauseState becomes 1 only after
		// resume.
		assertEquals(0, GameLogic.pauseState);
		resume();
		assertTrue("shown again", GameScreen.visible);
		Phone.waitFor("pause box", 1000, () -> GameLogic.pauseState == 1);
		Phone.release(Phone.RIGHT);
		Phone.tap(Phone.SOFT_RIGHT, 100);
		play();
	}

	@Test
	public void e_interruptionWhileLoadingOpensBoxAfterLoad() throws Exception {
		openBox();
		slide(Phone.RIGHT, 1);
		Phone.tap(Phone.SELECT, 60);
		Phone.waitFor("loading", 3000, () -> GameLogic.currentScreen == 14);
		BSG.s_midlet.pauseApp();
		// Paused during loading, the game sets autoPauseDelay to 4 instead of opening the box; the
		// box then opens shortly after play begins.
		assertEquals(4, GameLogic.autoPauseDelay);
		resume();
		Phone.waitFor("play", 20000, () -> GameLogic.currentScreen == 10);
		Phone.waitFor("pause box", 2000, () -> GameLogic.pauseState == 1);
		Phone.tap(Phone.SOFT_RIGHT, 100);
		play();
	}

	@Test
	public void f_quitReleasesLevelAndGoesToMenu() throws Exception {
		openBox();
		slide(Phone.LEFT, 4);
		Phone.tap(Phone.SELECT, 100);
		Phone.waitFor("main menu", 3000, () -> GameLogic.currentScreen == 5);
		// Quitting releases the level's data, so the HUD sprite and the draw count table are null.
		assertNull(GameLogic.hudSprite);
		assertNull(GameData.drawCounts);
	}
}
