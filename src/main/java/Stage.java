/**
 * The running level and the behaviours of the actors. An instance
 * is a code, an owner (null for the level) and eight short variables; setup params p0..p4 are
 * variables 0..4. createStage(startEntry, null) makes the level instance, which GameLogic steps
 * each playing frame; Actor.setup makes one per actor, stepped by Actor.updateAll.
 *
 * Code -> GameLogic method (vars v0..v4; data[1..3] = v2..v4 for the (actor, int[] data) ones):
 *   owner null  level course (below)
 *   1    player craft (kind 0, id 1)         updatePlayer
 *   2    wave enemy, scrolling levels         fireByType(v0) every v2 ticks, moves down at v1
 *   3    wave enemy, free-roam levels         aimAtTarget(0) -> steerToward/approachTarget/returnHome
 *   4    list target (kinds 51, 53, 64)        emitBurst(v0, 9, 9) while damaged
 *   5    hunted target (level 13, kind 75)     updateHunter(phase, v0)
 *   6    level 7 enemy (ids 4..8)              moveSprite while idle; v0 == 10 (runEnemyStage's
 *                                             trigger): steer at the player for v1 px, then
 *                                             steerTowardTarget(data, 1, false) turret fire
 *   7    escort at the view bottom             v0: 0/1 placeWave(side v0), 2 updateDrifter,
 *        (levels 5, 12, 14b, 20)               3 updateSineMover, hudValue v1; destroyed: spawnRing
 *   8    turret (level 6 list 1)               spinSprite(data)
 *   9    part of actor v0 (the player)         followEntity(v0), updateVisibility(1): hidden where
 *                                             the mask reads 0
 *   124, 127, 160, 188, 197 shots              heading v0, speed v1; out of view: decrementCounter(v2)
 *   209  homing shot                           as 124, turning toward the player
 *   136  particle, 142 ring part, 207 trail    live 12 + v0 ticks
 *   162, 192 side movers (kinds 66, 69)        heading v0, speed v1; destroyed: updateWithDrops(v2);
 *                                             gone: spawnAtViewEdge(false) unless v3 (a fragment)
 *   173  falling object (level 11)             handleEntity(0, v0) at the bottom, (1, v0) destroyed
 *   206  pickup                                easeTowardCorner once v0 is cleared
 * A behaviour sees its owner's death as health <= 0 on its next step and sets flag 0x2 itself.
 *
 * Level course per currentLevel: the player at marker 1 (on a level with a mask, with its part above
 * the bridge), then
 *   2, 4, 6, 19   targets at the markers of configureLevel's lists, goal/time-up from checkTimers;
 *                 19 also side movers (spawnAtViewEdge)
 *   13            hunted targets (updateHunter), goal/fail from checkTimers
 *   7             enemies at markers 4..8 driven by runEnemyStage; goal when all are down
 *   8             three rounds of updatePhase (its own ends: debrief or retry); waves of kind 9
 *   11            updateSpawner and its falling objects (handleEntity); goal/fail bits from them
 *   9, 15, 16, 22 endless waves of kind 9 until checkTimers sees countdown 0; 1, 17, 20 (kinds 24/33)
 *                 the same, goal at countdown 0
 *   others        a fixed number of waves; goal when all are gone;
 *                 3, 5, 10 time-up bit 0x200 when the 'V' limit runs out; 5, 12, 14b, 20 escort
 * Ends: goal bit 0x100 -> debrief (state 9), level 14 part 1 -> next part (state 15);
 * failed bit 0x8000 -> retry (state 12), as updatePhase's time-out does.
 */
public final class Stage {
	/* Logical layer -> draw row; 'S' records "0".."7" may change an entry */
	public static byte[] layers;
	private static final int MAX = 128;
	private static short[] codes = new short[MAX];
	private static Actor[] owners = new Actor[MAX];
	private static short[][] vars = new short[MAX][8];
	private static boolean[] used = new boolean[MAX];
	private static boolean[] started = new boolean[MAX];
	private static int[] data = new int[4];
	/* Level course state */
	private static int ticks;
	private static int wavesLeft;
	private static int nextId;
	private static int endTicks;
	/* Ids of the level's objects: 0..23 list targets (with their list), 24..47 wave enemies */
	private static short[] tracked;
	private static byte[] lists;
	private static boolean[] reported;
	private static Actor scratch;

	public static void resetStage() {
		for (int i = 0; i < MAX; i++) {
			used[i] = false;
			owners[i] = null;
		}
		layers = new byte[] { 1, 1, 2, 3, 4, 5, 3, 2 };
	}

	public static void setLayerRow(String name, short value) {
		layers[name.charAt(0) - '0'] = (byte) value;
	}

	public static byte createStage(short entry, Actor owner) {
		int h = 0;
		for (int i = 0; i < MAX; i++) {
			// an actor taken again from the pool drops its old behaviour
			if (used[i] && owner != null && owners[i] == owner) used[i] = false;
		}
		while (used[h]) h++;
		used[h] = true;
		started[h] = false;
		codes[h] = entry;
		owners[h] = owner;
		for (int i = 0; i < 8; i++) vars[h][i] = 0;
		if (owner == null) {
			ticks = 0;
			endTicks = 0;
			tracked = null;
		}
		return (byte) h;
	}

	public static void updateStage(byte id, Actor owner) {
		// an actor without a behaviour of its own does nothing here
		if (id < 0 || !used[id] || owners[id] != owner) return;
		boolean first = !started[id];
		started[id] = true;
		if (owner == null) runLevel();
		else runActor(owner, codes[id], vars[id], first);
	}

	public static void setVar(byte id, int index, short value) {
		vars[id][index] = value;
	}

	public static void unloadStage() {
		for (int i = 0; i < MAX; i++) {
			used[i] = false;
			owners[i] = null;
		}
		tracked = null;
		reported = null;
	}

	/* ---------------------------------------------------------------- actors */

	private static void runActor(Actor a, short code, short[] v, boolean first) {
		int vx = GameData.fixedToInt(GameLogic.originX);
		int vy = GameData.fixedToInt(GameLogic.originY);
		int px = GameData.fixedToInt(a.x);
		int py = GameData.fixedToInt(a.y);
		boolean out = px < vx - 32 || px > vx + 152 || py < vy - 32 || py > vy + 200;
		data[1] = v[2];
		data[2] = v[3];
		data[3] = v[4];
		switch (code) {
			case 1:
				GameLogic.updatePlayer(a);
				return;
			case 2:
				if (first) move(a, 180, v[1]);
				if (dead(a)) return;
				if (++v[5] >= v[2]) {
					v[5] = 0;
					GameLogic.fireByType(a, v[0]);
				}
				if (py > vy + 200) a.flags |= 2;
				return;
			case 3:
				if (first) {
					a.homeX = a.x;
					a.homeY = a.y;
					a.lerpT = GameData.intToFixed(90);
					a.baseTurnSpeed = GameData.intToFixed(4);
					a.baseSpeed = GameData.intToFixed(1);
					a.weapon = (byte) v[0];
					a.shotSpeed = GameData.intToFixed(2);
					a.waitTimer = GameData.intToFixed(v[2]);
					a.cooldown = GameLogic.currentTick + v[2];
				}
				if (dead(a)) return;
				GameLogic.aimAtTarget(a, 0);
				return;
			case 4:
				if (dead(a)) return;
				GameLogic.emitBurst(a, v[0], 9, 9);
				return;
			case 5:
				GameLogic.updateHunter(a, first ? 0 : 1, v[0]);
				return;
			case 6:
				if (dead(a)) return;
				if (v[0] == 10) {
					Actor p = GameLogic.player;
					a.targetHeading = GameData.intToFixed(GameData.atan2Deg(p.x - a.x, p.y - a.y));
					a.turnSpeed = GameData.intToFixed(6);
					a.targetSpeed = GameData.intToFixed(2);
					a.accel = GameData.intToFixed(1);
					if (--v[1] <= 0) {
						v[0] = 0;
						v[6] = 0;
						a.targetSpeed = 0;
					}
				} else {
					GameLogic.moveSprite(a, v[6], 16, 20);
					v[6] = 1;
				}
				GameLogic.steerTowardTarget(a, data, 1, false);
				return;
			case 7:
				// made on this tick: the movers expect their first step on the next (spawnTick + 1)
				if (first) return;
				if (a.health <= 0) {
					data[1] = 20;
					GameLogic.spawnRing(a, data);
					a.flags |= 2;
					return;
				}
				switch (v[0]) {
					case 0:
					case 1:
						GameLogic.placeWave(a, v[0], v[1]);
						break;
					case 2:
						GameLogic.updateDrifter(a, v[1]);
						break;
					default:
						GameLogic.updateSineMover(a, v[1]);
						break;
				}
				return;
			case 8:
				if (dead(a)) return;
				GameLogic.spinSprite(a, data);
				return;
			case 9:
				GameLogic.followEntity(a, v[0]);
				GameLogic.updateVisibility(a, 1);
				return;
			case 124:
			case 127:
			case 160:
			case 188:
			case 197:
			case 209:
				if (first) move(a, v[0], v[1]);
				if (code == 209 && GameLogic.player != null) {
					a.targetHeading = GameData.intToFixed(GameData.atan2Deg(GameLogic.player.x - a.x, GameLogic.player.y - a.y));
					a.turnSpeed = GameData.intToFixed(3);
				}
				if (out || ++v[5] > 150) {
					a.flags |= 2;
					GameLogic.decrementCounter(v[2]);
				}
				return;
			case 136:
			case 142:
			case 207:
				if (++v[5] > 12 + v[0]) a.flags |= 2;
				return;
			case 162:
			case 192:
				if (first) {
					move(a, v[0], v[1]);
					a.health = 20;
				}
				if (a.health <= 0) {
					GameLogic.updateWithDrops(a, v[2]);
				} else if (px < vx - 120 || px > vx + 240 || py < vy - 120 || py > vy + 288) {
					if (v[3] == 0) GameLogic.spawnAtViewEdge(false, 0, 0, 0);
				} else return;
				a.flags |= 2;
				return;
			case 173:
				if (first) {
					// updateSpawner and handleEntity's fragments pass a velocity (dx, dy) of 1.2, taken
					// as whole numbers so that atan2Deg's floor of 1.0 on y bends no shallow one
					move(a, GameData.atan2Deg(GameData.intToFixed(v[1]), GameData.intToFixed(v[2])), GameData.decimalToFixed(12, 1));
					a.health = 20;
				}
				if (a.health <= 0) {
					GameLogic.handleEntity(a, 1, v[0]);
					a.flags |= 2;
				} else if (py > vy + 168) {
					GameLogic.handleEntity(a, 0, v[0]);
				}
				return;
			case 206:
				if (++v[5] > 400) a.flags |= 2;
				if (v[0] == 0) GameLogic.easeTowardCorner(a);
				return;
		}
	}

	private static void move(Actor a, int angle, int speed) {
		a.heading = a.targetHeading = GameData.intToFixed(angle);
		a.speed = a.targetSpeed = speed;
		a.turnSpeed = 0;
	}

	private static boolean dead(Actor a) {
		if (a.health > 0) return false;
		a.flags |= 2;
		return true;
	}

	/* ---------------------------------------------------------------- the level */

	private static void runLevel() {
		int level = GameLogic.currentLevel;
		int style = GameLogic.controlStyle;
		boolean part2 = level == 14 && GameLogic.stepCounter == 1;
		int flags = GameLogic.flags2;
		if (ticks == 0) open(level, style, part2);
		ticks++;
		int remaining = (int) (GameLogic.timeLimit - (System.currentTimeMillis() - GameLogic.startTime - GameLogic.pauseElapsedMs - GameLogic.pausedTotalMs));
		watch(level);
		switch (level) {
			case 7:
				GameLogic.runEnemyStage(1, 0);
				break;
			case 8:
				GameLogic.updatePhase(1);
				break;
			case 11:
				GameLogic.updateSpawner(1);
				break;
			case 19:
				if (ticks % 90 == 0) GameLogic.spawnAtViewEdge(true, ticks % 900, 1, 6);
				break;
			case 3:
			case 5:
			case 10:
				// the time-up rule of checkBonusTimer for the levels whose limit comes from the file
				if (GameLogic.timeLimit > 0 && remaining <= 0 && (flags & 0x300) == 0) {
					GameLogic.showMessage(46, 1);
					GameLogic.flags2 |= 0x200;
				}
				break;
		}
		if (wavesLeft != 0 && ticks % 150 == 0 && (flags & 0x8100) == 0) wave(level, style);
		if (wavesLeft == 0 && tracked != null && alive() == 0 && (flags & 0x8100) == 0) GameLogic.flags2 |= 0x100;
		// unlockLevel's goal of 1, 17, 20: the kills onHit counts down
		if ((level == 1 || level == 17 || level == 20) && GameLogic.countdown == 0 && (flags & 0x8100) == 0) GameLogic.flags2 |= 0x100;
		if (level == 8) return;
		if ((GameLogic.flags2 & 0x8100) != 0 && ++endTicks == 90) {
			if ((GameLogic.flags2 & 0x100) == 0) GameLogic.setScreen(12, -1, true);
			else if (level == 14 && !part2) GameLogic.setScreen(15, -1, true);
			else GameLogic.setScreen(9, 9, false);
		}
	}

	private static void open(int level, int style, boolean part2) {
		scratch = new Actor();
		nextId = 30;
		// the roadside scroll and the patrol's speed cap
		GameLogic.maxSway = GameData.intToFixed(1);
		Level.findMarker(1);
		Actor p = Actor.create((short) 0, Level.markerX, Level.markerY, layers[3], (short) 3, (short) -1);
		p.id = 1;
		p.health = 600;
		p.setup(0, (short) 1, (short) 0, (short) 0, (short) 0, (short) 0, (short) 0);
		GameLogic.setTarget((byte) 1, (short) 1, 0, 0);
		if (Level.maskLayer != -1) {
			Actor part = Actor.create((short) 58, Level.markerX, Level.markerY, layers[0], (short) 3, (short) -1);
			part.hitMode = 0;
			part.setup(0, (short) 9, (short) 1, (short) 0, (short) 0, (short) 0, (short) 0);
		}
		wavesLeft = -1;
		switch (level) {
			case 2:
			case 4:
			case 6:
			case 19:
			case 13:
				tracked = new short[48];
				lists = new byte[24];
				reported = new boolean[48];
				int n = 0;
				for (int i = 0; i < GameLogic.spawnIds.length; i++) {
					int[] ids = GameLogic.spawnIds[i];
					for (int k = 0; k < ids.length; k++) {
						Level.findMarker(ids[k]);
						Actor t = Actor.create(GameLogic.spawnTypes[i], Level.markerX, Level.markerY, layers[3], (short) 3, (short) -1);
						t.id = (short) ids[k];
						t.health = 60;
						if (level == 13) t.setup(0, (short) 5, (short) 1, (short) 0, (short) 0, (short) 0, (short) 0);
						else if (i == 1) t.setup(0, (short) 8, (short) 0, (short) 0, (short) 2, (short) 60, (short) 120);
						else t.setup(0, (short) 4, (short) 60, (short) 0, (short) 0, (short) 0, (short) 0);
						lists[n] = (byte) i;
						tracked[n++] = t.id;
					}
				}
				break;
			case 7:
				for (int i = 0; i < GameLogic.enemyIds.length; i++) {
					Level.findMarker(GameLogic.enemyIds[i]);
					Actor e = Actor.create((short) 44, Level.markerX, Level.markerY, layers[3], (short) 3, (short) -1);
					e.id = (short) GameLogic.enemyIds[i];
					e.health = 60;
					e.setup(0, (short) 6, (short) 0, (short) 0, (short) 3, (short) 60, (short) 150);
				}
				GameLogic.runEnemyStage(0, 0);
				wavesLeft = 0;
				break;
			case 8:
				GameLogic.updatePhase(0);
				break;
			case 11:
				GameLogic.updateSpawner(0);
				wavesLeft = 0;
				break;
			case 1:
			case 9:
			case 15:
			case 16:
			case 17:
			case 20:
			case 22:
				break;
			case 0:
				wavesLeft = 3;
				break;
			default:
				wavesLeft = 8;
				break;
		}
		if (level == 5 || level == 12 || level == 20 || part2) {
			int side = level == 12 ? 2 : 1;
			for (int i = 0; i < side; i++) {
				Actor e = Actor.create((short) 92, Level.markerX, Level.markerY, layers[3], (short) 3, (short) -1);
				e.health = 800;
				e.setup(0, (short) 7, (short) (level == 5 ? 3 : level == 20 ? 2 : i), (short) 800, (short) 0, (short) 0, (short) 0);
			}
		}
	}

	/* A group of four enemies entering at the top of the view (the view's sides on free-roam levels) */
	private static void wave(int level, int style) {
		if (wavesLeft > 0) wavesLeft--;
		if (tracked == null) {
			tracked = new short[48];
			reported = new boolean[48];
		}
		int vx = GameData.fixedToInt(GameLogic.originX);
		int vy = GameData.fixedToInt(GameLogic.originY);
		short[] ids = new short[4];
		int side = Math.abs(GameLogic.rng.nextInt() % 2);
		for (int i = 0; i < 4; i++) {
			int x = vx + 15 + i * 30;
			int y = vy - 12;
			if (style == 1) {
				x = side == 0 ? vx - 12 : vx + 132;
				y = vy + 30 + i * 30;
			}
			short kind = (short) (level == 20 ? (i % 2 == 0 ? 24 : 33) : 9);
			Actor e = Actor.create(kind, x, y, layers[3], (short) 3, (short) -1);
			e.id = (short) nextId;
			e.health = 30;
			if (++nextId == 94) nextId = 30;
			if (style == 1) e.setup(0, (short) 3, (short) (level > 12 ? 7 : 0), (short) 0, (short) 90, (short) 0, (short) 0);
			else e.setup(0, (short) 2, (short) (level > 12 ? 1 : 0), (short) 160, (short) 70, (short) 0, (short) 0);
			ids[i] = e.id;
			for (int k = 24; k < 48; k++) {
				if (tracked[k] == 0) {
					tracked[k] = e.id;
					reported[k] = false;
					break;
				}
			}
		}
		GameLogic.pushSlots(ids[0], ids[1], ids[2], ids[3]);
	}

	/* Reports the level objects that are gone to the handlers that count them */
	private static void watch(int level) {
		if (level == 7) {
			for (int i = 0; i < GameLogic.enemyIds.length; i++) {
				if (GameLogic.enemyAlive[i] && Actor.find((short) GameLogic.enemyIds[i]) == null) GameLogic.runEnemyStage(2, GameLogic.enemyIds[i]);
			}
		}
		if (tracked == null) return;
		for (int k = 0; k < 48; k++) {
			short id = tracked[k];
			if (id == 0 || reported[k]) continue;
			Actor a = Actor.find(id);
			if (a != null) {
				scratch.x = a.x;
				scratch.y = a.y;
				continue;
			}
			reported[k] = true;
			scratch.id = id;
			if (k < 24) {
				scratch.kind = GameLogic.spawnTypes[lists[k]];
				// updateHunter reports its own catch
				if (level != 13) GameLogic.markSpawnKilled(scratch, id);
			} else {
				GameLogic.releaseSlot(scratch);
				tracked[k] = 0;
			}
		}
	}

	private static int alive() {
		int n = 0;
		for (int k = 24; k < 48; k++) if (tracked[k] != 0) n++;
		return n;
	}
}
