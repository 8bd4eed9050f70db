/**
 * All driving state is static and shared. enterCar runs the handlers in a fixed order, and later
 * steps read what earlier ones wrote in the same frame.
 */
public final class GameLogic {
    public static int stage;
    public static int currentHealth;
    public static int countdown;
    public static long startTime;
    public static long frameTicks;
    public static boolean paused;
    public static short animFrame;
    public static short hitShots;
    public static short bonusCount;
    public static int hitTotal;
    public static int carIndex;
    public static int difficulty;
    public static final int blinkFrames;
    public static final int barWidth;
    public static final int drainRate;
    public static int energy;
    public static int flags;
    public static int bonusTimer;
    public static int flags2;
    public static int animState;
    public static byte gearIndex;
    public static long elapsedTime;
    public static int currentTick;
    public static int fullCircle;
    public static Actor player;
    public static boolean cameraLocked;
    public static boolean canMove;
    public static int messageState;
    public static int messageKind;
    public static int messageExtra;
    public static String messageSuffix;
    public static int holdTimer;
    public static int messageIndex;
    public static boolean savedPendingFlag;
    public static boolean autoPitEnabled;
    private static int barValue;
    private static int damageLevel;
    private static int phaseTimer;
    private static int healthLoss;
    private static int hitIndex;
    private static final int healthLossRate;
    private static final int progressRate;
    private static final int progressDecay;
    private static final int phaseDuration;
    public static final int lateralSpeed;
    public static final int steerSpeed;
    public static final int boostGain;
    public static final int boostDrain;
    public static int sparkInterval;
    public static int originX;
    public static int originY;
    public static int effectMask;
    public static int effectCountdown;
    public static int effectInterval;
    public static int carColor;
    public static byte roadStyle;
    public static int maxSway;
    public static int leftBound;
    public static int swayVelocity;
    public static int swayRestore;
    public static int swayState;
    public static int tiltAngle;
    public static int swayPhase;
    public static int tiltStep;
    public static int stageIndex;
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
    public static final int throttleGain;
    public static final int maxSpeedLimit;
    public static int effectBit;
    public static final int steerNoise;
    public static final int accelRate;
    public static final int brakeRate;
    public static final int minSpeed;
    public static final int maxReverse;
    public static final int curveFactor;
    public static final int tiltRate;
    public static final int swayRate;
    public static final int swayThreshold;
    public static final int swayLimit;
    public static final int tiltRecover;
    static {
        // Most step sizes below are multiplied by difficulty, and frame counts are divided by it.
        GameLogic.difficulty = MathHelper.fixedRange(1, 0);
        blinkFrames = MathHelper.toFixed(4);
        barWidth = MathHelper.toFixed(10);
        drainRate = MathHelper.toFixed(20);
        GameLogic.bonusTimer = 0;
        // fullCircle uses the same units as heading, and steering wraps headings by it.
        GameLogic.fullCircle = MathHelper.toFixed(360);
        healthLossRate = MathHelper.toFixed(2);
        progressRate = MathHelper.toFixed(2);
        progressDecay = MathHelper.toFixed(4);
        phaseDuration = MathHelper.toFixed(20);
        lateralSpeed = MathHelper.toFixed(3);
        steerSpeed = MathHelper.toFixed(2);
        boostGain = MathHelper.toFixed(15);
        boostDrain = MathHelper.toFixed(3);
        GameLogic.sparkInterval = MathHelper.toFixed(40);
        throttleGain = MathHelper.fixedRange(5, 1);
        maxSpeedLimit = MathHelper.toFixed(6);
        GameLogic.effectBit = 1;
        steerNoise = MathHelper.toFixed(10);
        accelRate = MathHelper.toFixed(1);
        brakeRate = MathHelper.toFixed(1);
        minSpeed = MathHelper.fixedRange(30, 1);
        maxReverse = MathHelper.fixedRange(30, 1);
        curveFactor = MathHelper.toFixed(20);
        tiltRate = MathHelper.fixedRange(1, 1);
        swayRate = MathHelper.fixedRange(3, 1);
        swayThreshold = MathHelper.fixedRange(20, 1);
        swayLimit = MathHelper.fixedRange(21, 1);
        tiltRecover = MathHelper.toFixed(6);
    }

    // Message bar: wait, slide in, hold, slide out, then show any queued message.
    public static final void tickPitStop() {
        switch (GameLogic.messageState) {
            case 0:
                break;
            case 1: {
                if (GameLogic.holdTimer > 0) {
                    --GameLogic.holdTimer;
                }
                else {
                    if (GameLogic.savedPendingFlag) {
                        GameLogic.animState = 3;
                    }
                    GameLogic.messageState = 2;
                }
                break;
            }
            case 2: {
                // The bar is full at 20 units. If difficulty is one unit it grows by 2 per frame,
                // so it takes 10 frames to fill. It empties at progressDecay, built from 4, so it
                // slides out twice as fast.
                GameLogic.barValue += MathHelper.fixedMul(GameLogic.progressRate, GameLogic.difficulty);
                final int fullBar = MathHelper.toFixed(20);
                if (GameLogic.barValue >= fullBar) {
                    GameLogic.barValue = fullBar;
                    GameLogic.messageState = 3;
                    // The hold lasts phaseDuration divided by difficulty, so doubling difficulty
                    // halves it. difficulty is a divisor here and must not be zero.
                    GameLogic.phaseTimer = MathHelper.fixedToInt(MathHelper.fixedDiv(GameLogic.phaseDuration, GameLogic.difficulty));
                    break;
                }
                break;
            }
            case 3: {
                if (GameLogic.phaseTimer > 0) {
                    --GameLogic.phaseTimer;
                }
                else if (GameLogic.damageLevel < 120) {
                    GameLogic.messageState = 4;
                    GameLogic.phaseTimer = MathHelper.fixedToInt(MathHelper.fixedDiv(GameLogic.phaseDuration, GameLogic.difficulty));
                }
                else {
                    GameLogic.healthLoss -= MathHelper.fixedMul(GameLogic.healthLossRate, GameLogic.difficulty);
                }
                // A hitIndex other than -1 cuts the hold short. It is tested after the timer step,
                // so it wins over a move to state 4 in the same frame.
                if (GameLogic.hitIndex != -1) {
                    GameLogic.messageState = 5;
                    break;
                }
                break;
            }
            case 4: {
                if (GameLogic.phaseTimer > 0) {
                    --GameLogic.phaseTimer;
                }
                else {
                    GameLogic.messageState = 5;
                }
                if (GameLogic.hitIndex != -1) {
                    GameLogic.messageState = 5;
                    break;
                }
                break;
            }
            case 5: {
                GameLogic.barValue -= MathHelper.fixedMul(GameLogic.progressDecay, GameLogic.difficulty);
                if (GameLogic.barValue <= 0) {
                    GameLogic.messageState = 0;
                    // Set back to -1 here so the next showing is not cut short straight away.
                    GameLogic.hitIndex = -1;
                    if (GameLogic.savedPendingFlag) {
                        GameLogic.animState = 5;
                    }
                    // A messageKind of -1 means nothing is queued. Text and value are set before
                    // showMessage, and the kind is cleared afterwards so a queued message is shown
                    // once.
                    if (GameLogic.messageKind != -1) {
                        setMessageText(GameLogic.messageSuffix);
                        setMessageValue(GameLogic.messageIndex);
                        if (GameLogic.autoPitEnabled) {
                            markPending();
                        }
                        showMessage(GameLogic.messageKind, GameLogic.messageExtra);
                        GameLogic.messageKind = -1;
                        break;
                    }
                    break;
                }
                break;
            }
        }
    }

    public static final void enterCar(final Actor player) {
        GameLogic.player = player;
        // The start position is set only on the tick right after the spawn tick.
        if (GameLogic.currentTick == player.spawnTick + 1) {
            initPosition(player);
        }
        // ready and busy start true on every call and are only ever cleared below. busy drives the
        // player's 0x20 bit and ready drives the companion's.
        GameLogic.ready = true;
        GameLogic.busy = true;
        // flags2 bit 0x10000 skips every per-frame update. Only the 0x40000 and pause checks below
        // still run.
        if ((GameLogic.flags2 & 0x10000) == 0x0) {
            // Clears bits 0x400 and 0x800. The motion handlers set these while accelerating or
            // braking, so they only reflect the current frame.
            GameLogic.flags2 &= 0xFFFFF3FF;
            if ((player.flags & 0x100) != 0x0) {
                player.mode = 0;
            }
            if (GameLogic.invincibleTimer > 0) {
                --GameLogic.invincibleTimer;
                // blink while invincible
                if (GameLogic.currentTick % 10 > 5) {
                    GameLogic.ready = false;
                    GameLogic.busy = false;
                }
                player.hitMode = 2;
                GameLogic.flags2 |= 0x8000000;
            }
            else {
                player.hitMode = 6;
                GameLogic.flags2 &= 0xF7FFFFFF;
            }
            // Applied after the invincibility choice, so bits 0x8100 override both hit modes.
            if ((GameLogic.flags2 & 0x8100) != 0x0) {
                player.hitMode = 0;
            }
            if ((GameLogic.flags2 & 0x1C0207A) != 0x0) {
                applyPendingFlags(player);
            }
            // While boostCounter lasts, boost climbs by boostGain * difficulty per frame, capped
            // at 100. After that it drains, and going below zero clears flags2 bit 0x4.
            if (GameLogic.boostCounter > 0) {
                GameLogic.boostLevel += MathHelper.fixedToInt(MathHelper.fixedMul(GameLogic.boostGain, GameLogic.difficulty));
                if (GameLogic.boostLevel > 100) {
                    GameLogic.boostLevel = 100;
                }
                --GameLogic.boostCounter;
            }
            else {
                GameLogic.boostLevel -= MathHelper.fixedToInt(MathHelper.fixedMul(GameLogic.boostDrain, GameLogic.difficulty));
                if (GameLogic.boostLevel < 0) {
                    GameLogic.flags2 &= 0xFFFFFFFB;
                }
            }
            switch (GameLogic.stageIndex) {
                case 0: {
                    updateCarMotion(player);
                    break;
                }
                case 1: {
                    updateChaser(player);
                    break;
                }
                case 2: {
                    updateFinish();
                    break;
                }
            }
        }
        // Checked outside the 0x10000 block, so it applies even when the updates are skipped.
        if ((GameLogic.flags2 & 0x40000) != 0x0) {
            player.hitMode = 0;
        }
        if (GameLogic.paused) {
            GameLogic.ready = false;
            GameLogic.busy = false;
        }
        // The 0x20 bit is set on the player when it is not busy, and on the companion when not
        // ready. The companion may be absent.
        if (GameLogic.busy) {
            final Actor actor = player;
            actor.flags &= 0xFFFFFFDF;
        }
        else {
            final Actor actor2 = player;
            actor2.flags |= 0x20;
        }
        final Actor companion = Actor.findByKind((short)2);
        if (GameLogic.ready) {
            if (companion != null) {
                final Actor actor3 = companion;
                actor3.flags &= 0xFFFFFFDF;
            }
        }
        else if (companion != null) {
            final Actor actor4 = companion;
            actor4.flags |= 0x20;
        }
    }

    public static final void updateCarMotion(final Actor actor) {
        if (actor.mode == 0) {
            resetPosition(actor);
        }
        switch (GameLogic.roadStyle) {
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
        // The origin goes to Board after the handler has moved it, so the board uses this frame's
        // view.
        Board.setOrigin(GameLogic.originX, GameLogic.originY);
        if ((GameLogic.flags2 & 0x8100) == 0x0) {
            // newlyPressed allows one shot per press. sparkLeftCount and sceneState act as
            // remaining-shot counts and are never taken below 0.
            if ((GameScreen.newlyPressed & 0x100) != 0x0 && GameLogic.sparkLeftCount > 0) {
                fireShot(61, 160, actor.x, actor.y, actor.angle, actor.angle, MathHelper.toFixed(3), 24, 3);
                --GameLogic.sparkLeftCount;
            }
            if ((GameScreen.newlyPressed & 0x200) != 0x0 && GameLogic.sceneState > 0) {
                fireShot(94, 197, actor.x, actor.y, actor.angle, actor.angle, MathHelper.toFixed(3), 24, 3);
                --GameLogic.sceneState;
            }
            if ((GameScreen.newlyPressed & 0x10) != 0x0) {
                GameLogic.effectMask ^= GameLogic.effectBit;
            }
            // effectCountdown keeps cycling while the effect is toggled off, so switching it on
            // waits for the current cycle. It fires at 0, drops to -1 and reloads to N =
            // effectInterval / difficulty, so it fires every N+1 frames: N = 5 gives every 6th
            // frame.
            if ((GameLogic.effectMask & GameLogic.effectBit) != 0x0 && GameLogic.effectCountdown == 0 && GameLogic.skidTimer == 0) {
                drawSpinEffect(actor);
            }
            --GameLogic.effectCountdown;
            if (GameLogic.effectCountdown < 0) {
                GameLogic.effectCountdown = MathHelper.fixedToInt(MathHelper.fixedDiv(GameLogic.effectInterval, GameLogic.difficulty));
            }
        }
    }

    public static final void drawSpinEffect(final Actor actor) {
        int aimAngle;
        if (GameLogic.roadStyle == 1) {
            aimAngle = Actor.aimAngle(actor, 132, 15, 48);
        }
        else {
            aimAngle = actor.angle;
        }
        int sideStrength;
        int centerStrength;
        if ((GameLogic.flags2 & 0x200000) != 0x0) {
            sideStrength = 8;
            centerStrength = 10;
        }
        else {
            sideStrength = 12;
            centerStrength = 24;
        }
        // animFrame advances once per shot fired. A crashStage outside 0..2 fires nothing but
        // still advances it, and the short wraps on overflow.
        GameLogic.animFrame += (short)(GameLogic.crashStage + 1);
        // crashStage selects one, two or three shots spread 30 degrees apart
        switch (GameLogic.crashStage) {
            case 0: {
                fireShot(20, 124, actor.x, actor.y, aimAngle, actor.angle, GameLogic.carColor, centerStrength, 3);
                break;
            }
            case 1: {
                // Angles are whole degrees. An angle of 10 puts the side shots at 340 and 40.
                int leftAngle = actor.angle - 30;
                if (leftAngle < 0) {
                    leftAngle += 360;
                }
                fireShot(20, 124, actor.x, actor.y, aimAngle, leftAngle, GameLogic.carColor, sideStrength, 3);
                int rightAngle = actor.angle + 30;
                if (rightAngle > 360) {
                    rightAngle -= 360;
                }
                fireShot(20, 124, actor.x, actor.y, aimAngle, rightAngle, GameLogic.carColor, sideStrength, 3);
                break;
            }
            case 2: {
                fireShot(20, 124, actor.x, actor.y, aimAngle, actor.angle, GameLogic.carColor, centerStrength, 3);
                int leftAngle = actor.angle - 30;
                if (leftAngle < 0) {
                    leftAngle += 360;
                }
                // In case 2 the side shots' aim is also offset by 7 degrees, so they fan out from
                // the centre shot.
                int leftAim = aimAngle - 7;
                if (leftAim < 0) {
                    leftAim += 360;
                }
                fireShot(20, 124, actor.x, actor.y, leftAim, leftAngle, GameLogic.carColor, sideStrength, 3);
                int rightAngle = actor.angle + 30;
                if (rightAngle > 360) {
                    rightAngle -= 360;
                }
                int rightAim = aimAngle + 7;
                if (rightAim > 360) {
                    rightAim -= 360;
                }
                fireShot(20, 124, actor.x, actor.y, rightAim, rightAngle, GameLogic.carColor, sideStrength, 3);
                break;
            }
        }
    }

    public static final void updateFinish() {
        GameLogic.ready = false;
        GameLogic.busy = false;
        // Once the timer reaches zero, setScreen is called every frame for as long as stageIndex
        // stays 2.
        if (GameLogic.finishTimer > 0) {
            --GameLogic.finishTimer;
        }
        else {
            setScreen(11, 11, true);
        }
    }

    public static final void updateSteering(final Actor actor) {
        // A new press starts a skid only if offroadTimer has charges left and no skid is running.
        // Each skid uses one charge and lasts sparkInterval / difficulty frames.
        if ((GameScreen.newlyPressed & 0x200) != 0x0 && GameLogic.offroadTimer > 0 && GameLogic.skidTimer == 0) {
            --GameLogic.offroadTimer;
            GameLogic.skidTimer = MathHelper.fixedToInt(MathHelper.fixedDiv(GameLogic.sparkInterval, GameLogic.difficulty));
        }
        final int turnStep = MathHelper.fixedMul(GameLogic.steerNoise, GameLogic.difficulty);
        if ((GameScreen.pressedKeys & 0x4) != 0x0) {
            final Actor actor2 = actor;
            actor2.heading -= turnStep;
        }
        if ((GameScreen.pressedKeys & 0x8) != 0x0) {
            final Actor actor3 = actor;
            actor3.heading += turnStep;
        }
        if ((GameScreen.pressedKeys & 0x1) != 0x0 && GameLogic.skidTimer == 0) {
            final Actor actor4 = actor;
            actor4.speed += GameLogic.accelRate;
        }
        if ((GameScreen.pressedKeys & 0x2) != 0x0 && GameLogic.skidTimer == 0) {
            final Actor actor5 = actor;
            actor5.speed -= GameLogic.brakeRate;
        }
        if (GameLogic.skidTimer > 0) {
            final Actor actor6 = actor;
            actor6.speed += GameLogic.throttleGain;
            if (actor.speed > GameLogic.maxSpeedLimit) {
                actor.speed = GameLogic.maxSpeedLimit;
            }
            --GameLogic.skidTimer;
            final Actor trail = Actor.spawnActor((short)40, MathHelper.fixedToInt(actor.x), MathHelper.fixedToInt(actor.y), Colors.palette[4], (short)3, (short)(-1));
            trail.configure(0, (short)207, (short)1, (short)0, (short)0, (short)0, (short)0);
        }
        else {
            // minSpeed is where the natural slowdown stops, not a floor. Braking can still take
            // speed below it, down to -maxReverse.
            if (actor.speed > GameLogic.minSpeed) {
                final Actor actor8 = actor;
                actor8.speed -= GameLogic.brakeRate;
                if (actor.speed < GameLogic.minSpeed) {
                    actor.speed = GameLogic.minSpeed;
                }
            }
            if (actor.speed < -GameLogic.maxReverse) {
                actor.speed = -GameLogic.maxReverse;
            }
        }
        // One correction keeps heading in [0, fullCircle) only while a turn step is smaller than
        // fullCircle.
        if (actor.heading < 0) {
            final Actor actor9 = actor;
            actor9.heading += GameLogic.fullCircle;
        }
        if (actor.heading >= GameLogic.fullCircle) {
            final Actor actor10 = actor;
            actor10.heading -= GameLogic.fullCircle;
        }
        actor.moveHeading = actor.heading;
        actor.moveSpeed = actor.speed;
        // tiltAngle eases toward moveSpeed by tiltRate per frame and is clamped so it never
        // overshoots.
        if (GameLogic.tiltAngle < actor.moveSpeed) {
            GameLogic.tiltAngle += GameLogic.tiltRate;
            if (GameLogic.tiltAngle > actor.moveSpeed) {
                GameLogic.tiltAngle = actor.moveSpeed;
            }
        }
        else {
            GameLogic.tiltAngle -= GameLogic.tiltRate;
            if (GameLogic.tiltAngle < actor.moveSpeed) {
                GameLogic.tiltAngle = actor.moveSpeed;
            }
        }
        // camera looks ahead along the heading, further at higher speed
        final int scaledTilt = MathHelper.fixedMul(GameLogic.tiltAngle, GameLogic.difficulty);
        // abs() makes the look-ahead follow the heading even when speed is negative. The sine is
        // negated so that y falls as the sine grows.
        final int dirX = MathHelper.fixedMul(MathHelper.cosFixed(MathHelper.fixedToInt(actor.heading)), Math.abs(scaledTilt));
        final int dirY = MathHelper.fixedMul(-MathHelper.sinFixed(MathHelper.fixedToInt(actor.heading)), Math.abs(scaledTilt));
        final int lookScale = MathHelper.fixedDiv(GameLogic.curveFactor, GameLogic.difficulty);
        int lookX = MathHelper.fixedMul(dirX, lookScale);
        int lookY = MathHelper.fixedMul(dirY, lookScale);
        final int maxLookX = MathHelper.toFixed(40);
        if (lookX > 0) {
            if (lookX > maxLookX) {
                lookX = maxLookX;
            }
        }
        else if (lookX < -maxLookX) {
            lookX = -maxLookX;
        }
        final int maxLookY = MathHelper.toFixed(64);
        if (lookY > 0) {
            if (lookY > maxLookY) {
                lookY = maxLookY;
            }
        }
        else if (lookY < -maxLookY) {
            lookY = -maxLookY;
        }
        int targetX;
        // Subtracting 60 and 84, half of the 120 by 168 view, centres the car before the
        // look-ahead offset is added.
        if ((targetX = actor.x + lookX - MathHelper.toFixed(60)) < 0) {
            targetX = 0;
        }
        int targetY;
        if ((targetY = actor.y + lookY - MathHelper.toFixed(84)) < 0) {
            targetY = 0;
        }
        final int follow = MathHelper.fixedRange(35, 2);
        // The camera closes a fixed fraction of the gap each frame instead of snapping to the
        // target.
        GameLogic.originX += MathHelper.fixedMul(targetX - GameLogic.originX, follow);
        GameLogic.originY += MathHelper.fixedMul(targetY - GameLogic.originY, follow);
        final int margin = MathHelper.toFixed(20);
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
        final int mapWidth = MathHelper.toFixed(Board.mapColumns[Board.mapIndex] * Board.tileWidth);
        if (actor.x > mapWidth - margin) {
            actor.x = mapWidth - margin;
        }
        // Caps the origin so the 120-unit-wide view stays on the map. The car itself is kept 20
        // units inside each map edge.
        final int maxOriginX = mapWidth - MathHelper.toFixed(120);
        if (GameLogic.originX > maxOriginX) {
            GameLogic.originX = maxOriginX;
        }
        final int mapHeight = MathHelper.toFixed(Board.mapRows[Board.mapIndex] * Board.tileHeight);
        if (actor.y > mapHeight - margin) {
            actor.y = mapHeight - margin;
        }
        final int maxOriginY = mapHeight - MathHelper.toFixed(168);
        if (GameLogic.originY > maxOriginY) {
            GameLogic.originY = maxOriginY;
        }
        // ready is cleared while braking or when not moving forward.
        if ((GameScreen.pressedKeys & 0x2) != 0x0 || actor.moveSpeed <= 0) {
            GameLogic.ready = false;
        }
    }

    public static final void updateSway(final Actor actor) {
        if ((GameLogic.flags2 & 0x8100) != 0x0) {
            return;
        }
        final int edgeDistance = MathHelper.toFixed(60);
        // A positive swayVelocity moves the car up, because y decreases.
        actor.y -= MathHelper.fixedMul(GameLogic.swayVelocity, GameLogic.difficulty);
        int targetY;
        // The camera leads the car. Moving up, it aims 118 units above the car so most of the
        // 168-unit view lies ahead; moving down, it aims only 50 units above.
        if (GameLogic.swayVelocity > 0) {
            targetY = actor.y - MathHelper.toFixed(118);
        }
        else {
            targetY = actor.y - MathHelper.toFixed(50);
        }
        if (targetY < 0) {
            targetY = 0;
        }
        if (GameLogic.originY < targetY) {
            GameLogic.originY += MathHelper.fixedMul(GameLogic.tiltRecover, GameLogic.difficulty);
            if (GameLogic.originY > targetY) {
                GameLogic.originY = targetY;
            }
        }
        else {
            GameLogic.originY -= MathHelper.fixedMul(GameLogic.tiltRecover, GameLogic.difficulty);
            if (GameLogic.originY < targetY) {
                GameLogic.originY = targetY;
            }
        }
        // The view shifts sideways once the car is within 60 units of either side of the 120-unit
        // view.
        if (actor.x - GameLogic.originX < edgeDistance) {
            GameLogic.originX -= MathHelper.fixedMul(GameLogic.lateralSpeed, GameLogic.difficulty);
            if (GameLogic.originX < 0) {
                GameLogic.originX = 0;
            }
        }
        if (GameLogic.originX + MathHelper.toFixed(120) - actor.x < edgeDistance) {
            GameLogic.originX += MathHelper.fixedMul(GameLogic.lateralSpeed, GameLogic.difficulty);
            final int mapWidth = MathHelper.toFixed(Board.mapColumns[Board.mapIndex] * Board.tileWidth);
            if (GameLogic.originX > mapWidth - MathHelper.toFixed(120)) {
                GameLogic.originX = mapWidth - MathHelper.toFixed(120);
            }
        }
        // automatic turn-around at the top edge
        if (GameLogic.originY < MathHelper.toFixed(50) && GameLogic.swayVelocity > 0 && GameLogic.swayState == 0) {
            GameLogic.swayState = 1;
            GameLogic.swayRestore = -GameLogic.swayVelocity;
        }
        // States 1 and 2 are tested one after the other, so a frame that moves from state 1 to 2
        // also runs the state-2 step at once; 3 and 4 behave the same. Velocity then keeps
        // changing until it reaches swayRestore, the entry speed mirrored: entering at +5 ends at
        // -5.
        if (GameLogic.swayState == 1) {
            GameLogic.swayVelocity -= GameLogic.swayRate;
            // Once the speed drops below swayThreshold it jumps straight to -swayLimit, so the
            // velocity skips the band around zero instead of passing through it.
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
        final int mapHeight = MathHelper.toFixed(Board.mapRows[Board.mapIndex] * Board.tileHeight);
        // This mirrors the top check. It triggers within 50 units of the lowest origin, which is
        // map height minus the 168-unit view.
        if (GameLogic.originY > mapHeight - MathHelper.toFixed(168) - MathHelper.toFixed(50) && GameLogic.swayVelocity < 0 && GameLogic.swayState == 0) {
            GameLogic.swayState = 3;
            GameLogic.swayRestore = -GameLogic.swayVelocity;
        }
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
        // Throttle and brake only act once the view is more than 200 units from the matching map
        // end. When going the other way they flip the direction directly, bypassing swayState, and
        // start the turn animation through swayPhase.
        if ((GameScreen.pressedKeys & 0x1) != 0x0 && GameLogic.originY > MathHelper.toFixed(200)) {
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
        if ((GameScreen.pressedKeys & 0x2) != 0x0 && GameLogic.originY < mapHeight - MathHelper.toFixed(168) - MathHelper.toFixed(200)) {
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
        final Actor companion = Actor.findByKind((short)2);
        // A velocity of zero counts as moving down. In that case the car and the companion get
        // flip bit 0x80, flags2 0x1000 mirrors it, and the heading becomes 180.
        if (GameLogic.swayVelocity > 0) {
            final Actor actor2 = actor;
            actor2.flags &= 0xFFFFFF7F;
            GameLogic.flags2 &= 0xFFFFEFFF;
            if (companion != null) {
                final Actor actor3 = companion;
                actor3.flags &= 0xFFFFFF7F;
            }
            actor.heading = 0;
            actor.moveHeading = 0;
        }
        else {
            final Actor actor4 = actor;
            actor4.flags |= 0x80;
            GameLogic.flags2 |= 0x1000;
            if (companion != null) {
                final Actor actor5 = companion;
                actor5.flags |= 0x80;
            }
            actor.moveHeading = (actor.heading = MathHelper.toFixed(180));
        }
        // Left lowers tiltStep while moving up but raises it while moving down, so the lean
        // follows screen direction on the flipped sprite. tiltStep stays in 0..8 and rests at 4;
        // the frame is tiltStep / 2, giving 0..4.
        if ((GameScreen.pressedKeys & 0x4) != 0x0) {
            actor.x -= MathHelper.fixedMul(GameLogic.lateralSpeed, GameLogic.difficulty);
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
        if ((GameScreen.pressedKeys & 0x8) != 0x0) {
            actor.x += MathHelper.fixedMul(GameLogic.lateralSpeed, GameLogic.difficulty);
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
        // With no sideways key held, tiltStep eases back to 4 by one step per frame.
        if ((GameScreen.pressedKeys & 0xC) == 0x0) {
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
            GameLogic.ready = false;
            if (GameLogic.swayPhase == 1) {
                actor.play((short)3, (byte)1, (byte)2, (short)1, true);
                // In phases 1 and 2 the flip bit is the opposite of the new direction in flags2
                // 0x1000, so the sprite keeps its old facing. Phase 3 sets it to match, which is
                // the halfway flip. This overrides the flip bit set earlier in this call.
                if ((GameLogic.flags2 & 0x1000) != 0x0) {
                    final Actor actor6 = actor;
                    actor6.flags &= 0xFFFFFF7F;
                }
                else {
                    final Actor actor7 = actor;
                    actor7.flags |= 0x80;
                }
                GameLogic.swayPhase = 2;
            }
            else if (GameLogic.swayPhase == 2) {
                if ((GameLogic.flags2 & 0x1000) != 0x0) {
                    final Actor actor8 = actor;
                    actor8.flags &= 0xFFFFFF7F;
                }
                else {
                    final Actor actor9 = actor;
                    actor9.flags |= 0x80;
                }
                if (actor.animRemaining == 0) {
                    actor.play((short)4, (byte)1, (byte)2, (short)1, true);
                    if ((GameLogic.flags2 & 0x1000) != 0x0) {
                        final Actor actor10 = actor;
                        actor10.flags |= 0x80;
                    }
                    else {
                        final Actor actor11 = actor;
                        actor11.flags &= 0xFFFFFF7F;
                    }
                    GameLogic.swayPhase = 3;
                }
            }
            else {
                if ((GameLogic.flags2 & 0x1000) != 0x0) {
                    final Actor actor12 = actor;
                    actor12.flags |= 0x80;
                }
                else {
                    final Actor actor13 = actor;
                    actor13.flags &= 0xFFFFFF7F;
                }
                if (actor.animRemaining == 0) {
                    actor.play((short)1, (byte)1, (byte)0, (short)(-1), false);
                    GameLogic.tiltStep = 4;
                    actor.frame = (byte)(GameLogic.tiltStep / 2);
                    GameLogic.swayPhase = 0;
                }
            }
        }
        // The final clamp keeps the car 14 units inside the view after every move above.
        final int viewRight = GameLogic.originX + MathHelper.toFixed(120);
        final int viewBottom = GameLogic.originY + MathHelper.toFixed(168);
        final int edge = MathHelper.toFixed(14);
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

    public static final void updateCarRoadside(final Actor actor) {
        final int edgeDistance = MathHelper.toFixed(20);
        final int scroll = MathHelper.fixedMul(GameLogic.maxSway, GameLogic.difficulty);
        final int edge = MathHelper.toFixed(14);
        // The car and the view scroll by the same amount, so the car keeps its screen position.
        GameLogic.originY -= scroll;
        actor.y -= scroll;
        // drift the view back to leftBound when not steering
        if ((GameScreen.pressedKeys & 0x4) == 0x0 && GameLogic.originX < GameLogic.leftBound) {
            // The car moves with the view, so drifting back does not shift it on screen.
            GameLogic.originX += MathHelper.fixedMul(MathHelper.toFixed(1), GameLogic.difficulty);
            if (GameLogic.originX > GameLogic.leftBound) {
                GameLogic.originX = GameLogic.leftBound;
            }
            actor.x += MathHelper.fixedMul(MathHelper.toFixed(1), GameLogic.difficulty);
        }
        if ((GameScreen.pressedKeys & 0x8) == 0x0 && GameLogic.originX > GameLogic.leftBound) {
            GameLogic.originX -= MathHelper.fixedMul(MathHelper.toFixed(1), GameLogic.difficulty);
            if (GameLogic.originX < GameLogic.leftBound) {
                GameLogic.originX = GameLogic.leftBound;
            }
            actor.x -= MathHelper.fixedMul(MathHelper.toFixed(1), GameLogic.difficulty);
        }
        if (actor.x - GameLogic.originX < edgeDistance && (GameScreen.pressedKeys & 0x4) != 0x0) {
            GameLogic.originX -= MathHelper.fixedMul(MathHelper.toFixed(2), GameLogic.difficulty);
            // GameScreen.frameInterval is the limit for the origin at each side.
            if (GameLogic.originX < GameScreen.frameInterval) {
                GameLogic.originX = GameScreen.frameInterval;
            }
        }
        if (GameLogic.originX + MathHelper.toFixed(120) - actor.x < edgeDistance && (GameScreen.pressedKeys & 0x8) != 0x0) {
            GameLogic.originX += MathHelper.fixedMul(MathHelper.toFixed(2), GameLogic.difficulty);
            final int maxOriginX = MathHelper.toFixed(Board.mapColumns[Board.mapIndex] * Board.tileWidth) - MathHelper.toFixed(120) - GameScreen.frameInterval;
            if (GameLogic.originX > maxOriginX) {
                GameLogic.originX = maxOriginX;
            }
        }
        if ((GameScreen.pressedKeys & 0x4) != 0x0) {
            actor.x -= MathHelper.fixedMul(GameLogic.lateralSpeed, GameLogic.difficulty);
            --GameLogic.tiltStep;
            if (GameLogic.tiltStep < 0) {
                GameLogic.tiltStep = 0;
            }
        }
        if ((GameScreen.pressedKeys & 0x8) != 0x0) {
            actor.x += MathHelper.fixedMul(GameLogic.lateralSpeed, GameLogic.difficulty);
            ++GameLogic.tiltStep;
            if (GameLogic.tiltStep > 8) {
                GameLogic.tiltStep = 8;
            }
        }
        // Vertical movement only happens when roadStyle is 0; style 2 only moves sideways.
        if ((GameScreen.pressedKeys & 0x1) != 0x0 && GameLogic.roadStyle == 0) {
            actor.y -= MathHelper.fixedMul(GameLogic.steerSpeed, GameLogic.difficulty);
            GameLogic.flags2 |= 0x400;
        }
        if ((GameScreen.pressedKeys & 0x2) != 0x0 && GameLogic.roadStyle == 0) {
            actor.y += MathHelper.fixedMul(GameLogic.steerSpeed, GameLogic.difficulty);
            GameLogic.flags2 |= 0x800;
        }
        if ((GameScreen.pressedKeys & 0xC) == 0x0) {
            if (GameLogic.tiltStep < 4) {
                ++GameLogic.tiltStep;
            }
            if (GameLogic.tiltStep > 4) {
                --GameLogic.tiltStep;
            }
        }
        // Bit 0x200000 forces frame 0 regardless of tiltStep.
        if ((GameLogic.flags2 & 0x200000) != 0x0) {
            actor.frame = 0;
        }
        else {
            actor.frame = (byte)(GameLogic.tiltStep / 2);
        }
        final int viewRight = GameLogic.originX + MathHelper.toFixed(120);
        final int viewBottom = GameLogic.originY + MathHelper.toFixed(168);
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
        if (GameLogic.messageState != 0 && actor.y > GameLogic.originY + MathHelper.toFixed(133)) {
            // Runs after the clamps and pushes back by steerSpeed per frame, so the car moves out
            // of the bar area gradually rather than snapping.
            actor.y -= MathHelper.fixedMul(GameLogic.steerSpeed, GameLogic.difficulty);
        }
    }
}
