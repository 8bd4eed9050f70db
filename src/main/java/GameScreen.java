/*
 * Draws the game's 240x299 full screen and runs its repaint loop: run calls flush every 50 ms,
 * which paints a frame and copies it to the display with flushGraphics. GameLogic.paint draws a
 * 192x240 playfield placed at (24, 29), with optional shake. startTransition allocates an
 * off-screen copy of the playfield; while transitioning, paint renders into that copy and one of
 * four reveal effects copies pieces of it to the screen, dropping it when the effect ends. Key
 * events set bits in a raw key mask, and updateKeyEdges turns that mask into game key bits plus
 * this call's pressed and released edges.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends GameCanvas implements Runnable {
	
	/**
	 * Assigned in the constructor through this, though static, and used there to make this canvas
	 * the current display.
	 */
	public static MIDlet midlet;
	
	/**
	 * When true, paint draws every frame through buffer. The constructor sets it false, so
	 * startTransition allocates a playfield-sized buffer on demand and applyTransition drops it
	 * when the effect finishes.
	 */
	private static boolean buffered;
	private static Image buffer;
	private static Graphics bufferGraphics;
	private static Graphics screenGraphics;
	
	//Flow control
	public static boolean visible;
	/**
	 * paint draws nothing until started is true; visible is cleared by hideNotify and set again by
	 * showNotify.
	 */
	public static  boolean started;
	public static  int backgroundColor;
	/**
	 * Only the lowest bit (value 1) is read here, in paint.
	 */
	public static  int renderFlags;
	public static  int clipInset; // inset of the centered clip on each side
	public static  int shakeTime;   // remaining frames of screen shake
	public static  int viewMargin; // margin of the roadside view at each side of the map
	
	/**
	 * run loops while this is true; clearing it ends the loop after the current sleep.
	 */
	public boolean running;
	
	// Transition type ids
	static final byte TRANSITION_WIPE_OPEN           = 0;
	static final byte TRANSITION_WIPE_ALTERNATE      = 1;
	static final byte TRANSITION_WIPE_RANDOM         = 2;
	static final byte TRANSITION_WIPE_RANDOM_CENTER  = 3;
	public static  boolean transitioning;
	public static  byte transitionType;
	/**
	 * Pixel distance for the two wipes: counts up from 0 to the buffer height for the open wipe,
	 * and down from 240 to 0 for the alternating wipe.
	 */
	public static  int transitionOffset;
	/**
	 * Fixed-point amount per frame before scaling by GameLogic.speedFactor; the grid effect adds
	 * it to cell sizes directly, the others convert it to whole pixels.
	 */
	public static  int transitionStep;
	/**
	 * One slot per playfield row (240) or per 12x12 cell (320); 0 means not yet spawned, and 1 or
	 * 2 gives the side a row slides in from.
	 */
	public static  byte[] cellState;
	/**
	 * Remaining horizontal pixel offset of each row, or the fixed-point edge length of each cell.
	 */
	public static  short[] cellValue;
	
	//Input keys
	private static int keyMask ;
	/**
	 * Game key bits 0 to 10, rebuilt from the raw keyMask by updateKeyEdges; keysPressed and
	 * keysReleased hold the bits that changed in that call.
	 */
	public static  int keyState ;
	public static  int keysPressed ;
	
	public static  int keysReleased ;
	
	public GameScreen(MIDlet midlet) {
		
		// With false, GameCanvas does not suppress key events, so keyPressed and keyReleased are
		// delivered.
		super(false);
		
		this.midlet = midlet;
		
			
		backgroundColor = 0x000000;
		renderFlags = 0;
		clipInset = 0;
		shakeTime = 0;
		transitioning = false;
		setFullScreenMode(true);
		buffered = false;
		// Graphics of the canvas's own back buffer; the same object is reused for every frame in
		// flush.
		screenGraphics = getGraphics();
		if (buffered) {
			buffer = Image.createImage(240, 299);
			bufferGraphics = buffer.getGraphics();
		}
		visible = true;
		
		Display.getDisplay(midlet).setCurrent(this);		
	}
	
	//Flow control
		public final void showNotify() {
			visible = true;
		}

		public final void hideNotify() {
			// Only screens 10 and 14 record when the pause began (unless pauseState is already
			// nonzero) and arm an automatic pause, screen 14 through a delay of 4 and the other
			// through autoPause. All key bits are cleared there, so no key stays held across the
			// interruption.
			if (GameLogic.currentScreen == 10 || GameLogic.currentScreen == 14) {
				if(GameLogic.pauseState == 0)
					GameLogic.pauseStartMs = GameLogic.currentTime;
				if (GameLogic.currentScreen == 14)
					GameLogic.autoPauseDelay = 4;
				else GameLogic.autoPause = true;
				visible = false;
				keysReleased = keysPressed = keyState = keyMask = 0;
			} else 
				visible = false;
			// Sounds and vibration stop on every hide, whatever the screen.
			GameData.stopAllSounds();
			System.gc();
			GameLogic.stopVibration();	
		}
		public final void pause() {
			// A pause is handled exactly like the system hiding the canvas.
			hideNotify();
		}

		public static void clipToScreen(Graphics g) {
				g.setClip(0, 0, 240, 299);
		}
		
		public static boolean clipCentered(Graphics g) {
			// Each inset is capped at half the screen size. For example, clipInset 30 gives the
			// clip (30, 30, 180, 239). Only the width can reach 0, once clipInset is at least
			// 120.
			int x = (clipInset > 120) ? 120 : clipInset;
			int y = (clipInset > 149) ? 149 : clipInset;
			int w = 240 - x * 2;
			int h = 299 - y * 2;
			g.setClip(x, y, w, h);
			// A false result means the clip is empty, so the caller can skip drawing.
			if (w == 0 || h == 0)
				return false;
			return true;
		}

		/** Clip to the playfield area **/
		public static void clipPlayfield(Graphics g) {
			// Coordinates are relative to the current translation, so after the (24, 29)
			// translation in paint this covers screen pixels 24 to 215 across and 29 to 268 down.
			g.setClip(0, 0, 192, 240);
		}

		
		public final void flush() {
			try {
				// Exceptions while painting are printed and swallowed, so one failed frame does
				// not end the run loop.
				paint(screenGraphics);
				flushGraphics();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		public final void paint(Graphics g) {
			if (!started || !visible)
				return;
			// Drawing goes through the off-screen buffer while a transition runs or when buffered
			// is set.
			boolean transition = (buffered || transitioning);
			
			// Bit 1 hands the whole screen to GameLogic.paint, skipping clipping, background,
			// shake and transitions. Its painters cover 132x176: the rest is cleared after them, so
			// no earlier frame shows there.
			if ((renderFlags & 1) != 0) {
			// screenGraphics is reused every frame and translations add up, so the translation is
			// zeroed before each use.
			g.translate(-g.getTranslateX(), -g.getTranslateY());
			GameLogic.paint(g);
			clipToScreen(g);
			g.setColor(backgroundColor);
			g.fillRect(132, 0, 108, 299);
			g.fillRect(0, 176, 132, 123);
			return ;
			}

			Graphics screen = g;
			if (transition) {
				// The buffer is cleared to the background each frame so GameLogic.paint starts
				// from an empty playfield.
				screen = bufferGraphics;
				screen.translate(-screen.getTranslateX(), -screen.getTranslateY());
				clipPlayfield(screen);
				screen.setColor(backgroundColor);
				screen.fillRect(0, 0, 192, 240);
			}

			g.translate(-g.getTranslateX(), -g.getTranslateY());
			clipToScreen(g);
			g.setColor(backgroundColor);
			// In play too the margins are cleared: the loading screen's texts reach into them.
			g.fillRect(0, 0, 240, 299);
							
					if (!transition) {
						// The playfield sits at (24, 29) inside the 240x299 screen.
						g.translate(24, 29);
						if (shakeTime > 0) {
							// Random offset that shrinks as the shake runs out
							int shakeXOffset = (GameLogic.rng.nextInt() % shakeTime) >>2 ;
							int shakeYOffset = (GameLogic.rng.nextInt() % shakeTime)>>2 ;
							// Each remainder lies strictly between -shakeTime and shakeTime and
							// the arithmetic shift quarters it; for shakeTime 9 the offsets run
							// from -2 to 2. On the last frame (shakeTime 1) both offsets are 0 and
							// vibration stops as the count reaches 0.
							if (shakeTime == 1) GameLogic.stopVibration();
							shakeTime--;
							g.translate(shakeXOffset, shakeYOffset);
						}
					}

					clipPlayfield(g);
					// During a transition, screen is the buffer, so GameLogic draws off-screen and
					// nothing reaches g yet.
					GameLogic.paint(screen);
					int offsetX = 24;
					int offsetY = 29;
					if (transition) {
						clipToScreen(g);
						// Transition effects place the buffer at (24, 29) themselves with absolute
						// clips, so the translation and clip set above are undone first.
						g.translate(-g.getTranslateX(), -g.getTranslateY());
						if (transitioning) {
							applyTransition(g);
							// The overlay is drawn after the effect so it stays above the partly
							// revealed playfield.
							GameLogic.renderOverlay(g);
						} else {
							// Copy the off-screen buffer into the playfield
							g.drawImage(buffer, offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
						}
					}
		}

		public final void run() {
			// Paints at most about 20 frames a second: each pass flushes one frame and sleeps 50
			// ms, and an interrupted sleep is ignored.
			running = true;
			while (running) {
				flush();
				try {
					Thread.sleep(50);
				} catch (Exception e1) {			
				}
			}
		}
		
		public static void startTransition(byte type) {
			if(!buffered) {
				buffer = Image.createImage(192, 240);
				bufferGraphics = buffer.getGraphics();
			}
			transitionType = type;
			transitioning = true;
			// Each effect starts from its initial state: the open wipe at 0 rows, the alternating
			// wipe shifted a full 240 pixels, and the random effects with every slot unspawned.
			switch (transitionType) {
			case TRANSITION_WIPE_OPEN:
				transitionOffset = 0;
				transitionStep = GameData.intToFixed(12);
				break;
			case TRANSITION_WIPE_ALTERNATE:
				transitionOffset = 240;
				transitionStep = GameData.intToFixed(12);
				break;
			case TRANSITION_WIPE_RANDOM:
				// One slot per buffer row.
				cellState = new byte[240];
				cellValue = new short[240];
				for (int i = 0; i < cellState.length; i++) {
					cellState[i] = 0;
				}
				transitionStep = GameData.intToFixed(16);
				break;
			case TRANSITION_WIPE_RANDOM_CENTER:
				// 16 columns by 20 rows of 12x12 cells.
				cellState = new byte[320];
				cellValue = new short[320];
				// Small step, because the grid effect adds it to fixed-point cell sizes without
				// converting to pixels.
				transitionStep = GameData.intToFixed(2);
				for (int i = 0; i < cellState.length; i++) {
					cellState[i] = 0;
				}
				break;
			}
		}
		private static void applyTransition(Graphics g) {
			// The per-frame step is transitionStep scaled by GameLogic.speedFactor.
			int step = GameData.fixedMul(transitionStep, GameLogic.speedFactor);
					switch (transitionType) {
					case TRANSITION_WIPE_OPEN:
						wipeOpen(g, step);
						break;
					case TRANSITION_WIPE_ALTERNATE:
						shiftRows(g, step);
						break;
					case TRANSITION_WIPE_RANDOM:
						revealCells(g, step);
						break;
					case TRANSITION_WIPE_RANDOM_CENTER:
						revealGrid(g, step);
						break;
			}
			// The buffer and slot arrays are released once the effect ends, unless buffered mode
			// keeps the buffer for every frame.
			if (!transitioning && !buffered) {
				buffer = null;
				cellValue = null;
				cellState = null;
			}
		}
	/** Transition simply wipes open from top/bottom **/
		private static void wipeOpen(Graphics g, int step) {
			int w = buffer.getWidth();
			int h = buffer.getHeight();
	
			int xAdd = 24 ;
			int yAdd = 29 ;
			int xLen = w + xAdd;
	
			// Draw pixel rows from top
			final int topEnd = 29  + transitionOffset;
			// The top loop copies buffer rows 0, 2, 4 and so on, the bottom loop rows 239, 237 and
			// so on, so at an offset of 240 the interleaved halves cover every row. With offset
			// 24, top rows show at y 29 to 51 and bottom rows from 268 down to 244.
			for (int y = 29 ; y < topEnd; y+=2) {
				// A one-pixel-high clip makes drawImage copy just that row of the buffer.
				g.setClip(0, y, xLen, 1);
				g.drawImage(buffer, xAdd, yAdd, Graphics.TOP | Graphics.LEFT);
			}
	
			// Draw pixel rows from bottom
			final int bottomStart = 29  + h - 1;
			final int bottomEnd = 29  + h - 1 - transitionOffset;
			for (int y = bottomStart; y >= bottomEnd; y-=2) {
				g.setClip(0, y, xLen, 1);
				g.drawImage(buffer, xAdd, yAdd, Graphics.TOP | Graphics.LEFT);
			}
	
			// If fixedToInt(step) is 12 every frame, the offset reaches 240 and the wipe ends
			// after 20 frames.
			transitionOffset += GameData.fixedToInt(step);
			if (transitionOffset >= h) {
				transitioning = false;
			}
		}
		/** Transition slides alternate pixel rows in from the left and the right **/
		private static void shiftRows(Graphics g, int step) {
			int w = buffer.getWidth();
			int h = buffer.getHeight();
	
			int xAdd = 24 ;
			int yAdd = 29 ;
			int xLen = w + xAdd;
			int yEnd = yAdd + h;
			int xOff = 0;
	
			// Draw pixel rows
			for (int y = yAdd; y < yEnd; y++) {
				g.setClip(0, y, xLen, 1);
				// Even screen rows are shifted left and odd rows right by transitionOffset; at the
				// start value 240 every row lies outside the clip from x 0 to 215. With offset 100
				// an even row's image starts at x -76, showing its columns 76 to 191 at x 0 to
				// 115.
				xOff = ((y % 2) == 0) ? 24  - transitionOffset : 24  + transitionOffset;
				g.drawImage(buffer, xOff, yAdd, Graphics.TOP | Graphics.LEFT);
			}
	
			// Rows were drawn with the offset before this decrease; once it reaches 0 the flag
			// clears and the next paint draws the playfield directly.
			transitionOffset -= GameData.fixedToInt(step);
			if (transitionOffset <= 0) {
				transitioning = false;
			}
		}
	/** Transition spawns pixel rows at random that slide in from the left/right **/
		private static void revealCells(Graphics g, int step) {
			
			// Spawn new rows from both sides, scaled by the frame time
			int factor = GameData.fixedToInt(GameData.fixedMul(GameData.intToFixed(7), GameLogic.speedFactor));
			for (int i = 0; i < factor; i++) {
				// Each pass claims up to two free rows, one per side, starting 240 pixels out;
				// when every row is taken spawnCell changes nothing.
				spawnCell((byte) 1, (short) 240, 240);
				spawnCell((byte) 2, (short) 240, 240);
			}
			
			int w = buffer.getWidth();
			int h = buffer.getHeight();
			int inc = 1;
			int xAdd = 24 ;
			int yAdd = 29 ;
			int xLen = w + xAdd;
			int yEnd = yAdd + h;
			int xOff = 0;
			int startX = 0;
			int i = 0;
	
			boolean done = true;
	
			// Update all rows
			i = 0;
			for (int y = yAdd; y < yEnd; y += inc, i++) {
				if (cellState[i] != 0) {
					// Draw row
					g.setClip(startX, y, xLen, inc);
					// State 1 rows arrive from the left and state 2 rows from the right; a value
					// of 0 puts the row in its final place.
					xOff = (cellState[i] == 1) ? xAdd - cellValue[i] : xAdd + cellValue[i];
					g.drawImage(buffer, xOff, yAdd, Graphics.TOP | Graphics.LEFT);
	
					// Move this row
					cellValue[i] -= GameData.fixedToInt(step);
					// Clamped at 0 so a finished row stays aligned; done survives only once every
					// row is spawned and has reached 0.
					if (cellValue[i] <= 0) {
						cellValue[i] = 0;
					} else {
						done = false;
					}
				} else {
					done = false;
				}
			}
			if (done) {
				transitioning = false;
			}
		}
		/** Transition splits the screen into cells and grows them from the center of each cell **/
		private static void revealGrid(Graphics g, int step) {
			
			// Spawn new cells, scaled by the frame time
			int factor = GameData.fixedToInt(GameData.fixedMul(GameData.intToFixed(10), GameLogic.speedFactor));
			for (int i = 0; i < factor; i++) {
				// New cells start with size 0 and grow in place.
				spawnCell((byte) 1, (short) 0, 320);
			}
			
			int cellWidth = 12;
			int cellHeight = 12;
			int cellCountX = (192 / cellWidth);// 16
			int cellCountY = (240 / cellHeight);// 20
			int i = 0;
			int size = 0;
			int sub = GameData.intToFixed((cellWidth > cellHeight) ? cellWidth : cellHeight);
	
			boolean done = true;
	
			// Update all cells
			i = 0;
			// Slots are numbered column by column, so index i equals c * 20 + r.
			for (int c = 0; c < cellCountX; c++) {
				for (int r = 0; r < cellCountY; r++) {
					if (cellState[i] == 0) {
						done = false;
					} else {
						// Draw cell
						size = GameData.fixedToInt(cellValue[i]);
						// The clip is a size-by-size square centered on the cell; for cell (0, 0)
						// with size 6 it is (27, 32, 6, 6) around the center (30, 35).
						g.setClip(c * cellWidth + 24 + (cellWidth / 2) - (size >> 1), r * cellHeight + 29
								+ (cellHeight / 2) - (size >> 1), size, size);
						g.drawImage(buffer, 24, 29, Graphics.TOP | Graphics.LEFT);
	
						// Move this cell
						cellValue[i] += step;
						// Sizes are capped at sub, the fixed-point cell edge, where the squares
						// tile the playfield; a cell keeps done false until its size passes sub.
						if (cellValue[i] > sub) {
							cellValue[i] = (short) sub;
						} else {
							done = false;
						}
					}
					i++;
				}
			}
			if (done) {
				transitioning = false;
			}
		}
		/** Put a new cell into the first free slot, searching from a random start **/
		private static void spawnCell(byte state, short value, int cellCount) {
			// The remainder lies strictly between -cellCount and cellCount, so abs gives a start
			// index from 0 to cellCount - 1.
			int i = Math.abs(GameLogic.rng.nextInt() % cellCount);
			// max is the slot just before the start, wrapping to the last slot, so the scan checks
			// each slot once and returns unchanged when all are taken. With cellCount 240 and
			// start 5 it scans 5 to 239, then 0 to 4.
			int max = i - 1;
			if (max < 0) {
				max = cellCount - 1;
			}
			while (true) {
				if (cellState[i] == 0) {
					cellState[i] = state;
					cellValue[i] = value;
					return;
				}
				if (i == max)
					return;
				if (++i == cellCount) {
					i = 0;
				}
			}
		}
	// ------------- Event Handlers -------------
		public static void resetKeys() {
			keysPressed = keysReleased = keyState = keyMask = 0;
		}

		public static void  clearSpecialKeys() {
			// Drops the bits for codes -21 and -22 from the raw mask, so those keys read as
			// released until a new press event sets them.
			keyMask &= ~(1 << 12);
			keyMask &= ~(1 << 13);
		}

		private static int keyToMask(int key) {
			// Unlisted codes map to 0, so keyPressed and keyReleased leave the mask unchanged for
			// them.
			switch (key) {
	
			default:
				return 0;
			// Number, star and pound keys
			case '0':
				return (1 << 0);
			case '1':
				return (1 << 1);
			case '2':
				return (1 << 2);
			case '3':
				return (1 << 3);
			case '4':
				return (1 << 4);
			case '5':
				return (1 << 5);
			case '6':
				return (1 << 6);
			case '7':
				return (1 << 7);
			case '8':
				return (1 << 8);
			case '9':
				return (1 << 9);
			case '#':
				return (1 << 11);
			case '*':
				return (1 << 10);

			// Negative device key codes
			case -22:
				return (1 << 13);
			case -21:
				return (1 << 12);
			case -20:
				return (1 << 18);
			case -6:
				return (1 << 15);
			case -5:
				return (1 << 17);
			case -2:
				return (1 << 16);
			case -1:
				return (1 << 14);
			}
		}

		public  final synchronized void keyPressed(int keyCode) {
			// Set the appropriate key flag
			keyMask |= keyToMask(keyCode);
		}

		public final synchronized void keyReleased(int keyCode) {
			// Clear the appropriate key flag
			keyMask &= ~keyToMask(keyCode);
		}

		public static void updateKeyEdges() {
			// Map raw key flags to game keys
			int lastState = keyState;
			// A game bit is set when any raw key in its mask is held: bit 0 from '1', '2', '3' or
			// code -1, bit 1 from '7', '8', '9' or -6, bit 2 from '1', '4', '7' or -2, bit 3 from
			// '3', '6', '9' or -5, bit 4 from '5' or -20. A corner digit sets two bits; '1' gives
			// bits 0 and 2.
			keyState = maskValue(0x400E, 1);
			keyState |= maskValue(0x8380, 2);
			keyState |= maskValue(0x10092, 4);
			keyState |= maskValue(0x20248, 8);
			keyState |= maskValue(0x40020, 16);
			// Code -22 feeds both bit 5 and bit 7, -21 bit 6, '#' bit 8, '*' bit 9 and '0' bit 10.
			keyState |= maskValue(0x2000, 32);
			keyState |= maskValue(0x1000, 64);
			
			keyState |= maskValue(0x2000, 128);
			keyState |= maskValue(0x800, 256);
			keyState |= maskValue(0x400, 512);
			keyState |= maskValue(0x1, (1 << 10));
			// Opposing pairs keep at most one bit each: bit 2 wins over bit 3 and bit 0 over bit
			// 1. Holding '1' and '9' sets bits 0 to 3 and leaves bits 0 and 2 (value 5).
			if ((keyState & (1 << 2)) != 0)
				keyState &= ~(1 << 3);
			if ((keyState & (1 << 3)) != 0)
				keyState &= ~(1 << 2);
			if ((keyState & (1 << 0)) != 0)
				keyState &= ~(1 << 1);
			if ((keyState & (1 << 1)) != 0)
				keyState &= ~(1 << 0);

			// Calculate pressed states (rising edge)
			keysPressed = 0;
			// A bit counts as pressed only on the call where it first appears; with lastState 5
			// and keyState 6, keysPressed becomes 2 and keysReleased 1.
			if ((keyState & (1 << 0)) != 0 && (lastState & (1 << 0)) == 0)
				keysPressed |= (1 << 0);
			if ((keyState & (1 << 1)) != 0 && (lastState & (1 << 1)) == 0)
				keysPressed |= (1 << 1);
			if ((keyState & (1 << 2)) != 0 && (lastState & (1 << 2)) == 0)
				keysPressed |= (1 << 2);
			if ((keyState & (1 << 3)) != 0 && (lastState & (1 << 3)) == 0)
				keysPressed |= (1 << 3);
			if ((keyState & (1 << 4)) != 0 && (lastState & (1 << 4)) == 0)
				keysPressed |= (1 << 4);
			if ((keyState & (1 << 5)) != 0 && (lastState & (1 << 5)) == 0)
				keysPressed |= (1 << 5);
			if ((keyState & (1 << 6)) != 0 && (lastState & (1 << 6)) == 0)
				keysPressed |= (1 << 6);
			if ((keyState & (1 << 7)) != 0 && (lastState & (1 << 7)) == 0)
				keysPressed |= (1 << 7);
			if ((keyState & (1 << 8)) != 0 && (lastState & (1 << 8)) == 0)
				keysPressed |= (1 << 8);
			if ((keyState & (1 << 9)) != 0 && (lastState & (1 << 9)) == 0)
				keysPressed |= (1 << 9);
			if ((keyState & (1 << 10)) != 0 && (lastState & (1 << 10)) == 0)
				keysPressed |= (1 << 10);

			// Calculate released states (falling edge)
			keysReleased = 0;
			if ((keyState & (1 << 0)) == 0 && (lastState & (1 << 0)) != 0)
				keysReleased |= (1 << 0);
			if ((keyState & (1 << 1)) == 0 && (lastState & (1 << 1)) != 0)
				keysReleased |= (1 << 1);
			if ((keyState & (1 << 2)) == 0 && (lastState & (1 << 2)) != 0)
				keysReleased |= (1 << 2);
			if ((keyState & (1 << 3)) == 0 && (lastState & (1 << 3)) != 0)
				keysReleased |= (1 << 3);
			if ((keyState & (1 << 4)) == 0 && (lastState & (1 << 4)) != 0)
				keysReleased |= (1 << 4);
			if ((keyState & (1 << 5)) == 0 && (lastState & (1 << 5)) != 0)
				keysReleased |= (1 << 5);
			if ((keyState & (1 << 6)) == 0 && (lastState & (1 << 6)) != 0)
				keysReleased |= (1 << 6);
			if ((keyState & (1 << 7)) == 0 && (lastState & (1 << 7)) != 0)
				keysReleased |= (1 << 7);
			if ((keyState & (1 << 8)) == 0 && (lastState & (1 << 8)) != 0)
				keysReleased |= (1 << 8);
			if ((keyState & (1 << 9)) == 0 && (lastState & (1 << 9)) != 0)
				keysReleased |= (1 << 9);
			if ((keyState & (1 << 10)) == 0 && (lastState & (1 << 10)) != 0)
				keysReleased |= (1 << 10);
		}

		private static int maskValue(int mask, int value) {
			// Returns value when any raw key in mask is held, otherwise 0.
			if ((keyMask & mask) != 0)
				return value;
			return 0;
		}
}
