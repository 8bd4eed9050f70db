import javax.microedition.lcdui.Graphics;

/**
 * The actors. A fixed pool of Actor objects whose index is the actor's id in GameData's draw
 * queue. An actor may carry one behaviour instance of Stage in parts[0]. updateAll runs the
 * behaviours, turns, moves and animates the actors and applies the shot hits; clear drops the
 * actors flagged 0x2. Positions are fixed point world coordinates, headings fixed point degrees
 * (0 up, 90 right) and angle the heading in whole degrees.
 */
public final class Actor {
	/* Pool size; draw ids are bytes */
	private static final int POOL = 127;
	/* A shot hits a body less than 8 pixels away on both axes */
	private static final int HIT_RANGE = 8 << 8;
	/* Health a shot takes; the player's full health is 600 */
	private static final int HIT_DAMAGE = 60;
	private static Actor pool[];
	/* Returned by create when the pool is full; neither updated nor drawn */
	private static Actor spare;
	/* Sprite table entry that holds the actor items, keyed by kind or animation */
	private static short spriteIndex = -1;

	public static boolean targetFound;
	public static Actor foundTarget;

	public short id, kind, groupId;
	public int spawnTick, flags;
	public byte[] parts = new byte[1];
	public int health, hitMode, mode, state, active;
	public int x, y;
	public short angle;
	public int heading, targetHeading, speed, targetSpeed, turnSpeed, accel, baseTurnSpeed, baseSpeed;
	public byte weapon; public int shotSpeed;
	public byte frame; public int animRemaining;
	public int turretAngle, fireCooldown, spinAngle, homeX, homeY, stage, size, targetX, targetY, lerpT, cooldown, waitTimer, delay, holdTicks;

	/* Pool index (-1 for the spare), draw row, shot counter group (3 = none), pickup flags2 bit */
	private byte slot = -1, layer, counter, bonus;
	/* Animation mode (0 = frame set by the behaviour), ticks per frame, tick count */
	private byte animMode, animTicks, animClock;
	/* Category mask from GameLogic.lookupPair, current animation (the sprite item key), behaviour code */
	private short mask, anim, script;
	private boolean live, scripted, killed;

	/* Takes a pool slot and a draw row entry; x and y are pixels, s3 is unused */
	public static Actor create(short kind, int x, int y, byte layer, short s3, short groupId) {
		int i = freeSlot();
		if ((i < 0) || (GameData.drawCounts[layer] == GameData.drawCapacity[layer])) {
			// A full pool or row gives up the oldest effect (category 128) of that row.
			Actor old = null;
			for (int j = 0; j < POOL; j++) {
				Actor a = pool[j];
				if (a.live && (a.layer == layer) && ((a.mask & 128) != 0) && ((old == null) || (a.spawnTick < old.spawnTick))) old = a;
			}
			if (old != null) old.free();
			i = freeSlot();
		}
		Actor a = (i < 0) ? spare : pool[i];
		a.kind = a.anim = kind;
		a.groupId = groupId;
		a.x = GameData.intToFixed(x);
		a.y = GameData.intToFixed(y);
		a.id = -1;
		a.mask = GameLogic.lookupPair(kind);
		a.spawnTick = GameLogic.currentTick;
		a.flags = a.health = a.mode = a.state = a.active = a.heading = a.targetHeading = a.speed = a.targetSpeed = 0;
		a.turnSpeed = a.accel = a.baseTurnSpeed = a.baseSpeed = a.shotSpeed = a.animRemaining = 0;
		a.turretAngle = a.fireCooldown = a.spinAngle = a.homeX = a.homeY = a.stage = a.size = 0;
		a.targetX = a.targetY = a.lerpT = a.cooldown = a.waitTimer = a.delay = a.holdTicks = 0;
		a.hitMode = 6;
		a.angle = 0;
		a.weapon = a.frame = a.animMode = 0;
		a.counter = 3;
		a.script = 0;
		a.scripted = a.killed = false;
		if (i >= 0) {
			a.live = true;
			a.layer = layer;
			GameData.enqueueDraw(layer, (byte) 0, (byte) i);
		}
		return a;
	}

	/* Finds a live actor by id, or null */
	public static Actor find(short id) {
		for (int i = 0; i < POOL; i++) {
			if (pool[i].live && (pool[i].id == id)) return pool[i];
		}
		return null;
	}

	/* Flags every actor of a kind for removal */
	public static void remove(short kind) {
		for (int i = 0; i < POOL; i++) {
			if (pool[i].live && (pool[i].kind == kind)) pool[i].drop();
		}
	}

	/* Runs one frame of every actor, then the shot hits */
	public static void updateAll() {
		for (int i = 0; i < POOL; i++) {
			Actor a = pool[i];
			// Actors flagged 0x2 wait for clear and do nothing more.
			if (!a.live || ((a.flags & 2) != 0)) continue;
			if (a.scripted) Stage.updateStage(a.parts[0], a);
			// A turn speed of 0 leaves the heading alone; an acceleration of 0 takes the target
			// speed at once.
			if (a.turnSpeed != 0) {
				a.heading = GameData.clampStep(a.heading, a.targetHeading, GameData.fixedMul(a.turnSpeed, GameLogic.speedFactor));
				if (a.heading >= GameLogic.fullCircle) a.heading -= GameLogic.fullCircle;
			}
			if (a.accel == 0) a.speed = a.targetSpeed;
			else if (a.speed < a.targetSpeed) {
				a.speed += GameData.fixedMul(a.accel, GameLogic.speedFactor);
				if (a.speed > a.targetSpeed) a.speed = a.targetSpeed;
			} else if (a.speed > a.targetSpeed) {
				a.speed -= GameData.fixedMul(a.accel, GameLogic.speedFactor);
				if (a.speed < a.targetSpeed) a.speed = a.targetSpeed;
			}
			int h = GameData.fixedToInt(a.heading);
			int v = GameData.fixedMul(a.speed, GameLogic.speedFactor);
			a.x += GameData.fixedMul(GameData.sinDeg(h), v);
			a.y -= GameData.fixedMul(GameData.cosDeg(h), v);
			a.angle = (short) h;
			// A finite animation counts its frame periods down to 0; -1 runs forever.
			if ((a.animMode != 0) && (a.animRemaining != 0) && (++a.animClock >= a.animTicks)) {
				a.animClock = 0;
				if (a.animRemaining > 0) a.animRemaining--;
				if (a.animRemaining != 0) a.frame = (byte) ((a.frame + 1) % frames(a.anim));
			}
		}
		// A player-side shot (category 4) hits bodies of category 16 or 32, an enemy shot (64)
		// bodies of category 2, as long as the body's hitMode has bit 4.
		for (int i = 0; i < POOL; i++) {
			Actor s = pool[i];
			if (!s.live || ((s.flags & 2) != 0) || ((s.mask & 68) == 0)) continue;
			int hits = (((s.mask & 4) != 0) ? 48 : 0) | (((s.mask & 64) != 0) ? 2 : 0);
			for (int j = 0; j < POOL; j++) {
				Actor t = pool[j];
				if (!t.live || t.killed || ((t.flags & 2) != 0) || ((t.mask & hits) == 0) || ((t.hitMode & 4) == 0)) continue;
				if ((Math.abs(t.x - s.x) >= HIT_RANGE) || (Math.abs(t.y - s.y) >= HIT_RANGE)) continue;
				s.drop();
				// Only the player's own shots count toward the hit rate (shotsFired counts them).
				if (s.kind == 20) GameLogic.hitShots++;
				t.health -= HIT_DAMAGE;
				if (t.health > 0) break;
				if (t == GameLogic.player) {
					// explodeCar spends a life and turns the hits off (hitMode 0) until the respawn.
					// After the last life updatePlayer turns them on again: a shot on the wreck spends
					// no life more, only the one that empties the hull does.
					if (t.health + HIT_DAMAGE > 0) GameLogic.explodeCar(t);
					break;
				}
				// A behaviour sees the death as health <= 0 on its next step and flags 0x2 itself;
				// 162, 192 and 173 then burst and roll a drop of their own.
				t.killed = true;
				if (!t.scripted) t.flags |= 2;
				GameLogic.onHit(t);
				// A kill by the player's side scores 100, shown as the floating value (burst 1).
				if ((s.mask & 4) != 0) {
					GameLogic.score += 100;
					GameLogic.burstValue1 = 100;
					GameLogic.burstX1 = t.x;
					GameLogic.burstY1 = t.y;
					GameLogic.burstStartTick1 = GameLogic.currentTick;
				}
				if ((t.script != 162) && (t.script != 192) && (t.script != 173)) {
					GameLogic.spawnBurst(t, 2);
					GameLogic.rollDrop(t.x, t.y);
				}
				break;
			}
		}
		// The player collects what it touches (category 256) while its hitMode has bit 2.
		Actor p = GameLogic.player;
		if ((p == null) || !p.live || ((p.hitMode & 2) == 0)) return;
		for (int i = 0; i < POOL; i++) {
			Actor c = pool[i];
			if (!c.live || ((c.flags & 0x42) != 0) || ((c.mask & 256) == 0)) continue;
			if ((Math.abs(c.x - p.x) >= 2 * HIT_RANGE) || (Math.abs(c.y - p.y) >= 2 * HIT_RANGE)) continue;
			if (c.script == 206) {
				// A pickup sets its flags2 bit, and its behaviour (variable 0 cleared) flies it to
				// the HUD corner in screen space.
				GameLogic.flags2 |= 1 << c.bonus;
				Stage.setVar(c.parts[0], 0, (short) 0);
				c.x -= GameLogic.originX;
				c.y -= GameLogic.originY;
				c.flags |= 0x40;
			} else c.flags |= 2;
		}
	}

	/* Removes the actors flagged 0x2 */
	public static void clear() {
		for (int i = 0; i < POOL; i++) {
			if (pool[i].live && ((pool[i].flags & 2) != 0)) pool[i].free();
		}
	}

	/**
	 * Returns the whole-degree bearing of the nearest actor of a category in mask, within range
	 * pixels and fov degrees either side of self.angle, or self.angle when there is none.
	 */
	public static int scanForTarget(Actor self, int range, int fov, int mask) {
		int best = range * range + 1;
		int bearing = self.angle;
		targetFound = false;
		foundTarget = null;
		for (int i = 0; i < POOL; i++) {
			Actor a = pool[i];
			if (!a.live || (a == self) || ((a.flags & 2) != 0) || ((a.mask & mask) == 0)) continue;
			int dx = a.x - self.x, dy = a.y - self.y;
			int d = GameData.fixedToInt(dx) * GameData.fixedToInt(dx) + GameData.fixedToInt(dy) * GameData.fixedToInt(dy);
			if (d >= best) continue;
			int b = GameData.atan2Deg(dx, dy);
			int off = Math.abs(b - self.angle) % 360;
			if (off > 180) off = 360 - off;
			if (off > fov) continue;
			best = d;
			bearing = b;
			foundTarget = a;
			targetFound = true;
		}
		return bearing;
	}

	/* Allocates the pool once at start-up */
	public static void createPool() {
		pool = new Actor[POOL];
		for (int i = 0; i < POOL; i++) {
			pool[i] = new Actor();
			pool[i].slot = (byte) i;
		}
		spare = new Actor();
	}

	/* Empties the pool for a new level */
	public static void initPool() {
		clearPool();
	}

	/* Finds the sprite table entry of the actors (entry 1) */
	public static void loadSpriteEntry() {
		spriteIndex = GameData.findSpriteIndex((short) 1);
	}

	/* Empties the pool; the draw queue is already gone */
	public static void clearPool() {
		for (int i = 0; i < POOL; i++) {
			pool[i].live = false;
		}
	}

	/* Forgets the level's sprite entry and scan result */
	public static void resetSpriteEntry() {
		spriteIndex = -1;
		targetFound = false;
		foundTarget = null;
	}

	/* Draws actor id at world minus view origin (screen space with flag 0x40) */
	public static void drawActor(Graphics g, byte id) {
		Actor a = pool[id];
		if ((a.flags & 0x20) != 0) return;
		int sx = a.x, sy = a.y;
		if ((a.flags & 0x40) == 0) {
			sx -= GameLogic.originX;
			sy -= GameLogic.originY;
		}
		sx = GameData.fixedToInt(sx);
		sy = GameData.fixedToInt(sy);
		// The item of the current animation, else the item of the kind; none draws nothing.
		short key = a.anim;
		int n = frames(key);
		if (n == 0) n = frames(key = a.kind);
		if (n > 0) {
			GameData.selectFrame(spriteIndex, key, (byte) (a.frame % n));
			if (GameData.activeSlot != -1) {
				GameData.drawImageRegion(g, sx, sy, GameData.activeSlot, GameData.frameX, GameData.frameY, GameData.frameWidth,
						GameData.frameHeight, GameData.frameOffsetX, GameData.frameOffsetY, (a.flags & 0x80) != 0);
			}
		}
		if ((a.flags & 0x200) != 0) GameLogic.paintFlash(g, a, sx, sy);
		// The enemy that runEnemyStage sends to attack gets the growing marker; -1 is none sent.
		if ((a.id != -1) && (a.id == GameLogic.currentEnemyId)) GameLogic.paintMarker(g, a, sx, sy);
		// The boost ring (flags2 bit 4) around the player; anim is the 16-sector direction.
		if ((a == GameLogic.player) && ((GameLogic.flags2 & 4) != 0)) GameLogic.paintPulseRing(g, sx, sy, (byte) (a.angle * 16 / 360));
	}

	/* Number of frames of a sprite item, 0 when the item or the entry is missing */
	private static int frames(short key) {
		return (spriteIndex < 0) ? 0 : GameData.countFrames(spriteIndex, key);
	}

	/* First free pool slot, or -1 */
	private static int freeSlot() {
		for (int i = 0; i < POOL; i++) {
			if (!pool[i].live) return i;
		}
		return -1;
	}

	/**
	 * Starts animation anim (a sprite item key): every ticks frames the frame advances, loops
	 * times through the item (-1 forever); mode 0 leaves the frame to the behaviour. A finished
	 * play has animRemaining 0.
	 */
	public void play(short anim, byte ticks, byte mode, short loops, boolean c) {
		int n = frames(anim);
		this.anim = anim;
		animTicks = ticks;
		animMode = mode;
		animClock = 0;
		frame = 0;
		animRemaining = ((mode == 0) || (n == 0)) ? 0 : ((loops < 0) ? -1 : loops * n);
	}

	/* Gives the actor behaviour script with its variables 0..4 set to p0..p4 */
	public void setup(int part, short script, short p0, short p1, short p2, short p3, short p4) {
		this.script = script;
		switch (script) {
			// Shots carry the counter group that spawnAtAngle or spawnMarker raised.
			case 124:
			case 127:
			case 160:
			case 188:
			case 197:
			case 209:
				counter = (byte) p2;
				break;
			case 206:
				bonus = (byte) p4;
				break;
		}
		// The spare (a full pool) is neither updated nor drawn: it takes none of Stage's behaviour
		// slots, which the pool and the level fill, and a shot gives back its count at once.
		if (this.slot < 0) {
			drop();
			return;
		}
		parts[part] = Stage.createStage(script, this);
		Stage.setVar(parts[part], 0, p0);
		Stage.setVar(parts[part], 1, p1);
		Stage.setVar(parts[part], 2, p2);
		Stage.setVar(parts[part], 3, p3);
		Stage.setVar(parts[part], 4, p4);
		scripted = true;
	}

	/* Puts the behaviour back to its first state */
	public void reset() {
		mode = 0;
	}

	/* Flags the actor for removal and gives back its shot count */
	private void drop() {
		flags |= 2;
		GameLogic.decrementCounter(counter);
		counter = 3;
	}

	/* Leaves the pool and the draw queue; counts the enemy, and the kill if a shot made it */
	private void free() {
		live = false;
		GameData.removeDraw(layer, (byte) 0, slot);
		short count = GameLogic.enemyTotal;
		GameLogic.recordKill(kind);
		if (killed && (count != GameLogic.enemyTotal)) GameLogic.defeatedEnemies++;
	}
}
