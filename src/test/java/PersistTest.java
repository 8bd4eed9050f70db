/*
 * Checks that the saved settings record round-trips and that two digit sequences typed at the menu
 * take effect. restart() changes the fields under test in memory and then reads the record back,
 * so later asserts can only pass on stored values. a_ starts the MIDlet and answers the sound
 * prompt; the later tests reuse that running game in name order.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Issue 15 (and the right soft key at the sound prompt): the saved record, the two cheat sequences. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PersistTest {

	static void keys(String digits) throws Exception {
		// Each char is passed as its int value to Phone.tap, so the digit characters' codes serve
		// as the key codes.
		for (char c : digits.toCharArray())
			Phone.tap(c, 100);
	}

	/** Reads the record back as the start-up does, after spoiling the values in memory. */
	static void restart() {
		GameData.soundOn = !GameData.soundOn;
		GameData.playerName = "X";
		GameData.unlockStage = 0;
		GameData.tutorialSeen = false;
		for (int i = 0; i < 23; i++)
			GameData.achieved[i] = false;
		GameData.highScoreNames[0] = "X";
		GameData.highScores[5] = 0;
		// loadSettings must report success, or the restored values below would mean nothing.
		assertTrue(GameData.loadSettings());
	}

	@Test
	public void a_rightSoftTurnsSoundOffSavesAndOpensMenu() throws Exception {
		Phone.start();
		Phone.waitState(4, 0, 20000);
		GameData.soundOn = true;
		Phone.tap(Phone.SOFT_RIGHT, 100);
		Phone.waitState(5, 1, 3000);
		assertFalse(GameData.soundOn);
		restart();
		assertFalse("saved", GameData.soundOn);
	}

	@Test
	public void b_savedRecordReadsBackSameSettingsNameLevelsAndScores() throws Exception {
		GameData.soundOn = true;
		GameData.playerName = "ZED";
		GameData.tutorialSeen = true;
		GameData.unlockStage = 7;
		GameData.achieved[3] = GameData.achieved[22] = true;
		GameData.highScoreNames[0] = "TOPGUN";
		GameData.highScores[5] = 123456789;
		// The values lie far from defaults, with a nine-digit score, a six-letter name and flags
		// at both ends of achieved, so a lost or shortened field would show.
		assertTrue(GameData.saveSettings());
		restart();
		assertTrue(GameData.soundOn);
		assertEquals("ZED", GameData.playerName);
		assertTrue(GameData.tutorialSeen);
		assertEquals(7, GameData.unlockStage);
		assertTrue(GameData.achieved[3] && GameData.achieved[22] && !GameData.achieved[4]);
		assertEquals("TOPGUN", GameData.highScoreNames[0]);
		assertEquals(123456789, GameData.highScores[5]);
		// Opening with createIfNecessary false fails if the store is missing; a single record
		// after several saves shows that each save replaces the record rather than adding one.
		RecordStore rs = RecordStore.openRecordStore("-DM-BSG-", false);
		assertEquals("one record", 1, rs.getNumRecords());
		rs.closeRecordStore();
	}

	@Test
	public void c_unlockAllSequenceUnlocksEveryLevelSetsNameAndSaves() throws Exception {
		// The sequence is sent in two parts, with a wait for menu state 1 between them.
		keys("8224");
		Phone.waitState(5, 1, 3000);
		keys("28");
		restart();
		// unlockStage 22 and all 23 achievement flags set means every level from 0 to 22 is open.
		assertEquals(22, GameData.unlockStage);
		for (int i = 0; i < 23; i++)
			assertTrue("level " + i, GameData.achieved[i]);
		assertEquals("CHEAT", GameData.playerName);
		assertTrue(GameData.tutorialSeen);
	}

	@Test
	public void d_levelSkipSequenceLetsLeftSoftEndTheLevel() throws Exception {
		keys("02886");
		Phone.waitState(5, 1, 3000);
		keys("82");
		// The second sequence only sets cheatUnlocked in memory and leaves the menu on page 0.
		assertTrue(GameLogic.cheatUnlocked);
		assertEquals(0, GameLogic.menuPage);
		// With progress saved by c_, the first fire opens the continue dialog and the second
		// continues into level select; the loop then fires once on level select and once on the
		// briefing, each after 1.5 s.
		Phone.tap(Phone.SELECT, 100);
		Phone.tap(Phone.SELECT, 100);
		for (int s = 7; s <= 8; s++) {
			final int st = s;
			Phone.waitFor("state " + s, 3000, () -> GameLogic.currentScreen == st);
			Thread.sleep(1500);
			Phone.tap(Phone.SELECT, 100);
		}
		Phone.waitFor("play", 30000, () -> GameLogic.currentScreen == 10);
		Thread.sleep(1000);
		// With the cheat on, left soft in play ends the level at once and shows the debrief
		// screen.
		Phone.tap(Phone.SOFT_LEFT, 100);
		assertEquals("debrief", 9, GameLogic.currentScreen);
	}
}
