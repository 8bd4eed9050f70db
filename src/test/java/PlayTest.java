import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Issues 13 (play: move, fire, enemies and drops, HUD, lives, game over, bonus levels), 5 (actors),
 * 8 (effects), 19 (a full pool, the escort's first step), 20 (clean margins) and 25 (aim, drift,
 * falling objects, the HUD before the craft). The tests share one MIDlet and run in name order; each
 * enters its level from the main menu through level select and leaves the game in play or in the menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {

	/** Live actors of a kind (all kinds for -1) in the actor pool. */
	static int count(int kind) throws Exception {
		Field pool = Actor.class.getDeclaredField("pool"), live = Actor.class.getDeclaredField("live");
		pool.setAccessible(true);
		live.setAccessible(true);
		int n = 0;
		for (Actor a : (Actor[]) pool.get(null))
			if (live.getBoolean(a) && (kind == -1 || a.kind == kind))
				n++;
		return n;
	}

	static void setField(String name, int value) throws Exception {
		Field f = GameLogic.class.getDeclaredField(name);
		f.setAccessible(true);
		f.setInt(null, value);
	}

	/** Plays level n, entered from the main menu as the newest unlocked level of a saved profile. */
	static void play(int n) throws Exception {
		Phone.menu();
		GameData.tutorialSeen = true;
		GameData.playerName = "ACE";
		GameData.unlockStage = (byte) n;
		GameData.saveSettings();
		Phone.tap(Phone.SELECT, 150);
		Phone.waitFor("continue dialog", 3000, () -> GameLogic.screenState == 4);
		Phone.tap(Phone.SELECT, 150);
		Phone.waitFor("level select", 5000, () -> GameLogic.currentScreen == 7 && GameLogic.screenState == 2);
		Phone.tap(Phone.SELECT, 150);
		Phone.waitFor("briefing", 5000, () -> GameLogic.currentScreen == 8 && GameLogic.screenState == 2);
		Phone.tap(Phone.SELECT, 150);
		Phone.waitFor("play", 20000, () -> GameLogic.currentScreen == 10 && GameLogic.player != null && GameLogic.player.mode == 1
				&& GameLogic.currentTick > GameLogic.player.spawnTick + 2);
		assertEquals(n, GameLogic.currentLevel);
	}

	/** Pause box, quit item, main menu. */
	static void quit() throws Exception {
		Phone.tap(Phone.SOFT_RIGHT, 150);
		Phone.waitFor("pause box", 3000, () -> GameLogic.pauseState == 1);
		Phone.tap(Phone.LEFT, 100);
		Phone.waitFor("quit item", 3000, () -> GameLogic.pauseItem == 4 && GameLogic.screenState == 0);
		Phone.tap(Phone.SELECT, 150);
		Phone.menu();
	}

	/** Id of a wave enemy above the craft (ids 30..93). */
	static short ahead() {
		for (short id = 30; id < 94; id++) {
			Actor e = Actor.find(id);
			if (e != null && e.y < GameLogic.player.y - (32 << 8))
				return id;
		}
		return 0;
	}

	/** Steers the roadside craft below a wave enemy until their x differ by less than 4 px. */
	static short under() throws Exception {
		Phone.waitFor("enemy ahead", 15000, () -> ahead() != 0);
		short id = ahead();
		for (int i = 0; i < 40; i++) {
			Actor e = Actor.find(id);
			int dx = (e == null ? GameLogic.player.x : e.x) - GameLogic.player.x;
			if (Math.abs(dx) < (4 << 8))
				break;
			Phone.tap(dx < 0 ? Phone.LEFT : Phone.RIGHT, 40);
		}
		return id;
	}

	@Test
	public void a_fireHitsEnemiesWhichDropPickups() throws Exception {
		play(1);
		assertEquals("level 1 scrolls", 0, GameLogic.controlStyle);
		assertTrue("nothing of the loading screen in the left margin", MenuTest.black(0, 0, 24, 299));
		assertEquals(1, count(0));
		// every kill drops +3 '#' ammo (type 107)
		setField("dropCut1", 1000);
		Phone.tap(Phone.SELECT, 100);
		Phone.waitFor("auto-fire", 3000, () -> count(20) >= 2);
		short id = under();
		Actor e = Actor.find(id);
		int y = e.y;
		Phone.waitFor("enemy moves", 3000, () -> e.y > y);
		Phone.waitFor("kill", 8000, () -> Actor.find(id) == null);
		assertTrue(GameLogic.defeatedEnemies > 0);
		assertEquals(90 - GameLogic.defeatedEnemies, GameLogic.countdown);
		assertTrue(GameLogic.hitShots > 0);
		assertEquals(100 * GameLogic.defeatedEnemies, GameLogic.score);
		Phone.waitFor("enemy shots", 8000, () -> count(27) > 0);
		// the craft flies over the drop ahead
		Phone.waitFor("pickup", 8000, () -> GameLogic.secondaryAmmo >= 3);
		assertTrue("+3 ammo message", GameLogic.messageId == 51 || GameLogic.queuedMessageId == 51);
		Phone.tap(Phone.SELECT, 100);
		int shots = GameLogic.shotsFired;
		Thread.sleep(500);
		assertEquals("auto-fire off", shots, GameLogic.shotsFired);
		int ammo = GameLogic.secondaryAmmo;
		for (int i = 0; i <= ammo; i++)
			Phone.tap('#', 100);
		assertEquals(0, GameLogic.secondaryAmmo);
		assertTrue(count(61) > 0);
		GameLogic.specialAmmo = 1;
		Phone.tap('*', 100);
		assertEquals(0, GameLogic.specialAmmo);
		assertEquals(1, count(94));
	}

	@Test
	public void b_hudFollowsHullAndZeroCutsTheMessage() throws Exception {
		Phone.waitFor("message gone", 10000, () -> GameLogic.messageState == 0);
		GameLogic.showMessage(48, 2);
		Phone.waitFor("message shown", 3000, () -> GameLogic.messageState == 3);
		Phone.tap('0', 150);
		// left alone the bar holds 40 frames (about 0.7 s)
		Phone.waitFor("message cut", 100, () -> GameLogic.messageState == 0);
		// no fire: the enemy above shoots the craft
		int hull = GameLogic.player.health;
		under();
		Phone.waitFor("hit", 15000, () -> GameLogic.player.health < hull);
		Phone.waitFor("hull bar", 500, () -> GameLogic.primaryState != 0);
		assertEquals(GameLogic.player.health, GameLogic.lastHealth);
	}

	@Test
	public void bb_targetLevelHudCountsTargetsAndPointsAtOne() throws Exception {
		quit();
		play(2);
		assertTrue("timer", GameLogic.timerShown);
		assertTrue("arrow", GameLogic.cameraLocked && GameLogic.hasTarget);
		assertTrue("counter", GameLogic.canMove);
		assertEquals(12, GameLogic.spawnCounts[0] - GameLogic.killCounts[0]);
		// the arrow points at one of the targets (ids 3..14); destroyed, the next one
		Actor t = null;
		for (short id = 3; id <= 14; id++)
			if (Math.abs(Actor.find(id).x - GameLogic.targetX) + Math.abs(Actor.find(id).y - GameLogic.targetY) <= (16 << 8))
				t = Actor.find(id);
		assertNotNull(t);
		t.health = 0;
		Phone.waitFor("counter 11", 3000, () -> GameLogic.spawnCounts[0] - GameLogic.killCounts[0] == 11);
		Actor gone = t;
		Phone.waitFor("arrow moves on", 3000, () -> Math.abs(gone.x - GameLogic.targetX) + Math.abs(gone.y - GameLogic.targetY) > (16 << 8));
		quit();
		play(1);
	}

	@Test
	public void c_lostLifeRespawnsBlinking() throws Exception {
		Actor p = GameLogic.player;
		p.health = 60;
		under();
		Phone.waitFor("explosion", 15000, () -> GameLogic.lives == 2);
		assertEquals(1, GameLogic.playerState);
		assertTrue(count(42) > 0);
		Phone.waitFor("lives icon", 500, () -> GameLogic.stateIconState != 0);
		Phone.waitFor("respawn", 5000, () -> GameLogic.playerState == 0);
		assertEquals(600, p.health);
		Phone.waitFor("invulnerable", 500, () -> p.hitMode == 2);
		Phone.waitFor("blink", 2000, () -> (p.flags & 0x20) != 0);
		Phone.waitFor("shown", 2000, () -> (p.flags & 0x20) == 0);
		Phone.waitFor("hits on", 8000, () -> p.hitMode == 6);
	}

	@Test
	public void d_gameOverEntersTheScoreAndReturnsToMenu() throws Exception {
		GameLogic.lives = 1;
		GameLogic.score = 70000;
		Phone.tap(Phone.SOFT_RIGHT, 150);
		Phone.waitFor("pause box", 3000, () -> GameLogic.pauseState == 1);
		// the last life goes; a shot on the wreck in its last frames spends no life more
		Actor p = GameLogic.player;
		p.health = 60;
		for (int i = 0; i < 2; i++) {
			Actor.create((short) 27, p.x >> 8, p.y >> 8, (byte) 5, (short) 3, (short) -1);
			Actor.updateAll();
		}
		assertEquals(0, GameLogic.lives);
		assertEquals(2, GameLogic.playerState);
		Phone.tap(Phone.SOFT_RIGHT, 150);
		Phone.waitFor("game over", 20000, () -> GameLogic.currentScreen == 11);
		Phone.waitFor("entered", 2000, () -> GameLogic.screenState == 1);
		GameData.highScores[4] = 0;
		GameData.loadSettings();
		assertEquals(GameLogic.score, GameData.highScores[4]);
		assertEquals("ACE", GameData.highScoreNames[4]);
		assertEquals(60000, GameData.highScores[5]);
		Phone.waitFor("menu", 5000, () -> GameLogic.currentScreen == 5);
	}

	@Test
	public void e_craftMovesAsTheLevelsControlStyleSays() throws Exception {
		// free flight: left/right turn, up flies ahead, the view follows, '*' boosts
		play(0);
		assertEquals(1, GameLogic.controlStyle);
		Actor p = GameLogic.player;
		int x = p.x, y = p.y;
		Phone.tap(Phone.UP, 500);
		assertTrue(p.y < y);
		assertEquals(x, p.x);
		GameLogic.turboCharges = 1;
		Phone.tap('*', 100);
		assertEquals(0, GameLogic.turboCharges);
		assertTrue(count(40) > 0);
		Phone.waitFor("view follows", 3000, () -> GameLogic.player.y > GameLogic.originY && GameLogic.player.y < GameLogic.originY + (168 << 8));
		Phone.tap(Phone.LEFT, 150);
		assertTrue(p.angle > 180);
		Phone.tap(Phone.RIGHT, 300);
		assertTrue(p.angle < 180);
		quit();
		// left/right only; the view scrolls up with the craft
		play(11);
		assertEquals(2, GameLogic.controlStyle);
		p = GameLogic.player;
		int sy = p.y - GameLogic.originY;
		x = p.x;
		Phone.tap(Phone.UP, 300);
		assertEquals(sy, p.y - GameLogic.originY);
		Phone.tap(Phone.LEFT, 300);
		assertTrue(p.x < x);
		quit();
		// patrol: flies up by itself at the start, left strafes
		play(5);
		assertEquals(3, GameLogic.controlStyle);
		p = GameLogic.player;
		x = p.x;
		y = p.y;
		assertEquals(0, p.angle);
		Phone.tap(Phone.LEFT, 300);
		assertTrue(p.x < x);
		assertTrue(p.y < y);
		quit();
	}

	@Test
	public void f_secondLoadLeavesNothingOfTheFirst() throws Exception {
		play(1);
		Phone.tap(Phone.SELECT, 100);
		Phone.waitFor("enemies and shots", 15000, () -> count(9) > 0 && count(20) > 0 && count(-1) > 8);
		// pause box, restart item: the level loads again
		Phone.tap(Phone.SOFT_RIGHT, 150);
		Phone.waitFor("pause box", 3000, () -> GameLogic.pauseState == 1);
		Phone.tap(Phone.RIGHT, 100);
		Phone.waitFor("restart item", 3000, () -> GameLogic.pauseItem == 1 && GameLogic.screenState == 0);
		Phone.tap(Phone.SELECT, 150);
		Phone.waitFor("reload", 5000, () -> GameLogic.currentScreen != 10);
		Phone.waitFor("play", 20000, () -> GameLogic.currentScreen == 10 && count(0) == 1
				&& GameLogic.currentTick > 2 && GameLogic.currentTick < 100);
		assertEquals(1, count(-1));
		int queued = 0;
		for (int row = 3; row <= 5; row++)
			queued += GameData.drawCounts[row];
		assertEquals(1, queued);
		quit();
	}

	@Test
	public void g_bonusLevelsAreTitledBonus1And2() throws Exception {
		play(22);
		assertEquals(GameData.texts[32] + 2, GameLogic.titleText);
		quit();
		GameData.unlockStage = 22;
		GameData.saveSettings();
		Phone.tap(Phone.SELECT, 150);
		Phone.waitFor("continue dialog", 3000, () -> GameLogic.screenState == 4);
		Phone.tap(Phone.SELECT, 150);
		Phone.waitFor("level select", 5000, () -> GameLogic.currentScreen == 7 && GameLogic.screenState == 2);
		Phone.tap(Phone.LEFT, 100);
		Phone.waitFor("level 21", 5000, () -> GameLogic.menuIndex == 21 && GameLogic.screenState == 2);
		Phone.tap(Phone.SELECT, 150);
		Phone.waitFor("briefing", 5000, () -> GameLogic.currentScreen == 8 && GameLogic.screenState == 2);
		Phone.tap(Phone.SELECT, 150);
		Phone.waitFor("loading", 5000, () -> GameLogic.currentScreen == 14);
		assertEquals(21, GameLogic.currentLevel);
		assertEquals(GameData.texts[32] + 1, GameLogic.titleText);
		assertTrue(GameLogic.titleText.indexOf("Bonus 1") >= 0);
		Phone.waitFor("play", 20000, () -> GameLogic.currentScreen == 10 && GameLogic.pauseState == 0);
		quit();
	}

	@Test
	public void h_highScoreGoesAboveEqualScoresAndOnlyIntoTheTopSix() throws Exception {
		int[] scores = { 600, 500, 400, 300, 200, 100 };
		String[] names = { "A", "B", "C", "D", "E", "F" };
		System.arraycopy(scores, 0, GameData.highScores, 0, 6);
		System.arraycopy(names, 0, GameData.highScoreNames, 0, 6);
		GameData.playerName = "NEW";
		assertFalse(GameData.insertHighScore(99));
		assertTrue(GameData.insertHighScore(400));
		assertEquals(400, GameData.highScores[2]);
		assertEquals("NEW", GameData.highScoreNames[2]);
		assertEquals("C", GameData.highScoreNames[3]);
		assertEquals(400, GameData.highScores[3]);
		assertEquals("E", GameData.highScoreNames[5]);
		assertTrue(GameData.insertHighScore(700));
		assertEquals("NEW", GameData.highScoreNames[0]);
		assertEquals("D", GameData.highScoreNames[5]);
	}

	@Test
	public void i_shotsTakeHealthAndKillWithinEightPixels() throws Exception {
		play(1);
		Phone.tap(Phone.SOFT_RIGHT, 150);
		Phone.waitFor("pause box", 3000, () -> GameLogic.pauseState == 1);
		// the game stands still in the pause box; one frame of the actors is run here
		Actor p = GameLogic.player;
		int px = p.x >> 8, py = p.y >> 8;
		Actor t = Actor.create((short) 9, px + 40, py, (byte) 3, (short) 3, (short) -1);
		t.health = 90;
		Actor near = Actor.create((short) 20, px + 47, py - 7, (byte) 5, (short) 3, (short) -1);
		Actor far = Actor.create((short) 20, px + 48, py, (byte) 5, (short) 3, (short) -1);
		Actor.updateAll();
		assertEquals(30, t.health);
		assertTrue((near.flags & 2) != 0);
		assertEquals(0, far.flags & 2);
		int score = GameLogic.score;
		far.x = t.x;
		Actor.updateAll();
		assertTrue((t.flags & 2) != 0);
		assertEquals(score + 100, GameLogic.score);
		// an enemy shot takes 60 of the craft's hull; the last 60 cost a life
		p.health = 120;
		int lives = GameLogic.lives;
		Actor.create((short) 27, px, py, (byte) 5, (short) 3, (short) -1);
		Actor.updateAll();
		assertEquals(60, p.health);
		assertEquals(lives, GameLogic.lives);
		Actor.create((short) 27, px, py, (byte) 5, (short) 3, (short) -1);
		Actor.updateAll();
		assertEquals(lives - 1, GameLogic.lives);
		assertEquals(1, GameLogic.playerState);
		Actor.clear();
	}

	@Test
	public void ia_hudWithoutCraftAimAcrossNorthHomeAgainIdleDriftAndFallingObjects() throws Exception {
		// still in i_'s pause box: the painters and behaviours are called here as the game does
		Actor p = GameLogic.player;
		int px = p.x >> 8, py = p.y >> 8;
		// before a level's first step has made the craft, the HUD paints without it
		GameLogic.player = null;
		try {
			GameLogic.paintHudOverlays(javax.microedition.lcdui.Image.createImage(132, 176).getGraphics());
		} finally {
			GameLogic.player = p;
		}
		// the craft lies at bearing 3 from an enemy facing 355, and from a turret turned to 356
		Actor e = Actor.create((short) 9, px - 9, py + 100, (byte) 3, (short) 3, (short) -1);
		e.angle = 355;
		e.waitTimer = GameData.intToFixed(10);
		// back home (mode 2) with the craft 100 px off, past its leash of 90: it sets out again
		e.mode = 2;
		e.homeX = e.x;
		e.homeY = e.y;
		e.lerpT = GameData.intToFixed(90);
		GameLogic.steerToward(e, p.x, p.y, (short) 0);
		assertTrue("fires 8 degrees off", e.cooldown > GameLogic.currentTick);
		assertEquals(1, e.mode);
		e.turretAngle = 355;
		GameLogic.steerTowardTarget(e, new int[] { 0, 1, 30, 100 }, 1, false);
		assertTrue("turret fires 7 degrees off", e.fireCooldown > 0);
		// an idle enemy keeps its point up and to the left until it is near
		e.stage = e.x + (100 << 8);
		e.size = e.y;
		int hx = e.homeX = e.x - (30 << 8), hy = e.homeY = e.y - (30 << 8);
		GameLogic.moveSprite(e, 1, 16, 20);
		assertEquals(hx, e.homeX);
		assertEquals(hy, e.homeY);
		// a falling object's velocity of 1.2 straight down is not taken for an angle
		Actor f = Actor.create((short) 69, px, py - 100, Stage.layers[4], (short) 3, (short) -1);
		f.setup(0, (short) 173, (short) 0, (short) 0, (short) GameData.decimalToFixed(12, 1), (short) 0, (short) 0);
		Actor.updateAll();
		assertEquals(GameData.intToFixed(180), f.heading);
		// with no enemy sent (-1, as after any level left) it is drawn without the marker
		GameLogic.currentEnemyId = -1;
		Thread.sleep(300);
		assertEquals("unmarked", 0, f.size);
		e.flags |= 2;
		f.flags |= 2;
		Actor.updateAll();
		Actor.clear();
	}

	@Test
	public void j_escortWaitsForItsFirstTickAndShotsPastTheFullPoolPlayOn() throws Exception {
		// still in i_'s pause box: the actors are made and stepped here as Stage and spawnAtAngle do
		Actor p = GameLogic.player;
		// an escort made on this tick leaves the bar alone until the next, which sets its full value
		GameLogic.secondaryValue = GameLogic.secondaryLastValue = GameLogic.secondaryMax = 0;
		Actor e = Actor.create((short) 92, p.x >> 8, p.y >> 8, (byte) 3, (short) 3, (short) -1);
		e.health = 800;
		e.setup(0, (short) 7, (short) 2, (short) 800, (short) 0, (short) 0, (short) 0);
		Actor.updateAll();
		assertEquals("bar not started", 0, GameLogic.secondaryValue);
		GameLogic.currentTick++;
		Actor.updateAll();
		assertEquals(800, GameLogic.secondaryMax);
		// more shots than the pool holds: the spare takes the rest and gives their count back
		int shots = GameLogic.liveShots0, live = count(27);
		for (int i = 0; i < 200; i++)
			GameLogic.spawnAtAngle(27, 124, p.x, p.y - (100 << 8), 0, 0, 0, 0, 0);
		assertEquals(127, count(-1));
		assertEquals(count(27) - live, GameLogic.liveShots0 - shots);
		Phone.tap(Phone.SOFT_RIGHT, 150);
		int tick = GameLogic.currentTick;
		Phone.waitFor("play goes on", 5000, () -> GameLogic.pauseState == 0 && GameLogic.currentTick > tick + 30);
	}
}
