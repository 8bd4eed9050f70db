/*
 * Starts the game, waits for its font and a screen past the first, then calls the private
 * GameData.wrapText by reflection and checks its output. The output joins lines with '|' and
 * closes with '||'. Each line must measure under the width, and the words must come back
 * unchanged.
 */
import java.lang.reflect.Method;

import static org.junit.Assert.*;
import org.junit.Test;

/** The game's font measures texts, and GameData.wrapText breaks them to a width with it. */
public class FontTest {

	@Test
	public void wrapTextBreaksAtSpacesToTheWidth() throws Exception {
		Phone.start();
		Phone.waitFor("font", 20000, () -> GameData.font != null && GameLogic.currentScreen > 0);
		FontMetrics font = GameData.font;
		int one = font.getWidth("ab", 0, 1);
		assertTrue(one > 0);
		// A char the font lacks takes no width.
		assertEquals(font.getWidth("a", 0, 1), font.getWidth("a\u00e9", 0, 2));

		Method wrap = GameData.class.getDeclaredMethod("wrapText", String.class, FontMetrics.class, int.class);
		wrap.setAccessible(true);
		String text = "Destroy all the targets before the time runs out";
		// One pixel more than the first three words lets exactly those words share a line, because
		// every line must measure strictly under width; the fourth word must then break, which the
		// check on lines[0] depends on.
		int width = font.getWidth("Destroy all the", 0, 15) + 1;
		String wrapped = (String) wrap.invoke(null, text, font, width);
		assertTrue(wrapped.endsWith("||"));
		String[] lines = wrapped.substring(0, wrapped.length() - 2).split("\\|");
		assertTrue(lines.length > 2);
		assertEquals("Destroy all the", lines[0]);
		for (int i = 0; i < lines.length; i++)
			assertTrue(lines[i], font.getWidth(lines[i], 0, lines[i].length()) < width);
		assertEquals(text, wrapped.substring(0, wrapped.length() - 2).replace('|', ' '));
	}
}
