import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameLogic
{
  public static int itemIndex;
  public static int currentHealth;
  public static int countdown;
  public static long timeLimit;
  public static short animFrame;
  public static short hitShots;
  public static short bonusCount;
  public static short defeatedEnemies;
  public static int hitTotal;
  public static int difficulty = MathHelper.pick(1, 0);

  public static int screenMode;
  public static int scrollOffset;
  public static int scrollVelocity;
  public static int selectedSlot;
  public static int animPercent;
  public static int menuX;
  public static int menuY;
  public static boolean sliderDirection0 = false;
  public static boolean sliderDirection1 = false;

  public static String titleText;
  public static String bodyText;

  public static int energy;
  public static int bonusTimer = 0;
  public static int animState;
  public static int distance;
  public static int ammo;
  public static boolean roundOver;

  public static Random random;
  public static boolean leftArrowLit;
  public static boolean prevHighlighted;

  public static Image backgroundImage;
  public static Graphics offscreenGraphics;
  public static boolean redraw;

  public static int menuIndex;
  public static int dragId;
  public static int dragDelta;
  public static int panelCenterX;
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

  /**
   * Parallel arrays indexed by particle slot; every loop here assumes at least 100 slots.
   */
  private static int[] particleX;
  private static int[] particleY;
  private static byte[] particleKind;
  private static boolean[] particleActive;
  private static boolean initialized;

  public static int wobbleAngle1;
  public static int wobbleAngle2;
  public static int wobbleAngle3;
  public static int originX;
  public static int originY;

  private static byte dataBytes;

  // Draws drifting star particles relative to the current view origin.
  public static final void drawStarField(Graphics g)
  {
    int scale = MathHelper.pick(14, 1);
    int left = MathHelper.toPixel(MathHelper.multiply(originX, scale));
    int top = MathHelper.toPixel(MathHelper.multiply(originY, scale));
    int right = left + 120;
    int bottom = top + 168;
    int i;
    // The first call seeds 50 stars across the whole view so the field is not empty while edge
    // spawns fill in.
    if (!initialized) {
      for (i = 0; i < 50; i++)
        spawnParticle(left, top, true);
    }
    initialized = true;

    if (animState == 0) {
      spawnParticle(left, top, false);
      spawnParticle(left, top, false);
    }
    g.setColor(200, 200, 200);
    GameScreen.setOffscreenClip(g);
    for (i = 0; i < 100; i++) {
      if (particleActive[i] == true) {
        if (animState == 0) {
          // The 30000:18000 ratio keeps every star on the same down-right diagonal. Kind 10 moves
          // 3000 by 1800 fixed units per frame; kind 100 moves only 300 by 180.
          particleX[i] += 30000 / particleKind[i];
          particleY[i] += 18000 / particleKind[i];
        }
        int px = MathHelper.toPixel(particleX[i]);
        int py = MathHelper.toPixel(particleY[i]);
        // Stars are kept in fixed-point world coordinates; any that leave the 120 by 168 view free
        // their slot for reuse.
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
    int found = 0;
    int i = 0;
    // Linear search for a free slot; when all 100 slots are active, nothing is spawned.
    while ((found == 0) && (i < 100)) {
      if (particleActive[i] == false)
        found = 1;
      else
        i++;
    }
    if (found == 1) {
      int side;
      if (anywhere) {
        // Taking the remainder before Math.abs keeps the result in 0..119 and avoids abs of
        // Integer.MIN_VALUE.
        particleX[i] = MathHelper.toFixed(Math.abs(random.nextInt() % 120) + baseX);
        particleY[i] = MathHelper.toFixed(Math.abs(random.nextInt() % 168) + baseY);
      }
      else
      {
        // New stars enter only on the top or left edge because the drift runs toward the bottom
        // right.
        switch (side = Math.abs(random.nextInt() % 2)) {
        case 0:
          particleX[i] = MathHelper.toFixed(Math.abs(random.nextInt() % 120) + baseX);
          particleY[i] = MathHelper.toFixed(baseY);
          break;
        case 1:
          particleX[i] = MathHelper.toFixed(baseX);
          particleY[i] = MathHelper.toFixed(Math.abs(random.nextInt() % 168) + baseY);
        }
      }

      // Kind runs from 10 to 109, so it fits in a byte and the divisions below never divide by
      // zero. A larger kind means a slower star.
      particleKind[i] = (byte)(Math.abs(random.nextInt() % 100) + 10);
      particleActive[i] = true;
    }
  }

  public static final void drawSlider(Graphics g, int level, int minValue, int maxValue, int y, int width, int step, int which)
  {
    int minPos = MathHelper.toFixed(minValue);
    int maxPos = MathHelper.toFixed(maxValue);
    int delta = MathHelper.multiply(MathHelper.toFixed(step), difficulty);

    boolean dir1;
    int pos;
    switch (which) {
    case 0:
      dir1 = sliderDirection0;
      pos = menuX;
      break;
    default:
      dir1 = sliderDirection1;
      pos = menuY;
    }

    // An out-of-range position is clamped and the direction set to move away from that bound.
    if (pos < minPos) {
      pos = minPos;
      dir1 = false;
    }
    if (pos > maxPos) {
      pos = maxPos;
      dir1 = true;
    }

    int px1 = MathHelper.toPixel(pos);

    g.setColor(level, 0, 0);

    g.fillRect(px1, y, 2, width);
    int pwn = 1;
    // Nine dimmer bars are drawn every 2 pixels on each side. With level 255 the first pair is red
    // 229 and the ninth pair red 25.
    for (int cnt = 1; cnt < 10; cnt++) {
      pwn = 10 - cnt;
      g.setColor(level * pwn / 10, 0, 0);

      g.fillRect(px1 - cnt * 2, y, 2, width);
      g.fillRect(px1 + cnt * 2, y, 2, width);
    }
    // nextPos uses the direction before it flips, so it can step past a bound by up to one delta;
    // the clamp above pulls it back on the next call.
    int nextPos;
    if (!dir1) {
      if ((nextPos = pos + delta) >= maxPos)
        dir1 = true;
    }
    else if ((nextPos = pos - delta) <= minPos) {
      dir1 = false;
    }

    // Only 0 and 1 store the new state.
    switch (which) {
    case 0:
      sliderDirection0 = dir1;
      menuX = nextPos;
      return;
    case 1:
      sliderDirection1 = dir1;
      menuY = nextPos;
    }
  }

  public static final void drawMarkerA(Graphics g, int centerX, int halfWidth, int y)
  {
    // The offset swings between -4 and 4 pixels. Each call advances the phase by 10 scaled by
    // difficulty and keeps it under 360.
    int offset = MathHelper.toPixel(MathHelper.multiply(MathHelper.cos(wobbleAngle1), MathHelper.toFixed(4)));
    wobbleAngle1 += MathHelper.toPixel(MathHelper.multiply(MathHelper.toFixed(10), difficulty));
    wobbleAngle1 %= 360;

    g.setColor(16711680);

    // The two bars move in opposite directions, closing and opening around the centre.
    g.fillRect(centerX - halfWidth - 3 + offset, y + 2, 5, 2);

    g.fillRect(centerX + halfWidth - offset, y + 2, 5, 2);
  }

  public static final void drawMarkerB(Graphics g, int x, int y, int shade)
  {
    int offset = MathHelper.toPixel(MathHelper.multiply(MathHelper.cos(wobbleAngle2), MathHelper.toFixed(4)));
    wobbleAngle2 += MathHelper.toPixel(MathHelper.multiply(MathHelper.toFixed(10), difficulty));
    wobbleAngle2 %= 360;

    drawFillPattern(g, 1, 8, x, y + offset, shade);
  }

  public static final void drawMarkerC(Graphics g, int x, int y, int shade)
  {
    int offset = MathHelper.toPixel(MathHelper.multiply(MathHelper.cos(wobbleAngle3), MathHelper.toFixed(4)));
    wobbleAngle3 += MathHelper.toPixel(MathHelper.multiply(MathHelper.toFixed(10), difficulty));
    wobbleAngle3 %= 360;

    drawFillPattern(g, 0, 8, x, y + offset, shade);
  }

  public static final void drawMessageBox(Graphics g)
  {
    // The box grows from the centre point 60,84 with animPercent. At 50 it is 59 by 83 at 31,43;
    // at 100 it is 118 by 166 at 1,1.
    int boxW = 118 * animPercent / 100;
    int boxH = 166 * animPercent / 100;
    int boxX = 60 - 59 * animPercent / 100;
    int boxY = 84 - 83 * animPercent / 100;
    GameScreen.setOffscreenClip(g);
    g.setColor(0);
    g.fillRoundRect(boxX, boxY, boxW, boxH, 10, 10);
    g.setColor(16777215);
    g.drawRoundRect(boxX, boxY, boxW, boxH, 10, 10);
    g.setClip(boxX + 2, boxY + 2, boxW - 4, boxH - 4);
    MathHelper.font.drawText(g, titleText, 60, 3, 0, 176, (byte)1);

    // clipRect intersects with the box clip, limiting the body text to rows 59 to 145.
    g.clipRect(0, 59, 120, 87);
    distance = MathHelper.font.drawText(g, bodyText, 60, ammo, 49, 156, (byte)1);

    // The box clip is restored so the scroll markers just outside the body rows stay visible.
    g.setClip(boxX + 2, boxY + 2, boxW - 4, boxH - 4);
    // ammo is the body text's top y; any value other than 59 means the text has scrolled, so the
    // up marker shows.
    if (ammo != 59) drawMarkerC(g, 60, 49, prevHighlighted ? 16777215 : 16711680);

    // A returned value past 146 means the text runs below the visible rows, so the down marker
    // shows.
    if (distance > 146) drawMarkerB(g, 60, 159, leftArrowLit ? 16777215 : 16711680);

    // 16777215 is white and 16711680 red. An arrow turns white only while scrolling its way and
    // while selectedSlot is not -1.
    int shade0 = (scrollVelocity > 0) && (selectedSlot != -1) ? 16777215 : 16711680;
    drawFillPattern(g, 2, 6, 10, 27, shade0);

    int shade1 = (scrollVelocity < 0) && (selectedSlot != -1) ? 16777215 : 16711680;
    drawFillPattern(g, 3, 6, 110, 27, shade1);

    g.clipRect(15, 19, 90, 30);
    String line;
    switch (screenMode) {
    case 0:
      line = MathHelper.texts[262];
      MathHelper.font.drawText(g, line, scrollOffset, 25, 0, 176, (byte)1);
      break;
    case 1:
      line = MathHelper.texts[36];
      MathHelper.font.drawText(g, line, scrollOffset, 25, 0, 176, (byte)1);
      break;
    case 2:
      line = MathHelper.texts[13];

      if (MathHelper.altLabel) line = line + "|" + MathHelper.texts[11] + "|"; else {
        line = line + "|" + MathHelper.texts[12] + "|";
      }
      MathHelper.font.drawText(g, line, scrollOffset, 25, 0, 176, (byte)1);
      drawMarkerA(g, scrollOffset, 18, 40);
      break;
    case 3:
      line = MathHelper.texts[14];

      if (MathHelper.altLabelTwo) line = line + "|" + MathHelper.texts[11] + "|"; else {
        line = line + "|" + MathHelper.texts[12] + "|";
      }
      MathHelper.font.drawText(g, line, scrollOffset, 25, 0, 176, (byte)1);
      drawMarkerA(g, scrollOffset, 18, 40);
      break;
    case 4:
      line = MathHelper.texts[37];
      MathHelper.font.drawText(g, line, scrollOffset, 25, (byte)1);
    }

    GameScreen.setOffscreenClip(g);

  }

  // Name entry: the typed name in the centre, with the alphabet laid out on an ellipse around it.
  public static final void drawLetterWheel(Graphics g)
  {
    int xScale = MathHelper.toFixed(50);
    int yScale = MathHelper.toFixed(45);
    char letter = currentLetter;
    int limit = MathHelper.toFixed(360);
    int angle = 0;
    // The 26 letters share the circle, about 13.8 degrees apart, in fixed point.
    int step = MathHelper.divide(MathHelper.toFixed(360), MathHelper.toFixed(26));

    Graphics gr = offscreenGraphics;
    int x;
    int y;
    int sx;
    int sy;
    int px;
    int py;
    int px1;
    int cnt2;
    GameScreen.setFullClip(g);
    g.setColor(0);
    g.fillRect(0, 0, 132, 176);
    // The offscreen picture is rebuilt only when redraw is set; otherwise the cached
    // backgroundImage is shown as it is.
    if (redraw) {
      GameScreen.setFullClip(gr);
      gr.setColor(0);
      gr.fillRect(0, 0, 132, 176);

      fillBackground(gr, 0, 0, 70, 0, 0, 255);

      MathHelper.font.drawText(gr, MathHelper.texts[40], 66, 3, 0, 176, (byte)1);
      MathHelper.font.drawText(gr, MathHelper.texts[41], 66, 133, 0, 176, (byte)1);
      // With an empty name only one corner label is drawn.
      if (nameBuffer.length() > 0) {
        MathHelper.font.drawText(gr, MathHelper.texts[42], 5, 164, (byte)4);
        MathHelper.font.drawText(gr, MathHelper.texts[43], 127, 164, (byte)2);
      }
      else
      {
        MathHelper.font.drawText(gr, MathHelper.texts[15], 5, 164, (byte)4);
      }
      gr.setColor(16777215);
      gr.drawRect(62, 24, 11, 12);

      String key = nameBuffer.toString();
      MathHelper.font.drawText(gr, key, 66, 75, (byte)1);

      // Half the name width plus 8, so the markers bracket the name.
      int halfW = (MathHelper.font.textWidth(key) >> 1) + 8;
      drawMarkerA(gr, 66, halfW, 77);

      angle = letterAngle;
      for (int i = 0; i < 26; i++) {
        x = MathHelper.cos(y = MathHelper.toPixel(angle));
        // Negated because screen y grows downward.
        y = -MathHelper.sin(y);
        // The radii differ, 50 across and 45 down, so the letters sit on an ellipse around 66,75.
        px = MathHelper.multiply(x, xScale);
        py = MathHelper.multiply(y, yScale);
        sx = MathHelper.toPixel(px);
        sy = MathHelper.toPixel(py);
        String ltr = String.valueOf(letter);

        MathHelper.font.drawText(gr, ltr, 66 + sx, 75 + sy - 5);
        // Letters start from currentLetter at letterAngle and wrap from Z back to A.
        if (++letter > 'Z') letter = 'A';
        angle += step;
        if (angle > limit)
          angle -= limit;
      }
      // The picked letter slides from the wheel into the end of the name.
      if (charScrollPos != 0) {
        key = nameBuffer.toString();
        sx = 66 + (MathHelper.font.textWidth(key) >> 1);
        px = 62;
        px1 = sx;
        // As charScrollPos runs from 0 to 100, the letter moves from the pick box at 62,24 to the
        // end of the name at y 75. At 50 with a 20-pixel name it sits at 69,49.
        cnt2 = (px1 - px) * charScrollPos / 100 + px;
        sy = 51 * charScrollPos / 100 + 24;
        key = String.valueOf(currentChar);

        MathHelper.font.drawText(gr, key, cnt2, sy);
      }
    }

    // Anchor 20 is TOP|LEFT; nothing is copied when clipToInset returns false.
    if (GameScreen.clipToInset(g)) {
      g.drawImage(backgroundImage, 0, 0, 20);
    }
  }

  /**
   * Only the colour arguments are used; the whole 132 by 176 screen is filled.
   */
  public static final void fillBackground(Graphics g, int unused1, int unused2, int unused3, int r, int gr, int b)
  {
    g.setColor(r, gr, b);
    g.fillRect(0, 0, 132, 176);
  }

  public static final void drawOptionsScreen(Graphics g)
  {
    GameScreen.setFullClip(g);
    g.setColor(0);
    g.fillRect(0, 0, 132, 176);
    if (!GameScreen.clipToInset(g))
      return;
    fillBackground(g, 0, 0, 70, 0, 0, 255);

    MathHelper.font.drawText(g, MathHelper.texts[25], 66, 10, (byte)1);

    // There is no left arrow on the first entry and no right arrow on the last.
    if (menuIndex != 0) {
      int shade = (dragDelta > 0) && (dragId != -1) ? 16777215 : 16711680;
      drawFillPattern(g, 2, 6, 10, 30, shade);
    }
    if (menuIndex != MathHelper.lastIndex) {
      int shade = (dragDelta < 0) && (dragId != -1) ? 16777215 : 16711680;
      drawFillPattern(g, 3, 6, 116, 30, shade);
    }
    g.setColor(0);
    g.fillRoundRect(panelCenterX - 62, 40, 124, 85, 10, 10);
    g.setColor(16777215);
    g.drawRoundRect(panelCenterX - 62, 40, 124, 85, 10, 10);

    // Titles start at text 150, so texts must reach 150 plus lastIndex.
    MathHelper.font.drawText(g, MathHelper.texts[150 + menuIndex], panelCenterX, 45, 0, 176, (byte)1);

    MathHelper.font.drawText(g, MathHelper.texts[26], 66, 141, 0, 176, (byte)1);

    int flag = (menuIndex == 20) && (MathHelper.hasBonus) ? 1 : 0;

    String line;
    // flag can only be 1 at entry 20. The locked line therefore shows on the last entry unless it
    // is unlocked, or it is entry 20 with the bonus.
    if ((menuIndex == MathHelper.lastIndex) && (flag == 0) && (!MathHelper.unlocked)) {
      line = MathHelper.texts[207] + MathHelper.texts[257];
    }
    else {
      // This index list matches the one in drawStatusScreen; keep both in step.
      switch (menuIndex) {
      case 0:
      case 7:
      case 12:
      case 13:
      case 18:
      case 21:
      case 22:
        line = MathHelper.texts[208] + MathHelper.texts[256];
        break;
      default:
        if (MathHelper.enemyAlive[menuIndex] == true)
          line = MathHelper.texts[208] + MathHelper.texts[258];
        else
          line = MathHelper.texts[208] + MathHelper.texts[257];
      }
    }
    MathHelper.font.drawText(g, line, panelCenterX, 93, 0, 176, (byte)1);

    if ((bonusTimer == 5) || (bonusTimer == 8))
      MathHelper.font.drawText(g, MathHelper.texts[15], 5, 164, (byte)4);
  }

  public static final void drawStatusScreen(Graphics g)
  {
    String msg = null;

    GameScreen.setFullClip(g);
    g.setColor(0);
    g.fillRect(0, 0, 132, 176);
    Graphics gr = offscreenGraphics;
    if (redraw) {
      GameScreen.setFullClip(gr);
      gr.setColor(0);
      gr.fillRect(0, 0, 132, 176);

      int flag = 0;
      if (isBonusLevel(itemIndex)) {
        // Bonus levels use the moving slider as background, driven by menuX.
        drawSlider(gr, 255, 0, 132, 0, 176, 6, 0);
        flag = 1;
      }
      else
      {
        fillBackground(gr, 0, 0, 70, 0, 0, 255);
      }
      // Only energy 1 to 3 draws text; other values leave just the background.
      switch (energy)
      {
      case 1:
      case 2:
      case 3:
        MathHelper.font.drawText(gr, MathHelper.texts[206], 66, 141, 0, 176, (byte)1);

        // Entry 22 gets only texts[205], with no heading.
        if (itemIndex == 22) {
          msg = MathHelper.texts[205];
        }
        else
        {
          MathHelper.font.drawText(gr, MathHelper.texts[196], 66, 10, (byte)1);

          String stars;
          if (itemIndex == 20) {
            stars = MathHelper.texts[199];
          }
          else if (flag != 0)
            stars = MathHelper.texts[198];
          else {
            stars = MathHelper.texts[197];
          }

          if (hasExtraNote) stars = stars + MathHelper.texts[201];

          if ((!MathHelper.readyFlag) && (MathHelper.hasBonus)) stars = stars + MathHelper.texts[200];

          msg = stars + MathHelper.texts[207] + MathHelper.texts[258] + "|" + MathHelper.texts[208];
          switch (itemIndex) {
          case 0:
          case 7:
          case 12:
          case 13:
          case 18:
          case 21:
          case 22:
            msg = msg + MathHelper.texts[256];
            break;
          default:
            if (MathHelper.enemyAlive[itemIndex] == true)
              msg = msg + MathHelper.texts[258];
            else {
              msg = msg + MathHelper.texts[257];
            }
          }

          switch (itemIndex) {
          case 1:
          case 3:
          case 5:
          case 12:
          case 17:
          case 18:
          case 20:
          case 21:
            int limit;
            // Percentages are integers that truncate: 7 of 10 gives 70 and 2 of 3 gives 66. A zero
            // count reports 100.
            if (bonusCount != 0) limit = defeatedEnemies * 100 / bonusCount; else {
              limit = 100;
            }
            stars = MathHelper.texts[202];
            if (itemIndex == 21) stars = MathHelper.texts[203];
            msg = msg + "||" + String.valueOf(limit) + stars;

            if (animFrame != 0) limit = hitShots * 100 / animFrame; else {
              limit = 100;
            }
            msg = msg + "|" + String.valueOf(limit) + MathHelper.texts[204];
          }

        }

        // The text band covers rows 50 to 120. A returned value past 121 means more text lies
        // below, and a top other than 50 means the text has scrolled.
        gr.clipRect(0, 50, 132, 71);
        textBottom = MathHelper.font.drawText(gr, msg, 66, textY, 40, 131, (byte)1);

        GameScreen.setFullClip(gr);

        if (textY != 50) {
          drawMarkerC(gr, 66, 37, prevHighlighted ? 16777215 : 16711680);
        }
        if (textBottom > 121)
          drawMarkerB(gr, 66, 134, leftArrowLit ? 16777215 : 16711680);
        break;
      }
    }
    if (GameScreen.clipToInset(g))
      g.drawImage(backgroundImage, 0, 0, 20);
  }

  public static final void drawInfoScreen(Graphics g)
  {
    GameScreen.setFullClip(g);
    g.setColor(0);
    g.fillRect(0, 0, 132, 176);
    Graphics gr = offscreenGraphics;
    if (redraw) {
      GameScreen.setFullClip(gr);
      gr.setColor(0);
      gr.fillRect(0, 0, 132, 176);

      int flag = 0;
      if (isBonusLevel(itemIndex)) {
        drawSlider(gr, 255, 0, 132, 0, 176, 6, 0);
        flag = 1;
      }
      else
      {
        fillBackground(gr, 0, 0, 70, 0, 0, 255);
      }
      // Only energy 1, 2 and 4 draw anything over the background.
      switch (energy)
      {
      case 1:
      case 2:
      case 4:
        String title;
        if (itemIndex == 0) {
          title = MathHelper.texts[27];
        }
        else if (flag != 0)
          title = MathHelper.texts[29] + (itemIndex - 20);
        else {
          title = MathHelper.texts[28] + itemIndex;
        }

        MathHelper.font.drawText(gr, title, 66, 10, 0, 176, (byte)1);
        MathHelper.font.drawText(gr, MathHelper.texts[23], 66, 141, 0, 176, (byte)1);

        if (roundOver) {
          MathHelper.font.drawText(gr, MathHelper.texts[15], 5, 164, (byte)4);
        }
        gr.clipRect(0, 50, 132, 71);
        scrollTextHeight = MathHelper.font.drawText(gr, message, 66, scrollTextY, 40, 131, (byte)1);
        GameScreen.setFullClip(gr);
        if (scrollTextY != 50) {
          drawMarkerC(gr, 66, 37, prevHighlighted ? 16777215 : 16711680);
        }
        if (scrollTextHeight > 121)
          drawMarkerB(gr, 66, 134, leftArrowLit ? 16777215 : 16711680);
        break;
      }
    }
    if (GameScreen.clipToInset(g))
      g.drawImage(backgroundImage, 0, 0, 20);
  }
}
