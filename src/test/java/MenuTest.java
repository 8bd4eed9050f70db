import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Image;
import javax.sound.midi.MidiSystem;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Issues 11, 20, 21 and 25: start-up, sound prompt (left soft = on, the menu music), a cleared canvas beside the screens, main menu items, help/about, high scores, options. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

	/** Paints the canvas until two paints agree (the game thread paints too) and hashes the given part of the game's 132x176 area. */
	static int frame(int x, int y, int w, int h) throws Exception {
		int last = 0;
		for (int i = 0;; i++) {
			Image img = Image.createImage(240, 299);
			BSG.s_screen.paint(img.getGraphics());
			BufferedImage bi = (BufferedImage) img.getClass().getMethod("getImage").invoke(img);
			int hash = java.util.Arrays.hashCode(bi.getRGB(x, y, w, h, null, 0, w));
			if (i > 0 && hash == last)
				return hash;
			last = hash;
		}
	}

	static int frame() throws Exception {
		return frame(0, 0, 132, 176);
	}

	/** Whether the given part of the canvas is plain background (black). */
	static boolean black(int x, int y, int w, int h) throws Exception {
		int[] plain = new int[w * h];
		java.util.Arrays.fill(plain, 0xff000000);
		return java.util.Arrays.hashCode(plain) == frame(x, y, w, h);
	}

	/** Moves the carousel one item and waits until it settles. */
	static void move(int key, int item) throws Exception {
		Phone.tap(key, 100);
		Phone.waitState(5, 1, 3000);
		assertEquals(item, GameLogic.menuPage);
	}

	/** The sound label on the options item, between its pulsing markers. */
	static int label() throws Exception {
		return frame(50, 14 + GameData.fontHeight + 2, 32, GameData.fontHeight);
	}

	/** Whether the saved record holds the given sound choice (in memory the opposite is set first). */
	static boolean savedSound(boolean on) {
		GameData.soundOn = !on;
		GameData.loadSettings();
		return GameData.soundOn == on;
	}

	@Test
	public void a_startFillsLoadingShowsLogosForTheirTimesThenSoundPrompt() throws Exception {
		Phone.start();
		long[] at = new long[5];
		for (int s = 1; s <= 4; s++) {
			final int st = s;
			Phone.waitFor("state " + s, 20000, () -> GameLogic.currentScreen == st);
			at[s] = System.currentTimeMillis();
			if (s == 1)
				assertEquals("loading bar full", 255, GameLogic.currentY);
		}
		assertEquals(3000, at[2] - at[1], 300);
		assertEquals(3000, at[3] - at[2], 300);
		assertEquals(2000, at[4] - at[3], 300);
	}

	@Test
	public void b_leftSoftTurnsSoundOnSavesAndOpensMenu() throws Exception {
		GameData.soundOn = false;
		Phone.tap(Phone.SOFT_LEFT, 100);
		Phone.waitState(5, 1, 3000);
		assertTrue(GameData.soundOn);
		assertTrue("saved", savedSound(true));
		// the menu music it starts (sound 0) and sound 1 ship as MIDI files of their own
		Phone.waitFor("menu music", 3000, () -> GameData.playingSound == GameData.soundIndex[0]);
		assertNotEquals(GameData.soundIndex[0], GameData.soundIndex[1]);
		for (int id = 0; id <= 1; id++)
			assertNotNull(MidiSystem.getSequence(BSG.class.getResourceAsStream("/" + GameData.soundNames[GameData.soundIndex[id]])));
		// a sound with no player (one that failed to load) is dropped and holds back none after it
		GameData.stopAllSounds();
		GameData.playingSound = -1;
		int none = GameData.soundIndex[1];
		javax.microedition.media.Player kept = GameData.players[none];
		GameData.players[none] = null;
		try {
			GameData.playSound(1);
			Phone.waitFor("dropped", 3000, () -> GameData.pendingSound == -1);
			GameData.playSound(0);
			Phone.waitFor("next sound", 3000, () -> GameData.pendingSound == -1 && GameData.playingSound == GameData.soundIndex[0]);
		} finally {
			GameData.players[none] = kept;
		}
	}

	@Test
	public void c_leftRightWalkSixItemsEachWithOwnScreen() throws Exception {
		assertTrue("nothing of an earlier frame beside the 132x176 screen", black(132, 0, 108, 299));
		Set<Integer> frames = new HashSet<Integer>();
		frames.add(Integer.valueOf(frame()));
		for (int i = 1; i <= 6; i++) {
			move(Phone.RIGHT, i % 6);
			frames.add(Integer.valueOf(frame()));
		}
		assertEquals("six distinct screens", 6, frames.size());
		move(Phone.LEFT, 5);
		move(Phone.LEFT, 4);
	}

	@Test
	public void d_aboutShowsVersionHelpScrollsUpAndDown() throws Exception {
		// About (item 4) is short enough to fit, so only help scrolls
		assertTrue(GameData.texts[10].endsWith(String.valueOf(BSG.s_midlet.getAppProperty("MIDlet-Version"))));
		for (int i = 3; i > 0; i--)
			move(Phone.LEFT, i);
		int before = frame();
		Phone.tap(Phone.DOWN, 400);
		assertTrue("scrolled down", GameLogic.textY2 < 20);
		assertNotEquals(before, frame());
		Phone.tap(Phone.UP, 1500);
		assertEquals("back at the top", 20, GameLogic.textY2);
	}

	@Test
	public void e_highScoresSlideInWithNamesAndScores() throws Exception {
		move(Phone.RIGHT, 2);
		Phone.waitFor("rows in place", 3000, () -> GameLogic.itemTimer == 0);
		assertEquals("ACE", GameData.highScoreNames[0]);
		assertEquals(200000, GameData.highScores[0]);
		int shown = frame();
		GameData.highScores[9]++;
		assertNotEquals("table drawn from the scores", shown, frame());
	}

	@Test
	public void f_optionsFireTogglesSoundLabelAndSaves() throws Exception {
		move(Phone.RIGHT, 3);
		int on = label();
		Phone.tap(Phone.SELECT, 100);
		assertFalse(GameData.soundOn);
		assertNotEquals("label follows", on, label());
		assertTrue(savedSound(false));
		Phone.tap(Phone.SELECT, 100);
		assertTrue(GameData.soundOn);
		assertEquals(on, label());
		assertTrue(savedSound(true));
	}
}
