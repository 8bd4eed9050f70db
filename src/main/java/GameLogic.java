import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameLogic {
    public static final short[] spawnPairs = { 0, 3, 9, 24, 20, 5, 24, 40,
            27, 72, 33, 40, 36, 128, 42, 128,
            47, 8, 44, 24, 49, 128, 51, 256,
            15, 24, 18, 72, 53, 25, 58, 3,
            61, 5, 56, 24, 40, 128, 69, 24,
            75, 25, 79, 3, 84, 3, 87, 72,
            90, 24, 92, 1032, 94, 5, 96, 40,
            99, 128, 101, 256, 111, 1, 114, 77,
            118, 3, 64, 256, 66, 72, 6, 128,
            13, 128, 82, 128 };
    public static int itemIndex;
    public static int stepCounter;
    public static int level;
    public static int stepLimit;
    public static int currentHealth;
    public static int countdown;
    public static long startTime;
    public static long timeLimit;
    public static boolean done;
    public static short animFrame;
    public static short hitShots;
    public static short bonusCount;
    public static short defeatedEnemies;
    public static int beamCount;
    public static int hitTotal;
    public static int carIndex;
    public static int difficulty = MathHelper.fromDecimal(1, 0);
    public static final int FADE_RATE = MathHelper.toFixed(6);
    public static final int NUDGE_RATE = MathHelper.toFixed(4);
    public static final int SLIDE_BASE = MathHelper.toFixed(25);
    public static final int SLIDE_STEP = MathHelper.toFixed(5);
    public static final int OFFSET_LIMIT = MathHelper.toFixed(15);
    public static final int PULSE_LIMIT = MathHelper.toFixed(25);
    public static final int SLOT_SIZE = MathHelper.toFixed(10);
    public static final int TICK_LIMIT = MathHelper.toFixed(10);
    public static final int DELAY_LIMIT = MathHelper.toFixed(20);
    public static int screenMode;
    public static int scrollOffset;
    public static int scrollVelocity;
    public static int selectedSlot;
    public static int pendingTicks;
    private static boolean looping;
    public static int pendingState;
    public static int currentY;
    public static int hudAlpha;
    public static int menuX;
    public static int menuY;
    public static boolean sliderDirection0 = false;
    public static boolean sliderDirection1 = false;
    public static String titleText;
    public static String bodyText;
    public static int cursorX;
    public static int energy;
    public static int flags;
    public static int bonusTimer = 0;
    public static int flags2;
    public static int lastScore;
    public static int animState;
    public static boolean skipNextFrame;
    public static byte gearIndex;
    public static int distance;
    public static int ammo;
    public static long levelStartMs;
    public static long levelEndMs;
    public static long levelTimeMs;
    public static boolean roundOver;
    private static GameScreen gameScreen;
    public static Random rng;
    public static int currentTick;
    public static int fullCircle = MathHelper.toFixed(360);
    public static int frameRate = 60;
    private static int frameRateCap;
    private static int frameIntervalMs;
    public static int score;
    private static short fpsEstimate;
    public static long lastFrameTime;
    public static long currentTime;
    public static long elapsedMs;
    public static Actor player;
    public static byte screenId;
    public static Image loadingImage = null;
    public static Image menuImage = null;
    public static Image levelImage;
    public static long timedImageDeadline;
    public static boolean leftArrowLit;
    public static boolean prevHighlighted;
    public static Image backgroundImage;
    public static Graphics offscreenGraphics;
    public static boolean redraw;
    public static int burstVX1;
    public static int burstVY1;
    public static int burstLife1;
    public static int burstValue1;
    public static int burstX2;
    public static int burstY2;
    public static int burstVX2;
    public static int burstVY2;
    public static int bestScore;
    public static int pendingBonus;
    public static int burstLife2;
    public static int burstValue2;
    public static int burstX3;
    public static int burstY3;
    public static int burstVX3;
    public static int burstVY3;
    public static int burstLife3;
    public static int burstIndex;
    public static final int particleLife = MathHelper.toFixed(20);
    public static final short[] ratingCodes = { 259, 260, 261 };
    public static boolean cheatUnlocked = false;
    public static long[] frameTimes;
    public static int frameTimeIndex = 0;
    public static int menuIndex;
    public static int menuTarget;
    public static int dragDelta;
    public static int panelCenterX;
    public static int stepCount;
    public static int textY;
    public static int textBottom;
    public static boolean hasExtraNote;
    public static int scrollTextY;
    public static int scrollTextHeight;
    public static String message;
    public static char currentLetter;
    public static int letterAngle;
    public static StringBuffer nameBuffer;
    public static char currentChar;
    public static int charScrollPos;
    public static short[] iconIds = { 3, 4, 5, 6, 7, 8 };
    public static int hudMode;
    public static int dragId;
    public static int textY2;
    public static int optionIndex;
    public static int shakeOffset;
    public static int iconX;
    public static int pressDelta;
    public static int sliderLimit;
    private static final int[] konamiSequence = { 2, 1, 1, 4, 1, 2 };
    private static int konamiPos;
    private static final int[] cheatSequence = { 1, 2, 2, 8, 2, 1 };
    private static int cheatPos;
    private static short[] sparkX;
    private static short[] sparkY;
    private static boolean[] sparkActive;
    private static int[] particleX;
    private static int[] particleY;
    private static byte[] particleKind;
    private static boolean[] particleActive;
    private static boolean initialized;
    public static int wobbleAngle1;
    public static int wobbleAngle2;
    public static int wobbleAngle3;
    public static boolean cameraLocked;
    public static boolean canMove;
    public static boolean canTrack;
    public static int overlayOffsetX;
    public static int overlayOffsetY;
    public static int overlayWidth;
    public static int overlayHeight;
    public static int targetX;
    public static int targetY;
    public static boolean hasTarget;
    public static boolean canDodge;
    public static boolean bonusRound;
    public static Image hudSprite;
    public static int primaryState;
    public static int primaryOffsetY;
    public static int primaryHoldTimer;
    public static int primaryBarTarget;
    public static int primaryBarStep;
    public static int lastHealth;
    public static int secondaryState;
    public static int secondaryOffsetX;
    public static int secondaryHoldTimer;
    public static int lastV;
    public static int secondaryBarStep;
    public static int lastX;
    public static int lastY;
    public static int lastZ;
    public static int stateIconState;
    public static int stateIconOffsetY;
    public static int stateIconHoldTimer;
    public static int stateIconDisplayed;
    public static int stateIconLast;
    public static int stateIconDelay;
    public static int messageId;
    public static int messageBar;
    public static int messageState;
    public static int messageKind;
    public static int messageExtra;
    public static String messageText;
    public static String messagePrefix;
    public static String messageSuffix;
    public static int messageValue;
    public static int holdTimer;
    public static int messageIndex;
    public static boolean pendingFlag;
    public static boolean savedPendingFlag;
    public static boolean autoPitEnabled;
    private static int barValue;
    private static int damageLevel;
    private static int phaseTimer;
    private static int healthLoss;
    private static int hitIndex;
    private static final int healthLossRate = MathHelper.toFixed(2);
    private static final int progressRate = MathHelper.toFixed(2);
    private static final int progressDecay = MathHelper.toFixed(4);
    private static final int phaseDuration = MathHelper.toFixed(20);
    public static final int lateralSpeed = MathHelper.toFixed(3);
    public static final int steerSpeed = MathHelper.toFixed(2);
    public static final int cooldownBase = MathHelper.toFixed(14);
    public static final int ARM_THICKNESS = MathHelper.toFixed(8);
    public static final int ARM_SPEED = MathHelper.fromDecimal(15, 1);
    public static final int LEG_RADIUS = MathHelper.toFixed(10);
    public static final int LEG_THICKNESS = MathHelper.toFixed(7);
    public static final int LEG_SPEED = MathHelper.fromDecimal(15, 1);
    public static final int BODY_WIDTH = MathHelper.toFixed(7);
    public static final int BODY_HEIGHT = MathHelper.toFixed(11);
    public static final int BODY_SPEED = MathHelper.fromDecimal(15, 1);
    public static final int SHOT_RANGE = MathHelper.toFixed(200);
    public static final int boostGain = MathHelper.toFixed(15);
    public static final int boostDrain = MathHelper.toFixed(3);
    public static int sparkInterval = MathHelper.toFixed(40);
    public static int originX;
    public static int originY;
    public static int effectMask;
    public static int effectCountdown;
    public static int effectInterval;
    public static int minSpeed;
    public static int decel;
    public static int carColor;
    public static int maxPower;
    public static int powerGain;
    public static byte effectType;
    public static int maxSway;
    public static int leftBound;
    public static int swayVelocity;
    public static int swayRestore;
    public static int swayState;
    public static int tiltAngle;
    public static int swayPhase;
    public static int tiltStep;
    public static int stageIndex;
    public static int delayTimer;
    public static int invincibleTimer;
    public static int finishTimer;
    public static int boostCounter;
    public static int boostLevel;
    public static int crashStage;
    public static int sparkLeftCount;
    public static int sceneState;
    public static int offroadTimer;
    public static int skidTimer;
    public static boolean busy;
    public static boolean ready;
    public static final int throttleGainBase = MathHelper.fromDecimal(5, 1);
    public static final int shiftDelay = MathHelper.toFixed(6);
    public static int effectBit = 1;
    public static final int steerNoise = MathHelper.toFixed(10);
    public static final int accelRate = MathHelper.toFixed(1);
    public static final int brakeRate = MathHelper.toFixed(1);
    public static final int maxReverse = MathHelper.fromDecimal(30, 1);
    public static final int minSpeedLimit = MathHelper.fromDecimal(30, 1);
    public static final int curveFactor = MathHelper.toFixed(20);
    public static final int tiltRate = MathHelper.fromDecimal(1, 1);
    public static final int swayRate = MathHelper.fromDecimal(3, 1);
    public static final int swayThreshold = MathHelper.fromDecimal(20, 1);
    public static final int swayLimit = MathHelper.fromDecimal(21, 1);
    public static final int tiltRecover = MathHelper.toFixed(6);
    public static int spreadX;
    public static int spreadY;
    private static int throttle;
    private static boolean dropTableReady;
    private static int dropCut1;
    private static int dropCut2;
    private static int dropCut3;
    private static int dropCut4;
    private static int dropCut5;
    private static int dropCut6;
    private static int dropCut7;
    private static int dropCut8;
    private static int dropCut9;
    public static int[] enemyIds = { 4, 5, 6, 7, 8 };
    public static boolean[] enemyAlive;
    public static int spawnStage;
    public static int stageTimer;
    public static int currentEnemyId;
    public static final int minSpawnTicks = MathHelper.toFixed(100);
    public static final int maxSpawnTicks = MathHelper.toFixed(300);
    public static final int idleTicks = MathHelper.toFixed(100);
    private static int phase;
    private static int spawnCounter;
    private static long gameStartTime;
    private static int spawnCounter2;
    private static int shieldStage;
    private static int lastHitTick;
    private static boolean warned;
    public static int fadeLevel;
    public static boolean fadeFull;
    public static boolean cleared;
    public static int pulseColor = 128;
    public static boolean pulseDown = false;
    private static byte[] anglePairs = { 20, 25, 19, 24, 18, 22, 16, 21, 15, 20, 16, 19, 18, 17, 19, 16, 20, 15, 21, 16, 23, 18, 24, 19, 25, 20, 24, 21, 22, 23, 21, 24 };
    public static int flashLevel = 0;
    public static boolean flashFull = false;
    private static int[] stageOneSpawns = { 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14 };
    private static int[] stageTwoSpawns = { 2, 3, 4, 5, 6 };
    private static int[] stageSixSpawns = { 3, 4, 5, 6, 7, 8, 9 };
    private static int[] stageSixExtraSpawns = { 20, 21, 22, 23, 24, 25 };
    private static int[] stageThirteenSpawns = { 20, 21, 22, 23, 24, 25, 26, 27 };
    public static int[][] levelData;
    public static int[][] spawnY;
    public static boolean[][] spawnDone;
    public static int[] anchorPositions;
    public static int[] originDigits;
    public static short[] spawnTypes;
    public static int[][] spawnIds;
    public static int[] tickHistory;
    public static int historyHead;
    public static int historyTail;
    public static int historySamples;
    public static int stuckCount;
    private static short[] slots;
    private static byte[] slotMask;
    private static int slotHead;
    public static final int minFactor = MathHelper.toFixed(1);
    public static final int maxFactor = MathHelper.toFixed(4);
    private static int targetX2;
    private static int startX;
    private static int targetAngle;
    private static int startAngle;
    private static int progress;
    private static short targetId;
    private static int rangeX;
    private static int rangeY;
    private static byte dataBytes;
    public static final int defaultO = MathHelper.toFixed(2);
    public static final int defaultP = MathHelper.fromDecimal(5, 2);
    public static final int defaultM = MathHelper.toFixed(2);
    
    /**
     * Main loop, run once per frame. It dispatches on cursorX to the handler for the current
     * screen, sleeps to the frame rate, then eases difficulty toward a frame-rate-scaled target.
     * It ends only when state 16 clears looping, after which GameScreen.ready is cleared and
     * MathHelper.exit is called.
     */
    public static final void runGame() {
        int speedStep = MathHelper.fromDecimal(1, 0);
        frameRateCap = GameLogic.frameRate;
        // Integer division: at 60 fps this gives 16 ms, not 16.67, so the loop can run slightly
        // above 60 fps.
        GameLogic.frameIntervalMs = 1000 / GameLogic.frameRate;
        // Ring of the last ten frame stamps, read and written by waitForFrame. A zero slot means
        // it has not been filled yet.
        frameTimes = new long[10];
        rng = new Random();
        currentTick = 0;
        looping = true;
        animState = 0;
        skipNextFrame = false;
        gearIndex = 0;
        gameScreen = BSG.s_device;
        // The loop starts in state 0, which showScreen handles by loading the start-up resources.
        setScreen(0, 0, false);
        lastFrameTime = System.currentTimeMillis();
        while (looping) {
            if (GameScreen.visible && cursorX != 0) {
                shutdown();
            }
            switch (cursorX) {
                case 4: {
                    showMenu();
                    break;
                }
                case 5: {
                    updateMenu();
                    break;
                }
                case 6: {
                    updateNameEntry();
                    break;
                }
                case 7: {
                    updateLevelSelect();
                    break;
                }
                case 8: {
                    updateHelp();
                    break;
                }
                case 9: {
                    updateSettings();
                    break;
                }
                case 1: {
                    showTimedImage("universalLogo.png", 3000, 2, 2);
                    break;
                }
                case 2: {
                    showTimedImage("infusioLogo.png", 3000, 3, 3);
                    break;
                }
                case 3: {
                    showTimedImage("dmLogo.png", 2000, 4, 4);
                    break;
                }
                case 13: {
                    showTimedImage("universalLogo.png", 3000, 16, 14);
                    break;
                }
                case 11: {
                    updateWait();
                    break;
                }
                case 0:
                case 14: {
                    showScreen(cursorX);
                    break;
                }
                case 10: {
                    if (GameScreen.visible) {
                        update();
                        gameScreen.renderFrame();
                    }
                    break;
                }
                case 12: {
                    restart();
                    break;
                }
                case 16: {
                    looping = false;
                    break;
                }
                case 15: {
                    nextStage();
                    break;
                }
                default:
                    break;
            }
            waitForFrame();
            // ease the game speed towards the base speed scaled to the measured frame rate
            int fps;
            // fpsEstimate stays 0 until all ten slots are filled, so the lower clamp of 15 also
            // applies at start-up.
            if ((fps = fpsEstimate) > frameRateCap) {
                fps = frameRateCap;
            }
            if (fps < 15) {
                fps = 15;
            }
            // frameFactor is 30 / fps in fixed point. 60 fps gives 0.5, 30 fps gives 1 and 15 fps
            // gives 2, so per-frame amounts scale inversely with the frame rate.
            int frameFactor = MathHelper.div(MathHelper.toFixed(30), MathHelper.toFixed(fps));
            // For example, a score of 1.0 at 60 fps gives a target of 0.5.
            int targetSpeed = MathHelper.mul(score, frameFactor);
            // difficulty moves by at most speedStep per frame and is clamped so it never
            // overshoots targetSpeed. When it already equals the target, the decrement below is
            // clamped straight back.
            if (difficulty < targetSpeed) {
                difficulty += speedStep;
                if (difficulty > targetSpeed) {
                    difficulty = targetSpeed;
                }
                // Skips the decreasing branch.
                continue;
            }
            difficulty -= speedStep;
            if (difficulty < targetSpeed) {
                difficulty = targetSpeed;
            }
        }
        GameScreen.ready = false;
        MathHelper.exit();
    }
    
    /**
     * Paces the loop. It records a frame stamp, updates fpsEstimate, sleeps out the rest of
     * frameIntervalMs and advances currentTick.
     */
    public static final void waitForFrame() {
        GameLogic.currentTime = System.currentTimeMillis();
        // frame rate measured over the last ten frames
        if (GameLogic.frameTimes[GameLogic.frameTimeIndex] != 0L) {
            // The slot at frameTimeIndex still holds the stamp from ten frames ago, so 10000 /
            // (span in ms) is frames per second. Ten frames over 500 ms gives 20. The slot is
            // overwritten just below.
            GameLogic.fpsEstimate = (short)(10000 / (int)(GameLogic.currentTime - GameLogic.frameTimes[GameLogic.frameTimeIndex]));
        }
        // lastFrameTime is taken after the previous sleep, so this is the time spent on this
        // frame's work, without the sleep.
        GameLogic.elapsedMs = (int)(GameLogic.currentTime - GameLogic.lastFrameTime);
        long stamp = GameLogic.currentTime;
        // When this frame's work took over 66 ms, the stamp stored is 66 ms after the previous
        // stamp instead of the real time. If the previous slot is still empty, the real time is
        // kept.
        if (GameLogic.elapsedMs > 66L) {
            int previousIndex = GameLogic.frameTimeIndex - 1;
            if ((previousIndex < 0)) {
                // Wraps to the last slot of the ten-entry ring.
                previousIndex = 9;
            }
            if (GameLogic.frameTimes[previousIndex] != 0L) {
                stamp = GameLogic.frameTimes[previousIndex] + 66L;
            }
        }
        GameLogic.frameTimes[GameLogic.frameTimeIndex++] = stamp;
        if (GameLogic.frameTimeIndex == 10) {
            GameLogic.frameTimeIndex = 0;
        }
        // Sleeps the remainder of the interval: 5 ms of work against 16 ms gives an 11 ms sleep.
        // Frames that overran only yield.
        if (GameLogic.elapsedMs < GameLogic.frameIntervalMs) {
            try {
                Thread.currentThread();
                Thread.sleep(GameLogic.frameIntervalMs - GameLogic.elapsedMs);
            } catch (Exception e) {}
        } else {
            Thread.yield();
        }
        // currentTick counts only frames where animState is 0.
        if (GameLogic.animState == 0) {
            GameLogic.currentTick++;
        }
        // Taken after sleeping so the next elapsedMs measures only work.
        GameLogic.lastFrameTime = System.currentTimeMillis();
    }
    
    /**
     * Loading screen for state 0 (start-up resources) and state 14 (the level at itemIndex and
     * stepCounter). gameScreen runs as a separate thread while this thread loads; it is then
     * stopped and awaited before the loading image is dropped.
     */
    public static final void showScreen(int screen) {
        if ((screen == 0)) {
            // Only on start-up.
            MathHelper.init();
        }
        // A failed load is ignored and loadingImage stays null.
        if (GameLogic.loadingImage == null) {
            try {
                GameLogic.loadingImage = Image.createImage("/loadingScreen.png");
            } catch (Exception e) {
            }
        }
        setScreen(-1, -1, true);
        pendingState = 0;
        // currentY is the progress value. It starts at 85, and the wait below holds until it
        // reaches 255.
        currentY = 85;
        switch (screen) {
            case 0: {
                GameLogic.hudAlpha = 12;
                break;
            }
            case 14: {
                GameLogic.hudAlpha = 255;
                // itemIndex 0 uses texts[31]. Bonus levels show texts[32] followed by itemIndex -
                // 20, so item 21 shows 1. All others show texts[30] followed by itemIndex.
                if ((GameLogic.itemIndex == 0)) {
                    GameLogic.titleText = MathHelper.texts[31];
                } else if (isBonusLevel(GameLogic.itemIndex)) {
                    GameLogic.titleText = new StringBuffer().append(MathHelper.texts[32]).append(GameLogic.itemIndex - 20).toString();
                } else {
                    GameLogic.titleText = new StringBuffer().append(MathHelper.texts[30]).append(GameLogic.itemIndex).toString();
                }
                break;
            }
            default:
                break;
        }
        Thread loader;
        (loader = new Thread(gameScreen)).setPriority(10);
        // Runs at priority 10, Thread.MAX_PRIORITY, set on the line above.
        loader.start();
        switch (screen) {
            case 0: {
                MathHelper.loadResources();
                break;
            }
            case 14: {
                MathHelper.loadLevel(GameLogic.itemIndex, GameLogic.stepCounter);
                break;
            }
            default:
                break;
        }
        // wait until the loading progress has reached its end
        while (GameLogic.currentY < 255) {
            GameLogic.currentY = GameLogic.currentY;
        }
        switch (screen) {
            case 0: {
                setScreen(1, 1, false);
                break;
            }
            case 14: {
                setScreen(10, 10, false);
                break;
            }
            default:
                break;
        }
        // Ends the render thread's run. The wait below holds until the thread has exited, so
        // loadingImage is released only after that.
        gameScreen.running = false;
        while (loader.isAlive()) {}
        GameLogic.loadingImage = null;
        System.gc();
    }
    
    /**
     * Shows an image for at least displayMs, then calls setScreen(targetScreen, fallbackScreen,
     * false). energy is the sub-step: 0 loads the image and sets the deadline, then falls through
     * to 1 so the first frame is drawn at once.
     */
    public static final void showTimedImage(String fileName, int displayMs, int targetScreen, int fallbackScreen) {
        switch (energy) {
            case 0: {
                byte[] data;
                GameLogic.levelImage = Image.createImage(data = MathHelper.loadResource(fileName), 0, data.length);
                GameLogic.timedImageDeadline = System.currentTimeMillis() + displayMs;
                // Music starts only for state 13.
                if ((GameLogic.cursorX == 13)) {
                    MathHelper.playMusic(0, 0, MathHelper.toFixed(1));
                }
                setScreen(-1, -1, true);
                GameLogic.energy = 1;
            }
            case 1: {
                gameScreen.renderFrame();
                // Compared against lastFrameTime, which updates once per loop pass, so the image
                // can stay up to one frame past displayMs.
                if (GameLogic.lastFrameTime > GameLogic.timedImageDeadline) {
                    setScreen(targetScreen, fallbackScreen, false);
                    GameLogic.levelImage = null;
                    System.gc();
                }
                break;
            }
            default:
                break;
        }
    }
    
    /**
     * Sound prompt. Key bit 0x40 turns sound on and 0x80 turns it off; either one saves settings
     * and moves to state 5. If both arrive in one frame, 0x80 is applied last and sound ends up
     * off.
     */
    public static final void showMenu() {
        if (GameLogic.menuImage == null) {
            byte[] data;
            GameLogic.menuImage = Image.createImage(data = MathHelper.loadResource("menuScreen.png"), 0, data.length);
        }
        setScreen(-1, -1, true);
        gameScreen.renderFrame();
        int chosen = 0;
        if ((GameScreen.pressedKeys & 0x40) != 0) {
            MathHelper.soundOn = true;
            chosen = 1;
        }
        if ((GameScreen.pressedKeys & 0x80) != 0) {
            MathHelper.soundOn = false;
            chosen = 1;
        }
        if (chosen != 0) {
            MathHelper.saveSettings();
            setScreen(5, 5, false);
            // The image is kept across frames and released only once a choice is made.
            GameLogic.menuImage = null;
        }
    }
    
    /**
     * Level select. energy steps: 0 sets up, 1 opens clipInset from 66 to 0, 2 browses, 3 slides
     * the panel, 4 closes and starts the chosen level, 5 returns to state 5. The clip moves
     * FADE_RATE × difficulty pixels per frame.
     */
    public static final void updateLevelSelect() {
        switch (GameLogic.energy) {
            case 0: {
                // menuIndex stays within 0..MathHelper.unlockedLevel, enforced by the key checks
                // in step 2.
                GameLogic.menuIndex = MathHelper.unlockedLevel;
                GameLogic.menuTarget = -1;
                GameLogic.panelCenterX = 66;
                GameLogic.stepCount = 0;
                setScreen(-1, -1, true);
                GameLogic.energy = 1;
                GameScreen.clipInset = 66;
                MathHelper.playMusic(0, 0, MathHelper.toFixed(1));
            }
            case 1: {
                gameScreen.renderFrame();
                GameScreen.clipInset -= MathHelper.toInt(MathHelper.mul(GameLogic.FADE_RATE, GameLogic.difficulty));
                if (GameScreen.clipInset < 0) {
                    GameScreen.clipInset = 0;
                    GameLogic.energy = 2;
                    break;
                }
                break;
            }
            case 2: {
                gameScreen.renderFrame();
                if ((GameScreen.pressedKeys & 0x4) != 0 && GameLogic.menuIndex > 0) {
                    // Holding a key speeds up successive moves. The slide speed is (SLIDE_BASE +
                    // SLIDE_STEP × stepCount) × difficulty, so at difficulty 1 it is 25 on the
                    // first move and 55 from the seventh on, since stepCount is capped at 6.
                    int slideOffset = GameLogic.SLIDE_STEP * GameLogic.stepCount;
                    GameLogic.menuTarget = GameLogic.menuIndex - 1;
                    GameLogic.dragDelta = MathHelper.toInt(MathHelper.mul(GameLogic.SLIDE_BASE + slideOffset, GameLogic.difficulty));
                    GameLogic.panelCenterX = 66;
                    GameLogic.stepCount++;
                    if (GameLogic.stepCount > 6) {
                        GameLogic.stepCount = 6;
                    }
                    GameLogic.energy = 3;
                }
                // If both direction bits are set in one frame, this branch wins because it runs
                // second.
                if ((GameScreen.pressedKeys & 0x8) != 0 && GameLogic.menuIndex < MathHelper.unlockedLevel) {
                    int slideOffset = GameLogic.SLIDE_STEP * GameLogic.stepCount;
                    GameLogic.menuTarget = GameLogic.menuIndex + 1;
                    GameLogic.dragDelta = -MathHelper.toInt(MathHelper.mul(GameLogic.SLIDE_BASE + slideOffset, GameLogic.difficulty));
                    GameLogic.panelCenterX = 66;
                    GameLogic.stepCount++;
                    if (GameLogic.stepCount > 6) {
                        GameLogic.stepCount = 6;
                    }
                    GameLogic.energy = 3;
                }
                // Releasing both direction keys resets the speed-up.
                if ((GameScreen.pressedKeys & 0xC) == 0) {
                    GameLogic.stepCount = 0;
                }
                if ((GameScreen.newlyPressed & 0x10) != 0) {
                    GameLogic.energy = 4;
                }
                // Going back with 0x40 is allowed only when bonusTimer is 5 or 8.
                if ((GameScreen.newlyPressed & 0x40) != 0 && (GameLogic.bonusTimer == 5 || GameLogic.bonusTimer == 8)) {
                    GameLogic.energy = 5;
                    break;
                }
                break;
            }
            case 3: {
                gameScreen.renderFrame();
                if ((GameLogic.menuTarget != -1)) {
                    // A positive dragDelta moves the panel right, toward the previous level.
                    GameLogic.panelCenterX += GameLogic.dragDelta;
                    // Past 232 or -100 the panel is off screen. menuIndex switches, and the panel
                    // re-enters from the opposite edge, moving the same way until it reaches 66
                    // again.
                    if ((GameLogic.panelCenterX > 232 || GameLogic.panelCenterX < -100)) {
                        GameLogic.menuIndex = GameLogic.menuTarget;
                        GameLogic.menuTarget = -1;
                        if ((GameLogic.dragDelta > 0)) {
                            GameLogic.panelCenterX = -100;
                        } else {
                            GameLogic.panelCenterX = 232;
                        }
                    }
                    break;
                }
                // menuTarget is -1 here, so only the re-entry remains. From the left the panel
                // stops at 66 on the way up; from the right it stops on the way down.
                if ((GameLogic.panelCenterX < 66)) {
                    GameLogic.panelCenterX += GameLogic.dragDelta;
                    if ((GameLogic.panelCenterX >= 66)) {
                        GameLogic.panelCenterX = 66;
                        GameLogic.energy = 2;
                        GameLogic.dragDelta = 0;
                        break;
                    }
                    break;
                } else {
                    GameLogic.panelCenterX += GameLogic.dragDelta;
                    if ((GameLogic.panelCenterX < 66)) {
                        GameLogic.panelCenterX = 66;
                        GameLogic.energy = 2;
                        GameLogic.pressDelta = 0;
                        break;
                    }
                    break;
                }
            }
            case 4: {
                // Closing mirrors step 1 and caps at 66 so the equality test below is reached.
                GameScreen.clipInset += MathHelper.toInt(MathHelper.mul(GameLogic.FADE_RATE, GameLogic.difficulty));
                if (GameScreen.clipInset > 66) {
                    GameScreen.clipInset = 66;
                }
                gameScreen.renderFrame();
                if (GameScreen.clipInset == 66) {
                    System.gc();
                    // A new run from level select: health 3, level 0, stepCounter 0. roundOver set
                    // to true lets the briefing in state 8 offer a way back to level select.
                    GameLogic.itemIndex = GameLogic.menuIndex;
                    GameLogic.stepCounter = 0;
                    GameLogic.currentHealth = 3;
                    GameLogic.level = 0;
                    GameLogic.roundOver = true;
                    setScreen(8, 8, false);
                    GameScreen.clipInset = 0;
                    break;
                }
                break;
            }
            case 5: {
                System.gc();
                setScreen(5, 5, false);
                break;
            }
            default:
                break;
        }
    }
    
    /**
     * Level-complete screen. It records the finished level, saves, and shows scrollable text. It
     * then continues to the next unlocked level, to level select, or, after item 22, to state 5.
     * redraw is cleared every frame and set only in the steps that draw the text.
     */
    public static final void updateSettings() {
        GameLogic.redraw = false;
        switch (GameLogic.energy) {
            case 0: {
                MathHelper.stopMusic();
                GameLogic.animState = 0;
                resetRound();
                MathHelper.completeLevel(GameLogic.itemIndex);
                // The extra note appears only once, the first time unlockedLevel is above 20. The
                // flag is saved with the settings.
                if (!MathHelper.bonusNoticeShown && MathHelper.unlockedLevel > 20) {
                    MathHelper.bonusNoticeShown = true;
                    GameLogic.hasExtraNote = true;
                } else {
                    GameLogic.hasExtraNote = false;
                }
                MathHelper.saveSettings();
                GameLogic.textY = 50;
                // 999 keeps the scroll limit below from applying until textBottom holds a real
                // value.
                GameLogic.textBottom = 999;
                setScreen(-1, -1, true);
                GameLogic.energy = 1;
                GameScreen.clipInset = 66;
                GameLogic.redraw = true;
            }
            case 1: {
                gameScreen.renderFrame();
                GameScreen.clipInset -= MathHelper.toInt(MathHelper.mul(GameLogic.FADE_RATE, GameLogic.difficulty));
                if (GameScreen.clipInset < 0) {
                    GameScreen.clipInset = 0;
                    GameLogic.energy = 2;
                    break;
                }
                break;
            }
            case 2: {
                GameLogic.redraw = true;
                gameScreen.renderFrame();
                GameLogic.leftArrowLit = false;
                GameLogic.prevHighlighted = false;
                // Scrolling up with 0x2 works only while textBottom is above 121. Scrolling down
                // with 0x1 is capped so textY never exceeds 50.
                if ((GameScreen.pressedKeys & 0x2) != 0 && GameLogic.textBottom > 121) {
                    GameLogic.textY -= MathHelper.toInt(MathHelper.mul(GameLogic.NUDGE_RATE, GameLogic.difficulty));
                    GameLogic.leftArrowLit = true;
                }
                if ((GameScreen.pressedKeys & 0x1) != 0) {
                    GameLogic.textY += MathHelper.toInt(MathHelper.mul(GameLogic.NUDGE_RATE, GameLogic.difficulty));
                    GameLogic.prevHighlighted = true;
                }
                if (GameLogic.textY > 50) {
                    GameLogic.textY = 50;
                }
                if ((GameScreen.newlyPressed & 0x10) != 0) {
                    GameLogic.energy = 3;
                    break;
                }
                break;
            }
            case 3: {
                GameScreen.clipInset += MathHelper.toInt(MathHelper.mul(GameLogic.FADE_RATE, GameLogic.difficulty));
                if (GameScreen.clipInset > 66) {
                    GameScreen.clipInset = 66;
                }
                gameScreen.renderFrame();
                if (GameScreen.clipInset == 66) {
                    System.gc();
                    // Item 22 leads to state 5 rather than to a further level.
                    if (GameLogic.itemIndex == 22) {
                        setScreen(5, 5, false);
                    } else if (GameLogic.itemIndex + 1 <= MathHelper.unlockedLevel) {
                        ++GameLogic.itemIndex;
                        GameLogic.stepCounter = 0;
                        // roundOver set to false hides the back option in the briefing for a level
                        // reached by continuing.
                        GameLogic.roundOver = false;
                        setScreen(8, 8, false);
                    } else {
                        setScreen(7, 7, false);
                    }
                    GameScreen.clipInset = 0;
                    break;
                }
                break;
            }
            default:
                break;
        }
    }
    
    /**
     * Level briefing. The message joins texts[173 + itemIndex], texts[208] and texts[233 +
     * itemIndex], so itemIndex must keep both indices inside texts. 0x10 loads the level (state
     * 14); 0x40 fades back to level select, but only when roundOver is set.
     */
    public static final void updateHelp() {
        GameLogic.redraw = false;
        switch (GameLogic.energy) {
            case 0: {
                GameLogic.scrollTextY = 50;
                GameLogic.scrollTextHeight = 999;
                setScreen(-1, -1, true);
                GameLogic.energy = 1;
                GameScreen.clipInset = 66;
                GameLogic.redraw = true;
                GameLogic.message = new StringBuffer().append(MathHelper.texts[173 + GameLogic.itemIndex]).append(MathHelper.texts[208]).append(MathHelper.texts[233 + GameLogic.itemIndex]).toString();
            }
            case 1: {
                gameScreen.renderFrame();
                GameScreen.clipInset -= MathHelper.toInt(MathHelper.mul(GameLogic.FADE_RATE, GameLogic.difficulty));
                if (GameScreen.clipInset < 0) {
                    GameScreen.clipInset = 0;
                    GameLogic.energy = 2;
                    break;
                }
                break;
            }
            case 2: {
                GameLogic.redraw = true;
                gameScreen.renderFrame();
                GameLogic.leftArrowLit = false;
                GameLogic.prevHighlighted = false;
                if ((GameScreen.pressedKeys & 0x2) != 0 && GameLogic.scrollTextHeight > 121) {
                    GameLogic.scrollTextY -= MathHelper.toInt(MathHelper.mul(GameLogic.NUDGE_RATE, GameLogic.difficulty));
                    GameLogic.leftArrowLit = true;
                }
                if ((GameScreen.pressedKeys & 0x1) != 0) {
                    GameLogic.scrollTextY += MathHelper.toInt(MathHelper.mul(GameLogic.NUDGE_RATE, GameLogic.difficulty));
                    GameLogic.prevHighlighted = true;
                }
                if (GameLogic.scrollTextY > 50) {
                    GameLogic.scrollTextY = 50;
                }
                if ((GameScreen.newlyPressed & 0x10) != 0) {
                    GameLogic.energy = 3;
                }
                if (GameLogic.roundOver && (GameScreen.newlyPressed & 0x40) != 0) {
                    GameLogic.energy = 4;
                    break;
                }
                break;
            }
            case 3: {
                // Drops the message before the level is loaded.
                GameLogic.message = null;
                System.gc();
                // State 14 is the level loader in showScreen.
                setScreen(14, 13, false);
                break;
            }
            case 4: {
                GameScreen.clipInset += MathHelper.toInt(MathHelper.mul(GameLogic.FADE_RATE, GameLogic.difficulty));
                if (GameScreen.clipInset > 66) {
                    GameScreen.clipInset = 66;
                }
                gameScreen.renderFrame();
                if (GameScreen.clipInset == 66) {
                    System.gc();
                    setScreen(7, 7, false);
                    GameScreen.clipInset = 0;
                    break;
                }
                break;
            }
            default:
                break;
        }
    }
    
    /**
     * Submits the score for level. energy becomes 1 or 2 depending on whether
     * MathHelper.submitScore returned true, but both steps wait the same 2 seconds on the single
     * frame drawn in step 0 before going to state 5.
     */
    public static final void updateWait() {
        switch (GameLogic.energy) {
            case 0: {
                MathHelper.stopMusic();
                if (MathHelper.submitScore(GameLogic.level)) {
                    GameLogic.energy = 1;
                } else {
                    GameLogic.energy = 2;
                }
                gameScreen.renderFrame();
                GameLogic.timedImageDeadline = System.currentTimeMillis() + 2000L;
            }
            case 1:
            case 2: {
                if (GameLogic.lastFrameTime > GameLogic.timedImageDeadline) {
                    setScreen(5, 5, false);
                    break;
                }
                break;
            }
            default:
                break;
        }
    }
}
