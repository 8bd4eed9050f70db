import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Bitmap font read from a jar resource. The glyph strip carries its own colours (yellow ink with a
 * black outline), so text reads on any background and the Graphics colour is not used. Drawing
 * keeps the caller's clip. Anchors are the game's own: 1 centre, 2 right, anything else left, and
 * y is always the top of the text. A '|' ends a line.
 */
public final class FontMetrics {
	public static final byte ANCHOR_CENTER = 1;
	public static final byte ANCHOR_RIGHT = 2;
	public static final byte ANCHOR_LEFT = 4;
	public static final char LINE_BREAK = '|';

	/* Vertical step between lines of the wrapped draw; GameData.loadFont sets it */
	public int lineSpacing;

	private Image glyphImage;
	private int height;
	private int firstChar;
	private int cellWidths[];
	private int cellX[];

	/* Reads the font: u8 height, u8 first char, u8 count, count x u8 cell width, then the PNG strip */
	public FontMetrics(String resourcePath) {
		try {
			InputStream inStream = getClass().getResourceAsStream(resourcePath);
			height = inStream.read();
			firstChar = inStream.read();
			int count = inStream.read();
			cellWidths = new int[count];
			cellX = new int[count];
			int x = 0;
			for (int i = 0; i < count; i++) {
				cellX[i] = x;
				cellWidths[i] = inStream.read();
				x += cellWidths[i];
			}
			// The PNG runs to the end of the file.
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			int b;
			while ((b = inStream.read()) != -1) png.write(b);
			inStream.close();
			glyphImage = Image.createImage(png.toByteArray(), 0, png.size());
		} catch (Exception e) {
		}
		lineSpacing = height + 4;
	}

	/* Returns the glyph height */
	public int getHeight() {
		return height;
	}

	/* Returns how far a char moves the pen; chars the font lacks take no width */
	private int advance(char c) {
		int i = c - firstChar;
		if ((i < 0) || (i >= cellWidths.length) || (cellWidths[i] == 0)) return 0;
		// Cells hold a 1 px outline on each side; neighbouring glyphs share an outline column.
		return cellWidths[i] - 1;
	}

	/* Returns the width of length chars of s from offset */
	public int getWidth(String s, int offset, int length) {
		int width = 0;
		for (int i = offset; i < offset + length; i++) {
			width += advance(s.charAt(i));
		}
		return width;
	}

	/* Returns the width of s */
	public int getWidth(String s) {
		return getWidth(s, 0, s.length());
	}

	/* Returns the height of s split at '|', as drawWrappedString steps it */
	public int getTextHeight(String s) {
		int lines = 0;
		int start = 0;
		while (start < s.length()) {
			int end = s.indexOf(LINE_BREAK, start);
			if (end < 0) end = s.length();
			lines++;
			start = end + 1;
		}
		return lines * lineSpacing;
	}

	/* Draws chars start..end-1 of s as one line and returns the x just right of it */
	private int drawLine(Graphics g, String s, int start, int end, int x, int y, byte anchor) {
		int width = getWidth(s, start, end - start);
		if ((anchor & ANCHOR_CENTER) != 0) x -= width >> 1;
		else if ((anchor & ANCHOR_RIGHT) != 0) x -= width;
		for (int i = start; i < end; i++) {
			int w = advance(s.charAt(i));
			if (w > 0) {
				int k = s.charAt(i) - firstChar;
				// drawRegion keeps the clip.
				g.drawRegion(glyphImage, cellX[k], 0, cellWidths[k], height, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
			}
			x += w;
		}
		return x;
	}

	/* Draws s up to its first '|' and returns the x just right of it */
	public int drawString(Graphics g, String s, int x, int y, byte anchor) {
		int end = s.indexOf(LINE_BREAK);
		if (end < 0) end = s.length();
		return drawLine(g, s, 0, end, x, y, anchor);
	}

	/* Draws s left-aligned */
	public int drawString(Graphics g, String s, int x, int y) {
		return drawString(g, s, x, y, ANCHOR_LEFT);
	}

	/**
	 * Draws s one line per '|', lineSpacing apart. Lines whose top is outside top..bottom are
	 * skipped but still counted. Returns the y below the last line.
	 */
	public int drawWrappedString(Graphics g, String s, int x, int y, int top, int bottom, byte anchor) {
		int start = 0;
		while (start < s.length()) {
			int end = s.indexOf(LINE_BREAK, start);
			if (end < 0) end = s.length();
			if ((y >= top) && (y <= bottom)) drawLine(g, s, start, end, x, y, anchor);
			y += lineSpacing;
			start = end + 1;
		}
		return y;
	}
}
