import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Issues 7 and 13 (items 7-9): level ends; 25: level 7's marked enemy is not marked on later levels.
 * The tests share one MIDlet and run in name order. A goal is met by setting what the level's own
 * rule reads (kills still needed in countdown, kills of the target lists, the clock); levels whose
 * goal is Stage's "all waves gone" get the goal bit 0x100.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StageTest {

	/** From the briefing: fire loads the level; returns once its course has placed the player. */
	static void play(int level) throws Exception {
		Phone.waitFor("briefing " + level, 5000, () -> GameLogic.currentScreen == 8 && GameLogic.screenState == 2 && GameLogic.currentLevel == level);
		Phone.tap(Phone.SELECT, 120);
		Phone.waitFor("play " + level, 20000, () -> GameLogic.currentScreen == 10);
		Thread.sleep(300);
	}

	/** From the main menu through level select to a level's start (left from the newest level). */
	static void pick(int level) throws Exception {
		Phone.menu();
		Phone.tap(Phone.SELECT, 150);
		Phone.waitFor("continue dialog", 3000, () -> GameLogic.screenState == 4);
		Phone.tap(Phone.SELECT, 150);
		Phone.waitFor("level select", 5000, () -> GameLogic.currentScreen == 7 && GameLogic.screenState == 2);
		while (GameLogic.menuIndex > level) {
			int next = GameLogic.menuIndex - 1;
			Phone.tap(Phone.LEFT, 100);
			Phone.waitFor("level " + next, 5000, () -> GameLogic.menuIndex == next && GameLogic.screenState == 2);
		}
		Phone.tap(Phone.SELECT, 150);
		play(level);
	}

	static void meetGoal(int level) throws Exception {
		switch (level) {
			case 1:
			case 9:
			case 15:
			case 16:
			case 17:
			case 20:
			case 22:
				GameLogic.countdown = 0;
				break;
			case 6:
				GameLogic.killCounts[1] = GameLogic.spawnCounts[1];
			case 2:
			case 4:
			case 13:
			case 19:
				GameLogic.killCounts[0] = GameLogic.spawnCounts[0];
				break;
			case 7:
				for (int i = 0; i < GameLogic.enemyIds.length; i++)
					Actor.find((short) GameLogic.enemyIds[i]).health = 0;
				break;
			case 8:
				// the last of updatePhase's three rounds: zone opens at < 20 s left, the player reaches it
				java.lang.reflect.Field f = GameLogic.class.getDeclaredField("phase");
				f.setAccessible(true);
				f.setInt(null, 1);
				GameLogic.countdown = 0;
				GameLogic.startTime -= 101000;
				Level.findMarker(2);
				Phone.waitFor("zone reached", 5000, () -> {
					GameLogic.player.x = GameData.intToFixed(Level.markerX);
					GameLogic.player.y = GameData.intToFixed(Level.markerY);
					return GameLogic.done;
				});
				break;
			case 11:
				// surviving the clock
				GameLogic.startTime -= 121000;
				break;
			default:
				Phone.waitFor("goal bit", 2000, () -> {
					GameLogic.flags2 |= 0x100;
					return (GameLogic.flags2 & 0x100) != 0;
				});
		}
	}

	@Test
	public void a_everyLevelsGoalOpensDebriefWhichUnlocksAndContinues() throws Exception {
		Phone.menu();
		Phone.tap(Phone.SELECT, 150);
		Phone.waitFor("name entry", 5000, () -> GameLogic.currentScreen == 6 && GameLogic.screenState == 2);
		Phone.tap(Phone.SELECT, 120);
		Phone.waitFor("letter", 3000, () -> GameLogic.nameBuffer.length() == 1);
		Phone.tap(Phone.SOFT_RIGHT, 150);
		for (int level = 0; level <= 22; level++) {
			play(level);
			if (level == 14) {
				// part 1 leads into part 2 (levRes14b, style 3), which leads to the debrief
				meetGoal(level);
				Phone.waitFor("next part", 15000, () -> GameLogic.currentScreen == 14 || GameLogic.currentScreen == 15);
				Phone.waitFor("part 2", 20000, () -> GameLogic.currentScreen == 10);
				assertEquals(1, GameLogic.stepCounter);
				assertEquals(3, GameLogic.controlStyle);
				Thread.sleep(300);
			}
			assertEquals(level, GameLogic.currentLevel);
			// the enemy that level 7 sends to attack is marked there, and on no later level
			if (level == 7)
				Phone.waitFor("enemy sent", 20000, () -> GameLogic.currentEnemyId != -1);
			if (level == 8)
				assertEquals(-1, GameLogic.currentEnemyId);
			meetGoal(level);
			Phone.waitFor("debrief " + level, 30000, () -> GameLogic.currentScreen == 9 && GameLogic.screenState == 2);
			assertTrue("objective " + level, GameData.achieved[level]);
			int unlocked = level == 22 ? 22 : level + 1;
			assertEquals(unlocked, GameData.unlockStage);
			GameData.loadSettings();
			assertEquals("saved", unlocked, GameData.unlockStage);
			Phone.tap(Phone.SELECT, 120);
		}
		Phone.waitFor("main menu after level 22", 10000, () -> GameLogic.currentScreen == 5);
	}

	@Test
	public void b_timeUpOnLevel16LosesTheObjectiveAndPlayGoesOn() throws Exception {
		pick(16);
		GameLogic.startTime -= 181000;
		Phone.waitFor("time-up bit", 3000, () -> (GameLogic.flags2 & 0x200) != 0);
		Thread.sleep(5000);
		assertEquals(10, GameLogic.currentScreen);
		assertEquals(0, GameLogic.flags2 & 0x8100);
		GameLogic.countdown = 0;
		Phone.waitFor("debrief", 10000, () -> GameLogic.currentScreen == 9);
	}

	@Test
	public void c_timeUpOnLevel13FailsAndRetries() throws Exception {
		Phone.waitFor("debrief idle", 5000, () -> GameLogic.screenState == 2);
		Phone.tap(Phone.SELECT, 120);
		play(17);
		Phone.tap(Phone.SOFT_RIGHT, 150);
		Phone.waitFor("pause box", 3000, () -> GameLogic.pauseState == 1);
		Phone.tap(Phone.LEFT, 100);
		Phone.waitFor("quit item", 3000, () -> GameLogic.pauseItem == 4 && GameLogic.screenState == 0);
		Phone.tap(Phone.SELECT, 150);
		pick(13);
		GameLogic.startTime -= 106000;
		Phone.waitFor("retry", 10000, () -> GameLogic.currentScreen == 12 || GameLogic.currentScreen == 14);
		Phone.waitFor("replay", 20000, () -> GameLogic.currentScreen == 10);
		assertEquals(13, GameLogic.currentLevel);
		assertEquals(0, GameLogic.stepCounter);
	}
}
