import java.util.Random;

public final class GameLogic
{
	
	public static int itemIndex;
	public static int currentHealth;
	public static int countdown;
	public static int beamCount;
	public static int hitTotal;
	public static int specialCharge;
	public static int difficulty;
	public static final int fadeInFrames;
	public static final int blinkFrames;
	public static int flags2;
	public static Random random;
	public static int currentTick;
	public static Actor player;
	public static int lastV;
	public static int lastX;
	public static int lastY;
	public static int lastZ;
	public static final int cooldownBase;
	public static int originY;
	public static boolean flashFull;
	private static int targetX2;
	private static int startX;
	private static int targetAngle;
	private static int startAngle;
	private static int progress;
	private static short targetId;
	private static int rangeX;
	private static int rangeY;
	private static byte dataBytes;
	public static final int defaultO;
	public static final int defaultP;
	public static final int defaultM;
	
	static
	{
		// difficulty is a multiplier for speeds and a divisor for waits; one means the base rate.
		difficulty = MathHelper.fromDecimal(1, 0);
		fadeInFrames = MathHelper.toFixed(6);
		blinkFrames = MathHelper.toFixed(4);
		cooldownBase = MathHelper.toFixed(14);
		flashFull = false;
		defaultO = MathHelper.toFixed(2);
		defaultP = MathHelper.fromDecimal(5, 2);
		defaultM = MathHelper.toFixed(2);
	}
	
	public static final void updateHunter(final Actor actor, final int phase, final int linkedId) {
		if (phase == 0) {
			// Picks a point at least 50 from each edge. Width times cellSize must exceed 100, and
			// at exactly 100 the modulo by zero throws. The same applies to the height.
			actor.targetX = MathHelper.toFixed(Math.abs(GameLogic.random.nextInt() % (Board.widths[Board.levelIndex] * Board.cellSize - 100)) + 50);
			actor.targetY = MathHelper.toFixed(Math.abs(GameLogic.random.nextInt() % (Board.heights[Board.levelIndex] * Board.scale - 100)) + 50);
			actor.mode = 0;
		}
		if (phase == 1) {
			updateSpawn(actor.spawnType, 0, actor.posX, actor.posY);
			switch (actor.mode) {
				case 0: {
					final int deltaX = actor.targetX - actor.posX;
					final int deltaY = actor.targetY - actor.posY;
					int angle;
					int turn;
					// Gives the angle gap folded into 0..180; heading is only replaced when it is
					// off by 25 degrees or more.
					if ((turn = (angle = MathHelper.angleOf(deltaX, deltaY)) - MathHelper.fromFixed(actor.angle)) < 0) {
						turn = -turn;
					}
					if (turn > 180) {
						turn = 360 - turn;
					}
					if (turn >= 25) {
						actor.heading = MathHelper.toFixed(angle);
					}
					final int dx;
					final int squareX = (dx = MathHelper.fromFixed(deltaX)) * dx;
					final int dy;
					// a new random destination once the current one is close
					if ((squareX + (dy = MathHelper.fromFixed(deltaY)) * dy) < 10000) {
						actor.targetX = MathHelper.toFixed(Math.abs(GameLogic.random.nextInt() % (Board.widths[Board.levelIndex] * Board.cellSize - 100)) + 50);
						actor.targetY = MathHelper.toFixed(Math.abs(GameLogic.random.nextInt() % (Board.heights[Board.levelIndex] * Board.scale - 100)) + 50);
					}
					final int playerDX = GameLogic.player.posX - actor.posX;
					final int playerDY = GameLogic.player.posY - actor.posY;
					// Within 60 units of the player, the hunter is caught: mode 1, flag 0x800 set,
					// flag 0x8 cleared, turning stopped.
					if ((MathHelper.fromFixed(playerDX) * MathHelper.fromFixed(playerDX) + MathHelper.fromFixed(playerDY) * MathHelper.fromFixed(playerDY)) < 3600) {
						markSpawnKilled(actor, actor.spawnType);
						startFlash(actor);
						MathHelper.signal(1);
						showMessage(115, 1);
						final Actor linked;
						if ((linked = Actor.findById((short)linkedId)) != null) {
							linked.reset();
						}
						actor.mode = 1;
						final Actor actor2 = actor;
						actor2.flags |= 0x800;
						actor.delay = 0;
						final Actor actor3 = actor;
						actor3.flags &= 0xFFFFFFF7;
						actor.turnRate = 0;
						actor.holdTicks = 0;
						break;
					}
					break;
				}
				// Waits in mode 1 until the flash has reached full, then reconfigures and moves to
				// mode 2.
				case 1: {
					if (GameLogic.flashFull) {
						actor.configure((short)77, (byte)1, (byte)1, (short)(-1), false);
						actor.mode = 2;
						break;
					}
					break;
				}
				case 2: {
					if ((actor.flags & 0x200) == 0x0) {
						final Actor actor4 = actor;
						actor4.flags |= 0x2;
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
		// The step grows with difficulty; a step of 4 takes 250 ticks to go from 0 to 1000.
		final int step = MathHelper.fromFixed(MathHelper.mul(MathHelper.toFixed(baseStep), GameLogic.difficulty));
		int targetX = actor.targetX;
		int targetY = actor.targetY;
		// In these movers targetX/targetY hold the start and end x of a move, and homeX/homeY the
		// start and end height.
		int homeX = actor.homeX;
		int homeY = actor.homeY;
		int lerpT = actor.lerpT;
		// On the first tick after spawning, lerpT is forced to 1000 so the block below starts a
		// fresh move from the chosen position straight away.
		if (GameLogic.currentTick == actor.spawnTick + 1) {
			// lerpT runs from 0 to 1000 across one move: posX = targetX + (targetY - targetX) *
			// lerpT / 1000, so 250 puts the actor a quarter of the way along.
			lerpT = 1000;
			homeY = MathHelper.toFixed(30);
			final int halfWidth = MathHelper.toFixed(Board.widths[Board.levelIndex] * Board.cellSize) >> 1;
			if (side == 0) {
				targetY = halfWidth >> 1;
			}
			else {
				targetY = halfWidth + (halfWidth >> 1);
			}
			GameLogic.lastV = hudValue;
			GameLogic.lastY = hudValue;
			GameLogic.lastX = hudValue;
			GameLogic.lastZ = hudValue;
		}
		// lastX only ever falls here, following the lowest health seen.
		if (GameLogic.lastX > actor.health) {
			GameLogic.lastX = actor.health;
		}
		// the last move is finished: start a new one from where it ended
		if (lerpT == 1000) {
			// The new move begins exactly where the last one ended, so the path has no jump.
			targetX = targetY;
			homeX = homeY;
			// For any other itemIndex the end x equals the start x, so only the height changes.
			switch (GameLogic.itemIndex) {
				case 12: {
					final int halfWidth = MathHelper.toFixed(Board.widths[Board.levelIndex] * Board.cellSize) >> 1;
					final int offset = Math.abs(GameLogic.random.nextInt() % MathHelper.toFixed(60));
					if (side == 0) {
						// Side 0 stays 10 to about 70 units left of the centre, side 1 the same
						// distance right of it.
						targetY = halfWidth - MathHelper.toFixed(10) - offset;
						break;
					}
					targetY = halfWidth + MathHelper.toFixed(10) + offset;
					break;
				}
				case 20: {
					targetY = MathHelper.toFixed(Math.abs(GameLogic.random.nextInt() % 120) + (Board.widths[Board.levelIndex] * Board.cellSize - 120 >> 1));
					break;
				}
			}
			// The height is a random value below 60 units. Negating the remainder cannot overflow,
			// because its magnitude is always below the divisor.
			if ((homeY = GameLogic.random.nextInt() % MathHelper.toFixed(60)) < 0) {
				homeY = -homeY;
			}
			lerpT = 0;
		}
		actor.posX = (targetY - targetX) * lerpT / 1000 + targetX;
		final int height = (homeY - homeX) * lerpT / 1000 + homeX;
		final int margin = MathHelper.toFixed(10);
		actor.posY = GameLogic.originY + MathHelper.toFixed(168) - height - margin;
		int nextT;
		// Clamping at exactly 1000 is what lets the next call detect that the move has ended.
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
			Actor.animate(actor, 300, 15, 8);
			if (Actor.drawEnabled) {
				spawnEffect(20, 124, actor.posX, actor.posY, 0, actor.facing, MathHelper.toFixed(7), 2, 3);
			}
			// Waits twice cooldownBase at difficulty one; a higher difficulty shortens the wait.
			actor.cooldown = MathHelper.fromFixed(MathHelper.div(GameLogic.cooldownBase << 1, GameLogic.difficulty));
		}
		else {
			actor.cooldown--;
		}
		final int step = MathHelper.fromFixed(MathHelper.mul(MathHelper.toFixed(6), GameLogic.difficulty));
		int targetX = actor.targetX;
		int targetY = actor.targetY;
		int homeX = actor.homeX;
		int homeY = actor.homeY;
		int lerpT = actor.lerpT;
		// The cooldown check above ran before this reset, so the first burst fires on the
		// following tick.
		if (GameLogic.currentTick == actor.spawnTick + 1) {
			lerpT = 1000;
			homeY = MathHelper.toFixed(30);
			final int halfWidth = MathHelper.toFixed(Board.widths[Board.levelIndex] * Board.cellSize) >> 1;
			targetY = halfWidth >> 1;
			GameLogic.lastV = hudValue;
			GameLogic.lastY = hudValue;
			GameLogic.lastX = hudValue;
			GameLogic.lastZ = hudValue;
			actor.cooldown = 0;
		}
		if (lerpT == 1000) {
			final int width = Board.widths[Board.levelIndex] * Board.cellSize;
			targetX = targetY;
			homeX = homeY;
			targetY = MathHelper.toFixed(Math.abs(GameLogic.random.nextInt() % 120) + (width - 120 >> 1));
			homeY = (GameLogic.random.nextInt() % MathHelper.toFixed(60));
			if (homeY < 0) {
				homeY = -homeY;
			}
			lerpT = 0;
		}
		GameLogic.lastX = actor.health;
		actor.posX = (targetY - targetX) * lerpT / 1000 + targetX;
		final int height = (homeY - homeX) * lerpT / 1000 + homeX;
		actor.posY = GameLogic.originY + MathHelper.toFixed(168) - height;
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
		final int step = MathHelper.fromFixed(MathHelper.mul(MathHelper.toFixed(4), GameLogic.difficulty));
		if (GameLogic.currentTick == actor.spawnTick + 1) {
			// Path state is static, so every actor driven by this method shares one path; a second
			// such actor would move along the same line.
			GameLogic.progress = 1000;
			GameLogic.targetAngle = 0;
			GameLogic.targetX2 = MathHelper.toFixed(Board.widths[Board.levelIndex] * Board.cellSize) >> 1;
			GameLogic.lastV = hudValue;
			GameLogic.lastY = hudValue;
			GameLogic.lastX = hudValue;
			GameLogic.lastZ = hudValue;
		}
		if (GameLogic.progress == 1000) {
			final int width = Board.widths[Board.levelIndex] * Board.cellSize;
			GameLogic.startX = GameLogic.targetX2;
			GameLogic.startAngle = GameLogic.targetAngle;
			GameLogic.targetX2 = Math.abs(GameLogic.random.nextInt() % 140);
			GameLogic.targetX2 += width - 140 >> 1;
			GameLogic.targetX2 = MathHelper.toFixed(GameLogic.targetX2);
			// The range is -2047 to 2047, and the value is added to posY without conversion.
			GameLogic.targetAngle = GameLogic.random.nextInt() % 2048;
			GameLogic.progress = 0;
		}
		actor.posX = (GameLogic.targetX2 - GameLogic.startX) * GameLogic.progress / 1000 + GameLogic.startX;
		final int offsetY = (GameLogic.targetAngle - GameLogic.startAngle) * GameLogic.progress / 1000 + GameLogic.startAngle;
		actor.posY = GameLogic.originY + MathHelper.toFixed(168) + offsetY;
		GameLogic.progress += step;
		if (GameLogic.progress > 1000) {
			GameLogic.progress = 1000;
		}
		GameLogic.lastX = actor.health;
		// No debris while health is above 500. From 401 to 500 it comes every 30 ticks, and below
		// 201 every 9.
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
			// Debris lands 20 left to 19 right and 30 above to 9 below the actor.
			Actor.create((short)42, MathHelper.fromFixed(actor.posX) + (Math.abs(GameLogic.random.nextInt() % 40) - 20), MathHelper.fromFixed(actor.posY) + (Math.abs(GameLogic.random.nextInt() % 40) - 30), Colors.palette[5], (short)3, actor.owner).setParams(0, (short)136, (short)0, (short)0, (short)0, (short)0, (short)0);
		}
	}
	
	public static final void emitBurst(final Actor actor, final int maxHealth, final int spreadX, final int spreadY) {
		// At full health no debris is thrown and the timer restarts at zero.
		if (actor.health == maxHealth) {
			actor.waitTimer = 0;
			return;
		}
		if (actor.waitTimer == 0) {
			int colorIndex;
			if (actor.typeId == 79) {
				colorIndex = 3;
			}
			else {
				colorIndex = 5;
			}
			Actor.create((short)42, MathHelper.fromFixed(actor.posX) + (Math.abs(GameLogic.random.nextInt() % spreadX) - (spreadX >> 1)), MathHelper.fromFixed(actor.posY) + (Math.abs(GameLogic.random.nextInt() % spreadY) - (spreadY >> 1)), Colors.palette[colorIndex], (short)3, actor.owner).setParams(0, (short)136, (short)0, (short)0, (short)0, (short)0, (short)0);
			// Lower health means a shorter wait. For example, 40 of 100 gives 20 ticks plus 0 to
			// 4. spreadX and spreadY must not be zero, or the modulo throws.
			actor.waitTimer = actor.health * 50 / maxHealth;
			final Actor actor2 = actor;
			actor2.waitTimer += Math.abs(GameLogic.random.nextInt() % 5);
		}
		else {
			final Actor actor3 = actor;
			--actor3.waitTimer;
		}
	}
	
	/**
	 * dataBytes picks the target: 0 none, 1 the actor with targetId, 2 the point (rangeX, rangeY).
	 * Any other value aims at (0, 0).
	 */
	public static final void setTarget(final byte dataBytes, final short targetId, final int rangeX, final int rangeY) {
		GameLogic.dataBytes = dataBytes;
		GameLogic.targetId = targetId;
		GameLogic.rangeX = rangeX;
		GameLogic.rangeY = rangeY;
	}
	
	public static final void aimAtTarget(final Actor actor, final int behavior) {
		int targetX = 0;
		int targetY = 0;
		short targetType = 0;
		switch (GameLogic.dataBytes) {
			case 0: {
				return;
			}
			case 1: {
				final Actor target;
				if ((target = Actor.findById(GameLogic.targetId)) == null) {
					return;
				}
				targetX = target.posX;
				targetY = target.posY;
				targetType = target.typeId;
				break;
			}
			case 2: {
				targetX = MathHelper.toFixed(GameLogic.rangeX);
				targetY = MathHelper.toFixed(GameLogic.rangeY);
				break;
			}
			default: {
				break;
			}
		}
		// Only behavior 0 does anything.
		switch (behavior) {
			case 0: {
				steerToward(actor, targetX, targetY, targetType);
				break;
			}
		}
	}
	
	public static final void steerToward(final Actor actor, final int x, final int y, final short targetType) {
		int turn;
		if ((turn = Math.abs((short)MathHelper.angleOf(x - actor.posX, y - actor.posY) - actor.facing)) > 180) {
			turn -= 180;
		}
		int maxTurn;
		// aiState 0 to 2 fires only when roughly facing the target, within 40 degrees; any other
		// value fires in any direction.
		if (actor.aiState != 0 && actor.aiState != 1 && actor.aiState != 2) {
			maxTurn = 180;
		}
		else {
			maxTurn = 40;
		}
		if (GameLogic.currentTick >= actor.cooldown && turn < maxTurn) {
			fireWeapon(actor, x, y, actor.aiState, actor.param);
			// Here cooldown holds an absolute tick, and waitTimer is the interval, divided by
			// difficulty.
			actor.cooldown = GameLogic.currentTick + MathHelper.fromFixed(MathHelper.div(actor.waitTimer, GameLogic.difficulty));
		}
		switch (actor.mode) {
			case 0: {
				evadeFrom(actor, x, y, targetType);
				return;
			}
			case 1: {
				chaseTarget(actor, x, y);
				break;
			}
		}
	}
	
	public static final void chaseTarget(final Actor actor, final int x, final int y) {
		final int deltaX = actor.homeX - actor.posX;
		final int deltaY = actor.homeY - actor.posY;
		actor.heading = MathHelper.toFixed((short)MathHelper.angleOf(deltaX, deltaY));
		actor.turnLimit = GameLogic.defaultM;
		actor.turnRate = GameLogic.defaultO;
		actor.speedLimit = GameLogic.defaultP;
		final int margin;
		// lerpT acts as a leash size: chasing ends once the target is back within 4/5 of it around
		// home. This is tighter than the full lerpT used to start chasing, so modes don't flip
		// back and forth.
		if (x > actor.homeX - (margin = actor.lerpT * 4 / 5) && x < actor.homeX + margin && y > actor.homeY - margin && y < actor.homeY + margin) {
			actor.mode = 0;
		}
		final int distanceSq = MathHelper.fromFixed(deltaX) * MathHelper.fromFixed(deltaX) + MathHelper.fromFixed(deltaY) * MathHelper.fromFixed(deltaY);
		final int radius = MathHelper.fromFixed(actor.lerpT) * 2 / 5;
		// This check runs after the one above, so mode 2 wins when the actor is within 2/5 of
		// lerpT of home and flag 0x4 is clear.
		if (distanceSq < radius * radius && (actor.flags & 0x4) == 0x0) {
			actor.mode = 2;
		}
	}
	
	public static final void evadeFrom(final Actor actor, final int x, final int y, final short targetType) {
		final int deltaX = x - actor.posX;
		final int deltaY = y - actor.posY;
		final short angle = (short)MathHelper.angleOf(deltaX, deltaY);
		actor.heading = MathHelper.toFixed(angle);
		int turn;
		if ((turn = angle - MathHelper.fromFixed(actor.angle)) < 0) {
			turn = -turn;
		}
		if (turn > 180) {
			turn = 360 - turn;
		}
		// Small gaps keep the current angle, so the actor doesn't jitter around the target line.
		if (turn < 25) {
			actor.heading = actor.angle;
		}
		actor.turnLimit = actor.steerLimit;
		actor.turnRate = actor.steerScale;
		actor.speedLimit = MathHelper.toFixed(1);
		int distanceSq;
		// turnRate is scaled by distance squared up to a cap of 5000. For example, 2500 halves
		// steerScale, and anything under the dead zone gives zero.
		if ((distanceSq = MathHelper.fromFixed(deltaX) * MathHelper.fromFixed(deltaX) + MathHelper.fromFixed(deltaY) * MathHelper.fromFixed(deltaY)) > 5000) {
			distanceSq = 5000;
		}
		// The dead zone is wider when tracking an actor of type 53.
		if (distanceSq < ((GameLogic.dataBytes == 1 && targetType == 53) ? 3500 : 500)) {
			distanceSq = 0;
		}
		actor.turnRate = actor.turnRate * distanceSq / 5000;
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
				angle = actor.facing;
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
				angle = (short)MathHelper.angleOf(x - actor.posX, y - actor.posY);
				group = 0;
				break;
			}
			case 10: {
				// Weapon 10 reuses targetX as a rotating angle, 40 degrees further on each shot
				// and kept within 0..359.
				actor.targetX += 40;
				actor.targetX %= 360;
				angle = actor.targetX;
				group = 1;
				break;
			}
			// Group stays -1, so this weapon has no shot limit.
			case 11: {
				angle = actor.facing;
				break;
			}
		}
		// each group has its own limit of live shots
		switch (group) {
			case 0: {
				// Group 0 stops at 8 live shots (hitTotal); group 1 stops at 9 (beamCount).
				if (GameLogic.hitTotal >= 8) {
					return;
				}
				break;
			}
			case 1: {
				if (GameLogic.beamCount >= 9) {
					return;
				}
				break;
			}
		}
		short facing;
		int offset;
		// With flag 0x200000 set, shots carry the shooter's facing and an offset of 24.
		if ((GameLogic.flags2 & 0x200000) != 0x0) {
			facing = actor.facing;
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
				speed = MathHelper.toFixed(3);
				group = 0;
				break;
			}
			case 3: {
				group = 1;
				speed = MathHelper.toFixed(2);
				break;
			}
			case 4:
			case 5:
			case 6: {
				angle = 180;
				speed = MathHelper.toFixed(2);
				group = 0;
				break;
			}
			case 7:
			case 8:
			case 9: {
				angle = (short)MathHelper.angleOf(GameLogic.player.posX - actor.posX, GameLogic.player.posY - actor.posY);
				// Weapon 10 gets no speed here; spawnByType uses a fixed speed for it.
				speed = MathHelper.fromDecimal(25, 1);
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
				speed = MathHelper.toFixed(3);
				break;
			}
			default: {
				break;
			}
		}
		switch (group) {
			case 0: {
				if (GameLogic.hitTotal >= 8) {
					return;
				}
				break;
			}
			case 1: {
				if (GameLogic.beamCount >= 9) {
					return;
				}
				break;
			}
		}
		short facing;
		int offset;
		if ((GameLogic.flags2 & 0x200000) != 0x0) {
			facing = actor.facing;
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
				spawnEffect(27, 127, actor.posX, actor.posY, angle, facing, speed, offset, group);
				return;
			}
			case 1:
			case 5:
			case 8: {
				fireSpreadPair(angle, actor.posX, actor.posY, facing, speed, offset, group);
				return;
			}
			case 2:
			case 6:
			case 9: {
				fireSpreadWide(angle, actor.posX, actor.posY, facing, speed, offset, group);
				return;
			}
			case 3: {
				fireRing(actor.posX, actor.posY, speed, group);
				return;
			}
			case 10: {
				spawnEffect(27, 127, actor.posX, actor.posY, angle, 0, MathHelper.toFixed(2), 0, group);
				return;
			}
			case 11: {
				// Weapon 11 only spawns while flag 0x4 is set.
				if ((actor.flags & 0x4) != 0x0) {
					spawnEffect(87, 188, actor.posX, actor.posY, angle, angle, MathHelper.toFixed(3), 0, group);
				}
				break;
			}
		}
	}
	
	public static final void fireRing(final int x, final int y, final int speed, final int group) {
		int angle = Math.abs(GameLogic.random.nextInt() % 360);
		// Nine shots 40 degrees apart cover the full circle from a random start.
		for (int i = 0; i < 9; ++i) {
			spawnEffect(27, 127, x, y, angle, 0, speed, 0, group);
			if ((angle += 40) >= 360) {
				angle -= 360;
			}
		}
	}
	
	public static final void fireSpreadPair(final int angle, final int x, final int y, final int facing, final int speed, final int offset, final int group) {
		int left;
		// The spread angles are wrapped back into 0..359; the input angle is expected to already
		// be in that range.
		if ((left = angle - 7) < 0) {
			left += 360;
		}
		spawnEffect(27, 127, x, y, left, facing, speed, offset, group);
		int right;
		if ((right = angle + 7) >= 360) {
			right -= 360;
		}
		spawnEffect(27, 127, x, y, right, facing, speed, offset, group);
	}
	
	public static final void fireSpreadWide(final int angle, final int x, final int y, final int facing, final int speed, final int offset, final int group) {
		spawnEffect(27, 127, x, y, angle, facing, speed, offset, group);
		int left;
		if ((left = angle - 10) < 0) {
			left += 360;
		}
		spawnEffect(27, 127, x, y, left, facing, speed, offset, group);
		int right;
		if ((right = angle + 10) >= 360) {
			right -= 360;
		}
		spawnEffect(27, 127, x, y, right, facing, speed, offset, group);
	}
}
