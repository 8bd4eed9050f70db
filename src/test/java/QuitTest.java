/*
 * Runs in name order on one shared MIDlet, each test starting where the last left the game: the
 * sound prompt answered with both soft keys, then the main menu's quit dialog answered no, then
 * yes.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Issue 11: both soft keys at the sound prompt, the quit dialog's choice, quitting the application. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class QuitTest {

	@Test
	public void a_bothSoftKeysInOneFrameLeaveSoundOffAndSave() throws Exception {
		Phone.start();
		Phone.waitState(4, 0, 20000);
		Thread.sleep(200);
		// Both keys go down before either is released, so the logic loop sees them held in the
		// same frame.
		Phone.press(Phone.SOFT_LEFT);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitState(5, 1, 3000);
		Phone.release(Phone.SOFT_LEFT);
		Phone.release(Phone.SOFT_RIGHT);
		assertFalse(GameData.soundOn);
		// Setting sound on first makes the next assertion read the saved value, not the one still
		// in memory.
		GameData.soundOn = true;
		GameData.loadSettings();
		assertFalse("saved", GameData.soundOn);
	}

	@Test
	public void b_quitDialogStartsOnNoClampsChoiceHasNoBackAndNoReturnsToMenu() throws Exception {
		Phone.tap(Phone.LEFT, 100);
		Phone.waitState(5, 1, 3000);
		assertEquals(5, GameLogic.menuPage);
		Phone.tap(Phone.SELECT, 100);
		assertEquals(3, GameLogic.screenState);
		assertEquals(0, GameLogic.optionIndex);
		Phone.tap(Phone.SOFT_LEFT, 100);
		assertEquals("no back key", 3, GameLogic.screenState);
		// Two taps down from index 0 still give 1, so the choice stops at its last item.
		Phone.tap(Phone.DOWN, 100);
		Phone.tap(Phone.DOWN, 100);
		assertEquals(1, GameLogic.optionIndex);
		Phone.tap(Phone.UP, 100);
		Phone.tap(Phone.UP, 100);
		assertEquals(0, GameLogic.optionIndex);
		Phone.tap(Phone.SELECT, 100);
		assertEquals(5, GameLogic.currentScreen);
		assertEquals(1, GameLogic.screenState);
	}

	@Test
	public void c_yesShowsClosingLogoAndEndsTheApplication() throws Exception {
		Phone.tap(Phone.SELECT, 100);
		Phone.tap(Phone.DOWN, 100);
		Phone.tap(Phone.SELECT, 100);
		assertEquals(13, GameLogic.currentScreen);
		long t = System.currentTimeMillis();
		Phone.waitFor("application ended", 6000, () -> BSG.s_screen == null && MIDletBridge.getCurrentMIDlet() != BSG.s_midlet);
		// The closing logo holds about three seconds, checked to within 400 ms.
		assertEquals(3000, System.currentTimeMillis() - t, 400);
		assertEquals(16, GameLogic.currentScreen);
	}
}
