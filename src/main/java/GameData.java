/*
 * Central static store for a J2ME game: it reads packed resources, parses level scripts, keeps
 * image slots and a layered draw queue, plays sounds and persists settings. Game files come from
 * readFile, which looks a name up in the header tables and reads its bytes across numbered block
 * files. Those bytes are then walked through one of four cursor slots by openStream and the
 * readStream methods. loadLevel parses a lettered command stream that fills the sprite table,
 * image slots and draw queues, and clearSession releases them again. loadCoreData must run before
 * initGame, because initGame wraps texts with the font. Arithmetic uses fixed point with 8
 * fractional bits and table-based trigonometry on whole degrees.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameData {
	/**
	 * Number of entries that loadSpriteTable actually filled. The entry arrays are sized to the
	 * requested count, so slots past this stay null.
	 */
	private static short loadedCount;
	/**
	 * Sprite id of each loaded entry, in file order. findSpriteIndex turns an id into a position
	 * in these arrays.
	 */
	private static short entryIds[];
	/**
	 * Item count of each entry. It bounds every inner search over the per-item arrays below.
	 */
	private static byte entryLimits[];
	/**
	 * Per-item key that countFrames, loadPointFrame, snapAngleFrame and selectFrame match against
	 * their name argument.
	 */
	private static short entryParams[][];
	/**
	 * Image file name of each item. linkImageSlot compares it with the name passed to loadImage.
	 */
	private static String entryNames[][];
	/**
	 * Image slot of each item, or -1 while no image with that name is loaded.
	 */
	private static short entryLinks[][];
	/**
	 * Two bytes per item. loadPointFrame reads them as a point; entryLengths also sizes entryData
	 * and is what countFrames returns.
	 */
	private static byte entryFrames[][];
	private static byte entryLengths[][];
	/**
	 * Per item, a list of frame numbers into the linked image's 7-byte frame records. It is
	 * indexed by direction in selectFrame.
	 */
	private static byte entryData[][][];

	/* Active image fragment state */
	public static short activeSlot;
	/**
	 * Source rectangle and draw offset of the frame picked by selectFrame, copied from bytes 0..5
	 * of its record.
	 */
	public static byte frameX;
	public static byte frameY;
	public static byte frameWidth;
	public static byte frameHeight;
	public static byte frameOffsetX;
	public static byte frameOffsetY;
	/**
	 * Point set by loadPointFrame. It is left unchanged when the key is not found.
	 */
	public static byte pointX;
	public static byte pointY;
	/**
	 * Result of snapAngleFrame: the nearest table angle, and the position of that frame among the
	 * item's records.
	 */
	public static short snapAngle;
	public static byte snapIndex;
	/**
	 * Sixteen directions 22.5 degrees apart, rounded down. Byte 6 of each frame record indexes
	 * this table.
	 */
	private static short angleTable[] = {0, 22, 45, 67, 90, 112, 135, 157,
			180, 202, 225, 247, 270, 292, 315, 337};

	/* Images */
	public static Image images[];
	/**
	 * Bit 0 pins a slot so releaseImage keeps it. Bit 1 marks it as per-level, and loadImage
	 * always sets that bit, so clearSession frees the slot.
	 */
	public static byte imageFlags[];
	/**
	 * A slot is found again by both its file name and its user value (imageTypes) in findImage.
	 */
	public static String imageKeys[];
	public static byte imageTypes[];
	/**
	 * Bytes of the image's companion ".fr" file, read as 7-byte frame records by selectFrame and
	 * snapAngleFrame.
	 */
	public static byte imageFrames[][];
	public static byte imageUsers[];

	/* Sprite queue */
	private static byte drawIds[][];
	/**
	 * Bit 0 set means a level sprite drawn by Level.drawLayer; clear means an actor drawn by
	 * Actor.drawActor. Bit 1 is the mark set by markDrawn.
	 */
	private static byte drawFlags[][];
	/**
	 * Used length of each of the eight rows, which never exceeds drawCapacity.
	 */
	public static byte drawCounts[];
	public static byte drawCapacity[];
	/**
	 * Number of marks set by markDrawn since initDrawQueues, which is the only place that resets
	 * it. drawQueue compares it with the marks it has seen.
	 */
	private static byte highlightCount;

	/* Input streams */
	public static int streamPos[];
	/**
	 * Byte source and read position of each of the four cursor slots.
	 */
	public static byte streamData[][];
	/**
	 * Bit n is set while slot n is open. openStream and closeStreamSlot keep it in step with the
	 * slots.
	 */
	public static int streamMask;

	/* Resource */
	private static int resSizes[];
	/**
	 * One row per header file. resSizes holds the size of a block file, and per entry the name,
	 * length, starting block number and byte offset into that block are kept.
	 */
	private static short resCounts[];
	private static String resNames[][];
	private static int resLengths[][];
	private static byte resBlocks[][];
	private static short resOffsets[][];
	/**
	 * Number of header rows that findResource searches, 2 after initResources.
	 */
	private static int resHeaderCount;
	/**
	 * Header row and entry found by the last successful findResource. openResourceEntry and
	 * readResource read them next.
	 */
	private static int foundHeader;
	private static int foundIndex;
	/**
	 * Block file currently open while a resource is read, with its number and the offset that was
	 * skipped at its start.
	 */
	private static InputStream resStream;
	private static int resBlock;
	private static short resSkip;

	/**
	 * Forty-eight entries indexed by the piecewise slope index that atan2Deg computes.
	 */
	private static byte atanTable[] = {0, 3, 7, 10, 14, 17, 20, 23, 26, 29, 32,
			34, 36, 39, 41, 43, 45, 49, 53, 57, 60, 62, 64, 66, 68, 69, 70, 71,
			72, 73, 74, 75, 75, 78, 80, 81, 82, 83, 84, 84, 85, 85, 85, 86, 86,
			86, 86, 86};
	/**
	 * Thirty-two steps covering 0..90 degrees in the same 8-bit fixed point. The ends, 0 and 256,
	 * stand for 0 and 1.
	 */
	private static short sinTable[] = {0, 12, 25, 38, 51, 64, 76, 88, 100, 112,
			124, 135, 146, 156, 166, 176, 185, 194, 202, 210, 217, 223, 229,
			235, 240, 244, 247, 250, 253, 254, 255, 256};
	/**
	 * Same steps as sinTable, in reverse order, so cosTable[i] equals sinTable[31 - i].
	 */
	private static short cosTable[] = {256, 255, 254, 253, 250, 247, 244, 240,
			235, 229, 223, 217, 210, 202, 194, 185, 176, 166, 156, 146, 135,
			124, 112, 100, 88, 76, 64, 51, 38, 25, 12, 0};

	/**
	 * Breakpoints and scales of atan2Deg's slope mapping, in fixed point: 1.0, 3.0, 4.0 and 16.0.
	 */
	private static int smallRatioLimit = intToFixed(1);
	private static int smallRatioScale = intToFixed(3);
	private static int midRatioLimit = intToFixed(4);
	private static int midRatioScale = intToFixed(16);

	/* Text and fonts */
	public static FontMetrics font;
	/**
	 * Glyph height plus 2. loadFont sets the font's line spacing 2 beyond this.
	 */
	public static int fontHeight;

	/* Sound */
	public static String soundNames[];
	/**
	 * Maps a game sound id to a position in soundNames. playSound goes through it.
	 */
	public static byte soundIndex[];
	/**
	 * Two bytes per sound: the format chosen from the file ending (0 midi, 1 wav, 2 ott) and the
	 * default volume level.
	 */
	public static byte soundTypes[];
	public static Player players[];
	/**
	 * Position in players of the sound last started, or -1 for none.
	 */
	public static int playingSound;
	/**
	 * Fade target in fixed point, and the step per update. A step of 0 means no fade is running.
	 */
	public static int soundTargetVolume[];
	public static int soundFadeSteps[];
	/**
	 * Position in players waiting for updateSounds to start it, or -1. Only one sound can wait at
	 * a time.
	 */
	public static int pendingSound;

	/* Persistent settings */
	public static boolean soundOn;
	public static boolean effectsOn;
	public static boolean tutorialSeen;
	/**
	 * Progress counter advanced by unlockAchievement and stored as one byte.
	 */
	public static byte unlockStage;
	public static boolean hardModeOn;
	public static boolean bonusUnlocked;
	public static boolean cheatOn;
	/**
	 * Twenty-three flags, saved one byte each.
	 */
	public static boolean achieved[];
	public static String playerName;

	/**
	 * Ten defaults are listed, but only the first six take part in ranking and are saved and
	 * loaded.
	 */
	public static String highScoreNames[] = {"ACE", "BOLT", "CHIP", "DART",
			"ECHO", "FIZZ", "GLOW", "HOOP", "ZAP", "JET"};
	public static int highScores[] = {200000, 150000, 100000, 80000, 60000,
			40000, 30000, 20000, 10000, 5000};
	public static String texts[];

	/* Numbers */
	private static Image numberImage;
	/**
	 * Size of one digit cell; numbers.png is a column of 11 cells of equal height.
	 */
	private static int numberWidth;
	private static int numberHeight;

	/* Loads all core data */
	public static void loadCoreData() {
		// loadTexts and loadFont read straight from the jar with getResourceAsStream, so they need
		// none of the resource tables that initGame builds.
		loadTexts();
		loadFont();
	}

	/* Initializes the game */
	public static void initGame() {
		initStreams();
		// Each step bumps GameLogic.loadProgress once, so a loading screen can follow the steps in
		// this order.
		GameLogic.loadProgress++;
		initResources();
		GameLogic.loadProgress++;
		// It needs both the stream slots and the resource headers set up just above.
		loadPlatformData();
		GameLogic.loadProgress++;
		GameScreen.resetKeys();
		GameLogic.loadProgress++;
		allocImages();
		GameLogic.loadProgress++;
		// loadNumbers reads numbers.png through the resource tables, so it follows initResources.
		loadNumbers();
		GameLogic.loadProgress++;
		// It sizes its arrays from soundNames and soundTypes, which loadPlatformData filled.
		loadSounds();
		GameLogic.loadProgress++;
		// initSettings must come first: it allocates achieved and sets the defaults that stay in
		// place when no record exists yet.
		initSettings();
		GameLogic.loadProgress++;
		loadSettings();
		GameLogic.loadProgress++;
		// Saving at once means record 1 exists afterwards, so later saves go through setRecord.
		saveSettings();
		GameLogic.loadProgress++;
		Actor.createPool();
		GameLogic.loadProgress++;
		// wrapText turns chosen spaces into '|' separators so that each line fits the given pixel
		// width. Each text group gets the width of the screen area it is shown in.
		texts[9] = wrapText(texts[9], font, 230);
		for (int i = 173; i <= 195; i++) {
			texts[i] = wrapText(texts[i], font, 230);
		}
		texts[2] = wrapText(texts[2], font, 230);
		texts[197] = wrapText(texts[197], font, 160);
		texts[198] = wrapText(texts[198], font, 160);
		texts[199] = wrapText(texts[199], font, 160);
		texts[200] = wrapText(texts[200], font, 160);
		texts[201] = wrapText(texts[201], font, 160);
		for (int i = 209; i <= 232; i++) {
			texts[i] = wrapText(texts[i], font, 160);
		}
		for (int i = 233; i <= 255; i++) {
			texts[i] = wrapText(texts[i], font, 160);
		}
		for (int i = 150; i <= 172; i++) {
			texts[i] = wrapText(texts[i], font, 114);
		}
		texts[10] = wrapText(texts[10], font, 180);
		texts[23] = wrapText(texts[23], font, 230);
		texts[24] = wrapText(texts[24], font, 230);
		texts[19] = wrapText(texts[19], font, 160);
		texts[16] = wrapText(texts[16], font, 230);
		texts[17] = wrapText(texts[17], font, 160);
		texts[26] = wrapText(texts[26], font, 180);
		texts[196] = wrapText(texts[196], font, 230);
		texts[40] = wrapText(texts[40], font, 230);
		texts[41] = wrapText(texts[41], font, 230);
		texts[39] = wrapText(texts[39], font, 110);
		// The version is appended after wrapping, so it is never split across lines.
		texts[10] = texts[10] + GameScreen.midlet.getAppProperty("MIDlet-Version");
		System.gc();
		GameLogic.loadProgress++;
	}

	/* Unloads everything */
	public static void unloadCore() {
		freeStreams();
		freeResources();
		freeImages();
		freeFont();
		freeNumbers();
		freeSounds();
		freeTexts();
		System.gc();
	}

	/* Loads platform data */
	private static void loadPlatformData() {
		// Layout of platform.bin: tile width, tile height, a count and that many sound-index
		// bytes, then a count and, for each sound, a zero-terminated name and a volume byte.
		int streamId = openStream(readFile("platform.bin"));
		Level.tileWidth = readStreamByte(streamId);
		Level.tileHeight = readStreamByte(streamId);
		soundIndex = new byte[readStreamByte(streamId)];
		for (int i = 0; i < soundIndex.length; i++) {
			soundIndex[i] = readStreamByte(streamId);
		}
		soundNames = new String[readStreamByte(streamId)];
		soundTypes = new byte[soundNames.length * 2];
		for (int i = 0; i < soundNames.length; i++) {
			soundNames[i] = readStreamString(streamId);
			soundTypes[i * 2 + 1] = readStreamByte(streamId);
			// A name with none of these endings keeps the default 0 of a new array.
			if (soundNames[i].endsWith(".mid")) {
				soundTypes[i * 2] = 0;
			}
			if (soundNames[i].endsWith(".wav")) {
				soundTypes[i * 2] = 1;
			}
			if (soundNames[i].endsWith(".ott")) {
				soundTypes[i * 2] = 2;
			}
		}
		// Only the slot bit is cleared; the data array stays referenced until the slot is reused.
		closeStreamSlot(streamId);
	}

	/* Loads a level */
	public static void loadLevel(int levelId, int subLevelId) {
		// The file name is built as "levRes", the level number, a letter from 'b' on for
		// sub-levels above 0, then ".bin". For example, level 3 with sub-level 1 gives
		// "levRes3b.bin", and sub-level 0 gives "levRes3.bin".
		StringBuffer nameBuffer = new StringBuffer();
		boolean done = false;
		int tableCount = 0;
		char variant = (char) ('a' + subLevelId);
		short startFrame = 0;
		System.gc();
		// Collects up to 32 sprite ids from 'A' commands until an 'F' command loads them from the
		// sprite table.
		short spriteNames[] = new short[32];
		Stage.resetStage();
		GameLogic.clearDropTable();
		/* Gets the name of the level resource file */
		nameBuffer.append("levRes");
		nameBuffer.append(levelId);
		if (subLevelId > 0) nameBuffer.append(variant);
		nameBuffer.append(".bin");
		int streamId = openStream(readFile(nameBuffer.toString()));
		// Each command is one character followed by its own operands. A letter not listed reads no
		// operands, and 'E' ends the loop.
		do {
			switch (readChar(streamId)) {
				case 'A':
					/* Reads the name of a sprite */
					spriteNames[tableCount++] = readStreamShort(streamId);
					break;
				case 'B':
					/* Loads an effect */
					String effectName = readStreamString(streamId);
					String effectSound = readStreamString(streamId);
					int effectLength = readStreamByte(streamId);
					Level.addLayer(effectName, effectSound, effectLength);
					break;
				case 'C':
					/* Loads a sprite with only a name */
					String imageName = readStreamString(streamId);
					Level.addLayer(imageName, null, 0);
					break;
				case 'D':
					/* Adds an object to the play field */
					GameLogic.buildDropTable(streamId);
					break;
				case 'E':
					/* End of the file */
					done = true;
					break;
				case 'F':
					/* Loads the sprites in the list of sprite names */
					loadSpriteTable(spriteNames, tableCount);
					break;
				case 'I':
					/* Loads the image for the effects */
					String effectImageName = readStreamString(streamId);
					// One operand byte is read and discarded.
					readStreamByte(streamId);
					int imageUser = readStreamByte(streamId);
					loadImage(effectImageName, imageUser);
					break;
				case 'L':
					/* Sets the layout for the sprite queue */
					Level.setMainLayer(readStreamByte(streamId));
					break;
				case 'M':
					/* Initializes the sprite queue */
					initDrawQueues(streamId);
					break;
				case 'R':
					/* Sets the control style */
					GameLogic.controlStyle = readStreamByte(streamId);
					break;
				case 'S':
					/* Sets the frame for a sprite */
					Stage.setLayerRow(readStreamString(streamId), readStreamShort(streamId));
					break;
				case 'T':
					/* The default start stage */
					startFrame = readStreamShort(streamId);
					break;
				case 'V':
					/* The time limit for the level */
					GameLogic.timeLimit = readStreamShort(streamId);
					break;
				case 'X':
					/* Grid on/off */
					Level.showGrid = readStreamByte(streamId) == 1;
					break;
			}
			// The counter advances once per command, whatever the command did.
			GameLogic.loadProgress++;
			System.gc();
		} while (!done);
		closeStreamSlot(streamId);
		// Once parsing ends, the layout, actor pool, stage, HUD and slots are built in this order,
		// with a collection between steps.
		Level.buildLayout();
		System.gc();
		Actor.initPool();
		System.gc();
		Actor.loadSpriteEntry();
		System.gc();
		// startFrame stays 0 when the file has no 'T' command.
		GameLogic.levelScriptId = Stage.createStage(startFrame, null);
		System.gc();
		GameLogic.loadHud();
		System.gc();
		GameLogic.initTickHistory();
		System.gc();
		GameLogic.flags2 = 0;
		GameLogic.shotsFired = 0;
		GameLogic.initSlots();
		System.gc();
		GameLogic.clearMessage();
		System.gc();
		GameLogic.configureLevel();
		GameLogic.player = null;
		GameLogic.startTime = System.currentTimeMillis();
		GameLogic.pausedTotalMs = 0;
		GameLogic.pauseElapsedMs = 0;
		GameLogic.hitShots = 0;
		GameLogic.enemyTotal = 0;
		GameLogic.defeatedEnemies = 0;
		GameLogic.currentTick = 0;
		// Snapshot taken so that the score gained in this level can be told apart from the running
		// total.
		GameLogic.levelStartScore = GameLogic.score;
		System.gc();
	}

	/* Clears a level */
	public static void clearSession() {
		// Level images are released before unloadSprites, because releaseImage calls
		// unlinkImageSlot, which reads the entry arrays.
		freeDrawQueues();
		Stage.unloadStage();
		Level.clearLayout();
		releaseImagesByFlag((byte) 2);
		unloadSprites();
		Level.unloadLevel();
		Actor.clearPool();
		Actor.resetSpriteEntry();
		GameLogic.clearSlots();
		GameLogic.unloadHud();
		GameLogic.clearSpawns();
		GameLogic.clearTickHistory();
		System.gc();
	}

	/* Loads the image parts */
	private static void loadSpriteTable(short spriteNames[], int nameCount) {
		short entryName, tableSize;
		byte frameCount;
		int streamId;
		byte dataLength;
		// Each entry of sasff.bin holds an id short and an item-count byte. Each item then has a
		// key short, an image name, two bytes, a data-length byte and that many data bytes.
		streamId = openStream(readFile("sasff.bin"));
		loadedCount = 0;
		tableSize = readStreamShort(streamId);
		entryIds = new short[nameCount];
		entryLimits = new byte[nameCount];
		entryParams = new short[nameCount][];
		entryNames = new String[nameCount][];
		entryLinks = new short[nameCount][];
		entryFrames = new byte[nameCount][];
		entryLengths = new byte[nameCount][];
		entryData = new byte[nameCount][][];
		// Every entry is read in full, whether requested or not, so the cursor stays on entry
		// boundaries.
		for (int i = 0; i < tableSize; i++) {
			entryName = readStreamShort(streamId);
			int j = 0;
			boolean requested = false;
			// Linear search of the requested ids. A table entry is loaded at most once, even if
			// its id is requested twice.
			while ((j < nameCount) && !requested) {
				if (spriteNames[j] == entryName) {
					requested = true;
				} else j++;
			}
			frameCount = readStreamByte(streamId);
			if (requested) {
				entryIds[loadedCount] = entryName;
				entryLimits[loadedCount] = frameCount;
				entryParams[loadedCount] = new short[frameCount];
				entryNames[loadedCount] = new String[frameCount];
				entryLinks[loadedCount] = new short[frameCount];
				entryFrames[loadedCount] = new byte[frameCount];
				entryLengths[loadedCount] = new byte[frameCount];
				entryData[loadedCount] = new byte[frameCount][];
				for (int k = 0; k < frameCount; k++) {
					entryParams[loadedCount][k] = readStreamShort(streamId);
					entryNames[loadedCount][k] = readStreamString(streamId);
					// Starts unlinked; loadImage fills it in when an image with this name is
					// loaded.
					entryLinks[loadedCount][k] = -1;
					entryFrames[loadedCount][k] = readStreamByte(streamId);
					entryLengths[loadedCount][k] = readStreamByte(streamId);
					entryData[loadedCount][k] = new byte[entryLengths[loadedCount][k]];
					for (int m = 0; m < entryLengths[loadedCount][k]; m++) {
						entryData[loadedCount][k][m] = readStreamByte(streamId);
					}
				}
				loadedCount++;
			} else {
				// The skip path reads the same fields in the same order as the load path, only
				// discarding them.
				for (int k = 0; k < frameCount; k++) {
					readStreamShort(streamId);
					readStreamString(streamId);
					readStreamByte(streamId);
					dataLength = readStreamByte(streamId);
					for (int m = 0; m < dataLength; m++) {
						readStreamByte(streamId);
					}
				}
			}
		}
		closeStreamSlot(streamId);
	}

	/* Unloads the image parts */
	private static void unloadSprites() {
		entryIds = null;
		entryLimits = null;
		entryParams = null;
		entryNames = null;
		entryLinks = null;
		entryFrames = null;
		entryLengths = null;
		entryData = null;
	}

	/* Links an image slot to the entries with the given name */
	private static void linkImageSlot(String name, short slot) {
		// Every item of every loaded entry that names this file gets the slot, so several sprites
		// can share one image.
		for (int i = 0; i < loadedCount; i++) {
			for (int j = 0; j < entryLimits[i]; j++) {
				if (name.compareTo(entryNames[i][j]) == 0) {
					entryLinks[i][j] = slot;
				}
			}
		}
	}

	/* Unlinks an image slot from its entries */
	private static void unlinkImageSlot(short slot) {
		// Items pointing at the freed slot fall back to -1, so selectFrame and snapAngleFrame see
		// no image for them.
		for (int i = 0; i < loadedCount; i++) {
			for (int j = 0; j < entryLimits[i]; j++) {
				if (entryLinks[i][j] == slot) {
					entryLinks[i][j] = -1;
				}
			}
		}
	}

	/* Find sprite */
	public static short findSpriteIndex(short name) {
		// Returns the position within the loaded entries, not the id. The other lookups take this
		// position as their entry argument, and -1 means the id was not loaded.
		short idx = 0;
		boolean done = false;
		while ((!done) && (idx < loadedCount)) {
			if (entryIds[idx] == name) done = true;
			else idx++;
		}
		if (done) return idx;
		return -1;
	}

	/* Returns the number of frames of an item, or 0 when the item is missing */
	public static byte countFrames(short entry, short name) {
		// The first item with a matching key wins. Its entryLengths value is the number of frame
		// numbers it lists.
		for (int c = 0; c < entryLimits[entry]; c++) {
			if (entryParams[entry][c] == name) return entryLengths[entry][c];
		}
		return 0;
	}

	/* Gets the point */
	public static void loadPointFrame(short entry, short name) {
		int j = 0;
		boolean done = false;
		byte limit = entryLimits[entry];
		short[] params = entryParams[entry];
		while ((!done) && (j < limit)) {
			if (params[j] == name) done = true;
			else j++;
		}
		if (!done) return;
		// The two per-item bytes serve here as a point instead of frame data.
		pointX = entryFrames[entry][j];
		pointY = entryLengths[entry][j];
	}

	/* Snaps to the closest angle */
	public static void snapAngleFrame(short entry, short name, short angle) {
		int c = 0;
		boolean done = false;
		byte limit = entryLimits[entry];
		short[] params = entryParams[entry];
		short bestAngle = 0;
		byte bestDirection = 0;
		int l = 0;
		while ((!done) && (c < limit)) {
			// When the key is missing, the method returns before activeSlot is touched, unlike
			// selectFrame.
			if (params[c] == name) done = true;
			else c++;
		}
		if (!done) return;
		activeSlot = entryLinks[entry][c];
		if (activeSlot == -1) return;
		byte frameCount = entryLengths[entry][c];
		byte imgData[] = imageFrames[activeSlot];
		// Scans the first frameCount 7-byte records of the linked image and keeps the one whose
		// table angle is closest. For example, with records at 90 and 112 degrees and angle 100,
		// the differences are 10 and 12, so 90 wins. With strict '<', a tie keeps the earlier
		// record.
		int bestDelta = 999;
		for (byte b = 0; b < frameCount; b++) {
			short curr = angleTable[imgData[l + 6]];
			if (Math.abs(angle - curr) < bestDelta) {
				bestDelta = Math.abs(angle - curr);
				bestAngle = curr;
				bestDirection = b;
			}
			l += 7;
		}
		snapAngle = bestAngle;
		snapIndex = bestDirection;
	}

	/* Selects the fragment */
	public static void selectFrame(short entry, short name, byte direction) {
		int c = 0;
		boolean done = false;
		byte limit = entryLimits[entry];
		short[] params = entryParams[entry];
		while ((!done) && (c < limit)) {
			if (params[c] == name) done = true;
			else c++;
		}
		// A missing key clears activeSlot so that callers skip drawing. An unlinked item returns
		// with the frame fields from the previous call still set.
		if (!done) {
			activeSlot = -1;
			return;
		}
		activeSlot = entryLinks[entry][c];
		if (activeSlot == -1) return;
		// The frame number times 7 gives the record start. For example, frame 3 reads bytes 21..26
		// of the image's frame data.
		short b = (short) (entryData[entry][c][direction] * 7);
		byte imgData[] = imageFrames[activeSlot];
		frameX = imgData[b];
		frameY = imgData[b + 1];
		frameWidth = imgData[b + 2];
		frameHeight = imgData[b + 3];
		frameOffsetX = imgData[b + 4];
		frameOffsetY = imgData[b + 5];
	}

	/* Allocates the image arrays */
	private static void allocImages() {
		// There are always 32 image slots. A slot is free when images[slot] is null.
		images = new Image[32];
		imageFlags = new byte[32];
		imageKeys = new String[32];
		imageTypes = new byte[32];
		imageFrames = new byte[32][];
		imageUsers = new byte[32];
	}

	/* Frees the image arrays */
	private static void freeImages() {
		images = null;
		imageFlags = null;
		imageKeys = null;
		imageTypes = null;
		imageFrames = null;
		imageUsers = null;
	}

	/* Loads a new image into memory */
	public static int loadImage(String name, int user) {
		System.out.println("Image " + name);
		// A loaded image with the same name and user is reused, and a new slot is filled
		// otherwise. Linking runs either way, so items loaded after the first call still get the
		// slot.
		int slot = findImage(name, user);
		if (slot == -1) {
			slot = findFreeImageSlot();
			images[slot] = createImage(name);
			imageFrames[slot] = loadFrameImageData(name);
			imageKeys[slot] = new String(name);
			imageTypes[slot] = (byte) user;
			imageFlags[slot] = 2;
			imageUsers[slot] = -1;
		}
		linkImageSlot(name, (short) slot);
		System.gc();
		return slot;
	}

	/* Finds a free slot */
	private static int findFreeImageSlot() {
		int slot = 0;
		boolean done = false;
		// Returns the first slot whose image is null.
		while ((!done) && (slot < 32)) {
			if (images[slot] == null) done = true;
			else slot++;
		}
		return slot;
	}

	/* Releases images by flag */
	private static void releaseImagesByFlag(byte flag) {
		for (int c = 0; c < 32; c++) {
			// All bits of flag must be set in a slot's flags for it to be released.
			if ((images[c] != null) && ((imageFlags[c] & flag) == flag)) {
				releaseImage(c);
			}
		}
	}

	/* Releases an image */
	private static void releaseImage(int slot) {
		if (slot == -1) return;
		// Pinned slots, with bit 0 set, are kept. Only the image, key and frame data are cleared;
		// a null image marks the slot free.
		if ((imageFlags[slot] & 0x01) == 1) return;
		unlinkImageSlot((short) slot);
		images[slot] = null;
		imageKeys[slot] = null;
		imageFrames[slot] = null;
		System.gc();
	}

	/* Returns the width of an image. */
	public static int getImageWidth(int slot) {
		return images[slot].getWidth();
	}

	/* Finds an image by name and user */
	private static int findImage(String name, int userType) {
		// Both name and user must match, so the same file loaded for two users takes two slots.
		for (int c = 0; c < 32; c++) {
			if ((images[c] != null)
					&& (name.compareTo(imageKeys[c]) == 0)
					&& (imageTypes[c] == userType)) {
				return c;
			}
		}
		return -1;
	}

	/* Draws a image; flipped rotates the region by 180 degrees */
	public static void drawImageRegion(Graphics g, int x, int y, short id, int frameX, int frameY,
																		byte width, byte height, byte anchorX, byte anchorY, boolean flipped) {
		int argWidth = (width & 0xff);
		int argHeight = (height & 0xff);
		int argAnchorX = (anchorX & 0xff);
		int argAnchorY = (anchorY & 0xff);
		// Drawing is clipped to the playfield before the region is drawn, and the anchor is
		// subtracted from the target point.
		GameScreen.clipPlayfield(g);
		// Sizes and anchors arrive as bytes and are masked to 0..255.
		g.drawRegion(images[id], frameX, frameY, argWidth, argHeight, (flipped) ? Sprite.TRANS_ROT180 : Sprite.TRANS_NONE, x - argAnchorX, y - argAnchorY, Graphics.TOP | Graphics.LEFT);
	}

	/* Draws a image at the given coordinates */
	public static void drawImageAt(Graphics g, int x, int y, short id, int anchorX, int anchorY, byte offsetX, byte offsetY) {
		// The offset, masked to 0..255, and the anchor are both subtracted. No clip is set here,
		// so the current clip applies.
		g.drawImage(images[id], x - (offsetX & 0xff) - anchorX, y - (offsetY & 0xff) - anchorY, Graphics.TOP | Graphics.LEFT);
	}

	/* Creates a image from resource bytes */
	public static Image createImage(String name) {
		Image image = null;
		// The bytes come from the packed resources and are decoded by Image.createImage from the
		// byte array.
		byte bytes[] = readFile(name);
		image = Image.createImage(bytes, 0, bytes.length);
		return image;
	}

	/* Loads the frame data that belongs to an image file */
	private static byte[] loadFrameImageData(String name) {
		StringBuffer sb = new StringBuffer(name);
		// Replaces the last three characters with "fr". For example, "ship.png" becomes "ship.fr";
		// StringBuffer.delete clamps the end index 999 to the length.
		sb.delete(sb.length() - 3, 999);
		sb.append("fr");
		return readFile(sb.toString());
	}

	/* Opens a resource */
	public static InputStream openResource(String name) throws Exception {
		// getResourceAsStream returns null when the jar has no such entry.
		return GameScreen.midlet.getClass().getResourceAsStream(name);
	}

	/* Closes a resource */
	public static InputStream closeStream(InputStream stream) throws Exception {
		// Returns null, so a caller can close and clear its reference in one assignment, as
		// closeResourceStream does.
		stream.close();
		return null;
	}

	/* Reads a byte */
	public static byte readByte(InputStream stream) throws Exception {
		return (byte) stream.read();
	}

	/* Reads a short */
	private static short readShort(InputStream stream) throws Exception {
		short b0 = (short) stream.read();
		short b1 = (short) stream.read();
		// Little-endian: bytes 0x34 then 0x12 give 0x1234.
		return (short) (b0 + (b1 << 8));
	}

	/* Reads an integer */
	private static int readInt(InputStream stream) throws Exception {
		int b0 = stream.read();
		int b1 = stream.read();
		int b2 = stream.read();
		int b3 = stream.read();
		// Little-endian, lowest byte first, as in the record and header files.
		return b0 + (b1 << 8) + (b2 << 16) + (b3 << 24);
	}

	/* Reads a string */
	public static String readString(InputStream stream) throws Exception {
		StringBuffer sb = new StringBuffer("");
		boolean done = false;
		int c;
		do {
			// Reads up to a zero byte; each byte becomes one char.
			if ((c = stream.read()) == 0) done = true;
			else sb.append((char) c);
		} while (!done);
		return sb.toString();
	}

	/* Initializes the input streams */
	private static void initStreams() {
		// Four cursor slots at most can be open at once; streamMask tracks which are in use.
		streamPos = new int[4];
		streamData = new byte[4][];
		streamMask = 0;
	}

	/* Frees the input streams */
	private static void freeStreams() {
		streamPos = null;
		streamData = null;
	}

	/* Opens a new input stream file */
	public static int openStream(byte data[]) {
		for (int c = 0; c < 4; c++) {
			// Takes the lowest free slot and resets its position. When all four are busy it
			// returns -1.
			if ((streamMask & (1 << c)) == 0) {
				streamData[c] = data;
				streamMask |= (1 << c);
				streamPos[c] = 0;
				return c;
			}
		}
		return -1;
	}

	/* Closes a input stream file */
	public static void closeStreamSlot(int streamId) {
		streamMask &= ~(1 << streamId);
	}

	/* Reads a character from a file */
	public static char readChar(int streamId) {
		streamPos[streamId]++;
		// Advances first, then reads the byte just passed.
		return (char) streamData[streamId][streamPos[streamId] - 1];
	}

	/* Reads a byte from a file */
	public static byte readStreamByte(int streamId) {
		streamPos[streamId]++;
		return streamData[streamId][streamPos[streamId] - 1];
	}

	/* Reads a short from a file */
	public static short readStreamShort(int streamId) {
		// Both bytes are masked before combining, so a low byte of 0xFF cannot sign-extend into
		// the high byte. For example, 0xFF, 0x01 gives 0x01FF.
		short b0 = (short) (streamData[streamId][streamPos[streamId]++] & 0xff);
		short b1 = (short) (streamData[streamId][streamPos[streamId]++] & 0xff);
		return (short) (b0 | (b1 << 8));
	}

	/* Reads a string from a file */
	private static String readStreamString(int streamId) {
		StringBuffer sb = new StringBuffer("");
		boolean done = false;
		byte b;
		do {
			// Reads up to a zero byte and leaves the cursor just past it.
			if ((b = streamData[streamId][streamPos[streamId]++]) == 0) done = true;
			else sb.append((char) b);
		} while (!done);
		return sb.toString();
	}

	/* Reads bytes from a file */
	public static byte[] readStreamBytes(int streamId, int count) {
		byte[] b = new byte[count];
		for (int i = 0; i < count; i++) {
			b[i] = streamData[streamId][streamPos[streamId]++];
		}
		return b;
	}

	/* Initializes the game resources */
	private static void initResources() {
		resSizes = new int[2];
		resCounts = new short[2];
		resNames = new String[2][];
		resLengths = new int[2][];
		resBlocks = new byte[2][];
		resOffsets = new short[2][];
		resHeaderCount = 0;
		// Header rows 0 and 1 are always used. loadResourceHeader returns index + 1 even when its
		// file fails to open, and a failed row keeps a count of 0, so findResource skips it.
		resHeaderCount = loadResourceHeader("/CutDownResourcesHeader.bin", resHeaderCount);
		resHeaderCount = loadResourceHeader("/FullBuildResourcesHeader.bin", resHeaderCount);
	}

	/* Loads a resource header file */
	private static int loadResourceHeader(String name, int index) {
		try {
			InputStream inStream = openResource(name);
			// Header layout: block size, entry count, then per entry a zero-terminated name, a
			// 4-byte length, a starting block byte and a 2-byte offset into that block.
			resSizes[index] = readShort(inStream);
			resCounts[index] = readShort(inStream);
			short j = resCounts[index];
			resNames[index] = new String[resCounts[index]];
			resLengths[index] = new int[resCounts[index]];
			resBlocks[index] = new byte[resCounts[index]];
			resOffsets[index] = new short[resCounts[index]];
			for (short k = 0; k < j; k++) {
				resNames[index][k] = readString(inStream);
				resLengths[index][k] = readInt(inStream);
				resBlocks[index][k] = readByte(inStream);
				resOffsets[index][k] = readShort(inStream);
			}
			closeStream(inStream);
		} catch (Exception e) {
		}
		index++;
		return index;
	}

	/* Unloads the game resources */
	private static void freeResources() {
		resSizes = null;
		resCounts = null;
		resNames = null;
		resLengths = null;
		resBlocks = null;
		resOffsets = null;
	}

	/* Find resource */
	private static boolean findResource(String name) {
		// Header 0 is searched before header 1, so a name present in both resolves to header 0.
		// Null names, left by a header that failed part-way, are skipped.
		for (int j = 0; j < resHeaderCount; j++) {
			int i = 0;
			while (i < resCounts[j]) {
				if ((resNames[j][i] == null) || (!(name.equals(resNames[j][i])))) {
					i++;
				} else {
					foundHeader = j;
					foundIndex = i;
					return true;
				}
			}
		}
		return false;
	}

	/* Reads a resource */
	private static byte[] readResource(String name) {
		byte[] b = null;
		try {
			int size;
			// An unknown name, or an entry of length 0, gives null.
			if ((size = openResourceEntry(name)) != 0) {
				b = new byte[size];
			} else return null;
			int length = b.length;
			// The first read is limited to what is left of the current block after the skipped
			// offset. For example, with 1000-byte blocks, offset 900 and length 250, it reads 100
			// bytes from one block, then opens the next block file and reads the last 150.
			int blockLeft = (length <= resSizes[foundHeader] - resSkip) ? length : resSizes[foundHeader] - resSkip;
			int offset = 0;
			while (true) {
				if (blockLeft > 0) {
					// read may return fewer bytes than asked, so the counters move by what was
					// actually read, and the loop repeats until the chunk is used up.
					int read = resStream.read(b, offset, blockLeft);
					offset = offset + read;
					blockLeft = blockLeft - read;
					length = length - read;
				} else {
					closeResourceStream();
					if (length > 0) {
						resBlock++;
						resStream = openResource("/res" + resBlock + ".bin");
						resSkip = 0;
						blockLeft = ((length < resSizes[foundHeader]) ? length : resSizes[foundHeader]);
					} else {
						break;
					}
				}
			}
		} catch (Exception e) {
		}
		return b;
	}

	/* Opens a resource entry */
	private static int openResourceEntry(String name) throws Exception {
		// The block number stored in the header picks the file "/resN.bin". Its leading bytes up
		// to the entry's offset are read and dropped one at a time.
		if (!(findResource(name))) return 0;
		resBlock = resBlocks[foundHeader][foundIndex];
		resStream = openResource("/res" + resBlock + ".bin");
		if (resStream != null) {
			resSkip = resOffsets[foundHeader][foundIndex];
			for (int i = 0; i < resSkip; i++) {
				resStream.read();
			}
		}
		return resLengths[foundHeader][foundIndex];
	}

	/* Closes a resource stream */
	private static void closeResourceStream() throws Exception {
		if (resStream != null) {
			resStream = closeStream(resStream);
		}
		System.gc();
	}

	/* Reads bytes from a file */
	public static byte[] readFile(String name) {
		// Every game file named by the level and platform data goes through the packed resource
		// tables here.
		return readResource(name);
	}

	/* Initializes the sprite queue */
	private static void initDrawQueues(int streamId) {
		drawIds = new byte[8][];
		drawFlags = new byte[8][];
		drawCapacity = new byte[8];
		// The eight row capacities come from the level's 'M' command, one byte each.
		for (int i = 0; i <= 7; i++) {
			byte size = readStreamByte(streamId);
			drawIds[i] = new byte[size];
			drawFlags[i] = new byte[size];
			drawCapacity[i] = size;
		}
		drawCounts = new byte[8];
		highlightCount = 0;
	}

	/* Unload */
	private static void freeDrawQueues() {
		drawIds = null;
		drawFlags = null;
		drawCounts = null;
		drawCapacity = null;
	}

	/* Adds an entry for a sprite or effect */
	public static void enqueueDraw(byte row, byte spriteFlag, byte id) {
		// A full row silently drops the new entry. The flag is stored as exactly 1 or 0.
		if (drawCounts[row] == drawCapacity[row]) return;
		drawIds[row][drawCounts[row]] = id;
		drawFlags[row][drawCounts[row]++] = spriteFlag == 1 ? (byte) 1 : 0;
	}

	/* Removes an entry for a sprite or effect */
	public static void removeDraw(byte row, byte spriteFlag, byte id) {
		byte k = 0;
		boolean done = false;
		byte flag = 0;
		if (spriteFlag == 1) flag = 1;
		byte count = drawCounts[row];
		// Finds the first entry with this id and the same sprite bit. It is replaced by the row's
		// last entry, so order within the row is not kept.
		while (!done && (k < count)) {
			if ((drawIds[row][k] == id) && ((drawFlags[row][k] & 1) == flag)) done = true;
			else k++;
		}
		if (done) {
			if (k != (count - 1)) {
				drawIds[row][k] = drawIds[row][(count - 1)];
				drawFlags[row][k] = drawFlags[row][(count - 1)];
			}
			drawCounts[row]--;
		}
	}

	/* Marks a sprite in the sprite queue as selected */
	public static void markDrawn(byte id) {
		// Marks only the first sprite entry with this id, scanning rows 0..7, and counts one mark
		// per call.
		for (int row = 0; row <= 7; row++) {
			byte spriteCount = drawCounts[row];
			byte spriteIds[] = drawIds[row];
			byte spriteFlags[] = drawFlags[row];
			for (int c = 0; c < spriteCount; c++) {
				if (id == spriteIds[c] && (spriteFlags[c] & 1) == 1) {
					spriteFlags[c] |= 2;
					highlightCount++;
					return;
				}
			}
		}
	}

	/* Draws the sprites and effects */
	public static void drawQueue(Graphics g) {
		byte row = 0;
		byte spriteCount = 0;
		boolean highlight = false;
		int markedSeen = 0;
		byte id = 0;
		boolean animate = false;
		boolean allMarkedSeen = false;
		// The current level index picks the tile arrays that Level.drawLayer reads while this
		// queue is drawn.
		Level.mainTileKinds = Level.tileKinds[Level.currentIndex];
		Level.mainFlashCounters = Level.flashCounters[Level.currentIndex];
		// Rows are drawn from 7 down to 0, so row 0 is painted last and appears on top.
		for (row = 7; row >= 0; row--) {
			spriteCount = drawCounts[row];
			byte spriteIds[] = drawIds[row];
			byte spriteFlags[] = drawFlags[row];
			for (int entry = 0; entry < spriteCount; entry++) {
				id = spriteIds[entry];
				if ((spriteFlags[entry] & 1) == 1) {
					/* Draw the sprite */
					animate = ((spriteFlags[entry] & 2) != 0);
					highlight = false;
					if (animate) {
						// Only the first marked sprite met in drawing order gets the highlight.
						if (markedSeen == 0) highlight = true;
						markedSeen++;
					}
					animate = (Level.animate) ? animate : false;
					// allMarkedSeen holds whenever the number of marked sprites seen so far equals
					// highlightCount, so with no marks every sprite gets it.
					allMarkedSeen = (markedSeen == highlightCount);
					Level.drawLayer(g, id, animate, highlight, allMarkedSeen);
				} else {
					/* Draw the effect */
					Actor.drawActor(g, id);
				}
			}
		}
	}

	/* Converts a fixed-point value to an integer */
	public static int fixedToInt(int value) {
		// An arithmetic shift rounds toward minus infinity. For example, -1 (just below zero)
		// gives -1, and 640 (2.5) gives 2.
		return (value >> 8);
	}

	/* Converts an integer to a fixed-point value */
	public static int intToFixed(int value) {
		return (value << 8);
	}

	/* Converts a decimal value to a fixed-point value */
	public static int decimalToFixed(int value, int precision) {
		// Precision is the number of decimal digits in value. For example, 125 at precision 2
		// gives scale 100, whole 1 and fraction 25, so the result is 256 + fixedDiv(6400, 25600) =
		// 256 + 64 = 320, which is 1.25.
		int scale = 1;
		for (int i = precision; i > 0; i--) {
			scale *= 10;
		}
		int whole = value / scale;
		int fraction = value - whole * scale;
		return (whole << 8) + fixedDiv(intToFixed(fraction), intToFixed(scale));
	}

	/* Multiplies two fixed-point values */
	public static int fixedMul(int left, int right) {
		// The product is formed in a long so it cannot overflow before the shift. For example, 384
		// * 512 = 196608, shifted right by 8 gives 768: 1.5 times 2 is 3.
		long r = ((long) left * right);
		return (int) (r >> 8);
	}

	/* Divides two fixed-point values */
	public static int fixedDiv(int dividend, int divisor) {
		// The dividend is shifted up first to keep the fraction bits. For example, (768 << 8) /
		// 512 = 384: 3 divided by 2 is 1.5. A zero divisor throws ArithmeticException.
		long l = (long) dividend << 8;
		return (int) (l / divisor);
	}

	/* Returns an angle */
	public static int atan2Deg(int x, int y) {
		// y is pushed to a magnitude of at least 1.0 before dividing, and y = 0 becomes -1.0.
		if (y > 0) {
			if (y < smallRatioLimit) y = smallRatioLimit;
		} else if (y > -smallRatioLimit) y = -smallRatioLimit;
		boolean xPositive = x >= 0;
		boolean yPositive = y >= 0;
		int ratio = fixedDiv(x, y);
		if (ratio < 0) ratio = (0 - ratio);
		int slope;
		// The ratio |x/y| is mapped onto a slope index: 0..15 below 1.0, 16..31 from 1.0 up to
		// 4.0, then one step per whole unit from 32, capped at 47. For example, x = 512 and y =
		// 256 give ratio 512, and (512 - 256) / 3 * 16 yields 5, so the index is 21.
		if (ratio < smallRatioLimit) {
			slope = fixedToInt(fixedMul(ratio, midRatioScale));
		} else if (ratio < midRatioLimit) {
			slope = fixedToInt(fixedMul(fixedDiv(ratio - smallRatioLimit, smallRatioScale), midRatioScale)) + 16;
		} else {
			slope = fixedToInt(ratio - midRatioLimit) + 32;
			if (slope > 47) slope = 47;
		}
		int angle = atanTable[slope];
		// The quadrant is chosen from the signs. Both non-negative gives 180 - a; negative x with
		// non-negative y gives a + 180; both negative gives 360 - a; non-negative x with negative
		// y keeps a.
		if ((xPositive) && (yPositive)) angle = 90 - angle + 90;
		else if ((!xPositive) && (yPositive)) angle += 180;
		else if ((!xPositive) && (!yPositive)) angle = 90 - angle + 270;
		return angle % 360;
	}

	/* Returns the sine of an angle */
	public static int sinDeg(int degrees) {
		boolean negative = false;
		int result = 0;
		if (degrees < 0) {
			degrees = -degrees;
			negative = true;
		}
		int index;
		// The index scales 0..89 degrees onto 0..30. For example, 45 degrees gives 45 * 31 / 90 =
		// 15. Each quadrant mirrors into this range, and magnitudes of 360 or more match no branch
		// and return 0.
		if ((degrees >= 0) && (degrees < 90)) {
			index = (degrees * 31) / 90;
			result = sinTable[index];
		} else if ((degrees >= 90) && (degrees < 180)) {
			index = ((180 - degrees) * 31) / 90;
			result = sinTable[index];
		} else if ((degrees >= 180) && (degrees < 270)) {
			index = ((degrees - 180) * 31) / 90;
			result = -sinTable[index];
		} else if ((degrees >= 270) && (degrees < 360)) {
			index = ((360 - degrees) * 31) / 90;
			result = -sinTable[index];
		}
		if (negative) result = -result;
		return result;
	}

	/* Returns the cosine of an angle */
	public static int cosDeg(int degrees) {
		int result = 0;
		// A negative angle is moved up by 360 only once, so inputs below -360, or of 360 and
		// above, match no branch and return 0.
		if (degrees < 0) degrees = 360 + degrees;
		int index;
		if ((degrees >= 0) && (degrees < 90)) {
			index = (degrees * 31) / 90;
			result = cosTable[index];
		} else if ((degrees >= 90) && (degrees < 180)) {
			index = ((180 - degrees) * 31) / 90;
			result = -cosTable[index];
		} else if ((degrees >= 180) && (degrees < 270)) {
			index = ((degrees - 180) * 31) / 90;
			result = -cosTable[index];
		} else if ((degrees >= 270) && (degrees < 360)) {
			index = ((360 - degrees) * 31) / 90;
			result = cosTable[index];
		}
		return result;
	}

	/* Adjusts the current value to the given value */
	public static int clampStep(int current, int target, int speed) {
		int result;
		// Moves current toward target by at most speed on a circular range of GameLogic.fullCircle,
		// taking the shorter way. With fullCircle 360, current 350, target 10 and speed 15, one call
		// returns 5 and the next returns 10. A result exactly equal to fullCircle is not wrapped to
		// 0.
		if (isCloserWrapped(target, current)) {
			/* Step upwards */
			if (current <= target) {
				result = current + speed;
				if (result > target) result = target;
			} else {
				result = current + speed;
				if (result > GameLogic.fullCircle) {
					result = result - GameLogic.fullCircle;
					if (result > target) result = target;
				}
			}
		} else {
			/* Step downwards */
			if (current >= target) {
				result = current - speed;
				if (result < target) result = target;
			} else {
				result = current - speed;
				if (result < 0) {
					result = result + GameLogic.fullCircle;
					if (result < target) result = target;
				}
			}
		}
		return result;
	}

	/* Returns whether stepping upwards, with wrap-around, is the shorter way */
	private static boolean isCloserWrapped(int position1, int position2) {
		// True only when going up from position2 to position1, wrapping past fullCircle, is strictly
		// shorter. Ties and equal positions give false, so clampStep then steps down.
		if (position1 > position2) {
			if (Math.abs(position1 - position2) < (position2 + (GameLogic.fullCircle - position1))) return true;
			return false;
		} else if (!((position1 + (GameLogic.fullCircle - position2)) < (Math.abs((position2 - position1))))) {
			return false;
		} else return true;
	}

	/* Loads the font */
	private static void loadFont() {
		font = new FontMetrics("/sfont.bin");
		// The metrics come from "/sfont.bin" on the jar, and lines are spaced 4 pixels beyond the
		// glyph height.
		fontHeight = font.getHeight() + 2;
		font.lineSpacing = fontHeight + 2;
	}

	/* Dispose */
	private static void freeFont() {
		font = null;
	}

	/* Loads sounds */
	private static void loadSounds() {
		playingSound = -1;
		pendingSound = -1;
		players = new Player[soundNames.length];
		soundTargetVolume = new int[soundNames.length];
		soundFadeSteps = new int[soundNames.length];
		for (int i = 0; i < soundNames.length; i++) {
			byte soundType;
			// Only wav (1) and midi (0) files get a player; other types keep a null entry. A
			// creation failure also leaves it null.
			if ((soundType = soundTypes[i * 2]) == 1) {
				try {
					// Sound files are read straight from the jar root, not from the packed
					// resources.
					InputStream stream = soundNames.getClass().getResourceAsStream("/" + soundNames[i]);
					players[i] = Manager.createPlayer(stream, "audio/x-wav");
					// prefetch acquires resources ahead of time, so a later start has less to do.
					players[i].prefetch();
				} catch (Exception ex) {
				}
			} else if (soundType == 0) {
				try {
					InputStream stream = soundNames.getClass().getResourceAsStream("/" + soundNames[i]);
					players[i] = Manager.createPlayer(stream, "audio/midi");
					players[i].prefetch();
				} catch (Exception ex) {
				}
			}
			// Sets the default volume from the sound's second type byte. A null player throws
			// inside setPlayerVolume, and the catch there swallows it.
			setPlayerVolume(players[i], soundTypes[(i * 2) + 1]);
			soundFadeSteps[i] = 0;
		}
	}

	/* Sets the sound volume */
	public static void setSoundVolume(int id, int value, int step) {
		if (!soundOn) return;
		// The target is kept in fixed point, and the step is applied on each updateSounds call.
		// Nothing changes while sound is off.
		soundTargetVolume[id] = intToFixed(value);
		soundFadeSteps[id] = step;
	}

	/* Resets the sound volume */
	public static void resetSoundVolume(int id) {
		if (!soundOn) return;
		// Restores the default volume from soundTypes and stops any running fade.
		setPlayerVolume(players[id], soundTypes[(id * 2) + 1]);
		soundFadeSteps[id] = 0;
	}

	/* Sets the volume for the player */
	private static void setPlayerVolume(Player player, int level) {
		VolumeControl vc;
		try {
			// VolumeControl levels run from 0 to 100 under the Mobile Media API. Any failure,
			// including a null player, is ignored.
			if ((vc = (VolumeControl) player.getControl("VolumeControl")) != null) {
				vc.setLevel(level);
			}
		} catch (Exception ex) {
		}
	}

	/* Updates the sound */
	public static void updateSounds() {
		try {
			for (int c = 0; c < soundNames.length; c++) {
				if (players[c] != null) {
					VolumeControl vc;
					if (soundFadeSteps[c] != 0) {
						if ((vc = (VolumeControl) players[c].getControl("VolumeControl")) != null) {
							int volume = intToFixed(vc.getLevel());
							// Volumes are held in fixed point. Each update moves them by the fade
							// step times GameLogic.speedFactor, never past the target.
							int step = fixedMul(soundFadeSteps[c], GameLogic.speedFactor);
							if (volume < soundTargetVolume[c]) {
								volume += step;
								if (volume > soundTargetVolume[c])
									volume = (soundTargetVolume[c]);
							} else {
								volume -= step;
								if (volume < soundTargetVolume[c])
									volume = (soundTargetVolume[c]);
							}
							// A fade that reaches 0 stops the player and ends the fade instead of
							// setting level 0.
							if (volume != 0) setPlayerVolume(players[c], fixedToInt(volume));
							else {
								try {
									players[c].stop();
								} catch (Exception ex) {
								}
								soundFadeSteps[c] = 0;
							}
						}
					}
				} else continue;
			}
			if (pendingSound != -1) {
				// The pending sound starts only when nothing is playing or the current player has
				// stopped, so sounds never overlap.
				if ((playingSound == -1) || ((playingSound != -1) && (players[playingSound].getState() == Player.PREFETCHED))) {
					try {
						players[pendingSound].start();
						playingSound = pendingSound;
					} catch (Exception ex) {
					}
					// The pending request is cleared even when start threw, so a failed sound is
					// not retried.
					pendingSound = -1;
				}
			}
		} catch (Exception ex) {
		}
	}

	/* Checks whether the sound is pending */
	public static boolean isPendingSound(int id) {
		if (pendingSound == id) return true;
		return false;
	}

	/* Plays the sound */
	public static void playSound(int id) {
		if (!soundOn) return;
		// Id 255 picks sound id 2 or 3 at random. nextInt can be negative, and a negative odd
		// value gives remainder -1, which picks 3.
		if (id == 255) {
			if (GameLogic.rng.nextInt() % 2 == 0) id = 2;
			else id = 3;
		}
		byte index = soundIndex[id];
		// pendingSound holds the player position, not the game id. A request made while another is
		// pending is dropped.
		if (pendingSound == -1) pendingSound = index;
	}

	/* Stops all sounds */
	public static void stopAllSounds() {
		if (players != null) {
			for (int i = 0; i < players.length; i++) {
				try {
					// Null players throw here, and the exception is caught. playingSound keeps its
					// value after this call.
					players[i].stop();
				} catch (Exception ex) {
				}
			}
		}
		pendingSound = -1;
	}

	/* Dispose */
	private static void freeSounds() {
		players = null;
	}

	/* Initializes the save settings */
	private static void initSettings() {
		tutorialSeen = false;
		soundOn = true;
		effectsOn = true;
		unlockStage = 0;
		hardModeOn = false;
		bonusUnlocked = false;
		cheatOn = false;
		playerName = null;
		// There are always 23 achievement flags, matching the saved layout.
		achieved = new boolean[23];
	}

	/* Loads the settings */
	public static boolean loadSettings() {
		RecordStore recordStore = null;
		// The record is 103 bytes: 7 flag bytes, a name length and 6 name bytes, then six
		// high-score slots of 11 bytes each (a length, 6 chars and a little-endian 4-byte score),
		// then 23 achievement bytes.
		byte[] config = new byte[103];
		int numRecords = 0;
		char[] charArray = new char[6];
		try {
			// The named store is created if it does not exist yet. When it holds no records, the
			// defaults from initSettings stay in place.
			recordStore = RecordStore.openRecordStore("-DM-BSG-", true);
			numRecords = recordStore.getNumRecords();
		} catch (Exception e) {
			return false;
		}
		if (numRecords != 0) {
			try {
				recordStore.getRecord(1, config, 0);
			} catch (Exception e) {
				return false;
			}
			int i = 0;
			tutorialSeen = (config[i++] == 1);
			soundOn = (config[i++] == 1);
			effectsOn = (config[i++] == 1);
			unlockStage = config[i++];
			hardModeOn = (config[i++] == 1);
			bonusUnlocked = (config[i++] == 1);
			cheatOn = (config[i++] == 1);
			byte nameLength = config[i++];
			for (int c = 0; c < 6; c++) {
				if (c < nameLength) {
					// Each name character takes one byte, read back as 0..255. Unused slots of the
					// six are skipped, so the offsets stay fixed.
					charArray[c] = (char) (config[i++] & 0xff);
				} else i++;
			}
			playerName = new String(charArray, 0, nameLength);
			for (int c = 0; c < 6; c++) {
				nameLength = config[i++];
				for (int m = 0; m < 6; m++) {
					if (m < nameLength) {
						charArray[m] = (char) (config[i++] & 0xff);
					} else i++;
				}
				highScoreNames[c] = new String(charArray, 0, nameLength);
				// The score is little-endian, in the same byte order as saveSettings writes it.
				highScores[c] = (config[i++] & 0xff);
				highScores[c] |= ((config[i++] & 0xff) << 8);
				highScores[c] |= ((config[i++] & 0xff) << 16);
				highScores[c] |= ((config[i++] & 0xff) << 24);
			}
			for (int c = 0; c < achieved.length; c++) {
				achieved[c] = (config[i++] == 1);
			}
		}
		try {
			if (recordStore != null) recordStore.closeRecordStore();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/* Saves the settings */
	public static boolean saveSettings() {
		int k = 0;
		byte byteArray[] = new byte[103];
		byteArray[k++] = (tutorialSeen ? (byte) 0x01 : (byte) 0x00);
		byteArray[k++] = (soundOn ? (byte) 0x01 : (byte) 0x00);
		byteArray[k++] = (effectsOn ? (byte) 0x01 : (byte) 0x00);
		byteArray[k++] = unlockStage;
		byteArray[k++] = (hardModeOn ? (byte) 0x01 : (byte) 0x00);
		byteArray[k++] = (bonusUnlocked ? (byte) 0x01 : (byte) 0x00);
		byteArray[k++] = (cheatOn ? (byte) 0x01 : (byte) 0x00);
		int nameLength = 0;
		// A null name is saved with length 0.
		if (playerName != null) nameLength = playerName.length();
		byteArray[k++] = (byte) nameLength;
		// Each name gets six byte slots after its length byte, padded with zeros, so every field
		// sits at a fixed offset.
		for (int c = 0; c < 6; c++) {
			if (c < nameLength) {
				byteArray[k++] = (byte) (playerName.charAt(c) & 0xff);
			} else byteArray[k++] = 0;
		}
		for (int c = 0; c < 6; c++) {
			short r = (short) highScoreNames[c].length();
			byteArray[k++] = (byte) r;
			for (int m = 0; m < 6; m++) {
				if (m < r) {
					byteArray[k++] = (byte) (highScoreNames[c].charAt(m) & 0xff);
				} else byteArray[k++] = 0;
			}
			byteArray[k++] = (byte) (highScores[c] & 0xff);
			byteArray[k++] = (byte) ((highScores[c] >> 8) & 0xff);
			byteArray[k++] = (byte) ((highScores[c] >> 16) & 0xff);
			byteArray[k++] = (byte) ((highScores[c] >> 24) & 0xff);
		}
		for (int c = 0; c < achieved.length; c++) {
			byteArray[k++] = (achieved[c] ? (byte) 0x01 : (byte) 0x00);
		}
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore("-DM-BSG-", true);
			int numRecords = recordStore.getNumRecords();
			// The single record is overwritten in place. Otherwise the record is appended, which
			// makes it record 1 in a fresh store.
			if (numRecords == 1) {
				recordStore.setRecord(1, byteArray, 0, byteArray.length);
			} else {
				recordStore.addRecord(byteArray, 0, byteArray.length);
			}
		} catch (Exception e) {
			return false;
		} finally {
			// The store is closed on both the success and the failure path.
			if (recordStore != null) {
				try {
					recordStore.closeRecordStore();
				} catch (Exception ex) {
				}
			}
		}
		return true;
	}

	/* Sets the achievement as obtained */
	public static void unlockAchievement(int id) {
		boolean allAchieved = true;
		// Checks flags 0..20 as they are before this call.
		for (int c = 0; c <= 20 && allAchieved; c++) {
			if (!achieved[c]) allAchieved = false;
		}
		if (id == 20) {
			hardModeOn = true;
		}
		if (id == 22) bonusUnlocked = true;
		// unlockStage advances by one only when id equals it. At 20 it moves to 21 only once
		// achievements 0..20 are all set, and 22 is final. This method does not set achieved[id]
		// itself.
		if (unlockStage == 20) {
			if (allAchieved) unlockStage = 21;
		} else if (unlockStage == 22) {
		} else if (unlockStage == id) unlockStage = (byte) (id + 1);
	}

	/* Clears the progress and saves it */
	public static void resetSettings() {
		// Progress and unlocks are cleared, while soundOn, effectsOn, the player name and the high
		// scores are kept.
		tutorialSeen = false;
		unlockStage = 0;
		for (int i = 0; i < 23; i++) {
			achieved[i] = false;
		}
		hardModeOn = false;
		bonusUnlocked = false;
		cheatOn = false;
		saveSettings();
	}

	/* Inserts a new high score */
	public static boolean insertHighScore(int c) {
		int j = 0;
		boolean done = false;
		int k;
		// The new score goes in at the first of the six slots it is greater than or equal to, so a
		// tie ranks above the older score. Lower entries shift down by one and slot 5 drops off.
		// For example, 90000 against the defaults lands at index 3, 80000 moves to 4 and 60000 to
		// 5. The method returns false when the score is below all six.
		while ((!done) && (j < 6)) {
			/* Compare */
			if (c >= highScores[j]) {
				/* Insert */
				for (k = 5; k > j; k--) {
					highScores[k] = highScores[(k - 1)];
					highScoreNames[k] = highScoreNames[(k - 1)];
				}
				highScores[j] = c;
				highScoreNames[k] = playerName;
				saveSettings();
				done = true;
			} else j++;
		}
		return done;
	}

	/* Loads the texts from the resource file */
	private static void loadTexts() {
		try {
			// Layout of text.bin: a 2-byte count, then that many zero-terminated strings. Any
			// failure leaves texts null or partly filled.
			InputStream inStream = openResource("/text.bin");
			short count = readShort(inStream);
			texts = new String[count];
			for (int i = 0; i < count; i++) {
				texts[i] = readString(inStream);
			}
			closeStream(inStream);
		} catch (Exception e) {
		}
	}

	/* Places separators into a string at the given position */
	private static String wrapText(String text, FontMetrics font, int width) {
		int lineStart = 0;
		int lineEnd = 0;
		// A trailing '|' marks the end. Each pass keeps the last space whose line still fits and
		// turns it into '|'. With 10-pixel characters and width 60, "aa bb cc|" breaks at the
		// space after "bb", since the line up to the end would measure 80. The second pass fits
		// "cc", so the result is "aa bb|cc||".
		StringBuffer wrapped = new StringBuffer(text);
		wrapped.append('|');
		while (lineStart < wrapped.length()) {
			lineEnd = lineStart;
			for (int c = lineStart; c < wrapped.length(); c++) {
				if (wrapped.charAt(c) == ' ') {
					/* Found a space */
					if (font.getWidth(wrapped.toString(), lineStart, (c - lineStart)) >= width) break;
					lineEnd = c;
				}
				// A '|' already in the text forces a break. The line up to it is kept only when it
				// fits.
				if (wrapped.charAt(c) == '|') {
					/* Found the separator */
					if (font.getWidth(wrapped.toString(), lineStart, (c - lineStart)) < width) lineEnd = c;
					break;
				}
			}
			wrapped.setCharAt(lineEnd, '|');
			lineStart = lineEnd + 1;
		}
		wrapped.append('|');
		return wrapped.toString();
	}

	/* Dispose */
	private static void freeTexts() {
		texts = null;
	}

	/* Initializes the digits */
	private static void loadNumbers() {
		byte resourceData[] = readFile("numbers.png");
		numberImage = Image.createImage(resourceData, 0, resourceData.length);
		numberWidth = numberImage.getWidth();
		// The image is a column of 11 equal cells. drawNumber draws digits 0..9 from the first
		// ten.
		numberHeight = numberImage.getHeight() / 11;
	}

	/* Dispose */
	private static void freeNumbers() {
		numberImage = null;
	}

	/* Draws a number */
	public static void drawNumber(Graphics g, int x, int y, int number, boolean rightAligned) {
		int currentDigit;
		// x marks the rightmost digit. For left alignment it is first moved right by one cell per
		// extra digit, up to three. For example, 123 at x = 10 with 8-pixel digits starts at 26
		// and draws 3, then 2 at 18, then 1 at 10.
		if (!rightAligned && (number >= 10)) {
			if (number < 100) x = x + numberWidth;
			else if (number < 1000) x = x + (numberWidth * 2);
			else x = x + (numberWidth * 3);
		}
		do {
			currentDigit = number % 10;
			// The clip window selects one cell, and the strip is shifted up by digit times cell
			// height. The clip is left set after the call returns.
			g.setClip(x, y, numberWidth, numberHeight);
			g.drawImage(numberImage, x, y - currentDigit * numberHeight, Graphics.TOP | Graphics.LEFT);
			x = x - numberWidth;
		} while ((number /= 10) != 0);
	}
}
