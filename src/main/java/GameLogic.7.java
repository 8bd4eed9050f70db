import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class GameLogic {
  public static int currentHealth;
  public static int countdown;
  public static long startTime;
  public static long timeLimit;
  public static boolean done;
  public static int hitTotal;
  public static int carIndex;
  public static int difficulty = MathHelper.slotUsed(1, 0);
  public static final int fadeInFrames = MathHelper.scaled(6);
  public static final int blinkFrames = MathHelper.scaled(4);
  public static final int barHeight = MathHelper.scaled(10);
  public static int energy;
  public static int flags2;
  public static int lastScore;
  public static int animState;
  public static int distance;
  public static long accumulatedTime;
  public static long elapsedTime;
  public static long cooldown;
  public static Random random;
  public static int currentTick;
  public static Actor player;
  public static final short[] ratingCodes = new short[] { 259, 260, 261 };
  public static boolean cameraLocked;
  public static int targetX;
  public static int targetY;
  public static boolean hasTarget;
  public static boolean visible;
  public static int lastHealth;
  public static int lastV;
  public static int lastX;
  public static int lastY;
  public static int lastZ;
  public static byte roadStyle;
  public static int maxSway;
  public static int burstIndex;
  public static int sceneState;
  public static int[] enemyIds = new int[] { 4, 5, 6, 7, 8 };
  public static boolean[] enemyAlive;
  public static int spawnStage;
  public static int stageTimer;
  public static int currentEnemyId;
  public static final int minSpawnTicks = MathHelper.scaled(100);
  public static final int maxSpawnTicks = MathHelper.scaled(300);
  public static final int idleTicks = MathHelper.scaled(100);

  private static int livesLeft;
  private static int phase;
  private static long phaseDeadline;
  private static int spawnCounter;
  private static int shieldStage;
  private static int lastHitTick;
  private static boolean warned;

  public static int fadeLevel;
  public static boolean fadeFull;
  public static boolean cleared;
  public static int pulseColor = 128;
  public static boolean pulseDown = false;
  private static byte[] anglePairs = new byte[] {
      (byte)20, (byte)25, (byte)19, (byte)24, (byte)18, (byte)22, (byte)16, (byte)21, (byte)15, (byte)20,
      (byte)16, (byte)19, (byte)18, (byte)17, (byte)19, (byte)16, (byte)20, (byte)15, (byte)21, (byte)16,
      (byte)23, (byte)18, (byte)24, (byte)19, (byte)25, (byte)20, (byte)24, (byte)21, (byte)22, (byte)23,
      (byte)21, (byte)24, };
  public static int flashLevel = 0;
  public static boolean flashFull = false;

  public static final void blinkSprite(Actor l, short w) {
    if (w > 80) { return; }
    // Within each 14-tick cycle bit 32 is set on ticks 8-13 and cleared on ticks 0-7. A w above 80
    // leaves the flags untouched.
    if ((currentTick % 14) > 7) { l.flags |= 32; }
    else { l.flags &= -33; }
  }

  public static final void spawnBurst(Actor parent, int type) {
    int x = MathHelper.fixedToInt(parent.x);
    int y = MathHelper.fixedToInt(parent.y);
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
      // Offsets fall in [-spread/2, spread/2), so a spread of 30 gives -15 to 14. Types other than
      // 0-2 spawn one particle within that range for a spread of 10.
      Actor l = Actor.spawn((short) 42, x + Math.abs(random.nextInt()) % spread - spread / 2, y + Math.abs(random.nextInt()) % spread - spread / 2, Colors.palette[5], (short) 3, parent.depth);
      l.configure(0, (short) 136, (short) (i << 1), (short) 0, (short) 0, (short) 0, (short) 0);
    }
  }

  public static final void runEnemyStage(int event, int param) {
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
      // Stage 2 has no case, so nothing happens until event 2 reports currentEnemyId dead and
      // resets the stage to 0.
      switch (spawnStage) {
        case 0:
          maxTicks = MathHelper.fixedToInt(MathHelper.scaleBy(maxSpawnTicks, difficulty));
          minTicks = MathHelper.fixedToInt(MathHelper.scaleBy(minSpawnTicks, difficulty));
          // The delay falls in [minTicks, maxTicks), both scaled by difficulty. Math.abs is
          // applied to the remainder because its sign follows nextInt.
          stageTimer = Math.abs(random.nextInt() % (maxTicks - minTicks)) + minTicks;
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
              int pick = Math.abs(random.nextInt() % alive) + 1;
              // The loop runs one step past the chosen live slot, and the next line steps back
              // onto it. With alive flags {false, true, true} and pick 2, i stops at 3 and becomes
              // 2.
              for (i = 0; pick > 0; i++) if (enemyAlive[i]) { pick--; }
              i--;
              currentEnemyId = enemyIds[i];
              enemy = Actor.find((short) currentEnemyId);
              Colors.setAnim(enemy.parts[0], 0, (byte) 10);
              int dx = Math.abs(player.x - enemy.x);
              int dy = Math.abs(player.y - enemy.y);
              int dist = MathHelper.hypot(dx, dy);
              int cosAngle = MathHelper.cosOf(dist);
              int drift;
              if (dist < 175) { drift = MathHelper.fixedToInt(MathHelper.scaleBy(dx, cosAngle)); }
              else { drift = MathHelper.fixedToInt(dy); }
              Colors.setAnim(enemy.parts[0], 1, (short) ((drift >> 2) * 3));
              targetX = enemy.x;
              targetY = enemy.y;
              cameraLocked = true;
              hasTarget = true;
              spawnStage = 2;
            }
            else {
              spawnStage = 3;
              stageTimer = MathHelper.fixedToInt(MathHelper.scaleBy(idleTicks, difficulty));
            }
          }
          return;
        // Counts the idle delay down, then sets bit 256 of flags2 on every later tick.
        case 3:
          if (stageTimer == 0) {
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
        if (enemyIds[i] == param) {
          enemyAlive[i] = false;
          // Only the death of the enemy being aimed at restarts the spawn cycle. Ids not in
          // enemyIds are ignored.
          if (param == currentEnemyId) { spawnStage = 0; }
          found = true;
        }
        i++;
      }
      return;
    }
  }

  /**
   * Phase 0 waits for 20 s left. Phase 1 waits for the player to reach row 2 or 3, or for the
   * clock to run out. Phases 2-7 fade out, take a life and restart with 120 s. Phases 8-11 handle
   * time running out. Phases 12-13 handle no lives left.
   */
  public static final void updatePhase(int event) {
    // milliseconds left on the stage clock
    int remaining = (int) (timeLimit - (System.currentTimeMillis() - startTime - elapsedTime - accumulatedTime));
    if (event == 0) {
      livesLeft = 3;
      phase = 0;
      timeLimit = 120000L;
      for (int i = 2; i <= 9; i++) {
        Board.cells[0][i] = 0;
        Board.marks[0][i] = 0;
      }
    }
    if (event == 1) {
      switch (phase) {
        case 0:
          if (remaining < 20000) {
            markPending();
            showMessage(89, 1);
            phase = 1;
            for (int i = 2; i <= 9; i++) { Board.cells[0][i] = 1; }
          }
          break;
        case 1:
          Board.selectRow(2);
          int dx = Board.cursorX - MathHelper.fixedToInt(player.x);
          int dy = Board.cursorY - MathHelper.fixedToInt(player.y);
          int dist2 = dx * dx + dy * dy;
          Board.selectRow(3);
          dx = Board.cursorX - MathHelper.fixedToInt(player.x);
          dy = Board.cursorY - MathHelper.fixedToInt(player.y);
          int dist3 = dx * dx + dy * dy;
          // These are squared distances, so 300 means a radius of about 17 pixels.
          if (dist2 < 300 || dist3 < 300) {
            showMessage(90, 0);
            phaseDeadline = System.currentTimeMillis() + 2000L;
            done = true;
            // 327680 is 0x50000 (bits 16 and 18). Phase 5 clears the same bits with -327681, which
            // is ~0x50000.
            flags2 |= 327680;
            phase = 2;
            setTarget((byte) 2, (short) 0, 0, 0);
            for (int i = 2; i <= 9; i++) {
              Board.cells[0][i] = 0;
              Board.marks[0][i] = 0;
            }
          }
          else if (remaining <= 0) {
            showMessage(90, 0);
            phaseDeadline = System.currentTimeMillis() + 2000L;
            phase = 8;
            for (int i = 2; i <= 9; i++) {
              Board.cells[0][i] = 0;
              Board.marks[0][i] = 0;
            }
          }
          break;
        case 2:
          if (System.currentTimeMillis() > phaseDeadline) {
            resetFade();
            phase = 3;
          }
          break;
        case 3:
          // fadeFull turns true once paintFadeCircle has grown the fade to 100, so this waits for
          // full cover.
          if (fadeFull) {
            Board.shiftRows((byte) 4, (byte) 1);
            Board.scrolling = false;
            phase = 4;
            phaseDeadline = System.currentTimeMillis() + 4000L;
            visible = false;
            Actor.remove((short) 27);
            Actor.remove((short) 9);
            Actor.remove((short) 13);
            Actor.remove((short) 40);
            for (int i = 40; i <= 52; i++) { Board.fillRow(i); }
          }
          break;
        case 4:
          if (System.currentTimeMillis() > phaseDeadline) {
            resetFade();
            phase = 5;
          }
          break;
        case 5:
          if (fadeFull) {
            Board.scrollBack((byte) 4, (byte) 1);
            Board.scrolling = true;
            done = false;
            livesLeft--;
            setTarget((byte) 1, (short) 1, 0, 0);
            flags2 &= -327681;
            if (livesLeft > 0) {
              for (int i = 40; i <= 52; i++) { Board.clearRow(i); }
              phase = 6;
            }
            else {
              phase = 12;
            }
          }
          break;
        case 6:
          // cleared only goes false after paintFadeCircle has shrunk the fade back to 0, so the
          // restart waits for the fade to finish.
          if (!cleared) {
            showMessage(91, 1);
            phase = 7;
            phaseDeadline = System.currentTimeMillis() + 3000L;
            timeLimit = 120000L;
            startTime = System.currentTimeMillis();
            accumulatedTime = 0L;
            visible = true;
            // Makes lastHealth differ from the refilled 600 even when both already read 600.
            if (player.lifeTicks == 600 && lastHealth == 600) {
              lastHealth = 599;
            }
            player.lifeTicks = 600;
          }
          break;
        case 7:
          if (System.currentTimeMillis() > phaseDeadline) {
            showMessage(92, 1);
            phase = 0;
          }
          break;
        case 8:
          if (System.currentTimeMillis() > phaseDeadline) {
            resetFade();
            phase = 9;
          }
          break;
        case 9:
          if (fadeFull) {
            Board.shiftRows((byte) 4, (byte) 1);
            Board.scrolling = false;
            phase = 10;
            phaseDeadline = System.currentTimeMillis() + 3000L;
            visible = false;
            flags2 |= 131072;
          }
          break;
        case 10:
          if (System.currentTimeMillis() > phaseDeadline) {
            showMessage(93, 0);
            phaseDeadline = System.currentTimeMillis() + 4000L;
            phase = 11;
          }
          break;
        case 11:
          if (System.currentTimeMillis() > phaseDeadline) {
            setScreen(12, -1, true);
          }
          break;
        case 12:
          if (!cleared) {
            showMessage(94, 0);
            phase = 13;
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

  public static final void updateSpawner(int event) {
    int remaining = (int) (timeLimit - (System.currentTimeMillis() - startTime - elapsedTime - accumulatedTime));
    int minSpawn = MathHelper.scaleBy(MathHelper.scaled(100), difficulty);
    int maxSpawn = MathHelper.scaleBy(MathHelper.scaled(70), difficulty);
    if (event == 0) {
      spawnCounter = MathHelper.fixedToInt(minSpawn);
      shieldStage = 0;
      lastHitTick = currentTick;
      warned = false;
      lastV = 800;
      lastY = 800;
      lastX = 800;
      lastZ = 800;
    }
    // spawnCounter must be nonzero here, so event 0 has to run first. Nothing spawns in the last 8
    // s.
    if (currentTick % spawnCounter == 0 && remaining > 8000) {
      int x = MathHelper.fixedToInt(Board.tileX[Board.tileIndex]);
      int y = MathHelper.fixedToInt(Board.tileY[Board.tileIndex]);
      int angle = 100 + 30 + Math.abs(random.nextInt()) % 100;
      int speed = MathHelper.slotUsed(12, 1);
      int dx = MathHelper.fixedMul(MathHelper.cosOf(angle), speed);
      int dy = -MathHelper.fixedMul(MathHelper.sinOf(angle), speed);
      Actor l = Actor.spawn((short) 69, x + Math.abs(random.nextInt() % 120), y - 20, Colors.palette[4], (short) 3, (short) -1);
      l.configure(0, (short) 173, (short) (Math.abs(random.nextInt()) % 5), (short) dx, (short) dy, (short) 0, (short) 0);
      // the spawn interval shrinks as the clock runs down
      spawnCounter = MathHelper.fixedToInt(MathHelper.fixedMul(minSpawn - maxSpawn, MathHelper.scaleBy(MathHelper.scaled(remaining), MathHelper.scaled(120000))) + maxSpawn);
    }
    // Time running out raises bit 256 only if the 0x8000 bit (set when lastX reaches 0) is still
    // clear.
    if (remaining <= 0 && (flags2 & 0x8000) == 0) {
      flags2 |= 256;
    }
  }

  public static final void handleEntity(Actor l, int phase, int subtype) {
     if (phase == 0) {
        int ceiling = MathHelper.fixedToInt(Board.tileY[Board.tileIndex]) + 168;
        // A hit counts only below the ceiling (tile y + 168) and at least 21 ticks after the last
        // one, so one object cannot drain lastX on several frames in a row.
        if (MathHelper.fixedToInt(l.y) > ceiling && currentTick - lastHitTick > 20) {
           Screen.shakeAmount = 30;
           lastHitTick = currentTick;
           switch (subtype) {
           case 0:
              lastX -= 150;
              break;
           case 1:
              lastX -= 100;
              break;
           case 2:
              lastX -= 75;
              break;
           case 3:
           case 4:
              lastX -= 50;
              break;
           }
           if (lastX < 0) {
              lastX = 0;
           }
           if (countdown == 1) {
              showMessage(46, 1);
              countdown = 0;
           }
           // With lastZ at 800 the thresholds are 400 and 200. A hit that jumps past a band skips
           // its message but still advances the stage. For example, 250 minus 150 gives 100, which
           // moves shieldStage 0 to 1 to 2 in this one call with only message 106.
           if (shieldStage == 0 && lastX < lastZ >> 1) {
              if (lastX >= lastZ >> 2) {
                 showMessage(105, 2);
              }
              shieldStage = 1;
           }
           if (shieldStage == 1 && lastX < lastZ >> 2) {
              if (lastX >= 1) {
                 showMessage(106, 2);
              }
              shieldStage = 2;
           }
           if (lastX == 0) {
              flags2 |= 32768;
           }
        }
        // Bit 2 is set on every phase-0 call, hit or not.
        l.flags |= 2;
     }
     else {
        if (phase != 1) {
           return;
        }
        spawnBurst(l, subtype);
        int remaining = (int) (timeLimit - (System.currentTimeMillis() - startTime - elapsedTime - accumulatedTime));
        // The warning shows once, on the first destruction with under 90 s left. Every other
        // destruction shows a spark.
        if (remaining < 90000 && !warned) {
           spawnWarning(l.x, l.y, (short) 105, (short) 3, 32);
           warned = true;
        }
        else {
           showSpark(l.x, l.y);
        }
        if (subtype == 0 || subtype == 1) {
           // Each fragment gets 1 to 3 pieces. Its configure value comes out as 3 or 4.
           int count = 1 + Math.abs(random.nextInt()) % 3;
           for (int i = 0; i < count; i++) {
              int angle = 100 + 30 + Math.abs(random.nextInt()) % 100;
              int speed = MathHelper.slotUsed(12, 1);
              Actor l2 = Actor.spawn((short) 69, MathHelper.fixedToInt(l.x), MathHelper.fixedToInt(l.y), Colors.palette[4], (short) 3, l.depth);
              l2.configure(0, (short) 173, (short) (2 + Math.abs(random.nextInt()) % 2 + 1), (short) angle, (short) speed, (short) 0, (short) 0);
           }
        }
     }
  }

  public static final void refreshSprites(int phase) {
     boolean found = false;
     // Every flagged id from 9 to 16 is passed to setTarget in turn. Id 1 is used only when none
     // qualifies.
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

  public static final void applyDifficulty(int phase) {
     switch (phase) {
     case 0:
        break;
     case 1:
        sceneState = 1;
        break;
     case 2:
        // Multiplying before dividing keeps integer precision: 100 becomes 95 and 19 becomes 18.
        maxSway *= 95;
        maxSway /= 100;
        break;
     }
  }

  public static final void updateTarget() {
     // This local shadows the static player field.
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

  public static final void resetHitCounters() {
     for (int i = 2; i <= 9; i++) {
        Board.cells[0][i] = 0;
        Board.marks[0][i] = 0;
     }
  }

  public static final void resetFade() { fadeLevel = 0; fadeFull = false; cleared = true; }

  public static final void paintFadeCircle(Graphics g) {
    if (cleared) {
      int cx = 0;
      int cy = 0;
      int cw = 0;
      int ch = 0;
      int step = MathHelper.fixedToInt(MathHelper.fixedMul(MathHelper.scaled(10), difficulty));
      // The sizes come from fadeLevel before this frame's step, so the drawing lags the level by
      // one step. The ellipses are centred on (60, 84), and at level 100 they measure 180 by 252.
      int tx = 90 * fadeLevel / 100;
      int ty = 126 * fadeLevel / 100;
      int tw = 180 * fadeLevel / 100;
      int th = 252 * fadeLevel / 100;
      if (fadeFull) {
        fadeLevel -= step;
        // Once the fade has shrunk to 0, nothing is drawn and the fade ends.
        if (fadeLevel <= 0) { cleared = false; return; }
      }
      else {
        fadeLevel += step;
        if (fadeLevel >= 100) { fadeLevel = 100; fadeFull = true; }
      }
      Screen.setOffscreenClip(g);
      for (int i = 5; i >= 1; i--) {
        // The outermost ellipse is darkest: i = 5 gives 204, i = 1 gives 255.
        int shade = 192 + 63 * (6 - i) / 5;
        g.setColor(shade, shade, shade);
        g.fillArc(60 - tx * i / 5, 84 - ty * i / 5, tw * i / 5, th * i / 5, 0, 360);
      }
    }
  }

  public static final void moveSprite(Actor l, int mode, int divisor, int radius) {
    if (mode == 0) {
      // Mode 0 stores the origin in the stage and size fields, which paintMarker also uses for its
      // own state.
      l.homeX = l.stage = l.x;
      l.homeY = l.size = l.y;
    }
    int dx = l.homeX - l.x;
    // Each call covers 1/divisor of the remaining gap, so divisor must be nonzero. With 4 a gap of
    // 400 closes by 100.
    l.x += dx / divisor;
    int dy = l.homeY - l.y;
    l.y += dy / divisor;
    if (dx < 5120 && dy < 5120) {
      // pick a new random point on the circle around the origin
      int angle = Math.abs(random.nextInt()) % 360;
      l.homeX = l.stage + MathHelper.cosOf(angle) * radius;
      l.homeY = l.size - MathHelper.sinOf(angle) * radius;
    }
  }

  public static final void paintPulseRing(Graphics g, int x, int y, byte anim) {
    int rx;
    int ry;
    int rw;
    switch (roadStyle) {
      case 1:
        // anim selects a byte pair, so with 32 bytes it must stay in 0-15.
        rx = anglePairs[anim << 1];
        ry = anglePairs[(anim << 1) + 1];
        rw = 40;
        break;
      default:
        rx = 13;
        ry = 18;
        rw = 26;
        break;
    }
    // burstIndex acts as a percentage of the ring size.
    rx = rx * burstIndex / 100;
    ry = ry * burstIndex / 100;
    rw = rw * burstIndex / 100;
    int rh = 40 * burstIndex / 100;
    Screen.setOffscreenClip(g);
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
   * Bit 512 marks a running flash. paintFlash clears it when the flash has faded out.
   */
  public static final void startFlash(Actor l) { flashLevel = 0; flashFull = false; l.flags |= 512; }

  public static final void paintFlash(Graphics g, Actor target, int cx, int cy) {
    int step = MathHelper.fixedToInt(MathHelper.fixedMul(MathHelper.scaled(10), difficulty));
    int tx = 30 * flashLevel / 60;
    int ty = 20 * flashLevel / 100;
    int tw = 60 * flashLevel / 60;
    int th = 40 * flashLevel / 100;
    if (flashFull) {
      flashLevel -= step;
      // Returning here skips the draw on the frame the flash ends.
      if (flashLevel <= 0) { target.flags &= -513; return; }
    }
    else {
      flashLevel += step;
      if (flashLevel >= 100) { flashLevel = 100; flashFull = true; }
    }
    Screen.setOffscreenClip(g);
    for (int i = 5; i >= 1; i--) {
      int shade = 192 + 63 * (6 - i) / 5;
      g.setColor(shade, shade, shade);
      g.fillArc(cx - tx * i / 5, cy - ty * i / 5, tw * i / 5, th * i / 5, 0, 360);
    }
  }

  public static final void paintMarker(Graphics g, Actor l, int cx, int cy) {
    Screen.setOffscreenClip(g);
    switch (l.stage) {
      case 0:
        // Three-pixel-wide lines with a red centre and black edges.
        for (int d = -1; d <= 1; d++) {
          if (d == 0) { g.setColor(255, 0, 0); }
          else { g.setColor(0, 0, 0); }
          g.drawLine(cx + d, cy - l.size, cx + d, cy + l.size);
          g.drawLine(cx - l.size, cy + d, cx + l.size, cy + d);
        }
        l.size += 2;
        // The cross grows by 2 per frame. Past 10 it switches to the box stage, which starts at
        // size 0.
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
        // The box stops growing at 7.
        if (l.size > 7) { l.size = 7; }
        break;
    }
  }
}
