import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

/**
 * Issue 6: level 8's file (levRes8.bin) loads its layers; the player starts on marker 1, the zone
 * pads lie under markers 2 and 3, the mask reads 0 under the bridge band, lookups wrap, and the
 * main layer's view follows the player; the mask hides the player's part over the band.
 */
public class LevelTest {

	static int at(int layer, int x, int y) {
		return Level.tileAt((byte) layer, x, y);
	}

	@Test
	public void level8LoadsMarkersMaskAndScrollsWithThePlayer() throws Exception {
		Phone.menu();
		GameData.unlockStage = 8;
		GameData.tutorialSeen = true;
		GameData.saveSettings();
		StageTest.pick(8);
		assertEquals(0, Level.currentIndex);
		assertEquals(1, Level.markerLayer);
		assertEquals(2, Level.maskLayer);
		assertEquals(32, Level.widths[0]);
		Actor p = GameLogic.player;
		assertEquals("player on marker 1", 1, at(1, GameData.fixedToInt(p.x), GameData.fixedToInt(p.y)));
		for (int m = 2; m <= 3; m++) {
			Level.findMarker(m);
			assertEquals(m, at(1, Level.markerX, Level.markerY));
			int pad = at(0, Level.markerX, Level.markerY);
			assertEquals("zone pad", true, pad >= 2 && pad <= 9);
		}
		// the bridge band: mask cells 15..16 x 20..22 read 0, also one map width away
		assertEquals(0, at(2, 248, 328));
		assertEquals(0, at(2, 248 + 512, 328 - 512));
		assertEquals(1, at(2, 248, 376));
		int x0 = Level.cameraX[0], y0 = Level.cameraY[0];
		Phone.press(Phone.UP);
		Phone.press(Phone.RIGHT);
		Thread.sleep(1500);
		Phone.release(Phone.RIGHT);
		Phone.release(Phone.UP);
		Thread.sleep(200);
		assertNotEquals("view moved", x0 + y0 * 3, Level.cameraX[0] + Level.cameraY[0] * 3);
		assertEquals(GameLogic.originX, Level.cameraX[0]);
		assertEquals(GameLogic.originY, Level.cameraY[0]);
		// the player's part (kind 58, 10 px behind it) is hidden over the band only
		Actor part = null;
		java.lang.reflect.Field pool = Actor.class.getDeclaredField("pool");
		pool.setAccessible(true);
		for (Actor a : (Actor[]) pool.get(null)) if (a.kind == 58) part = a;
		Actor q = part;
		Phone.waitFor("hidden over the band", 3000, () -> place(p, 256, 330) && (p.flags & 0x20) == 0 && (q.flags & 0x20) != 0);
		assertEquals(0, at(2, GameData.fixedToInt(q.x), GameData.fixedToInt(q.y)));
		Phone.waitFor("shown off the band", 3000, () -> place(p, 256, 420) && (q.flags & 0x20) == 0);
	}

	/** Puts the player, facing up, at a pixel position; true when it stands there. */
	static boolean place(Actor p, int x, int y) {
		p.heading = p.targetHeading = p.speed = p.targetSpeed = 0;
		p.x = GameData.intToFixed(x);
		p.y = GameData.intToFixed(y);
		p.angle = 0;
		return true;
	}
}
