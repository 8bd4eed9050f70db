import java.util.Random;

public final class GameLogic {

    public static int stage, stepCounter;
    public static int currentHealth, countdown;
    public static long startTime, timeLimit;
    public static boolean done;
    public static short bonusCount;
    public static int beamCount, hitTotal;
    public static int carIndex;
    public static int  difficulty  = MathHelper.makeFixed(1, 0);

    public static final int sixUnits = MathHelper.scale(6),
                     fourUnits = MathHelper.scale(4),
                     twentyFiveUnits = MathHelper.scale(25),
                     fiveUnits = MathHelper.scale(5),
                     fifteenUnits = MathHelper.scale(15),
                     twentyFiveUnitsAlt = MathHelper.scale(25);

    public static String titleText, bodyText;
    public static int flags2, ammo;
    public static long accumulatedTime, elapsedTime;
    public static Random random;
    public static int currentTick;
    public static int fullCircle = MathHelper.scale(360);
    public static int frameRate = 60;
    public static int fx1, fy1, fx2, fy2, fx3, fy3;
    public static int score;
    public static Actor player;
    public static int burstX3, burstY3, burstVX3, burstVY3, burstLife3, burstIndex;
    public static final short[] ratingCodes = {259, 260, 261};
    public static boolean cameraLocked, canMove, canTrack;
    public static int overlayOffsetX, overlayOffsetY, overlayWidth, overlayHeight;
    public static int targetX, targetY;
    public static boolean hasTarget;
    public static boolean visible, bonusRound;
    public static final int tickInterval = MathHelper.scale(10);
    public static boolean[] enemyAlive;
    public static boolean cleared;
    private static int[] stageOneSpawns  = {3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14};
    private static int[] stageTwoSpawns  = {2, 3, 4, 5, 6};
    private static int[] stageSixSpawns  = {3, 4, 5, 6, 7, 8, 9};
    private static int[] stageSixExtraSpawns  = {20, 21, 22, 23, 24, 25};
    private static int[] stageThirteenSpawns  = {20, 21, 22, 23, 24, 25, 26, 27};
    public static int[][] levelData, spawnY;
    public static boolean[][] spawnDone;
    public static int[] anchorPositions, originDigits;
    public static short[] spawnTypes;
    public static int[][] spawnIds;
    public static int[] tickHistory;
    public static int historyHead, historyTail, historySamples, stuckCount;
    private static short[] slots;
    private static byte[] slotMask;
    private static int slotHead;


    public static final int minFactor = MathHelper.scale(1),
                     maxFactor = MathHelper.scale(4);


    /**
     * Flags are reset first; stages with no case below keep their previous countdown and
     * timeLimit.
     */
    public static final void configureLevel() {

        canTrack     = false;
        canMove       = false;
        visible        = false;
        cameraLocked   = false;
        bonusRound = false;
        cleared        = false;
        done        = false;
        Board.shakeOffset = 0;

        switch (stage) {
            case 1: {
                countdown = 90;
                break;
            }
            case 2: {
                allocateSpawns(1);
                loadSpawnList(stageOneSpawns, (short) 51, 0);
                timeLimit = 150000L;
                canTrack = true;
                canMove   = true;
                visible    = true;
                cameraLocked = true;
                countdown = 0;
                overlayOffsetX = 0;
                overlayOffsetY = 108;
                overlayWidth = 20;
                overlayHeight = 16;
                break;
            }
            // Stage 4 falls through into stage 19 after starting particles; the stage == 4 test
            // below keeps the shake offset to stage 4 only.
            case 4: initParticles();
            case 19: {
                allocateSpawns(1);
                loadSpawnList(stageTwoSpawns, (short) 53, 0);
                if (stage == 4) {
                    timeLimit = 120000L;
                    Board.shakeOffset = 16;
                } else {
                    timeLimit = 120000L;
                }
                canTrack = true;
                canMove   = true;
                visible    = true;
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
                visible    = true;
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
                visible  = true;
                countdown = 40;
                break;
            }
            case 9: {
                timeLimit = 210000L;
                visible    = true;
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
                initParticles();
                allocateSpawns(1);
                loadSpawnList(stageThirteenSpawns, (short) 75, 0);
                timeLimit = 105000L;
                visible    = true;
                canTrack = true;
                cameraLocked = true;
                canMove   = true;
                overlayOffsetX = 24;
                overlayOffsetY = 97;
                overlayWidth = 22;
                overlayHeight = 14;
                Board.shakeOffset = 16;
                break;
            }
            case 14: {
                if (stepCounter == 0) {
                    timeLimit = 195000L;
                    visible    = true;
                    countdown = 1;
                } else {
                    bonusRound = true;
                }
                break;
            }
            case 15: {
                timeLimit = 300000L;
                visible    = true;
                countdown = 31;
                break;
            }
            case 16: {
                timeLimit = 180000L;
                visible    = true;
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

        if (stage == 0) {
            titleText = MathHelper.labels[31];
        } else if (isBonusLevel(stage)) {
            // Only stages 21 and 22 take this branch, so the title number is 1 or 2.
            titleText = MathHelper.labels[32] + (stage - 20);
            // 0x200000 marks that a bonus level was set up; it is never cleared here.
            flags2 |= 0x200000;
        } else {
            titleText = MathHelper.labels[30] + stage;
        }

        carIndex = 0;
        hitTotal = 0;
        beamCount = 0;
    }

    public static final void buildStatusText() {

        // One label per stage; stage 3 reads label 212. Stage 14 at step 1 uses 232 and gets no
        // goal text.
        int labelIndex = 209 + stage;
        boolean withGoal = true;
        if (stage == 14 && stepCounter == 1) {
            labelIndex = 232;
            withGoal = false;
        }

        bodyText = null;
        bodyText = MathHelper.labels[207] + MathHelper.labels[labelIndex];

        switch (stage) {
            case 9:
            case 15:
            case 16:
            case 22:
                // Drops the last character of the text before appending the count; the text must
                // not be empty.
                bodyText  = bodyText.substring(0, bodyText.length() - 1);
                bodyText += "(" + String.valueOf(countdown) + MathHelper.labels[44] + ")||";
                break;
        }


        if (!withGoal) return;

        bodyText += MathHelper.labels[208] + MathHelper.labels[233 + stage];

        bodyText = bodyText.substring(0, bodyText.length() - 1);

        switch (stage) {
            case 1:
            case 8:
            case 17: {

                if (countdown != 0) {
                    bodyText += "(" + String.valueOf(countdown) + MathHelper.labels[44] + ")";
                } else {
                    bodyText += "(" + MathHelper.labels[258] + ")";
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
                    bodyText += MathHelper.labels[45];
                }

                break;
            }
            case 6: {

                // Spawns of list 1 still alive; e.g. 6 loaded and 2 killed shows 4.
                int remaining = anchorPositions[1] - originDigits[1];
                bodyText += "(" + String.valueOf(remaining) + MathHelper.labels[44] + ")";
                break;
            }
            case 14: {

                if (stepCounter == 0 && (flags2 & 0x200) != 0) {
                    bodyText += MathHelper.labels[45];
                }

                break;
            }
            case 11: {

                if (countdown == 0) {
                    bodyText += MathHelper.labels[45];
                }

                break;
            }
            case 20: {

                if (countdown == 0) {
                    bodyText += "(" + MathHelper.labels[258] + ")";
                }

                break;
            }
        }


    }

    public static final void clearSpawns() {

        levelData = (int[][]) null;
        spawnY   = (int[][]) null;
        spawnDone = (boolean[][]) null;
        anchorPositions   = null;
        originDigits   = null;
        spawnIds  = (int[][]) null;
        enemyAlive   = null;
        releaseParticles();
        releaseEffects();

    }

    /**
     * Must run before loadSpawnList, with every list index below count.
     */
    private static void allocateSpawns(int count) {
        levelData = new int[count][];
        spawnY   = new int[count][];
        spawnDone = new boolean[count][];
        anchorPositions   = new int[count];
        originDigits   = new int[count];
        spawnIds = new int[count][];
        spawnTypes   = new short[count];
    }

    /**
     * anchorPositions[i] holds the list size and originDigits[i] the kills so far; ids is kept by
     * reference, so the static lists must not be changed.
     */
    private static void loadSpawnList(int[] ids, short type, int i) {
        int j = ids.length;
        anchorPositions[i] = j;
        originDigits[i] = 0;
        spawnTypes  [i] = type;
        levelData[i] = new int[j];
        spawnY[i] = new int[j];
        spawnDone[i] = new boolean[j];
        spawnIds[i] = ids;

        for (int k = 0; k < j; k++) {

            Board.selectTile((byte) Board.tileSet, ids[k]);
            levelData  [i][k]  = MathHelper.scale(Board.tileW * Board.tileH);
            spawnY[i][k] = MathHelper.scale(Board.cols * Board.rows);
            spawnDone[i][k] = false;
        }

    }

    /**
     * Moves the first spawn with this id; an unknown id is ignored.
     */
    private static void updateSpawn(int pIndex, int idx, int x, int y) {

        int total = anchorPositions[idx];

        for (int n = 0; n < total; n++) {
            if (spawnIds[idx][n] == pIndex) {

                levelData  [idx][n]  = x;
                spawnY[idx][n] = y;

                return;
            }
        }


    }

    public static final void markSpawnKilled(Actor actorList, int spawnId) {

        int i = 0;
        boolean found = false;

        // The search has no bound, so the actor's kind must equal one of the loaded spawnTypes.
        while (!found) {

            if (spawnTypes[i] == actorList.kind) {
                found = true;
            } else {
                i++;
            }
        }

        for (int j = 0; j < anchorPositions[i]; j++) {
            if (spawnIds[i][j] == spawnId) {

                spawnDone[i][j] = true;
                // The kill count rises on every call for a matching id without checking spawnDone,
                // so each spawn is reported once.
                originDigits[i]++;

                // Kind 51 is shifted by the board offset and flagged 0x40 when killed.
                if (actorList.kind == 51) {

                    actorList.x  -= Board.shiftX;
                    actorList.y -= Board.shiftY;
                    actorList.flags |= 0x40;
                }

                return;
            }
        }


    }

    public static final void findNearestSpawn() {

        if (!canTrack)  return;

        if (player == null) {
            hasTarget = false;
            return;
        }

        boolean found = false;
        int bestDistance = 9999999;
        int bestIndex = -1;

        int playerX = MathHelper.toUnits(player.x);
        int playerY = MathHelper.toUnits(player.y);

        // Only list 0 is tracked; killed spawns are skipped.
        for (int n = 0; n < anchorPositions[0]; n++) {

            int spawnX = MathHelper.toUnits(levelData  [0][n]);
            int spawnYUnits = MathHelper.toUnits(spawnY[0][n]);
            // Squared distance in whole units; 3 across and 4 down gives 25. Starting at 9999999,
            // spawns more than about 3162 units away are never chosen.
            int distance = (playerX - spawnX) * (playerX - spawnX) + (playerY - spawnYUnits) * (playerY - spawnYUnits);

            if (distance < bestDistance && !spawnDone[0][n]) {
                found = true;
                bestDistance = distance;
                bestIndex = n;
            }
        }

        if (found) {
            targetX = levelData  [0][bestIndex];
            targetY = spawnY[0][bestIndex];
            hasTarget = true;
        } else {
            hasTarget = false;
        }
    }

    public static final void easeTowardCorner(Actor car) {
        // Each call closes a share of the gap to the point 15, 12, sized by difficulty.
        int factor = MathHelper.mix(MathHelper.makeFixed(15, 2), difficulty);
        car.x = MathHelper.mix(MathHelper.scale(15) - car.x, factor) + car.x;
        car.y = MathHelper.mix(MathHelper.scale(12) - car.y, factor) + car.y;
    }

    public static final boolean isBonusLevel(int i) {

        if (i == 21 || i == 22) return true;
        else return false;

    }

    public static final void onHit(Actor car) {
        boolean counts = false;

        switch (stage) {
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

        // Hits count only for the kinds a stage lists; other stages never tick the countdown here.
        if (counts) tickCountdown();
    }

    public static final void tickCountdown() {
        // Countdown never goes below 0; announcements test the value after the decrement.
        if (countdown <= 0) return;

        countdown--;
        boolean announce  = false;
        boolean announceRemaining = false;
        boolean announceBonus = false;

        if (stage == 1 && (countdown == 50 || countdown == 20 || countdown == 10)) announce  = true;
        if (stage == 8 && (countdown == 25 || countdown == 10)) announce = true;
        if (stage == 9 && (countdown == 10 || countdown == 5 || countdown == 1)) announceRemaining = true;
        if (stage == 15 && (countdown == 10 || countdown == 5 || countdown == 1)) announceRemaining = true;
        if (stage == 16 && (countdown == 10 || countdown == 5 || countdown == 1)) announceRemaining = true;
        if (stage == 22 && (countdown == 10 || countdown == 5 || countdown == 1)) announceBonus = true;
        if (stage == 17 && (countdown == 20 || countdown == 10)) announce = true;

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

        // Stages 9, 15 and 16 get no zero message here; checkExitTimer sets 0x100 for them when
        // countdown is 0.
        if (countdown == 0 && stage != 9 && stage != 15 && stage != 16) showMessage(47, 1);

    }

    public static final void unlockLevel() {
        boolean completed = false;

        switch (stage) {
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
                // These stages complete only if the time-up bit 0x200 was never set.
                completed = (flags2 & 0x200) == 0;
                break;
            }
            default: {
                completed = true;
                break;
            }
        }

        // Only ever sets the slot; a later failed run never clears it.
        if (!MathHelper.slotUsed[stage] && completed == true) MathHelper.slotUsed[stage] = true;
    }

    public static final void checkTimers() {

        // Milliseconds left, after subtracting elapsedTime and accumulatedTime from the wall-clock
        // span; e.g. limit 150000, 40000 since start, 5000 elapsed, 0 accumulated gives 115000.
        int i = (int) (timeLimit - ((System.currentTimeMillis() - startTime) - elapsedTime - accumulatedTime));

        switch (stage) {

            case 2:
            case 4:
            case 19: {
                checkBonusTimer(i);
                break;
            }

            case 6: {
                checkWaveTimer(i);
                break;
            }

            case 9:
            case 15:
            case 16: {
                checkExitTimer(i);
                break;
            }

            case 13: {
                checkGoalTimer(i);
                break;
            }

            case 14: {
                checkRetryTimer(i);
                break;
            }

            case 22: {
                if (countdown == 0) flags2 |= 0x100;
                break;
            }
        }

    }

    public static final void checkBonusTimer(int i) {

        if (anchorPositions[0] == originDigits[0]) {
            flags2 |= 0x100;

            // countdown 1 is what unlockLevel needs for these stages, so clearing every spawn only
            // counts while time remains.
            if (i > 0) countdown = 1;

            return;
        }

        // Time-up message and bit 0x200 are set once; the bit later blocks completion in
        // unlockLevel.
        if (i <= 0 && (flags2 & 0x200) == 0) {
            showMessage(46, 1);
            flags2 |= 0x200;
        }

    }

    public static final void checkWaveTimer(int i) {

        // 0x8100 covers both the cleared bit 0x100 and the failed bit 0x8000; once either is set
        // the outcome is fixed.
        if ((flags2 & 0x8100) != 0) return;

        if (anchorPositions[0] == originDigits[0] && originDigits[1] == anchorPositions[1]) {
            flags2 |= 0x100;
            countdown = 1;
        }

        // The block above does not return, so when both lists are cleared at or after timeout,
        // countdown ends as 0, not 1.
        if (anchorPositions[0] == originDigits[0] && i <= 0) {

            flags2 |= 0x100;
            countdown = 0;
            return;
        }

        // Timeout with list 0 still alive marks the level failed with 0x8000.
        if (anchorPositions[0] != originDigits[0] && i <= 0) flags2 |= 0x8000;
    }

    public static final void checkExitTimer(int i) {

        if (countdown == 0) {
            flags2 |= 0x100;
            return;
        }

        if (i <= 0 && (flags2 & 0x200) == 0) {
            showMessage(46, 1);
            flags2 |= 0x200;
        }

    }

    public static final void checkGoalTimer(int i) {

        // Same rule as checkWaveTimer, but only list 0 matters.
        if ((flags2 & 0x8100) != 0) return;

        if (anchorPositions[0] == originDigits[0]) {
            flags2 |= 0x100;
            return;
        }

        if (i <= 0) flags2 |= 0x8000;

    }

    public static final void checkRetryTimer(int i) {

        if (stepCounter != 0) return;

        // 0x300 tests both 0x100 and 0x200, so the timeout message is shown once and not after the
        // goal is met.
        if ((flags2 & 0x300) == 0 && i <= 0) {

            showMessage(46, 1);
            flags2 |= 0x200;
            countdown = 0;
        }

    }

    public static final void recordKill(short kind) {

        // Only these kinds raise bonusCount; others are ignored.
        switch (kind) {
            case 9:
            case 15:
            case 24:
            case 33:
            case 96:
                bonusCount++;
                break;
        }

    }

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

    public static final int updateStuckCounter() {

        // Ring of 10 ticks; once full, the tail sits one past the head, so each check compares
        // against the sample eight calls back.
        tickHistory[historyHead++] = currentTick;

        if (historyHead == 10) historyHead = 0;

        if (historyTail == historyHead) {
            historyTail++;

            if (historyTail == 10) historyTail = 0;
        }

        historySamples++;

        if (historySamples < 10) return 0;

        // Less than 300 ticks across that window counts as stuck; e.g. 30 ticks per call gives
        // 240, so stuckCount grows until a wider gap resets it to 0.
        if (currentTick - tickHistory[historyTail] < 300) {
            stuckCount++;
        } else {
            stuckCount = 0;
        }

        return stuckCount;
    }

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
     * Groups of four fill round-robin; the fifth push overwrites group 0. With slotHead 2 the
     * values land in slots 8 to 11.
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

        // Bits 1, 2, 4, 8 mark which of the four slots hold an id other than -1.
        slotMask[slotHead++] = mask;

        if (slotHead == 4) slotHead = 0;

    }

    public static final void releaseSlot(Actor car) {
        int index = 0;
        boolean found = false;

        short id = car.id;

        // Takes the first slot holding this id; an id that is not found changes nothing.
        while (index < 16 && !found) {

            if (slots[index] == id) {
                found = true;
            } else {
                index++;
            }

        }

        if (!found) return;

        int maskRef = index >> 2;

        // Shift binds looser than subtraction, so the bit is index minus four times the group,
        // i.e. index mod 4; index 9 gives group 2 and clears bit 1 (mask &= ~2).
        slotMask[maskRef] &= ~(1 << index - (maskRef << 2));

        // the whole group has been released
        if (slotMask[maskRef] == 0) {

            burstX3 = car.x;
            burstY3 = car.y;
            burstLife3 = currentTick;

            int angle;

            // Burst moves at 250 times cos and negated sin of a random whole-degree angle.
            burstVX3 = 250 * MathHelper.cosDeg(angle = Math.abs(random.nextInt()) % 360);
            burstVY3 = -(250 * MathHelper.sinDeg(angle));

            burstIndex = Math.abs(random.nextInt() % ratingCodes.length);
            emitBurst(car.x, car.y);
        }

    }

    public static final void randomizeSteer(Actor car, int i) {

        car.targetAngle  = MathHelper.scale(Actor.steerAngle(car, 200, 360, i));
        car.moveSpeed = MathHelper.scale(6);

    }

    public static final void steerTowardTarget(Actor car) {
        int dx  = Math.abs(player.x  - car.x);
        int dy  = Math.abs(player.y - car.y);
        int heading = MathHelper.angleOf(dx, dy);
        int cosine = MathHelper.cosDeg(heading);
        int distance  = heading < 175 ? MathHelper.toUnits(MathHelper.mul(dx, cosine)) : MathHelper.toUnits(dy);
        int steer  = Actor.steerAngle(car, 300, 30, 8);

        // Within 60 units the car copies the player's heading and throttle.
        if (distance < 60) {

            car.targetAngle  = player.targetAngle;
            car.throttle = player.throttle;

            if (Actor.alerted && steer < 30) {
                car.targetAngle = MathHelper.scale(MathHelper.angleOf(Actor.nearest.x  - car.x, Actor.nearest.y - car.y));
            }

        } else {

            int toPlayer = MathHelper.angleOf(player.x - car.x, player.y - car.y);
            car.targetAngle = MathHelper.scale(toPlayer);
            int turn = toPlayer - MathHelper.toUnits(car.angle);

            if (turn < 0)  turn  = -turn;
            // Folds the difference into 0..180, so 350 degrees counts as a 10 degree turn.
            if (turn > 180) turn = 360 - turn;
            // Turns under 25 degrees keep the current heading.
            if (turn < 25) car.targetAngle = car.angle;

            // Throttle runs from minFactor at 60 units to maxFactor at 120 units and stays at
            // maxFactor beyond.
            if (distance > 120) distance = 120;

            int ratio = MathHelper.mul(MathHelper.scale(distance - 60), MathHelper.scale(60));
            car.throttle = MathHelper.mix(maxFactor - minFactor, ratio) + minFactor;
        }

        // While alerted, an effect is spawned every tickInterval ticks.
        if (currentTick % MathHelper.toUnits(tickInterval) == 0 && Actor.alerted) {
            spawnEffect(20, 124, car.x, car.y, car.size, car.size, MathHelper.scale(7), 24, 3);
        }

    }

    public static final void syncFromPartner(Actor car, int i) {

        Actor partner;
        // With no partner found the car is left unchanged.
        if ((partner = Actor.findById((short) i)) == null) return;

        car.sprite = partner.sprite;
        car.flags &= ~0x20;

        // A focusIndex of -1 skips the check; otherwise flag 0x20 is set where the focus layer
        // reads 0 under the car.
        if (Board.focusIndex != -1 && Board.sampleAt((byte) Board.focusIndex, MathHelper.toUnits(car.x), MathHelper.toUnits(car.y)) == 0) {
            car.flags |= 0x20;
        }

    }

}
