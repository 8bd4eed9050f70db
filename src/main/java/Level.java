import javax.microedition.lcdui.Graphics;

/**
 * Tile map of the current level. The 'B' and 'C' records of a level file name layer files; each
 * layer holds a grid of tile values. 'B' layers are drawn with a tile image through GameData's
 * image and frame tables, 'C' layers are a mask or the marker layer. Layers repeat in both
 * directions, so a view beyond an edge shows the other side.
 */
public final class Level {
	/* Tile size in pixels, from platform.bin */
	public static int tileWidth;
	public static int tileHeight;

	/* Layers, in the order of their records */
	private static int layerCount;
	private static String imageNames[] = new String[8];
	private static short imageSlots[] = new short[8];
	private static byte layerRows[] = new byte[8];
	private static byte tiles[][] = new byte[8][];
	public static int widths[] = new int[8];
	public static int heights[] = new int[8];
	/* Main layer, mask layer (-1 for none) and marker layer */
	public static int currentIndex;
	public static int maskLayer = -1;
	public static int markerLayer;

	/* View origin of each layer and of the view, fixed point */
	public static int cameraX[];
	public static int cameraY[];
	public static int shiftX;
	public static int shiftY;
	/* Pixels the other layers are moved from the main layer */
	public static int layerOffset;
	/* While false the view origin stays and flashing tiles stop */
	public static boolean animate;
	/* Set by the 'X' record */
	public static boolean showGrid;

	/* Per layer and tile value: 0 normal, 1 flashing, 2 hidden; and the flash counters */
	public static byte tileKinds[][];
	public static byte flashCounters[][];
	public static byte mainTileKinds[];
	public static byte mainFlashCounters[];

	/* Results of findTile (cell) and findMarker (pixel centre of the cell) */
	public static int markCol;
	public static int markRow;
	public static int markerX;
	public static int markerY;

	/* Adds a layer: 'B' gives tile image, layer file and draw row; 'C' gives only the file */
	public static final void addLayer(String name, String file, int row) {
		int k = layerCount++;
		if (file == null) {
			file = name;
			name = null;
			row = -1;
		}
		imageNames[k] = name;
		layerRows[k] = (byte) row;
		// A layer file is a role byte (0 tiles, 1 mask, 2 markers), the width and height in
		// tiles, then one byte per tile, row by row.
		int streamId = GameData.openStream(GameData.readFile(file));
		byte role = GameData.readStreamByte(streamId);
		widths[k] = GameData.readStreamByte(streamId);
		heights[k] = GameData.readStreamByte(streamId);
		tiles[k] = GameData.readStreamBytes(streamId, widths[k] * heights[k]);
		GameData.closeStreamSlot(streamId);
		if (role == 1) maskLayer = k;
		if (role == 2) markerLayer = k;
	}

	/* Sets the main layer */
	public static final void setMainLayer(byte index) {
		currentIndex = index;
	}

	/* Loads the tile images and puts the layers with a draw row into the draw queue */
	public static final void buildLayout() {
		cameraX = new int[layerCount];
		cameraY = new int[layerCount];
		tileKinds = new byte[layerCount][64];
		flashCounters = new byte[layerCount][64];
		for (int k = 0; k < layerCount; k++) {
			if (imageNames[k] != null) {
				imageSlots[k] = (short) GameData.loadImage(imageNames[k], 0);
				if (layerRows[k] >= 0) GameData.enqueueDraw(layerRows[k], (byte) 1, (byte) k);
			}
		}
		animate = true;
	}

	/* Undoes buildLayout; clearSession has already dropped the draw queue with its entries */
	public static final void clearLayout() {
		cameraX = null;
		cameraY = null;
		tileKinds = null;
		flashCounters = null;
		mainTileKinds = null;
		mainFlashCounters = null;
		animate = false;
	}

	/* Drops the layers */
	public static final void unloadLevel() {
		for (int k = 0; k < layerCount; k++) {
			imageNames[k] = null;
			tiles[k] = null;
		}
		layerCount = 0;
		maskLayer = -1;
	}

	/* Moves the view; layers in the draw queue at the start follow it, the others stay at 0,0 */
	public static final void setOrigin(int x, int y) {
		if (!animate) return;
		shiftX = x;
		shiftY = y;
		for (int k = 0; k < layerCount; k++) {
			if (layerRows[k] >= 0) {
				cameraX[k] = (k == currentIndex) ? x : x + GameData.intToFixed(layerOffset);
				cameraY[k] = (k == currentIndex) ? y : y + GameData.intToFixed(layerOffset);
			}
		}
	}

	/* Draws the tiles of layer id that fall in the 192x240 playfield */
	public static final void drawLayer(Graphics g, byte id, boolean marked, boolean first, boolean last) {
		short slot = imageSlots[id];
		byte frames[] = GameData.imageFrames[slot];
		byte cells[] = tiles[id];
		int w = widths[id];
		int h = heights[id];
		int mapWidth = w * tileWidth;
		int mapHeight = h * tileHeight;
		int ox = GameData.fixedToInt(cameraX[id]) % mapWidth;
		int oy = GameData.fixedToInt(cameraY[id]) % mapHeight;
		if (ox < 0) ox += mapWidth;
		if (oy < 0) oy += mapHeight;
		boolean main = (id == currentIndex);
		if (main && animate) {
			for (int v = 0; v < 64; v++) {
				if (mainTileKinds[v] == 1) mainFlashCounters[v]++;
			}
		}
		int row = oy / tileHeight;
		for (int y = row * tileHeight - oy; y < 240; y += tileHeight) {
			int col = ox / tileWidth;
			for (int x = col * tileWidth - ox; x < 192; x += tileWidth) {
				int v = cells[row * w + col];
				// Value 0 is empty. On the main layer a flashing value shows 4 frames out of 8.
				if (v > 0 && !(main && (mainTileKinds[v] == 2 || (mainTileKinds[v] == 1 && (mainFlashCounters[v] & 4) != 0)))) {
					int f = v * 7;
					GameData.drawImageRegion(g, x, y, slot, frames[f], frames[f + 1], frames[f + 2],
							frames[f + 3], frames[f + 4], frames[f + 5], false);
				}
				if (++col == w) col = 0;
			}
			if (++row == h) row = 0;
		}
	}

	/* Returns the tile value of a layer at a pixel position */
	public static final int tileAt(byte layer, int x, int y) {
		int mapWidth = widths[layer] * tileWidth;
		int mapHeight = heights[layer] * tileHeight;
		x %= mapWidth;
		y %= mapHeight;
		if (x < 0) x += mapWidth;
		if (y < 0) y += mapHeight;
		return tiles[layer][y / tileHeight * widths[layer] + x / tileWidth];
	}

	/* Finds the first cell of a layer holding value; 0,0 if there is none */
	public static final void findTile(byte layer, int value) {
		byte cells[] = tiles[layer];
		markCol = 0;
		markRow = 0;
		for (int i = 0; i < cells.length; i++) {
			if (cells[i] == value) {
				markCol = i % widths[layer];
				markRow = i / widths[layer];
				return;
			}
		}
	}

	/* Finds marker id and gives the centre of its cell in pixels */
	public static final void findMarker(int id) {
		findTile((byte) markerLayer, id);
		markerX = markCol * tileWidth + (tileWidth >> 1);
		markerY = markRow * tileHeight + (tileHeight >> 1);
	}

	/* Shows a layer in a draw row; a level without that layer shows nothing */
	public static final void showLayer(byte layer, byte row) {
		if (layer >= layerCount) return;
		GameData.enqueueDraw(row, (byte) 1, layer);
	}

	/* Takes a layer out of a draw row */
	public static final void hideLayer(byte layer, byte row) {
		GameData.removeDraw(row, (byte) 1, layer);
	}

	/* Hides a tile value on the main layer */
	public static final void hideTile(int value) {
		tileKinds[currentIndex][value] = 2;
	}

	/* Shows a tile value on the main layer again */
	public static final void showTile(int value) {
		tileKinds[currentIndex][value] = 0;
	}
}
