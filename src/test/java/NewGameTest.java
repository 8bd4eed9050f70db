/*
 * Drives the game only by timed key taps and then polls GameLogic and GameData fields until the
 * expected screen and state appear. Each test picks up where the one before left off. a_ names a
 * player and reaches play. b_ quits and writes unlocked progress so the continue dialog appears.
 * c_ moves through level select. d_ resets progress from the dialog, which leaves name entry open
 * for e_. Screen numbers are only read back and compared, never set.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Issue 12: new game, name entry, continue dialog, level select, briefing, level loading. The tests
 * share one MIDlet and run in name order; each starts and ends in the main menu (a_ ends in play,
 * b_ brings it back).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewGameTest {

	/**
	 * With no progress saved, fire on the menu leads to name entry; b_ and d_ show that the same
	 * key opens the continue dialog once levels are unlocked.
	 */
	static void nameEntry() throws Exception {
		Phone.menu();
		Phone.tap(Phone.SELECT, 150);
		Phone.waitFor("name entry", 5000, () -> GameLogic.currentScreen == 6 && GameLogic.screenState == 2);
	}

	static void addLetter(int length) throws Exception {
		// Waiting for charScrollPos 0 and the new length keeps the next tap from arriving while
		// the wheel still moves or before the letter is appended.
		Phone.tap(Phone.SELECT, 120);
		Phone.waitFor("letter " + length, 3000, () -> GameLogic.charScrollPos == 0 && GameLogic.nameBuffer.length() == length);
	}

	/** Turns the wheel with a short press and returns the letter it stops on. */
	static char turn(int key) throws Exception {
		// A 60 ms tap moves the wheel a single step; screenState returning to 2 marks the wheel as
		// stopped, so the letter read afterwards is final.
		Phone.tap(key, 60);
		Phone.waitFor("wheel stop", 3000, () -> GameLogic.screenState == 2);
		return GameLogic.currentLetter;
	}

	@Test
	public void a_newGameNameEntryThenBriefingAndLoading() throws Exception {
		nameEntry();
		// The first turn's letter is thrown away; only the second is kept, so two right turns must
		// land past 'A'.
		turn(Phone.RIGHT);
		char first = turn(Phone.RIGHT);
		assertTrue("right turns forward", first > 'A');
		addLetter(1);
		char second = turn(Phone.LEFT);
		assertTrue("left turns back", second < first);
		addLetter(2);
		addLetter(3);
		// Left soft deletes the last letter: three letters were added and two remain, so the saved
		// name is first followed by second.
		Phone.tap(Phone.SOFT_LEFT, 150);
		Phone.waitFor("delete", 2000, () -> GameLogic.nameBuffer.length() == 2);
		assertEquals(6, GameLogic.currentScreen);
		// Right soft confirms the name and goes straight to the briefing of level 0, skipping
		// level select.
		Phone.tap(Phone.SOFT_RIGHT, 150);
		Phone.waitFor("briefing", 5000, () -> GameLogic.currentScreen == 8 && GameLogic.screenState == 2);
		String name = "" + first + second;
		assertEquals(name, GameData.playerName);
		assertEquals(0, GameLogic.currentLevel);
		// Clearing the name before loadSettings proves that the value read back comes from the
		// stored record and not from memory.
		GameData.playerName = null;
		GameData.loadSettings();
		assertEquals("saved name", name, GameData.playerName);
		assertTrue(GameData.tutorialSeen);

		// Briefing reached from name entry: no way back; up/down scroll the text; fire loads the level.
		Phone.tap(Phone.SOFT_LEFT, 150);
		assertEquals(8, GameLogic.currentScreen);
		Phone.tap(Phone.DOWN, 400);
		// scrollTextY starts at 50 and falls while down is held; the longer up press brings it
		// back and it stops at 50.
		assertTrue("scrolled down", GameLogic.scrollTextY < 50);
		Phone.tap(Phone.UP, 600);
		assertEquals(50, GameLogic.scrollTextY);
		Phone.tap(Phone.SELECT, 100);
		Phone.waitFor("loading", 3000, () -> GameLogic.currentScreen == 14);
		// The loading screen uses paint mode 13 with texts[31] as its title; PauseTest checks the
		// same pair on a restart.
		assertEquals(13, GameLogic.paintMode);
		assertEquals(GameData.texts[31], GameLogic.titleText);
		Phone.waitFor("play", 20000, () -> GameLogic.currentScreen == 10);
	}

	@Test
	public void b_continueDialogOpensLevelSelectOnNewestLevel() throws Exception {
		// from play back to the menu through the pause box's quit item
		Phone.tap(Phone.SOFT_RIGHT, 150);
		// Right soft opens the pause box in play; one left slide from the first item wraps round
		// to item 4, the quit item.
		Phone.waitFor("pause box", 3000, () -> GameLogic.pauseState == 1);
		Phone.tap(Phone.LEFT, 100);
		Phone.waitFor("quit item", 3000, () -> GameLogic.pauseItem == 4 && GameLogic.screenState == 0);
		Phone.tap(Phone.SELECT, 150);
		// Progress is written right after quitting, so the menu finds three unlocked levels and
		// fire opens the continue dialog instead of name entry.
		GameData.unlockStage = 3;
		GameData.saveSettings();
		Phone.menu();
		Phone.tap(Phone.SELECT, 150);
		Phone.waitFor("continue dialog", 3000, () -> GameLogic.screenState == 4);
		// Left soft cancels the dialog back to menu state 1; opening it a second time checks that
		// it can be reopened.
		Phone.tap(Phone.SOFT_LEFT, 150);
		Phone.waitFor("dialog closed", 3000, () -> GameLogic.screenState == 1);
		Phone.tap(Phone.SELECT, 150);
		Phone.waitFor("continue dialog", 3000, () -> GameLogic.screenState == 4);
		// Fire on the dialog's default choice continues, and level select opens on the newest
		// unlocked level, 3.
		Phone.tap(Phone.SELECT, 150);
		Phone.waitFor("level select", 3000, () -> GameLogic.currentScreen == 7);
		assertEquals(3, GameLogic.menuIndex);
	}

	@Test
	public void c_levelSelectStaysWithinUnlockedLevelsAndBacksOut() throws Exception {
		Phone.waitFor("level select idle", 5000, () -> GameLogic.screenState == 2);
		// A 300 ms right press on the newest level must leave menuIndex at unlockStage.
		Phone.tap(Phone.RIGHT, 300);
		assertEquals("no level past the newest unlocked", 3, GameLogic.menuIndex);
		assertEquals(2, GameLogic.screenState);
		// Holding left runs the selection down to level 0; holding a further 500 ms shows it stops
		// there.
		Phone.press(Phone.LEFT);
		Phone.waitFor("level 0", 8000, () -> GameLogic.menuIndex == 0 && GameLogic.screenState == 2);
		Thread.sleep(500);
		Phone.release(Phone.LEFT);
		assertEquals("no level below 0", 0, GameLogic.menuIndex);
		Phone.tap(Phone.RIGHT, 100);
		Phone.waitFor("level 1", 5000, () -> GameLogic.menuIndex == 1 && GameLogic.screenState == 2);
		Phone.tap(Phone.SELECT, 150);
		Phone.waitFor("briefing", 5000, () -> GameLogic.currentScreen == 8 && GameLogic.screenState == 2);
		assertEquals(1, GameLogic.currentLevel);
		// briefing chosen in level select goes back there, and level select then back to the menu
		Phone.tap(Phone.SOFT_LEFT, 150);
		Phone.waitFor("back to level select", 5000, () -> GameLogic.currentScreen == 7 && GameLogic.screenState == 2);
		Phone.tap(Phone.SOFT_LEFT, 150);
		Phone.menu();
	}

	@Test
	public void d_newGameFromDialogResetsProgress() throws Exception {
		Phone.menu();
		Phone.tap(Phone.SELECT, 150);
		Phone.waitFor("continue dialog", 3000, () -> GameLogic.screenState == 4);
		// Down moves to the dialog's second choice, new game; reading the record afterwards shows
		// it already reset to no unlocked levels and the tutorial unseen.
		Phone.tap(Phone.DOWN, 150);
		Phone.tap(Phone.SELECT, 150);
		Phone.waitFor("name entry", 3000, () -> GameLogic.currentScreen == 6);
		GameData.loadSettings();
		assertEquals(0, GameData.unlockStage);
		assertFalse(GameData.tutorialSeen);
	}

	@Test
	public void e_nameEntryKeepsSixLettersAndEmptyNameBacksOut() throws Exception {
		Phone.waitFor("name entry idle", 5000, () -> GameLogic.currentScreen == 6 && GameLogic.screenState == 2);
		for (int i = 1; i <= 6; i++)
			addLetter(i);
		// A seventh fire after six letters is ignored; the length is read after 400 ms so any late
		// append would be seen.
		Phone.tap(Phone.SELECT, 150);
		Thread.sleep(400);
		assertEquals(6, GameLogic.nameBuffer.length());
		// Each left soft removes one letter by the time the tap returns. At zero letters the
		// screen is still name entry, and one more left soft leaves for the menu.
		for (int i = 5; i >= 0; i--) {
			Phone.tap(Phone.SOFT_LEFT, 100);
			assertEquals(i, GameLogic.nameBuffer.length());
		}
		assertEquals(6, GameLogic.currentScreen);
		Phone.tap(Phone.SOFT_LEFT, 150);
		Phone.menu();
	}
}
