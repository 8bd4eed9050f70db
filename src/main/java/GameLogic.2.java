import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Global game state, screen switching and the per-frame update and paint
 * logic of the screens.
 */
public final class GameLogic {
  public static int itemIndex;
  public static int stepCounter;
  public static int level;
  public static int stepLimit;
  public static int currentHealth;
  public static int countdown;
  public static long timeLimit;
  public static short hitShots;
  public static short bonusCount;
  public static int hitTotal;
  public static int carIndex;
  /** Fixed-point factor applied to every per-frame step. */
  public static int difficulty = Engine.makeFixed(1, 0);
  public static final int fadeInFrames = Engine.toFixed(6);
  public static final int blinkFrames = Engine.toFixed(4);
  public static final int largeStep = Engine.toFixed(25);
  public static final int blinkFrames2 = Engine.toFixed(5);
  public static final int midStep = Engine.toFixed(15);
  public static final int holdFrames = Engine.toFixed(25);
  public static final int barWidth = Engine.toFixed(10);
  public static final int barHeight = Engine.toFixed(10);
  /** Amount loaded so far, shown by the loading bar. */
  public static int loadProgress;
  /** Current position of the loading bar. */
  public static int currentY;
  /** Total amount to load. */
  public static int loadTotal;
  /** Text shown on the loading screen in mode 13. */
  public static String titleText;
  /** Code of the screen currently shown. */
  public static int currentScreen;
  /** State of the current screen's state machine. */
  public static int screenState;
  /** Paint mode of the current screen. */
  public static int flags;
  /** Code of the screen shown before the current one. */
  public static int previousScreen = 0;
  /** Effect flags (0x2000000 = sparks, 0x4000000 = star field). */
  public static int flags2;
  public static int animState;
  public static boolean roundOver;
  private static GameScreen hud;
  public static Random random;
  public static int currentTick;
  public static int score;
  public static Image loadingImage = null;
  /** Main-menu background image. */
  public static Image menuImage = null;
  public static Image levelImage;
  /** True while the left key moves the menu value. */
  public static boolean leftArrowLit;
  /** True while the right key moves the menu value. */
  public static boolean rightArrowLit;
  /** Off-screen image used by paint modes 5, 6, 8 and 9. */
  public static Image backgroundImage;
  /** Drawing context tied to backgroundImage. */
  public static Graphics offscreenGraphics;
  public static boolean redraw;
  /** Floating text showing a value: position, velocity (x100), start tick, value. */
  public static int burstX1;
  public static int burstY1;
  public static int burstVX1;
  public static int burstVY1;
  public static int burstLife1;
  public static int burstValue1;
  /** Floating "+value" bonus text: position, velocity (x100), start tick, value. */
  public static int burstX2;
  public static int burstY2;
  public static int burstVX2;
  public static int burstVY2;
  public static int burstLife2;
  public static int burstValue2;
  /** Floating rating text: position, velocity (x100), start tick, rating index. */
  public static int burstX3;
  public static int burstY3;
  public static int burstVX3;
  public static int burstVY3;
  public static int burstLife3;
  public static int burstIndex;
  /** How long a floating text stays visible. */
  public static final int burstDuration = Engine.toFixed(20);
  /** Text indices of the ratings shown by the third floating text. */
  public static final short[] ratingCodes = { 259, 260, 261 };
  public static boolean cheatUnlocked = false;
  /** Letter currently shown on the name-entry wheel. */
  public static char currentLetter;
  /** Scroll offset of the letter wheel. */
  public static int wheelOffset;
  /** Entered name. */
  public static StringBuffer nameBuffer;
  /** Letter to append to nameBuffer once appendProgress reaches 100. */
  public static char currentChar;
  public static int appendProgress;
  /** Selected main-menu item. */
  public static int menuItem;
  /** Menu item being scrolled to (-1 = none). */
  public static int targetMenuItem;
  public static int itemOffset;
  /** Selection inside the current menu item or dialog. */
  public static int subSelection;
  public static int itemTimer;
  /** Position of the menu carousel. */
  public static int carouselX;
  /** Speed and direction of the menu carousel. */
  public static int carouselSpeed;
  public static int scrollLimit;
  private static final int[] konamiSequence = { 2, 1, 1, 4, 1, 2 };
  private static int konamiProgress;
  private static final int[] cheatSequence = { 1, 2, 2, 8, 2, 1 };
  private static int cheatProgress;
  /** Spark effect state. */
  private static short[] sparkX;
  private static short[] sparkY;
  private static boolean[] sparkActive;
  /** Star-field effect state. */
  private static int[] particleX;
  private static int[] particleY;
  private static byte[] particleKind;
  private static boolean[] particleActive;
  private static boolean initialized;
  /** View origin subtracted from world positions. */
  public static int originX;
  public static int originY;
  public static byte roadStyle;
  public static int[][] levelData;
  public static boolean[][] spawnDone;
  private static byte dataBytes;

  /**
   * Resets the step counter and level, then switches to screen 14.
   */
  public static final void startStage() {
    // Both stage entries use paint mode 13, the loading screen with titleText.
    Engine.prepareStage();
    stepCounter = 0;
    // Starting a stage resets level to stepLimit. nextStage leaves level unchanged.
    level = stepLimit;
    setScreen(14, 13, false);
  }

  /**
   * Advances the step counter, then switches to screen 14.
   */
  public static final void nextStage() {
    Engine.prepareStage();
    stepCounter++;
    setScreen(14, 13, false);
  }

  /**
   * Per-frame update of the name-entry screen: slides the panel in, lets the
   * player pick letters on a wheel and stores the entered name.
   */
  public static final void updateNameEntry() {
    final int listHeight = Engine.toFixed(0);
    final int visibleRows = Engine.divFixed(Engine.toFixed(360), Engine.toFixed(26));
    final int menuHeight = Engine.toFixed(40);
    redraw = false;

    switch (screenState) {

    /* ---------- 0: set up the name-entry panel ---------- */
    case 0:
      // Target and mode -1 keep the screen, paint mode, score and off-screen image. Only
      // GameScreen.ready is set.
      setScreen(-1, -1, true);
      screenState = 1;
      wheelOffset = listHeight;
      currentLetter = 'A';
      nameBuffer = new StringBuffer(6);
      // The panel starts fully out at 66. At difficulty 1.0 it closes by 6 per frame: 66, 60, ...
      // 0. On the twelfth frame it goes below 0, is clamped and advances to state 2.
      GameScreen.clipInset = 66;
      redraw = true;
      Engine.initTimer(0, 0, Engine.toFixed(1));
      // falls through

    /* ---------- 1: slide the panel in ---------- */
    case 1:
      hud.renderFrame();
      GameScreen.clipInset -= Engine.fromFixed(Engine.mulFixed(fadeInFrames, difficulty));
      if (GameScreen.clipInset < 0) {
        GameScreen.clipInset = 0;
        screenState = 2; /* case 2: handle letter-wheel input */
      }
      break;

    case 2:
      redraw = true;
      hud.renderFrame();
      /* held key 4: scroll the wheel one way */
      if ((GameScreen.pressedKeys & 4) != 0) {
        screenState = 3;
      }
      /* held key 8: scroll the wheel the other way */
      if ((GameScreen.pressedKeys & 8) != 0) {
        screenState = 4;
      }
      /* key 0x10: take the shown letter (at most 6 letters) */
      if ((GameScreen.newlyPressed & 0x10) != 0) {
        // A letter is taken only when none is pending, so the 6-letter check always sees the full
        // length.
        if (nameBuffer.length() < 6 && appendProgress == 0) {
          currentChar = currentLetter;
          appendProgress = 1;
        }
      }
      /* key 0x40: delete the last letter, or leave when the name is empty */
      if ((GameScreen.newlyPressed & 0x40) != 0) {
        if (nameBuffer.length() > 0) {
          nameBuffer.deleteCharAt(nameBuffer.length() - 1);
        } else
          screenState = 6;
      }
      /* key 0x80: confirm once at least one letter is entered */
      if ((GameScreen.newlyPressed & 0x80) != 0) {
        // Confirming is refused while a letter is still pending, so that letter cannot be lost.
        if (nameBuffer.length() != 0 && appendProgress == 0) {
          screenState = 5; /* case 5: slide the panel out */
        }
      }
      break;

    /* ---------- 3: wheel scrolls to the previous letter ---------- */
    case 3:
      redraw = true;
      hud.renderFrame();
      wheelOffset += menuHeight;
      if (wheelOffset > visibleRows + listHeight) {
        wheelOffset = listHeight;
        currentLetter--;
        if (currentLetter < 'A') {
          currentLetter = 'Z';
        }
        // The release is checked only when a letter change completes, so a started step always
        // finishes.
        if ((GameScreen.pressedKeys & 4) == 0) {
          screenState = 2; /* released: back to the idle letter wheel */
        }
      }
      break;

    /* ---------- 4: wheel scrolls to the next letter ---------- */
    case 4:
      redraw = true;
      hud.renderFrame();
      wheelOffset -= menuHeight;
      if (wheelOffset < listHeight - visibleRows) {
        wheelOffset = listHeight;
        currentLetter++;
        if (currentLetter > 'Z') {
          currentLetter = 'A';
        }
        if ((GameScreen.pressedKeys & 8) == 0) {
          screenState = 2;
        }
      }
      break;

    /* ---------- 5: slide the panel out (0 -> 66) ----- */
    case 5:
      GameScreen.clipInset += Engine.fromFixed(Engine.mulFixed(fadeInFrames, difficulty));
      // The clamp makes the equality test below reach exactly 66.
      if (GameScreen.clipInset > 66) {
        GameScreen.clipInset = 66;
      }
      hud.renderFrame();
      /* Last frame: reset the game state, switch screens and save the name. */
      if (GameScreen.clipInset == 66) {
        System.gc();
        GameScreen.clipInset = 0;
        itemIndex = 0;
        stepCounter = 0;
        currentHealth = 3;
        level = 0;
        roundOver = false;
        // The screen switches before the name is saved, and the name is read from nameBuffer after
        // the reset.
        setScreen(8, 8, false);
        Engine.playerName = new String(nameBuffer);
        Engine.hasSaveData = true;
        Engine.saveData();
      }
      break;

    /* ---------- 6: leave without a name ---------- */
    case 6:
      System.gc();
      setScreen(5, 5, false);
      break;

    default:
      break;
    }

    /* Append the chosen letter once its animation has run to 100. */
    if (appendProgress != 0) {
      // This runs after the switch in every state. At difficulty 1.0 progress goes 1, 16, ... 91,
      // 106, so a letter is added on the seventh frame.
      appendProgress += Engine.fromFixed(Engine.mulFixed(midStep, difficulty));
      if (appendProgress >= 100) {
        appendProgress = 0;
        nameBuffer.append(currentChar);
      }
    }
  }

  /**
   * Per-frame update of the main menu: carousel of six items, cheat key
   * sequences and the dialogs opened from the menu.
   */
  public static final void updateMainMenu() {
    redraw = true;
    switch (screenState) {
    case 0:
      if (menuImage == null) {
        byte[] imageData;
        menuImage = Image.createImage(imageData = Engine.loadResource("menuScreen.png"), 0, imageData.length);
      }
      menuItem = 0;
      targetMenuItem = -1;
      carouselX = 66;
      carouselSpeed = 0;
      subSelection = 0;
      konamiProgress = 0;
      setScreen(-1, -1, true);
      Engine.stopMusic();
      Engine.loadMusic(0);
      Engine.playMusic(0);
      screenState = 1;
      // falls through
    case 1:
      /* Key-sequence cheat detector. */
      {
        boolean konamiDone = false;
        // Only the expected key advances the sequence. Any other newly pressed key resets it, and
        // a frame with no new key leaves progress unchanged. Pressing the expected key together
        // with others still counts.
        int konamiMask = konamiSequence[konamiProgress];
        if ((GameScreen.newlyPressed & konamiMask) != 0) {
          konamiProgress++;
          if (konamiProgress == konamiSequence.length) {
            konamiDone = true;
            konamiProgress = 0;
          }
        } else {
          int wrongKonamiMask = ~konamiSequence[konamiProgress];
          if ((GameScreen.newlyPressed & wrongKonamiMask) != 0) {
            konamiProgress = 0;
          }
        }
        if (konamiDone) {
          Engine.unlockedLevel = 22;
          Engine.bonusUnlocked = true;
          Engine.secretUnlocked = true;
          Engine.extraUnlocked = true;
          // Engine.levelUnlocked must hold at least 23 entries.
          for (int idx = 0; idx < 23; idx++) {
            Engine.levelUnlocked[idx] = true;
          }
          Engine.playerName = new String("CHEAT");
          Engine.hasSaveData = true;
          Engine.saveData();
        }
        /* Second key sequence sets cheatUnlocked, detected the same way. */
        int cheatMask = cheatSequence[cheatProgress];
        if ((GameScreen.newlyPressed & cheatMask) != 0) {
          cheatProgress++;
          if (cheatProgress == cheatSequence.length) {
            cheatUnlocked = true;
            cheatProgress = 0;
          }
        } else {
          int wrongCheatMask = ~cheatSequence[cheatProgress];
          if ((GameScreen.newlyPressed & wrongCheatMask) != 0) {
            cheatProgress = 0;
          }
        }
        // These tests use held keys, so holding left or right starts a new scroll each time the
        // carousel settles back in state 1.
        if ((GameScreen.pressedKeys & 4) != 0) {
          targetMenuItem = menuItem - 1;
          if (targetMenuItem < 0) {
            targetMenuItem = 5;
          }
          startScroll(1);
          carouselX = 66;
          screenState = 2;
        }
        if ((GameScreen.pressedKeys & 8) != 0) {
          targetMenuItem = menuItem + 1;
          if (targetMenuItem > 5) {
            targetMenuItem = 0;
          }
          startScroll(-1);
          carouselX = 66;
          screenState = 2;
        }
      }
      // This still runs for the old item on a frame that has just started a scroll.
      switch (menuItem) {
      case 0:
        if ((GameScreen.newlyPressed & 0x10) != 0) {
          Engine.loadData();
          // loadData runs first so hasSaveData reflects the stored data, not the state left in
          // memory.
          if (!Engine.hasSaveData) {
            Engine.newGame();
            setScreen(6, 6, false);
          } else {
            screenState = 4;
          }
        }
        break;
      case 1:
      case 4: {
        rightArrowLit = false;
        leftArrowLit = false;
        if ((GameScreen.pressedKeys & 2) != 0) {
          // Moving left needs scrollLimit above 106. Entering item 1 or 4 sets it to 999.
          if (scrollLimit > 106) {
            itemOffset -= Engine.fromFixed(Engine.mulFixed(blinkFrames, difficulty));
            leftArrowLit = true;
          }
        }
        if ((GameScreen.pressedKeys & 1) != 0) {
          itemOffset += Engine.fromFixed(Engine.mulFixed(blinkFrames, difficulty));
          rightArrowLit = true;
        }
        // itemOffset is capped at 20 from above only. There is no lower bound here.
        if (itemOffset > 20) {
          itemOffset = 20;
        }
        break;
      }
      case 2:
        // itemTimer counts down from the 100 set when item 2 arrives, and stops at 0.
        itemTimer -= Engine.fromFixed(Engine.mulFixed(barWidth, difficulty));
        if (itemTimer < 0) {
          itemTimer = 0;
        }
        break;
      case 3:
        if ((GameScreen.newlyPressed & 0x10) != 0) {
          switch (subSelection) {
          case 0:
            // Music is stopped before either toggle. Turning sound on restarts track 0.
            Engine.stopMusic();
            if (Engine.soundEnabled) {
              Engine.soundEnabled = false;
            } else {
              Engine.soundEnabled = true;
              Engine.loadMusic(0);
              Engine.playMusic(0);
            }
            break;
          case 1:
            if (Engine.vibrationEnabled) {
              Engine.vibrationEnabled = false;
            } else
              Engine.vibrationEnabled = true;
            break;
          }
          // Saves after every confirm on this item, whatever the selection.
          Engine.saveData();
        }
        break;
      case 5:
        if ((GameScreen.newlyPressed & 0x10) != 0) {
          screenState = 3;
        }
        break;
      }
      break;
    case 2:
      redraw = false;
      // With no target left, the new item slides in from an edge and snaps to 66. It comes from 0
      // when the speed is positive or from 132 when negative.
      if (targetMenuItem == -1) {
        if (carouselX < 66) {
          carouselX += carouselSpeed;
          if (carouselX >= 66) {
            carouselX = 66;
            screenState = 1;
            carouselSpeed = 0;
          }
        } else {
          carouselX += carouselSpeed;
          if (carouselX < 66) {
            carouselX = 66;
            screenState = 1;
            carouselSpeed = 0;
          }
        }
        break;
      }
      /* Scroll the old item out; once it leaves the screen, bring the new one in. */
      {
        carouselX += carouselSpeed;
        // 132 is the screen width. Once the old item is fully off screen, the new item enters from
        // the opposite edge, moving the same way.
        if (carouselX > 132 || carouselX < 0) {
          menuItem = targetMenuItem;
          targetMenuItem = -1;
          if (carouselSpeed > 0) {
            startScroll(1);
            carouselX = 0;
          } else {
            startScroll(-1);
            carouselX = 132;
          }
          redraw = true;
          // Per-item state is reset only when a new item arrives.
          switch (menuItem) {
          case 0:
            subSelection = 0;
            break;
          case 1:
          case 4:
            itemOffset = 20;
            scrollLimit = 999;
            break;
          case 2:
            itemTimer = 100;
            break;
          case 3:
            subSelection = 0;
            break;
          case 5:
            subSelection = 0;
            break;
          }
        }
      }
      break;
    case 3:
      /* Two-choice dialog: first choice returns to the menu. */
      if ((GameScreen.newlyPressed & 2) != 0) {
        subSelection++;
      }
      if ((GameScreen.newlyPressed & 1) != 0) {
        subSelection--;
      }
      if (subSelection > 1) {
        subSelection = 1;
      }
      if (subSelection < 0) {
        subSelection = 0;
      }
      if ((GameScreen.newlyPressed & 0x10) != 0) {
        if (subSelection == 0) {
          screenState = 1;
          break;
        }
        setScreen(13, 12, false);
      }
      break;
    case 4:
      /* Two-choice dialog shown when saved data exists. */
      if ((GameScreen.newlyPressed & 2) != 0) {
        subSelection++;
      }
      if ((GameScreen.newlyPressed & 1) != 0) {
        subSelection--;
      }
      // Only this dialog has a back key. The dialog in state 3 can only be left through a choice.
      if ((GameScreen.newlyPressed & 0x40) != 0) {
        screenState = 1;
      }
      if (subSelection > 1) {
        subSelection = 1;
      }
      if (subSelection < 0) {
        subSelection = 0;
      }
      if ((GameScreen.newlyPressed & 0x10) != 0) {
        // The second choice starts a new game and overwrites the saved progress. The first choice
        // goes to screen 7.
        if (subSelection == 1) {
          Engine.newGame();
          setScreen(6, 6, false);
          break;
        }
        setScreen(7, 7, false);
      }
      break;
    default:
      break;
    }
    hud.renderFrame();
    // The menu image is dropped as soon as the screen is no longer 5. State 0 loads it again when
    // the menu returns.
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
    // The speed is in whole pixels: barHeight 10 at difficulty 1.0 gives 10 px per frame, with dir
    // giving the sign.
    carouselSpeed = Engine.fromFixed(Engine.mulFixed(barHeight, difficulty));
    carouselSpeed *= dir;
  }

  /**
   * Draws a triangle of lines, one line every 2 px, in one of four
   * orientations (pattern 0 to 3).
   */
  public static final void drawFillPattern(Graphics g, int pattern, int size, int cx, int cy, int color) {
    // Lines are drawn for step = 0, 2, ... up to size, each shifted one pixel. Size 8 gives 5
    // lines.
    final int w = size;
    int px = cx, py = cy;
    g.setColor(color);

    switch (pattern) {
    case 0: {
      int row = cy + 2;
      for (int step = 0; step <= w; step += 2) {
        g.drawLine(px, row, px + step, row);
        px -= 1;
        row += 1;
      }
    }
      break;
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
    case 2: {
      // In pattern 2, col holds a y coordinate.
      int col = cy + (w >> 1);
      for (int step = 0; step <= w; step += 2) {
        g.drawLine(px, col, px, col + step);
        px += 1;
        col -= 1;
      }
    }
      break;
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
   * @param resume  value handed to GameScreen.ready
   */
  public static final void setScreen(int target, int mode, boolean resume) {
    // Mode -1 keeps the current paint mode.
    if (mode != -1) {
      flags = mode;
    }

    /* Remember the previous screen. */
    if (target != -1) {
      // previousScreen changes only when a new target is given. screenState goes to 0 so the new
      // screen begins with its setup state.
      previousScreen = currentScreen;
      currentScreen = target;
      screenState = 0;
    }

    GameScreen.ready = resume;

    // The score goes back to 1.0 on every real switch except to screen 10.
    if (target != 10 && target != -1) {
      score = Engine.toFixed(1);
    }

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
      // Modes 1, 4 and 12 leave renderFlags as they are.
      GameScreen.renderFlags |= 1;
      break;
    case 10:
      GameScreen.renderFlags &= ~1;
      GameScreen.backColor = 0;
      break;
    }

    switch (mode) {
    case -1:
      break;
    case 5:
    case 6:
    case 8:
    case 9:
      // The 132x176 image is created once and kept while switching among modes 5, 6, 8 and 9.
      if (backgroundImage == null) {
        /* Off-screen image for these paint modes */
        backgroundImage = Image.createImage(132, 176);
        offscreenGraphics = backgroundImage.getGraphics();
      }
      break;

    // Every other mode except -1 releases the off-screen image, so the next off-screen mode
    // allocates it again.
    default:
      /* Release the off-screen image */
      backgroundImage = null;
      offscreenGraphics = null;
      System.gc();
    }
  }

  /**
   * Paints the current frame according to the paint mode in {@link #flags}.
   *
   * @param g graphics of the display canvas
   */
  public static final void paint(Graphics g) {
    switch (flags) {
    /* Loading screen */
    case 0:
    case 13: {
      GameScreen.setFullClip(g);
      g.setColor(0);
      g.fillRect(0, 0, 132, 176);
      // loadTotal must be nonzero here or the division throws. The bar target runs from 85 to 255:
      // loadProgress 50 of loadTotal 100 gives 50 * 170 / 100 + 85 = 170.
      int barTarget = loadProgress * 170 / loadTotal + 85;
      if (currentY < barTarget) {
        // The bar moves toward its target by at most 25 per frame and never moves back, so a
        // smaller loadProgress leaves it where it is.
        currentY += 25;
        if (currentY > barTarget)
          currentY = barTarget;
      }
      drawSlider(g, currentY, 68, 103, 48, 30, 4, 0);
      g.drawImage(loadingImage, 66, 88, 3);
      Engine.font.drawString(g, Engine.texts[0], 17, 85, (byte) 4);
      if (flags == 13) {
        Engine.font.drawWrappedString(g, titleText, 17, 100, 0, 176, (byte) 4);
      }
      return;
    }
    case 1:
    case 2:
    case 3:
    case 12: {
      GameScreen.setFullClip(g);
      g.setColor(16777215);
      g.fillRect(0, 0, 132, 176);
      if (flags != 1 && flags != 12) {
        g.drawImage(levelImage, 66, 88, 3);
        return;
      }
      /* Image with a text below it, centred vertically as a block */
      int top = 88 - (levelImage.getHeight() + Engine.font.stringHeight(Engine.texts[2]) + 10 >> 1);
      // Anchor 17 is Graphics.TOP | HCENTER, so the image hangs from top. Anchor 3 elsewhere is
      // HCENTER | VCENTER.
      g.drawImage(levelImage, 66, top, 17);
      Engine.font.drawWrappedString(g, Engine.texts[2], 66, top + levelImage.getHeight() + 10, 0, 176, (byte) 1);
      return;
    }
    case 4: {
      GameScreen.setFullClip(g);
      g.setColor(0);
      g.fillRect(0, 0, 132, 176);
      g.drawImage(menuImage, 66, 88, 3);
      Engine.font.drawString(g, Engine.texts[1], 66, 88, (byte) 1);
      Engine.font.drawString(g, Engine.texts[34], 5, 164, (byte) 4);
      Engine.font.drawString(g, Engine.texts[35], 127, 164, (byte) 2);
      return;
    }
    case 5:
      paintHud(g);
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
      Engine.drawWorld(g);
      if ((flags2 & 0x2000000) != 0) {
        drawSparks(g);
      }
      if ((flags2 & 0x4000000) != 0) {
        drawStarField(g);
      }
      // A higher difficulty shortens the float time. Difficulty 1.0 gives 20 ticks and 2.0 gives
      // 10.
      int duration = Engine.fromFixed(Engine.divFixed(burstDuration, difficulty));
      /* Floating value text */
      if (currentTick - burstLife1 < duration && currentTick > duration) {
        burstX1 += burstVX1 / 100;
        burstY1 += burstVY1 / 100;
        // Velocities are stored x100 and lose 5% per frame with integer rounding. A velocity of
        // 500 moves 5, then 475 moves 4, and so on until it stops.
        burstVX1 = burstVX1 * 95 / 100;
        burstVY1 = burstVY1 * 95 / 100;
        int textX = Engine.fromFixed(burstX1 - originX);
        int textY = Engine.fromFixed(burstY1 - originY);
        GameScreen.setOffscreenClip(g);
        Engine.font.drawString(g, String.valueOf(burstValue1), textX, textY, (byte) 1);
      }
      /* Floating "+bonus" text */
      if (currentTick - burstLife2 < duration && burstValue2 != 0 && currentTick > duration) {
        burstX2 += burstVX2 / 100;
        burstY2 += burstVY2 / 100;
        burstVX2 = burstVX2 * 95 / 100;
        burstVY2 = burstVY2 * 95 / 100;
        int textX = Engine.fromFixed(burstX2 - originX);
        int textY = Engine.fromFixed(burstY2 - originY);
        GameScreen.setOffscreenClip(g);
        Engine.font.drawString(g, "+" + String.valueOf(burstValue2), textX, textY, (byte) 1);
      }
      /* Floating rating text */
      if (currentTick - burstLife3 < duration && currentTick > duration) {
        burstX3 += burstVX3 / 100;
        burstY3 += burstVY3 / 100;
        burstVX3 = burstVX3 * 95 / 100;
        burstVY3 = burstVY3 * 95 / 100;
        int textX = Engine.fromFixed(burstX3 - originX);
        int textY = Engine.fromFixed(burstY3 - originY);
        GameScreen.setOffscreenClip(g);
        // burstIndex must stay within 0..2, the length of ratingCodes.
        Engine.font.drawString(g, Engine.texts[ratingCodes[burstIndex]], textX, textY, (byte) 1);
      }
      paintFadeCircle(g);
      drawGameLayer(g);
      paintMessage(g);
      if (animState == 1 || animState == 2) {
        drawMessageBox(g);
      }
    }
      break;
    case 11: {
      /* Message box with one or two texts */
      GameScreen.setFullClip(g);
      g.setColor(0);
      g.fillRoundRect(6, 68, 120, 50, 10, 10);
      g.setColor(16777215);
      g.drawRoundRect(6, 68, 120, 50, 10, 10);
      // In state 1 the box shows a heading and wrapped text. Otherwise it shows only the heading,
      // centred.
      if (screenState == 1) {
        Engine.font.drawString(g, Engine.texts[38], 66, 73, (byte) 1);
        Engine.font.drawWrappedString(g, Engine.texts[39], 66, 93, 0, 176, (byte) 1);
        return;
      }
      Engine.font.drawString(g, Engine.texts[38], 66, 88, (byte) 1);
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
    // This does not clear bit 0x2000000 in flags2. Paint mode 10 calls drawSparks whenever that
    // bit is set.
    sparkY = null;
    sparkX = null;
    sparkActive = null;
  }

  /**
   * Draws the active sparks as short diagonal lines.  While animState is 0 a
   * new spark is spawned and every spark moves down-right; sparks that leave
   * the visible area are retired.
   */
  public static final void drawSparks(Graphics g) {
    // Spawning and movement happen only while animState is 0. Otherwise the sparks stay frozen but
    // are still drawn.
    if (animState == 0) {
      spawnSpark();
    }
    g.setColor(200, 200, 200);
    for (int idx = 0; idx < 25; idx++) {
      if (sparkActive[idx]) {
        if (animState == 0) {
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
    // Stops at the first free slot, leaving spareIndex on it.
    while (!hasFree && spareIndex < 25) {
      if (sparkActive[spareIndex]) {
        spareIndex++;
        continue;
      }
      hasFree = true;
    }
    if (hasFree == true) {
      // nextInt() % 2 can be -1, so abs gives 0 or 1.
      switch (Math.abs(random.nextInt() % 2)) {
      case 0:
        /* Start on the top edge */
        sparkX[spareIndex] = (short) Math.abs(random.nextInt() % 120);
        sparkY[spareIndex] = 0;
        break;
      case 1:
        /* Start on the left edge */
        sparkX[spareIndex] = 0;
        sparkY[spareIndex] = (short) Math.abs(random.nextInt() % 168);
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
    initialized = false;
    flags2 |= 0x4000000;
  }

  /**
   * Releases the star-field pool arrays.
   */
  public static final void freeStarField() {
    // This does not clear bit 0x4000000 in flags2. Paint mode 10 calls drawStarField whenever that
    // bit is set.
    particleY = null;
    particleX = null;
    particleKind = null;
    particleActive = null;
  }

}
