/**
 * Moves one projectile over a tile map and draws it, in two kinds of motion. When game.club is
 * nonzero, launch splits the force into a timed flight with wind. Otherwise launch and bendRoll
 * set up a decelerating roll that slope zones bend. update is called repeatedly, at most once per
 * interval milliseconds, and advances the motion through integrate, rollStep or pushAlongSlope. It
 * then resolves where the projectile lands: leaving the map, tile kinds 1 to 3, trees, the target,
 * or coming to rest. Much state is shared through static fields of GameFlow and Game, and init
 * must run first because it sets the static game reference and the lookup arrays.
 */
public class Projectile {

	/**
	 * Static, so every instance and the static drawGreen use whichever Game the most recent init
	 * call stored.
	 */
	private static Game game = null;
	protected static byte[] loftReductions = null;
	public static String[] terrainNames = null;
	public static byte[] gaugeDivisors = null;
	public static long[] longTable = null;
	/**
	 * Maps a greenMap cell value to a slope zone, which indexes slopeDirections and the slope
	 * force arrays; it has 30 entries, so greenMap values must stay between 0 and 29.
	 */
	public static int[] slopeZones = {0, 1, 1, 1
		, 0, 1, 1, 1
		, 1, 0, 1, 1
		, 1, 0, 1, 1
		, 1, 0, 1, 1
		, 0, 8, 9, 7
		, 6, 4, 5, 3
		, 2, 0};
	/**
	 * Set together with hitRow by dropFromTrees to the cell the projectile was moved to; both stay
	 * -1 until that happens.
	 */
	public static byte hitCol = -1;
	public static byte hitRow = -1;
	/**
	 * Height above the ground, taken from remain >> 16 in update; it is set to -1 while being
	 * pushed down a slope and drives the map ball's frame and lift.
	 */
	public short altitude;
	public byte prevLie;
	public short[] flagMarker;
	public short[] cupMarker;
	public SpriteSequence sprite;
	public short posX;
	public short posY;
	/**
	 * Candidate position in world units, written by integrate, rollStep and pushAlongSlope; update
	 * truncates it to short and commits it to posX and posY.
	 */
	public long nextX;
	public long nextY;
	/**
	 * Position restored when the projectile leaves the map; launch refreshes it only when
	 * GameFlow.bounce is at most 0, so a bounce keeps the spot the shot was taken from.
	 */
	public short resetX;
	public short resetY;
	/**
	 * Origin of the current motion segment; offsetX, offsetY, velX and velY are all measured from
	 * it.
	 */
	public short startX;
	public short startY;
	public short targetX;
	public short targetY;
	public boolean closeView;
	public boolean offGreen;
	/**
	 * Time, in 16.16 fixed point, at which the flight reaches its top; the flight ends at twice
	 * this value.
	 */
	public long apexTime;
	public long range;
	/**
	 * Length of the roll in elapsed units; rollStep stops at 70% of it, so 1000 ends the roll at
	 * 700.
	 */
	private int totalDist;
	public short distance;
	/**
	 * Minimum number of milliseconds between two steps of update; init sets it to 100.
	 */
	private short interval;
	public long launchTime;
	public long lastTick;
	/**
	 * Set by integrate to 0 while rising and 1 while falling; update uses it to decide when
	 * landing checks and slope pushes apply.
	 */
	public short descending;
	/**
	 * Current height in 16.16 fixed point; update takes its integer part as altitude.
	 */
	public long remain;
	public int offsetX;
	public int offsetY;
	/**
	 * Vertical launch component in flight, or the sine part of the roll speed in bendRoll.
	 */
	private long speed;
	public short angle;
	public short lastAngle;
	/**
	 * Horizontal launch component in flight; for a roll it holds the starting roll speed that
	 * rollStep integrates.
	 */
	private long travelled;
	private long currentSpeed;
	/**
	 * Time counter for the current segment: integrate adds 500 per call, rollStep adds 13107, and
	 * bendRoll and a roll launch reset it to 0.
	 */
	public long elapsed;

	/**
	 * Only index 6 is read: finishHole sets it to 1, which stops updateSprites drawing the
	 * projectile sprite.
	 */
	public short[] ballInCup;

	/**
	 * Static, so all instances share the last loft computed by launch; it is used as an index into
	 * the trig tables.
	 */
	private static short loft = 0;
	/**
	 * Velocity per unit time in 16.16, already including wind for flights or slope force for
	 * rolls.
	 */
	private long vecX;
	private long vecY;
	/**
	 * Displacement from startX and startY in 16.16; the integer part becomes offsetX and offsetY.
	 */
	public long velX;
	public long velY;

	/**
	 * Slope zone in which the current roll segment began; update calls bendRoll when slopeZone()
	 * returns a different value.
	 */
	public byte zone;
	/**
	 * Largest offsets seen so far in rollStep; lastHitY holds the X offset and lastHitX the Y
	 * offset.
	 */
	private long lastHitX;
	private long lastHitY;

	/**
	 * Tile kind under the projectile, refreshed from GameFlow.tileAt in update and also used as an
	 * index into terrainNames.
	 */
	public byte lie;

	/**
	 * Leaves every array and the sprite null; init must run before updateSprites, launch or
	 * finishHole touch them.
	 */
	public Projectile() {
		flagMarker = null;
		cupMarker = null;
		closeView = false;
		offGreen = false;
		prevLie = -1;
		sprite = null;
		travelled = 0L;
		speed = 0L;
		totalDist = 0;
		ballInCup = null;
	}

	/**
	 * Copies the current posX and posY into the start and reset positions, so placeAt or direct
	 * assignment should happen before this call.
	 */
	public final boolean init(final Game G) {
		game = G;
		altitude = 0;
		startX = posX;
		startY = posY;
		resetX = posX;
		resetY = posY;

		sprite = new SpriteSequence();
		// If sprite setup fails, nothing below is allocated, so flagMarker, cupMarker and ballInCup
		// stay null and updateSprites or finishHole would throw.
		if (!sprite.init(true, (short)500, true, (byte)0, 0, 0, (byte)1, true, (short)10, (short)53, (byte)4, (byte)4, (byte)0, (byte)0)) {
			return false;
		}
		// Index 6 of these arrays is used as a flag (closeView state, lock); indices 4 and 5 hold
		// draw coordinates.
		flagMarker = new short[7];
		cupMarker = new short[7];
		ballInCup = new short[7];
		interval = 100;
		loftReductions = new byte[15];
		for (int i = 0; i < loftReductions.length; i++) {
			loftReductions[i] = 0;
		}
		// loftReductions is indexed by the tile kind from GameFlow.tileAt and is subtracted from the
		// club's table entry in launch(); kinds 1 and 2 get offsets of 10 and 30.
		loftReductions[1] = 10;
		loftReductions[2] = 30;
		terrainNames = new String[15];
		terrainNames[0] = Game.getText(0x32F);
		terrainNames[1] = Game.getText(0x337);
		terrainNames[2] = Game.getText(0x33D);
		terrainNames[3] = Game.getText(0x344);
		terrainNames[4] = Game.getText(0x34A);
		terrainNames[5] = Game.getText(0x350);
		// Entries 6 to 14 reuse the message for index 0, so terrainNames[lie] never returns null for
		// any lie from 0 to 14.
		for (int i = 6; i <= 14; i++) {
			terrainNames[i] = Game.getText(0x32F);
		}
		// Every kind divides by 1 except kind 1, which divides by 2.
		gaugeDivisors = new byte[15];
		for (int i = 0; i < gaugeDivisors.length; i++) {
			gaugeDivisors[i] = 1;
		}
		gaugeDivisors[1] = 2;
		return true;
	}

	/**
	 * Changes only the position and target; startX and resetX keep their old values until launch
	 * or a settle copies posX.
	 */
	public final void placeAt(final short x, final short y, final short targetX, final short targetY) {
		posX = x;
		posY = y;
		altitude = 0;
		this.targetX = targetX;
		this.targetY = targetY;
	}

	public final void updateSprites(final short camX, final short camY) {
		// Index 6 of both draw arrays tracks the closeView flag; both are reset together whenever
		// the flag changes.
		int n = this.closeView ? 1 : 0;
		if (n != this.flagMarker[6]) {
			this.cupMarker[6] = (short)n;
			this.flagMarker[6] = (short)n;
		}
		if (this.closeView) {
			this.flagMarker[6] = 1;
			this.cupMarker[6] = 1;
			GameFlow.mapFlag[2] = 0;
			GameFlow.mapCrosshair[6] = 0;
			GameFlow.mapBall.visible = false;
			GameFlow.blinking = false;
			// Switching pendingMode from 0 also sets Game.dirty, so the next drawGreen repaints
			// the whole green.
			if (Game.pendingMode == 0) {
				Game.pendingMode = 1;
				Game.dirty = true;
			}
			drawGreen(game.currentLevel);
			game.drawRegion(10, 57, 6, 3, cupMarker[4] + 16, cupMarker[5] + 32, Game.images[6]);
			// The projectile is drawn on the close view only while bounce is 1; bounce 2 switches
			// to frame 4 and hides the shadow.
			if (GameFlow.bounce != 1) {
				GameFlow.mapBall.visible = false;
				GameFlow.ballShadow[6] = 0;
			} else {
				GameFlow.ballShadow[6] = 1;
				// Screen coordinates are half of the level-relative offset; for example, posX 100
				// with greenX 40 gives dx 60, which becomes 30 on screen.
				final int dx = posX - GameFlow.greenX;
				final int dy = posY - GameFlow.greenY;
				final int screenX = dx >> 1;
				final int screenY = dy >> 1;
				// The map ball is lifted by altitude/4 pixels, so a higher flight draws it
				// further up.
				GameFlow.mapBall.setPosition((short)(screenX - 2), (short)(screenY - (altitude >> 2) - 0x6));
				GameFlow.ballShadow[4] = (short)(screenX - 1);
				GameFlow.ballShadow[5] = (short)screenY;
				if (GameFlow.bounce == 2) {
					GameFlow.mapBall.frame = 4;
					GameFlow.ballShadow[6] = 0;
				}
			}
			final int trackX = startX + offsetX - GameFlow.greenX;
			final int trackY = startY + offsetY - GameFlow.greenY;
			sprite.setPosition((short)((trackX >> 1) - 3), (short)((trackY >> 1) - 3));
			// The +16/+32 shift matches the origin at which drawGreen places the green grid, and
			// it is undone afterwards so the stored sprite position stays relative to the green.
			if (GameFlow.state != 6 && GameFlow.bounce != 1 && GameFlow.dropping == 0 && ballInCup[6] == 0) {
				sprite.posX += 16;
				sprite.posY += 32;
				sprite.draw(Game.images[6], game);
				sprite.posX -= 16;
				sprite.posY -= 32;
			}
			game.drawRegion(24, 54, 5, 13, flagMarker[4] + 16, flagMarker[5] + 32, Game.images[6]);
			if (GameFlow.state != 6) {
				sprite.updateFrame(System.currentTimeMillis());
			}
			game.updateHud(this);
		} else {
			closeView = false;
			// The shadow is shown again only on tiles other than kinds 1, 2 and 3, and kind 3
			// always hides it.
			if (GameFlow.ballShadow[6] == 0 && GameFlow.tileAt(this) != 3 && GameFlow.tileAt(this) != 1 && GameFlow.tileAt(this) != 2) {
				GameFlow.ballShadow[6] = 1;
				GameFlow.mapBall.visible = true;
			}
			if (GameFlow.tileAt(this) == 3) {
				GameFlow.ballShadow[6] = 0;
			}
			GameFlow.mapFlag[2] = 1;
			// The unselected view uses a quarter-scale world-to-screen mapping relative to the
			// camera, not the half scale used in the closeView view.
			GameFlow.ballShadow[4] = (short)((posX >> 2) - (camX >> 2) - 1);
			GameFlow.ballShadow[5] = (short)((posY >> 2) - (camY >> 2));
			int lift = altitude >> 2;
			// the higher the projectile, the lower the shadow frame
			if (lift == 0 || GameFlow.bounce == 2) {
				GameFlow.mapBall.frame = 4;
			} else {
				// For example, altitude 30 gives lift 7, which falls in the 6 to 10 band, so frame
				// 2.
				if (lift <= 5) GameFlow.mapBall.frame = 3;
				else if (lift <= 10) GameFlow.mapBall.frame = 2;
				else if (lift < 15) GameFlow.mapBall.frame = 1;
				else GameFlow.mapBall.frame = 0;
			}

			GameFlow.mapBall.setPosition((short)((posX >> 2) - (camX >> 2) - 2), (short)((posY >> 2) - (camY >> 2) - (altitude >> 2)- 6));
		}
	}

	public static final void drawGreen(final byte level) {
		// A change of cache mode forces a full repaint; otherwise the tiles are redrawn only when
		// Game.dirty is already set.
		if (game.tileCacheMode != 2) {
			Game.dirty = true;
		}
		game.tileCacheMode = 2;
		if (Game.dirty) {
			Game.dirty = !Game.dirty;
			int i = 0;
			// Fills the 4 top and 4 bottom rows of 16 tiles (y 0–31 and 96–127) with tile 0 of
			// greenTiles.
			while (i < 4) {
				int j = 0;
				while (j < 16) {
					game.blitTile(0, 0, 8, 8, (byte)j * 8, (byte)i * 8, game.greenTiles);
					game.blitTile(0, 0, 8, 8, (byte)j * 8, (byte)(0x60 + i * 8), game.greenTiles);
					++j;
				}
				++i;
			}
			// Fills the side strips two tiles wide on each edge (x 0–15 and 112–127) over rows y
			// 32–95, framing the 12x8 grid.
			for (int k = 0; k < 8; k++) {
				for (int l = 0; l < 2; l++) {
					game.blitTile(0, 0, 8, 8, (byte)(l) * 8, (byte)(0x20 + k * 8), game.greenTiles);
					game.blitTile(0, 0, 8, 8, (byte)(0x70 + l * 8), (byte)(0x20 + k * 8), game.greenTiles);
				}
			}
			for (int k = 0; k < 8; k++) {
				for (int l=0; l < 12; l++) {
					// Each greenMap value picks a cell in a 4-column tile sheet; for example,
					// value 6 selects column 2, row 1, at source (16, 8). The 12x8 grid is drawn
					// at offset (16, 32).
					game.blitTile((GameFlow.greenMap[k * 12 + l] % 4) << 3, (GameFlow.greenMap[k * 12 + l] / 4) << 3, 8, 8, (short)((l << 3) + 16), (short)((k << 3) + 32), game.greenTiles);
				}
			}
		}
		GameFlow.cachedRow = -1;
		game.graphics.setClip(0, 0, 128, 128);
		game.graphics.drawImage(Game.backBuffer, 0, 0, 20);
	}


	/**
	 * Two modes: with a nonzero club and bounce not 2 it sets up a timed flight, and otherwise it
	 * sets up a roll whose length depends on game.angles[0].
	 */
	public final void launch(int amount, final short shotAngle) {

		// Clears the growth tracking used by rollStep so the new shot starts from zero.
		lastHitX = lastHitY = 0L;

		if (GameFlow.bounce <= 0) {
			resetX = posX;
			resetY = posY;
		}

		startX = posX;
		startY = posY;
		lastTick = 0L;

		this.angle = shotAngle;
		// Flight branch; club 0, or a continuation with bounce 2, falls through to the roll set-up
		// below.
		if (game.club != 0 && GameFlow.bounce != 2) {
			final byte terrain = GameFlow.tileAt(this);

			// On tile kind 2 every club except 1 has its loft forced to 10.
			if (terrain == 2 && game.club != 1 ) {
				loft = 10;
			} else {
				// tileAt must return 0 to 14 here, the length of loftReductions, and the resulting
				// loft must be a valid trig table index.
				loft = (short)(game.angles[game.club] - loftReductions[terrain]);
			}

			// Splits the force into horizontal and vertical parts with 16.16 fixed-point tables;
			// the shift by 16 removes the table scale.
			travelled = (long)amount * Game.cosTable[loft];
			travelled >>= 16;
			this.speed = (long)amount * Game.sinTable[loft];
			this.speed >>= 16;
			// activePlayer 0 or below takes the player's wind, and any other value takes the
			// opponent's.
			if (game.activePlayer <= 0) {
				this.vecX = this.travelled * Game.cosTable[this.angle] >> 16;
				this.vecX +=  game.windX;
				this.vecY = travelled * Game.sinTable[this.angle] >> 16;
				this.vecY +=  game.windY;
			} else {
				this.vecX = this.travelled * Game.cosTable[this.angle] >> 16;
				this.vecX +=  game.opponentWindX;
				this.vecY = travelled * Game.sinTable[this.angle] >> 16;
				this.vecY +=  game.opponentWindY;
			}

			// In 16.16, dividing speed by 642688 gives the time to the top; for example, speed
			// 642688 gives apexTime 65536.
			apexTime = (speed << 16) / 642688L;
			// Guards the division below; a shot with no vertical speed has no height.
			if (apexTime == 0) {
				this.range = 0;
			} else {
				// Multiplying and then dividing by apexTime leaves about speed/2; for example,
				// apexTime 65536 and speed 642688 give 321344.
				this.range = apexTime * speed / 2L;
				this.range /= apexTime;
			}

			// landing point, checked for a blocking tile
			short landX = (short)(startX + (vecX * (apexTime << 1) >> 16 >> 16));
			short landY = (short)(startY + (vecY * (apexTime << 1) >> 16 >> 16));

			offGreen = false;
			if (landX < 0 || GameFlow.mapWidth <= landX || landY < 0 || GameFlow.mapHeight <= landY) {
				offGreen = true;
			} else {
				// World units are divided by 16 to get a terrain cell; any cell not equal to 4,
				// or any landing off the map, marks the shot as offGreen.
				final byte col = (byte)((landX >> 2) / 4);
				final byte row = (byte)((landY >> 2) / 4);
				if (GameFlow.terrain[row][col] != 4) {
					offGreen = true;
				}
			}
		} else {
			// Roll set-up: there is no vertical speed, so the projectile stays on the ground.
			sprite.frameCount = 0;

			loft = 0;
			int n3 = 0;

			this.speed = 0L;

			// Only on tile kind 4 does the slope bend the starting direction and speed; elsewhere
			// the roll keeps the aim angle and the raw amount.
			if (GameFlow.tileAt(this) == 4) {
				this.zone = slopeZone();
				this.lastAngle = angle;
				this.travelled = (long)amount * Game.cosTable[this.angle];
				this.travelled >>= 16;
				this.speed = (long)amount * Game.sinTable[this.angle];
				this.speed >>= 16;
				this.vecX = this.travelled;
				this.vecY = this.speed;

				// slope of the current zone bends the roll
				int n4 = game.slopeDirections[zone] * 0x2D;
				if (game.activePlayer <= 0) {
					n3 = game.playerSlopeForce[zone] * Game.cosTable[n4];
					n4 = game.playerSlopeForce[zone] * Game.sinTable[n4];
				} else {
					n3 = game.opponentSlopeForce[zone] * Game.cosTable[n4];
					n4 = game.opponentSlopeForce[zone] * Game.sinTable[n4];
				}

				this.vecX += n3;
				this.vecY += n4;
				// The magnitude of the bent vector becomes the new roll speed, and atan2 gives its
				// new direction.
				this.travelled = Game.sqrt((int)((vecY * vecY >> 16) + (vecX * vecX >> 16) >> 16));
				this.travelled <<= 6;
				n3 = Game.atan2((int)(this.vecY >> 16), (int)(this.vecX >> 16)) * 180;
				n3 /= Game.halfTurn;

				this.angle = (short)Game.normalizeAngle(n3);
			} else {
				this.travelled = amount;
			}
			this.currentSpeed = this.travelled;
			// Time the roll would need to stop under deceleration angles[0], which must be
			// nonzero.
			this.totalDist = (int)(this.travelled / (game.angles[0]));
			this.range = 0L;

			offGreen = false;

			elapsed = 0L;

		}

		// Any launch hides the aim crosshair and stops the blinking.
		GameFlow.mapCrosshair[6] = 0;
		GameFlow.blinking = false;
	}

	public final void pushAlongSlope(final byte slope, final int step) {
		// Lie 14 leaves the next position alone; lies 6 to 13 push one of eight compass
		// directions by step, and prevLie is only recorded for lies other than 14.
		if (slope != 14) {
			switch (slope) {
				case 6: {
					this.nextX -= step;
					this.nextY -= step;
					break;
				}
				case 7: {
					this.nextY -= step;
					break;
				}
				case 8: {
					this.nextX += step;
					this.nextY -= step;
					break;
				}
				case 9: {
					this.nextX += step;
					break;
				}
				case 10: {
					this.nextX += step;
					this.nextY += step;
					break;
				}
				case 11: {
					this.nextY += step;
					break;
				}
				case 12: {
					this.nextX -= step;
					this.nextY += step;
					break;
				}
				case 13: {
					this.nextX -= step;
					break;
				}
			}
			// Records the current lie, not the slope argument; settle later pushes along prevLie
			// with step 6.
			this.prevLie = this.lie;
		}
	}

	public final boolean rollStep() {
		this.elapsed += 13107L;
		final long t = this.elapsed;

		// Stops at 70% of totalDist; for example, totalDist 100000 ends the roll once elapsed
		// reaches 70000.
		if (t >= this.totalDist - this.totalDist / 5 - this.totalDist / 10) {
			return false;
		}
		// Uses s = v·t − a·t²/2 in fixed point, with angles[0] as the deceleration.
		final long rolled = (travelled * t >> 16) - game.angles[0] * (t * t >> 16) / 2L;
		// Speed falls linearly with time; update lets the projectile drop into the target only
		// while this is below 1101004.
		currentSpeed = travelled - game.angles[0] * t;

		// Display scaling: 64 whole units become 16, then 32, then 160, then 40.
		distance = (short)(rolled >> 16);
		distance >>= 2;
		distance <<= 1;
		distance *= 5;
		distance >>= 2;
		velX = rolled * Game.cosTable[angle] >> 16;
		velY = rolled * Game.sinTable[angle] >> 16;
		offsetX = (int)(velX >> 16);
		offsetY = (int)(velY >> 16);
		// only move on while the offset keeps growing
		if (Game.abs(lastHitY) <= Game.abs(offsetX)
			&& Game.abs(lastHitX) <= Game.abs(offsetY)) {
			lastHitY = offsetX;
			lastHitX = offsetY;
			nextX = startX + (velX >> 16);
			nextY = startY + (velY >> 16);
			return true;
		}
		return true;
	}

	public final void integrate(final long milli) {
		elapsed += 500L;
		// Converts elapsed thousandths to 16.16; for example, elapsed 1000 gives 65536.
		long temp = (elapsed << 16) / 1000L;
		if (temp <= apexTime) {
			remain = range * temp >> 16;
			descending = 0;
		} else {
			// Clamps time to the end of the flight so the descent never drives remain below zero.
			if ((apexTime << 1) - temp < 0L) {
				temp = apexTime << 1;
			}
			remain = range * ((apexTime << 1) - temp) >> 16;
			descending = 1;
		}
		velX = vecX * temp >> 16;
		velY = vecY * temp >> 16;
		offsetX = (int)(velX >> 16);
		offsetY = (int)(velY >> 16);
		// A zero cosine would divide by zero, so the vertical displacement is used for the
		// distance instead.
		if (Game.cosTable[angle] == 0) {
			distance = (short)(velY >> 16 >> 2);
		} else {
			distance = (short)(Game.abs(velX / Game.cosTable[angle]) >> 2);
		}

		distance = (short)Game.abs(distance);
		// Multiplying by 5 and shifting right by 1 scales the distance by 2.5.
		distance *= 5;
		distance >>= 1;
		nextX = startX + (velX >> 16);
		nextY = startY + (velY >> 16);
	}

	public final void aimAtTarget() {
		// Points angle from the current position toward the target in the same angle units that
		// launch uses.
		angle = (short)Game.normalizeAngle(Game.atan2(targetY - posY, targetX - posX) * 180 / Game.halfTurn);
	}

	public final void measureDistance() {
		// A purely vertical offset skips the square root; for example, posY 160 units below the
		// target gives 40, then 80, then 400, then 100.
		if (posX == targetX) {
			int dy = (posY - targetY) >> 2;
			if (dy < 0) dy = -dy;
			distance = (short)dy;
		} else {
			long x = posX - targetX;
			x >>= 2;
			x *= x;
			long y = (posY - targetY);
			y >>= 2;
			y *= y;
			// The shift by 10 rescales the result of Game.sqrt for the distance display.
			distance = (short)(Game.sqrt(x + y)>> 10);
		}

		if ( GameFlow.tileAt(this) == 4) {
			distance <<= 1;
		} else {
			distance <<= 1;
		}

		distance *= 5;
		distance >>= 2;
	}

	/**
	 * Keeps the view 254 units above the projectile, clamped to the map; for example, posY 600
	 * gives a top of 346.
	 */
	public final void updateCamera() {
		GameFlow.viewX = 0;
		short top = (short)(this.posY - 127 * 2);
		if (top < 0) {
			top = 0;
		}
		// The upper clamp runs last, so a map shorter than 512 units leaves viewY negative.
		short maxTop = (short)(GameFlow.mapHeight - 127 * 4 - 4);
		if (top > maxTop) {
			top = maxTop;
		}

		GameFlow.viewY = top;
	}

	public final boolean dropFromTrees() {
		// Only applies on lie 5 with clubs other than 3 to 5, and only while the projectile is
		// low (altitude ≤ 20).
		if (lie == 5 && (game.club < 3 || 5 < game.club)) {
			if (altitude <= 20) {

				Game.playSound(10);

				// Terrain cells are 16 world units wide, so posX 70 lies in column 4.
				final byte col = (byte)((this.posX >> 2) / 4);
				final byte row = (byte)((this.posY >> 2) / 4);
				boolean found = false;
				// move to the first free neighbouring tile
				for (int i = -1; i <= 1 && !found; ++i) {
					final byte cellRow = (byte)(row + i);
					if (cellRow >= 0 && cellRow < GameFlow.rows << 2) {
						for (int j = -1; j <= 1; ++j) {
							final byte cellCol = (byte)(col + j);
							// Scans rows from top to bottom and columns from left to right, the
							// current cell included, and takes the first cell that is neither 5
							// nor 3.
							if (cellCol >= 0 && cellCol < (GameFlow.cols << 2) && GameFlow.terrain[cellRow][cellCol] != 5 && GameFlow.terrain[cellRow][cellCol] != 3) {
								// Places the projectile at cellCol*16+16, so column 3 gives 64,
								// and then clamps it 12 units inside the map's right edge.
								this.posX = (short)(cellCol * 4 + 0x4);
								this.posX <<= 2;
								final int margin = 12;
								if (this.posX > GameFlow.mapWidth - margin) {
									this.posX = (short)(GameFlow.mapWidth - margin);
								}
								this.posY = (short)(cellRow * 4 + 0x4);
								this.posY <<= 2;
								if (this.posY >= GameFlow.mapHeight) {
									this.posY = (short)(GameFlow.mapHeight - 1);
								}
								found = true;
								hitCol = cellCol;
								hitRow = cellRow;
								// This break leaves only the inner loop; the outer loop stops
								// because found is now true.
								break;
							}
						}
					}
				}

				// If no cell qualified, the position is unchanged but the projectile is still
				// brought to rest here.
				startX = posX;
				startY = posY;
				resetX = posX;
				resetY = posY;
				GameFlow.aimAndScroll(this);
				this.measureDistance();
				altitude = 0;
				GameFlow.enterState((byte)18, this);
				GameFlow.restTime = System.currentTimeMillis();
				GameFlow.swingState = 0;
				this.updateCamera();
				GameFlow.treeAnimation.finished = false;
				GameFlow.treeAnimation.frame = 0;
				GameFlow.state = 7;
				return true;
			}
		}
		return false;

	}

	private final boolean settle() {
		// Runs only for lies below 5 other than 3, or for lie 14.
		if (!(lie < 5 && lie != 3 || lie == 14)) {
			return false;
		}

		if (lie != 14) {
			// Moves the position 6 units back along the direction stored in prevLie before
			// settling.
			pushAlongSlope(prevLie, 6);
		}

		// Commits the pushed candidate position as the new resting place and as the reset point.
		posX = (short)nextX;
		posY = (short)nextY;
		offsetX = offsetY = 0;
		startX = posX;
		startY = posY;
		resetX = posX;
		resetY = posY;
		GameFlow.aimAndScroll(this);
		this.measureDistance();
		altitude = 0;
		GameFlow.enterState((byte)18, this);
		GameFlow.restTime = System.currentTimeMillis();
		GameFlow.swingState = 0;
		this.updateCamera();
		// The lie message and crosshair are shown only when no bounce is in progress.
		if (GameFlow.bounce == 0) {
			// lie is used as an index here; terrainNames has 15 entries, so it must be between 0 and
			// 14.
			game.setInfoLine1(terrainNames[lie]);
			GameFlow.mapCrosshair[6] = 1;
		}
		return true;
	}

	final void finishHole(byte mode) {
		Game.playSound(3);
		int strokes;
		// Mode 1 reads the opponent's strokes for the current level, and mode 0 reads the
		// player's.
		if (mode == 1) {
			strokes = game.opponentStrokes[game.currentLevel];
			System.out.println("AI done check : " + strokes);
		} else {
			strokes = GameFlow.playerStrokes;
		}

		// A single stroke takes precedence over the comparison with par.
		if (strokes == 1) {
			System.out.println("1");
			GameFlow.resultMessage = Game.getText(0x355);
			if (mode == 0) {
				GameFlow.cheer = true;
			}
		} else {
			System.out.println("2");
			int overPar;
			// result relative to the level's par
			if (mode == 0) {
				// Strokes minus par: −2 to +2 get named messages, and any other value shows as
				// its number, "+n" over par.
				overPar = GameFlow.playerStrokes - game.parValues[game.currentLevel];
			} else {
				overPar = game.opponentStrokes[game.currentLevel] - game.parValues[game.currentLevel];
			}

			System.out.println("skor : " + overPar);

			switch (overPar) {

				case -2: {
					GameFlow.resultMessage = Game.getText(0x362);
					GameFlow.cheer = true;
					break;
				}
				case -1: {
					GameFlow.resultMessage = Game.getText(0x368);
					GameFlow.cheer = true;
					break;
				}
				case 0: {
					GameFlow.resultMessage =  Game.getText(0x36F);
					GameFlow.cheer = true;
					break;
				}

				case 1: {
					GameFlow.resultMessage =  Game.getText(0x373);
					break;
				}

				case 2: {
					GameFlow.resultMessage =  Game.getText(0x379);
					break;
				}

				default: {
					// For example, overPar 4 shows "+4" and overPar -3 shows "-3".
					GameFlow.resultMessage = (overPar > 0 ? "+" : "") + overPar;
					break;
				}

			}
		}

		if (mode == 1) {
			// Only a mode-0 result (player 1) keeps the cheer flag and ends the turn by setting
			// bounce to −1.
			GameFlow.cheer = false;
		}else{
			GameFlow.bounce = -1;
		}

		System.out.println("almost done ... joy == " + GameFlow.cheer);

		GameFlow.state = 6;
		GameFlow.resultShown = false;
		GameFlow.mapCrosshair[6] = 0;
		// Stops updateSprites drawing the sprite from now on.
		ballInCup[6] = 1;
		distance = 0;


		// Stores the next level number in records[18] only for a player result in game modes 0 and
		// 1.
		if (mode == 0) {
			if ((Game.gameMode == 0) || (Game.gameMode == 1)) {
				game.records[18] = (byte)(game.currentLevel + 1);
			}
		}

	}



	public final byte slopeZone() {
		final int dx = posX - GameFlow.greenX;
		final int dy = posY - GameFlow.greenY;
		// Half-scale pixels divided by 8 give the column and row in the 12-wide greenMap grid,
		// which slopeZones then maps to a kind.
		final byte col = (byte)((dx) >> 1 >> 3);
		final byte row = (byte)((dy) >> 1 >> 3);
		// The position must lie inside the 12x8 green so that cell stays between 0 and 95; for
		// example, dx 40 and dy 20 give col 2, row 1, cell 14.
		final short cell = (short)(row * 12 + col);
		return (byte)slopeZones[GameFlow.greenMap[cell]];
	}

	/**
	 * Starts a new roll segment from the current position at currentSpeed whenever the slope zone
	 * changes; with a nonzero club it only clears the crosshair and blinking.
	 */
	public final void bendRoll() {
		int n2 = 0;
		int n3 = 0;
		lastHitX = lastHitY = 0L;
		startX = posX;
		startY = posY;
		if (game.club == 0) {
			zone = slopeZone();
			travelled = currentSpeed * Game.cosTable[this.angle];
			travelled >>= 16;
			speed = currentSpeed * Game.sinTable[this.angle];
			speed >>= 16;

			vecX = travelled;
			vecY = speed;
			n3 = game.slopeDirections[zone] * 0x2D;
			if (game.activePlayer <= 0) {
				n2 = game.playerSlopeForce[zone] * Game.cosTable[n3];
				n3 = game.playerSlopeForce[zone] * Game.sinTable[n3];
			} else {
				n2 = game.opponentSlopeForce[zone] * Game.cosTable[n3];
				n3 = game.opponentSlopeForce[zone] * Game.sinTable[n3];
			}

			vecX += n2;
			vecY += n3;
			travelled = Game.sqrt((int)((vecY * vecY >> 16) + (vecX * vecX >> 16) >> 16));
			travelled <<= 6;
			n3 = Game.atan2((int)(vecY >> 16), (int)(vecX >> 16)) * 180;
			n3 /= Game.halfTurn;

			this.angle = (short)Game.normalizeAngle(n3);
			currentSpeed = travelled;
			// blend the remaining distance with the new one
			n3 = totalDist - totalDist / 5 - totalDist / 10 - (int)elapsed;
			totalDist = (int)(travelled / game.angles[0]) - (int)elapsed;
			n2 = (int)(Game.abs(totalDist - n3) / 2L);

			if (totalDist < n3) {
				totalDist += n2;
			} else{
				totalDist = n3 + n2;
			}
			offGreen = false;

			elapsed = 0;
		}


		GameFlow.mapCrosshair[6] = 0;
		GameFlow.blinking = false;
	}
	/**
	 * Ends the turn's motion by setting bounce to -1 and shows the second message only when the
	 * projectile lies on kind 4, closer than 25 and not shot from the green.
	 */
	public final void announce() {
		Game.playSound(2);
		GameFlow.restTime = System.currentTimeMillis();
		GameFlow.bounce = -1;
		measureDistance();
		if (GameFlow.shotFromGreen || distance >= 25 || lie != 4) {
			game.setInfoLine1(Game.getText(0x34A));
		} else {
			game.setInfoLine1(Game.getText(0x386));
		}
	}

	public final void update() {
		int pushed = 0;
		long currentTime = System.currentTimeMillis();
		// Throttles the simulation: calls within interval milliseconds of the last step do
		// nothing.
		if (currentTime - lastTick < interval) {
			return;
		}
		lastTick = currentTime;
		long timeDiff = currentTime - launchTime;
		boolean moving = false;

		if (game.club == 0) {
			// This local shadows the zone field; a change of zone restarts the roll segment
			// through bendRoll before stepping.
			final byte zone = slopeZone();
			if (zone != this.zone) {
				bendRoll();
			}
			moving = rollStep();
		} else if (descending == 1 && lie > 5 && altitude <= 20 && lie < 14) {
			pushAlongSlope(lie, 3);
			pushed = 1;
		} else if (GameFlow.bounce == 2) {
			if (lie > 5 && lie < 14) {
				pushAlongSlope(lie, 3);
				pushed = 1;
			} else {
				moving = rollStep();
			}
		} else {
			integrate(timeDiff);
		}


		// The truncation to short means coordinates outside the short range wrap around before the
		// bounds check.
		final short newX = (short)nextX;
		final short newY = (short)nextY;
		// Tile kinds 1 to 3 end the flight at once while bounce is positive.
		if (GameFlow.tileAt(this) == 1 || GameFlow.tileAt(this) == 2  || GameFlow.tileAt(this) == 3) {
			if (GameFlow.bounce > 0) {
				GameFlow.phase = 1;
				GameFlow.ballShadow[4] = 0;
				offsetY = offsetX = 0;
				altitude = 0;

				game.lastInputTime = currentTime;
				GameFlow.enterState((byte)18, this);
				GameFlow.restTime = System.currentTimeMillis();
				this.measureDistance();
				GameFlow.swingState = 0;
				GameFlow.rotateAim(0, this);
				game.updateHud(this);
				GameFlow.mapBall.frame = 0;

				altitude = 0;
				GameFlow.bounce = -1;
				game.setInfoLine1(terrainNames[GameFlow.tileAt(this)]);
				return;
			}
		}
		if (newX < 0 || GameFlow.mapWidth <= newX || newY < 0 || GameFlow.mapHeight <= newY) {
			// left the map: back to the last resting place
			GameFlow.phase = 1;
			Game.playSound(11);
			game.setInfoLine1(Game.getText(0x3B0));
			game.setInfoLine2(Game.getText(0x3BE));
			// Out of bounds costs a stroke: activePlayer 1 adds to the opponent's penalties and
			// anyone else to the player's strokes.
			if (game.activePlayer == 1) {
				GameFlow.opponentPenalties += 1;
			} else {
				GameFlow.playerStrokes += 1;
			}
			posX = resetX;
			posY = resetY;
			startX = resetX;
			startY = resetY;
			if (GameFlow.shotFromGreen) {
				offGreen = false;
			}
			altitude = 0;
			GameFlow.resetScrollTarget();
			GameFlow.swingState = 0;
			this.updateCamera();
			this.measureDistance();
			lie = GameFlow.tileAt(this);
			GameFlow.enterState((byte)18, this);
			GameFlow.restTime = System.currentTimeMillis();
			offsetY = 0;
			offsetX = 0;
			game.updateHud(this);

			GameFlow.finishTutorial();

			GameFlow.bounce = -1;
		} else {
			posX = newX;
			posY = newY;
			// Marks a projectile being pushed down a slope with altitude -1 instead of the flight
			// height.
			if (descending == 1 && lie > 5 && pushed == 1) {
				altitude = -1;
			} else {
				altitude = (short)(remain >> 16);
			}

			lie = GameFlow.tileAt(this);
			// Tree handling moves the projectile and ends this step on its own.
			if (dropFromTrees()) {
				GameFlow.phase = 1;
				game.updateHud(this);
				game.lastInputTime = currentTime;
				GameFlow.mapBall.frame = 0;
				altitude = 0;
				GameFlow.bounce = -1;
				return;
			}
			// While landing in flight, lies 6 to 13 return early so the slope push continues on
			// the next tick.
			if (descending == 1 && game.club != 0 && altitude <= 20) {
				if (lie > 5 && lie != 14) {
					return;
				}
				if (pushed == 1 && settle() && GameFlow.bounce == 2) {
					GameFlow.phase = 1;
					game.updateHud(this);

					game.lastInputTime = currentTime;
					GameFlow.mapBall.frame = 0;

					altitude = 0;

					game.setInfoLine1(terrainNames[lie]);

					descending = 0;
					GameFlow.state = 18;
				}
			}
			// Parsed as (remain <= 0 and club != 0) or club == 0 or (pushed and lie == 3), so
			// every roll step reaches the checks below.
			if (remain <= 0L && game.club != 0 || game.club == 0 || pushed == 1 && lie == 3) {
				GameFlow.mapCrosshair[6] = 1;
				descending = 0;

				if (lie == 4) {
					offGreen = false;
				} else {
					offGreen = true;
				}
				// Tile kind 3 costs a stroke, starts the water animation in state 8 and leaves the
				// projectile where it landed.
				if (lie == 3) {
					GameFlow.phase = 1;
					offsetY = offsetX = 0;
					altitude = 0;

					lie = GameFlow.tileAt(this);
					if (lie == 4) {
						offGreen = false;
					}
					game.lastInputTime = currentTime;
					GameFlow.enterState((byte)18, this);
					GameFlow.restTime = System.currentTimeMillis();
					GameFlow.savedViewX = GameFlow.scrollXTarget;
					GameFlow.savedViewY = GameFlow.scrollYTarget;
					this.measureDistance();
					GameFlow.swingState = 0;
					GameFlow.rotateAim(0, this);
					game.updateHud(this);
					GameFlow.waterAnimation.finished = false;
					GameFlow.waterAnimation.frame = 0;
					GameFlow.waterAnimation.lastFrameTime = System.currentTimeMillis();
					GameFlow.state = 8;

					if (game.activePlayer == 1) {
						GameFlow.opponentPenalties += 1;
					} else {
						GameFlow.playerStrokes += 1;
					}
					GameFlow.mapBall.frame = 0;

					altitude = 0;
					GameFlow.bounce = -1;

					GameFlow.mapBall.visible = false;

					if (GameFlow.shotFromGreen) {
						offGreen = false;
					}
					return;
				}

				// Within 8 units of the target, every flight and only a slow roll can end the
				// hole.
				if (targetX - 8 <= posX && posX <= targetX + 8 && targetY - 8 <= posY && posY <= targetY + 8 && (game.club != 0 || currentSpeed < 1101004L) ) {
					// Within 2 units the hole is finished; otherwise the dropping state starts and
					// the position is nudged by one unit on each axis.
					if (targetX - 2 <= posX && posX <= targetX + 2 && targetY - 2 <= posY && posY <= targetY + 2) {
						if (game.activePlayer <= 0) {
							GameFlow.playerHoled = true;
							finishHole((byte)0);
						} else {
							GameFlow.opponentHoled = true;
							finishHole((byte)1);
						}
						GameFlow.phase = 1;
						GameFlow.mapBall.frame = 0;

						altitude = 0;
					} else if (targetX - 8 <= posX && posX <= targetX + 8 && targetY - 8 <= posY && posY <= targetY + 8) {
						GameFlow.resultShown = false;
						GameFlow.state = 6;
						GameFlow.dropping = 1;
						GameFlow.holdTime = System.currentTimeMillis();
						if (targetX <= posX) {
							posX--;
						} else {
							posX++;
						}
						if (targetY <= posY)
							posY++;
						else
							posY--;
					}
					return;
				}
				// Off tile kind 4 with no bounce pending, the projectile is treated as stopped
				// even if rollStep reported movement.
				if (lie != 4 && GameFlow.bounce <= 0) {
					moving = false;
				}
				if ((game.club == 0 || GameFlow.bounce > 0) && moving) {
					return;
				}

				offsetY = offsetX = 0;
				GameFlow.mapBall.frame = (byte)(GameFlow.mapBall.frameCount - 1);
				altitude = 0;

				GameFlow.phase = 1;

				// Resting off kind 4 hands control to state 11 and makes the active side's marker
				// blink for bounce 2 or -1.
				if (lie != 4) {
					if (GameFlow.bounce == 2) {
						game.setInfoLine1(terrainNames[lie]);
						Game.playSound(4);
					}
					if (GameFlow.tileAt(this) == 1 || GameFlow.tileAt(this) == 2) {
						game.setInfoLine1(terrainNames[lie]);
						Game.playSound(4);
					}

					GameFlow.state = 11;

					GameFlow.lastMoveTime = System.currentTimeMillis();
					GameFlow.restTime = System.currentTimeMillis();

					if (GameFlow.bounce == 2 || GameFlow.bounce == -1) {
						GameFlow.blinking = true;
						GameFlow.blinkTime = System.currentTimeMillis();
						if (game.activePlayer <= 0) {
							GameFlow.blinkP1 = 1;
						} else {
							GameFlow.blinkP2 = 1;
						}
					}
					GameFlow.mapBall.visible = true;
					GameFlow.mapCrosshair[6] = 0;
					return;
				}
				startX = posX;
				startY = posY;

				GameFlow.state = 18;
				// A flight resting on kind 4: the first landing (bounce 0) becomes bounce 2 and
				// switches to the close view; a later one announces the result.
				if (game.club != 0) {
					if (GameFlow.bounce == 0) {
						GameFlow.bounce = 2;
					} else {
						announce();
					}

					closeView = true;
					return;
				}
				// A roll that stopped on kind 4 announces the result, re-aims and restores the
				// saved scroll target.
				announce();
				GameFlow.aimAndScroll(this);
				measureDistance();
				altitude = 0;
				GameFlow.swingState = 0;
				game.updateHud(this);
				GameFlow.scrollXTarget = GameFlow.savedViewX;
				GameFlow.scrollYTarget = GameFlow.savedViewY;
			}
			// Every step that does not return early refreshes the camera and the aim.
			updateCamera();
			GameFlow.rotateAim(0, this);
		}
	}

}
