import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameLogic
{
    private static boolean isPaused;
    private static int barValue;
    private static int damageLevel;
    private static int healthLoss;
    private static int hitIndex;

    public static int level;
    public static int currentHealth;
    public static long startTime;
    public static long timeLimit;
    public static int idleTicks;
    public static int difficulty = Engine.toFixedPoint(1, 0);
    public static final int speedCap = Engine.toFixed(6);
    public static final int accelStep = Engine.toFixed(4);
    public static final int hitStep = Engine.toFixed(25);
    public static final int pressStep = Engine.toFixed(5);
    public static final int sizeStep = Engine.toFixed(15);
    public static final int slideStep = Engine.toFixed(25);
    public static final int slotSpan = Engine.toFixed(10);
    public static final int flashStep = Engine.toFixed(10);
    public static final int fillStep = Engine.toFixed(20);
    public static int screenMode;
    public static int scrollOffset;
    public static int scrollVelocity;
    public static int selectedSlot;
    public static int animPercent;

    public static boolean skipCnt;
    public static short icons[] = {
        3, 4, 5, 6, 7, 8
    };
    public static int hudMode;
    public static int menuTarget;
    public static int hudAlpha;
    public static int textY2;
    public static int optionIndex;
    public static int shakeOffset;
    public static int iconX;
    public static int pressDelta;
    public static int sliderLimit;
    public static boolean cameraLocked;
    public static boolean canMove;
    public static int overlayOffsetX;
    public static int overlayOffsetY;
    public static int overlayWidth;
    public static int overlayHeight;
    public static int targetX;
    public static int targetY;
    public static boolean hasTarget;
    public static boolean visible;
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
    public static String messageText;
    public static String messagePrefix;
    public static String messageSuffix;
    public static int messageValue;
    public static int messageIndex;
    public static boolean pendingFlag;
    public static boolean savedPendingFlag;
    public static boolean autoPitEnabled;

    public static int cameraX;
    public static int cameraY;
    public static int cameraTargetX;
    public static int cameraTargetY;
    public static int energy;
    public static int lapCount;
    public static int flags2;
    public static int animState;
    public static byte gearIndex;
    public static int distance;
    public static int ammo;
    public static long accumulatedTime;
    public static long elapsedTime;
    public static long cooldown;
    public static int currentTick;
    public static int framesPerSecond = 60;
    public static Actor player;
    public static byte screenId;
    public static Image menuImage = null;
    public static boolean leftArrowLit;
    public static boolean prevHighlighted;
    public static Image backgroundImage;
    public static Graphics offscreenGraphics;
    public static boolean redraw;
    public static int menuDelay;
    public static boolean cheatUnlocked = false;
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
    public static int holdCount;
    public static int[] anchorPositions;
    public static int[] originDigits;

    public static final void paintHud(Graphics g)
    {
        // This is the baseline of the bottom text row, 1 px above the bottom of the 176 px screen.
        int k = 176 - Engine.fontHeight - 1;
        int i = 1;
        Graphics g2 = g;
        Graphics g3 = offscreenGraphics;
        // The offscreen buffer is rebuilt only while redraw is set; everything after the switch
        // paints on every call.
        if(redraw)
        {
            GameCanvas.resetClip(g3);
            g3.setColor(0);
            g3.fillRect(0, 0, 132, 176);
            // Anchor 3 is HCENTER | VCENTER, so the image is centred on the 132x176 screen.
            g3.drawImage(menuImage, 66, 88, 3);
            switch(hudMode)
            {
            default:
                break;

            case 0:
                if(energy == 4)
                {
                    Engine.font.drawString(g3, Engine.texts[20], 66, 79, (byte)1);
                    String s = "";
                    int l2 = optionIndex != 0 ? 110 : 98;
                    drawMarkerA(g3, 66, 60, l2);
                    s = (new StringBuffer()).append(Engine.texts[21]).append("|").append(Engine.texts[22]).append("|").toString();
                    Engine.font.drawWrapped(g3, s, 66, 96, 0, 176, (byte)1);
                    // Two-choice prompts clear i, which hides the left and right arrows painted at
                    // the end.
                    i = 0;
                } else
                {
                    Engine.font.drawWrapped(g3, Engine.texts[23], 66, 71, 0, 176, (byte)1);
                    Engine.font.drawWrapped(g3, Engine.texts[24], 66, 96, 0, 176, (byte)1);
                }
                break;

            case 3:
                String s1 = "";
                if(Engine.soundOn)
                    s1 = Engine.texts[11];
                else
                    s1 = Engine.texts[12];
                String s3 = null;
                String s5 = null;
                Engine.font.drawString(g3, Engine.texts[13], 66, 14, (byte)1);
                int k2 = 14 + (Engine.fontHeight + 2);
                if(optionIndex == 0)
                    drawMarkerA(g3, 66, 20, k2 + 2);
                Engine.font.drawString(g3, s1, 66, k2, (byte)1);
                int l1 = k2 + (Engine.fontHeight + 8);
                int j2 = l1 + (Engine.fontHeight + 2);
                if(optionIndex == 1)
                    drawMarkerA(g3, 66, 20, j2 + 2);
                int i2 = j2 + (Engine.fontHeight + 12);
                s1 = Engine.texts[17];
                Engine.font.drawWrapped(g3, s1, 66, i2, 0, 176, (byte)1);
                break;

            case 1:
            case 4:
                String s2 = hudMode != 1 ? Engine.texts[10] : Engine.texts[9];
                // Text scrolls inside y 20..106 (20 + 86). The up marker shows once scrolled off
                // the top, and the down marker when the returned value passes 106.
                g3.setClip(0, 20, 132, 86);
                sliderLimit = Engine.font.drawWrapped(g3, s2, 66, textY2, 10, 116, (byte)1);
                GameCanvas.resetClip(g3);
                if(textY2 != 20)
                    drawMarkerC(g3, 66, 7, prevHighlighted ? 0xffffff : 0xff0000);
                if(sliderLimit > 106)
                    drawMarkerB(g3, 66, 119, leftArrowLit ? 0xffffff : 0xff0000);
                break;

            case 5:
                String s4 = "";
                int j1;
                if(energy == 3)
                {
                    j1 = optionIndex != 0 ? 109 : 98;
                    drawMarkerA(g3, 66, 18, j1);
                    s4 = Engine.texts[18];
                    Engine.font.drawWrapped(g3, s4, 66, 66, 0, 176, (byte)1);
                    s4 = (new StringBuffer()).append(Engine.texts[35]).append("|").append(Engine.texts[34]).toString();
                    Engine.font.drawWrapped(g3, s4, 66, 96, 0, 176, (byte)1);
                    i = 0;
                } else
                {
                    s4 = Engine.texts[19];
                    Engine.font.drawWrapped(g3, s4, 66, 106, 0, 176, (byte)1);
                }
                break;

            case 2:
                int rowY = 10;
                int l = 0;
                // Exactly 10 rows are drawn, so both highscore arrays need at least 10 entries.
                do
                {
                    if(l >= 10)
                        break;
                    Engine.font.drawString(g3, Engine.highscoreNames[l], 20 - shakeOffset, rowY, (byte)4);
                    Engine.font.drawString(g3, String.valueOf(Engine.highscores[l]), 112 + shakeOffset, rowY, (byte)2);
                    rowY += Engine.fontHeight + 2;
                    l++;
                } while(true);
                break;
            }
        }
        g2.drawImage(backgroundImage, 0, 0, 20);
        if(hudMode == 0 && energy == 4)
        {
            GameCanvas.resetClip(g2);
            Engine.font.drawString(g2, Engine.texts[15], 5, 164, (byte)4);
        } else
        {
            // The clip keeps sliding title text between the arrows at x 8 and 124.
            g2.setClip(15, 0, 107, 176);
            Engine.font.drawString(g2, Engine.texts[icons[hudMode]], iconX, k, (byte)1);
        }
        GameCanvas.resetClip(g2);
        if(i == 1)
        {
            GameCanvas.resetClip(g2);
            // Each arrow turns white only while pressDelta points its way and menuTarget is not
            // -1.
            int l3 = pressDelta <= 0 || menuTarget == -1 ? 0xff0000 : 0xffffff;
            drawFillPattern(g2, 2, 6, 8, k + 2, l3);
            int i4 = pressDelta >= 0 || menuTarget == -1 ? 0xff0000 : 0xffffff;
            drawFillPattern(g2, 3, 6, 124, k + 2, i4);
        }
    }

    public static final void shutdown()
    {
        GameCanvas.releaseBuffers();
        Engine.release();
    }

    public static final void update()
    {
        // The unlocked key jumps to screen 9 and skips the rest of the frame.
        if(cheatUnlocked && (GameCanvas.keysPressed & 0x40) != 0)
        {
            setScreen(9, 9, false);
            return;
        }
        if(gearIndex > 0)
        {
            // gearIndex counts frames down; reaching 0 sets skipCnt, which calls startGame this
            // frame as if key 0x20 were pressed.
            gearIndex--;
            if(gearIndex == 0)
                skipCnt = true;
        }
        if((GameCanvas.keysPressed & 0x20) != 0 || skipCnt)
            startGame();
        // Menu states: 1 open, 2 closing, 3 starts a pause, 4 tracks it, 5 ends it and returns to
        // 0.
        switch(animState)
        {
        case 0:
            returnToMenu();
            break;

        case 1:
            updateRunning();
            break;

        case 2:
            updateDecay();
            break;

        case 3:
            animState = 4;
            cooldown = System.currentTimeMillis();
            break;

        case 4:
            // cooldown holds when the pause began, so elapsedTime is the length of the pause still
            // running; paintTimer subtracts it.
            elapsedTime = System.currentTimeMillis() - cooldown;
            break;

        case 5:
            animState = 0;
            // The finished pause moves into accumulatedTime and elapsedTime drops to 0, so
            // paintTimer does not count that span twice.
            accumulatedTime += System.currentTimeMillis() - cooldown;
            elapsedTime = 0L;
            break;
        }
    }

    public static final void updateRunning()
    {
        // animPercent grows each frame in step with difficulty and is clamped to 100.
        animPercent += Engine.fromFixed(Engine.mulFixed(fillStep, difficulty));
        if(animPercent > 100)
            animPercent = 100;
        elapsedTime = System.currentTimeMillis() - cooldown;
        switch(energy)
        {
        case 0:
            handleMenuInput();
            break;

        case 1:
            updateMenuSlide();
            break;
        }
    }

    public static final void updateMenuSlide()
    {
        if(selectedSlot != -1)
        {
            scrollOffset += scrollVelocity;
            // Passing either edge of 0..120 commits the slot. The offset then wraps to the
            // opposite edge so the new item slides in from the other side and stops at the centre,
            // 60.
            if(scrollOffset > 120 || scrollOffset < 0)
            {
                screenMode = selectedSlot;
                selectedSlot = -1;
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
                energy = 0;
                scrollVelocity = 0;
            }
        } else
        {
            scrollOffset += scrollVelocity;
            if(scrollOffset < 60)
            {
                scrollOffset = 60;
                energy = 0;
                scrollVelocity = 0;
            }
        }
    }

    public static final void handleMenuInput()
    {
        if((GameCanvas.keysHeld & 4) != 0)
        {
            // Previous slot, wrapping 0 to 4. Slot 3 is skipped in both directions. If both keys
            // are held, the key-8 branch runs last and wins.
            selectedSlot = screenMode - 1;
            if(selectedSlot < 0)
                selectedSlot = 4;
            if(selectedSlot == 3)
                selectedSlot--;
            // A positive velocity moves content toward higher offsets. The slide always starts
            // from the centre, 60.
            scrollVelocity = Engine.fromFixed(Engine.mulFixed(slideStep, difficulty));
            scrollOffset = 60;
            energy = 1;
        }
        if((GameCanvas.keysHeld & 8) != 0)
        {
            selectedSlot = screenMode + 1;
            if(selectedSlot > 4)
                selectedSlot = 0;
            if(selectedSlot == 3)
                selectedSlot++;
            scrollVelocity = -Engine.fromFixed(Engine.mulFixed(slideStep, difficulty));
            scrollOffset = 60;
            energy = 1;
        }
        prevHighlighted = false;
        leftArrowLit = false;
        if((GameCanvas.keysHeld & 2) != 0)
        {
            if(distance > 146)
            {
                ammo -= Engine.fromFixed(Engine.mulFixed(accelStep, difficulty));
                leftArrowLit = true;
            }
        }
        if((GameCanvas.keysHeld & 1) != 0)
        {
            ammo += Engine.fromFixed(Engine.mulFixed(accelStep, difficulty));
            prevHighlighted = true;
        }
        // ammo is capped at 59. The lower end is only gated by distance.
        if(ammo > 59)
            ammo = 59;
        if((GameCanvas.keysPressed & 0x10) != 0)
        {
            switch(screenMode)
            {
            default:
                break;

            case 0:
                animState = 2;
                break;

            case 1:
                animState = 0;
                setScreen(12, -1, true);
                break;

            case 2:
                if(Engine.soundOn)
                    Engine.soundOn = false;
                else
                    Engine.soundOn = true;
                Engine.saveSettings();
                break;

            case 3:
                if(Engine.vibrationOn)
                    Engine.vibrationOn = false;
                else
                    Engine.vibrationOn = true;
                Engine.saveSettings();
                break;

            case 4:
                animState = 0;
                Engine.endSession();
                setScreen(5, 5, false);
                break;
            }
        }
    }

    public static final void returnToMenu()
    {
        findNearestSpawn();
        World.load(screenId, (Actor)null);
        Actor.resetAll();
        Effects.clear();
        resetState();
    }

    public static final void updateDecay()
    {
        elapsedTime = System.currentTimeMillis() - cooldown;
        animPercent -= Engine.fromFixed(Engine.mulFixed(fillStep, difficulty));
        if(animPercent < 0)
        {
            animState = 0;
            accumulatedTime += System.currentTimeMillis() - cooldown;
            // The same hand-off as state 5 in update: the pause length joins accumulatedTime and
            // elapsedTime is zeroed.
            elapsedTime = 0L;
        }
    }

    public static final void startGame()
    {
        // Select toggles the menu: open starts closing, closed opens it. When skipCnt triggers the
        // call, an open menu stays open.
        if(animState == 1 && !skipCnt)
        {
            animState = 2;
        } else
        if(animState == 0)
        {
            animState = 1;
            screenMode = 0;
            scrollOffset = 60;
            scrollVelocity = 0;
            animPercent = 0;
            // A distance above 146 lets the key-2 branch in handleMenuInput lower ammo.
            distance = 999;
            ammo = 59;
            energy = 0;
            buildStatusText();
            // A skipCnt start keeps the earlier cooldown timestamp, so the pause clock runs on
            // from that earlier moment.
            if(!skipCnt)
                cooldown = System.currentTimeMillis();
        }
        skipCnt = false;
    }

    // Returns the value paired with key in the lookup table, or 0 when absent.
    public static final short lookupPair(short key)
    {
        int l = lookupTable.length;
        // The table is flat pairs: keys at even indices, each value right after its key. It needs
        // an even length, and the first matching key wins.
        for(int j = 0; j < l; j += 2)
            if(lookupTable[j] == key)
                return lookupTable[j + 1];
        return 0;
    }

    public static final void loadHud()
    {
        // The sprite is loaded once and kept; only the counters below reset on each call.
        if(hudSprite == null)
            hudSprite = Engine.loadImage("hud.png", 0);

        primaryState       = 2;
        primaryOffsetY     = 5;
        primaryHoldTimer   = 30;
        lastHealth         = 600;
        primaryBarTarget   = 600;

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
        if(animState != 1)
        {
            if(stateIconState == 0)
            {
                if(currentHealth != stateIconLast)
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

        boolean flag;
        // The level number shares x 110 with the state icon number, so it is drawn only while the
        // icon is hidden.
        if((flag = stateIconState == 0) == true)
            Engine.drawNumber(g, 110, 7, level, true);

        if(player != null)
        {
            if(animState != 1)
            {
                if(primaryState == 0)
                {
                    if(player.health != lastHealth)
                    {
                        primaryState = 1;
                        primaryBarTarget = lastHealth;
                        primaryOffsetY = -20;
                        // The drop is split into 12 equal steps, for example 600 to 360 gives a
                        // step of 20. Rises use a fixed 30 per frame instead, in updatePrimaryBar.
                        primaryBarStep = (primaryBarTarget - player.health) / 12;
                    }
                } else
                {
                    updatePrimaryBar();
                }
            }
            if(primaryState != 0)
                paintPrimaryBar(g);

        }
        if(animState != 1 && bonusRound) 
        {
            if(secondaryState == 0)
            {
                if(lastX != lastY)
                {
                    secondaryState = 1;
                    lastV = lastY;
                    secondaryOffsetX = -30;
                    secondaryBarStep = (lastV - lastX) / 12;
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

        // The overlay is drawn only while the primary bar is hidden. Its clip is centred on (15,
        // 12).
        if(canMove && primaryState == 0)
        {
            int l = 15 - (overlayWidth >> 1);
            int j1 = 12 - (overlayHeight >> 1);

            GameCanvas.resetHudClip(g);
            g.setClip(l, j1, overlayWidth, overlayHeight);

            g.drawImage(hudSprite, l - overlayOffsetX, j1 - overlayOffsetY, 20);

            Engine.drawNumber(g, 33, 7, anchorPositions[0] - originDigits[0], false);
        }                   

        if(visible)
            paintTimer(g);

        // The last-seen values update after every check, so the next frame detects a change
        // against this frame.
        lastHealth = player.health;
        lastY = lastX;
        stateIconLast = currentHealth;
    }

    public static final void paintSecondaryBar(Graphics pg)
    {
        int short0 = 0;
        // The filled width is a fraction of 49 px, for example lastV 30 of lastZ 60 gives 24.
        // lastZ must be non-zero or the int division throws.
        int short1 = 49 * lastV / lastZ;

        // Two clips split one sprite: the filled part shows sprite rows 32..41, the empty part
        // rows 42..51.
        pg.setClip(secondaryOffsetX, 25, short1, 10);
        pg.drawImage(hudSprite, secondaryOffsetX - short0, -7, 20);

        pg.setClip(secondaryOffsetX + short1, 25, 49 - short1, 10);
        pg.drawImage(hudSprite, secondaryOffsetX - short0, -17, 20);        
    }

    public static final void paintPrimaryBar(Graphics pg)
    {
        // 600 is full health on this scale, for example 300 gives 24 of 49 px. loadHud sets
        // lastHealth to 600 to match.
        int i = 49 * primaryBarTarget / 600;

        pg.setClip(5, primaryOffsetY, i, 16);
        pg.drawImage(hudSprite, 5, primaryOffsetY - 52, 20);

        pg.setClip(5 + i, primaryOffsetY, 49 - i, 16);
        pg.drawImage(hudSprite, 5, primaryOffsetY - 16 - 52, 20);
    }

    public static final void paintStateIcon(Graphics pg)
    {
        int short0 = 0;
        GameCanvas.resetHudClip(pg);
        pg.setClip(97, stateIconOffsetY, 9, 14);
        pg.drawImage(hudSprite, 48, stateIconOffsetY - 32, 20);
        Engine.drawNumber(pg, 110, stateIconOffsetY + 2, stateIconDisplayed, false);
    }

    public static final void paintCompass(Graphics pg)
    {
        // Angle to the target picks one of 8 direction frames (4 per sprite row).
        int i = Engine.angleOf(targetX - player.x, targetY - player.y) * 10;
        int j = i + 225;
        int k = j / 450;
        if(k == 8)
            k = 0;
        int l = k / 4;
        int j1 = k % 4;

        int k1;
        // The compass and timer sit 21 px higher while a message bar is showing.
        if(messageState != 0)
            k1 = 131;
        else
            k1 = 152;
        pg.setClip(100, k1, 16, 16);
        pg.drawImage(hudSprite, 100 - j1 * 16, k1 - l * 16, 20);
    }

    public static final void paintTimer(Graphics pg)
    {
        int i;
        // Remaining time is the limit minus play time, where play time excludes the current pause
        // (elapsedTime) and all finished pauses (accumulatedTime). Example: limit 120000, 50000 ms
        // since start, 8000 paused earlier, 2000 in the current pause gives 120000 - 40000 =
        // 80000, shown as 1:20. The cast to int needs the result to fit an int.
        int j = i = (int)(timeLimit - ((System.currentTimeMillis() - startTime - elapsedTime) - accumulatedTime));
        if(i < 0)
            j = 0;
        int k = j / 60000;
        int i1 = (j % 60000) / 1000;

        int k1;
        if(messageState != 0)
            k1 = 135;
        else
            k1 = 156;

        // At 10 s or less the timer blinks: it is drawn only when currentTick % 30 is 16..29.
        if(j > 10000 || currentTick % 30 > 15)
        {
            Engine.drawNumber(pg, 70, k1 + 1, k, false);
            GameCanvas.resetHudClip(pg);
            Engine.font.drawString(pg, ":", 77, k1, (byte)4);
            // Seconds below 10 get a leading zero drawn in the first digit slot.
            if(i1 < 10) {
                Engine.drawNumber(pg, 83, k1 + 1, 0, false);
                Engine.drawNumber(pg, 90, k1 + 1, i1, false);
            } else {       
                Engine.drawNumber(pg, 83, k1 + 1, i1, false);
            }
        }
    }

    public static final void updateSecondaryBar()
    {
        // Panel states: 0 hidden, 1 sliding in, 2 holding, 3 sliding out. Any change during the
        // hold restarts the 30-frame hold, and a change while sliding out sends the panel back in
        // from where it is.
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
            if(lastX != lastY)
                secondaryHoldTimer = 30;
            // Falling values move by secondaryBarStep, rising ones by 30. Both clamp at lastX so
            // they never overshoot.
            if(lastV > lastX)
            {
                lastV -= secondaryBarStep;
                if(lastV < lastX)
                    lastV = lastX;
            }
            if(lastV < lastX)
            {
                lastV += 30;
                if(lastV > lastX)
                    lastV = lastX;
            }
            secondaryHoldTimer--;
            if(secondaryHoldTimer == 0)
                secondaryState = 3;
            break;

        case 3:
            if(lastX != lastY)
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
            if(primaryBarTarget > player.health)
            {
                primaryBarTarget -= primaryBarStep;
                if(primaryBarTarget < player.health)
                    primaryBarTarget = player.health;
            }
            if(primaryBarTarget < player.health)
            {
                primaryBarTarget += 30;
                if(primaryBarTarget > player.health)
                    primaryBarTarget = player.health;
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
                // The displayed number keeps the old value for 15 frames after arriving, so the
                // change is visible.
                stateIconDelay = 15;
            }
            break;

        case 2:
            if(currentHealth != stateIconLast)
                stateIconHoldTimer = 30;
            if(stateIconDelay > 0)
                stateIconDelay--;
            if(stateIconDelay == 0)
                stateIconDisplayed = currentHealth;
            stateIconHoldTimer--;
            if(stateIconHoldTimer == 0)
                stateIconState = 3;
            break;

        case 3:
            if(currentHealth != stateIconLast)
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

    public static final void clearMessage()
    {
        messageState = 0;
        messageKind  = -1;
        messageText    = null;
        messagePrefix    = null;
        messageSuffix    = null;
        messageIndex    = 0;
        holdCount  = 0;
        messageValue  = 0;
        autoPitEnabled     = false;
        pendingFlag    = false;
        hitIndex  = -1;
    }

    public static final void setMessageText(String s)
    {
        messageText = s;
    }

    public static final void setMessageValue(int i)
    {
        // The value is divided by difficulty in fixed point before it is stored.
        messageValue = Engine.fromFixed(Engine.divFixed(Engine.toFixed(i), difficulty));
    }

    public static final void markPending()
    {
        pendingFlag = true;
    }

    public static final void showMessage(int i, int j)
    {
        if(messageState != 0)
        {
            // While a message is active, a new one is queued only if its j is lower than the
            // current messageBar. Pending text, value and flag are consumed either way so they
            // never carry into the next message.
            if(j < messageBar)
            {
                messageKind    = i;
                messageExtra  = j;
                messageSuffix   = messageText;
                messageIndex = messageValue;
                autoPitEnabled = pendingFlag;
                messageState  = 5;
            }
            messageText = null;
            messageValue = 0;
            pendingFlag = false;
            return;
        } else
        {
            messageId         = i;
            messageBar        = j;
            messagePrefix     = messageText;
            holdCount    = messageValue;
            savedPendingFlag  = pendingFlag;
            messageText       = null;
            messageValue      = 0;
            pendingFlag       = false;
            barValue         = 0;
            // State 1 is not painted by paintMessage, so the bar appears from the next state on.
            // barValue starts at 0 height.
            messageState      = 1;
            healthLoss = Engine.toFixed(28);
            return;
        }
    }

    public static final void paintMessage(Graphics g)
    {
        if(animState != 1)
            tickPitStop();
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
        // barValue is a fixed-point height; the bar's top edge is 168 minus it, and text starts 5
        // px lower.
        int short0 = Engine.fromFixed(barValue);
        int i = 168 - short0;
        int short1 = 5;
        int j = i + short1;
        GameCanvas.resetHudClip(g);
        g.setColor(0);
        g.fillRect(0, i, 120, short0);
        g.setColor(255, 0, 0);
        g.drawLine(0, i, 120, (168 - short0));
        g.drawLine(0, i + 2, 120, (168 - short0) + 2);
        int short2 = 23;
        int short3 = 24;
        int l = i - 5;

        // Flag bit 0x200000 swaps the sprite icon for a drawn 23 px box with a slider.
        if((flags2 & 0x200000) != 0)
        {
            int i1 = 0;
            g.setColor(i1);
            g.fillRect(2, l, short2, short2);
            g.setColor(255, 0, 0);
            g.drawRect(2, l, short2, short2);
            g.clipRect(3, l + 1, short2 - 1, short2 - 1);
            drawSlider(g, 255, 3, short2 - 1, l + 1, 22, 2, 0);
            GameCanvas.resetHudClip(g);
        } else
        {
            int k = 1;
            g.setClip(k, l, short3, short3);
            g.drawImage(hudSprite, k, l - 84, 20);
            GameCanvas.resetHudClip(g);
        }
        // Text is clipped to the right of x 28 so it never covers the icon box.
        g.clipRect(28, j, 132, 168);

        String s;
        if(messagePrefix == null)
            s = Engine.texts[messageId];
        else
            s = (new StringBuffer()).append(messagePrefix).append(Engine.texts[messageId]).toString();
        damageLevel = Engine.font.drawString(g, s, Engine.fromFixed(healthLoss), j, (byte)4);
        // Holding key 0x400 records the shown message id in hitIndex.
        if((GameCanvas.keysHeld & 0x400) != 0)
            hitIndex = messageId;
    }
}
