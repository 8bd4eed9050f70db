/*
 * Runs the game's screens and play from one set of static fields. runGame loops once per frame: it
 * calls the handler for currentScreen, sleeps in waitForFrame and then eases speedFactor, the
 * multiplier that most rates here are scaled by. Each handler steps through screenState, which
 * setScreen resets to 0 on every real switch. Some steps fall through, so set-up and the first
 * frame happen together. paint draws by paintMode from the same fields. During play, update runs
 * the pause menu or updatePlay, and the actor, HUD and level routines below pass pickups, goals
 * and effects to each other through flags2 bits and shared counters.
 */
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member is static, so state carries over between screens and levels. Fields return to known
 * values only when a routine resets them explicitly, such as configureLevel, initPosition,
 * loadHud, clearMessage or the screen handlers' step 0.
 */
public final class GameLogic {
    /**
     * Flat list of pairs read by lookupPair. Even indexes hold keys and the odd index after each
     * key holds the value returned for it, so the length must stay even. Keys are matched in order
     * and the first match wins.
     */
    public static final short[] kindMaskPairs = { 0, 3, 9, 24, 20, 5, 24, 40,
            27, 72, 33, 40, 36, 128, 42, 128,
            47, 8, 44, 24, 49, 128, 51, 256,
            15, 24, 18, 72, 53, 25, 58, 3,
            61, 5, 56, 24, 40, 128, 69, 24,
            75, 25, 79, 3, 84, 3, 87, 72,
            90, 24, 92, 1032, 94, 5, 96, 40,
            99, 128, 101, 256, 111, 1, 114, 77,
            118, 3, 64, 256, 66, 72, 6, 128,
            13, 128, 82, 128 };
    /**
     * Index of the level being played or browsed. It indexes texts at several offsets,
     * GameData.achieved and the per-level switches. isBonusLevel treats 21 and 22 as bonus levels.
     */
    public static int currentLevel;
    /**
     * Part number within currentLevel. startStage sets it to 0 and nextStage adds 1, and it is
     * passed to GameData.loadLevel. Level 14 treats parts 0 and 1 differently in configureLevel,
     * buildStatusText and checkRetryTimer.
     */
    public static int stepCounter;
    public static int score;
    /**
     * Score that startStage restores when the stage is restarted from the pause menu, so points
     * earned in the abandoned attempt are dropped.
     */
    public static int levelStartScore;
    /**
     * Set to 3 at the start of every run. explodeCar takes one, the 0x8 pickup adds one, and
     * reaching 0 puts the player in state 2, which leads to the game-over screen.
     */
    public static int lives;
    /**
     * Per-level goal counter set by configureLevel and lowered by tickCountdown. unlockLevel, the
     * timer checkers and buildStatusText read it, and whether 0 or 1 means success depends on the
     * level.
     */
    public static int countdown;
    /**
     * startTime is the wall-clock start of the level timer and timeLimit its length in ms.
     * Remaining time is timeLimit minus the play time since startTime, with pausedTotalMs and
     * pauseElapsedMs taken off.
     */
    public static long startTime;
    public static long timeLimit;
    /**
     * While set, updatePlayer hides both the player and the companion each frame.
     */
    public static boolean done;
    /**
     * Counters for the debrief percentages: shots fired against shots that hit, and enemies
     * counted against enemies defeated. All are shorts.
     */
    public static short shotsFired;
    public static short hitShots;
    public static short enemyTotal;
    public static short defeatedEnemies;
    /**
     * Live shot counts per group. spawnAtAngle and spawnMarker raise them, decrementCounter lowers
     * them and configureLevel zeroes them. fireWeapon and fireByType refuse group 0 at 8 and group
     * 1 at 9, and the turret routines stop at 10 in group 2.
     */
    public static int liveShots1;
    public static int liveShots0;
    public static int liveShots2;
    /**
     * Multiplier applied to movement and timing. runGame moves it each frame by one unit toward
     * baseGameSpeed × 30 / measured fps, so a lower frame rate gives larger steps per frame. Many
     * routines divide by it, so it must stay above zero.
     */
    public static int speedFactor = GameData.decimalToFixed(1, 0);
    /**
     * Per-frame rates, each multiplied by speedFactor before use. FADE_RATE moves clipInset,
     * NUDGE_RATE scrolls text, SLIDE_BASE and SLIDE_STEP drive the level-select panel,
     * LETTER_SLIDE_RATE moves the picked letter, PAUSE_SLIDE_SPEED and CAROUSEL_SPEED drive the
     * two carousels, ITEM_TIMER_RATE the high-score slide and BOX_GROW_RATE the pause box.
     */
    public static final int FADE_RATE = GameData.intToFixed(6);
    public static final int NUDGE_RATE = GameData.intToFixed(4);
    public static final int SLIDE_BASE = GameData.intToFixed(25);
    public static final int SLIDE_STEP = GameData.intToFixed(5);
    public static final int LETTER_SLIDE_RATE = GameData.intToFixed(15);
    public static final int PAUSE_SLIDE_SPEED = GameData.intToFixed(25);
    public static final int ITEM_TIMER_RATE = GameData.intToFixed(10);
    public static final int CAROUSEL_SPEED = GameData.intToFixed(10);
    public static final int BOX_GROW_RATE = GameData.intToFixed(20);
    /**
     * Pause-menu item 0 to 4 shown in the box. handleMenuInput acts on it and drawMessageBox picks
     * the label by it.
     */
    public static int pauseItem;
    /**
     * Horizontal centre of the pause item label. 60 is its rest position, and during a change it
     * slides out past 0 or 120 before the next item enters.
     */
    public static int scrollOffset;
    public static int scrollVelocity;
    public static int nextPauseItem;
    /**
     * Size of the pause box as a percentage of full size, from 0 to 100.
     */
    public static int pauseBoxPercent;
    /**
     * Cleared only by state 16, which ends runGame's loop.
     */
    private static boolean looping;
    /**
     * loadProgress out of loadTotal sets where the loading bar heads. showScreen resets
     * loadProgress to 0 and sets loadTotal for the kind of load.
     */
    public static int loadProgress;
    /**
     * Loading bar position, rising from 85 to 255. paint raises it on the loader thread while
     * showScreen busy-waits for 255 on the main thread, which is why it is volatile.
     */
    public static volatile int currentY;
    public static int loadTotal;
    /**
     * Positions of the two bouncing sliders drawn by drawSlider, chosen by its which argument.
     * Their travel directions are in the two booleans below.
     */
    public static int sliderPos0;
    public static int sliderPos1;
    public static boolean sliderDirection0 = false;
    public static boolean sliderDirection1 = false;
    /**
     * Title and body of the pause box. titleText is also the caption on the level-loading screen,
     * and bodyText is rebuilt by buildStatusText each time the menu opens.
     */
    public static String titleText;
    public static String bodyText;
    /**
     * State read by runGame's dispatch. paintMode is what paint draws, and the two can differ, as
     * with state 14 drawn in paint mode 13.
     */
    public static int currentScreen;
    /**
     * Step within the current screen's handler. setScreen sets it to 0 on each real switch, and
     * during play it is reused as the pause menu's input or slide step.
     */
    public static int screenState;
    public static int paintMode;
    /**
     * Screen that was current before the last real switch. Level select shows its back option only
     * when this is 5 or 8.
     */
    public static int previousScreen = 0;
    /**
     * Shared bitfield linking pickups, goals and effects. 0x2 to 0x40, 0x2000 and 0x400000 to
     * 0x1000000 are pending pickups consumed by handlePendingFlags. The level checkers raise 0x100
     * and 0x8000, and 0x200 marks a passed time limit. configureLevel sets 0x200000 on bonus
     * levels, and 0x2000000 and 0x4000000 turn on the spark and star-field effects.
     */
    public static int flags2;
    /**
     * One bit per pickup hint. handlePendingFlags shows each hint only while its bit is still
     * clear, then sets it.
     */
    public static int shownHintBits;
    /**
     * 0 playing, 1 pause menu open, 2 menu closing, and 3 to 5 a freeze for a pausing message
     * (start, hold, end). currentTick advances only at 0.
     */
    public static int pauseState;
    /**
     * autoPauseDelay counts frames down to an automatic pause, and autoPause then makes update
     * open the menu as if the pause key were pressed.
     */
    public static boolean autoPause;
    public static byte autoPauseDelay;
    public static int pauseTextBottom;
    public static int pauseTextY;
    /**
     * Pause bookkeeping in ms. pauseStartMs is when the current pause began, pauseElapsedMs is how
     * long it has run, and pausedTotalMs is the sum of finished pauses. The level timers subtract
     * the last two.
     */
    public static long pausedTotalMs;
    public static long pauseElapsedMs;
    public static long pauseStartMs;
    /**
     * True when the level was chosen from level select. Only then does the briefing offer a way
     * back.
     */
    public static boolean fromLevelSelect;
    /**
     * Screen object taken from BSG.s_screen. flush draws one frame through it, and showScreen also
     * runs it as a separate thread while loading.
     */
    private static GameScreen gameScreen;
    /**
     * Created in runGame and used for every random choice here. Calls usually take Math.abs of a
     * remainder, because nextInt can be negative.
     */
    public static Random rng;
    /**
     * Frame count that advances only while pauseState is 0. It drives blinking, cooldowns, spawn
     * timing and the floating texts.
     */
    public static int currentTick;
    /**
     * 360 degrees in the same units as actor headings, used to wrap them.
     */
    public static int fullCircle = GameData.intToFixed(360);
    /**
     * Target frames per second. runGame derives the sleep interval and the cap on the measured
     * rate from it.
     */
    public static int frameRate = 60;
    private static int frameRateCap;
    private static int frameIntervalMs;
    /**
     * Speed runGame eases speedFactor toward, before frame-rate scaling. setScreen resets it to 1
     * on every switch except to screen 10.
     */
    public static int baseGameSpeed;
    private static short fpsEstimate;
    public static long lastFrameTime;
    public static long currentTime;
    public static long elapsedMs;
    /**
     * The player actor. updatePlayer stores it on every call, and the HUD, aiming and enemy
     * routines read it.
     */
    public static Actor player;
    /**
     * Script id passed to Stage.updateStage on each play frame.
     */
    public static byte levelScriptId;
    public static Image loadingImage = null;
    public static Image menuImage = null;
    public static Image logoImage;
    public static long timedImageDeadline;
    /**
     * Whether the scroll arrows are drawn white this frame. The scrolling handlers clear both and
     * set one while its key scrolls.
     */
    public static boolean downArrowLit;
    public static boolean upArrowLit;
    /**
     * Off-screen 132x176 buffer used by paint modes 5, 6, 8 and 9. setScreen creates it for those
     * modes and drops it for the others.
     */
    public static Image backgroundImage;
    public static Graphics offscreenGraphics;
    /**
     * When true, the screen's off-screen buffer is repainted this frame. When false, paint copies
     * the previous buffer, which is how the handlers keep clip animations cheap.
     */
    public static boolean redraw;
    /**
     * Three floating texts during play, each with a position and velocity in world units, a start
     * tick and a value. paint moves each one by velocity / 100 per frame and keeps 95% of its
     * velocity while it lasts.
     */
    public static int burstX1;
    public static int burstY1;
    public static int burstVX1;
    public static int burstVY1;
    public static int burstStartTick1;
    public static int burstValue1;
    public static int burstX2;
    public static int burstY2;
    public static int burstVX2;
    public static int burstVY2;
    public static int bestScore;
    public static int pendingBonus;
    public static int burstStartTick2;
    public static int burstValue2;
    public static int burstX3;
    public static int burstY3;
    public static int burstVX3;
    public static int burstVY3;
    public static int burstStartTick3;
    public static int ratingIndex;
    /**
     * Lifetime of a floating text in ticks at speedFactor 1. paint divides it by speedFactor.
     */
    public static final int burstDuration = GameData.intToFixed(20);
    /**
     * Text indexes for the third floating text. releaseSlot picks one at random.
     */
    public static final short[] ratingCodes = { 259, 260, 261 };
    /**
     * Set by the second key sequence on the main menu. During play it lets key 0x40 jump straight
     * to the level-complete screen.
     */
    public static boolean cheatUnlocked = false;
    /**
     * Ring of the last ten frame stamps. A 0 entry means the slot has no sample yet.
     */
    public static long[] frameTimes;
    public static int frameTimeIndex = 0;
    /**
     * Level-select state. menuIndex is the level shown and menuTarget the one being slid to, or
     * -1. panelSlideSpeed is in pixels per frame, panelCenterX is the panel centre (66 at rest),
     * and stepCount is the hold-to-accelerate counter.
     */
    public static int menuIndex;
    public static int menuTarget;
    public static int panelSlideSpeed;
    public static int panelCenterX;
    public static int stepCount;
    /**
     * Debrief text scroll: the top y of the text and the bottom y that drawStatusScreen last
     * returned.
     */
    public static int textY;
    public static int textBottom;
    public static boolean hasExtraNote;
    /**
     * Briefing text scroll: the top y and the bottom y that drawInfoScreen last returned.
     */
    public static int scrollTextY;
    public static int briefingTextBottom;
    public static String message;
    /**
     * Name-entry state. currentLetter sits at the top of the wheel and letterAngle turns the
     * wheel. currentChar is the letter in flight and charScrollPos its progress from 0 to 100.
     */
    public static char currentLetter;
    public static int letterAngle;
    public static StringBuffer nameBuffer;
    public static char currentChar;
    public static int charScrollPos;
    /**
     * Text indexes of the six main-menu item titles, indexed by menuPage.
     */
    public static short[] menuTitleIds = { 3, 4, 5, 6, 7, 8 };
    public static int menuPage;
    public static int nextMenuPage;
    public static int textY2;
    public static int optionIndex;
    public static int itemTimer;
    public static int iconX;
    public static int carouselSpeed;
    public static int menuTextBottom;
    /**
     * Key masks that must be pressed in this order on the main menu. Pressing any other key resets
     * the progress.
     */
    private static final int[] konamiSequence = { 2, 1, 1, 4, 1, 2 };
    private static int konamiPos;
    private static final int[] cheatSequence = { 1, 2, 2, 8, 2, 1 };
    private static int cheatPos;
    /**
     * Spark pool of 25 slots in playfield pixels, allocated by initSparks.
     */
    private static short[] sparkX;
    private static short[] sparkY;
    private static boolean[] sparkActive;
    /**
     * Star pool of 100 slots, with positions in fixed point and a kind from 10 to 109 that sets
     * speed.
     */
    private static int[] particleX;
    private static int[] particleY;
    private static byte[] particleKind;
    private static boolean[] particleActive;
    private static boolean initialized;
    /**
     * Separate phases, so the selection marks, down arrows and up arrows bob independently.
     */
    public static int wobbleAngle1;
    public static int wobbleAngle2;
    public static int wobbleAngle3;
    /**
     * Level switches set by configureLevel. canTrack lets findNearestSpawn pick a spawn target,
     * canMove shows the remaining-spawn counter, and paintCompass draws only with cameraLocked and
     * hasTarget both set.
     */
    public static boolean cameraLocked;
    public static boolean canMove;
    public static boolean canTrack;
    /**
     * Source offset and size inside hudSprite of the remaining-spawn icon, set per level.
     */
    public static int overlayOffsetX;
    public static int overlayOffsetY;
    public static int overlayWidth;
    public static int overlayHeight;
    /**
     * World position the compass points to.
     */
    public static int targetX;
    public static int targetY;
    public static boolean hasTarget;
    /**
     * timerShown draws the countdown clock. bonusRound lets the secondary bar animate.
     */
    public static boolean timerShown;
    public static boolean bonusRound;
    /**
     * HUD sheet. The bars, lives icon, compass frames and message icon are all clipped regions of
     * this one image.
     */
    public static Image hudSprite;
    /**
     * Health bar machine. State 0 is hidden, 1 sliding in, 2 holding and 3 sliding out. The offset
     * is its y and the hold timer counts frames. primaryBarShown is the drawn health and
     * primaryBarStep is its per-frame drop.
     */
    public static int primaryState;
    public static int primaryOffsetY;
    public static int primaryHoldTimer;
    public static int primaryBarShown;
    public static int primaryBarStep;
    /**
     * Player health at the previous HUD frame, compared with the current value to detect changes.
     */
    public static int lastHealth;
    /**
     * The same machine for the secondary bar, which slides along x and shows secondaryValue out of
     * secondaryMax.
     */
    public static int secondaryState;
    public static int secondaryOffsetX;
    public static int secondaryHoldTimer;
    public static int secondaryShown;
    public static int secondaryBarStep;
    public static int secondaryValue;
    public static int secondaryLastValue;
    public static int secondaryMax;
    /**
     * The same machine for the lives icon, with a 15-frame delay before the new count appears.
     */
    public static int stateIconState;
    public static int stateIconOffsetY;
    public static int stateIconHoldTimer;
    public static int stateIconDisplayed;
    public static int stateIconLast;
    public static int stateIconDelay;
    /**
     * Message bar state: the text id and priority being shown, the step 0 to 5, and a one-deep
     * queue for a more urgent message.
     */
    public static int messageId;
    public static int messagePriority;
    public static int messageState;
    public static int queuedMessageId;
    public static int queuedPriority;
    /**
     * messageText, pendingDelay and pendingPause are staged by the setters below and consumed by
     * the next showMessage.
     */
    public static String messageText;
    public static String messagePrefix;
    public static String queuedPrefix;
    public static int pendingDelay;
    public static int showDelay;
    public static int queuedDelay;
    public static boolean pendingPause;
    public static boolean messagePauses;
    public static boolean queuedPause;
    /**
     * barValue is the bar height in fixed point, messageTextEnd the x where the shown text ends,
     * phaseTimer the hold countdown and messageTextX the text's left x.
     */
    private static int barValue;
    private static int messageTextEnd;
    private static int phaseTimer;
    private static int messageTextX;
    /**
     * Message id recorded while key 0x400 is held; any value other than -1 makes the bar slide out
     * early.
     */
    private static int skipMessageId;
    private static final int messageScrollRate = GameData.intToFixed(2);
    private static final int progressRate = GameData.intToFixed(2);
    private static final int progressDecay = GameData.intToFixed(4);
    private static final int phaseDuration = GameData.intToFixed(20);
    public static final int lateralSpeed = GameData.intToFixed(3);
    public static final int steerSpeed = GameData.intToFixed(2);
    /**
     * Base fire interval for the ground styles, and half the reload time of updateDrifter.
     */
    public static final int cooldownBase = GameData.intToFixed(14);
    /**
     * Fire interval limits for the ground styles 0, 2 and 3 and for the free-flight style 1.
     * initPosition copies one set into the live fields.
     */
    public static final int MIN_FIRE_INTERVAL = GameData.intToFixed(8);
    public static final int FIRE_INTERVAL_STEP = GameData.decimalToFixed(15, 1);
    public static final int FLIGHT_FIRE_INTERVAL = GameData.intToFixed(10);
    public static final int FLIGHT_MIN_FIRE_INTERVAL = GameData.intToFixed(7);
    public static final int FLIGHT_FIRE_INTERVAL_STEP = GameData.decimalToFixed(15, 1);
    /**
     * Player shot speed: start value, cap and the step each 0x800000 pickup adds.
     */
    public static final int BASE_SHOT_SPEED = GameData.intToFixed(7);
    public static final int MAX_SHOT_SPEED = GameData.intToFixed(11);
    public static final int SHOT_SPEED_STEP = GameData.decimalToFixed(15, 1);
    /**
     * Boost pickup timing: BOOST_DURATION frames of gain at boostGain per frame, then drain at
     * boostDrain.
     */
    public static final int BOOST_DURATION = GameData.intToFixed(200);
    public static final int boostGain = GameData.intToFixed(15);
    public static final int boostDrain = GameData.intToFixed(3);
    /**
     * Base length of a turbo in frames, divided by speedFactor when one starts.
     */
    public static int turboDuration = GameData.intToFixed(40);
    /**
     * Top-left of the 120x168 playfield view in world fixed point. The movement handlers move it
     * and then pass it to Level.setOrigin.
     */
    public static int originX;
    public static int originY;
    /**
     * Auto-fire is on while autoFireMask has autoFireBit set. Key 0x10 toggles it.
     */
    public static int autoFireMask;
    /**
     * Frames until the next auto-fire shot. It is reloaded from fireInterval / speedFactor.
     */
    public static int fireCountdown;
    public static int fireInterval;
    public static int minFireInterval;
    public static int fireIntervalStep;
    public static int playerShotSpeed;
    public static int maxPlayerShotSpeed;
    public static int playerShotSpeedStep;
    /**
     * 0 and 2 are the vertical scroller (2 moves sideways only), 1 is free steering and 3 the
     * back-and-forth scroller. It picks the handler in updateCarMotion and the set-up in
     * initPosition.
     */
    public static byte controlStyle;
    /**
     * Scroll speed for styles 0 and 2 and top travel speed for style 3. applyDifficulty trims it
     * by 5%.
     */
    public static int maxSway;
    /**
     * View x that styles 0 and 2 drift back to, which centres the view on the map.
     */
    public static int homeOriginX;
    /**
     * Style 3 travel: swayVelocity is the signed speed, positive toward smaller y. swayRestore is
     * the speed to return to after a turn, swayState the turn step and swayPhase the turn
     * animation step.
     */
    public static int swayVelocity;
    public static int swayRestore;
    public static int swayState;
    /**
     * Speed value the free-flight camera uses for look-ahead. It eases toward the car's speed.
     */
    public static int lookAheadSpeed;
    public static int swayPhase;
    /**
     * Car tilt from 0 to 8, with 4 level. The car frame is tiltStep / 2.
     */
    public static int tiltStep;
    /**
     * 0 driving, 1 waiting to respawn, 2 finishing after the last life.
     */
    public static int playerState;
    public static int respawnTimer;
    public static int invincibleTimer;
    public static int finishTimer;
    /**
     * boostCounter counts the boost's gain frames, and boostLevel is the 0 to 100 size of the
     * boost ring.
     */
    public static int boostCounter;
    public static int boostLevel;
    /**
     * 0, 1 or 2 for one, two or three shots per volley. It only rises within a life.
     */
    public static int gunLevel;
    /**
     * Shot counts left for keys 0x100 and 0x200.
     */
    public static int secondaryAmmo;
    public static int specialAmmo;
    /**
     * turboCharges are unused turbos, and turboTimer counts the frames of the running one.
     */
    public static int turboCharges;
    public static int turboTimer;
    /**
     * Reset to true at the start of each updatePlayer and cleared by any rule that hides the car
     * or companion that frame.
     */
    public static boolean playerVisible;
    public static boolean companionVisible;
    /**
     * Turbo adds turboAccel each frame up to turboMaxSpeed.
     */
    public static final int turboAccel = GameData.decimalToFixed(5, 1);
    public static final int turboMaxSpeed = GameData.intToFixed(6);
    public static int autoFireBit = 1;
    /**
     * Free-flight steering rates. coastSpeed is where natural slowdown stops and maxReverseSpeed
     * is the reverse limit.
     */
    public static final int steerRate = GameData.intToFixed(10);
    public static final int accelRate = GameData.intToFixed(1);
    public static final int brakeRate = GameData.intToFixed(1);
    public static final int coastSpeed = GameData.decimalToFixed(30, 1);
    public static final int maxReverseSpeed = GameData.decimalToFixed(30, 1);
    /**
     * Free-flight camera look-ahead scale and the per-frame easing of lookAheadSpeed.
     */
    public static final int lookAheadScale = GameData.intToFixed(20);
    public static final int lookAheadEase = GameData.decimalToFixed(1, 1);
    /**
     * Style 3 turn rates: swayRate is the change per frame, swayThreshold the speed at which the
     * direction flips and swayLimit the speed just after the flip.
     */
    public static final int swayRate = GameData.decimalToFixed(3, 1);
    public static final int swayThreshold = GameData.decimalToFixed(20, 1);
    public static final int swayLimit = GameData.decimalToFixed(21, 1);
    /**
     * Per-frame vertical camera speed for style 3.
     */
    public static final int cameraFollowSpeed = GameData.intToFixed(6);
    /**
     * Random scatter width and height used by emitSparks. Both must be above zero.
     */
    public static int spreadX;
    public static int spreadY;
    /**
     * Number of edge spawns alive, kept by spawnAtViewEdge.
     */
    private static int edgeSpawnCount;
    /**
     * Cumulative cut-offs out of 1000 built by buildDropTable and read by rollDrop.
     */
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
    /**
     * Actor ids picked by runEnemyStage. enemyAlive runs parallel to it.
     */
    public static int[] enemyIds = { 4, 5, 6, 7, 8 };
    public static boolean[] enemyAlive;
    public static int spawnStage;
    public static int stageTimer;
    public static int currentEnemyId;
    /**
     * Bounds of runEnemyStage's random wait and its final idle wait, in frames at speedFactor 1.
     */
    public static final int minSpawnTicks = GameData.intToFixed(100);
    public static final int maxSpawnTicks = GameData.intToFixed(300);
    public static final int idleTicks = GameData.intToFixed(100);
    /**
     * updatePhase state: the rounds left, the current step and a wall-clock deadline.
     */
    private static int phase;
    private static int phaseStep;
    private static long phaseDeadline;
    /**
     * updateSpawner state: the frames between spawns, the warning band reached, the tick of the
     * last counted hit, and whether the one-off pickup has been given.
     */
    private static int spawnInterval;
    private static int warningStage;
    private static int lastHitTick;
    private static boolean warned;
    /**
     * Full-view fade. fadeLevel runs 0 to 100 and back. fadeFull marks the peak, and fadeActive
     * stays set until the fade has shrunk away.
     */
    public static int fadeLevel;
    public static boolean fadeFull;
    public static boolean fadeActive;
    /**
     * Red-green level of the boost ring, swinging between 128 and 255.
     */
    public static int pulseColor = 128;
    public static boolean pulseDown = false;
    /**
     * Sixteen pairs of ring x and y radii, one pair per direction, for paintPulseRing in free
     * flight.
     */
    private static byte[] ringRadii = { 20, 25, 19, 24, 18, 22, 16, 21, 15, 20, 16, 19, 18, 17, 19, 16, 20, 15, 21, 16, 23, 18, 24, 19, 25, 20, 24, 21, 22, 23, 21, 24 };
    /**
     * Actor flash state, with the same grow-then-shrink scheme as the fade.
     */
    public static int flashLevel = 0;
    public static boolean flashFull = false;
    /**
     * Marker tile ids turned into spawn positions by loadSpawnList for the levels named.
     */
    private static int[] stageTwoSpawns = { 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14 };
    private static int[] stageFourSpawns = { 2, 3, 4, 5, 6 };
    private static int[] stageSixSpawns = { 3, 4, 5, 6, 7, 8, 9 };
    private static int[] stageSixExtraSpawns = { 20, 21, 22, 23, 24, 25 };
    private static int[] stageThirteenSpawns = { 20, 21, 22, 23, 24, 25, 26, 27 };
    /**
     * One row per spawn list, filled by loadSpawnList. List 0 feeds the compass and the
     * remaining-spawn counter.
     */
    public static int[][] spawnX;
    public static int[][] spawnY;
    public static boolean[][] spawnDone;
    public static int[] spawnCounts;
    public static int[] killCounts;
    public static short[] spawnTypes;
    public static int[][] spawnIds;
    /**
     * Ring of the ticks of the last ten updateStuckCounter calls.
     */
    public static int[] tickHistory;
    public static int historyHead;
    public static int historyTail;
    public static int historySamples;
    public static int stuckCount;
    /**
     * Four groups of four actor ids, with a bitmask per group of the slots still held.
     */
    private static short[] slots;
    private static byte[] slotMask;
    private static int slotHead;
    /**
     * Speed range for the escort in steerTowardTarget(Actor).
     */
    public static final int minFactor = GameData.intToFixed(1);
    public static final int maxFactor = GameData.intToFixed(4);
    /**
     * updateSineMover's current move: start and end x, start and end y offset, and progress from 0
     * to 1000.
     */
    private static int endX;
    private static int startX;
    private static int endOffsetY;
    private static int startOffsetY;
    private static int progress;
    /**
     * Current aim set by setTarget: the mode, the actor id and the fixed point.
     */
    private static short targetId;
    private static int targetPointX;
    private static int targetPointY;
    private static byte targetMode;
    /**
     * Speed, acceleration and turn rate used while returnHome brings an actor back.
     */
    public static final int returnSpeed = GameData.intToFixed(2);
    public static final int returnAccel = GameData.decimalToFixed(5, 2);
    public static final int returnTurnSpeed = GameData.intToFixed(2);
    
    /** Stops the phone's vibration. */
    public static void stopVibration() {
        // A vibrate duration of 0 cancels any vibration that is running on the MIDlet's display.
        Display.getDisplay(GameScreen.midlet).vibrate(0);
    }

    /** Paints over a screen transition; the transitions have nothing to add. */
    public static void renderOverlay(Graphics g) {
    }

    /**
     * Main loop, run once per frame. It dispatches on currentScreen to the handler for the current
     * screen, sleeps to the frame rate, then eases speedFactor toward a frame-rate-scaled target.
     * It ends only when state 16 clears looping, after which GameScreen.started is cleared and
     * GameData.unloadCore is called.
     */
    public static final void runGame() {
        // The largest change speedFactor may make in one frame, in either direction.
        int speedStep = GameData.decimalToFixed(1, 0);
        // The measured frame rate is never allowed above the target rate, so the speed target
        // never falls below baseGameSpeed × 30 / frameRate.
        frameRateCap = GameLogic.frameRate;
        // Integer ms per frame, so 60 fps gives a 16 ms budget, not 16.67.
        GameLogic.frameIntervalMs = 1000 / GameLogic.frameRate;
        // All slots start at 0, so fpsEstimate stays 0 until the ring has gone round once. The
        // clamp below raises 0 to 15, so early frames aim at twice the base speed.
        frameTimes = new long[10];
        rng = new Random();
        currentTick = 0;
        looping = true;
        pauseState = 0;
        autoPause = false;
        autoPauseDelay = 0;
        gameScreen = BSG.s_screen;
        // Start in state 0, the start-up loading screen, with paint mode 0.
        setScreen(0, 0, false);
        lastFrameTime = System.currentTimeMillis();
        while (looping) {
            // Keys and sounds are polled only while the screen is visible, and not during state 0,
            // whose loading runs on this thread inside showScreen.
            if (GameScreen.visible && currentScreen != 0) {
                pollKeysAndSounds();
            }
            switch (currentScreen) {
                case 4: {
                    showSoundPrompt();
                    break;
                }
                case 5: {
                    updateMainMenu();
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
                    updateBriefing();
                    break;
                }
                case 9: {
                    updateLevelComplete();
                    break;
                }
                case 1: {
                    // States 1, 2 and 3 each show an image and hand over to the next, so the chain
                    // runs 1, 2, 3 and then 4, the sound prompt.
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
                    // State 13, reached from the quit dialog, shows an image once more and then
                    // moves to 16, which ends the loop.
                    showTimedImage("universalLogo.png", 3000, 16, 14);
                    break;
                }
                case 11: {
                    updateGameOver();
                    break;
                }
                case 0:
                case 14: {
                    // 0 loads start-up data and 14 loads a level. showScreen returns only after it
                    // has set the next state.
                    showScreen(currentScreen);
                    break;
                }
                case 10: {
                    if (GameScreen.visible) {
                        // Play is updated only while the screen is visible, so hiding it freezes
                        // the game.
                        update();
                        gameScreen.flush();
                    }
                    break;
                }
                case 12: {
                    // State 12 restarts the current stage. The pause menu and updatePhase switch
                    // to it.
                    startStage();
                    break;
                }
                case 16: {
                    looping = false;
                    break;
                }
                case 15: {
                    // State 15 loads the next part of the current level.
                    nextStage();
                    break;
                }
                default:
                    break;
            }
            waitForFrame();
            // ease the game speed towards the base speed scaled to the measured frame rate
            int fps;
            if ((fps = fpsEstimate) > frameRateCap) {
                fps = frameRateCap;
            }
            if (fps < 15) {
                fps = 15;
            }
            // Ratio of 30 to the clamped rate: 30 fps gives 1.0, 60 fps gives 0.5 and 15 fps gives
            // 2.0.
            int frameFactor = GameData.fixedDiv(GameData.intToFixed(30), GameData.intToFixed(fps));
            // For example, a base speed of 1.0 at 60 fps gives a target of 0.5.
            int targetSpeed = GameData.fixedMul(baseGameSpeed, frameFactor);
            // speedFactor moves by at most speedStep per frame and is clamped so it never
            // overshoots targetSpeed. When it already equals the target, the decrement below is
            // clamped straight back.
            if (speedFactor < targetSpeed) {
                speedFactor += speedStep;
                if (speedFactor > targetSpeed) {
                    speedFactor = targetSpeed;
                }
                continue;
            }
            speedFactor -= speedStep;
            if (speedFactor < targetSpeed) {
                speedFactor = targetSpeed;
            }
        }
        GameScreen.started = false;
        GameData.unloadCore();
    }
    
    /**
     * Paces the loop and keeps the frame statistics. frameTimes[frameTimeIndex] is the slot about
     * to be overwritten, so it holds the stamp from ten frames back, and 10000 divided by that
     * span is frames per second. For example, ten frames over 250 ms give 40. elapsedMs runs from
     * the end of the previous call, so it covers only this frame's work, and the sleep tops it up
     * to frameIntervalMs.
     */
    public static final void waitForFrame() {
        GameLogic.currentTime = System.currentTimeMillis();
        // frame rate measured over the last ten frames
        if (GameLogic.frameTimes[GameLogic.frameTimeIndex] != 0L) {
            GameLogic.fpsEstimate = (short)(10000 / (int)(GameLogic.currentTime - GameLogic.frameTimes[GameLogic.frameTimeIndex]));
        }
        GameLogic.elapsedMs = (int)(GameLogic.currentTime - GameLogic.lastFrameTime);
        long stamp = GameLogic.currentTime;
        // A frame longer than 66 ms is stored as the previous stamp plus 66, when a previous stamp
        // exists, instead of its real time.
        if (GameLogic.elapsedMs > 66L) {
            int previousIndex = GameLogic.frameTimeIndex - 1;
            if ((previousIndex < 0)) {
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
        // With a 16 ms budget and 10 ms of work the thread sleeps 6 ms. An over-budget frame only
        // yields.
        if (GameLogic.elapsedMs < GameLogic.frameIntervalMs) {
            try {
                Thread.sleep(GameLogic.frameIntervalMs - GameLogic.elapsedMs);
            } catch (Exception e) {}
        } else {
            Thread.yield();
        }
        // currentTick counts only frames where pauseState is 0.
        if (GameLogic.pauseState == 0) {
            GameLogic.currentTick++;
        }
        // Taken after the sleep, so the next frame's elapsedMs leaves it out. showTimedImage and
        // updateGameOver compare their deadlines with this value.
        GameLogic.lastFrameTime = System.currentTimeMillis();
    }
    
    /**
     * Loading screen for state 0 (start-up resources) and state 14 (the level at currentLevel and
     * stepCounter). gameScreen runs as a separate thread while this thread loads; it is then
     * stopped and awaited before the loading image is dropped.
     */
    public static final void showScreen(int screen) {
        // Only the start-up screen loads core data here, before the loader thread starts.
        if ((screen == 0)) {
            GameData.loadCoreData();
        }
        // A failed image load is ignored and leaves loadingImage null.
        if (GameLogic.loadingImage == null) {
            try {
                GameLogic.loadingImage = Image.createImage("/loadingScreen.png");
            } catch (Exception e) {
            }
        }
        // Target and mode -1 keep the screen and paint mode and only set GameScreen.started.
        setScreen(-1, -1, true);
        loadProgress = 0;
        // 85 is where the bar starts, and matches what paint computes for loadProgress 0: 0 × 170
        // / loadTotal + 85.
        currentY = 85;
        switch (screen) {
            case 0: {
                GameLogic.loadTotal = 12;
                break;
            }
            case 14: {
                GameLogic.loadTotal = 255;
                // currentLevel 0 uses texts[31]. Bonus levels show texts[32] followed by currentLevel -
                // 20, so item 21 shows 1. All others show texts[30] followed by currentLevel.
                if ((GameLogic.currentLevel == 0)) {
                    GameLogic.titleText = GameData.texts[31];
                } else if (isBonusLevel(GameLogic.currentLevel)) {
                    GameLogic.titleText = new StringBuffer().append(GameData.texts[32]).append(GameLogic.currentLevel - 20).toString();
                } else {
                    GameLogic.titleText = new StringBuffer().append(GameData.texts[30]).append(GameLogic.currentLevel).toString();
                }
                break;
            }
            default:
                break;
        }
        Thread loader;
        (loader = new Thread(gameScreen)).setPriority(Thread.MAX_PRIORITY);
        loader.start();
        switch (screen) {
            case 0: {
                GameData.initGame();
                break;
            }
            case 14: {
                GameData.loadLevel(GameLogic.currentLevel, GameLogic.stepCounter);
                break;
            }
            default:
                break;
        }
        // wait until the loading progress has reached its end
        while (GameLogic.currentY < 255) {
            // The self-assignment re-reads the volatile field. currentY reaches 255 only once
            // loadProgress has reached loadTotal, because paint caps it at loadProgress × 170 /
            // loadTotal + 85.
            GameLogic.currentY = GameLogic.currentY;
        }
        // The next state is set while the loader thread still runs, and runGame dispatches to it
        // on its next pass.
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
        // The thread is told to stop and is then awaited, so it has finished drawing before
        // loadingImage is dropped.
        gameScreen.running = false;
        while (loader.isAlive()) {}
        GameLogic.loadingImage = null;
        System.gc();
    }
    
    /**
     * Shows an image for at least displayMs, then calls setScreen(targetScreen, mode,
     * false). screenState is the sub-step: 0 loads the image and sets the deadline, then falls through
     * to 1 so the first frame is drawn at once.
     */
    public static final void showTimedImage(String fileName, int displayMs, int targetScreen, int mode) {
        switch (screenState) {
            case 0: {
                byte[] data;
                // The image is decoded from the raw bytes of the named file.
                GameLogic.logoImage = Image.createImage(data = GameData.readFile(fileName), 0, data.length);
                GameLogic.timedImageDeadline = System.currentTimeMillis() + displayMs;
                // Only state 13 sets the sound volume here, so the final image is shown with the
                // volume set this way.
                if ((GameLogic.currentScreen == 13)) {
                    GameData.setSoundVolume(0, 0, GameData.intToFixed(1));
                }
                setScreen(-1, -1, true);
                GameLogic.screenState = 1;
            }
            case 1: {
                // Each frame redraws the image until the deadline passes.
                gameScreen.flush();
                // lastFrameTime is set at the end of each waitForFrame, so the switch happens on
                // the first frame after displayMs has passed.
                if (GameLogic.lastFrameTime > GameLogic.timedImageDeadline) {
                    setScreen(targetScreen, mode, false);
                    // The image is released only after setScreen, so the next screen starts
                    // without it.
                    GameLogic.logoImage = null;
                    System.gc();
                }
                break;
            }
            default:
                break;
        }
    }
    
    /**
     * Sound prompt for state 4. Each frame it draws the menu image with two choices and waits for
     * a key. 0x40 turns sound on and 0x80 turns it off, and if both are held in one frame the
     * later 0x80 check wins. The choice is saved and the main menu follows. menuImage is dropped
     * here, and updateMainMenu loads it again.
     */
    public static final void showSoundPrompt() {
        if (GameLogic.menuImage == null) {
            byte[] data;
            GameLogic.menuImage = Image.createImage(data = GameData.readFile("menuScreen.png"), 0, data.length);
        }
        setScreen(-1, -1, true);
        gameScreen.flush();
        int chosen = 0;
        // keyState is the held state, so keeping a key down also counts.
        if ((GameScreen.keyState & 0x40) != 0) {
            GameData.soundOn = true;
            chosen = 1;
        }
        if ((GameScreen.keyState & 0x80) != 0) {
            GameData.soundOn = false;
            chosen = 1;
        }
        if (chosen != 0) {
            GameData.saveSettings();
            setScreen(5, 5, false);
            GameLogic.menuImage = null;
        }
    }
    
    /**
     * Level select. screenState steps: 0 sets up, 1 opens clipInset from 66 to 0, 2 browses, 3 slides
     * the panel, 4 closes and starts the chosen level, 5 returns to state 5. The clip moves
     * FADE_RATE × speedFactor pixels per frame.
     */
    public static final void updateLevelSelect() {
        switch (GameLogic.screenState) {
            case 0: {
                // menuIndex stays within 0..GameData.unlockStage, enforced by the key checks
                // in step 2.
                GameLogic.menuIndex = GameData.unlockStage;
                // -1 means no slide is in progress.
                GameLogic.menuTarget = -1;
                // 66 is the centre of the 132-pixel screen, where the panel rests.
                GameLogic.panelCenterX = 66;
                GameLogic.stepCount = 0;
                setScreen(-1, -1, true);
                GameLogic.screenState = 1;
                // clipInset 66 starts fully closed, and step 1 opens it.
                GameScreen.clipInset = 66;
                GameData.setSoundVolume(0, 0, GameData.intToFixed(1));
            }
            case 1: {
                gameScreen.flush();
                GameScreen.clipInset -= GameData.fixedToInt(GameData.fixedMul(GameLogic.FADE_RATE, GameLogic.speedFactor));
                if (GameScreen.clipInset < 0) {
                    GameScreen.clipInset = 0;
                    GameLogic.screenState = 2;
                    break;
                }
                break;
            }
            case 2: {
                gameScreen.flush();
                if ((GameScreen.keyState & 0x4) != 0 && GameLogic.menuIndex > 0) {
                    // Holding a key speeds up successive moves. The slide speed is (SLIDE_BASE +
                    // SLIDE_STEP × stepCount) × speedFactor, so at speedFactor 1 it is 25 on the
                    // first move and 55 from the seventh on, since stepCount is capped at 6.
                    int slideOffset = GameLogic.SLIDE_STEP * GameLogic.stepCount;
                    GameLogic.menuTarget = GameLogic.menuIndex - 1;
                    GameLogic.panelSlideSpeed = GameData.fixedToInt(GameData.fixedMul(GameLogic.SLIDE_BASE + slideOffset, GameLogic.speedFactor));
                    GameLogic.panelCenterX = 66;
                    GameLogic.stepCount++;
                    if (GameLogic.stepCount > 6) {
                        GameLogic.stepCount = 6;
                    }
                    GameLogic.screenState = 3;
                }
                // Key 0x8 mirrors the 0x4 branch with a negative speed, toward the next level, and
                // is allowed up to GameData.unlockStage.
                if ((GameScreen.keyState & 0x8) != 0 && GameLogic.menuIndex < GameData.unlockStage) {
                    int slideOffset = GameLogic.SLIDE_STEP * GameLogic.stepCount;
                    GameLogic.menuTarget = GameLogic.menuIndex + 1;
                    GameLogic.panelSlideSpeed = -GameData.fixedToInt(GameData.fixedMul(GameLogic.SLIDE_BASE + slideOffset, GameLogic.speedFactor));
                    GameLogic.panelCenterX = 66;
                    GameLogic.stepCount++;
                    if (GameLogic.stepCount > 6) {
                        GameLogic.stepCount = 6;
                    }
                    GameLogic.screenState = 3;
                }
                // stepCount returns to 0 only once both 0x4 and 0x8 are released, so a held key
                // keeps its acceleration across slides.
                if ((GameScreen.keyState & 0xC) == 0) {
                    GameLogic.stepCount = 0;
                }
                // 0x10 plays the level shown.
                if ((GameScreen.keysPressed & 0x10) != 0) {
                    GameLogic.screenState = 4;
                }
                // Going back with 0x40 is allowed only when previousScreen is 5 or 8.
                if ((GameScreen.keysPressed & 0x40) != 0 && (GameLogic.previousScreen == 5 || GameLogic.previousScreen == 8)) {
                    GameLogic.screenState = 5;
                    break;
                }
                break;
            }
            case 3: {
                gameScreen.flush();
                // First half of a slide: the panel leaves past 232 or -100, then menuIndex changes
                // and the panel re-enters from the other side. At +25 from 66 it goes 91, 116 and
                // so on to 241, jumps to -100, then climbs -75 to 50 and 75, and the branch below
                // snaps it to 66.
                if ((GameLogic.menuTarget != -1)) {
                    // A positive panelSlideSpeed moves the panel right, toward the previous level.
                    GameLogic.panelCenterX += GameLogic.panelSlideSpeed;
                    if ((GameLogic.panelCenterX > 232 || GameLogic.panelCenterX < -100)) {
                        GameLogic.menuIndex = GameLogic.menuTarget;
                        GameLogic.menuTarget = -1;
                        if ((GameLogic.panelSlideSpeed > 0)) {
                            GameLogic.panelCenterX = -100;
                        } else {
                            GameLogic.panelCenterX = 232;
                        }
                    }
                    break;
                }
                // Second half: the panel moves back to 66 from whichever side it re-entered on,
                // and step 2 resumes.
                if ((GameLogic.panelCenterX < 66)) {
                    GameLogic.panelCenterX += GameLogic.panelSlideSpeed;
                    if ((GameLogic.panelCenterX >= 66)) {
                        GameLogic.panelCenterX = 66;
                        GameLogic.screenState = 2;
                        GameLogic.panelSlideSpeed = 0;
                        break;
                    }
                    break;
                } else {
                    GameLogic.panelCenterX += GameLogic.panelSlideSpeed;
                    if ((GameLogic.panelCenterX < 66)) {
                        GameLogic.panelCenterX = 66;
                        GameLogic.screenState = 2;
                        GameLogic.carouselSpeed = 0;
                        break;
                    }
                    break;
                }
            }
            case 4: {
                // The clip closes before the level starts, and the run is set up only once it is
                // fully closed.
                GameScreen.clipInset += GameData.fixedToInt(GameData.fixedMul(GameLogic.FADE_RATE, GameLogic.speedFactor));
                if (GameScreen.clipInset > 66) {
                    GameScreen.clipInset = 66;
                }
                gameScreen.flush();
                if (GameScreen.clipInset == 66) {
                    System.gc();
                    // A new run from level select: health 3, level 0, stepCounter 0. fromLevelSelect set
                    // to true lets the briefing in state 8 offer a way back to level select.
                    GameLogic.currentLevel = GameLogic.menuIndex;
                    GameLogic.stepCounter = 0;
                    GameLogic.lives = 3;
                    GameLogic.score = 0;
                    GameLogic.fromLevelSelect = true;
                    setScreen(8, 8, false);
                    // The clip is reset for the next screen, whose own step 0 closes it again
                    // before opening.
                    GameScreen.clipInset = 0;
                    break;
                }
                break;
            }
            case 5: {
                // Step 5 returns to the main menu.
                System.gc();
                setScreen(5, 5, false);
                break;
            }
            default:
                break;
        }
    }
    
    /**
     * Debrief for state 9. Step 0 stops the level, records completion and saves. Step 1 opens the
     * clip, step 2 scrolls the text, and step 3 closes the clip and moves to the next level, to
     * level select or, after level 22, to the main menu. redraw is true only when drawStatusScreen
     * must repaint its buffer, so the clip animation reuses the last image.
     */
    public static final void updateLevelComplete() {
        GameLogic.redraw = false;
        switch (GameLogic.screenState) {
            case 0: {
                GameData.stopAllSounds();
                // the finished level is unloaded here, as retry and next part do before loading
                GameData.clearSession();
                GameLogic.pauseState = 0;
                // unlockLevel checks this level's goal and marks it achieved before the settings
                // are saved.
                unlockLevel();
                GameData.unlockAchievement(GameLogic.currentLevel);
                // The extra note appears only once, the first time unlockStage is above 20. The
                // flag is saved with the settings.
                if (!GameData.cheatOn && GameData.unlockStage > 20) {
                    GameData.cheatOn = true;
                    GameLogic.hasExtraNote = true;
                } else {
                    GameLogic.hasExtraNote = false;
                }
                GameData.saveSettings();
                // Text starts at y 50, the top of the text window. A bottom of 999 lets the first
                // scroll check pass until drawStatusScreen reports the real bottom.
                GameLogic.textY = 50;
                GameLogic.textBottom = 999;
                setScreen(-1, -1, true);
                GameLogic.screenState = 1;
                GameScreen.clipInset = 66;
                GameLogic.redraw = true;
            }
            case 1: {
                gameScreen.flush();
                GameScreen.clipInset -= GameData.fixedToInt(GameData.fixedMul(GameLogic.FADE_RATE, GameLogic.speedFactor));
                if (GameScreen.clipInset < 0) {
                    GameScreen.clipInset = 0;
                    GameLogic.screenState = 2;
                    break;
                }
                break;
            }
            case 2: {
                GameLogic.redraw = true;
                gameScreen.flush();
                GameLogic.downArrowLit = false;
                GameLogic.upArrowLit = false;
                // Key 0x2 scrolls only while the text bottom lies below 121, the bottom of the 50
                // to 121 window that drawStatusScreen clips to.
                if ((GameScreen.keyState & 0x2) != 0 && GameLogic.textBottom > 121) {
                    GameLogic.textY -= GameData.fixedToInt(GameData.fixedMul(GameLogic.NUDGE_RATE, GameLogic.speedFactor));
                    GameLogic.downArrowLit = true;
                }
                if ((GameScreen.keyState & 0x1) != 0) {
                    GameLogic.textY += GameData.fixedToInt(GameData.fixedMul(GameLogic.NUDGE_RATE, GameLogic.speedFactor));
                    GameLogic.upArrowLit = true;
                }
                if (GameLogic.textY > 50) {
                    GameLogic.textY = 50;
                }
                if ((GameScreen.keysPressed & 0x10) != 0) {
                    GameLogic.screenState = 3;
                    break;
                }
                break;
            }
            case 3: {
                GameScreen.clipInset += GameData.fixedToInt(GameData.fixedMul(GameLogic.FADE_RATE, GameLogic.speedFactor));
                if (GameScreen.clipInset > 66) {
                    GameScreen.clipInset = 66;
                }
                gameScreen.flush();
                if (GameScreen.clipInset == 66) {
                    System.gc();
                    // Level 22 ends the run at the main menu. Otherwise the next level follows if
                    // it is unlocked, or else level select opens.
                    if (GameLogic.currentLevel == 22) {
                        setScreen(5, 5, false);
                    } else if (GameLogic.currentLevel + 1 <= GameData.unlockStage) {
                        ++GameLogic.currentLevel;
                        GameLogic.stepCounter = 0;
                        // fromLevelSelect set to false hides the back option in the briefing for a level
                        // reached by continuing.
                        GameLogic.fromLevelSelect = false;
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
     * Level briefing. The message joins texts[173 + currentLevel], texts[208] and texts[233 +
     * currentLevel], so currentLevel must keep both indices inside texts. 0x10 loads the level (state
     * 14); 0x40 fades back to level select, but only when fromLevelSelect is set.
     */
    public static final void updateBriefing() {
        GameLogic.redraw = false;
        switch (GameLogic.screenState) {
            case 0: {
                GameLogic.scrollTextY = 50;
                GameLogic.briefingTextBottom = 999;
                setScreen(-1, -1, true);
                GameLogic.screenState = 1;
                GameScreen.clipInset = 66;
                GameLogic.redraw = true;
                // The briefing is built once on entry and released in step 3, before the level
                // loads.
                GameLogic.message = new StringBuffer().append(GameData.texts[173 + GameLogic.currentLevel]).append(GameData.texts[208]).append(GameData.texts[233 + GameLogic.currentLevel]).toString();
            }
            case 1: {
                gameScreen.flush();
                GameScreen.clipInset -= GameData.fixedToInt(GameData.fixedMul(GameLogic.FADE_RATE, GameLogic.speedFactor));
                if (GameScreen.clipInset < 0) {
                    GameScreen.clipInset = 0;
                    GameLogic.screenState = 2;
                    break;
                }
                break;
            }
            case 2: {
                GameLogic.redraw = true;
                gameScreen.flush();
                GameLogic.downArrowLit = false;
                GameLogic.upArrowLit = false;
                // The same 121 window bottom as the debrief. drawInfoScreen writes
                // briefingTextBottom.
                if ((GameScreen.keyState & 0x2) != 0 && GameLogic.briefingTextBottom > 121) {
                    GameLogic.scrollTextY -= GameData.fixedToInt(GameData.fixedMul(GameLogic.NUDGE_RATE, GameLogic.speedFactor));
                    GameLogic.downArrowLit = true;
                }
                if ((GameScreen.keyState & 0x1) != 0) {
                    GameLogic.scrollTextY += GameData.fixedToInt(GameData.fixedMul(GameLogic.NUDGE_RATE, GameLogic.speedFactor));
                    GameLogic.upArrowLit = true;
                }
                if (GameLogic.scrollTextY > 50) {
                    GameLogic.scrollTextY = 50;
                }
                if ((GameScreen.keysPressed & 0x10) != 0) {
                    GameLogic.screenState = 3;
                }
                // Checked after 0x10, so pressing both keys in one frame goes back to level
                // select.
                if (GameLogic.fromLevelSelect && (GameScreen.keysPressed & 0x40) != 0) {
                    GameLogic.screenState = 4;
                    break;
                }
                break;
            }
            case 3: {
                GameLogic.message = null;
                System.gc();
                // State 14 loads the level, and paint mode 13 shows titleText under the loading
                // bar.
                setScreen(14, 13, false);
                break;
            }
            case 4: {
                GameScreen.clipInset += GameData.fixedToInt(GameData.fixedMul(GameLogic.FADE_RATE, GameLogic.speedFactor));
                if (GameScreen.clipInset > 66) {
                    GameScreen.clipInset = 66;
                }
                gameScreen.flush();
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
     * Submits the score. screenState becomes 1 or 2 depending on whether
     * GameData.insertHighScore returned true, but both steps wait the same 2 seconds on the single
     * frame drawn in step 0 before going to state 5.
     */
    public static final void updateGameOver() {
        switch (GameLogic.screenState) {
            case 0: {
                // Sounds stop and the session is cleared before the score is submitted.
                GameData.stopAllSounds();
                // the lost level is unloaded here, as the debrief does
                GameData.clearSession();
                // Paint mode 11 shows texts[38] and texts[39] when screenState is 1, and only
                // texts[38] otherwise, so this result chooses the message drawn by the flush
                // below.
                if (GameData.insertHighScore(GameLogic.score)) {
                    GameLogic.screenState = 1;
                } else {
                    GameLogic.screenState = 2;
                }
                gameScreen.flush();
                // The deadline is set once. Steps 1 and 2 only compare lastFrameTime with it.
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


  /**
   * Resets the step counter and level, then switches to screen 14.
   */
  public static final void startStage() {
    // The loaded level is cleared before state 14 loads it again from part 0.
    GameData.clearSession();
    stepCounter = 0;
    // Starting a stage resets level to levelStartScore. nextStage leaves level unchanged.
    score = levelStartScore;
    setScreen(14, 13, false);
  }

  /**
   * Advances the step counter, then switches to screen 14.
   */
  public static final void nextStage() {
    // Score and currentLevel are kept. Only the part number changes, and GameData.loadLevel and
    // the level-14 checks read it.
    GameData.clearSession();
    stepCounter++;
    setScreen(14, 13, false);
  }

  /**
   * Per-frame update of the name-entry screen: slides the panel in, lets the
   * player pick letters on a wheel and stores the entered name.
   */
  public static final void updateNameEntry() {
    // Angles are in fixed point. letterStepAngle is the 360 / 26 gap between neighbouring letters
    // on the wheel.
    final int restAngle = GameData.intToFixed(0);
    final int letterStepAngle = GameData.fixedDiv(GameData.intToFixed(360), GameData.intToFixed(26));
    // 40 is larger than letterStepAngle, so steps 3 and 4 change the letter on every frame a key
    // is held. The wheel step is not scaled by speedFactor.
    final int wheelStep = GameData.intToFixed(40);
    redraw = false;

    switch (screenState) {

    /* ---------- 0: set up the name-entry panel ---------- */
    case 0:
      // Target and mode -1 keep the screen, paint mode, base speed and off-screen image. Only
      // GameScreen.started is set.
      setScreen(-1, -1, true);
      screenState = 1;
      letterAngle = restAngle;
      currentLetter = 'A';
      // Capacity 6, matching the length limit checked below.
      nameBuffer = new StringBuffer(6);
      // The panel starts fully out at 66. At speedFactor 1.0 it closes by 6 per frame: 66, 60, ...
      // 0. On the twelfth frame it goes below 0, is clamped and advances to state 2.
      GameScreen.clipInset = 66;
      redraw = true;
      GameData.setSoundVolume(0, 0, GameData.intToFixed(1));
      // falls through

    /* ---------- 1: slide the panel in ---------- */
    case 1:
      gameScreen.flush();
      GameScreen.clipInset -= GameData.fixedToInt(GameData.fixedMul(FADE_RATE, speedFactor));
      if (GameScreen.clipInset < 0) {
        GameScreen.clipInset = 0;
        screenState = 2; /* case 2: handle letter-wheel input */
      }
      break;

    case 2:
      redraw = true;
      gameScreen.flush();
      /* held key 4: scroll the wheel one way */
      if ((GameScreen.keyState & 4) != 0) {
        // When 0x4 and 0x8 are both held, the later check wins and the wheel moves to the next
        // letter.
        screenState = 3;
      }
      /* held key 8: scroll the wheel the other way */
      if ((GameScreen.keyState & 8) != 0) {
        screenState = 4;
      }
      /* key 0x10: take the shown letter (at most 6 letters) */
      if ((GameScreen.keysPressed & 0x10) != 0) {
        // A letter is taken only when none is in flight. At most one pending letter then counts
        // toward the limit, and the name never goes past 6.
        if (nameBuffer.length() < 6 && charScrollPos == 0) {
          currentChar = currentLetter;
          charScrollPos = 1;
        }
      }
      /* key 0x40: delete the last letter, or leave when the name is empty */
      if ((GameScreen.keysPressed & 0x40) != 0) {
        if (nameBuffer.length() > 0) {
          // A letter can be removed while another is in flight, and the pending one is still
          // appended when it lands.
          nameBuffer.deleteCharAt(nameBuffer.length() - 1);
        } else
          screenState = 6;
      }
      /* key 0x80: confirm once at least one letter is entered */
      if ((GameScreen.keysPressed & 0x80) != 0) {
        // Confirming waits for any letter in flight to land.
        if (nameBuffer.length() != 0 && charScrollPos == 0) {
          screenState = 5; /* case 5: slide the panel out */
        }
      }
      break;

    /* ---------- 3: wheel scrolls to the previous letter ---------- */
    case 3:
      redraw = true;
      gameScreen.flush();
      letterAngle += wheelStep;
      // letterAngle goes from 0 to 40 in one frame, passes the gap of about 13.8, resets to 0 and
      // the letter moves back by one. Below A it wraps to Z.
      if (letterAngle > letterStepAngle + restAngle) {
        letterAngle = restAngle;
        currentLetter--;
        if (currentLetter < 'A') {
          currentLetter = 'Z';
        }
        if ((GameScreen.keyState & 4) == 0) {
          screenState = 2; /* released: back to the idle letter wheel */
        }
      }
      break;

    /* ---------- 4: wheel scrolls to the next letter ---------- */
    case 4:
      redraw = true;
      gameScreen.flush();
      letterAngle -= wheelStep;
      // Mirror of step 3: the angle drops below minus the gap, and past Z the letter wraps to A.
      if (letterAngle < restAngle - letterStepAngle) {
        letterAngle = restAngle;
        currentLetter++;
        if (currentLetter > 'Z') {
          currentLetter = 'A';
        }
        if ((GameScreen.keyState & 8) == 0) {
          screenState = 2;
        }
      }
      break;

    /* ---------- 5: slide the panel out (0 -> 66) ----- */
    case 5:
      GameScreen.clipInset += GameData.fixedToInt(GameData.fixedMul(FADE_RATE, speedFactor));
      if (GameScreen.clipInset > 66) {
        GameScreen.clipInset = 66;
      }
      gameScreen.flush();
      /* Last frame: reset the game state, switch screens and save the name. */
      if (GameScreen.clipInset == 66) {
        System.gc();
        GameScreen.clipInset = 0;
        currentLevel = 0;
        stepCounter = 0;
        lives = 3;
        score = 0;
        fromLevelSelect = false;
        setScreen(8, 8, false);
        // The name is saved together with tutorialSeen, so the next new game from the menu opens
        // the continue dialog instead of name entry.
        GameData.playerName = new String(nameBuffer);
        GameData.tutorialSeen = true;
        GameData.saveSettings();
      }
      break;

    /* ---------- 6: leave without a name ---------- */
    case 6:
      // Leaving with an empty name goes back to the main menu without saving anything.
      System.gc();
      setScreen(5, 5, false);
      break;

    default:
      break;
    }

    /* Append the chosen letter once its animation has run to 100. */
    if (charScrollPos != 0) {
      // This runs after the switch in every state. At speedFactor 1.0 progress goes 1, 16, ... 91,
      // 106, so a letter is added on the seventh frame.
      charScrollPos += GameData.fixedToInt(GameData.fixedMul(LETTER_SLIDE_RATE, speedFactor));
      if (charScrollPos >= 100) {
        charScrollPos = 0;
        nameBuffer.append(currentChar);
      }
    }
  }

  /**
   * Per-frame update of the main menu: carousel of six items, cheat key
   * sequences and the dialogs opened from the menu.
   */
  public static final void updateMainMenu() {
    // redraw defaults to true. Only the slide in step 2 clears it.
    redraw = true;
    switch (screenState) {
    case 0:
      if (menuImage == null) {
        byte[] imageData;
        menuImage = Image.createImage(imageData = GameData.readFile("menuScreen.png"), 0, imageData.length);
      }
      menuPage = 0;
      nextMenuPage = -1;
      iconX = 66;
      carouselSpeed = 0;
      optionIndex = 0;
      konamiPos = 0;
      setScreen(-1, -1, true);
      GameData.stopAllSounds();
      GameData.resetSoundVolume(0);
      // Sound 0 starts again each time the menu is entered.
      GameData.playSound(0);
      screenState = 1;
      // falls through
    case 1:
      /* Key-sequence cheat detector. */
      {
        boolean konamiDone = false;
        // A press of the expected key advances konamiPos. A press of any other key resets it, and
        // frames with no press leave it alone. keysPressed holds only new presses, so holding a
        // key counts once.
        int konamiMask = konamiSequence[konamiPos];
        if ((GameScreen.keysPressed & konamiMask) != 0) {
          konamiPos++;
          if (konamiPos == konamiSequence.length) {
            konamiDone = true;
            konamiPos = 0;
          }
        } else {
          int wrongKonamiMask = ~konamiSequence[konamiPos];
          if ((GameScreen.keysPressed & wrongKonamiMask) != 0) {
            konamiPos = 0;
          }
        }
        if (konamiDone) {
          // Completing the sequence unlocks every level and mode and saves the settings under a
          // fixed name.
          GameData.unlockStage = 22;
          GameData.hardModeOn = true;
          GameData.bonusUnlocked = true;
          GameData.cheatOn = true;
          // GameData.achieved must hold at least 23 entries.
          for (int idx = 0; idx < 23; idx++) {
            GameData.achieved[idx] = true;
          }
          GameData.playerName = new String("CHEAT");
          GameData.tutorialSeen = true;
          GameData.saveSettings();
        }
        /* Second key sequence sets cheatUnlocked, detected the same way. */
        int cheatMask = cheatSequence[cheatPos];
        if ((GameScreen.keysPressed & cheatMask) != 0) {
          cheatPos++;
          if (cheatPos == cheatSequence.length) {
            cheatUnlocked = true;
            cheatPos = 0;
          }
        } else {
          int wrongCheatMask = ~cheatSequence[cheatPos];
          if ((GameScreen.keysPressed & wrongCheatMask) != 0) {
            cheatPos = 0;
          }
        }
        // Held 0x4 or 0x8 starts a slide, and keyState is the held state, so keeping a key down
        // keeps the carousel moving. Pages wrap within 0 to 5.
        if ((GameScreen.keyState & 4) != 0) {
          nextMenuPage = menuPage - 1;
          if (nextMenuPage < 0) {
            nextMenuPage = 5;
          }
          startScroll(1);
          iconX = 66;
          screenState = 2;
        }
        if ((GameScreen.keyState & 8) != 0) {
          nextMenuPage = menuPage + 1;
          if (nextMenuPage > 5) {
            nextMenuPage = 0;
          }
          startScroll(-1);
          iconX = 66;
          screenState = 2;
        }
      }
      switch (menuPage) {
      case 0:
        // Page 0 starts a game.
        if ((GameScreen.keysPressed & 0x10) != 0) {
          GameData.loadSettings();
          // loadSettings runs first so tutorialSeen reflects the stored data, not the state left in
          // memory.
          if (!GameData.tutorialSeen) {
            GameData.resetSettings();
            setScreen(6, 6, false);
          } else {
            screenState = 4;
          }
        }
        break;
      case 1:
      case 4: {
        upArrowLit = false;
        downArrowLit = false;
        // Pages 1 and 4 scroll their text with 0x2 and 0x1, as the other text screens do.
        if ((GameScreen.keyState & 2) != 0) {
          // Moving left needs menuTextBottom above 106. Entering item 1 or 4 sets it to 999.
          if (menuTextBottom > 106) {
            textY2 -= GameData.fixedToInt(GameData.fixedMul(NUDGE_RATE, speedFactor));
            downArrowLit = true;
          }
        }
        if ((GameScreen.keyState & 1) != 0) {
          textY2 += GameData.fixedToInt(GameData.fixedMul(NUDGE_RATE, speedFactor));
          upArrowLit = true;
        }
        // textY2 is capped at 20 from above only. There is no lower bound here.
        if (textY2 > 20) {
          textY2 = 20;
        }
        break;
      }
      case 2:
        // On page 2, itemTimer runs from 100 down to 0, 10 per frame at speedFactor 1.
        // paintMainMenu uses it to slide high-score names in from the left and scores in from the
        // right.
        itemTimer -= GameData.fixedToInt(GameData.fixedMul(ITEM_TIMER_RATE, speedFactor));
        if (itemTimer < 0) {
          itemTimer = 0;
        }
        break;
      case 3:
        // On page 3, 0x10 toggles the setting at optionIndex and saves. Turning sound on restarts
        // sound 0.
        if ((GameScreen.keysPressed & 0x10) != 0) {
          switch (optionIndex) {
          case 0:
            GameData.stopAllSounds();
            if (GameData.soundOn) {
              GameData.soundOn = false;
            } else {
              GameData.soundOn = true;
              GameData.resetSoundVolume(0);
              GameData.playSound(0);
            }
            break;
          case 1:
            if (GameData.effectsOn) {
              GameData.effectsOn = false;
            } else
              GameData.effectsOn = true;
            break;
          }
          GameData.saveSettings();
        }
        break;
      case 5:
        // Page 5 opens the two-choice dialog of step 3.
        if ((GameScreen.keysPressed & 0x10) != 0) {
          screenState = 3;
        }
        break;
      }
      break;
    case 2:
      redraw = false;
      // nextMenuPage -1 means the new title is sliding back toward the centre at 66.
      if (nextMenuPage == -1) {
        if (iconX < 66) {
          iconX += carouselSpeed;
          if (iconX >= 66) {
            iconX = 66;
            screenState = 1;
            carouselSpeed = 0;
          }
        } else {
          iconX += carouselSpeed;
          if (iconX < 66) {
            iconX = 66;
            screenState = 1;
            carouselSpeed = 0;
          }
        }
        break;
      }
      /* Scroll the old item out; once it leaves the screen, bring the new one in. */
      {
        // The old title leaves past 0 or 132, then menuPage changes and the new title enters from
        // the other edge. startScroll recomputes the speed, so it follows speedFactor. At +10 from
        // 66 the title goes 76 to 136, the page changes, iconX becomes 0, and it climbs 10 to 60
        // before snapping to 66.
        iconX += carouselSpeed;
        if (iconX > 132 || iconX < 0) {
          menuPage = nextMenuPage;
          nextMenuPage = -1;
          if (carouselSpeed > 0) {
            startScroll(1);
            iconX = 0;
          } else {
            startScroll(-1);
            iconX = 132;
          }
          redraw = true;
          // Resets the per-page state of the page just entered.
          switch (menuPage) {
          case 0:
            optionIndex = 0;
            break;
          case 1:
          case 4:
            textY2 = 20;
            menuTextBottom = 999;
            break;
          case 2:
            itemTimer = 100;
            break;
          case 3:
            optionIndex = 0;
            break;
          case 5:
            optionIndex = 0;
            break;
          }
        }
      }
      break;
    case 3:
      /* Two-choice dialog: first choice returns to the menu. */
      if ((GameScreen.keysPressed & 2) != 0) {
        optionIndex++;
      }
      if ((GameScreen.keysPressed & 1) != 0) {
        optionIndex--;
      }
      if (optionIndex > 1) {
        optionIndex = 1;
      }
      if (optionIndex < 0) {
        optionIndex = 0;
      }
      if ((GameScreen.keysPressed & 0x10) != 0) {
        if (optionIndex == 0) {
          screenState = 1;
          break;
        }
        // The second choice leaves through state 13, which shows an image and then ends runGame's
        // loop.
        setScreen(13, 12, false);
      }
      break;
    case 4:
      /* Two-choice dialog shown when saved data exists. */
      if ((GameScreen.keysPressed & 2) != 0) {
        optionIndex++;
      }
      if ((GameScreen.keysPressed & 1) != 0) {
        optionIndex--;
      }
      // 0x40 closes the dialog, but a 0x10 in the same frame still acts on the current choice.
      if ((GameScreen.keysPressed & 0x40) != 0) {
        screenState = 1;
      }
      if (optionIndex > 1) {
        optionIndex = 1;
      }
      if (optionIndex < 0) {
        optionIndex = 0;
      }
      if ((GameScreen.keysPressed & 0x10) != 0) {
        // optionIndex 1 starts over with reset settings and name entry. 0 continues at level
        // select.
        if (optionIndex == 1) {
          GameData.resetSettings();
          setScreen(6, 6, false);
          break;
        }
        setScreen(7, 7, false);
      }
      break;
    default:
      break;
    }
    // Every step draws. Once a handler has switched away from the menu, the menu image is
    // released.
    gameScreen.flush();
    if (currentScreen != 5)
    /* Free the menu image once the menu is left. */
    {
      menuImage = null;
      System.gc();
    }
  }

  /**
   * Sets the carousel speed for the next menu scroll.
   * @param dir sign of the scroll direction
   */
  public static final void startScroll(int dir) {
    // The speed is in whole pixels: CAROUSEL_SPEED 10 at speedFactor 1.0 gives 10 px per frame, with dir
    // giving the sign.
    carouselSpeed = GameData.fixedToInt(GameData.fixedMul(CAROUSEL_SPEED, speedFactor));
    carouselSpeed *= dir;
  }

  /**
   * Draws a triangle of lines, one line every 2 px, in one of four
   * orientations (pattern 0 to 3).
   */
  public static final void drawFillPattern(Graphics g, int pattern, int size, int cx, int cy, int color) {
    // Each step adds 2 pixels of line length and 1 pixel of offset, so a size of 8 gives 5 lines.
    final int w = size;
    int px = cx, py = cy;
    g.setColor(color);

    switch (pattern) {
    // Pattern 0 draws horizontal lines that widen downward from (cx, cy + 2), an upward-pointing
    // triangle as used by drawUpArrow.
    case 0: {
      int row = cy + 2;
      for (int step = 0; step <= w; step += 2) {
        g.drawLine(px, row, px + step, row);
        px -= 1;
        row += 1;
      }
    }
      break;
    // Pattern 1 draws lines that narrow downward from full width at row cy - size, a downward
    // triangle. For size 8 its tip is at row cy - 4.
    case 1: {
      int col = cx - (w >> 1);
      int row = cy - w;
      for (int step = w; step >= 0; step -= 2) {
        g.drawLine(col, row, col + step, row);
        col += 1;
        row += 1;
      }
    }
      break;
    // Pattern 2 draws vertical lines that grow to the right from a tip at (cx, cy + size / 2), a
    // left-pointing triangle. Here col holds a y coordinate.
    case 2: {
      int col = cy + (w >> 1);
      for (int step = 0; step <= w; step += 2) {
        g.drawLine(px, col, px, col + step);
        px += 1;
        col -= 1;
      }
    }
      break;
    // Pattern 3 draws vertical lines that shrink to the right from the full height at (cx, cy), a
    // right-pointing triangle.
    case 3: {
      for (int step = w; step >= 0; step -= 2) {
        g.drawLine(px, py, px, py + step);
        px += 1;
        py += 1;
      }
    }
      break;
    default:
      break;
    }
  }

  /**
   * Switches to another screen and/or paint mode.
   *
   * @param target  the screen code to show (-1 = unchanged)
   * @param mode    the paint mode to use (-1 = unchanged)
   * @param resume  value handed to GameScreen.started
   */
  public static final void setScreen(int target, int mode, boolean resume) {
    // Mode -1 leaves paintMode unchanged and, in the switches below, leaves the off-screen buffer
    // alone.
    if (mode != -1) {
      paintMode = mode;
    }

    /* Remember the previous screen. */
    if (target != -1) {
      // Level select reads previousScreen to decide whether to offer a way back.
      previousScreen = currentScreen;
      currentScreen = target;
      screenState = 0;
    }

    // Set even when target and mode are both -1, which is how the handlers mark a screen as
    // started.
    GameScreen.started = resume;

    // The base speed goes back to 1.0 on every real switch except to screen 10.
    if (target != 10 && target != -1) {
      baseGameSpeed = GameData.intToFixed(1);
    }

    // Bit 1 of renderFlags is set for these modes and cleared for play (10). Other modes leave it
    // as it is.
    switch (mode) {
    case 0:
    case 2:
    case 3:
    case 5:
    case 6:
    case 7:
    case 8:
    case 9:
    case 11:
    case 13:
      GameScreen.renderFlags |= 1;
      break;
    case 10:
      GameScreen.renderFlags &= ~1;
      GameScreen.backgroundColor = 0;
      break;
    }

    switch (mode) {
    case -1:
      break;
    case 5:
    case 6:
    case 8:
    case 9:
      // Modes 5, 6, 8 and 9 draw into one 132x176 buffer, which is created once and kept while
      // switching among them.
      if (backgroundImage == null) {
        /* Off-screen image for these paint modes */
        backgroundImage = Image.createImage(132, 176);
        offscreenGraphics = backgroundImage.getGraphics();
      }
      break;

    default:
      /* Release the off-screen image */
      backgroundImage = null;
      offscreenGraphics = null;
      System.gc();
    }
  }

  /**
   * Paints the current frame according to the paint mode in {@link #paintMode}.
   *
   * @param g graphics of the display canvas
   */
  public static final void paint(Graphics g) {
    switch (paintMode) {
    /* Loading screen */
    case 0:
    case 13: {
      GameScreen.clipToScreen(g);
      g.setColor(0);
      g.fillRect(0, 0, 132, 176);
      // For example, half loaded (loadProgress 6 of 12) gives a target of 170, and currentY climbs
      // 25 per paint toward it.
      int barTarget = loadProgress * 170 / loadTotal + 85;
      if (currentY < barTarget) {
        currentY += 25;
        if (currentY > barTarget)
          currentY = barTarget;
      }
      // currentY is also passed as the slider's red intensity, so the bar brightens from 85 to 255
      // as loading goes on.
      drawSlider(g, currentY, 68, 103, 48, 30, 4, 0);
      g.drawImage(loadingImage, 66, 88, Graphics.HCENTER | Graphics.VCENTER);
      GameData.font.drawString(g, GameData.texts[0], 17, 85, FontMetrics.ANCHOR_LEFT);
      // Mode 13 is the level load and adds the level title.
      if (paintMode == 13) {
        GameData.font.drawWrappedString(g, titleText, 17, 100, 0, 176, FontMetrics.ANCHOR_LEFT);
      }
      return;
    }
    case 1:
    case 2:
    case 3:
    case 12: {
      GameScreen.clipToScreen(g);
      g.setColor(16777215);
      g.fillRect(0, 0, 132, 176);
      // Modes 2 and 3 show only the centred image.
      if (paintMode != 1 && paintMode != 12) {
        g.drawImage(logoImage, 66, 88, Graphics.HCENTER | Graphics.VCENTER);
        return;
      }
      /* Image with a text below it, centred vertically as a block */
      int top = 88 - (logoImage.getHeight() + GameData.font.getTextHeight(GameData.texts[2]) + 10 >> 1);
      // The image hangs from top.
      g.drawImage(logoImage, 66, top, Graphics.TOP | Graphics.HCENTER);
      // For example, a 60-pixel image with 12-pixel text gives top = 88 - 41 = 47, and the text
      // starts at 117.
      GameData.font.drawWrappedString(g, GameData.texts[2], 66, top + logoImage.getHeight() + 10, 0, 176, FontMetrics.ANCHOR_CENTER);
      return;
    }
    case 4: {
      GameScreen.clipToScreen(g);
      g.setColor(0);
      g.fillRect(0, 0, 132, 176);
      // Sound prompt: the image, a centred question and two labels in the bottom corners.
      g.drawImage(menuImage, 66, 88, Graphics.HCENTER | Graphics.VCENTER);
      GameData.font.drawString(g, GameData.texts[1], 66, 88, FontMetrics.ANCHOR_CENTER);
      GameData.font.drawString(g, GameData.texts[34], 5, 164, FontMetrics.ANCHOR_LEFT);
      GameData.font.drawString(g, GameData.texts[35], 127, 164, FontMetrics.ANCHOR_RIGHT);
      return;
    }
    case 5:
      paintMainMenu(g);
      return;
    case 6:
      drawLetterWheel(g);
      return;
    case 7:
      drawOptionsScreen(g);
      return;
    case 8:
      drawInfoScreen(g);
      return;
    case 9:
      drawStatusScreen(g);
      return;
    case 10: {
      // Play: the queued world drawing goes first, then effects, floating texts, the fade, the
      // HUD, the message bar and the pause box, so each layer covers those before it.
      GameData.drawQueue(g);
      if ((flags2 & 0x2000000) != 0) {
        drawSparks(g);
      }
      if ((flags2 & 0x4000000) != 0) {
        drawStarField(g);
      }
      // A higher speedFactor shortens the float time. speedFactor 1.0 gives 20 ticks and 2.0 gives
      // 10.
      int duration = GameData.fixedToInt(GameData.fixedDiv(burstDuration, speedFactor));
      /* Floating value text */
      if (currentTick - burstStartTick1 < duration && currentTick > duration) {
        // Each frame the text moves by a hundredth of its velocity and the velocity keeps 95%, so
        // the text drifts and slows. The currentTick > duration test keeps texts with start tick 0
        // hidden in the first ticks.
        burstX1 += burstVX1 / 100;
        burstY1 += burstVY1 / 100;
        burstVX1 = burstVX1 * 95 / 100;
        burstVY1 = burstVY1 * 95 / 100;
        // Positions are world coordinates, and subtracting the view origin gives playfield pixels.
        int textX = GameData.fixedToInt(burstX1 - originX);
        int textY = GameData.fixedToInt(burstY1 - originY);
        GameScreen.clipPlayfield(g);
        GameData.font.drawString(g, String.valueOf(burstValue1), textX, textY, FontMetrics.ANCHOR_CENTER);
      }
      /* Floating "+bonus" text */
      if (currentTick - burstStartTick2 < duration && burstValue2 != 0 && currentTick > duration) {
        // The bonus text is drawn only for a non-zero bonus.
        burstX2 += burstVX2 / 100;
        burstY2 += burstVY2 / 100;
        burstVX2 = burstVX2 * 95 / 100;
        burstVY2 = burstVY2 * 95 / 100;
        int textX = GameData.fixedToInt(burstX2 - originX);
        int textY = GameData.fixedToInt(burstY2 - originY);
        GameScreen.clipPlayfield(g);
        GameData.font.drawString(g, "+" + String.valueOf(burstValue2), textX, textY, FontMetrics.ANCHOR_CENTER);
      }
      /* Floating rating text */
      if (currentTick - burstStartTick3 < duration && currentTick > duration) {
        burstX3 += burstVX3 / 100;
        burstY3 += burstVY3 / 100;
        burstVX3 = burstVX3 * 95 / 100;
        burstVY3 = burstVY3 * 95 / 100;
        int textX = GameData.fixedToInt(burstX3 - originX);
        int textY = GameData.fixedToInt(burstY3 - originY);
        GameScreen.clipPlayfield(g);
        // ratingIndex must stay within 0..2, the length of ratingCodes.
        GameData.font.drawString(g, GameData.texts[ratingCodes[ratingIndex]], textX, textY, FontMetrics.ANCHOR_CENTER);
      }
      paintFadeCircle(g);
      paintHudOverlays(g);
      paintMessage(g);
      // The pause box shows while the menu is open or closing.
      if (pauseState == 1 || pauseState == 2) {
        drawMessageBox(g);
      }
    }
      break;
    case 11: {
      /* Message box with one or two texts */
      GameScreen.clipToScreen(g);
      g.setColor(0);
      // Game-over message box. screenState here is the value set by updateGameOver.
      g.fillRoundRect(6, 68, 120, 50, 10, 10);
      g.setColor(16777215);
      g.drawRoundRect(6, 68, 120, 50, 10, 10);
      if (screenState == 1) {
        GameData.font.drawString(g, GameData.texts[38], 66, 73, FontMetrics.ANCHOR_CENTER);
        GameData.font.drawWrappedString(g, GameData.texts[39], 66, 93, 0, 176, FontMetrics.ANCHOR_CENTER);
        return;
      }
      GameData.font.drawString(g, GameData.texts[38], 66, 88, FontMetrics.ANCHOR_CENTER);
      break;
    }
    default:
      break;
    }
  }

  /**
   * Allocates the 25-slot spark pool with every slot inactive and turns the
   * spark effect on.
   */
  public static final void initSparks() {
    // Bit 0x2000000 makes paint call drawSparks during play.
    sparkX = new short[25];
    sparkY = new short[25];
    sparkActive = new boolean[25];
    for (int idx = 0; idx < 25; idx++) {
      sparkActive[idx] = false;
    }
    flags2 |= 0x2000000;
  }

  /**
   * Releases the spark pool arrays.
   */
  public static final void freeSparks() {
    sparkY = null;
    sparkX = null;
    sparkActive = null;
  }

  /**
   * Draws the active sparks as short diagonal lines.  While pauseState is 0 a
   * new spark is spawned and every spark moves down-right; sparks that leave
   * the visible area are retired.
   */
  public static final void drawSparks(Graphics g) {
    // Spawning and movement happen only while pauseState is 0. Otherwise the sparks stay frozen but
    // are still drawn.
    if (pauseState == 0) {
      spawnSpark();
    }
    // Sparks live in the 120x168 playfield, in playfield pixels.
    g.setColor(200, 200, 200);
    for (int idx = 0; idx < 25; idx++) {
      if (sparkActive[idx]) {
        if (pauseState == 0) {
          /* Move 6 px right and 4 px down per frame. */
          sparkX[idx] += 6;
          sparkY[idx] += 4;
        }
        /* Retire sparks that left the visible area. */
        if (sparkX[idx] > 120 || sparkY[idx] > 168) {
          sparkActive[idx] = false;
        } else {
          g.drawLine(sparkX[idx], sparkY[idx], sparkX[idx] + 8, sparkY[idx] + 4);
        }
      }
    }
  }

  /**
   * Starts a new spark at a random point of the top or left edge in the
   * first free slot.  Does nothing when every slot is in use.
   */
  public static final void spawnSpark() {
    /* Find the first free slot. */
    boolean hasFree = false;
    int spareIndex = 0;
    while (!hasFree && spareIndex < 25) {
      if (sparkActive[spareIndex]) {
        spareIndex++;
        continue;
      }
      hasFree = true;
    }
    if (hasFree) {
      // Each branch puts the spark on one edge, so it travels across the view down and to the
      // right.
      switch (Math.abs(rng.nextInt() % 2)) {
      case 0:
        /* Start on the top edge */
        sparkX[spareIndex] = (short) Math.abs(rng.nextInt() % 120);
        sparkY[spareIndex] = 0;
        break;
      case 1:
        /* Start on the left edge */
        sparkX[spareIndex] = 0;
        sparkY[spareIndex] = (short) Math.abs(rng.nextInt() % 168);
        break;
      }
      sparkActive[spareIndex] = true;
    }
  }

  /**
   * Allocates the 100-slot star-field pool with every slot inactive and
   * turns the star-field effect on.
   */
  public static final void initStarField() {
    particleX = new int[100];
    particleY = new int[100];
    particleKind = new byte[100];
    particleActive = new boolean[100];
    for (int idx = 0; idx < 100; idx++) {
      particleActive[idx] = false;
    }
    // The first drawStarField call then seeds 50 stars across the whole window.
    initialized = false;
    flags2 |= 0x4000000;
  }

  /**
   * Releases the star-field pool arrays.
   */
  public static final void freeStarField() {
    particleY = null;
    particleX = null;
    particleKind = null;
    particleActive = null;
  }

  // Draws drifting star particles relative to the current view origin.
  public static final void drawStarField(Graphics g)
  {
    // The star window is the playfield origin times this factor, so the stars move against the
    // world at a different rate.
    int scale = GameData.decimalToFixed(14, 1);
    int left = GameData.fixedToInt(GameData.fixedMul(originX, scale));
    int top = GameData.fixedToInt(GameData.fixedMul(originY, scale));
    // The star window is 120 by 168, the same size as the playfield.
    int right = left + 120;
    int bottom = top + 168;
    int i;
    if (!initialized) {
      for (i = 0; i < 50; i++)
        spawnParticle(left, top, true);
    }
    initialized = true;

    // Two new stars per unpaused frame enter at the top or left edge.
    if (pauseState == 0) {
      spawnParticle(left, top, false);
      spawnParticle(left, top, false);
    }
    g.setColor(200, 200, 200);
    GameScreen.clipPlayfield(g);
    for (i = 0; i < 100; i++) {
      if (particleActive[i]) {
        if (pauseState == 0) {
          // Kind 10 to 109 divides the step, so low kinds move fastest. The 5:3 ratio of x to y
          // gives every star the same down-right slant.
          particleX[i] += 30000 / particleKind[i];
          particleY[i] += 18000 / particleKind[i];
        }
        int px = GameData.fixedToInt(particleX[i]);
        int py = GameData.fixedToInt(particleY[i]);
        // Stars outside the window are freed for reuse. The rest are drawn as single points
        // relative to the window.
        if ((px < left) || (py < top) || (px > right) || (py > bottom)) {
          particleActive[i] = false;
        }
        else
        {
          px -= left;
          py -= top;
          g.drawLine(px, py, px, py);
        }
      }
    }
  }

  // Places a particle in the first free slot; when not spawning anywhere, it enters at the top or left edge.
  public static final void spawnParticle(int baseX, int baseY, boolean anywhere)
  {
    // Takes the first free slot of 100. When all are busy nothing is spawned.
    int found = 0;
    int i = 0;
    while ((found == 0) && (i < 100)) {
      if (!particleActive[i])
        found = 1;
      else
        i++;
    }
    if (found == 1) {
      // With anywhere set the star can appear anywhere in the window. Otherwise it starts on the
      // top or left edge.
      if (anywhere) {
        particleX[i] = GameData.intToFixed(Math.abs(rng.nextInt() % 120) + baseX);
        particleY[i] = GameData.intToFixed(Math.abs(rng.nextInt() % 168) + baseY);
      }
      else
      {
        switch (Math.abs(rng.nextInt() % 2)) {
        case 0:
          particleX[i] = GameData.intToFixed(Math.abs(rng.nextInt() % 120) + baseX);
          particleY[i] = GameData.intToFixed(baseY);
          break;
        case 1:
          particleX[i] = GameData.intToFixed(baseX);
          particleY[i] = GameData.intToFixed(Math.abs(rng.nextInt() % 168) + baseY);
        }
      }

      particleKind[i] = (byte)(Math.abs(rng.nextInt() % 100) + 10);
      particleActive[i] = true;
    }
  }

  /**
   * Draws a vertical bar that bounces between minValue and maxValue, with nine copies on each side
   * 2 pixels apart fading toward black, and moves it by step × speedFactor per call. red is the
   * bar's red intensity, and copy n gets red × (10 - n) / 10. The position is kept in sliderPos0
   * or sliderPos1, so each slider should be drawn once per frame to keep a steady speed.
   */
  public static final void drawSlider(Graphics g, int red, int minValue, int maxValue, int y, int height, int step, int which)
  {
    int minPos = GameData.intToFixed(minValue);
    int maxPos = GameData.intToFixed(maxValue);
    int delta = GameData.fixedMul(GameData.intToFixed(step), speedFactor);

    boolean decreasing;
    int pos;
    switch (which) {
    case 0:
      decreasing = sliderDirection0;
      pos = sliderPos0;
      break;
    default:
      decreasing = sliderDirection1;
      pos = sliderPos1;
    }

    // A stored position outside the range, such as the initial 0 when minValue is above 0, is
    // clamped and turns the direction.
    if (pos < minPos) {
      pos = minPos;
      decreasing = false;
    }
    if (pos > maxPos) {
      pos = maxPos;
      decreasing = true;
    }

    int px1 = GameData.fixedToInt(pos);

    g.setColor(red, 0, 0);

    g.fillRect(px1, y, 2, height);
    int tenths = 1;
    for (int cnt = 1; cnt < 10; cnt++) {
      tenths = 10 - cnt;
      g.setColor(red * tenths / 10, 0, 0);

      g.fillRect(px1 - cnt * 2, y, 2, height);
      g.fillRect(px1 + cnt * 2, y, 2, height);
    }
    int nextPos;
    // This call draws the bar at the old position and stores the new one for the next call.
    if (!decreasing) {
      if ((nextPos = pos + delta) >= maxPos)
        decreasing = true;
    }
    else if ((nextPos = pos - delta) <= minPos) {
      decreasing = false;
    }

    switch (which) {
    case 0:
      sliderDirection0 = decreasing;
      sliderPos0 = nextPos;
      return;
    case 1:
      sliderDirection1 = decreasing;
      sliderPos1 = nextPos;
    }
  }

  /**
   * Two 5x2 red marks at either side of a text, swinging in opposite directions. Every caller
   * shares wobbleAngle1, so two calls in one frame double the swing speed.
   */
  public static final void drawSelectionMarks(Graphics g, int centerX, int halfWidth, int y)
  {
    // The offset swings between -4 and 4 pixels. Each call advances the phase by 10 scaled by
    // speedFactor and keeps it under 360.
    int offset = GameData.fixedToInt(GameData.fixedMul(GameData.sinDeg(wobbleAngle1), GameData.intToFixed(4)));
    wobbleAngle1 += GameData.fixedToInt(GameData.fixedMul(GameData.intToFixed(10), speedFactor));
    wobbleAngle1 %= 360;

    g.setColor(16711680);

    g.fillRect(centerX - halfWidth - 3 + offset, y + 2, 5, 2);

    g.fillRect(centerX + halfWidth - offset, y + 2, 5, 2);
  }

  /**
   * A downward triangle that bobs by up to 4 pixels on its own phase, wobbleAngle2.
   */
  public static final void drawDownArrow(Graphics g, int x, int y, int shade)
  {
    int offset = GameData.fixedToInt(GameData.fixedMul(GameData.sinDeg(wobbleAngle2), GameData.intToFixed(4)));
    wobbleAngle2 += GameData.fixedToInt(GameData.fixedMul(GameData.intToFixed(10), speedFactor));
    wobbleAngle2 %= 360;

    drawFillPattern(g, 1, 8, x, y + offset, shade);
  }

  /**
   * An upward triangle that bobs by up to 4 pixels on its own phase, wobbleAngle3.
   */
  public static final void drawUpArrow(Graphics g, int x, int y, int shade)
  {
    int offset = GameData.fixedToInt(GameData.fixedMul(GameData.sinDeg(wobbleAngle3), GameData.intToFixed(4)));
    wobbleAngle3 += GameData.fixedToInt(GameData.fixedMul(GameData.intToFixed(10), speedFactor));
    wobbleAngle3 %= 360;

    drawFillPattern(g, 0, 8, x, y + offset, shade);
  }

  public static final void drawMessageBox(Graphics g)
  {
    // The box grows from the centre point 60,84 with pauseBoxPercent. At 50 it is 59 by 83 at 31,43;
    // at 100 it is 118 by 166 at 1,1.
    int boxW = 118 * pauseBoxPercent / 100;
    int boxH = 166 * pauseBoxPercent / 100;
    int boxX = 60 - 59 * pauseBoxPercent / 100;
    int boxY = 84 - 83 * pauseBoxPercent / 100;
    GameScreen.clipPlayfield(g);
    g.setColor(0);
    g.fillRoundRect(boxX, boxY, boxW, boxH, 10, 10);
    g.setColor(16777215);
    g.drawRoundRect(boxX, boxY, boxW, boxH, 10, 10);
    // Everything inside is clipped to the box, so while the box grows only the part within it
    // shows.
    g.setClip(boxX + 2, boxY + 2, boxW - 4, boxH - 4);
    GameData.font.drawWrappedString(g, titleText, 60, 3, 0, 176, FontMetrics.ANCHOR_CENTER);

    // The body text window is y 59 to 146. pauseTextBottom feeds the scroll check in
    // handleMenuInput.
    g.clipRect(0, 59, 120, 87);
    pauseTextBottom = GameData.font.drawWrappedString(g, bodyText, 60, pauseTextY, 49, 156, FontMetrics.ANCHOR_CENTER);

    g.setClip(boxX + 2, boxY + 2, boxW - 4, boxH - 4);
    // pauseTextY is the body text's top y; any value other than 59 means the text has scrolled, so the
    // up marker shows.
    if (pauseTextY != 59) drawUpArrow(g, 60, 49, upArrowLit ? 16777215 : 16711680);

    // The down arrow shows while text runs below 146, the bottom of the window.
    if (pauseTextBottom > 146) drawDownArrow(g, 60, 159, downArrowLit ? 16777215 : 16711680);

    // 16777215 is white and 16711680 red. An arrow turns white only while scrolling its way and
    // while nextPauseItem is not -1.
    int shade0 = (scrollVelocity > 0) && (nextPauseItem != -1) ? 16777215 : 16711680;
    drawFillPattern(g, 2, 6, 10, 27, shade0);

    int shade1 = (scrollVelocity < 0) && (nextPauseItem != -1) ? 16777215 : 16711680;
    drawFillPattern(g, 3, 6, 110, 27, shade1);

    // Label strip between the two arrows, with scrollOffset as the label's centre.
    g.clipRect(15, 19, 90, 30);
    String line;
    // Items 0 to 4 match the actions in handleMenuInput. Items 2 and 3 add the current on or off
    // text.
    switch (pauseItem) {
    case 0:
      line = GameData.texts[262];
      GameData.font.drawWrappedString(g, line, scrollOffset, 25, 0, 176, FontMetrics.ANCHOR_CENTER);
      break;
    case 1:
      line = GameData.texts[36];
      GameData.font.drawWrappedString(g, line, scrollOffset, 25, 0, 176, FontMetrics.ANCHOR_CENTER);
      break;
    case 2:
      line = GameData.texts[13];

      if (GameData.soundOn) line = line + "|" + GameData.texts[11] + "|"; else {
        line = line + "|" + GameData.texts[12] + "|";
      }
      GameData.font.drawWrappedString(g, line, scrollOffset, 25, 0, 176, FontMetrics.ANCHOR_CENTER);
      drawSelectionMarks(g, scrollOffset, 18, 40);
      break;
    case 3:
      line = GameData.texts[14];

      if (GameData.effectsOn) line = line + "|" + GameData.texts[11] + "|"; else {
        line = line + "|" + GameData.texts[12] + "|";
      }
      GameData.font.drawWrappedString(g, line, scrollOffset, 25, 0, 176, FontMetrics.ANCHOR_CENTER);
      drawSelectionMarks(g, scrollOffset, 18, 40);
      break;
    case 4:
      line = GameData.texts[37];
      GameData.font.drawString(g, line, scrollOffset, 25, FontMetrics.ANCHOR_CENTER);
    }

    GameScreen.clipPlayfield(g);

  }

  // Name entry: the typed name in the centre, with the alphabet laid out on an ellipse around it.
  public static final void drawLetterWheel(Graphics g)
  {
    // Radii of the letter ellipse around (66, 75): 50 across and 45 down.
    int xScale = GameData.intToFixed(50);
    int yScale = GameData.intToFixed(45);
    char letter = currentLetter;
    int limit = GameData.intToFixed(360);
    int angle = 0;
    int step = GameData.fixedDiv(GameData.intToFixed(360), GameData.intToFixed(26));

    Graphics gr = offscreenGraphics;
    int x;
    int y;
    int sx;
    int sy;
    int px;
    int py;
    int slideX;
    GameScreen.clipToScreen(g);
    g.setColor(0);
    g.fillRect(0, 0, 132, 176);
    // The buffer is repainted only when redraw is set. Otherwise the last image is copied as it
    // is.
    if (redraw) {
      GameScreen.clipToScreen(gr);
      gr.setColor(0);
      gr.fillRect(0, 0, 132, 176);

      fillBackground(gr, 0, 0, 70, 0, 0, 255);

      GameData.font.drawWrappedString(gr, GameData.texts[40], 66, 3, 0, 176, FontMetrics.ANCHOR_CENTER);
      GameData.font.drawWrappedString(gr, GameData.texts[41], 66, 133, 0, 176, FontMetrics.ANCHOR_CENTER);
      // With no letters entered, texts[15] is the only bottom label.
      if (nameBuffer.length() > 0) {
        GameData.font.drawString(gr, GameData.texts[42], 5, 164, FontMetrics.ANCHOR_LEFT);
        GameData.font.drawString(gr, GameData.texts[43], 127, 164, FontMetrics.ANCHOR_RIGHT);
      }
      else
      {
        GameData.font.drawString(gr, GameData.texts[15], 5, 164, FontMetrics.ANCHOR_LEFT);
      }
      gr.setColor(16777215);
      // The box frames the top of the wheel, where the current letter is drawn.
      gr.drawRect(62, 24, 11, 12);

      String text = nameBuffer.toString();
      GameData.font.drawString(gr, text, 66, 75, FontMetrics.ANCHOR_CENTER);

      // The marks sit 8 pixels beyond each end of the name.
      int halfW = (GameData.font.getWidth(text) >> 1) + 8;
      drawSelectionMarks(gr, 66, halfW, 77);

      // Letters start with the current one and go round the wheel. Sine and negative cosine put
      // angle 0 at the top, so currentLetter lands near (66, 25) inside the box, and each later
      // letter sits 360/26 degrees further clockwise.
      angle = letterAngle;
      for (int i = 0; i < 26; i++) {
        x = GameData.sinDeg(y = GameData.fixedToInt(angle));
        y = -GameData.cosDeg(y);
        px = GameData.fixedMul(x, xScale);
        py = GameData.fixedMul(y, yScale);
        sx = GameData.fixedToInt(px);
        sy = GameData.fixedToInt(py);
        String ltr = String.valueOf(letter);

        GameData.font.drawString(gr, ltr, 66 + sx, 75 + sy - 5);
        if (++letter > 'Z') letter = 'A';
        angle += step;
        if (angle > limit)
          angle -= limit;
      }
      // The picked letter slides from the wheel into the end of the name.
      if (charScrollPos != 0) {
        text = nameBuffer.toString();
        sx = 66 + (GameData.font.getWidth(text) >> 1);
        px = 62;
        // charScrollPos is a percentage that carries the letter straight from (62, 24) to the end
        // of the name at y 75. At 50 the letter is halfway there.
        slideX = (sx - px) * charScrollPos / 100 + px;
        sy = 51 * charScrollPos / 100 + 24;
        text = String.valueOf(currentChar);

        GameData.font.drawString(gr, text, slideX, sy);
      }
    }

    // Nothing is copied when clipCentered returns false.
    if (GameScreen.clipCentered(g)) {
      g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    }
  }

  /**
   * Fills the whole 132x176 screen with one colour. Only the last three arguments are read.
   */
  public static final void fillBackground(Graphics g, int unused1, int unused2, int unused3, int r, int gr, int b)
  {
    g.setColor(r, gr, b);
    g.fillRect(0, 0, 132, 176);
  }

  /**
   * Level-select drawing for paint mode 7, straight onto the screen graphics, and nothing is drawn
   * past the black fill when clipCentered returns false. An arrow shows on each side that has
   * another level, white while sliding that way.
   */
  public static final void drawOptionsScreen(Graphics g)
  {
    GameScreen.clipToScreen(g);
    g.setColor(0);
    g.fillRect(0, 0, 132, 176);
    if (!GameScreen.clipCentered(g))
      return;
    fillBackground(g, 0, 0, 70, 0, 0, 255);

    GameData.font.drawString(g, GameData.texts[25], 66, 10, FontMetrics.ANCHOR_CENTER);

    if (menuIndex != 0) {
      int shade = (panelSlideSpeed > 0) && (menuTarget != -1) ? 16777215 : 16711680;
      drawFillPattern(g, 2, 6, 10, 30, shade);
    }
    if (menuIndex != GameData.unlockStage) {
      int shade = (panelSlideSpeed < 0) && (menuTarget != -1) ? 16777215 : 16711680;
      drawFillPattern(g, 3, 6, 116, 30, shade);
    }
    g.setColor(0);
    // A panel 124 wide centred on panelCenterX, which updateLevelSelect slides.
    g.fillRoundRect(panelCenterX - 62, 40, 124, 85, 10, 10);
    g.setColor(16777215);
    g.drawRoundRect(panelCenterX - 62, 40, 124, 85, 10, 10);

    // Titles start at text 150, so texts must reach 150 plus the last unlockStage.
    GameData.font.drawWrappedString(g, GameData.texts[150 + menuIndex], panelCenterX, 45, 0, 176, FontMetrics.ANCHOR_CENTER);

    GameData.font.drawWrappedString(g, GameData.texts[26], 66, 141, 0, 176, FontMetrics.ANCHOR_CENTER);

    // flag is 1 only for level 20 in hard mode.
    int flag = (menuIndex == 20) && (GameData.hardModeOn) ? 1 : 0;

    String line;
    // At the last unlocked level the line uses texts[207]. Otherwise it uses texts[208] with
    // texts[256], [258] or [257], chosen by the level and whether it was achieved.
    if ((menuIndex == GameData.unlockStage) && (flag == 0) && (!GameData.bonusUnlocked)) {
      line = GameData.texts[207] + GameData.texts[257];
    }
    else {
      switch (menuIndex) {
      case 0:
      case 7:
      case 12:
      case 13:
      case 18:
      case 21:
      case 22:
        line = GameData.texts[208] + GameData.texts[256];
        break;
      default:
        // achieved needs an entry for every menuIndex that reaches this branch.
        if (GameData.achieved[menuIndex])
          line = GameData.texts[208] + GameData.texts[258];
        else
          line = GameData.texts[208] + GameData.texts[257];
      }
    }
    GameData.font.drawWrappedString(g, line, panelCenterX, 93, 0, 176, FontMetrics.ANCHOR_CENTER);

    if ((previousScreen == 5) || (previousScreen == 8))
      GameData.font.drawString(g, GameData.texts[15], 5, 164, FontMetrics.ANCHOR_LEFT);
  }

  /**
   * Debrief drawing for paint mode 9. When redraw is set it draws into the off-screen buffer, and
   * the buffer is then copied when clipCentered allows.
   */
  public static final void drawStatusScreen(Graphics g)
  {
    String msg = null;

    GameScreen.clipToScreen(g);
    g.setColor(0);
    g.fillRect(0, 0, 132, 176);
    Graphics gr = offscreenGraphics;
    if (redraw) {
      GameScreen.clipToScreen(gr);
      gr.setColor(0);
      gr.fillRect(0, 0, 132, 176);

      int flag = 0;
      if (isBonusLevel(currentLevel)) {
        // Bonus levels use the moving slider as background, driven by sliderPos0.
        drawSlider(gr, 255, 0, 132, 0, 176, 6, 0);
        flag = 1;
      }
      else
      {
        fillBackground(gr, 0, 0, 70, 0, 0, 255);
      }
      // Only screenState 1 to 3 draws text; other values leave just the background.
      switch (screenState)
      {
      case 1:
      case 2:
      case 3:
        GameData.font.drawWrappedString(gr, GameData.texts[206], 66, 141, 0, 176, FontMetrics.ANCHOR_CENTER);

        // Level 22 shows only texts[205] as its body.
        if (currentLevel == 22) {
          msg = GameData.texts[205];
        }
        else
        {
          GameData.font.drawString(gr, GameData.texts[196], 66, 10, FontMetrics.ANCHOR_CENTER);

          String stars;
          // The header depends on level 20, bonus levels or other levels, and notes are added for
          // the extra-note and hard-mode cases.
          if (currentLevel == 20) {
            stars = GameData.texts[199];
          }
          else if (flag != 0)
            stars = GameData.texts[198];
          else {
            stars = GameData.texts[197];
          }

          if (hasExtraNote) stars = stars + GameData.texts[201];

          if ((!GameData.cheatOn) && (GameData.hardModeOn)) stars = stars + GameData.texts[200];

          msg = stars + GameData.texts[207] + GameData.texts[258] + "|" + GameData.texts[208];
          switch (currentLevel) {
          case 0:
          case 7:
          case 12:
          case 13:
          case 18:
          case 21:
          case 22:
            msg = msg + GameData.texts[256];
            break;
          default:
            if (GameData.achieved[currentLevel])
              msg = msg + GameData.texts[258];
            else {
              msg = msg + GameData.texts[257];
            }
          }

          // These levels add two percentages. For example, 7 of 10 enemies gives 70 and 30 hits
          // from 40 shots gives 75. A zero denominator shows 100.
          switch (currentLevel) {
          case 1:
          case 3:
          case 5:
          case 12:
          case 17:
          case 18:
          case 20:
          case 21:
            int limit;
            if (enemyTotal != 0) limit = defeatedEnemies * 100 / enemyTotal; else {
              limit = 100;
            }
            stars = GameData.texts[202];
            if (currentLevel == 21) stars = GameData.texts[203];
            msg = msg + "||" + String.valueOf(limit) + stars;

            if (shotsFired != 0) limit = hitShots * 100 / shotsFired; else {
              limit = 100;
            }
            msg = msg + "|" + String.valueOf(limit) + GameData.texts[204];
          }

        }

        // The text window is y 50 to 121, and textBottom goes back to updateLevelComplete's scroll
        // check.
        gr.clipRect(0, 50, 132, 71);
        textBottom = GameData.font.drawWrappedString(gr, msg, 66, textY, 40, 131, FontMetrics.ANCHOR_CENTER);

        GameScreen.clipToScreen(gr);

        if (textY != 50) {
          drawUpArrow(gr, 66, 37, upArrowLit ? 16777215 : 16711680);
        }
        if (textBottom > 121)
          drawDownArrow(gr, 66, 134, downArrowLit ? 16777215 : 16711680);
        break;
      }
    }
    if (GameScreen.clipCentered(g))
      g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
  }

  /**
   * Briefing drawing for paint mode 8, on the same off-screen scheme as drawStatusScreen. The
   * title is level 0's, a bonus number currentLevel - 20, or the level number.
   */
  public static final void drawInfoScreen(Graphics g)
  {
    GameScreen.clipToScreen(g);
    g.setColor(0);
    g.fillRect(0, 0, 132, 176);
    Graphics gr = offscreenGraphics;
    if (redraw) {
      GameScreen.clipToScreen(gr);
      gr.setColor(0);
      gr.fillRect(0, 0, 132, 176);

      int flag = 0;
      if (isBonusLevel(currentLevel)) {
        drawSlider(gr, 255, 0, 132, 0, 176, 6, 0);
        flag = 1;
      }
      else
      {
        fillBackground(gr, 0, 0, 70, 0, 0, 255);
      }
      // Only screenState 1, 2 and 4 draw anything over the background.
      switch (screenState)
      {
      case 1:
      case 2:
      case 4:
        String title;
        if (currentLevel == 0) {
          title = GameData.texts[27];
        }
        else if (flag != 0)
          title = GameData.texts[29] + (currentLevel - 20);
        else {
          title = GameData.texts[28] + currentLevel;
        }

        GameData.font.drawWrappedString(gr, title, 66, 10, 0, 176, FontMetrics.ANCHOR_CENTER);
        GameData.font.drawWrappedString(gr, GameData.texts[23], 66, 141, 0, 176, FontMetrics.ANCHOR_CENTER);

        // The back label shows only for a level chosen in level select.
        if (fromLevelSelect) {
          GameData.font.drawString(gr, GameData.texts[15], 5, 164, FontMetrics.ANCHOR_LEFT);
        }
        gr.clipRect(0, 50, 132, 71);
        // The text window is y 50 to 121, and briefingTextBottom goes back to updateBriefing.
        briefingTextBottom = GameData.font.drawWrappedString(gr, message, 66, scrollTextY, 40, 131, FontMetrics.ANCHOR_CENTER);
        GameScreen.clipToScreen(gr);
        if (scrollTextY != 50) {
          drawUpArrow(gr, 66, 37, upArrowLit ? 16777215 : 16711680);
        }
        if (briefingTextBottom > 121)
          drawDownArrow(gr, 66, 134, downArrowLit ? 16777215 : 16711680);
        break;
      }
    }
    if (GameScreen.clipCentered(g))
      g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
  }

    public static final void paintMainMenu(Graphics g)
    {
        // k is the bottom row that holds the item title and carousel arrows, one font height plus
        // a pixel above the screen's bottom edge.
        int k = 176 - GameData.fontHeight - 1;
        // i is cleared when a dialog is shown, which hides the carousel arrows.
        int i = 1;
        Graphics gr = offscreenGraphics;
        if(redraw)
        {
            GameScreen.clipToScreen(gr);
            gr.setColor(0);
            gr.fillRect(0, 0, 132, 176);
            // The image is centred on the 132x176 screen.
            gr.drawImage(menuImage, 66, 88, Graphics.HCENTER | Graphics.VCENTER);
            switch(menuPage)
            {
            default:
                break;

            case 0:
                // Step 4 is the continue dialog. Its marks sit by the chosen line, at 98 or 110.
                if(screenState == 4)
                {
                    GameData.font.drawString(gr, GameData.texts[20], 66, 79, FontMetrics.ANCHOR_CENTER);
                    String s = "";
                    int markerY = optionIndex != 0 ? 110 : 98;
                    drawSelectionMarks(gr, 66, 60, markerY);
                    s = (new StringBuffer()).append(GameData.texts[21]).append("|").append(GameData.texts[22]).append("|").toString();
                    GameData.font.drawWrappedString(gr, s, 66, 96, 0, 176, FontMetrics.ANCHOR_CENTER);
                    i = 0;
                } else
                {
                    GameData.font.drawWrappedString(gr, GameData.texts[23], 66, 71, 0, 176, FontMetrics.ANCHOR_CENTER);
                    GameData.font.drawWrappedString(gr, GameData.texts[24], 66, 96, 0, 176, FontMetrics.ANCHOR_CENTER);
                }
                break;

            // Options page: the y positions stack down from 14 by font height plus gaps, so the
            // layout follows the font size. The marks follow optionIndex.
            case 3:
                String s1 = "";
                if(GameData.soundOn)
                    s1 = GameData.texts[11];
                else
                    s1 = GameData.texts[12];
                GameData.font.drawString(gr, GameData.texts[13], 66, 14, FontMetrics.ANCHOR_CENTER);
                int soundValueY = 14 + (GameData.fontHeight + 2);
                if(optionIndex == 0)
                    drawSelectionMarks(gr, 66, 20, soundValueY + 2);
                GameData.font.drawString(gr, s1, 66, soundValueY, FontMetrics.ANCHOR_CENTER);
                int secondHeadingY = soundValueY + (GameData.fontHeight + 8);
                int secondValueY = secondHeadingY + (GameData.fontHeight + 2);
                if(optionIndex == 1)
                    drawSelectionMarks(gr, 66, 20, secondValueY + 2);
                int footerY = secondValueY + (GameData.fontHeight + 12);
                s1 = GameData.texts[17];
                GameData.font.drawWrappedString(gr, s1, 66, footerY, 0, 176, FontMetrics.ANCHOR_CENTER);
                break;

            case 1:
            case 4:
                // Pages 1 and 4 show a long text clipped to y 20 to 106. menuTextBottom goes back
                // to updateMainMenu's scroll check.
                String pageText = menuPage != 1 ? GameData.texts[10] : GameData.texts[9];
                gr.setClip(0, 20, 132, 86);
                menuTextBottom = GameData.font.drawWrappedString(gr, pageText, 66, textY2, 10, 116, FontMetrics.ANCHOR_CENTER);
                GameScreen.clipToScreen(gr);
                if(textY2 != 20)
                    drawUpArrow(gr, 66, 7, upArrowLit ? 0xffffff : 0xff0000);
                if(menuTextBottom > 106)
                    drawDownArrow(gr, 66, 119, downArrowLit ? 0xffffff : 0xff0000);
                break;

            case 5:
                String s4 = "";
                int markerY;
                // Step 3 is the quit dialog.
                if(screenState == 3)
                {
                    markerY = optionIndex != 0 ? 109 : 98;
                    drawSelectionMarks(gr, 66, 18, markerY);
                    s4 = GameData.texts[18];
                    GameData.font.drawWrappedString(gr, s4, 66, 66, 0, 176, FontMetrics.ANCHOR_CENTER);
                    s4 = (new StringBuffer()).append(GameData.texts[35]).append("|").append(GameData.texts[34]).toString();
                    GameData.font.drawWrappedString(gr, s4, 66, 96, 0, 176, FontMetrics.ANCHOR_CENTER);
                    i = 0;
                } else
                {
                    s4 = GameData.texts[19];
                    GameData.font.drawWrappedString(gr, s4, 66, 106, 0, 176, FontMetrics.ANCHOR_CENTER);
                }
                break;

            case 2:
                // Ten high-score rows. While itemTimer counts down it pushes names left and scores
                // right, so both slide into place.
                int rowY = 10;
                int l = 0;
                do
                {
                    if(l >= 10)
                        break;
                    GameData.font.drawString(gr, GameData.highScoreNames[l], 20 - itemTimer, rowY, FontMetrics.ANCHOR_LEFT);
                    GameData.font.drawString(gr, String.valueOf(GameData.highScores[l]), 112 + itemTimer, rowY, FontMetrics.ANCHOR_RIGHT);
                    rowY += GameData.fontHeight + 2;
                    l++;
                } while(true);
                break;
            }
        }
        // The buffer is copied every frame whatever redraw is, and the title and arrows are drawn
        // straight over it.
        g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        if(menuPage == 0 && screenState == 4)
        {
            GameScreen.clipToScreen(g);
            GameData.font.drawString(g, GameData.texts[15], 5, 164, FontMetrics.ANCHOR_LEFT);
        } else
        {
            // The title is clipped to x 15 to 122, so it vanishes between the arrows as it slides.
            g.setClip(15, 0, 107, 176);
            GameData.font.drawString(g, GameData.texts[menuTitleIds[menuPage]], iconX, k, FontMetrics.ANCHOR_CENTER);
        }
        GameScreen.clipToScreen(g);
        if(i == 1)
        {
            GameScreen.clipToScreen(g);
            // Each arrow turns white only while carouselSpeed points its way and nextMenuPage is not
            // -1.
            int leftShade = carouselSpeed <= 0 || nextMenuPage == -1 ? 0xff0000 : 0xffffff;
            drawFillPattern(g, 2, 6, 8, k + 2, leftShade);
            int rightShade = carouselSpeed >= 0 || nextMenuPage == -1 ? 0xff0000 : 0xffffff;
            drawFillPattern(g, 3, 6, 124, k + 2, rightShade);
        }
    }

    public static final void pollKeysAndSounds()
    {
        // Updates the key edges read as keysPressed before any handler runs this frame.
        GameScreen.updateKeyEdges();
        GameData.updateSounds();
    }

    /**
     * Play step for state 10. It handles the cheat shortcut and the pause key, then runs the step
     * for the current pauseState. States 3 to 5 are the freeze a pausing message sets: 3 records
     * the start, 4 keeps pauseElapsedMs current, and 5 adds it to pausedTotalMs and resumes.
     */
    public static final void update()
    {
        // With cheatUnlocked, 0x40 jumps straight to the level-complete screen.
        if(cheatUnlocked && (GameScreen.keysPressed & 0x40) != 0)
        {
            setScreen(9, 9, false);
            return;
        }
        if(autoPauseDelay > 0)
        {
            // autoPauseDelay counts frames down; reaching 0 sets autoPause, which calls togglePauseMenu this
            // frame as if key 0x20 were pressed.
            autoPauseDelay--;
            if(autoPauseDelay == 0)
                autoPause = true;
        }
        // Both routes go through togglePauseMenu, which treats autoPause differently.
        if((GameScreen.keysPressed & 0x20) != 0 || autoPause)
            togglePauseMenu();
        switch(pauseState)
        {
        case 0:
            updatePlay();
            break;

        case 1:
            updatePauseMenuOpen();
            break;

        case 2:
            updatePauseMenuClosing();
            break;

        case 3:
            pauseState = 4;
            pauseStartMs = System.currentTimeMillis();
            break;

        case 4:
            // pauseStartMs holds when the pause began, so pauseElapsedMs is the length of the pause still
            // running; paintTimer subtracts it.
            pauseElapsedMs = System.currentTimeMillis() - pauseStartMs;
            break;

        case 5:
            pauseState = 0;
            // The finished pause moves into pausedTotalMs and pauseElapsedMs drops to 0, so
            // paintTimer does not count that span twice.
            pausedTotalMs += System.currentTimeMillis() - pauseStartMs;
            pauseElapsedMs = 0L;
            break;
        }
    }

    /**
     * At speedFactor 1 the box grows 20% per frame and is full after 5 frames. The level timer
     * stays frozen because pauseElapsedMs keeps pace with the clock.
     */
    public static final void updatePauseMenuOpen()
    {
        // pauseBoxPercent grows each frame in step with speedFactor and is clamped to 100.
        pauseBoxPercent += GameData.fixedToInt(GameData.fixedMul(BOX_GROW_RATE, speedFactor));
        if(pauseBoxPercent > 100)
            pauseBoxPercent = 100;
        pauseElapsedMs = System.currentTimeMillis() - pauseStartMs;
        // screenState 0 takes input and 1 runs the item slide.
        switch(screenState)
        {
        case 0:
            handleMenuInput();
            break;

        case 1:
            updateMenuSlide();
            break;
        }
    }

    /**
     * The same two-phase slide as the main-menu carousel, centred on 60 in a 120-wide strip. The
     * old label leaves past 0 or 120, and the new one enters from the other side and stops at 60.
     */
    public static final void updateMenuSlide()
    {
        if(nextPauseItem != -1)
        {
            scrollOffset += scrollVelocity;
            if(scrollOffset > 120 || scrollOffset < 0)
            {
                pauseItem = nextPauseItem;
                nextPauseItem = -1;
                if(scrollVelocity > 0)
                    scrollOffset = 0;
                else
                    scrollOffset = 120;
            }
        } else
        if(scrollOffset < 60)
        {
            scrollOffset += scrollVelocity;
            if(scrollOffset >= 60)
            {
                scrollOffset = 60;
                screenState = 0;
                scrollVelocity = 0;
            }
        } else
        {
            scrollOffset += scrollVelocity;
            if(scrollOffset < 60)
            {
                scrollOffset = 60;
                screenState = 0;
                scrollVelocity = 0;
            }
        }
    }

    public static final void handleMenuInput()
    {
        // Item 3 is stepped over in both directions: left from 4 lands on 2, and right from 2
        // lands on 4.
        if((GameScreen.keyState & 4) != 0)
        {
            nextPauseItem = pauseItem - 1;
            if(nextPauseItem < 0)
                nextPauseItem = 4;
            if(nextPauseItem == 3)
                nextPauseItem--;
            scrollVelocity = GameData.fixedToInt(GameData.fixedMul(PAUSE_SLIDE_SPEED, speedFactor));
            scrollOffset = 60;
            screenState = 1;
        }
        if((GameScreen.keyState & 8) != 0)
        {
            nextPauseItem = pauseItem + 1;
            if(nextPauseItem > 4)
                nextPauseItem = 0;
            if(nextPauseItem == 3)
                nextPauseItem++;
            scrollVelocity = -GameData.fixedToInt(GameData.fixedMul(PAUSE_SLIDE_SPEED, speedFactor));
            scrollOffset = 60;
            screenState = 1;
        }
        upArrowLit = false;
        downArrowLit = false;
        // Text scrolling as on the other text screens, with 146 as the window's bottom.
        if((GameScreen.keyState & 2) != 0)
        {
            if(pauseTextBottom > 146)
            {
                pauseTextY -= GameData.fixedToInt(GameData.fixedMul(NUDGE_RATE, speedFactor));
                downArrowLit = true;
            }
        }
        if((GameScreen.keyState & 1) != 0)
        {
            pauseTextY += GameData.fixedToInt(GameData.fixedMul(NUDGE_RATE, speedFactor));
            upArrowLit = true;
        }
        // pauseTextY is capped at 59. The lower end is only gated by pauseTextBottom.
        if(pauseTextY > 59)
            pauseTextY = 59;
        if((GameScreen.keysPressed & 0x10) != 0)
        {
            switch(pauseItem)
            {
            default:
                break;

            // Item 0 resumes through the closing animation.
            case 0:
                pauseState = 2;
                break;

            case 1:
                pauseState = 0;
                // Item 1 restarts: state 12 runs startStage, which restores levelStartScore.
                setScreen(12, -1, true);
                break;

            case 2:
                if(GameData.soundOn)
                    GameData.soundOn = false;
                else
                    GameData.soundOn = true;
                GameData.saveSettings();
                break;

            case 3:
                if(GameData.effectsOn)
                    GameData.effectsOn = false;
                else
                    GameData.effectsOn = true;
                GameData.saveSettings();
                break;

            case 4:
                // Item 4 abandons the level and returns to the main menu.
                pauseState = 0;
                GameData.clearSession();
                setScreen(5, 5, false);
                break;
            }
        }
    }

    /**
     * One play frame. The spawn target is found first so the HUD uses this frame's value, then the
     * stage script runs, every actor updates, the actor clean-up runs and the level timers are
     * checked.
     */
    public static final void updatePlay()
    {
        findNearestSpawn();
        Stage.updateStage(levelScriptId, null);
        Actor.updateAll();
        Actor.clear();
        checkTimers();
    }

    /**
     * Shrinks the box at the opening rate, and play resumes once it drops below 0.
     */
    public static final void updatePauseMenuClosing()
    {
        pauseElapsedMs = System.currentTimeMillis() - pauseStartMs;
        pauseBoxPercent -= GameData.fixedToInt(GameData.fixedMul(BOX_GROW_RATE, speedFactor));
        if(pauseBoxPercent < 0)
        {
            pauseState = 0;
            pausedTotalMs += System.currentTimeMillis() - pauseStartMs;
            // The same hand-off as state 5 in update: the pause length joins pausedTotalMs and
            // pauseElapsedMs is zeroed.
            pauseElapsedMs = 0L;
        }
    }

    public static final void togglePauseMenu()
    {
        // Select toggles the menu: open starts closing, closed opens it. When autoPause triggers the
        // call, an open menu stays open.
        if(pauseState == 1 && !autoPause)
        {
            pauseState = 2;
        } else
        if(pauseState == 0)
        {
            pauseState = 1;
            // Opening resets the menu to item 0 at rest in the centre, with the box at 0% and the
            // body scrolled to the top.
            pauseItem = 0;
            scrollOffset = 60;
            scrollVelocity = 0;
            pauseBoxPercent = 0;
            // A pauseTextBottom above 146 lets the key-2 branch in handleMenuInput lower pauseTextY.
            pauseTextBottom = 999;
            pauseTextY = 59;
            screenState = 0;
            // The body text is rebuilt on each opening, so it shows current counters.
            buildStatusText();
            // An autoPause start keeps the earlier pauseStartMs timestamp, so the pause clock runs on
            // from that earlier moment.
            if(!autoPause)
                pauseStartMs = System.currentTimeMillis();
        }
        autoPause = false;
    }

    // Returns the value paired with key in the lookup table, or 0 when absent.
    public static final short lookupPair(short key)
    {
        // Only the key slots are compared, stepping by 2, and the short stored after the first
        // match is returned.
        int l = kindMaskPairs.length;
        for(int j = 0; j < l; j += 2)
            if(kindMaskPairs[j] == key)
                return kindMaskPairs[j + 1];
        return 0;
    }

    /**
     * Loads the HUD sheet once, then starts the level with the health bar and lives icon on
     * screen, holding for 30 frames before they slide out. Health starts at 600, full, and the
     * lives count at 3, the starting lives.
     */
    public static final void loadHud()
    {
        if(hudSprite == null)
            hudSprite = GameData.images[GameData.loadImage("hud.png", 0)];

        primaryState       = 2;
        primaryOffsetY     = 5;
        primaryHoldTimer   = 30;
        lastHealth         = 600;
        primaryBarShown   = 600;

        secondaryState     = 0;

        stateIconState     = 2;
        stateIconOffsetY   = 5;
        stateIconHoldTimer = 30;
        stateIconDelay     = 0;
        stateIconLast      = 3;
        stateIconDisplayed = 3;
    }


    public static final void unloadHud()
    {
        hudSprite = null;
    }

    public static final void paintHudOverlays(Graphics g)
    {
        // While the pause menu is open the overlays are drawn but not animated.
        if(pauseState != 1)
        {
            if(stateIconState == 0)
            {
                // A change in lives since the last frame starts the icon sliding in from y -20,
                // still showing the old count.
                if(lives != stateIconLast)
                {
                    stateIconState     = 1;
                    stateIconDisplayed = stateIconLast;
                    stateIconOffsetY   = -20;
                }
            } else
            {
                updateStateIcon();
            }
        }
        if(stateIconState != 0)
            paintStateIcon(g);

        // The score shares x 110 with the state icon number, so it is drawn only while the
        // icon is hidden.
        if(stateIconState == 0)
            GameData.drawNumber(g, 110, 7, score, true);

        if(player != null)
        {
            if(pauseState != 1)
            {
                // A health change starts the bar sliding in from above, with a step that closes
                // the gap in about 12 frames. For example, 600 to 400 gives 16 per frame.
                if(primaryState == 0)
                {
                    if(player.health != lastHealth)
                    {
                        primaryState = 1;
                        primaryBarShown = lastHealth;
                        primaryOffsetY = -20;
                        primaryBarStep = (primaryBarShown - player.health) / 12;
                    }
                } else
                {
                    updatePrimaryBar();
                }
            }
            if(primaryState != 0)
                paintPrimaryBar(g);

        }
        // The secondary bar animates only in bonus rounds, but it stays drawn while not hidden.
        if(pauseState != 1 && bonusRound) 
        {
            if(secondaryState == 0)
            {
                if(secondaryValue != secondaryLastValue)
                {
                    secondaryState = 1;
                    secondaryShown = secondaryLastValue;
                    secondaryOffsetX = -30;
                    secondaryBarStep = (secondaryShown - secondaryValue) / 12;
                }
            } else
            {
                updateSecondaryBar();
            }               
        }
        if(secondaryState != 0)
            paintSecondaryBar(g);

        if(cameraLocked && hasTarget)
            paintCompass(g);

        // The remaining-spawn counter uses an icon clipped from hudSprite with the per-level
        // overlay rectangle. It shows only while the health bar is hidden, as both occupy the
        // top-left corner.
        if(canMove && primaryState == 0)
        {
            int clipX = 15 - (overlayWidth >> 1);
            int clipY = 12 - (overlayHeight >> 1);

            GameScreen.clipPlayfield(g);
            g.setClip(clipX, clipY, overlayWidth, overlayHeight);

            g.drawImage(hudSprite, clipX - overlayOffsetX, clipY - overlayOffsetY, Graphics.TOP | Graphics.LEFT);

            GameData.drawNumber(g, 33, 7, spawnCounts[0] - killCounts[0], false);
        }                   

        if(timerShown)
            paintTimer(g);

        // The values are stored last, so the next frame compares against what was shown this
        // frame.
        if(player != null)
            lastHealth = player.health;
        secondaryLastValue = secondaryValue;
        stateIconLast = lives;
    }

    public static final void paintSecondaryBar(Graphics pg)
    {
        // The filled width is a fraction of 49 px, for example secondaryShown 30 of secondaryMax 60 gives 24.
        // secondaryMax must be non-zero or the int division throws.
        int filledWidth = 49 * secondaryShown / secondaryMax;

        // The filled part comes from one sprite row and the rest from another, each clipped to its
        // share of the 49-pixel width.
        pg.setClip(secondaryOffsetX, 25, filledWidth, 10);
        pg.drawImage(hudSprite, secondaryOffsetX, -7, Graphics.TOP | Graphics.LEFT);

        pg.setClip(secondaryOffsetX + filledWidth, 25, 49 - filledWidth, 10);
        pg.drawImage(hudSprite, secondaryOffsetX, -17, Graphics.TOP | Graphics.LEFT);        
    }

    public static final void paintPrimaryBar(Graphics pg)
    {
        // Health out of 600 mapped onto 49 pixels, so 300 gives 24.
        int i = 49 * primaryBarShown / 600;

        pg.setClip(5, primaryOffsetY, i, 16);
        pg.drawImage(hudSprite, 5, primaryOffsetY - 52, Graphics.TOP | Graphics.LEFT);

        pg.setClip(5 + i, primaryOffsetY, 49 - i, 16);
        pg.drawImage(hudSprite, 5, primaryOffsetY - 16 - 52, Graphics.TOP | Graphics.LEFT);
    }

    public static final void paintStateIcon(Graphics pg)
    {
        // A 9x14 icon with the lives count beside it, both moving with stateIconOffsetY.
        GameScreen.clipPlayfield(pg);
        pg.setClip(97, stateIconOffsetY, 9, 14);
        pg.drawImage(hudSprite, 48, stateIconOffsetY - 32, Graphics.TOP | Graphics.LEFT);
        GameData.drawNumber(pg, 110, stateIconOffsetY + 2, stateIconDisplayed, false);
    }

    public static final void paintCompass(Graphics pg)
    {
        // Angle to the target picks one of 8 direction frames (4 per sprite row).
        int i = GameData.atan2Deg(targetX - player.x, targetY - player.y) * 10;
        // Adding 22.5 degrees (225 in tenths) before dividing by 45 (450) centres each of the
        // eight sectors on its direction. For example, 100 degrees gives 1225 / 450 = 2, and 338
        // or more rounds to 8, which wraps to 0.
        int j = i + 225;
        int direction = j / 450;
        if(direction == 8)
            direction = 0;
        int row = direction / 4;
        int col = direction % 4;

        int compassY;
        // Moved up while the message bar is showing.
        if(messageState != 0)
            compassY = 131;
        else
            compassY = 152;
        pg.setClip(100, compassY, 16, 16);
        pg.drawImage(hudSprite, 100 - col * 16, compassY - row * 16, Graphics.TOP | Graphics.LEFT);
    }

    public static final void paintTimer(Graphics pg)
    {
        // Remaining time is the limit minus play time, where play time excludes the current pause
        // (pauseElapsedMs) and all finished pauses (pausedTotalMs). Example: limit 120000, 50000 ms
        // since start, 8000 paused earlier, 2000 in the current pause gives 120000 - 40000 =
        // 80000, shown as 1:20. The cast to int needs the result to fit an int.
        int remainingMs = (int)(timeLimit - ((System.currentTimeMillis() - startTime - pauseElapsedMs) - pausedTotalMs));
        if(remainingMs < 0)
            remainingMs = 0;
        int minutes = remainingMs / 60000;
        int seconds = (remainingMs % 60000) / 1000;

        int timerY;
        if(messageState != 0)
            timerY = 135;
        else
            timerY = 156;

        // In the last 10 s the time blinks: it is drawn only when currentTick % 30 is 16 to 29.
        if(remainingMs > 10000 || currentTick % 30 > 15)
        {
            GameData.drawNumber(pg, 70, timerY + 1, minutes, false);
            GameScreen.clipPlayfield(pg);
            GameData.font.drawString(pg, ":", 77, timerY, FontMetrics.ANCHOR_LEFT);
            // Seconds under 10 get a leading zero.
            if(seconds < 10) {
                GameData.drawNumber(pg, 83, timerY + 1, 0, false);
                GameData.drawNumber(pg, 90, timerY + 1, seconds, false);
            } else {       
                GameData.drawNumber(pg, 83, timerY + 1, seconds, false);
            }
        }
    }

    /**
     * Slides in by 6 pixels per frame from -30 to 5, holds for 30 frames while catching up with
     * secondaryValue, then slides out. A value change restarts the hold, or from state 3 restarts
     * the slide in.
     */
    public static final void updateSecondaryBar()
    {
        switch(secondaryState)
        {
        default:
            break;

        case 1:
            secondaryOffsetX += 6;
            if(secondaryOffsetX >= 5)
            {
                secondaryOffsetX = 5;
                secondaryState = 2;
                secondaryHoldTimer = 30;
            }
            break;

        case 2:
            if(secondaryValue != secondaryLastValue)
                secondaryHoldTimer = 30;
            // Falling values move by secondaryBarStep, rising ones by 30. Both clamp at secondaryValue so
            // they never overshoot.
            if(secondaryShown > secondaryValue)
            {
                secondaryShown -= secondaryBarStep;
                if(secondaryShown < secondaryValue)
                    secondaryShown = secondaryValue;
            }
            if(secondaryShown < secondaryValue)
            {
                secondaryShown += 30;
                if(secondaryShown > secondaryValue)
                    secondaryShown = secondaryValue;
            }
            secondaryHoldTimer--;
            if(secondaryHoldTimer == 0)
                secondaryState = 3;
            break;

        case 3:
            if(secondaryValue != secondaryLastValue)
            {
                secondaryState = 1;
                secondaryHoldTimer = 30;
            }
            secondaryOffsetX -= 6;
            if(secondaryOffsetX < -30)
                secondaryState = 0;
            break;
        }
    }

    /**
     * The same machine vertically, at 3 pixels per frame from -20 to 5, tracking player.health.
     * player must be set.
     */
    public static final void updatePrimaryBar()
    {
        switch(primaryState)
        {
        default:
            break;

        case 1:
            primaryOffsetY += 3;
            if(primaryOffsetY >= 5)
            {
                primaryOffsetY = 5;
                primaryState = 2;
                primaryHoldTimer = 30;
            }
            break;

        case 2:
            if(player.health != lastHealth)
                primaryHoldTimer = 30;
            if(primaryBarShown > player.health)
            {
                primaryBarShown -= primaryBarStep;
                if(primaryBarShown < player.health)
                    primaryBarShown = player.health;
            }
            if(primaryBarShown < player.health)
            {
                primaryBarShown += 30;
                if(primaryBarShown > player.health)
                    primaryBarShown = player.health;
            }
            primaryHoldTimer--;
            if(primaryHoldTimer == 0)
                primaryState = 3;
            break;

        case 3:
            if(player.health != lastHealth)
            {
                primaryState = 1;
                primaryHoldTimer = 30;
            }
            primaryOffsetY -= 3;
            if(primaryOffsetY < -20)
                primaryState = 0;
            break;
        }
    }

    /**
     * The same vertical machine for the lives icon. On arrival it waits 15 frames before
     * stateIconDisplayed switches to the new lives, so the change is visible.
     */
    public static final void updateStateIcon()
    {
        switch(stateIconState)
        {
        default:
            break;

        case 1:
            stateIconOffsetY += 3;
            if(stateIconOffsetY >= 5)
            {
                stateIconOffsetY = 5;
                stateIconState = 2;
                stateIconHoldTimer = 30;
                stateIconDelay = 15;
            }
            break;

        case 2:
            if(lives != stateIconLast)
                stateIconHoldTimer = 30;
            if(stateIconDelay > 0)
                stateIconDelay--;
            if(stateIconDelay == 0)
                stateIconDisplayed = lives;
            stateIconHoldTimer--;
            if(stateIconHoldTimer == 0)
                stateIconState = 3;
            break;

        case 3:
            if(lives != stateIconLast)
            {
                stateIconState = 1;
                stateIconHoldTimer = 30;
                stateIconDelay = 15;
            }
            stateIconOffsetY -= 3;
            if(stateIconOffsetY < -20)
                stateIconState = 0;
            break;
        }
    }

    /**
     * Resets the bar to idle with nothing queued or staged. -1 means no queued message and no skip
     * request.
     */
    public static final void clearMessage()
    {
        messageState = 0;
        queuedMessageId  = -1;
        messageText    = null;
        messagePrefix    = null;
        queuedPrefix    = null;
        queuedDelay    = 0;
        showDelay  = 0;
        pendingDelay  = 0;
        queuedPause     = false;
        pendingPause    = false;
        skipMessageId  = -1;
    }

    /**
     * Stages text to be shown in front of the next message's text.
     */
    public static final void setMessageText(String s)
    {
        messageText = s;
    }

    /**
     * Stages the number of frames the next message waits before sliding in.
     */
    public static final void setMessageValue(int delay)
    {
        // The value is divided by speedFactor in fixed point before it is stored.
        pendingDelay = GameData.fixedToInt(GameData.fixedDiv(GameData.intToFixed(delay), speedFactor));
    }

    /**
     * Makes the next message freeze play while it shows: updateMessageBar sets pauseState 3 when
     * it appears and 5 when it is gone.
     */
    public static final void markPending()
    {
        pendingPause = true;
    }

    /**
     * Shows texts[textId] in the bar. A lower priority number means a more urgent message.
     */
    public static final void showMessage(int textId, int priority)
    {
        if(messageState != 0)
        {
            // While a message is active, a new one is queued only if its j is lower than the
            // current messagePriority. Pending text, value and flag are consumed either way so they
            // never carry into the next message.
            if(priority < messagePriority)
            {
                queuedMessageId    = textId;
                queuedPriority  = priority;
                queuedPrefix   = messageText;
                queuedDelay = pendingDelay;
                queuedPause = pendingPause;
                // Step 5 makes the current message slide out at once, and the queued one follows.
                // A later, more urgent call overwrites the queue.
                messageState  = 5;
            }
            messageText = null;
            pendingDelay = 0;
            pendingPause = false;
            return;
        } else
        {
            messageId         = textId;
            messagePriority        = priority;
            messagePrefix     = messageText;
            showDelay    = pendingDelay;
            messagePauses  = pendingPause;
            messageText       = null;
            pendingDelay      = 0;
            pendingPause       = false;
            barValue         = 0;
            messageState      = 1;
            // Text starts at x 28, to the right of the icon.
            messageTextX = GameData.intToFixed(28);
            return;
        }
    }

    public static final void paintMessage(Graphics g)
    {
        // The bar is animated only while the pause menu is not open.
        if(pauseState != 1)
            updateMessageBar();
        if(messageState != 0 && messageState != 1)
        {
            paintMessageBar(g);
            return;
        } else
        {
            return;
        }
    }

    public static final void paintMessageBar(Graphics g)
    {
        // The bar rises barValue pixels from the playfield bottom at 168, with two red lines along
        // its top edge.
        int barHeight = GameData.fixedToInt(barValue);
        int barTop = 168 - barHeight;
        int lineY = barTop + 5;
        GameScreen.clipPlayfield(g);
        g.setColor(0);
        g.fillRect(0, barTop, 120, barHeight);
        g.setColor(255, 0, 0);
        g.drawLine(0, barTop, 120, (168 - barHeight));
        g.drawLine(0, barTop + 2, 120, (168 - barHeight) + 2);
        int boxSize = 23;
        int iconSize = 24;
        int iconTop = barTop - 5;

        // Bonus levels draw a small slider box as the icon instead of the sprite.
        if((flags2 & 0x200000) != 0)
        {
            g.setColor(0);
            g.fillRect(2, iconTop, boxSize, boxSize);
            g.setColor(255, 0, 0);
            g.drawRect(2, iconTop, boxSize, boxSize);
            g.clipRect(3, iconTop + 1, boxSize - 1, boxSize - 1);
            drawSlider(g, 255, 3, boxSize - 1, iconTop + 1, 22, 2, 0);
            GameScreen.clipPlayfield(g);
        } else
        {
            g.setClip(1, iconTop, iconSize, iconSize);
            g.drawImage(hudSprite, 1, iconTop - 84, Graphics.TOP | Graphics.LEFT);
            GameScreen.clipPlayfield(g);
        }
        g.clipRect(28, lineY, 132, 168);

        String s;
        if(messagePrefix == null)
            s = GameData.texts[messageId];
        else
            s = (new StringBuffer()).append(messagePrefix).append(GameData.texts[messageId]).toString();
        // messageTextEnd is where the text ends. updateMessageBar scrolls long text until that end
        // is under 120.
        messageTextEnd = GameData.font.drawString(g, s, GameData.fixedToInt(messageTextX), lineY, FontMetrics.ANCHOR_LEFT);
        // Holding key 0x400 records the shown message id in skipMessageId.
        if((GameScreen.keyState & 0x400) != 0)
            skipMessageId = messageId;
    }

    // Message bar: wait, slide in, hold, slide out, then show any queued message.
    public static final void updateMessageBar() {
        switch (GameLogic.messageState) {
            case 0:
                break;
            case 1: {
                // Step 1 waits showDelay frames, then freezes play if the message asks for it and
                // starts sliding in.
                if (GameLogic.showDelay > 0) {
                    --GameLogic.showDelay;
                }
                else {
                    if (GameLogic.messagePauses) {
                        GameLogic.pauseState = 3;
                    }
                    GameLogic.messageState = 2;
                }
                break;
            }
            case 2: {
                // The bar is full at 20 units. If speedFactor is one unit it grows by 2 per frame,
                // so it takes 10 frames to fill. It empties at progressDecay, built from 4, so it
                // slides out twice as fast.
                GameLogic.barValue += GameData.fixedMul(GameLogic.progressRate, GameLogic.speedFactor);
                final int fullBar = GameData.intToFixed(20);
                if (GameLogic.barValue >= fullBar) {
                    GameLogic.barValue = fullBar;
                    GameLogic.messageState = 3;
                    // The hold lasts phaseDuration divided by speedFactor, so doubling speedFactor
                    // halves it. speedFactor is a divisor here and must not be zero.
                    GameLogic.phaseTimer = GameData.fixedToInt(GameData.fixedDiv(GameLogic.phaseDuration, GameLogic.speedFactor));
                    break;
                }
                break;
            }
            case 3: {
                if (GameLogic.phaseTimer > 0) {
                    --GameLogic.phaseTimer;
                }
                else if (GameLogic.messageTextEnd < 120) {
                    GameLogic.messageState = 4;
                    GameLogic.phaseTimer = GameData.fixedToInt(GameData.fixedDiv(GameLogic.phaseDuration, GameLogic.speedFactor));
                }
                else {
                    // Text wider than the bar scrolls left by 2 × speedFactor per frame until its
                    // end is inside, then step 4 holds again.
                    GameLogic.messageTextX -= GameData.fixedMul(GameLogic.messageScrollRate, GameLogic.speedFactor);
                }
                // A skipMessageId other than -1 cuts the hold short. It is tested after the timer step,
                // so it wins over a move to state 4 in the same frame.
                if (GameLogic.skipMessageId != -1) {
                    GameLogic.messageState = 5;
                    break;
                }
                break;
            }
            case 4: {
                // Step 4 holds the fully scrolled text for phaseDuration / speedFactor frames
                // before sliding out.
                if (GameLogic.phaseTimer > 0) {
                    --GameLogic.phaseTimer;
                }
                else {
                    GameLogic.messageState = 5;
                }
                if (GameLogic.skipMessageId != -1) {
                    GameLogic.messageState = 5;
                    break;
                }
                break;
            }
            case 5: {
                GameLogic.barValue -= GameData.fixedMul(GameLogic.progressDecay, GameLogic.speedFactor);
                if (GameLogic.barValue <= 0) {
                    GameLogic.messageState = 0;
                    GameLogic.skipMessageId = -1;
                    // Ends the freeze that a pausing message started.
                    if (GameLogic.messagePauses) {
                        GameLogic.pauseState = 5;
                    }
                    // A queuedMessageId of -1 means nothing is queued. Text and value are set before
                    // showMessage, and the kind is cleared afterwards so a queued message is shown
                    // once.
                    if (GameLogic.queuedMessageId != -1) {
                        setMessageText(GameLogic.queuedPrefix);
                        setMessageValue(GameLogic.queuedDelay);
                        if (GameLogic.queuedPause) {
                            markPending();
                        }
                        showMessage(GameLogic.queuedMessageId, GameLogic.queuedPriority);
                        GameLogic.queuedMessageId = -1;
                        break;
                    }
                    break;
                }
                break;
            }
        }
    }

    public static final void updatePlayer(final Actor player) {
        GameLogic.player = player;
        // The start position is set on the spawn tick (so no state of the last level or life acts
        // in the first step) and again on the tick right after it.
        if (GameLogic.currentTick <= player.spawnTick + 1) {
            initPosition(player);
        }
        // companionVisible and playerVisible start true on every call and are only ever cleared
        // below. playerVisible drives the player's 0x20 bit and companionVisible the companion's.
        GameLogic.companionVisible = true;
        GameLogic.playerVisible = true;
        // Bit 0x10000 skips the whole update, leaving only the visibility overrides below.
        if ((GameLogic.flags2 & 0x10000) == 0x0) {
            // Clears 0x400 and 0x800, which the movement handlers set again while the car moves
            // vertically.
            GameLogic.flags2 &= 0xFFFFF3FF;
            // Actor flag 0x100 puts the car back in mode 0, which updateCarMotion turns into 1.
            if ((player.flags & 0x100) != 0x0) {
                player.mode = 0;
            }
            if (GameLogic.invincibleTimer > 0) {
                --GameLogic.invincibleTimer;
                // blink while invincible
                if (GameLogic.currentTick % 10 > 5) {
                    GameLogic.companionVisible = false;
                    GameLogic.playerVisible = false;
                }
                // hitMode is 2 while invincible and 6 normally, and 0 when flags2 has 0x8100 or
                // 0x40000.
                player.hitMode = 2;
                GameLogic.flags2 |= 0x8000000;
            }
            else {
                player.hitMode = 6;
                GameLogic.flags2 &= 0xF7FFFFFF;
            }
            if ((GameLogic.flags2 & 0x8100) != 0x0) {
                player.hitMode = 0;
            }
            // The mask 0x1C0207A holds exactly the pickup bits handlePendingFlags tests, so the
            // call is skipped when none is pending.
            if ((GameLogic.flags2 & 0x1C0207A) != 0x0) {
                handlePendingFlags(player);
            }
            // While boostCounter lasts, boost climbs by boostGain * speedFactor per frame, capped
            // at 100. After that it drains, and going below zero clears flags2 bit 0x4.
            if (GameLogic.boostCounter > 0) {
                GameLogic.boostLevel += GameData.fixedToInt(GameData.fixedMul(GameLogic.boostGain, GameLogic.speedFactor));
                if (GameLogic.boostLevel > 100) {
                    GameLogic.boostLevel = 100;
                }
                --GameLogic.boostCounter;
            }
            else {
                GameLogic.boostLevel -= GameData.fixedToInt(GameData.fixedMul(GameLogic.boostDrain, GameLogic.speedFactor));
                if (GameLogic.boostLevel < 0) {
                    GameLogic.flags2 &= 0xFFFFFFFB;
                }
            }
            switch (GameLogic.playerState) {
                case 0: {
                    updateCarMotion(player);
                    break;
                }
                case 1: {
                    updateDelay(player);
                    break;
                }
                case 2: {
                    updateFinish();
                    break;
                }
            }
        }
        if ((GameLogic.flags2 & 0x40000) != 0x0) {
            player.hitMode = 0;
        }
        if (GameLogic.done) {
            GameLogic.companionVisible = false;
            GameLogic.playerVisible = false;
        }
        // The 0x20 bit is set on the player when playerVisible is false, and on the companion when
        // companionVisible is false. The companion may be absent.
        if (GameLogic.playerVisible) {
            player.flags &= 0xFFFFFFDF;
        }
        else {
            player.flags |= 0x20;
        }
        // Actor id 2 is the companion.
        final Actor companion = Actor.find((short)2);
        if (GameLogic.companionVisible) {
            if (companion != null) {
                companion.flags &= 0xFFFFFFDF;
            }
        }
        else if (companion != null) {
            companion.flags |= 0x20;
        }
    }

    public static final void updateCarMotion(final Actor actor) {
        if (actor.mode == 0) {
            // Mode 0 (new car, or after explodeCar, which Actor calls when the car's health runs
            // out) becomes 1, in play.
            actor.mode = 1;
        }
        switch (GameLogic.controlStyle) {
            case 0:
            case 2: {
                updateCarRoadside(actor);
                break;
            }
            case 1: {
                updateSteering(actor);
                break;
            }
            case 3: {
                updateSway(actor);
                break;
            }
        }
        // The origin goes to Level after the handler has moved it, so the board uses this frame's
        // view.
        Level.setOrigin(GameLogic.originX, GameLogic.originY);
        if ((GameLogic.flags2 & 0x8100) == 0x0) {
            // keysPressed allows one shot per press. secondaryAmmo and specialAmmo act as
            // remaining-shot counts and are never taken below 0.
            if ((GameScreen.keysPressed & 0x100) != 0x0 && GameLogic.secondaryAmmo > 0) {
                // Key 0x100 fires kind 61 along the car's angle from a point 24 units ahead.
                spawnAtAngle(61, 160, actor.x, actor.y, actor.angle, actor.angle, GameData.intToFixed(3), 24, 3);
                --GameLogic.secondaryAmmo;
            }
            if ((GameScreen.keysPressed & 0x200) != 0x0 && GameLogic.specialAmmo > 0) {
                spawnAtAngle(94, 197, actor.x, actor.y, actor.angle, actor.angle, GameData.intToFixed(3), 24, 3);
                --GameLogic.specialAmmo;
            }
            if ((GameScreen.keysPressed & 0x10) != 0x0) {
                // 0x10 toggles auto-fire.
                GameLogic.autoFireMask ^= GameLogic.autoFireBit;
            }
            // fireCountdown keeps cycling while the effect is toggled off, so switching it on
            // waits for the current cycle. It fires at 0, drops to -1 and reloads to N =
            // fireInterval / speedFactor, so it fires every N+1 frames: N = 5 gives every 6th
            // frame.
            if ((GameLogic.autoFireMask & GameLogic.autoFireBit) != 0x0 && GameLogic.fireCountdown == 0 && GameLogic.turboTimer == 0) {
                fireShots(actor);
            }
            --GameLogic.fireCountdown;
            if (GameLogic.fireCountdown < 0) {
                GameLogic.fireCountdown = GameData.fixedToInt(GameData.fixedDiv(GameLogic.fireInterval, GameLogic.speedFactor));
            }
        }
    }

    public static final void fireShots(final Actor actor) {
        int aimAngle;
        if (GameLogic.controlStyle == 1) {
            // In free flight the shot heading comes from a target scan. In the other styles it
            // follows the car.
            aimAngle = Actor.scanForTarget(actor, 132, 15, 48);
        }
        else {
            aimAngle = actor.angle;
        }
        int sideStrength;
        int centerStrength;
        // Bonus levels use smaller values here. Both values are spawnAtAngle's offset, the
        // distance of the spawn point from the car.
        if ((GameLogic.flags2 & 0x200000) != 0x0) {
            sideStrength = 8;
            centerStrength = 10;
        }
        else {
            sideStrength = 12;
            centerStrength = 24;
        }
        // shotsFired advances once per shot fired. A gunLevel outside 0..2 fires nothing but
        // still advances it, and the short wraps on overflow.
        GameLogic.shotsFired += GameLogic.gunLevel + 1;
        // gunLevel selects one, two or three shots spread 30 degrees apart
        switch (GameLogic.gunLevel) {
            case 0: {
                // Group 3 matches no counter in spawnAtAngle, so player shots never count against
                // the enemy shot limits.
                spawnAtAngle(20, 124, actor.x, actor.y, aimAngle, actor.angle, GameLogic.playerShotSpeed, centerStrength, 3);
                break;
            }
            case 1: {
                // Side shots start from points 30 degrees either side but keep the aim. At level 2
                // they also fan out by 7 degrees.
                int leftAngle = actor.angle - 30;
                if (leftAngle < 0) {
                    leftAngle += 360;
                }
                spawnAtAngle(20, 124, actor.x, actor.y, aimAngle, leftAngle, GameLogic.playerShotSpeed, sideStrength, 3);
                int rightAngle = actor.angle + 30;
                if (rightAngle > 360) {
                    rightAngle -= 360;
                }
                spawnAtAngle(20, 124, actor.x, actor.y, aimAngle, rightAngle, GameLogic.playerShotSpeed, sideStrength, 3);
                break;
            }
            case 2: {
                spawnAtAngle(20, 124, actor.x, actor.y, aimAngle, actor.angle, GameLogic.playerShotSpeed, centerStrength, 3);
                int leftAngle = actor.angle - 30;
                if (leftAngle < 0) {
                    leftAngle += 360;
                }
                int leftAim = aimAngle - 7;
                if (leftAim < 0) {
                    leftAim += 360;
                }
                spawnAtAngle(20, 124, actor.x, actor.y, leftAim, leftAngle, GameLogic.playerShotSpeed, sideStrength, 3);
                int rightAngle = actor.angle + 30;
                if (rightAngle > 360) {
                    rightAngle -= 360;
                }
                int rightAim = aimAngle + 7;
                if (rightAim > 360) {
                    rightAim -= 360;
                }
                spawnAtAngle(20, 124, actor.x, actor.y, rightAim, rightAngle, GameLogic.playerShotSpeed, sideStrength, 3);
                break;
            }
        }
    }

    /**
     * After the last life the car stays hidden for finishTimer frames before the game-over screen.
     */
    public static final void updateFinish() {
        GameLogic.companionVisible = false;
        GameLogic.playerVisible = false;
        // Once the timer reaches zero, setScreen is called every frame for as long as playerState
        // stays 2.
        if (GameLogic.finishTimer > 0) {
            --GameLogic.finishTimer;
        }
        else {
            setScreen(11, 11, true);
        }
    }

    public static final void updateSteering(final Actor actor) {
        // A new press starts a skid only if turboCharges has charges left and no skid is running.
        // Each skid uses one charge and lasts turboDuration / speedFactor frames.
        if ((GameScreen.keysPressed & 0x200) != 0x0 && GameLogic.turboCharges > 0 && GameLogic.turboTimer == 0) {
            --GameLogic.turboCharges;
            GameLogic.turboTimer = GameData.fixedToInt(GameData.fixedDiv(GameLogic.turboDuration, GameLogic.speedFactor));
        }
        // Turning is scaled by speedFactor, but acceleration and braking are not.
        final int turnStep = GameData.fixedMul(GameLogic.steerRate, GameLogic.speedFactor);
        if ((GameScreen.keyState & 0x4) != 0x0) {
            actor.heading -= turnStep;
        }
        if ((GameScreen.keyState & 0x8) != 0x0) {
            actor.heading += turnStep;
        }
        // The speed keys are ignored during a turbo.
        if ((GameScreen.keyState & 0x1) != 0x0 && GameLogic.turboTimer == 0) {
            actor.speed += GameLogic.accelRate;
        }
        if ((GameScreen.keyState & 0x2) != 0x0 && GameLogic.turboTimer == 0) {
            actor.speed -= GameLogic.brakeRate;
        }
        if (GameLogic.turboTimer > 0) {
            actor.speed += GameLogic.turboAccel;
            if (actor.speed > GameLogic.turboMaxSpeed) {
                actor.speed = GameLogic.turboMaxSpeed;
            }
            --GameLogic.turboTimer;
            // A trail actor is dropped at the car on every turbo frame.
            final Actor trail = Actor.create((short)40, GameData.fixedToInt(actor.x), GameData.fixedToInt(actor.y), Stage.layers[4], (short)3, (short)(-1));
            trail.setup(0, (short)207, (short)1, (short)0, (short)0, (short)0, (short)0);
        }
        else {
            // coastSpeed is where the natural slowdown stops, not a floor. Braking can still take
            // speed below it, down to -maxReverseSpeed.
            if (actor.speed > GameLogic.coastSpeed) {
                actor.speed -= GameLogic.brakeRate;
                if (actor.speed < GameLogic.coastSpeed) {
                    actor.speed = GameLogic.coastSpeed;
                }
            }
            if (actor.speed < -GameLogic.maxReverseSpeed) {
                actor.speed = -GameLogic.maxReverseSpeed;
            }
        }
        // Headings are kept in the 0 to 360 range in fixed point.
        if (actor.heading < 0) {
            actor.heading += GameLogic.fullCircle;
        }
        if (actor.heading >= GameLogic.fullCircle) {
            actor.heading -= GameLogic.fullCircle;
        }
        // The car is driven directly here, so its targets equal its current values.
        actor.targetHeading = actor.heading;
        actor.targetSpeed = actor.speed;
        // lookAheadSpeed eases toward targetSpeed by lookAheadEase per frame and is clamped so it never
        // overshoots.
        if (GameLogic.lookAheadSpeed < actor.targetSpeed) {
            GameLogic.lookAheadSpeed += GameLogic.lookAheadEase;
            if (GameLogic.lookAheadSpeed > actor.targetSpeed) {
                GameLogic.lookAheadSpeed = actor.targetSpeed;
            }
        }
        else {
            GameLogic.lookAheadSpeed -= GameLogic.lookAheadEase;
            if (GameLogic.lookAheadSpeed < actor.targetSpeed) {
                GameLogic.lookAheadSpeed = actor.targetSpeed;
            }
        }
        // camera looks ahead along the heading, further at higher speed
        final int scaledTilt = GameData.fixedMul(GameLogic.lookAheadSpeed, GameLogic.speedFactor);
        final int dirX = GameData.fixedMul(GameData.sinDeg(GameData.fixedToInt(actor.heading)), Math.abs(scaledTilt));
        final int dirY = GameData.fixedMul(-GameData.cosDeg(GameData.fixedToInt(actor.heading)), Math.abs(scaledTilt));
        // Dividing by speedFactor cancels the scaling above, so the look-ahead distance follows
        // lookAheadSpeed alone.
        final int lookScale = GameData.fixedDiv(GameLogic.lookAheadScale, GameLogic.speedFactor);
        int lookX = GameData.fixedMul(dirX, lookScale);
        int lookY = GameData.fixedMul(dirY, lookScale);
        // The look-ahead is capped at 40 across and 64 up or down.
        final int maxLookX = GameData.intToFixed(40);
        if (lookX > 0) {
            if (lookX > maxLookX) {
                lookX = maxLookX;
            }
        }
        else if (lookX < -maxLookX) {
            lookX = -maxLookX;
        }
        final int maxLookY = GameData.intToFixed(64);
        if (lookY > 0) {
            if (lookY > maxLookY) {
                lookY = maxLookY;
            }
        }
        else if (lookY < -maxLookY) {
            lookY = -maxLookY;
        }
        int targetX;
        // The view's top-left is aimed so the car plus its look-ahead sits at (60, 84), the centre
        // of the 120x168 playfield.
        if ((targetX = actor.x + lookX - GameData.intToFixed(60)) < 0) {
            targetX = 0;
        }
        int targetY;
        if ((targetY = actor.y + lookY - GameData.intToFixed(84)) < 0) {
            targetY = 0;
        }
        final int follow = GameData.decimalToFixed(35, 2);
        // The view closes a fixed share of the gap each frame, so it eases into place.
        GameLogic.originX += GameData.fixedMul(targetX - GameLogic.originX, follow);
        GameLogic.originY += GameData.fixedMul(targetY - GameLogic.originY, follow);
        // The car is kept 20 units inside the map and the view inside the map's bounds.
        final int margin = GameData.intToFixed(20);
        if (GameLogic.originX < 0) {
            GameLogic.originX = 0;
        }
        if (actor.x < margin) {
            actor.x = margin;
        }
        if (GameLogic.originY < 0) {
            GameLogic.originY = 0;
        }
        if (actor.y < margin) {
            actor.y = margin;
        }
        final int mapWidth = GameData.intToFixed(Level.widths[Level.currentIndex] * Level.tileWidth);
        if (actor.x > mapWidth - margin) {
            actor.x = mapWidth - margin;
        }
        final int maxOriginX = mapWidth - GameData.intToFixed(120);
        if (GameLogic.originX > maxOriginX) {
            GameLogic.originX = maxOriginX;
        }
        final int mapHeight = GameData.intToFixed(Level.heights[Level.currentIndex] * Level.tileHeight);
        if (actor.y > mapHeight - margin) {
            actor.y = mapHeight - margin;
        }
        final int maxOriginY = mapHeight - GameData.intToFixed(168);
        if (GameLogic.originY > maxOriginY) {
            GameLogic.originY = maxOriginY;
        }
        // companionVisible is cleared while braking or when not moving forward.
        if ((GameScreen.keyState & 0x2) != 0x0 || actor.targetSpeed <= 0) {
            GameLogic.companionVisible = false;
        }
    }

    /**
     * Style 3: the car travels vertically at swayVelocity, with positive values toward smaller y,
     * and turns round near the top and bottom of the map. Nothing moves while flags2 has 0x8100.
     */
    public static final void updateSway(final Actor actor) {
        if ((GameLogic.flags2 & 0x8100) != 0x0) {
            return;
        }
        final int edgeDistance = GameData.intToFixed(60);
        actor.y -= GameData.fixedMul(GameLogic.swayVelocity, GameLogic.speedFactor);
        int targetY;
        // The view sits so the car is 118 below its top when going up and 50 when going down,
        // leaving more room ahead either way.
        if (GameLogic.swayVelocity > 0) {
            targetY = actor.y - GameData.intToFixed(118);
        }
        else {
            targetY = actor.y - GameData.intToFixed(50);
        }
        if (targetY < 0) {
            targetY = 0;
        }
        if (GameLogic.originY < targetY) {
            GameLogic.originY += GameData.fixedMul(GameLogic.cameraFollowSpeed, GameLogic.speedFactor);
            if (GameLogic.originY > targetY) {
                GameLogic.originY = targetY;
            }
        }
        else {
            GameLogic.originY -= GameData.fixedMul(GameLogic.cameraFollowSpeed, GameLogic.speedFactor);
            if (GameLogic.originY < targetY) {
                GameLogic.originY = targetY;
            }
        }
        // The view follows sideways when the car comes within 60 of either side.
        if (actor.x - GameLogic.originX < edgeDistance) {
            GameLogic.originX -= GameData.fixedMul(GameLogic.lateralSpeed, GameLogic.speedFactor);
            if (GameLogic.originX < 0) {
                GameLogic.originX = 0;
            }
        }
        if (GameLogic.originX + GameData.intToFixed(120) - actor.x < edgeDistance) {
            GameLogic.originX += GameData.fixedMul(GameLogic.lateralSpeed, GameLogic.speedFactor);
            final int mapWidth = GameData.intToFixed(Level.widths[Level.currentIndex] * Level.tileWidth);
            if (GameLogic.originX > mapWidth - GameData.intToFixed(120)) {
                GameLogic.originX = mapWidth - GameData.intToFixed(120);
            }
        }
        // automatic turn-around at the top edge
        if (GameLogic.originY < GameData.intToFixed(50) && GameLogic.swayVelocity > 0 && GameLogic.swayState == 0) {
            GameLogic.swayState = 1;
            GameLogic.swayRestore = -GameLogic.swayVelocity;
        }
        // Turn at the top: slow down until below swayThreshold, flip to -swayLimit and start the
        // animation, then build up to swayRestore, the old speed reversed.
        if (GameLogic.swayState == 1) {
            GameLogic.swayVelocity -= GameLogic.swayRate;
            if (GameLogic.swayVelocity < GameLogic.swayThreshold) {
                GameLogic.swayVelocity = -GameLogic.swayLimit;
                GameLogic.swayPhase = 1;
                GameLogic.swayState = 2;
            }
        }
        if (GameLogic.swayState == 2) {
            GameLogic.swayVelocity -= GameLogic.swayRate;
            if (GameLogic.swayVelocity < GameLogic.swayRestore) {
                GameLogic.swayVelocity = GameLogic.swayRestore;
                GameLogic.swayState = 0;
            }
        }
        // automatic turn-around at the bottom edge
        final int mapHeight = GameData.intToFixed(Level.heights[Level.currentIndex] * Level.tileHeight);
        if (GameLogic.originY > mapHeight - GameData.intToFixed(168) - GameData.intToFixed(50) && GameLogic.swayVelocity < 0 && GameLogic.swayState == 0) {
            GameLogic.swayState = 3;
            GameLogic.swayRestore = -GameLogic.swayVelocity;
        }
        // Turn at the bottom, the mirror of the top turn.
        if (GameLogic.swayState == 3) {
            GameLogic.swayVelocity += GameLogic.swayRate;
            if (GameLogic.swayVelocity > -GameLogic.swayThreshold) {
                GameLogic.swayVelocity = GameLogic.swayLimit;
                GameLogic.swayPhase = 1;
                GameLogic.swayState = 4;
            }
        }
        if (GameLogic.swayState == 4) {
            GameLogic.swayVelocity += GameLogic.swayRate;
            if (GameLogic.swayVelocity > GameLogic.swayRestore) {
                GameLogic.swayVelocity = GameLogic.swayRestore;
                GameLogic.swayState = 0;
            }
        }
        // Key 0x1, allowed more than 200 from the top, speeds up while going up, or brakes and
        // turns over while going down. Key 0x2 mirrors it near the bottom.
        if ((GameScreen.keyState & 0x1) != 0x0 && GameLogic.originY > GameData.intToFixed(200)) {
            if (GameLogic.swayVelocity > 0) {
                GameLogic.swayVelocity += GameLogic.swayRate;
                if (GameLogic.swayVelocity > GameLogic.maxSway) {
                    GameLogic.swayVelocity = GameLogic.maxSway;
                }
                GameLogic.flags2 |= 0x400;
            }
            else {
                GameLogic.swayVelocity += GameLogic.swayRate;
                if (GameLogic.swayVelocity > -GameLogic.swayThreshold) {
                    GameLogic.swayVelocity = GameLogic.swayLimit;
                    GameLogic.swayPhase = 1;
                }
                GameLogic.flags2 |= 0x800;
            }
        }
        if ((GameScreen.keyState & 0x2) != 0x0 && GameLogic.originY < mapHeight - GameData.intToFixed(168) - GameData.intToFixed(200)) {
            if (GameLogic.swayVelocity > 0) {
                GameLogic.swayVelocity -= GameLogic.swayRate;
                if (GameLogic.swayVelocity < GameLogic.swayThreshold) {
                    GameLogic.swayVelocity = -GameLogic.swayLimit;
                    GameLogic.swayPhase = 1;
                }
                GameLogic.flags2 |= 0x800;
            }
            else {
                GameLogic.swayVelocity -= GameLogic.swayRate;
                if (GameLogic.swayVelocity < -GameLogic.maxSway) {
                    GameLogic.swayVelocity = -GameLogic.maxSway;
                }
                GameLogic.flags2 |= 0x400;
            }
        }
        final Actor companion = Actor.find((short)2);
        // The direction sets heading 0 or 180 and flag 0x80 on the car and companion, and flags2
        // 0x1000 records the downward direction.
        if (GameLogic.swayVelocity > 0) {
            actor.flags &= 0xFFFFFF7F;
            GameLogic.flags2 &= 0xFFFFEFFF;
            if (companion != null) {
                companion.flags &= 0xFFFFFF7F;
            }
            actor.heading = 0;
            actor.targetHeading = 0;
        }
        else {
            actor.flags |= 0x80;
            GameLogic.flags2 |= 0x1000;
            if (companion != null) {
                companion.flags |= 0x80;
            }
            actor.targetHeading = (actor.heading = GameData.intToFixed(180));
        }
        // The sideways keys tilt toward their side relative to the direction of travel. With
        // neither held, tiltStep eases back to 4.
        if ((GameScreen.keyState & 0x4) != 0x0) {
            actor.x -= GameData.fixedMul(GameLogic.lateralSpeed, GameLogic.speedFactor);
            if (GameLogic.swayVelocity > 0) {
                --GameLogic.tiltStep;
                if (GameLogic.tiltStep < 0) {
                    GameLogic.tiltStep = 0;
                }
            }
            else {
                ++GameLogic.tiltStep;
                if (GameLogic.tiltStep > 8) {
                    GameLogic.tiltStep = 8;
                }
            }
        }
        if ((GameScreen.keyState & 0x8) != 0x0) {
            actor.x += GameData.fixedMul(GameLogic.lateralSpeed, GameLogic.speedFactor);
            if (GameLogic.swayVelocity < 0) {
                --GameLogic.tiltStep;
                if (GameLogic.tiltStep < 0) {
                    GameLogic.tiltStep = 0;
                }
            }
            else {
                ++GameLogic.tiltStep;
                if (GameLogic.tiltStep > 8) {
                    GameLogic.tiltStep = 8;
                }
            }
        }
        if ((GameScreen.keyState & 0xC) == 0x0) {
            if (GameLogic.tiltStep < 4) {
                ++GameLogic.tiltStep;
            }
            if (GameLogic.tiltStep > 4) {
                --GameLogic.tiltStep;
            }
        }
        // swayPhase 1..3 plays the turn-around animation, flipping the sprite halfway
        if (GameLogic.swayPhase == 0) {
            actor.frame = (byte)(GameLogic.tiltStep / 2);
        }
        else {
            GameLogic.companionVisible = false;
            // Phase 1 starts the first half of the turn animation with flag 0x80 still set for the
            // old direction. Phase 2 waits for it and starts the second half with the new
            // direction. Phase 3 waits and returns to the normal frames.
            if (GameLogic.swayPhase == 1) {
                actor.play((short)3, (byte)1, (byte)2, (short)1, true);
                if ((GameLogic.flags2 & 0x1000) != 0x0) {
                    actor.flags &= 0xFFFFFF7F;
                }
                else {
                    actor.flags |= 0x80;
                }
                GameLogic.swayPhase = 2;
            }
            else if (GameLogic.swayPhase == 2) {
                if ((GameLogic.flags2 & 0x1000) != 0x0) {
                    actor.flags &= 0xFFFFFF7F;
                }
                else {
                    actor.flags |= 0x80;
                }
                if (actor.animRemaining == 0) {
                    actor.play((short)4, (byte)1, (byte)2, (short)1, true);
                    if ((GameLogic.flags2 & 0x1000) != 0x0) {
                        actor.flags |= 0x80;
                    }
                    else {
                        actor.flags &= 0xFFFFFF7F;
                    }
                    GameLogic.swayPhase = 3;
                }
            }
            else {
                if ((GameLogic.flags2 & 0x1000) != 0x0) {
                    actor.flags |= 0x80;
                }
                else {
                    actor.flags &= 0xFFFFFF7F;
                }
                if (actor.animRemaining == 0) {
                    actor.play((short)1, (byte)1, (byte)0, (short)(-1), false);
                    GameLogic.tiltStep = 4;
                    actor.frame = (byte)(GameLogic.tiltStep / 2);
                    GameLogic.swayPhase = 0;
                }
            }
        }
        // The car is kept 14 units inside the view.
        final int viewRight = GameLogic.originX + GameData.intToFixed(120);
        final int viewBottom = GameLogic.originY + GameData.intToFixed(168);
        final int edge = GameData.intToFixed(14);
        if (actor.x > viewRight - edge) {
            actor.x = viewRight - edge;
        }
        if (actor.x < GameLogic.originX + edge) {
            actor.x = GameLogic.originX + edge;
        }
        if (actor.y > viewBottom - edge) {
            actor.y = viewBottom - edge;
        }
        if (actor.y < GameLogic.originY + edge) {
            actor.y = GameLogic.originY + edge;
        }
    }

    /**
     * Styles 0 and 2: the view and car scroll up by maxSway per frame. The view drifts back to
     * homeOriginX while no side key is held, and a held side key pushes it toward that edge when
     * the car is near it.
     */
    public static final void updateCarRoadside(final Actor actor) {
        final int edgeDistance = GameData.intToFixed(20);
        final int scroll = GameData.fixedMul(GameLogic.maxSway, GameLogic.speedFactor);
        final int edge = GameData.intToFixed(14);
        // The view and car move together, so the car keeps its place on screen unless steered.
        GameLogic.originY -= scroll;
        actor.y -= scroll;
        // drift the view back to homeOriginX when not steering
        if ((GameScreen.keyState & 0x4) == 0x0 && GameLogic.originX < GameLogic.homeOriginX) {
            GameLogic.originX += GameData.fixedMul(GameData.intToFixed(1), GameLogic.speedFactor);
            if (GameLogic.originX > GameLogic.homeOriginX) {
                GameLogic.originX = GameLogic.homeOriginX;
            }
            actor.x += GameData.fixedMul(GameData.intToFixed(1), GameLogic.speedFactor);
        }
        if ((GameScreen.keyState & 0x8) == 0x0 && GameLogic.originX > GameLogic.homeOriginX) {
            GameLogic.originX -= GameData.fixedMul(GameData.intToFixed(1), GameLogic.speedFactor);
            if (GameLogic.originX < GameLogic.homeOriginX) {
                GameLogic.originX = GameLogic.homeOriginX;
            }
            actor.x -= GameData.fixedMul(GameData.intToFixed(1), GameLogic.speedFactor);
        }
        if (actor.x - GameLogic.originX < edgeDistance && (GameScreen.keyState & 0x4) != 0x0) {
            GameLogic.originX -= GameData.fixedMul(GameData.intToFixed(2), GameLogic.speedFactor);
            // GameScreen.viewMargin is the limit for the origin at each side.
            if (GameLogic.originX < GameScreen.viewMargin) {
                GameLogic.originX = GameScreen.viewMargin;
            }
        }
        if (GameLogic.originX + GameData.intToFixed(120) - actor.x < edgeDistance && (GameScreen.keyState & 0x8) != 0x0) {
            GameLogic.originX += GameData.fixedMul(GameData.intToFixed(2), GameLogic.speedFactor);
            // Right limit: the map width minus the view width and viewMargin.
            final int maxOriginX = GameData.intToFixed(Level.widths[Level.currentIndex] * Level.tileWidth) - GameData.intToFixed(120) - GameScreen.viewMargin;
            if (GameLogic.originX > maxOriginX) {
                GameLogic.originX = maxOriginX;
            }
        }
        if ((GameScreen.keyState & 0x4) != 0x0) {
            actor.x -= GameData.fixedMul(GameLogic.lateralSpeed, GameLogic.speedFactor);
            --GameLogic.tiltStep;
            if (GameLogic.tiltStep < 0) {
                GameLogic.tiltStep = 0;
            }
        }
        if ((GameScreen.keyState & 0x8) != 0x0) {
            actor.x += GameData.fixedMul(GameLogic.lateralSpeed, GameLogic.speedFactor);
            ++GameLogic.tiltStep;
            if (GameLogic.tiltStep > 8) {
                GameLogic.tiltStep = 8;
            }
        }
        // Vertical movement only happens when controlStyle is 0; style 2 only moves sideways.
        if ((GameScreen.keyState & 0x1) != 0x0 && GameLogic.controlStyle == 0) {
            actor.y -= GameData.fixedMul(GameLogic.steerSpeed, GameLogic.speedFactor);
            GameLogic.flags2 |= 0x400;
        }
        if ((GameScreen.keyState & 0x2) != 0x0 && GameLogic.controlStyle == 0) {
            actor.y += GameData.fixedMul(GameLogic.steerSpeed, GameLogic.speedFactor);
            GameLogic.flags2 |= 0x800;
        }
        if ((GameScreen.keyState & 0xC) == 0x0) {
            if (GameLogic.tiltStep < 4) {
                ++GameLogic.tiltStep;
            }
            if (GameLogic.tiltStep > 4) {
                --GameLogic.tiltStep;
            }
        }
        // Bonus levels use frame 0 only.
        if ((GameLogic.flags2 & 0x200000) != 0x0) {
            actor.frame = 0;
        }
        else {
            actor.frame = (byte)(GameLogic.tiltStep / 2);
        }
        final int viewRight = GameLogic.originX + GameData.intToFixed(120);
        final int viewBottom = GameLogic.originY + GameData.intToFixed(168);
        if (actor.x > viewRight - edge) {
            actor.x = viewRight - edge;
        }
        if (actor.x < GameLogic.originX + edge) {
            actor.x = GameLogic.originX + edge;
        }
        if (actor.y > viewBottom - edge) {
            actor.y = viewBottom - edge;
        }
        if (actor.y < GameLogic.originY + edge) {
            actor.y = GameLogic.originY + edge;
        }
        // keep the car clear of the message bar while it is shown
        if (GameLogic.messageState != 0 && actor.y > GameLogic.originY + GameData.intToFixed(133)) {
            actor.y -= GameData.fixedMul(GameLogic.steerSpeed, GameLogic.speedFactor);
        }
    }
	/**
	 * Spends one life and starts the respawn delay: playerState 1 for 40 frames. When no lives
	 * remain, it switches to stage 2 with finishTimer 50 instead. Fifteen particles are scattered
	 * around the wreck.
	 */
	public static final void explodeCar(Actor car) {
		int x = GameData.fixedToInt(car.x), y = GameData.fixedToInt(car.y);
		for (int j = 0; j < 15; ++j) {
			// The particles land within -7 to 7 pixels of the wreck.
			Actor particle = Actor.create((short) 42, x + (Math.abs(rng.nextInt()) % 15 - 7), y + (Math.abs(rng.nextInt()) % 15 - 7), Stage.layers[5], (short) 3, car.groupId);
			particle.setup(0, (short) 136, (short) (j << 1), (short) 0, (short) 0, (short) 0, (short) 0);
		}
		playerState = 1;
		respawnTimer = 40;
		lives--;
		// Clears the active-boost bit.
		flags2 &= ~4;
		car.hitMode = 0;
		car.mode = 0;
		if (lives == 0) {
			playerState = 2;
			finishTimer = 50;
		}
	}
	/**
	 * Runs each frame of stage 1. Health refills to 600 at respawnTimer 10. At 0 the car returns to
	 * play, invincible for 100 frames divided by speedFactor, e.g. 50 at speedFactor 2.0.
	 */
	public static final void updateDelay(Actor car) {
		car.hitMode = 0;
		if (respawnTimer == 10)
			car.health = 600;
		--respawnTimer;
		if (respawnTimer == 0) {
			playerState = 0;
			switch (controlStyle) {
				case 0 :
				case 2 :
					// Styles 0 and 2 respawn at the view's horizontal centre, 118 below its top.
					// The other styles keep the car where it was.
					car.x = originX + GameData.intToFixed(60);
					car.y = originY + GameData.intToFixed(118);
					tiltStep = 4;
					break;
				case 1 :
				case 3 :
					break;
			}
			invincibleTimer = GameData.fixedToInt(GameData.fixedDiv(GameData.intToFixed(100), speedFactor));
			return;
		}
		// The player and companion stay hidden while waiting, but not on the frame that ends the
		// delay.
		companionVisible = false;
		playerVisible = false;
	}
	/**
	 * Applies each pending pickup bit once and clears it, so the effect does not repeat next
	 * frame. shownHintBits bits record which message has been shown, so each message appears only the
	 * first time.
	 */
	public static final void handlePendingFlags(Actor car) {
		if ((flags2 & 2) != 0) {
			// The boost lasts BOOST_DURATION / speedFactor frames and restarts from level 0.
			boostCounter = GameData.fixedToInt(GameData.fixedDiv(BOOST_DURATION, speedFactor));
			flags2 &= ~2;
			boostLevel = 0;
			flags2 |= 4;
			if ((shownHintBits & 2) == 0) {
				showMessage(48, 2);
				shownHintBits |= 2;
			}
		}
		if ((flags2 & 8) != 0) {
			lives++;
			flags2 &= ~8;
			if ((shownHintBits & 4) == 0) {
				showMessage(50, 2);
				shownHintBits |= 4;
			}
		}
		if ((flags2 & 16) != 0) {
			// At full health the +200 changes nothing, so lastHealth is nudged to 599 to make the
			// HUD show the bar anyway.
			if (car.health == 600 && lastHealth == 600)
				lastHealth = 599;
			car.health += 200;
			if (car.health > 600)
				car.health = 600;
			flags2 &= ~16;
			if ((shownHintBits & 8) == 0) {
				showMessage(49, 2);
				shownHintBits |= 8;
			}
		}
		if ((flags2 & 0x2000) != 0) {
			secondaryAmmo += 3;
			flags2 &= ~0x2000;
			if ((shownHintBits & 1) == 0) {
				showMessage(51, 2);
				shownHintBits |= 1;
			}
		}
		if ((flags2 & 32) != 0) {
			// gunLevel only rises. A stage-1 pickup never lowers stage 2.
			if (gunLevel < 1)
				gunLevel = 1;
			flags2 &= ~32;
			if ((shownHintBits & 16) == 0) {
				showMessage(52, 2);
				shownHintBits |= 16;
			}
		}
		if ((flags2 & 64) != 0) {
			if (gunLevel < 2)
				gunLevel = 2;
			flags2 &= ~64;
			if ((shownHintBits & 32) == 0) {
				showMessage(52, 2);
				shownHintBits |= 32;
			}
		}
		if ((flags2 & 0x800000) != 0) {
			// Each shot-speed pickup adds playerShotSpeedStep, up to maxPlayerShotSpeed.
			playerShotSpeed += playerShotSpeedStep;
			if (playerShotSpeed > maxPlayerShotSpeed)
				playerShotSpeed = maxPlayerShotSpeed;
			flags2 &= ~0x800000;
			if ((shownHintBits & 64) == 0) {
				showMessage(53, 2);
				shownHintBits |= 64;
			}
		}
		if ((flags2 & 0x400000) != 0) {
			// Each fire-rate pickup shortens fireInterval by fireIntervalStep, down to
			// minFireInterval.
			fireInterval -= fireIntervalStep;
			if (fireInterval < minFireInterval)
				fireInterval = minFireInterval;
			flags2 &= ~0x400000;
			if ((shownHintBits & 128) == 0) {
				showMessage(54, 2);
				shownHintBits |= 128;
			}
		}
		if ((flags2 & 0x1000000) != 0) {
			turboCharges++;
			flags2 &= 0xfeffffff;
			if ((shownHintBits & 256) == 0) {
				showMessage(55, 2);
				shownHintBits |= 256;
			}
		}
	}
	/**
	 * Puts the view around the car for the control style and resets weapons for a new life or
	 * level. updatePlayer calls it up to the tick after the car's spawn tick.
	 */
	public static final void initPosition(Actor car) {
		switch (controlStyle) {
			case 0 :
			case 2 :
				originY = car.y - GameData.intToFixed(118);
				fireInterval = cooldownBase;
				minFireInterval = MIN_FIRE_INTERVAL;
				fireIntervalStep = FIRE_INTERVAL_STEP;
				// homeOriginX centres the 120-wide view on the map, so a 240-pixel map gives 60.
				homeOriginX = Level.widths[Level.currentIndex] * Level.tileWidth >> 1;
				homeOriginX -= 60;
				homeOriginX = GameData.intToFixed(homeOriginX);
				originX = homeOriginX;
				car.x = originX + GameData.intToFixed(60);
				break;
			case 1 :
				originX = car.x - GameData.intToFixed(60);
				originY = car.y - GameData.intToFixed(84);
				fireInterval = FLIGHT_FIRE_INTERVAL;
				minFireInterval = FLIGHT_MIN_FIRE_INTERVAL;
				fireIntervalStep = FLIGHT_FIRE_INTERVAL_STEP;
				lookAheadSpeed = 0;
				break;
			case 3 :
				originX = car.x - GameData.intToFixed(60);
				originY = car.y - GameData.intToFixed(118);
				fireInterval = cooldownBase;
				minFireInterval = MIN_FIRE_INTERVAL;
				fireIntervalStep = FIRE_INTERVAL_STEP;
				swayVelocity = swayThreshold;
				swayState = 0;
				swayPhase = 0;
				break;
		}
		playerShotSpeed = BASE_SHOT_SPEED;
		maxPlayerShotSpeed = MAX_SHOT_SPEED;
		playerShotSpeedStep = SHOT_SPEED_STEP;
		if (originX < 0)
			originX = 0;
		if (originY < 0)
			originY = 0;
		GameScreen.started = true;
		autoFireMask = 0;
		fireCountdown = 0;
		tiltStep = 4;
		playerState = 0;
		invincibleTimer = 0;
		gunLevel = 0;
		// Level 11 starts with 6 secondary shots.
		if (currentLevel == 11)
			secondaryAmmo = 6;
		else
			secondaryAmmo = 0;
		specialAmmo = 0;
		turboCharges = 0;
		// a boost cut short by leaving a free-flight level would block auto-fire on the next level
		turboTimer = 0;
	}
	/**
	 * Places entity behind the actor with id ref, opposite its facing. Facing is (sin, -cos), so
	 * subtracting sin and adding cos steps backward by offset units. Kinds 9 and 15 use 15 and
	 * others 10, and bonus levels swap the two.
	 */
	public static final void followEntity(Actor entity, int ref) {
		Actor obj = Actor.find((short) ref);
		int offset = 10, direction;
		switch (obj.kind) {
			case 9 :
			case 15 :
				direction = 0;
				break;
			default :
				direction = 1;
				break;
		}
		if ((flags2 & 0x200000) != 0)
			direction ^= 1;
		switch (direction) {
			case 0 :
				offset = 15;
				break;
			case 1 :
				offset = 10;
				break;
		}
		entity.x = obj.x + GameData.sinDeg(obj.angle) * -offset;
		entity.y = obj.y + GameData.cosDeg(obj.angle) * offset;
		// For kinds 9 and 15, losing actor flag 4 marks entity with flag 2.
		if (obj.kind == 9 || obj.kind == 15)
			if ((obj.flags & 4) == 0)
				entity.flags |= 2;
	}
	/**
	 * Copies the hide bit 0x20 to entity. Mode 0 follows the player, mode 1 also copies the
	 * player's frame, and mode 3 follows the companion and sets the direction bit 0x80. flags2
	 * 0x20000 hides entity outright, and so does a 0 tile under it on the mask layer.
	 */
	public static final void updateVisibility(Actor entity, int mode) {
		entity.flags &= ~0x20;
		switch (mode) {
			case 1 :
				entity.frame = player.frame;
				// falls through
			case 0 :
				if ((player.flags & 0x20) != 0)
					entity.flags |= 0x20;
				break;
			case 3 :
				Actor c = Actor.find((short) 2);
				if (c != null)
					if ((c.flags & 0x20) != 0)
						entity.flags |= 0x20;
				// Flag 0x80 is set once swayVelocity is zero or below.
				if (swayVelocity > 0)
					entity.flags &= ~0x80;
				else
					entity.flags |= 0x80;
				break;
		}
		if ((flags2 & 0x20000) != 0)
			entity.flags |= 0x20;
		if (Level.maskLayer != -1)
			if (Level.tileAt((byte) Level.maskLayer, GameData.fixedToInt(entity.x), GameData.fixedToInt(entity.y)) == 0)
				entity.flags |= 0x20;
	}
	/**
	 * Keeps entity in step with actor ref. It gets flag 2 if ref is gone or lacks flag 4.
	 * Otherwise it copies ref's frame and is hidden by the mask layer, on level 8 during phase
	 * steps 10 and 11, or while ref's state is not 10.
	 */
	public static final void checkLinkedEntity(Actor entity, short ref) {
		Actor linked = Actor.find(ref);
		if (linked == null || (linked.flags & 4) == 0) {
			entity.flags |= 2;
			return;
		}
		entity.frame = linked.frame;
		entity.flags &= ~0x20;
		if (Level.maskLayer != -1)
			if (Level.tileAt((byte) Level.maskLayer, GameData.fixedToInt(entity.x), GameData.fixedToInt(entity.y)) == 0)
				entity.flags |= 0x20;
		if (currentLevel == 8) {
			if (phaseStep == 10 || phaseStep == 11)
				entity.flags |= 0x20;
		}
		if (linked.state != 10)
			entity.flags |= 0x20;
	}
	/**
	 * Hidden by the mask layer like the entities above, and given flag 2 once ref no longer
	 * exists.
	 */
	public static final void checkBlocked(Actor entity, short ref) {
		entity.flags &= ~0x20;
		if (Level.maskLayer != -1)
			if (Level.tileAt((byte) Level.maskLayer, GameData.fixedToInt(entity.x), GameData.fixedToInt(entity.y)) == 0)
				entity.flags |= 0x20;
		if (Actor.find(ref) == null)
			entity.flags |= 2;
	}
	/**
	 * Undoes the live-shot count that spawnAtAngle added for a group. Other types change nothing.
	 */
	public static final void decrementCounter(int type) {
		switch (type) {
			case 0 :
				liveShots0--;
				return;
			case 1 :
				liveShots1--;
				return;
			case 2 :
				liveShots2--;
				break;
		}
	}
	/**
	 * group selects which shot counter grows and is passed on to the spawned actor. The spawn
	 * point is offset along facing, with sin negated because screen y grows downward. % 360 keeps
	 * non-negative angles below 360.
	 */
	public static final void spawnAtAngle(int kind, int script, int x, int y, int heading, int facing, int speed, int offset, int group) {
		switch (group) {
			case 0 :
				liveShots0++;
				break;
			case 1 :
				liveShots1++;
				break;
			case 2 :
				liveShots2++;
				break;
		}
		// Offsets are in world units: sinDeg times offset is added straight to the fixed-point x.
		int spawnX = x + GameData.sinDeg(facing %= 360) * offset, spawnY = y + -GameData.cosDeg(facing) * offset;
		Actor obj = Actor.create((short) kind, GameData.fixedToInt(spawnX), GameData.fixedToInt(spawnY), Stage.layers[5], (short) 3, (short) -1);
		// The shot moves along heading, which can differ from facing, the direction of the spawn
		// offset.
		obj.setup(0, (short) script, (short) (heading %= 360), (short) speed, (short) group, (short) 0, (short) 0);
	}
	/**
	 * Turret step. turretAngle holds the aim in whole degrees and fireCooldown the frames until
	 * the next shot. data is rewritten in place: data[1], the turn rate, is scaled by speedFactor
	 * and multiplied by angle, and data[2], the fire delay, is divided by both. homing aims at a
	 * scanned target, otherwise at the player.
	 */
	public static final void steerTowardTarget(Actor actor, int[] data, int angle, boolean homing) {
		int ref = actor.turretAngle;
		int delay = actor.fireCooldown;
		data[1] = GameData.fixedMul(GameData.intToFixed(data[1]), speedFactor);
		data[2] = GameData.fixedToInt(GameData.fixedDiv(GameData.intToFixed(data[2]), speedFactor));
		data[1] *= angle;
		data[2] /= angle;
		Actor target;
		if (homing) {
			actor.angle = (short) actor.turretAngle;
			Actor.scanForTarget(actor, 132, 180, 16);
			if (Actor.targetFound)
				target = Actor.foundTarget;
			else
				target = null;
		} else
			target = player;
		int delta;
		if (target != null) {
			int bearing = GameData.atan2Deg(target.x - actor.x, target.y - actor.y);
			if (bearing < 0)
				bearing += 360;
			// The aim turns toward the bearing by at most data[1], and the frame is one of 16
			// directions, so 90 degrees gives 4.
			ref = GameData.fixedToInt(GameData.clampStep(GameData.intToFixed(ref), GameData.intToFixed(bearing), data[1]));
			actor.frame = (byte) (ref * 16 / 360);
			if (actor.frame == 16)
				actor.frame = 0;
			delta = Math.abs(bearing - ref);
			if (delta > 180)
				delta = 360 - delta;
		} else
			delta = 180;
		// Fires when ready, within 40 degrees of the target and with fewer than 10 group-2 shots
		// alive.
		if (delay == 0 && delta < 40 && liveShots2 < 10) {
			spawnMarker(actor, data[3], homing);
			delay = data[2];
		} else if (delay > 0)
			--delay;
		actor.turretAngle = ref;
		actor.fireCooldown = delay;
	}
	/**
	 * Converts the sector back to degrees: direction 4 gives 90. speedPercent is a percentage, so 150
	 * becomes fixed 1.5. The marker is spawned 10 units ahead. Its setup value 2 is the
	 * liveShots2 category used by spawnAtAngle and decrementCounter.
	 */
	public static final void spawnMarker(Actor actor, int speedPercent, boolean homing) {
		int angle = actor.frame;
		angle = angle * 360 / 16;
		if (angle > 360)
			angle -= 360;
		int dirX = GameData.sinDeg(angle), dirY = -GameData.cosDeg(angle);
		int percent = GameData.fixedDiv(GameData.intToFixed(speedPercent), GameData.intToFixed(100));
		// Homing turrets fire kind 114 and the others kind 27.
		int type = 114, frame = 209;
		if (!homing) {
			type = 27;
			frame = 127;
		}
		Actor obj = Actor.create((short) type, GameData.fixedToInt(actor.x + dirX * 10), GameData.fixedToInt(actor.y + dirY * 10), Stage.layers[5], (short) 3, (short) -1);
		obj.setup(0, (short) frame, (short) angle, (short) percent, (short) 2, (short) 0, (short) 0);
		++liveShots2;
	}
	/**
	 * Here turretAngle is the fire cooldown and heading the spin angle. The spin step is data[1]
	 * times 5, scaled by speedFactor. The fire delay is data[2] divided by 5.
	 */
	public static final void spinSprite(Actor actor, int[] data) {
		int ref = actor.turretAngle;
		int angle = GameData.intToFixed(360);
		data[1] = GameData.fixedMul(GameData.intToFixed(data[1]), speedFactor);
		data[2] = GameData.fixedToInt(GameData.fixedDiv(GameData.intToFixed(data[2]), speedFactor));
		data[1] *= 5;
		data[2] /= 5;
		// spinAngle wraps to stay within 0 to 360 in fixed point.
		actor.spinAngle += data[1];
		if (actor.spinAngle >= angle)
			actor.spinAngle -= angle;
		if (actor.spinAngle < 0)
			actor.spinAngle += angle;
		actor.heading = actor.spinAngle;
		if (ref == 0 && liveShots2 < 10) {
			spawnFacingMarker(actor, data[3]);
			ref = data[2];
		} else if (ref > 0)
			--ref;
		actor.turretAngle = ref;
	}
	/**
	 * Fires kind 27 from 10 units ahead along actor.angle, at speed percent / 100, and counts it
	 * in group 2.
	 */
	public static final void spawnFacingMarker(Actor actor, int percent) {
		short angle = actor.angle;
		int dirX = GameData.sinDeg(angle), dirY = -GameData.cosDeg(angle);
		percent = GameData.fixedDiv(GameData.intToFixed(percent), GameData.intToFixed(100));
		Actor obj = Actor.create((short) 27, GameData.fixedToInt(actor.x + dirX * 10), GameData.fixedToInt(actor.y + dirY * 10), Stage.layers[5], (short) 3, (short) -1);
		obj.setup(0, (short) 127, (short) angle, (short) percent, (short) 2, (short) 0, (short) 0);
		++liveShots2;
	}
	/**
	 * spreadX and spreadY must be above zero. A spread of 9 gives offsets -4..4.
	 */
	public static final void emitSparks(Actor actor, int[] data) {
		byte layer = Stage.layers[5];
		int px = GameData.fixedToInt(actor.x) + data[1];
		int py = GameData.fixedToInt(actor.y) + data[2];
		for (int i = 0; i < data[3]; ++i) {
			// stop when the layer's pool is nearly full
			if ((GameData.drawCapacity[layer] - GameData.drawCounts[layer]) < 10)
				break;
			// Each spark is offset by up to half the spread either way and created in actor's
			// group.
			Actor obj = Actor.create((short) 42, px + (Math.abs(rng.nextInt()) % spreadX - (spreadX >> 1)), py + (Math.abs(rng.nextInt()) % spreadY - (spreadY >> 1)), layer, (short) 3, actor.groupId);
			obj.setup(0, (short) 136, (short) (i << 1), (short) 0, (short) 0, (short) 0, (short) 0);
		}
	}
	/**
	 * Places nine parts round actor, 40 degrees apart starting straight up, data[1] units away.
	 */
	public static final void spawnRing(Actor actor, int[] data) {
		int angleStep = GameData.fixedDiv(GameData.intToFixed(360), GameData.intToFixed(9));
		int angle = 0;
		int radius = GameData.intToFixed(data[1]);
		for (int i = 0; i < 9; ++i) {
			int degrees = GameData.fixedToInt(angle);
			int offX = GameData.sinDeg(degrees), offY = -GameData.cosDeg(degrees);
			offX = GameData.fixedMul(offX, radius);
			offY = GameData.fixedMul(offY, radius);
			Actor part = Actor.create((short) 49, GameData.fixedToInt(actor.x + offX), GameData.fixedToInt(actor.y + offY), Stage.layers[5], (short) 3, actor.groupId);
			part.setup(0, (short) 142, (short) i, (short) 0, (short) 0, (short) 0, (short) 0);
			angle += angleStep;
		}
	}
	/**
	 * Call with spawn true to try a spawn and with spawn false when one goes away. spawn with
	 * reset 0 restarts the count. The count never spawns past limit.
	 */
	public static final void spawnAtViewEdge(boolean spawn, int reset, int type, int limit) {
		if (spawn && reset == 0)
			edgeSpawnCount = 0;
		if (spawn) {
			if (edgeSpawnCount < limit) {
				// Side 0 is the top, 1 the bottom, 2 the left and 3 the right.
				int side = Math.abs(rng.nextInt() % 4);
				int x = 0, y = 0;
				int camX = GameData.fixedToInt(Level.cameraX[Level.currentIndex]);
				int camY = GameData.fixedToInt(Level.cameraY[Level.currentIndex]);
				int angle = Math.abs(rng.nextInt()) % 180;
				int edgeOffset = 0;
				int packet = 0, subtype = 0;
				int speed;
				int depth = 0;
				switch (type) {
					case 0 :
						edgeOffset = 12;
						packet = 66;
						subtype = 162;
						break;
					case 1 :
						edgeOffset = 20;
						packet = 69;
						subtype = 192;
						depth = Math.abs(rng.nextInt() % 5);
						break;
				}
				// Each side adds its own turn to the random 0 to 179 angle: 90 for the top, 270
				// for the bottom, 0 for the left and 180 for the right, wrapped below 360.
				switch (side) {
					case 0 :
						y = camY - edgeOffset;
						x = camX + Math.abs(rng.nextInt() % 120);
						angle += 90;
						break;
					case 1 :
						y = camY + 168 + edgeOffset;
						x = camX + Math.abs(rng.nextInt() % 120);
						angle += 270;
						break;
					case 2 :
						x = camX - 12;
						y = camY + Math.abs(rng.nextInt() % 168);
						break;
					case 3 :
						x = camX + 120 + edgeOffset;
						y = camY + Math.abs(rng.nextInt() % 168);
						angle += 180;
						break;
				}
				angle %= 360;
				// Level 19 uses a faster speed than the other levels.
				switch (currentLevel) {
					case 19 :
						speed = GameData.decimalToFixed(15, 1);
						break;
					default :
						speed = GameData.decimalToFixed(5, 1);
						break;
				}
				Actor obj = Actor.create((short) packet, x, y, Stage.layers[4], (short) 3, (short) -1);
				obj.setup(0, (short) subtype, (short) angle, (short) speed, (short) depth, (short) 0, (short) 0);
				++edgeSpawnCount;
			}
		} else
			--edgeSpawnCount;
	}
	/**
	 * Destruction effects: a burst sized by count, one to three fragments for counts 0 and 1, then
	 * a roll on the drop table.
	 */
	public static final void updateWithDrops(Actor actor, int count) {
		spawnBurst(actor, count);
		if (count == 0 || count == 1) {
			count = Math.abs(rng.nextInt()) % 3 + 1;
			for (int i = 0; i < count; ++i) {
				int angle = Math.abs(rng.nextInt()) % 360;
				int speed = GameData.decimalToFixed(7, 1);
				Actor obj = Actor.create((short) 69, GameData.fixedToInt(actor.x), GameData.fixedToInt(actor.y), Stage.layers[4], (short) 3, actor.groupId);
				obj.setup(0, (short) 192, (short) angle, (short) speed, (short) (Math.abs(rng.nextInt()) % 2 + 3), (short) 1, (short) 0);
			}
		}
		rollDrop(actor.x, actor.y);
	}
	/**
	 * While the table is not ready, rollDrop spawns nothing.
	 */
	public static final void clearDropTable() {
		dropTableReady = false;
	}
	/**
	 * Turns nine weights read from streamId into cumulative cut-offs, in the same order as the
	 * if-chain in rollDrop. Weights 100, 50, 0, 30 give cuts 100, 150, 0, 180, so rolls 0-99,
	 * 100-149 and 150-179 pick the first, second and fourth drop. A weight of zero or less gets
	 * cut 0 and can never be rolled. Weights summing past 1000 leave the later drops unreachable.
	 */
	public static final void buildDropTable(int streamId) {
		short weight1, weight2;
		weight1 = GameData.readStreamShort(streamId);
		weight2 = GameData.readStreamShort(streamId);
		short weight3 = GameData.readStreamShort(streamId);
		short weight4 = GameData.readStreamShort(streamId);
		short weight5 = GameData.readStreamShort(streamId);
		short weight6 = GameData.readStreamShort(streamId);
		short weight7 = GameData.readStreamShort(streamId);
		short weight8 = GameData.readStreamShort(streamId);
		short weight9 = GameData.readStreamShort(streamId);
		int sum = 0;
		dropTableReady = true;
		if (weight1 > 0) {
			dropCut1 = sum + weight1;
			sum += weight1;
		} else
			dropCut1 = 0;
		if (weight2 > 0) {
			dropCut2 = sum + weight2;
			sum += weight2;
		} else
			dropCut2 = 0;
		if (weight3 > 0) {
			dropCut3 = sum + weight3;
			sum += weight3;
		} else
			dropCut3 = 0;
		if (weight4 > 0) {
			dropCut4 = sum + weight4;
			sum += weight4;
		} else
			dropCut4 = 0;
		if (weight5 > 0) {
			dropCut5 = sum + weight5;
			sum += weight5;
		} else
			dropCut5 = 0;
		if (weight6 > 0) {
			dropCut6 = sum + weight6;
			sum += weight6;
		} else
			dropCut6 = 0;
		if (weight7 > 0) {
			dropCut7 = sum + weight7;
			sum += weight7;
		} else
			dropCut7 = 0;
		if (weight8 > 0) {
			dropCut8 = sum + weight8;
			sum += weight8;
		} else
			dropCut8 = 0;
		if (weight9 > 0) {
			dropCut9 = sum + weight9;
			sum += weight9;
		} else
			dropCut9 = 0;
	}
	public static final void rollDrop(int x, int y) {
		if (!dropTableReady)
			return;
		// The roll is in 0 to 999 and is compared with the cumulative cuts in order. A roll that
		// matches no cut gives no drop.
		int roll = Math.abs(rng.nextInt() % 1000);
		short type = -1, subtype = 3;
		int pickupFlag = 0;
		// Each pickupFlag is one of the flags2 bits tested in handlePendingFlags: 8192 is 0x2000, and
		// 8388608 is 0x800000. spawnPickup stores it as a bit index.
		if (roll < dropCut1) {
			type = 107;
			pickupFlag = 8192;
		} else if (roll < dropCut2) {
			type = 102;
			pickupFlag = 2;
		} else if (roll < dropCut3) {
			type = 103;
			pickupFlag = 8;
		} else if (roll < dropCut4) {
			type = 104;
			pickupFlag = 16;
		} else if (roll < dropCut5) {
			type = 105;
			pickupFlag = 32;
		} else if (roll < dropCut6) {
			type = 106;
			pickupFlag = 64;
		} else if (roll < dropCut7) {
			type = 108;
			pickupFlag = 8388608;
		} else if (roll < dropCut8) {
			type = 109;
			pickupFlag = 4194304;
			subtype = 1;
		} else if (roll < dropCut9) {
			type = 110;
			pickupFlag = 16777216;
		}
		if (type != -1)
			spawnPickup(x, y, type, subtype, pickupFlag);
	}
	public static final void spawnPickup(int x, int y, short type, short subtype, int pickupFlag) {
		Actor obj = Actor.create((short) 101, GameData.fixedToInt(x), GameData.fixedToInt(y), Stage.layers[4], (short) 3, (short) -1);
		// index of the highest set bit of the pickup flag
		short bitIndex = -1;
		// For example, 8192 gives 13 and 16777216 gives 24. A pickupFlag of 0 leaves -1.
		while (pickupFlag != 0) {
			pickupFlag >>= 1;
			++bitIndex;
		}
		obj.setup(0, (short) 206, (short) 1, (short) 0, (short) type, (short) subtype, (short) bitIndex);
	}

  /**
   * While w is 80 or less the actor blinks, hidden when currentTick % 14 is 8 to 13. Above 80 it
   * is left alone.
   */
  public static final void blinkSprite(Actor l, short w) {
    if (w > 80) { return; }
    if ((currentTick % 14) > 7) { l.flags |= 32; }
    else { l.flags &= -33; }
  }

  /**
   * Particles scattered around parent: types 0 and 1 give 4 over 30 pixels, type 2 gives 3 over
   * 20, and other types give 1 over 10.
   */
  public static final void spawnBurst(Actor parent, int type) {
    int x = GameData.fixedToInt(parent.x);
    int y = GameData.fixedToInt(parent.y);
    int particleCount = 1;
    int spread = 10;
    switch (type) {
      case 0:
      case 1:
        particleCount = 4;
        spread = 30;
        break;
      case 2:
        particleCount = 3;
        spread = 20;
        break;
    }
    for (int i = 0; i < particleCount; i++) {
      Actor particle = Actor.create((short) 42, x + Math.abs(rng.nextInt()) % spread - spread / 2, y + Math.abs(rng.nextInt()) % spread - spread / 2, Stage.layers[5], (short) 3, parent.groupId);
      particle.setup(0, (short) 136, (short) (i << 1), (short) 0, (short) 0, (short) 0, (short) 0);
    }
  }

  /**
   * Sends the enemies in enemyIds out one at a time. Event 0 resets, event 1 runs the stages each
   * frame, and event 2 reports that enemyId died. Stage 0 draws a wait, stage 1 counts it down and
   * sends a random live enemy, and stage 2 waits for that enemy's death, which returns to stage 0.
   * Stage 3 ends the level after a pause once none are left.
   */
  public static final void runEnemyStage(int event, int enemyId) {
    if (event == 0) {
      enemyAlive = new boolean[enemyIds.length];
      for (int i = 0; i < enemyIds.length; i++) { enemyAlive[i] = true; }
      spawnStage = 0;
      currentEnemyId = -1;
    }
    if (event == 1) {
      int maxTicks;
      int minTicks;
      int i;
      Actor enemy;
      switch (spawnStage) {
        case 0:
          maxTicks = GameData.fixedToInt(GameData.fixedDiv(maxSpawnTicks, speedFactor));
          minTicks = GameData.fixedToInt(GameData.fixedDiv(minSpawnTicks, speedFactor));
          // The delay falls in [minTicks, maxTicks), both scaled by speedFactor. Math.abs is
          // applied to the remainder because its sign follows nextInt.
          stageTimer = Math.abs(rng.nextInt() % (maxTicks - minTicks)) + minTicks;
          spawnStage = 1;
          cameraLocked = false;
          hasTarget = false;
          break;
        case 1:
          stageTimer--;
          if (stageTimer == 0) {
            int alive = 0;
            for (i = 0; i < enemyAlive.length; i++) {
              if (enemyAlive[i]) { alive++; }
            }
            if (alive > 0) {
              // pick the n-th enemy that is still alive
              int pick = Math.abs(rng.nextInt() % alive) + 1;
              for (i = 0; pick > 0; i++) if (enemyAlive[i]) { pick--; }
              i--;
              currentEnemyId = enemyIds[i];
              enemy = Actor.find((short) currentEnemyId);
              // The chosen enemy gets stage variable 0 set to 10 and variable 1 set to three
              // quarters of its distance to the player.
              Stage.setVar(enemy.parts[0], 0, (byte) 10);
              int dx = Math.abs(player.x - enemy.x);
              int dy = Math.abs(player.y - enemy.y);
              int heading = GameData.atan2Deg(dx, dy);
              int sine = GameData.sinDeg(heading);
              int distance;
              // The distance is dx / sin(heading), the length of the line to the player. Near 180
              // degrees it falls back to dy.
              if (heading < 175) { distance = GameData.fixedToInt(GameData.fixedDiv(dx, sine)); }
              else { distance = GameData.fixedToInt(dy); }
              Stage.setVar(enemy.parts[0], 1, (short) ((distance >> 2) * 3));
              targetX = enemy.x;
              targetY = enemy.y;
              cameraLocked = true;
              hasTarget = true;
              spawnStage = 2;
            }
            else {
              spawnStage = 3;
              stageTimer = GameData.fixedToInt(GameData.fixedDiv(idleTicks, speedFactor));
            }
          }
          return;
        case 3:
          if (stageTimer == 0) {
            // Raises 0x100, the same bit the level checkers set when a goal is met.
            flags2 |= 256;
          }
          else {
            stageTimer--;
          }
          return;
      }
    }
    if (event == 2) {
      boolean found = false;
      int i = 0;
      while (!found && i < enemyIds.length) {
        if (enemyIds[i] == enemyId) {
          enemyAlive[i] = false;
          if (enemyId == currentEnemyId) { spawnStage = 0; }
          found = true;
        }
        i++;
      }
      return;
    }
  }

  /**
   * Level script with three rounds. Step 0 waits until under 20 s remain, then sets tileKinds 2 to
   * 9 of layer 0 and shows a pausing message. Step 1 waits for the player within about 17 pixels
   * of marker 2 or 3. Reaching one runs a fade, a 4 s view of layer 4 and another fade, then
   * either a new 2-minute round or, after the third, the closing steps and the debrief. A timeout
   * restarts the stage.
   */
  public static final void updatePhase(int event) {
    // milliseconds left on the stage clock
    int remaining = (int) (timeLimit - (System.currentTimeMillis() - startTime - pauseElapsedMs - pausedTotalMs));
    if (event == 0) {
      phase = 3;
      phaseStep = 0;
      timeLimit = 120000L;
      for (int i = 2; i <= 9; i++) {
        Level.tileKinds[0][i] = 0;
        Level.flashCounters[0][i] = 0;
      }
    }
    if (event == 1) {
      switch (phaseStep) {
        case 0:
          if (remaining < 20000) {
            markPending();
            showMessage(89, 1);
            phaseStep = 1;
            for (int i = 2; i <= 9; i++) { Level.tileKinds[0][i] = 1; }
          }
          break;
        case 1:
          Level.findMarker(2);
          int dx = Level.markerX - GameData.fixedToInt(player.x);
          int dy = Level.markerY - GameData.fixedToInt(player.y);
          int dist2 = dx * dx + dy * dy;
          Level.findMarker(3);
          dx = Level.markerX - GameData.fixedToInt(player.x);
          dy = Level.markerY - GameData.fixedToInt(player.y);
          int dist3 = dx * dx + dy * dy;
          if (dist2 < 300 || dist3 < 300) {
            showMessage(90, 0);
            phaseDeadline = System.currentTimeMillis() + 2000L;
            done = true;
            // 327680 is 0x50000, bits 0x10000 and 0x40000, which stop the player update and clear
            // its hitMode.
            flags2 |= 327680;
            phaseStep = 2;
            setTarget((byte) 2, (short) 0, 0, 0);
            for (int i = 2; i <= 9; i++) {
              Level.tileKinds[0][i] = 0;
              Level.flashCounters[0][i] = 0;
            }
          }
          else if (remaining <= 0) {
            showMessage(90, 0);
            phaseDeadline = System.currentTimeMillis() + 2000L;
            phaseStep = 8;
            for (int i = 2; i <= 9; i++) {
              Level.tileKinds[0][i] = 0;
              Level.flashCounters[0][i] = 0;
            }
          }
          break;
        case 2:
          if (System.currentTimeMillis() > phaseDeadline) {
            resetFade();
            phaseStep = 3;
          }
          break;
        case 3:
          if (fadeFull) {
            Level.showLayer((byte) 4, (byte) 1);
            Level.animate = false;
            phaseStep = 4;
            phaseDeadline = System.currentTimeMillis() + 4000L;
            timerShown = false;
            Actor.remove((short) 27);
            Actor.remove((short) 9);
            Actor.remove((short) 13);
            Actor.remove((short) 40);
            for (int i = 40; i <= 52; i++) { Level.hideTile(i); }
          }
          break;
        case 4:
          if (System.currentTimeMillis() > phaseDeadline) {
            resetFade();
            phaseStep = 5;
          }
          break;
        case 5:
          if (fadeFull) {
            Level.hideLayer((byte) 4, (byte) 1);
            Level.animate = true;
            done = false;
            phase--;
            setTarget((byte) 1, (short) 1, 0, 0);
            // -327681 clears those two bits again.
            flags2 &= -327681;
            if (phase > 0) {
              for (int i = 40; i <= 52; i++) { Level.showTile(i); }
              phaseStep = 6;
            }
            else {
              phaseStep = 12;
            }
          }
          break;
        case 6:
          // fadeActive only goes false after paintFadeCircle has shrunk the fade back to 0, so the
          // restart waits for the fade to finish.
          if (!fadeActive) {
            showMessage(91, 1);
            phaseStep = 7;
            phaseDeadline = System.currentTimeMillis() + 3000L;
            timeLimit = 120000L;
            startTime = System.currentTimeMillis();
            pausedTotalMs = 0L;
            timerShown = true;
            if (player.health == 600 && lastHealth == 600) {
              lastHealth = 599;
            }
            player.health = 600;
          }
          break;
        case 7:
          if (System.currentTimeMillis() > phaseDeadline) {
            showMessage(92, 1);
            phaseStep = 0;
          }
          break;
        case 8:
          if (System.currentTimeMillis() > phaseDeadline) {
            resetFade();
            phaseStep = 9;
          }
          break;
        case 9:
          if (fadeFull) {
            Level.showLayer((byte) 4, (byte) 1);
            Level.animate = false;
            phaseStep = 10;
            phaseDeadline = System.currentTimeMillis() + 3000L;
            timerShown = false;
            // 131072 is 0x20000, which hides the actors that updateVisibility handles.
            flags2 |= 131072;
          }
          break;
        case 10:
          if (System.currentTimeMillis() > phaseDeadline) {
            showMessage(93, 0);
            phaseDeadline = System.currentTimeMillis() + 4000L;
            phaseStep = 11;
          }
          break;
        case 11:
          if (System.currentTimeMillis() > phaseDeadline) {
            // State 12 restarts the stage.
            setScreen(12, -1, true);
          }
          break;
        case 12:
          if (!fadeActive) {
            showMessage(94, 0);
            phaseStep = 13;
            phaseDeadline = System.currentTimeMillis() + 5000L;
          }
          break;
        case 13:
          if (System.currentTimeMillis() > phaseDeadline) {
            setScreen(9, 9, false);
          }
          break;
      }
    }
  }

  /**
   * Spawns falling objects just above the view. For a 120 s limit at speedFactor 1, the interval
   * shrinks from 100 to 70 frames as the clock runs down.
   */
  public static final void updateSpawner(int event) {
    int remaining = (int) (timeLimit - (System.currentTimeMillis() - startTime - pauseElapsedMs - pausedTotalMs));
    int minSpawn = GameData.fixedDiv(GameData.intToFixed(100), speedFactor);
    int maxSpawn = GameData.fixedDiv(GameData.intToFixed(70), speedFactor);
    if (event == 0) {
      spawnInterval = GameData.fixedToInt(minSpawn);
      warningStage = 0;
      lastHitTick = currentTick;
      warned = false;
      // The secondary bar starts full at 800.
      secondaryShown = 800;
      secondaryLastValue = 800;
      secondaryValue = 800;
      secondaryMax = 800;
    }
    // spawnInterval must be nonzero here, so event 0 has to run first. Nothing spawns in the last 8
    // s.
    if (currentTick % spawnInterval == 0 && remaining > 8000) {
      int x = GameData.fixedToInt(Level.cameraX[Level.currentIndex]);
      int y = GameData.fixedToInt(Level.cameraY[Level.currentIndex]);
      // The angle runs from 130 to 229, a downward spread.
      int angle = 100 + 30 + Math.abs(rng.nextInt()) % 100;
      int speed = GameData.decimalToFixed(12, 1);
      int dx = GameData.fixedMul(GameData.sinDeg(angle), speed);
      int dy = -GameData.fixedMul(GameData.cosDeg(angle), speed);
      Actor obj = Actor.create((short) 69, x + Math.abs(rng.nextInt() % 120), y - 20, Stage.layers[4], (short) 3, (short) -1);
      obj.setup(0, (short) 173, (short) (Math.abs(rng.nextInt()) % 5), (short) dx, (short) dy, (short) 0, (short) 0);
      // the spawn interval shrinks as the clock runs down
      spawnInterval = GameData.fixedToInt(GameData.fixedMul(minSpawn - maxSpawn, GameData.fixedDiv(GameData.intToFixed(remaining), GameData.intToFixed(120000))) + maxSpawn);
    }
    // Time running out raises bit 256 only if the 0x8000 bit (set when secondaryValue reaches 0) is still
    // clear.
    if (remaining <= 0 && (flags2 & 0x8000) == 0) {
      flags2 |= 256;
    }
  }

  public static final void handleEntity(Actor actor, int event, int subtype) {
     if (event == 0) {
        int viewBottom = GameData.fixedToInt(Level.cameraY[Level.currentIndex]) + 168;
        // A hit counts only below viewBottom (tile y + 168) and at least 21 ticks after the last
        // one, so one object cannot drain secondaryValue on several frames in a row.
        if (GameData.fixedToInt(actor.y) > viewBottom && currentTick - lastHitTick > 20) {
           // Sets GameScreen.shakeTime to 30 for a counted hit.
           GameScreen.shakeTime = 30;
           lastHitTick = currentTick;
           switch (subtype) {
           case 0:
              secondaryValue -= 150;
              break;
           case 1:
              secondaryValue -= 100;
              break;
           case 2:
              secondaryValue -= 75;
              break;
           case 3:
           case 4:
              secondaryValue -= 50;
              break;
           }
           if (secondaryValue < 0) {
              secondaryValue = 0;
           }
           if (countdown == 1) {
              showMessage(46, 1);
              countdown = 0;
           }
           // With secondaryMax at 800 the thresholds are 400 and 200. A hit that jumps past a band skips
           // its message but still advances the stage. For example, 250 minus 150 gives 100, which
           // moves warningStage 0 to 1 to 2 in this one call with only message 106.
           if (warningStage == 0 && secondaryValue < secondaryMax >> 1) {
              if (secondaryValue >= secondaryMax >> 2) {
                 showMessage(105, 2);
              }
              warningStage = 1;
           }
           if (warningStage == 1 && secondaryValue < secondaryMax >> 2) {
              if (secondaryValue >= 1) {
                 showMessage(106, 2);
              }
              warningStage = 2;
           }
           if (secondaryValue == 0) {
              flags2 |= 32768;
           }
        }
        actor.flags |= 2;
     }
     else {
        if (event != 1) {
           return;
        }
        spawnBurst(actor, subtype);
        int remaining = (int) (timeLimit - (System.currentTimeMillis() - startTime - pauseElapsedMs - pausedTotalMs));
        // The warning shows once, on the first destruction with under 90 s left. Every other
        // destruction rolls a drop.
        if (remaining < 90000 && !warned) {
           spawnPickup(actor.x, actor.y, (short) 105, (short) 3, 32);
           warned = true;
        }
        else {
           rollDrop(actor.x, actor.y);
        }
        if (subtype == 0 || subtype == 1) {
           // Each fragment gets 1 to 3 pieces. Its setup value comes out as 3 or 4.
           int count = 1 + Math.abs(rng.nextInt()) % 3;
           for (int i = 0; i < count; i++) {
              int angle = 100 + 30 + Math.abs(rng.nextInt()) % 100;
              int speed = GameData.decimalToFixed(12, 1);
              Actor piece = Actor.create((short) 69, GameData.fixedToInt(actor.x), GameData.fixedToInt(actor.y), Stage.layers[4], (short) 3, actor.groupId);
              piece.setup(0, (short) 173, (short) (2 + Math.abs(rng.nextInt()) % 2 + 1), (short) GameData.fixedMul(GameData.sinDeg(angle), speed), (short) -GameData.fixedMul(GameData.cosDeg(angle), speed), (short) 0, (short) 0);
           }
        }
     }
  }

  /**
   * Points the target at actors 9 to 16 that have flag 4. Each match overwrites the last, so the
   * highest such id wins, and actor 1 is used when none has the flag.
   */
  public static final void targetFlaggedActors(int phase) {
     boolean found = false;
     for (short id = 9; id <= 16; id++) {
        Actor l = Actor.find(id);
        if (l == null || (l.flags & 4) == 0) {
           continue;
        }
        setTarget((byte) 1, id, 0, 0);
        found = true;
     }
     if (!found) {
        setTarget((byte) 1, (short) 1, 0, 0);
     }
  }

  /**
   * Phase 1 grants one special shot, and phase 2 cuts maxSway to 95%, so 100 becomes 95.
   */
  public static final void applyDifficulty(int phase) {
     switch (phase) {
     case 0:
        break;
     case 1:
        specialAmmo = 1;
        break;
     case 2:
        maxSway *= 95;
        maxSway /= 100;
        break;
     }
  }

  /**
   * Points the compass at actor 29 while it exists and is active, and turns it off otherwise.
   */
  public static final void updateTarget() {
     Actor player = Actor.find((short) 29);
     if (player == null || player.active == 0) {
        cameraLocked = false;
        hasTarget = false;
        return;
     }
     targetX = player.x;
     targetY = player.y;
     cameraLocked = true;
     hasTarget = true;
  }

  /**
   * Clears tiles 2 to 9 of layer 0 and their flash counters, as updatePhase does.
   */
  public static final void resetHitCounters() {
     for (int i = 2; i <= 9; i++) {
        Level.tileKinds[0][i] = 0;
        Level.flashCounters[0][i] = 0;
     }
  }

  /**
   * Starts paintFadeCircle's growing phase from 0.
   */
  public static final void resetFade() { fadeLevel = 0; fadeFull = false; fadeActive = true; }

  /**
   * Five filled ellipses from grey outside to white inside, grown by 10 per frame to 100 and then
   * shrunk. At 100 the largest is 180 by 252 round (60, 84), which covers the whole 120x168
   * playfield. The sizes are taken before the step, so the drawing lags by one step.
   */
  public static final void paintFadeCircle(Graphics g) {
    if (fadeActive) {
      int step = GameData.fixedToInt(GameData.fixedMul(GameData.intToFixed(10), speedFactor));
      int tx = 90 * fadeLevel / 100;
      int ty = 126 * fadeLevel / 100;
      int tw = 180 * fadeLevel / 100;
      int th = 252 * fadeLevel / 100;
      if (fadeFull) {
        fadeLevel -= step;
        if (fadeLevel <= 0) { fadeActive = false; return; }
      }
      else {
        fadeLevel += step;
        if (fadeLevel >= 100) { fadeLevel = 100; fadeFull = true; }
      }
      GameScreen.clipPlayfield(g);
      for (int i = 5; i >= 1; i--) {
        // shade runs from 204 for the outer ellipse up to 255 for the innermost.
        int shade = 192 + 63 * (6 - i) / 5;
        g.setColor(shade, shade, shade);
        g.fillArc(60 - tx * i / 5, 84 - ty * i / 5, tw * i / 5, th * i / 5, 0, 360);
      }
    }
  }

  /**
   * Makes an actor wander around a point. Mode 0 saves the current position as the centre in stage
   * and size. Each call moves 1/divisor of the way to homeX and homeY, and once within 5120 on
   * both axes it picks a new point radius away from the centre.
   */
  public static final void moveSprite(Actor l, int mode, int divisor, int radius) {
    if (mode == 0) {
      l.homeX = l.stage = l.x;
      l.homeY = l.size = l.y;
    }
    int dx = l.homeX - l.x;
    l.x += dx / divisor;
    int dy = l.homeY - l.y;
    l.y += dy / divisor;
    if (Math.abs(dx) < 5120 && Math.abs(dy) < 5120) {
      // pick a new random point on the circle around the origin
      int angle = Math.abs(rng.nextInt()) % 360;
      l.homeX = l.stage + GameData.sinDeg(angle) * radius;
      l.homeY = l.size - GameData.cosDeg(angle) * radius;
    }
  }

  /**
   * Draws a double ellipse sized by boostLevel, blue with a red-green level that moves by 10 per
   * call between 128 and 255.
   */
  public static final void paintPulseRing(Graphics g, int x, int y, byte direction) {
    int rx;
    int ry;
    int rw;
    switch (controlStyle) {
      case 1:
        // direction selects a byte pair, so with 32 bytes it must stay in 0-15.
        rx = ringRadii[direction << 1];
        ry = ringRadii[(direction << 1) + 1];
        rw = 40;
        break;
      default:
        rx = 13;
        ry = 18;
        rw = 26;
        break;
    }
    // boostLevel acts as a percentage of the ring size.
    rx = rx * boostLevel / 100;
    ry = ry * boostLevel / 100;
    rw = rw * boostLevel / 100;
    int rh = 40 * boostLevel / 100;
    GameScreen.clipPlayfield(g);
    g.setColor(pulseColor, pulseColor, 255);
    g.drawArc(x - rx, y - ry, rw, rh, 0, 360);
    g.drawArc(x - (rx - 1), y - (ry - 1), rw - 2, rh - 2, 0, 360);
    // swing the ring colour between 128 and 255
    if (pulseDown) {
      pulseColor += 10;
      if (pulseColor > 255) { pulseColor = 255; pulseDown = false; return; }
    }
    else {
      pulseColor -= 10;
      if (pulseColor < 128) { pulseColor = 128; pulseDown = true; return; }
    }
  }

  /**
   * Actor flag 512 marks a flash in progress, and paintFlash clears it when the flash is done.
   */
  public static final void startFlash(Actor l) { flashLevel = 0; flashFull = false; l.flags |= 512; }

  /**
   * Works like paintFadeCircle but is centred on (cx, cy) and reaches 100 by 40 at level 100,
   * where tx is 50, tw 100, ty 20 and th 40.
   */
  public static final void paintFlash(Graphics g, Actor target, int cx, int cy) {
    int step = GameData.fixedToInt(GameData.fixedMul(GameData.intToFixed(10), speedFactor));
    int tx = 30 * flashLevel / 60;
    int ty = 20 * flashLevel / 100;
    int tw = 60 * flashLevel / 60;
    int th = 40 * flashLevel / 100;
    if (flashFull) {
      flashLevel -= step;
      if (flashLevel <= 0) { target.flags &= -513; return; }
    }
    else {
      flashLevel += step;
      if (flashLevel >= 100) { flashLevel = 100; flashFull = true; }
    }
    GameScreen.clipPlayfield(g);
    for (int i = 5; i >= 1; i--) {
      int shade = 192 + 63 * (6 - i) / 5;
      g.setColor(shade, shade, shade);
      g.fillArc(cx - tx * i / 5, cy - ty * i / 5, tw * i / 5, th * i / 5, 0, 360);
    }
  }

  /**
   * Target marker animated through the actor's stage and size. Stage 0 draws a cross outlined in
   * black that grows until size passes 10. Stage 1 draws a box growing to 7 with ticks running out
   * from each side.
   */
  public static final void paintMarker(Graphics g, Actor l, int cx, int cy) {
    GameScreen.clipPlayfield(g);
    switch (l.stage) {
      case 0:
        for (int d = -1; d <= 1; d++) {
          if (d == 0) { g.setColor(255, 0, 0); }
          else { g.setColor(0, 0, 0); }
          g.drawLine(cx + d, cy - l.size, cx + d, cy + l.size);
          g.drawLine(cx - l.size, cy + d, cx + l.size, cy + d);
        }
        l.size += 2;
        if (l.size > 10) { l.stage = 1; l.size = 0; return; }
        break;
      case 1:
        g.setColor(255, 0, 0);
        g.drawRect(cx - l.size, cy - l.size, l.size << 1, l.size << 1);
        g.setColor(0, 0, 0);
        g.drawRect(cx - l.size - 1, cy - l.size - 1, (l.size << 1) + 2, (l.size << 1) + 2);
        for (int d = -1; d <= 1; d++) {
          if (d == 0) { g.setColor(255, 0, 0); }
          else { g.setColor(0, 0, 0); }
          g.drawLine(cx + d, cy - 10 - l.size, cx + d, cy - l.size - 1);
          g.drawLine(cx + d, cy + l.size + 1, cx + d, cy + 10 + l.size);
          g.drawLine(cx - 10 - l.size, cy + d, cx - l.size - 1, cy + d);
          g.drawLine(cx + l.size + 1, cy + d, cx + 10 + l.size, cy + d);
        }
        l.size++;
        if (l.size > 7) { l.size = 7; }
        break;
    }
  }


    /**
     * Per-level set-up after loading. It clears the level switches, sets the time limit, spawn
     * lists, HUD options and countdown goal for currentLevel, builds titleText and zeroes the shot
     * counters.
     */
    public static final void configureLevel() {

        canTrack     = false;
        canMove       = false;
        timerShown        = false;
        cameraLocked   = false;
        bonusRound = false;
        fadeActive        = false;
        done        = false;
        Level.layerOffset = 0;

        switch (currentLevel) {
            case 1: {
                countdown = 90;
                break;
            }
            case 2: {
                allocateSpawns(1);
                loadSpawnList(stageTwoSpawns, (short) 51, 0);
                timeLimit = 150000L;
                canTrack = true;
                canMove   = true;
                timerShown    = true;
                cameraLocked = true;
                countdown = 0;
                overlayOffsetX = 0;
                overlayOffsetY = 108;
                overlayWidth = 20;
                overlayHeight = 16;
                break;
            }
            // Level 4 adds the star field and then runs level 19's set-up.
            case 4: initStarField();
            case 19: {
                allocateSpawns(1);
                loadSpawnList(stageFourSpawns, (short) 53, 0);
                if (currentLevel == 4) {
                    timeLimit = 120000L;
                    Level.layerOffset = 16;
                } else {
                    timeLimit = 120000L;
                }
                canTrack = true;
                canMove   = true;
                timerShown    = true;
                cameraLocked = true;
                countdown = 0;
                overlayOffsetX = 24;
                overlayOffsetY = 84;
                overlayWidth = 29;
                overlayHeight = 13;
                break;
            }
            case 5:
            case 12:
                bonusRound = true;
                break;
            case 6: {
                allocateSpawns(2);
                loadSpawnList(stageSixSpawns, (short) 51, 0);
                loadSpawnList(stageSixExtraSpawns, (short) 64, 1);
                timeLimit = 180000L;
                canTrack = true;
                canMove   = true;
                timerShown    = true;
                cameraLocked = true;
                countdown = 0;
                overlayOffsetX = 0;
                overlayOffsetY = 108;
                overlayWidth = 20;
                overlayHeight = 16;
                break;
            }
            case 7: {
                countdown = 1;
                break;
            }
            case 8: {
                timerShown  = true;
                countdown = 40;
                break;
            }
            case 9: {
                timeLimit = 210000L;
                timerShown    = true;
                countdown = 17;
                break;
            }
            case 11: {
                timeLimit = 120000L;
                countdown = 1;
                bonusRound = true;
                break;
            }
            case 13: {
                initStarField();
                allocateSpawns(1);
                loadSpawnList(stageThirteenSpawns, (short) 75, 0);
                timeLimit = 105000L;
                timerShown    = true;
                canTrack = true;
                cameraLocked = true;
                canMove   = true;
                overlayOffsetX = 24;
                overlayOffsetY = 97;
                overlayWidth = 22;
                overlayHeight = 14;
                Level.layerOffset = 16;
                break;
            }
            // Level 14's first part is timed, and its second part is a bonus round.
            case 14: {
                if (stepCounter == 0) {
                    timeLimit = 195000L;
                    timerShown    = true;
                    countdown = 1;
                } else {
                    bonusRound = true;
                }
                break;
            }
            case 15: {
                timeLimit = 300000L;
                timerShown    = true;
                countdown = 31;
                break;
            }
            case 16: {
                timeLimit = 180000L;
                timerShown    = true;
                countdown = 17;
                break;
            }
            case 17: {
                countdown = 40;
                break;
            }
            case 18: {
                initSparks();
                break;
            }
            case 20: {
                bonusRound = true;
                countdown = 9;
                break;
            }
            case 22: {
                countdown = 19;
                break;
            }
        }

        if (currentLevel == 0) {
            titleText = GameData.texts[31];
        } else if (isBonusLevel(currentLevel)) {
            titleText = GameData.texts[32] + (currentLevel - 20);
            // Bit 0x200000 selects the bonus-level variants of drawing and firing.
            flags2 |= 0x200000;
        } else {
            titleText = GameData.texts[30] + currentLevel;
        }

        liveShots2 = 0;
        liveShots0 = 0;
        liveShots1 = 0;
    }

    /**
     * Builds bodyText for the pause box: a label, an optional count, then the goal text with a
     * status suffix chosen per level. Level 14's part 1 has the label only.
     */
    public static final void buildStatusText() {

        int labelIndex = 209 + currentLevel;
        boolean withGoal = true;
        if (currentLevel == 14 && stepCounter == 1) {
            labelIndex = 232;
            withGoal = false;
        }

        bodyText = null;
        bodyText = GameData.texts[207] + GameData.texts[labelIndex];

        switch (currentLevel) {
            case 9:
            case 15:
            case 16:
            case 22:
                // Drops the last character before appending the count in brackets.
                bodyText  = bodyText.substring(0, bodyText.length() - 1);
                bodyText += "(" + String.valueOf(countdown) + GameData.texts[44] + ")||";
                break;
        }


        if (!withGoal) return;

        bodyText += GameData.texts[208] + GameData.texts[233 + currentLevel];

        bodyText = bodyText.substring(0, bodyText.length() - 1);

        switch (currentLevel) {
            case 1:
            case 8:
            case 17: {

                if (countdown != 0) {
                    bodyText += "(" + String.valueOf(countdown) + GameData.texts[44] + ")";
                } else {
                    bodyText += "(" + GameData.texts[258] + ")";
                }

                break;
            }
            case 2:
            case 3:
            case 4:
            case 5:
            case 9:
            case 10:
            case 15:
            case 16:
            case 19: {

                if ((flags2 & 0x200) != 0) {
                    bodyText += GameData.texts[45];
                }

                break;
            }
            case 6: {

                // Level 6 shows how many entries of list 1 are left.
                int remaining = spawnCounts[1] - killCounts[1];
                bodyText += "(" + String.valueOf(remaining) + GameData.texts[44] + ")";
                break;
            }
            case 14: {

                if (stepCounter == 0 && (flags2 & 0x200) != 0) {
                    bodyText += GameData.texts[45];
                }

                break;
            }
            case 11: {

                if (countdown == 0) {
                    bodyText += GameData.texts[45];
                }

                break;
            }
            case 20: {

                if (countdown == 0) {
                    bodyText += "(" + GameData.texts[258] + ")";
                }

                break;
            }
        }


    }

    /**
     * Drops the spawn lists and effect pools of the level just left.
     */
    public static final void clearSpawns() {

        spawnX = null;
        spawnY   = null;
        spawnDone = null;
        spawnCounts   = null;
        killCounts   = null;
        spawnIds  = null;
        enemyAlive   = null;
        currentEnemyId = -1;
        freeStarField();
        freeSparks();

    }

    /**
     * One row per list. loadSpawnList fills each row.
     */
    private static void allocateSpawns(int count) {
        spawnX = new int[count][];
        spawnY   = new int[count][];
        spawnDone = new boolean[count][];
        spawnCounts   = new int[count];
        killCounts   = new int[count];
        spawnIds = new int[count][];
        spawnTypes   = new short[count];
    }

    /**
     * spawnCounts[i] holds the list size and killCounts[i] the kills so far; ids is kept by
     * reference, so the static lists must not be changed.
     */
    private static void loadSpawnList(int[] ids, short type, int i) {
        int j = ids.length;
        spawnCounts[i] = j;
        killCounts[i] = 0;
        spawnTypes  [i] = type;
        spawnX[i] = new int[j];
        spawnY[i] = new int[j];
        spawnDone[i] = new boolean[j];
        spawnIds[i] = ids;

        for (int k = 0; k < j; k++) {

            // Each id names a tile on the marker layer, and that tile's grid cell becomes the
            // spawn's position.
            Level.findTile((byte) Level.markerLayer, ids[k]);
            spawnX  [i][k]  = GameData.intToFixed(Level.markCol * Level.tileWidth);
            spawnY[i][k] = GameData.intToFixed(Level.markRow * Level.tileHeight);
            spawnDone[i][k] = false;
        }

    }

    /**
     * Moves a listed spawn's stored position, so the compass follows a moving actor. An unknown id
     * changes nothing.
     */
    private static void updateSpawn(int spawnId, int list, int x, int y) {

        int total = spawnCounts[list];

        for (int n = 0; n < total; n++) {
            if (spawnIds[list][n] == spawnId) {

                spawnX  [list][n]  = x;
                spawnY[list][n] = y;

                return;
            }
        }


    }

    /**
     * Finds the list whose type equals actor's kind, marks spawnId done and counts the kill.
     * actor.kind must be in spawnTypes.
     */
    public static final void markSpawnKilled(Actor actor, int spawnId) {

        int i = 0;
        boolean found = false;

        while (!found) {

            if (spawnTypes[i] == actor.kind) {
                found = true;
            } else {
                i++;
            }
        }

        for (int j = 0; j < spawnCounts[i]; j++) {
            if (spawnIds[i][j] == spawnId) {

                spawnDone[i][j] = true;
                killCounts[i]++;

                if (actor.kind == 51) {

                    // Kind 51 is shifted back by the level shift and given flag 0x40.
                    actor.x  -= Level.shiftX;
                    actor.y -= Level.shiftY;
                    actor.flags |= 0x40;
                }

                return;
            }
        }


    }

    /**
     * Compass target: the nearest spawn in list 0 not yet done, by squared pixel distance. When
     * none is left, hasTarget is cleared.
     */
    public static final void findNearestSpawn() {

        if (!canTrack)  return;

        if (player == null) {
            hasTarget = false;
            return;
        }

        boolean found = false;
        int bestDistance = 9999999;
        int bestIndex = -1;

        int playerX = GameData.fixedToInt(player.x);
        int playerY = GameData.fixedToInt(player.y);

        for (int n = 0; n < spawnCounts[0]; n++) {

            int spawnXUnits = GameData.fixedToInt(spawnX  [0][n]);
            int spawnYUnits = GameData.fixedToInt(spawnY[0][n]);
            int distance = (playerX - spawnXUnits) * (playerX - spawnXUnits) + (playerY - spawnYUnits) * (playerY - spawnYUnits);

            if (distance < bestDistance && !spawnDone[0][n]) {
                found = true;
                bestDistance = distance;
                bestIndex = n;
            }
        }

        if (found) {
            targetX = spawnX  [0][bestIndex];
            targetY = spawnY[0][bestIndex];
            hasTarget = true;
        } else {
            hasTarget = false;
        }
    }

    public static final void easeTowardCorner(Actor car) {
        // Each call closes a share of the gap to the point 15, 12, sized by speedFactor.
        int factor = GameData.fixedMul(GameData.decimalToFixed(15, 2), speedFactor);
        car.x = GameData.fixedMul(GameData.intToFixed(15) - car.x, factor) + car.x;
        car.y = GameData.fixedMul(GameData.intToFixed(12) - car.y, factor) + car.y;
    }

    /**
     * Levels 21 and 22 are the bonus levels.
     */
    public static final boolean isBonusLevel(int i) {

        if (i == 21 || i == 22) return true;
        else return false;

    }

    /**
     * Counts a hit toward the countdown only for the listed levels and actor kinds.
     */
    public static final void onHit(Actor car) {
        boolean counts = false;

        switch (currentLevel) {
            case 1:
            case 8:
            case 9:
            case 15:
            case 16:
            case 17:
            case 22: {
                if (car.kind == 9) counts = true;
                break;
            }
            case 20: {
                if (car.kind == 24 || car.kind == 33) counts = true;
                break;
            }
        }

        if (counts) tickCountdown();
    }

    /**
     * Announces the count at set values. For example, on level 1 the counts 50, 20 and 10 show
     * message 57 prefixed with the number.
     */
    public static final void tickCountdown() {
        if (countdown <= 0) return;

        countdown--;
        boolean announce  = false;
        boolean announceRemaining = false;
        boolean announceBonus = false;

        if (currentLevel == 1 && (countdown == 50 || countdown == 20 || countdown == 10)) announce  = true;
        if (currentLevel == 8 && (countdown == 25 || countdown == 10)) announce = true;
        if (currentLevel == 9 && (countdown == 10 || countdown == 5 || countdown == 1)) announceRemaining = true;
        if (currentLevel == 15 && (countdown == 10 || countdown == 5 || countdown == 1)) announceRemaining = true;
        if (currentLevel == 16 && (countdown == 10 || countdown == 5 || countdown == 1)) announceRemaining = true;
        if (currentLevel == 22 && (countdown == 10 || countdown == 5 || countdown == 1)) announceBonus = true;
        if (currentLevel == 17 && (countdown == 20 || countdown == 10)) announce = true;

        if (announce) {

            GameLogic.setMessageText(String.valueOf(countdown) + " ");
            showMessage(57, 2);
        }

        if (announceRemaining) {

            GameLogic.setMessageText(String.valueOf(countdown) + " ");

            if (countdown == 1) {
                showMessage(59, 2);
            } else {
                showMessage(58, 2);
            }
        }

        if (announceBonus) {

            GameLogic.setMessageText(String.valueOf(countdown) + " ");

            if (countdown == 1) {
                showMessage(61, 2);
            } else {
                showMessage(60, 2);
            }
        }

        // Reaching 0 shows message 47, except on levels 9, 15 and 16, where checkExitTimer ends
        // the level instead.
        if (countdown == 0 && currentLevel != 9 && currentLevel != 15 && currentLevel != 16) showMessage(47, 1);

    }

    /**
     * Decides whether the finished level's goal was met. Depending on the level that means
     * countdown at 0, countdown at 1 (set by the checkers when the goal beat the clock), no
     * timeout bit 0x200, or always.
     */
    public static final void unlockLevel() {
        boolean completed = false;

        switch (currentLevel) {
            case 1:
            case 8:
            case 17:
            case 20: {
                if (countdown == 0) completed = true;
                break;
            }
            case 2:
            case 4:
            case 6:
            case 11:
            case 14:
            case 19: {
                if (countdown == 1) completed = true;
                break;
            }
            case 3:
            case 5:
            case 9:
            case 10:
            case 15:
            case 16: {
                completed = (flags2 & 0x200) == 0;
                break;
            }
            default: {
                completed = true;
                break;
            }
        }

        if (!GameData.achieved[currentLevel] && completed) GameData.achieved[currentLevel] = true;
    }

    public static final void checkTimers() {

        // Milliseconds left, after subtracting pauseElapsedMs and pausedTotalMs from the wall-clock
        // span; e.g. limit 150000, 40000 since start, 5000 elapsed, 0 accumulated gives 115000.
        int remainingMs = (int) (timeLimit - ((System.currentTimeMillis() - startTime) - pauseElapsedMs - pausedTotalMs));

        // Picks the timer rule for the current level. Other levels have no time check here.
        switch (currentLevel) {

            case 2:
            case 4:
            case 19: {
                checkBonusTimer(remainingMs);
                break;
            }

            case 6: {
                checkWaveTimer(remainingMs);
                break;
            }

            case 9:
            case 15:
            case 16: {
                checkExitTimer(remainingMs);
                break;
            }

            case 13: {
                checkGoalTimer(remainingMs);
                break;
            }

            case 14: {
                checkRetryTimer(remainingMs);
                break;
            }

            case 22: {
                if (countdown == 0) flags2 |= 0x100;
                break;
            }
        }

    }

    public static final void checkBonusTimer(int remainingMs) {

        // With all of list 0 killed the level ends with 0x100, and countdown 1 records that it was
        // in time, which unlockLevel counts as completion.
        if (spawnCounts[0] == killCounts[0]) {
            flags2 |= 0x100;

            if (remainingMs > 0) countdown = 1;

            return;
        }

        // When time runs out, message 46 and bit 0x200 are set once, and the level goes on.
        if (remainingMs <= 0 && (flags2 & 0x200) == 0) {
            showMessage(46, 1);
            flags2 |= 0x200;
        }

    }

    public static final void checkWaveTimer(int remainingMs) {

        if ((flags2 & 0x8100) != 0) return;

        // Both lists cleared means the level is done in time. List 0 cleared at timeout means done
        // but with countdown 0, and list 0 not cleared at timeout sets 0x8000.
        if (spawnCounts[0] == killCounts[0] && killCounts[1] == spawnCounts[1]) {
            flags2 |= 0x100;
            countdown = 1;
        }

        if (spawnCounts[0] == killCounts[0] && remainingMs <= 0) {

            flags2 |= 0x100;
            countdown = 0;
            return;
        }

        if (spawnCounts[0] != killCounts[0] && remainingMs <= 0) flags2 |= 0x8000;
    }

    public static final void checkExitTimer(int remainingMs) {

        // The countdown reaching 0 ends the level. A timeout before that sets 0x200, which
        // unlockLevel reads as not completed.
        if (countdown == 0) {
            flags2 |= 0x100;
            return;
        }

        if (remainingMs <= 0 && (flags2 & 0x200) == 0) {
            showMessage(46, 1);
            flags2 |= 0x200;
        }

    }

    public static final void checkGoalTimer(int remainingMs) {

        if ((flags2 & 0x8100) != 0) return;

        // With all of list 0 killed the level ends, and a timeout before that sets 0x8000.
        if (spawnCounts[0] == killCounts[0]) {
            flags2 |= 0x100;
            return;
        }

        if (remainingMs <= 0) flags2 |= 0x8000;

    }

    public static final void checkRetryTimer(int remainingMs) {

        // Only part 0 of level 14 is timed. A timeout before either end bit sets 0x200 and
        // countdown 0, which unlockLevel reads as not completed.
        if (stepCounter != 0) return;

        if ((flags2 & 0x300) == 0 && remainingMs <= 0) {

            showMessage(46, 1);
            flags2 |= 0x200;
            countdown = 0;
        }

    }

    public static final void recordKill(short kind) {

        // Only these kinds raise enemyTotal; others are ignored.
        switch (kind) {
            case 9:
            case 15:
            case 24:
            case 33:
            case 96:
                enemyTotal++;
                break;
        }

    }

    /**
     * Empties the ring of ticks and the run count used by updateStuckCounter.
     */
    public static final void initTickHistory() {
        tickHistory = new int[10];
        historyTail = 0;
        historyHead = 0;
        stuckCount = 0;
        historySamples = 0;
    }

    public static final void clearTickHistory() {
        tickHistory = null;
    }

    /**
     * Records this call's tick in a ring of 10. From the tenth call on, if this call came less
     * than 300 ticks after the call eight before it, stuckCount rises, and otherwise it resets.
     * The return value is that run length.
     */
    public static final int updateStuckCounter() {

        tickHistory[historyHead++] = currentTick;

        if (historyHead == 10) historyHead = 0;

        // Once the ring is full the tail stays one slot ahead of the head, at the entry eight
        // calls before the newest.
        if (historyTail == historyHead) {
            historyTail++;

            if (historyTail == 10) historyTail = 0;
        }

        historySamples++;

        if (historySamples < 10) return 0;

        if (currentTick - tickHistory[historyTail] < 300) {
            stuckCount++;
        } else {
            stuckCount = 0;
        }

        return stuckCount;
    }

    /**
     * Four groups of four actor ids, all empty (-1), each with a bitmask of held slots.
     */
    public static final void initSlots() {

        slots = new short[16];
        slotMask = new byte[4];

        for (int i = 0; i < 16; i++) slots[i] = -1;

        slotHead = 0;
    }

    public static final void clearSlots() {

        slots = null;
        slotMask = null;
    }

    /**
     * Writes four ids into the next group in turn, wrapping after four groups, and marks which of
     * them are not -1.
     */
    public static final void pushSlots(short first, short second, short third, short fourth) {

        int i = slotHead << 2;

        slots[i++] = first;
        slots[i++] = second;
        slots[i++] = third;
        slots[i] = fourth;

        // one bit per occupied slot of this group of four
        byte mask = 0;

        if (first != -1) mask |= 1;
        if (second != -1) mask |= 2;
        if (third != -1) mask |= 4;
        if (fourth != -1) mask |= 8;

        slotMask[slotHead++] = mask;

        if (slotHead == 4) slotHead = 0;

    }

    /**
     * Clears the bit for car's id. When the last bit of its group goes, a rating text rises from
     * the car and a drop is rolled. An id not in the slots is ignored.
     */
    public static final void releaseSlot(Actor car) {
        int index = 0;
        boolean found = false;

        short id = car.id;

        while (index < 16 && !found) {

            if (slots[index] == id) {
                found = true;
            } else {
                index++;
            }

        }

        if (!found) return;

        int group = index >> 2;

        // index - group × 4 is the position 0 to 3 within the group.
        slotMask[group] &= ~(1 << index - (group << 2));

        // the whole group has been released
        if (slotMask[group] == 0) {

            burstX3 = car.x;
            burstY3 = car.y;
            burstStartTick3 = currentTick;

            int angle;

            // Burst moves at 250 times sin and negated cos of a random whole-degree angle.
            burstVX3 = 250 * GameData.sinDeg(angle = Math.abs(rng.nextInt()) % 360);
            burstVY3 = -(250 * GameData.cosDeg(angle));

            ratingIndex = Math.abs(rng.nextInt() % ratingCodes.length);
            rollDrop(car.x, car.y);
        }

    }

    /**
     * Aims the car at the result of a wide scan and sets a turn speed of 6.
     */
    public static final void randomizeSteer(Actor car, int mask) {

        car.targetHeading  = GameData.intToFixed(Actor.scanForTarget(car, 200, 360, mask));
        car.turnSpeed = GameData.intToFixed(6);

    }

    /**
     * Escort behaviour. Within 60 pixels the car copies the player's heading and speed and turns
     * toward a scanned target within 30 degrees. Further out it heads for the player, and its
     * speed scales from minFactor at 60 pixels to maxFactor at 120 or more, so 90 pixels gives the
     * midpoint.
     */
    public static final void steerTowardTarget(Actor car) {
        int dx  = Math.abs(player.x  - car.x);
        int dy  = Math.abs(player.y - car.y);
        int heading = GameData.atan2Deg(dx, dy);
        int sine = GameData.sinDeg(heading);
        int distance  = heading < 175 ? GameData.fixedToInt(GameData.fixedDiv(dx, sine)) : GameData.fixedToInt(dy);
        int steer  = Actor.scanForTarget(car, 300, 30, 8);

        if (distance < 60) {

            car.targetHeading  = player.targetHeading;
            car.targetSpeed = player.targetSpeed;

            if (Actor.targetFound && steer < 30) {
                car.targetHeading = GameData.intToFixed(GameData.atan2Deg(Actor.foundTarget.x  - car.x, Actor.foundTarget.y - car.y));
            }

        } else {

            int toPlayer = GameData.atan2Deg(player.x - car.x, player.y - car.y);
            car.targetHeading = GameData.intToFixed(toPlayer);
            int turn = toPlayer - GameData.fixedToInt(car.heading);

            if (turn < 0)  turn  = -turn;
            if (turn > 180) turn = 360 - turn;
            // Under 25 degrees off, the current heading is kept.
            if (turn < 25) car.targetHeading = car.heading;

            if (distance > 120) distance = 120;

            int ratio = GameData.fixedDiv(GameData.intToFixed(distance - 60), GameData.intToFixed(60));
            car.targetSpeed = GameData.fixedMul(maxFactor - minFactor, ratio) + minFactor;
        }

        // While alerted, an effect is spawned every FLIGHT_FIRE_INTERVAL ticks.
        if (currentTick % GameData.fixedToInt(FLIGHT_FIRE_INTERVAL) == 0 && Actor.targetFound) {
            spawnAtAngle(20, 124, car.x, car.y, car.angle, car.angle, GameData.intToFixed(7), 24, 3);
        }

    }

    public static final void syncFromPartner(Actor car, int partnerId) {

        Actor partner;
        if ((partner = Actor.find((short) partnerId)) == null) return;

        // Takes the partner's frame and shows the car before the mask check below.
        car.frame = partner.frame;
        car.flags &= ~0x20;

        // A maskLayer of -1 skips the check; otherwise flag 0x20 is set where the focus layer
        // reads 0 under the car.
        if (Level.maskLayer != -1 && Level.tileAt((byte) Level.maskLayer, GameData.fixedToInt(car.x), GameData.fixedToInt(car.y)) == 0) {
            car.flags |= 0x20;
        }

    }
	
	public static final void updateHunter(final Actor actor, final int phase, final int linkedId) {
		if (phase == 0) {
			actor.targetX = GameData.intToFixed(Math.abs(GameLogic.rng.nextInt() % (Level.widths[Level.currentIndex] * Level.tileWidth - 100)) + 50);
			actor.targetY = GameData.intToFixed(Math.abs(GameLogic.rng.nextInt() % (Level.heights[Level.currentIndex] * Level.tileHeight - 100)) + 50);
			actor.mode = 0;
		}
		if (phase == 1) {
			updateSpawn(actor.id, 0, actor.x, actor.y);
			switch (actor.mode) {
				case 0: {
					final int deltaX = actor.targetX - actor.x;
					final int deltaY = actor.targetY - actor.y;
					int angle;
					int turn;
					if ((turn = (angle = GameData.atan2Deg(deltaX, deltaY)) - GameData.fixedToInt(actor.heading)) < 0) {
						turn = -turn;
					}
					if (turn > 180) {
						turn = 360 - turn;
					}
					if (turn >= 25) {
						actor.targetHeading = GameData.intToFixed(angle);
					}
					final int dx;
					final int squareX = (dx = GameData.fixedToInt(deltaX)) * dx;
					final int dy;
					// a new random destination once the current one is close
					if ((squareX + (dy = GameData.fixedToInt(deltaY)) * dy) < 10000) {
						actor.targetX = GameData.intToFixed(Math.abs(GameLogic.rng.nextInt() % (Level.widths[Level.currentIndex] * Level.tileWidth - 100)) + 50);
						actor.targetY = GameData.intToFixed(Math.abs(GameLogic.rng.nextInt() % (Level.heights[Level.currentIndex] * Level.tileHeight - 100)) + 50);
					}
					final int playerDX = GameLogic.player.x - actor.x;
					final int playerDY = GameLogic.player.y - actor.y;
					if ((GameData.fixedToInt(playerDX) * GameData.fixedToInt(playerDX) + GameData.fixedToInt(playerDY) * GameData.fixedToInt(playerDY)) < 3600) {
						markSpawnKilled(actor, actor.id);
						startFlash(actor);
						GameData.playSound(1);
						showMessage(115, 1);
						final Actor linked;
						if ((linked = Actor.find((short)linkedId)) != null) {
							linked.reset();
						}
						actor.mode = 1;
						actor.flags |= 0x800;
						actor.delay = 0;
						actor.flags &= 0xFFFFFFF7;
						actor.targetSpeed = 0;
						actor.holdTicks = 0;
						break;
					}
					break;
				}
				case 1: {
					if (GameLogic.flashFull) {
						actor.play((short)77, (byte)1, (byte)1, (short)(-1), false);
						actor.mode = 2;
						break;
					}
					break;
				}
				case 2: {
					if ((actor.flags & 0x200) == 0x0) {
						actor.flags |= 0x2;
						break;
					}
					break;
				}
			}
		}
	}
	
	public static final void placeWave(final Actor actor, final int side, final int hudValue) {
		int baseStep;
		if (side == 0) {
			baseStep = 4;
		}
		else {
			baseStep = 5;
		}
		// The step grows with speedFactor; a step of 4 takes 250 ticks to go from 0 to 1000.
		final int step = GameData.fixedToInt(GameData.fixedMul(GameData.intToFixed(baseStep), GameLogic.speedFactor));
		int targetX = actor.targetX;
		int targetY = actor.targetY;
		int homeX = actor.homeX;
		int homeY = actor.homeY;
		int lerpT = actor.lerpT;
		if (GameLogic.currentTick == actor.spawnTick + 1) {
			lerpT = 1000;
			homeY = GameData.intToFixed(30);
			final int halfWidth = GameData.intToFixed(Level.widths[Level.currentIndex] * Level.tileWidth) >> 1;
			if (side == 0) {
				targetY = halfWidth >> 1;
			}
			else {
				targetY = halfWidth + (halfWidth >> 1);
			}
			GameLogic.secondaryShown = hudValue;
			GameLogic.secondaryLastValue = hudValue;
			GameLogic.secondaryValue = hudValue;
			GameLogic.secondaryMax = hudValue;
		}
		// secondaryValue only ever falls here, following the lowest health seen.
		if (GameLogic.secondaryValue > actor.health) {
			GameLogic.secondaryValue = actor.health;
		}
		// the last move is finished: start a new one from where it ended
		if (lerpT == 1000) {
			targetX = targetY;
			homeX = homeY;
			// For any other currentLevel the end x equals the start x, so only the height changes.
			switch (GameLogic.currentLevel) {
				case 12: {
					final int halfWidth = GameData.intToFixed(Level.widths[Level.currentIndex] * Level.tileWidth) >> 1;
					final int offset = Math.abs(GameLogic.rng.nextInt() % GameData.intToFixed(60));
					if (side == 0) {
						targetY = halfWidth - GameData.intToFixed(10) - offset;
						break;
					}
					targetY = halfWidth + GameData.intToFixed(10) + offset;
					break;
				}
				case 20: {
					targetY = GameData.intToFixed(Math.abs(GameLogic.rng.nextInt() % 120) + (Level.widths[Level.currentIndex] * Level.tileWidth - 120 >> 1));
					break;
				}
			}
			if ((homeY = GameLogic.rng.nextInt() % GameData.intToFixed(60)) < 0) {
				homeY = -homeY;
			}
			lerpT = 0;
		}
		actor.x = (targetY - targetX) * lerpT / 1000 + targetX;
		final int height = (homeY - homeX) * lerpT / 1000 + homeX;
		final int margin = GameData.intToFixed(10);
		actor.y = GameLogic.originY + GameData.intToFixed(168) - height - margin;
		int nextT;
		if ((nextT = lerpT + step) > 1000) {
			nextT = 1000;
		}
		actor.targetX = targetX;
		actor.targetY = targetY;
		actor.homeX = homeX;
		actor.homeY = homeY;
		actor.lerpT = nextT;
	}
	
	public static final void updateDrifter(final Actor actor, final int hudValue) {
		if (actor.cooldown == 0) {
			Actor.scanForTarget(actor, 300, 15, 8);
			if (Actor.targetFound) {
				spawnAtAngle(20, 124, actor.x, actor.y, 0, actor.angle, GameData.intToFixed(7), 2, 3);
			}
			// Waits twice cooldownBase at speedFactor one; a higher speedFactor shortens the wait.
			actor.cooldown = GameData.fixedToInt(GameData.fixedDiv(GameLogic.cooldownBase << 1, GameLogic.speedFactor));
		}
		else {
			actor.cooldown--;
		}
		final int step = GameData.fixedToInt(GameData.fixedMul(GameData.intToFixed(6), GameLogic.speedFactor));
		int targetX = actor.targetX;
		int targetY = actor.targetY;
		int homeX = actor.homeX;
		int homeY = actor.homeY;
		int lerpT = actor.lerpT;
		if (GameLogic.currentTick == actor.spawnTick + 1) {
			lerpT = 1000;
			homeY = GameData.intToFixed(30);
			final int halfWidth = GameData.intToFixed(Level.widths[Level.currentIndex] * Level.tileWidth) >> 1;
			targetY = halfWidth >> 1;
			GameLogic.secondaryShown = hudValue;
			GameLogic.secondaryLastValue = hudValue;
			GameLogic.secondaryValue = hudValue;
			GameLogic.secondaryMax = hudValue;
			actor.cooldown = 0;
		}
		if (lerpT == 1000) {
			final int width = Level.widths[Level.currentIndex] * Level.tileWidth;
			targetX = targetY;
			homeX = homeY;
			targetY = GameData.intToFixed(Math.abs(GameLogic.rng.nextInt() % 120) + (width - 120 >> 1));
			homeY = (GameLogic.rng.nextInt() % GameData.intToFixed(60));
			if (homeY < 0) {
				homeY = -homeY;
			}
			lerpT = 0;
		}
		GameLogic.secondaryValue = actor.health;
		actor.x = (targetY - targetX) * lerpT / 1000 + targetX;
		final int height = (homeY - homeX) * lerpT / 1000 + homeX;
		actor.y = GameLogic.originY + GameData.intToFixed(168) - height;
		int nextT;
		if ((nextT = lerpT + step) > 1000) {
			nextT = 1000;
		}
		actor.targetX = targetX;
		actor.targetY = targetY;
		actor.homeX = homeX;
		actor.homeY = homeY;
		actor.lerpT = nextT;
	}
	
	public static final void updateSineMover(final Actor actor, final int hudValue) {
		final int step = GameData.fixedToInt(GameData.fixedMul(GameData.intToFixed(4), GameLogic.speedFactor));
		if (GameLogic.currentTick == actor.spawnTick + 1) {
			GameLogic.progress = 1000;
			GameLogic.endOffsetY = 0;
			GameLogic.endX = GameData.intToFixed(Level.widths[Level.currentIndex] * Level.tileWidth) >> 1;
			GameLogic.secondaryShown = hudValue;
			GameLogic.secondaryLastValue = hudValue;
			GameLogic.secondaryValue = hudValue;
			GameLogic.secondaryMax = hudValue;
		}
		if (GameLogic.progress == 1000) {
			final int width = Level.widths[Level.currentIndex] * Level.tileWidth;
			GameLogic.startX = GameLogic.endX;
			GameLogic.startOffsetY = GameLogic.endOffsetY;
			GameLogic.endX = Math.abs(GameLogic.rng.nextInt() % 140);
			GameLogic.endX += width - 140 >> 1;
			GameLogic.endX = GameData.intToFixed(GameLogic.endX);
			// The range is -2047 to 2047, and the value is added to actor.y without conversion.
			GameLogic.endOffsetY = GameLogic.rng.nextInt() % 2048;
			GameLogic.progress = 0;
		}
		actor.x = (GameLogic.endX - GameLogic.startX) * GameLogic.progress / 1000 + GameLogic.startX;
		final int offsetY = (GameLogic.endOffsetY - GameLogic.startOffsetY) * GameLogic.progress / 1000 + GameLogic.startOffsetY;
		actor.y = GameLogic.originY + GameData.intToFixed(168) + offsetY;
		GameLogic.progress += step;
		if (GameLogic.progress > 1000) {
			GameLogic.progress = 1000;
		}
		GameLogic.secondaryValue = actor.health;
		if (actor.health > 500) {
			return;
		}
		// the lower the health, the more often debris is thrown off
		int interval;
		if (actor.health > 400) {
			interval = 30;
		}
		else if (actor.health > 300) {
			interval = 20;
		}
		else if (actor.health > 200) {
			interval = 15;
		}
		else {
			interval = 9;
		}
		if (GameLogic.currentTick % interval == 0) {
			Actor.create((short)42, GameData.fixedToInt(actor.x) + (Math.abs(GameLogic.rng.nextInt() % 40) - 20), GameData.fixedToInt(actor.y) + (Math.abs(GameLogic.rng.nextInt() % 40) - 30), Stage.layers[5], (short)3, actor.groupId).setup(0, (short)136, (short)0, (short)0, (short)0, (short)0, (short)0);
		}
	}
	
	public static final void emitBurst(final Actor actor, final int maxHealth, final int spreadX, final int spreadY) {
		if (actor.health == maxHealth) {
			actor.waitTimer = 0;
			return;
		}
		if (actor.waitTimer == 0) {
			int layerIndex;
			if (actor.kind == 79) {
				layerIndex = 3;
			}
			else {
				layerIndex = 5;
			}
			Actor.create((short)42, GameData.fixedToInt(actor.x) + (Math.abs(GameLogic.rng.nextInt() % spreadX) - (spreadX >> 1)), GameData.fixedToInt(actor.y) + (Math.abs(GameLogic.rng.nextInt() % spreadY) - (spreadY >> 1)), Stage.layers[layerIndex], (short)3, actor.groupId).setup(0, (short)136, (short)0, (short)0, (short)0, (short)0, (short)0);
			actor.waitTimer = actor.health * 50 / maxHealth;
			actor.waitTimer += Math.abs(GameLogic.rng.nextInt() % 5);
		}
		else {
			--actor.waitTimer;
		}
	}
	
	/**
	 * targetMode picks the target: 0 none, 1 the actor with targetId, 2 the point (targetPointX, targetPointY).
	 * Any other value aims at (0, 0).
	 */
	public static final void setTarget(final byte targetMode, final short targetId, final int targetPointX, final int targetPointY) {
		GameLogic.targetMode = targetMode;
		GameLogic.targetId = targetId;
		GameLogic.targetPointX = targetPointX;
		GameLogic.targetPointY = targetPointY;
	}
	
	public static final void aimAtTarget(final Actor actor, final int behavior) {
		int targetX = 0;
		int targetY = 0;
		short targetType = 0;
		switch (GameLogic.targetMode) {
			case 0: {
				return;
			}
			case 1: {
				final Actor target;
				if ((target = Actor.find(GameLogic.targetId)) == null) {
					return;
				}
				targetX = target.x;
				targetY = target.y;
				targetType = target.kind;
				break;
			}
			case 2: {
				targetX = GameData.intToFixed(GameLogic.targetPointX);
				targetY = GameData.intToFixed(GameLogic.targetPointY);
				break;
			}
			default: {
				break;
			}
		}
		switch (behavior) {
			case 0: {
				steerToward(actor, targetX, targetY, targetType);
				break;
			}
		}
	}
	
	public static final void steerToward(final Actor actor, final int x, final int y, final short targetType) {
		int turn;
		if ((turn = Math.abs((short)GameData.atan2Deg(x - actor.x, y - actor.y) - actor.angle)) > 180) {
			turn = 360 - turn;
		}
		int maxTurn;
		// weapon 0 to 2 fires only when roughly facing the target, within 40 degrees; any other
		// value fires in any direction.
		if (actor.weapon != 0 && actor.weapon != 1 && actor.weapon != 2) {
			maxTurn = 180;
		}
		else {
			maxTurn = 40;
		}
		if (GameLogic.currentTick >= actor.cooldown && turn < maxTurn) {
			fireWeapon(actor, x, y, actor.weapon, actor.shotSpeed);
			// Here cooldown holds an absolute tick, and waitTimer is the interval, divided by
			// speedFactor.
			actor.cooldown = GameLogic.currentTick + GameData.fixedToInt(GameData.fixedDiv(actor.waitTimer, GameLogic.speedFactor));
		}
		// Mode 2, back home (returnHome), takes the first state's step again.
		switch (actor.mode) {
			case 0:
			case 2: {
				approachTarget(actor, x, y, targetType);
				return;
			}
			case 1: {
				returnHome(actor, x, y);
				break;
			}
		}
	}
	
	public static final void returnHome(final Actor actor, final int x, final int y) {
		final int deltaX = actor.homeX - actor.x;
		final int deltaY = actor.homeY - actor.y;
		actor.targetHeading = GameData.intToFixed((short)GameData.atan2Deg(deltaX, deltaY));
		actor.turnSpeed = GameLogic.returnTurnSpeed;
		actor.targetSpeed = GameLogic.returnSpeed;
		actor.accel = GameLogic.returnAccel;
		final int margin;
		if (x > actor.homeX - (margin = actor.lerpT * 4 / 5) && x < actor.homeX + margin && y > actor.homeY - margin && y < actor.homeY + margin) {
			actor.mode = 0;
		}
		final int distanceSq = GameData.fixedToInt(deltaX) * GameData.fixedToInt(deltaX) + GameData.fixedToInt(deltaY) * GameData.fixedToInt(deltaY);
		final int radius = GameData.fixedToInt(actor.lerpT) * 2 / 5;
		if (distanceSq < radius * radius && (actor.flags & 0x4) == 0x0) {
			actor.mode = 2;
		}
	}
	
	public static final void approachTarget(final Actor actor, final int x, final int y, final short targetType) {
		final int deltaX = x - actor.x;
		final int deltaY = y - actor.y;
		final short angle = (short)GameData.atan2Deg(deltaX, deltaY);
		actor.targetHeading = GameData.intToFixed(angle);
		int turn;
		if ((turn = angle - GameData.fixedToInt(actor.heading)) < 0) {
			turn = -turn;
		}
		if (turn > 180) {
			turn = 360 - turn;
		}
		if (turn < 25) {
			actor.targetHeading = actor.heading;
		}
		actor.turnSpeed = actor.baseTurnSpeed;
		actor.targetSpeed = actor.baseSpeed;
		actor.accel = GameData.intToFixed(1);
		int distanceSq;
		// targetSpeed is scaled by distance squared up to a cap of 5000. For example, 2500 halves
		// it, and anything under the dead zone gives zero.
		if ((distanceSq = GameData.fixedToInt(deltaX) * GameData.fixedToInt(deltaX) + GameData.fixedToInt(deltaY) * GameData.fixedToInt(deltaY)) > 5000) {
			distanceSq = 5000;
		}
		if (distanceSq < ((GameLogic.targetMode == 1 && targetType == 53) ? 3500 : 500)) {
			distanceSq = 0;
		}
		actor.targetSpeed = actor.targetSpeed * distanceSq / 5000;
		if (x < actor.homeX - actor.lerpT || x > actor.homeX + actor.lerpT || y < actor.homeY - actor.lerpT || y > actor.homeY + actor.lerpT) {
			actor.mode = 1;
		}
	}
	
	public static final void fireWeapon(final Actor actor, final int x, final int y, final byte weapon, final int speed) {
		int angle = 0;
		int group = -1;
		switch (weapon) {
			case 0:
			case 1:
			case 2: {
				angle = actor.angle;
				group = 0;
				break;
			}
			case 3: {
				group = 1;
				break;
			}
			case 7:
			case 8:
			case 9: {
				angle = (short)GameData.atan2Deg(x - actor.x, y - actor.y);
				group = 0;
				break;
			}
			case 10: {
				actor.targetX += 40;
				actor.targetX %= 360;
				angle = actor.targetX;
				group = 1;
				break;
			}
			case 11: {
				angle = actor.angle;
				break;
			}
		}
		// each group has its own limit of live shots
		switch (group) {
			case 0: {
				// Group 0 stops at 8 live shots (liveShots0); group 1 stops at 9 (liveShots1).
				if (GameLogic.liveShots0 >= 8) {
					return;
				}
				break;
			}
			case 1: {
				if (GameLogic.liveShots1 >= 9) {
					return;
				}
				break;
			}
		}
		short facing;
		int offset;
		if ((GameLogic.flags2 & 0x200000) != 0x0) {
			facing = actor.angle;
			offset = 24;
		}
		else {
			offset = 0;
			facing = 0;
		}
		spawnByType(weapon, angle, actor, facing, speed, offset, group);
	}
	
	public static final void fireByType(final Actor actor, final int weapon) {
		int angle = 0;
		int speed = 0;
		int group = -1;
		switch (weapon) {
			case 0:
			case 1:
			case 2: {
				angle = 180;
				speed = GameData.intToFixed(3);
				group = 0;
				break;
			}
			case 3: {
				group = 1;
				speed = GameData.intToFixed(2);
				break;
			}
			case 4:
			case 5:
			case 6: {
				angle = 180;
				speed = GameData.intToFixed(2);
				group = 0;
				break;
			}
			case 7:
			case 8:
			case 9: {
				angle = (short)GameData.atan2Deg(GameLogic.player.x - actor.x, GameLogic.player.y - actor.y);
				speed = GameData.decimalToFixed(25, 1);
				group = 0;
				break;
			}
			case 10: {
				actor.targetX += 40;
				actor.targetX %= 360;
				angle = actor.targetX;
				group = 1;
				break;
			}
			case 11: {
				angle = 180;
				speed = GameData.intToFixed(3);
				break;
			}
			default: {
				break;
			}
		}
		switch (group) {
			case 0: {
				if (GameLogic.liveShots0 >= 8) {
					return;
				}
				break;
			}
			case 1: {
				if (GameLogic.liveShots1 >= 9) {
					return;
				}
				break;
			}
		}
		short facing;
		int offset;
		if ((GameLogic.flags2 & 0x200000) != 0x0) {
			facing = actor.angle;
			offset = 24;
		}
		else {
			offset = 0;
			facing = 0;
		}
		spawnByType(weapon, angle, actor, facing, speed, offset, group);
	}
	
	public static final void spawnByType(final int weapon, final int angle, final Actor actor, final int facing, final int speed, final int offset, final int group) {
		switch (weapon) {
			case 0:
			case 4:
			case 7: {
				spawnAtAngle(27, 127, actor.x, actor.y, angle, facing, speed, offset, group);
				return;
			}
			case 1:
			case 5:
			case 8: {
				fireSpreadPair(angle, actor.x, actor.y, facing, speed, offset, group);
				return;
			}
			case 2:
			case 6:
			case 9: {
				fireSpreadWide(angle, actor.x, actor.y, facing, speed, offset, group);
				return;
			}
			case 3: {
				fireRing(actor.x, actor.y, speed, group);
				return;
			}
			case 10: {
				spawnAtAngle(27, 127, actor.x, actor.y, angle, 0, GameData.intToFixed(2), 0, group);
				return;
			}
			case 11: {
				if ((actor.flags & 0x4) != 0x0) {
					spawnAtAngle(87, 188, actor.x, actor.y, angle, angle, GameData.intToFixed(3), 0, group);
				}
				break;
			}
		}
	}
	
	public static final void fireRing(final int x, final int y, final int speed, final int group) {
		int angle = Math.abs(GameLogic.rng.nextInt() % 360);
		for (int i = 0; i < 9; ++i) {
			spawnAtAngle(27, 127, x, y, angle, 0, speed, 0, group);
			if ((angle += 40) >= 360) {
				angle -= 360;
			}
		}
	}
	
	public static final void fireSpreadPair(final int angle, final int x, final int y, final int facing, final int speed, final int offset, final int group) {
		int left;
		if ((left = angle - 7) < 0) {
			left += 360;
		}
		spawnAtAngle(27, 127, x, y, left, facing, speed, offset, group);
		int right;
		if ((right = angle + 7) >= 360) {
			right -= 360;
		}
		spawnAtAngle(27, 127, x, y, right, facing, speed, offset, group);
	}
	
	public static final void fireSpreadWide(final int angle, final int x, final int y, final int facing, final int speed, final int offset, final int group) {
		spawnAtAngle(27, 127, x, y, angle, facing, speed, offset, group);
		int left;
		if ((left = angle - 10) < 0) {
			left += 360;
		}
		spawnAtAngle(27, 127, x, y, left, facing, speed, offset, group);
		int right;
		if ((right = angle + 10) >= 360) {
			right -= 360;
		}
		spawnAtAngle(27, 127, x, y, right, facing, speed, offset, group);
	}
}
