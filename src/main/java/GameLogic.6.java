import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * Game logic: drop table, spawn helpers and steering.
 */
public final class GameLogic {
	public static int levelIndex;
	public static int currentHealth;
	public static long lastFrameTime;
	public static boolean paused;
	public static int heavyShotCount;
	public static int lightShotCount;
	public static int bulletCount;
	public static int speedFactor = FixedMath.fromParts(1, 0);
	public static final int BASE_STEP = FixedMath.toFixed(10);
	public static int flags2;
	public static int lastScore;
	public static boolean running;
	public static Random random;
	public static Actor player;
	public static Graphics graphics;
	public static boolean redraw;
	public static int lastHealth;
	public static final int ROAD_SPEED = FixedMath.toFixed(14);
	public static final int ROAD_MIN_SPEED = FixedMath.toFixed(8);
	public static final int ROAD_SPEED_STEP = FixedMath.fromParts(15, 1);
	public static final int SIDE_SPEED = FixedMath.toFixed(10);
	public static final int SIDE_MIN_SPEED = FixedMath.toFixed(7);
	public static final int SIDE_SPEED_STEP = FixedMath.fromParts(15, 1);
	public static final int POWER_START = FixedMath.toFixed(7);
	public static final int POWER_MAX = FixedMath.toFixed(11);
	public static final int POWER_STEP = FixedMath.fromParts(15, 1);
	public static final int BOOST_DURATION = FixedMath.toFixed(200);
	public static int originX;
	public static int originY;
	public static int effectMask;
	public static int effectCountdown;
	public static int currentSpeed;
	public static int minSpeed;
	public static int speedStep;
	public static int power;
	public static int maxPower;
	public static int powerStep;
	public static byte roadStyle;
	public static int spanX;
	public static int bodyCount;
	public static int laneOffset;
	public static int tiltAngle;
	public static int laneTimer;
	public static int tiltStep;
	public static int stageIndex;
	public static int delayTimer;
	public static int invincibleTimer;
	public static int pauseTimer;
	public static int boostCounter;
	public static int boostLevel;
	public static int crashStage;
	public static int bonusCount;
	public static int hitCount;
	public static int offroadTimer;
	public static boolean keyLeft;
	public static boolean keyRight;
	public static final int BODY_COUNT_START = FixedMath.fromParts(20, 1);
	public static int sparkSpreadX;
	public static int sparkSpreadY;
	public static boolean[] levelUnlocked;
	private static int sectionIndex;
	/**
	 * Spends one life and starts the respawn delay: stageIndex 1 for 40 frames. When no lives
	 * remain, it switches to stage 2 with pauseTimer 50 instead. Fifteen particles are scattered
	 * around the wreck.
	 */
	public static final void explodeCar(Actor car) {
		int x = FixedMath.toInt(car.x), y = FixedMath.toInt(car.y);
		for (int j = 0; j < 15; ++j) {
			Actor particle = Actor.create((short) 42, x + (Math.abs(random.nextInt()) % 15 - 7), y + (Math.abs(random.nextInt()) % 15 - 7), Colors.layers[5], (short) 3, car.groupId);
			// j << 1 staggers the particles as 0, 2, ... 28.
			particle.setup(0, (short) 136, (short) (j << 1), (short) 0, (short) 0, (short) 0, (short) 0);
		}
		stageIndex = 1;
		delayTimer = 40;
		currentHealth--;
		flags2 &= ~4;
		car.hidden = 0;
		car.visible = 0;
		if (currentHealth == 0) {
			stageIndex = 2;
			pauseTimer = 50;
		}// end if
	}// end method explodeCar
	/**
	 * Runs each frame of stage 1. Health refills to 600 at delayTimer 10. At 0 the car returns to
	 * play, invincible for 100 frames divided by speedFactor, e.g. 50 at speedFactor 2.0.
	 */
	public static final void updateDelay(Actor car) {
		car.hidden = 0;
		if (delayTimer == 10)
			car.health = 600;
		--delayTimer;
		if (delayTimer == 0) {
			stageIndex = 0;
			switch (roadStyle) {
				case 0 :
				case 2 :
					car.x = originX + FixedMath.toFixed(60);
					car.y = originY + FixedMath.toFixed(118);
					tiltStep = 4;
					break;
				case 1 :
				case 3 :
					break;
			}// end switch
			invincibleTimer = FixedMath.toInt(FixedMath.div(FixedMath.toFixed(100), speedFactor));
			return;
		}// end if
		// Steering input is dropped while waiting, but not on the frame that ends the delay.
		keyRight = false;
		keyLeft = false;
	}// end method updateDelay
	/**
	 * Applies each pending pickup bit once and clears it, so the effect does not repeat next
	 * frame. lastScore bits record which message has been shown, so each message appears only the
	 * first time.
	 */
	public static final void handlePendingFlags(Actor car) {
		if ((flags2 & 2) != 0) {
			boostCounter = FixedMath.toInt(FixedMath.div(BOOST_DURATION, speedFactor));
			flags2 &= ~2;
			boostLevel = 0;
			// Bit 4 marks the boost as active. explodeCar clears it.
			flags2 |= 4;
			if ((lastScore & 2) == 0) {
				showMessage(48, 2);
				lastScore |= 2;
			}// end if
		}// end if
		if ((flags2 & 8) != 0) {
			currentHealth++;
			flags2 &= ~8;
			if ((lastScore & 4) == 0) {
				showMessage(50, 2);
				lastScore |= 4;
			}// end if
		}// end if
		if ((flags2 & 16) != 0) {
			// When health is already full, this moves lastHealth off 600 so it differs from
			// car.health, even though the cap below leaves health at 600.
			if (car.health == 600 && lastHealth == 600)
				lastHealth = 599;
			car.health += 200;
			if (car.health > 600)
				car.health = 600;
			flags2 &= ~16;
			if ((lastScore & 8) == 0) {
				showMessage(49, 2);
				lastScore |= 8;
			}// end if
		}// end if
		if ((flags2 & 0x2000) != 0) {
			bonusCount += 3;
			flags2 &= ~0x2000;
			if ((lastScore & 1) == 0) {
				showMessage(51, 2);
				lastScore |= 1;
			}// end if
		}// end if
		if ((flags2 & 32) != 0) {
			// crashStage only rises. A stage-1 pickup never lowers stage 2.
			if (crashStage < 1)
				crashStage = 1;
			flags2 &= ~32;
			if ((lastScore & 16) == 0) {
				showMessage(52, 2);
				lastScore |= 16;
			}// end if
		}// end if
		if ((flags2 & 64) != 0) {
			if (crashStage < 2)
				crashStage = 2;
			flags2 &= ~64;
			if ((lastScore & 32) == 0) {
				showMessage(52, 2);
				lastScore |= 32;
			}// end if
		}// end if
		if ((flags2 & 0x800000) != 0) {
			power += powerStep;
			if (power > maxPower)
				power = maxPower;
			flags2 &= ~0x800000;
			if ((lastScore & 64) == 0) {
				showMessage(53, 2);
				lastScore |= 64;
			}// end if
		}// end if
		if ((flags2 & 0x400000) != 0) {
			currentSpeed -= speedStep;
			if (currentSpeed < minSpeed)
				currentSpeed = minSpeed;
			flags2 &= ~0x400000;
			if ((lastScore & 128) == 0) {
				showMessage(54, 2);
				lastScore |= 128;
			}// end if
		}// end if
		if ((flags2 & 0x1000000) != 0) {
			offroadTimer++;
			// This mask clears bit 0x1000000, the same as ~0x1000000.
			flags2 &= 0xfeffffff;
			if ((lastScore & 256) == 0) {
				showMessage(55, 2);
				lastScore |= 256;
			}// end if
		}// end if
	}// end method handlePendingFlags
	public static final void initPosition(Actor car) {
		switch (roadStyle) {
			case 0 :
			case 2 :
				originY = car.y - FixedMath.toFixed(118);
				currentSpeed = ROAD_SPEED;
				minSpeed = ROAD_MIN_SPEED;
				speedStep = ROAD_SPEED_STEP;
				// Takes half the level width in pixels, subtracts 60, and makes it fixed-point.
				// For example, 20 tiles of 16 pixels give 160 - 60 = 100, so the car at originX +
				// 60 sits at the level's centre.
				spanX = Board.levelWidths[Board.currentLevel] * Board.tileSize >> 1;
				spanX -= 60;
				spanX = FixedMath.toFixed(spanX);
				originX = spanX;
				car.x = originX + FixedMath.toFixed(60);
				break;
			case 1 :
				originX = car.x - FixedMath.toFixed(60);
				originY = car.y - FixedMath.toFixed(84);
				currentSpeed = SIDE_SPEED;
				minSpeed = SIDE_MIN_SPEED;
				speedStep = SIDE_SPEED_STEP;
				tiltAngle = 0;
				break;
			case 3 :
				originX = car.x - FixedMath.toFixed(60);
				originY = car.y - FixedMath.toFixed(118);
				currentSpeed = ROAD_SPEED;
				minSpeed = ROAD_MIN_SPEED;
				speedStep = ROAD_SPEED_STEP;
				bodyCount = BODY_COUNT_START;
				laneOffset = 0;
				laneTimer = 0;
				break;
		}// end switch
		power = POWER_START;
		maxPower = POWER_MAX;
		powerStep = POWER_STEP;
		// The origin is clamped so it never goes below 0 on either axis.
		if (originX < 0)
			originX = 0;
		if (originY < 0)
			originY = 0;
		GameScreen.ready = true;
		effectMask = 0;
		effectCountdown = 0;
		tiltStep = 4;
		stageIndex = 0;
		invincibleTimer = 0;
		crashStage = 0;
		if (levelIndex == 11)
			bonusCount = 6;
		else
			bonusCount = 0;
		hitCount = 0;
		offroadTimer = 0;
	}// end method initPosition
	/**
	 * Places entity away from obj, on the side opposite obj.angle, which is the reverse of the
	 * cos, -sin direction used by spawnAtAngle. The distance is 15 for leader kinds 9 and 15 and
	 * 10 for others, swapped while flags2 bit 0x200000 is set.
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
		}// end switch
		if ((flags2 & 0x200000) != 0)
			direction ^= 1;
		switch (direction) {
			case 0 :
				offset = 15;
				break;
			case 1 :
				offset = 10;
				break;
		}// end switch
		entity.x = obj.x + FixedMath.cos(obj.angle) * -offset;
		entity.y = obj.y + FixedMath.sin(obj.angle) * offset;
		// A kind 9 or 15 leader without flag 4 marks the follower with flag 2.
		if (obj.kind == 9 || obj.kind == 15)
			if ((obj.flags & 4) == 0)
				entity.flags |= 2;
	}// end method followEntity
	/**
	 * Flag 0x20 is cleared first and then set by any check below, so it reflects only this frame's
	 * conditions. Mode 1 copies the player's direction and then runs the mode 0 test.
	 */
	public static final void updateVisibility(Actor entity, int mode) {
		entity.flags &= ~0x20;
		switch (mode) {
			case 1 :
				entity.direction = player.direction;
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
				// Flag 0x80 is set once bodyCount is zero or below.
				if (bodyCount > 0)
					entity.flags &= ~0x80;
				else
					entity.flags |= 0x80;
				break;
		}// end switch
		if ((flags2 & 0x20000) != 0)
			entity.flags |= 0x20;
		// A zero tile in the mask layer at the entity's position sets 0x20.
		if (Board.maskLayer != -1)
			if (Board.tileAt((byte) Board.maskLayer, FixedMath.toInt(entity.x), FixedMath.toInt(entity.y)) == 0)
				entity.flags |= 0x20;
	}// end method updateVisibility
	public static final void checkLinkedEntity(Actor entity, short ref) {
		Actor linked = Actor.find(ref);
		// A missing link, or one without flag 4, marks entity with flag 2 and skips the rest.
		if (linked == null || (linked.flags & 4) == 0) {
			entity.flags |= 2;
			return;
		}// end if
		entity.direction = linked.direction;
		entity.flags &= ~0x20;
		if (Board.maskLayer != -1)
			if (Board.tileAt((byte) Board.maskLayer, FixedMath.toInt(entity.x), FixedMath.toInt(entity.y)) == 0)
				entity.flags |= 0x20;
		if (levelIndex == 8) {
			if (sectionIndex == 10 || sectionIndex == 11)
				entity.flags |= 0x20;
		}// end if
		if (linked.state != 10)
			entity.flags |= 0x20;
	}// end method checkLinkedEntity
	public static final void checkBlocked(Actor entity, short ref) {
		entity.flags &= ~0x20;
		if (Board.maskLayer != -1)
			if (Board.tileAt((byte) Board.maskLayer, FixedMath.toInt(entity.x), FixedMath.toInt(entity.y)) == 0)
				entity.flags |= 0x20;
		if (Actor.find(ref) == null)
			entity.flags |= 2;
	}// end method checkBlocked
	/**
	 * Undoes the count added by spawnAtAngle for the same magnitude: 0 light, 1 heavy, 2 bullets.
	 */
	public static final void decrementCounter(int type) {
		switch (type) {
			case 0 :
				lightShotCount--;
				return;
			case 1 :
				heavyShotCount--;
				return;
			case 2 :
				bulletCount--;
				break;
		}// end switch
	}// end method decrementCounter
	/**
	 * magnitude selects which shot counter grows and is passed on to the spawned actor. The spawn
	 * point is offset along angle, with sin negated because screen y grows downward. % 360 keeps
	 * non-negative angles below 360.
	 */
	public static final void spawnAtAngle(int packet, int type, int x, int y, int speed, int angle, int distance, int offset, int magnitude) {
		switch (magnitude) {
			case 0 :
				lightShotCount++;
				break;
			case 1 :
				heavyShotCount++;
				break;
			case 2 :
				bulletCount++;
				break;
		}// end switch
		int absX = x + FixedMath.cos(angle %= 360) * offset, absY = y + -FixedMath.sin(angle) * offset;
		Actor obj = Actor.create((short) packet, FixedMath.toInt(absX), FixedMath.toInt(absY), Colors.layers[5], (short) 3, (short) -1);
		obj.setup(0, (short) type, (short) (speed %= 360), (short) distance, (short) magnitude, (short) 0, (short) 0);
	}// end method spawnAtAngle
	/**
	 * Turns actor.heading, in whole degrees, toward the target by at most data[1] per call. It
	 * fires when fireCooldown reaches 0. data is scaled in place, so the caller must refill it
	 * before each call or the scaling compounds. angle must not be 0, because data[2] is divided
	 * by it.
	 */
	public static final void steerTowardTarget(Actor actor, int[] data, int angle, boolean ignore) {
		int ref = actor.heading;
		int delay = actor.fireCooldown;
		// The turn rate grows with speedFactor and the cooldown shrinks with it. data[2] = 30 with
		// speedFactor 1.0 and angle 2 gives 15 frames.
		data[1] = FixedMath.mul(FixedMath.toFixed(data[1]), speedFactor);
		data[2] = FixedMath.toInt(FixedMath.div(FixedMath.toFixed(data[2]), speedFactor));
		data[1] *= angle;
		data[2] /= angle;
		Actor target;
		if (ignore == true) {
			actor.angle = (short) actor.heading;
			Actor.scanForTarget(actor, 132, 180, 16);
			if (Actor.targetFound)
				target = Actor.foundTarget;
			else
				target = null;
		} else
			target = player;
		int delta;
		if (target != null) {
			int bearing = FixedMath.angleOf(target.x - actor.x, target.y - actor.y);
			if (bearing < 0)
				bearing += 360;
			ref = FixedMath.toInt(FixedMath.turnToward(FixedMath.toFixed(ref), FixedMath.toFixed(bearing), data[1]));
			// Maps the heading onto 16 sectors: 100 gives 4. 360 would give 16, which is folded to
			// 0.
			actor.direction = (byte) (ref * 16 / 360);
			if (actor.direction == 16)
				actor.direction = 0;
			delta = Math.abs(bearing - ref);
			if (delta > 180)
				delta -= 180;
		} else
			delta = 180;
		// Fires only when roughly facing the target and while fewer than 10 bullets exist. With no
		// target, delta is 180, so it never fires.
		if (delay == 0 && delta < 40 && bulletCount < 10) {
			spawnMarker(actor, data[3], ignore);
			delay = data[2];
		} else if (delay > 0)
			--delay;
		actor.heading = ref;
		actor.fireCooldown = delay;
	}// end method steerTowardTarget
	/**
	 * Converts the sector back to degrees: direction 4 gives 90. sprite is a percentage, so 150
	 * becomes fixed 1.5. The marker is spawned 10 units ahead. Its setup value 2 is the
	 * bulletCount category used by spawnAtAngle and decrementCounter.
	 */
	public static final void spawnMarker(Actor actor, int sprite, boolean homing) {
		int angle = actor.direction;
		angle = angle * 360 / 16;
		if (angle > 360)
			angle -= 360;
		int rowX = FixedMath.cos(angle), rowY = -FixedMath.sin(angle);
		int percent = FixedMath.div(FixedMath.toFixed(sprite), FixedMath.toFixed(100));
		int type = 114, frame = 209;
		if (!homing) {
			type = 27;
			frame = 127;
		}// end if
		Actor obj = Actor.create((short) type, FixedMath.toInt(actor.x + rowX * 10), FixedMath.toInt(actor.y + rowY * 10), Colors.layers[5], (short) 3, (short) -1);
		obj.setup(0, (short) frame, (short) angle, (short) percent, (short) 2, (short) 0, (short) 0);
		++bulletCount;
	}// end method spawnMarker
	/**
	 * Here heading is the fire cooldown, not an angle. The spin step is data[1] times 5, scaled by
	 * speedFactor. The fire delay is data[2] divided by 5.
	 */
	public static final void spinSprite(Actor actor, int[] data) {
		int ref = actor.heading;
		int angle = FixedMath.toFixed(360);
		byte direction = 0;
		data[1] = FixedMath.mul(FixedMath.toFixed(data[1]), speedFactor);
		data[2] = FixedMath.toInt(FixedMath.div(FixedMath.toFixed(data[2]), speedFactor));
		data[1] *= 5;
		data[2] /= 5;
		actor.spinAngle += data[1];
		// A single wrap per call keeps spinAngle in 0..360 only while the step stays under 360.
		if (actor.spinAngle >= angle)
			actor.spinAngle -= angle;
		if (actor.spinAngle < 0)
			actor.spinAngle += angle;
		actor.drawAngle = actor.spinAngle;
		if (ref == 0 && bulletCount < 10) {
			spawnFacingMarker(actor, data[3]);
			ref = data[2];
		} else if (ref > 0)
			--ref;
		actor.heading = ref;
	}// end method spinSprite
	public static final void spawnFacingMarker(Actor actor, int percent) {
		short angle = actor.angle;
		int rowX = FixedMath.cos(angle), rowY = -FixedMath.sin(angle);
		percent = FixedMath.div(FixedMath.toFixed(percent), FixedMath.toFixed(100));
		Actor obj = Actor.create((short) 27, FixedMath.toInt(actor.x + rowX * 10), FixedMath.toInt(actor.y + rowY * 10), Colors.layers[5], (short) 3, (short) -1);
		obj.setup(0, (short) 127, (short) angle, (short) percent, (short) 2, (short) 0, (short) 0);
		++bulletCount;
	}// end method spawnFacingMarker
	/**
	 * sparkSpreadX and sparkSpreadY must be above zero. A spread of 9 gives offsets -4..4.
	 */
	public static final void emitSparks(Actor actor, int[] data) {
		byte layer = Colors.layers[5];
		int px = FixedMath.toInt(actor.x) + data[1];
		int py = FixedMath.toInt(actor.y) + data[2];
		for (int i = 0; i < data[3]; ++i) {
			// stop when the layer's pool is nearly full
			if ((FixedMath.poolSize[layer] - FixedMath.poolUsed[layer]) < 10)
				break;
			Actor obj = Actor.create((short) 42, px + (Math.abs(random.nextInt()) % sparkSpreadX - (sparkSpreadX >> 1)), py + (Math.abs(random.nextInt()) % sparkSpreadY - (sparkSpreadY >> 1)), layer, (short) 3, actor.groupId);
			obj.setup(0, (short) 136, (short) (i << 1), (short) 0, (short) 0, (short) 0, (short) 0);
		}// end for
	}// end method emitSparks
	/**
	 * Places nine parts 40 degrees apart at radius data[1]. The angle is kept in fixed point and
	 * truncated for each cos and sin lookup.
	 */
	public static final void spawnRing(Actor actor, int[] data) {
		int divider = FixedMath.div(FixedMath.toFixed(360), FixedMath.toFixed(9));
		int angle = 0;
		int size = FixedMath.toFixed(data[1]);
		for (int i = 0; i < 9; ++i) {
			int sine = FixedMath.toInt(angle);
			int absX = FixedMath.cos(sine), absY = -FixedMath.sin(sine);
			absX = FixedMath.mul(absX, size);
			absY = FixedMath.mul(absY, size);
			Actor part = Actor.create((short) 49, FixedMath.toInt(actor.x + absX), FixedMath.toInt(actor.y + absY), Colors.layers[5], (short) 3, actor.groupId);
			part.setup(0, (short) 142, (short) i, (short) 0, (short) 0, (short) 0, (short) 0);
			angle += divider;
		}// end for
	}// end method spawnRing
	private static int sideShotCount;
	/**
	 * Call with pause true to try a spawn and with pause false when one goes away. pause with
	 * reset 0 restarts the count. The count never spawns past limit.
	 */
	public static final void spawnSideShot(boolean pause, int reset, int type, int limit) {
		if (pause && reset == 0)
			sideShotCount = 0;
		if (pause) {
			if (sideShotCount < limit) {
				// Sides 0-3 are the top, bottom, left and right of a 120 by 168 view at the
				// camera. Each side rotates the random 0..179 heading by its own amount.
				int side = Math.abs(random.nextInt() % 4);
				int x = 0, y = 0;
				int absX = FixedMath.toInt(Board.cameraX[Board.currentLevel]);
				int absY = FixedMath.toInt(Board.cameraY[Board.currentLevel]);
				int angle = Math.abs(random.nextInt()) % 180;
				int oOffsetY = 0;
				int packet = 0, subtype = 0;
				int speed;
				int depth = 0;
				switch (type) {
					case 0 :
						oOffsetY = 12;
						packet = 66;
						subtype = 162;
						break;
					case 1 :
						oOffsetY = 20;
						packet = 69;
						subtype = 192;
						depth = Math.abs(random.nextInt() % 5);
						break;
				}// end switch
				switch (side) {
					case 0 :
						y = absY - oOffsetY;
						x = absX + Math.abs(random.nextInt() % 120);
						angle += 90;
						break;
					case 1 :
						y = absY + 168 + oOffsetY;
						x = absX + Math.abs(random.nextInt() % 120);
						angle += 270;
						break;
					case 2 :
						x = absX - 12;
						y = absY + Math.abs(random.nextInt() % 168);
						break;
					case 3 :
						x = absX + 120 + oOffsetY;
						y = absY + Math.abs(random.nextInt() % 168);
						angle += 180;
						break;
				}// end switch
				angle %= 360;
				switch (levelIndex) {
					case 19 :
						speed = FixedMath.fromParts(15, 1);
						break;
					default :
						speed = FixedMath.fromParts(5, 1);
						break;
				}// end switch
				Actor ref = Actor.create((short) packet, x, y, Colors.layers[4], (short) 3, (short) -1);
				ref.setup(0, (short) subtype, (short) angle, (short) speed, (short) depth, (short) 0, (short) 0);
				++sideShotCount;
			}// end if
		} else
			--sideShotCount;
	}// end method spawnSideShot
	/**
	 * Always makes a burst and rolls a drop. Counts 0 and 1 also throw 1 to 3 extra pieces in
	 * random directions.
	 */
	public static final void updateWithDrops(Actor actor, int count) {
		spawnBurst(actor, count);
		if (count == 0 || count == 1) {
			count = Math.abs(random.nextInt()) % 3 + 1;
			for (int i = 0; i < count; ++i) {
				int angle = Math.abs(random.nextInt()) % 360;
				int speed = FixedMath.fromParts(7, 1);
				Actor obj = Actor.create((short) 69, FixedMath.toInt(actor.x), FixedMath.toInt(actor.y), Colors.layers[4], (short) 3, actor.groupId);
				obj.setup(0, (short) 192, (short) angle, (short) speed, (short) (Math.abs(random.nextInt()) % 2 + 3), (short) 1, (short) 0);
			}// end for
		}// end if
		rollDrop(actor.x, actor.y);
	}// end method updateWithDrops
	private static boolean dropTableReady;
	private static int shieldCut, healthCut, conditionCut, countdownCut, repairCut, statusCut, speedUpCut, speedDownCut, toggleCut;
	/**
	 * rollDrop spawns nothing until buildDropTable runs again.
	 */
	public static final void clearDropTable() {
		dropTableReady = false;
	}// end method clearDropTable
	/**
	 * Turns nine weights read from seed into cumulative cut-offs, in the same order as the
	 * if-chain in rollDrop. Weights 100, 50, 0, 30 give cuts 100, 150, 0, 180, so rolls 0-99,
	 * 100-149 and 150-179 pick the first, second and fourth drop. A weight of zero or less gets
	 * cut 0 and can never be rolled. Weights summing past 1000 leave the later drops unreachable.
	 */
	public static final void buildDropTable(int seed) {
		short parameter, authCode;
		parameter = FixedMath.readShort(seed);
		authCode = FixedMath.readShort(seed);
		short extra = FixedMath.readShort(seed);
		short extra2 = FixedMath.readShort(seed);
		short extra3 = FixedMath.readShort(seed);
		short extra4 = FixedMath.readShort(seed);
		short extra5 = FixedMath.readShort(seed);
		short extra6 = FixedMath.readShort(seed);
		short extra7 = FixedMath.readShort(seed);
		int sum = 0;
		dropTableReady = true;
		if (parameter > 0) {
			shieldCut = sum + parameter;
			sum += parameter;
		} else
			shieldCut = 0;
		if (authCode > 0) {
			healthCut = sum + authCode;
			sum += authCode;
		} else
			healthCut = 0;
		if (extra > 0) {
			conditionCut = sum + extra;
			sum += extra;
		} else
			conditionCut = 0;
		if (extra2 > 0) {
			countdownCut = sum + extra2;
			sum += extra2;
		} else
			countdownCut = 0;
		if (extra3 > 0) {
			repairCut = sum + extra3;
			sum += extra3;
		} else
			repairCut = 0;
		if (extra4 > 0) {
			statusCut = sum + extra4;
			sum += extra4;
		} else
			statusCut = 0;
		if (extra5 > 0) {
			speedUpCut = sum + extra5;
			sum += extra5;
		} else
			speedUpCut = 0;
		if (extra6 > 0) {
			speedDownCut = sum + extra6;
			sum += extra6;
		} else
			speedDownCut = 0;
		if (extra7 > 0) {
			toggleCut = sum + extra7;
			sum += extra7;
		} else
			toggleCut = 0;
	}// end method buildDropTable
	/**
	 * Does nothing until buildDropTable has run since the last clearDropTable.
	 */
	public static final void rollDrop(int x, int y) {
		if (!dropTableReady)
			return;
		// Taking abs after the modulo keeps roll in 0..999, even when nextInt returns
		// Integer.MIN_VALUE.
		int roll = Math.abs(random.nextInt() % 1000);
		short type = -1, subtype = 3;
		int depth = 0;
		// Each depth is one of the flags2 bits tested in handlePendingFlags: 8192 is 0x2000, and
		// 8388608 is 0x800000. spawnPickup stores it as a bit index.
		if (roll < shieldCut) {
			type = 107;
			depth = 8192;
		} else if (roll < healthCut) {
			type = 102;
			depth = 2;
		} else if (roll < conditionCut) {
			type = 103;
			depth = 8;
		} else if (roll < countdownCut) {
			type = 104;
			depth = 16;
		} else if (roll < repairCut) {
			type = 105;
			depth = 32;
		} else if (roll < statusCut) {
			type = 106;
			depth = 64;
		} else if (roll < speedUpCut) {
			type = 108;
			depth = 8388608;
		} else if (roll < speedDownCut) {
			type = 109;
			depth = 4194304;
			subtype = 1;
		} else if (roll < toggleCut) {
			type = 110;
			depth = 16777216;
		}// end if
		// A roll at or above the last positive cut spawns nothing.
		if (type != -1)
			spawnPickup(x, y, type, subtype, depth);
	}// end method rollDrop
	public static final void spawnPickup(int x, int y, short type, short subtype, int depth) {
		Actor obj = Actor.create((short) 101, FixedMath.toInt(x), FixedMath.toInt(y), Colors.layers[4], (short) 3, (short) -1);
		// index of the highest set bit of the pickup flag
		short trap = -1;
		// For example, 8192 gives 13 and 16777216 gives 24. A depth of 0 leaves -1.
		while (depth != 0) {
			depth >>= 1;
			++trap;
		}// end while
		obj.setup(0, (short) 206, (short) 1, (short) 0, (short) type, (short) subtype, (short) trap);
	}// end method spawnPickup
}// end class GameLogic
