/*
 * Ground enemies in kind groups 0/10, 1/11 and 2/22/23 that patrol a stretch of floor, spot the
 * player and play attack animations; kind 3 is only configured by load. load fills position, kind
 * and stats from a short array. Each tick picks frameIndex from a per-state sequence indexed by
 * frameTimer, then runs a static AI helper that moves the enemy or changes its state. update then
 * sets per-frame draw anchors and size and draws at the drawX and drawY that tick computed. The
 * static game field is shared by every instance, and the helpers read the viewport and player
 * through it.
 */
import javax.microedition.lcdui.Image;

public final class Enemy extends Actor {
	/**
	 * Only the first constructor call assigns this, so every later Enemy shares the first
	 * StageManager.
	 */
	static StageManager game;
	byte facing;
	boolean airborne;
	boolean attacking;

	static byte[][] idleFrames = new byte[12][];
	static byte[][] walkFrames = new byte[12][];
	static byte[][] hitFrames = new byte[12][];

	static byte[][] spriteBounds = {
			{ 0, 0, 29, 35 }, { 0, 35, 29, 39 }, { 0, 74, 28, 37 },
			{ 29, 0, 43, 57 }, { 29, 60, 37, 36 }, { 72, 0, 31, 65 },
			{ 67, 66, 36, 39 }, { 103, 0, 56, 60 }, { 103, 60, 56, 63 },
			{ 58, 96, 9, 12 }, { 0, 111, 26, 17 }, { 27, 108, 27, 21 },
			{ 55, 108, 28, 21 }, { 83, 111, 20, 17 }, };

	static short[][] collisionBoxes = {
			{ 1, 0, 14, 35 }, { 15, 0, 18, 37 }, { 33, 0, 6, 39 },
			{ 39, 0, 9, 28 }, { 48, 0, 10, 42 }, { 59, 0, 12, 27 },
			{ 71, 0, 10, 27 }, { 81, 0, 13, 36 }, { 1, 39, 13, 22 },
			{ 14, 39, 15, 19 }, { 29, 39, 14, 23 }, { 43, 42, 11, 20 },
			{ 54, 39, 10, 24 }, { 59, 27, 15, 12 }, { 71, 39, 8, 7 },
			{ 81, 36, 16, 23 }, { 1, 61, 17, 17 }, { 18, 61, 9, 22 },
			{ 27, 62, 10, 18 }, { 97, 33, 14, 18 }, { 1, 107, 18, 20 },
			{ 19, 108, 31, 11 }, { 1, 127, 23, 23 }, { 24, 119, 60, 20 },
			{ 24, 141, 45, 22 }, { 69, 153, 17, 13 }, { 65, 97, 45, 21 },
			{ 110, 100, 25, 19 }, { 107, 120, 24, 11 }, { 97, 138, 19, 23 },
			{ 116, 132, 16, 10 }, { 37, 62, 11, 18 }, { 48, 69, 8, 14 },
			{ 94, 0, 29, 33 }, { 1, 83, 20, 18 }, { 9, 101, 13, 6 },
			{ 21, 83, 13, 19 }, { 34, 83, 17, 25 }, { 52, 84, 17, 13 },
			{ 51, 97, 13, 9 }, { 84, 59, 41, 38 }, { 123, 0, 39, 48 },
			{ 126, 48, 39, 50 }, { 125, 48, 40, 38 }, { 124, 86, 40, 12 },
			{ 141, 98, 15, 11 }, { 133, 109, 40, 73 }, { 4, 163, 35, 19 },
			{ 86, 162, 40, 20 }, { 52, 172, 21, 9 }, { 86, 119, 9, 33 },
			{ 96, 119, 3, 17 }, { 100, 119, 7, 19 }, { 56, 63, 27, 21 }, };

	public Enemy(StageManager mg) {
		if (game == null) {
			game = mg;
		}
	}

	/**
	 * Draws a 40-pixel red bar and a yellow bar over it whose width is 40 * health / speed. load
	 * sets health equal to speed, so the yellow bar starts full. For example, health 3 and speed
	 * 12 give 10 pixels, with integer division rounding down.
	 */
	public static final void drawHealthBar(Actor o) {
		SpriteRenderer.drawRect(
				(byte) 1,
				Level.cameraX,
				Level.cameraY + 200,
				40,
				5,
				true,
				36,
				0xff0000,
				200);
		SpriteRenderer.drawRect(
				(byte) 1,
				Level.cameraX,
				Level.cameraY + 200,
				40 * o.health / o.speed,
				5,
				true,
				36,
				0xffff00,
				201);
	}

	byte frameOffset = 0;

	/**
	 * The data layout is [0] x, [1] y, [2] kind, [3] facing (0 means facing left), [4] patrol
	 * range and [5] speed, which is also the starting health. The spawn x becomes leftBound, so
	 * the patrol runs from the spawn point to the right.
	 */
	public void load(short[] data) {

		this.x = data[0];
		this.y = data[1];

		kind = (byte) data[2];

		if (data[3] == 0) {
			this.facingLeft = true;
		} else {
			this.facingLeft = false;
		}
		this.range = data[4];
		this.speed = data[5];

		// Kinds 1 and 11 keep this chase state. The other listed kinds move on through setState
		// below.
		this.state = STATE_CHASE;
		this.leftBound = (short) this.x;
		attacking = false;
		health = speed;
		switch (this.kind) {
		case 0:
		case 10:
			this.setState(STATE_ATTACK_START);
			moveStep = 4;
			this.frameRate = 10;
			if (kind == 10) {
				// Kind 10 shares kind 0's animations but gets no patrol step, so it stays in
				// place.
				moveStep = 0;
			}
			break;
		case 1:
		case 11:
			moveStep = 4;
			frameRate = 13;
			break;
		case 2:
		case 22:
		case 23:
			this.setState(STATE_ATTACK_START);
			if (kind == 23) {
				moveStep = 0;
			} else {
				moveStep = 1;
			}
			frameRate = 10;
			break;
		case 3:
			moveStep = 3;
			frameRate = 10;
			this.setState(STATE_TAUNT);
			break;
		default:
			break;
		}

	}

	/**
	 * Zeroing frameTimer is required because tick indexes each state's frame array with it.
	 * Keeping a larger value from the old state could run past a shorter array.
	 */
	public void setState(byte newState) {
		this.frameTimer = 0;
		this.state = newState;
	}

	/**
	 * Probes the leading edge: x + speedX when moving left, x + speedX + width when moving right.
	 * For x 100, width 25 and speedX 4, the probe is at 129. If isFreeOfWall reports true there,
	 * the actor only turns and returns, skipping pushApart. Otherwise a true result from
	 * isFreeOfCeiling 5 pixels higher lets it move. A false result turns it around, except in
	 * STATE_SPAWN.
	 */
	public static void moveHorizontal(Actor o, int speedX, int speedY) {
		if (game.viewport.isFreeOfWall(
				o.x + speedX + (speedX < 0 ? 0 : o.width),
				o.y)) {
			o.facingLeft = !o.facingLeft;
			return;
		} else {
			if (game.viewport.isFreeOfCeiling(
					o.x + speedX + (speedX < 0 ? 0 : o.width),
					o.y - 5)) {
				o.x += speedX;
			} else {
				if (o.state != STATE_SPAWN) {
					o.facingLeft = !o.facingLeft;
				}
			}
		}
		StageManager.pushApart(o, game.player, (byte) speedX);
	}

	/**
	 * Instance variant of updateChase. It measures the player by drawX and drawY and stores the
	 * follow-up state in nextState. A player within 10 pixels vertically and under 60 pixels away
	 * gives STATE_ATTACK, and 60 to 119 pixels gives STATE_WAKE. For example, centres 200 and 150
	 * differ by 50, so it chooses attack and faces left.
	 */
	public void updateAi(Actor stone, Actor player) {
		if (health <= 0) {
			return;
		}
		int currentX = stone.x + (stone.width / 2);
		int playerX = player.drawX + (player.width / 2);
		actionTimer++;
		switch (stone.state) {
		case STATE_ATTACK_START:
			if (actionTimer >= 30) {
				actionTimer = 0;
				setState(nextState);
			}
			break;

		// frameTimer counts here, so the spawn pause lasts 5 calls.
		case STATE_SPAWN:
			if (++frameTimer == 5) {
				this.setState(STATE_ATTACK_START);
			}
			break;
		case STATE_CHASE:
			if (player.drawY >= stone.y - 10 && player.drawY <= stone.y + 10
					&& Math.abs(currentX - playerX) < 120) {
				if (Math.abs(currentX - playerX) < 60) {
					nextState = STATE_ATTACK;
				} else {
					nextState = STATE_WAKE;
				}

				if (currentX > playerX) {
					stone.facingLeft = true;
				} else {
					stone.facingLeft = false;
				}
				this.setState(STATE_ATTACK_START);
			} else {
				if (stone.facingLeft) {
					if (currentX < leftBound) {
						stone.facingLeft = false;
					} else {
						moveHorizontal(this, -stone.moveStep, 0);
					}
				} else {
					if (currentX > leftBound + range) {
						stone.facingLeft = true;
					} else {
						moveHorizontal(this, stone.moveStep, 0);
					}
				}
			}
		}

	}

	/**
	 * Spotting requires three things: the player's centre within leftBound ± range, its y within
	 * 10 pixels and a horizontal gap under rangeX. With leftBound 300, range 80 and rangeX 70, the
	 * player must stand between 220 and 380 and be closer than 70 pixels. actionTimer rises on
	 * every call, and setState does not clear it. So the 30-call wait in STATE_ATTACK_START counts
	 * from its last reset, not from entering the state.
	 */
	public static void updateChase(Actor stone, Actor player, int rangeX) {
		if (stone.health <= 0) {
			return;
		}
		int currentX = stone.x + (stone.width / 2);
		int playerX = player.x + (player.width / 2);
		stone.actionTimer++;
		switch (stone.state) {
		case STATE_ATTACK_START:
			if (stone.actionTimer >= 30) {
				stone.actionTimer = 0;
				// Kinds below 10 go to STATE_ATTACK, and the others go to STATE_WAKE.
				if (stone.kind < 10) {
					stone.setState(STATE_ATTACK);
				} else {
					stone.setState(STATE_WAKE);
				}
			}
			break;
		case STATE_CHASE:
			if (playerX <= stone.leftBound + stone.range
					&& playerX >= stone.leftBound - stone.range
					&& player.y >= stone.y - 10 && player.y <= stone.y + 10
					&& Math.abs(currentX - playerX) < rangeX) {
				if (currentX > playerX) {
					stone.facingLeft = true;
				} else {
					stone.facingLeft = false;
				}
				stone.setState(STATE_ATTACK_START);
			} else {
				if (stone.facingLeft) {
					if (currentX < stone.leftBound) {
						stone.facingLeft = false;
					} else {
						moveHorizontal(stone, -stone.moveStep, 0);
					}
				} else {
					if (currentX > stone.leftBound + stone.range) {
						stone.facingLeft = true;
					} else {
						moveHorizontal(stone, stone.moveStep, 0);
					}
				}
			}
			break;
		}

	}

	/**
	 * Forces STATE_WAKE every rangeX frames of game.frameCount, skipping frame rangeX itself. With
	 * rangeX 50, it fires at frames 100, 150 and so on. The kinds that use this in place of
	 * updateChase, 10 and 23, never leave STATE_ATTACK_START by the 30-call timeout.
	 */
	public static void checkSpawnTimer(Actor stone, Actor player, int rangeX) {
		if (stone.health <= 0) {
			return;
		}
		int currentX = stone.x + (stone.width / 2);
		int playerX = player.drawX + (player.width / 2);
		if (game.frameCount > rangeX && game.frameCount % rangeX == 0) {
			stone.setState(STATE_WAKE);
		}
	}

	/**
	 * Places the actor 50 pixels behind the player on the side it is not facing. If that lands
	 * outside the camera window, it uses cameraX + 100 and faces the other way. For example, with
	 * cameraX 0 and a player at 40 facing right, -10 is below 10, so x becomes 100 and it faces
	 * left.
	 */
	public static void followPlatform(Actor stone, Actor player) {
		if (player.facingLeft == false) {
			stone.facingLeft = false;
			stone.x = (short) (player.x - 50);
			if (stone.x < (game.viewport.cameraX + 10)) {
				stone.x = (short) (game.viewport.cameraX + 100);
				stone.facingLeft = true;
			}
		} else {
			stone.facingLeft = true;
			stone.x = (short) (player.x + 50);
			if (stone.x > (game.viewport.cameraX + 145)) {
				stone.x = (short) (game.viewport.cameraX + 100);
				stone.facingLeft = false;
			}
		}
	}

	public void tick() {
		if (health <= 0) {
			return;
		}
		// drawX and drawY are reset here and rebuilt at the end of each branch, so the bob offset
		// does not pile up across ticks.
		this.drawX = 0;
		this.drawY = 0;
		switch (kind) {
		case 0:
		case 10:
			switch (this.state) {
			case STATE_ATTACK_START: {
				byte[] attackStartFrames = new byte[] { 0, 0, 0, 1, 1, 1 };
				// Only entry 0 is read, so frameIndex stays 0 while frameTimer loops from 0 to 5.
				this.frameIndex = attackStartFrames[0];
				if (++this.frameTimer == attackStartFrames.length) {
					this.frameTimer = 0;
				}
			}
				break;

			case STATE_WAKE:
			case STATE_ATTACK: {
				byte[] attackFrames = new byte[] { 3, 5, 7, 8, 7, 8, 7, 8 };
				this.frameIndex = attackFrames[frameTimer];

				// The effect is added once, on the third attack frame.
				if (frameTimer == 2) {
					game.addAnimation(
							x,
							y - 19,
							13,
							facingLeft,
							7,
							0,
							28,
							21,
							0,
							game.animations);
				}
				if (++this.frameTimer == attackFrames.length) {
					if (kind == 10) {
						this.setState(STATE_ATTACK_START);
					} else {
						this.setState(STATE_CHASE);
					}
				}
			}
				break;
			case STATE_SPAWN:
			case STATE_PATROL: {
				// Frame 6 shows for four ticks, then frame 0 for four. In STATE_SPAWN the shift is
				// 4 pixels per tick for the first four ticks, opposite to facing. For example,
				// facing left gives 16 pixels to the right, still subject to moveHorizontal's
				// probes.
				byte[] attackStartFrames = new byte[] { 6, 6, 6, 6, 0, 0, 0, 0 };
				this.frameIndex = attackStartFrames[frameTimer];

				byte[] attackStartOffset;
				if (state == STATE_PATROL) {
					attackStartOffset = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0 };
				} else {
					attackStartOffset = new byte[] { 4, 4, 4, 4, 0, 0, 0, 0 };
				}
				// only kind 0 is pushed back; kind 10 stays in place
				if (kind == 0) {
					moveHorizontal(
							this,
							facingLeft ? attackStartOffset[frameTimer] : -attackStartOffset[frameTimer],
							0);
				}

				if (++this.frameTimer == attackStartFrames.length) {
					if (kind == 10) {
						this.setState(STATE_ATTACK_START);
					} else {
						this.setState(STATE_CHASE);
					}
				}
			}
				break;
			case STATE_CHASE: {
				byte[] chaseFrames = new byte[] { 0, 4, 1, 2 };
				// On frames 1 and 3 of the walk cycle, the sprite is drawn 5 pixels higher to give
				// a bob.
				if (frameTimer == 1 || frameTimer == 3) {
					drawY = -5;
				}
				this.frameIndex = chaseFrames[frameTimer];
				if (++this.frameTimer == chaseFrames.length) {
					this.frameTimer = 0;
				}
			}
				break;

			default:
				break;

			}
			// Kind 10 only wakes on the 50-frame timer. Kind 0 patrols and spots the player within
			// 70 pixels.
			if (kind == 10) {
				checkSpawnTimer(this, game.player, 50);
			} else {
				updateChase(this, game.player, 70);
			}

			// Position is added after the AI step, so movement made this tick shows in this frame.
			drawX += x;
			drawY += y;
			break;
		case 1:
		case 11:
			switch (this.state) {
			case STATE_ATTACK_START:
				this.frameIndex = 0;
				break;
			case STATE_SPAWN:
			case STATE_PATROL: {

				byte[] attackStartFrames = new byte[] { 5, 5, 5, 5, 0, 0 };
				this.frameIndex = attackStartFrames[frameTimer];

				byte[] spawnAttackStartOffset = new byte[] {
						0,
						0,
						0,
						0,
						0,
						0,
						0,
						0 };

				byte[] attackStartOffset = new byte[] {
						4,
						4,
						4,
						4,
						0,
						0,
						0,
						0 };

				// In STATE_PATROL the offsets are all zero, so only STATE_SPAWN pushes the enemy 4
				// pixels per tick for four ticks.
				if (state == STATE_PATROL) {
					moveHorizontal(
							this,
							facingLeft ? spawnAttackStartOffset[frameTimer]
									: -spawnAttackStartOffset[frameTimer],
							0);
				} else {
					moveHorizontal(
							this,
							facingLeft ? attackStartOffset[frameTimer] : -attackStartOffset[frameTimer],
							0);
				}

				if (++frameTimer == attackStartFrames.length) {
					this.setState(STATE_CHASE);
				}
			}
				break;
			case STATE_ATTACK: {

				byte[] attackFrames = new byte[] { 0, 9, 11, 1, 1 };
				frameIndex = attackFrames[frameTimer];
				if (++frameTimer == attackFrames.length) {
					this.setState(STATE_CHASE);
				}
			}
				break;
			case STATE_CHASE: {

				byte[] chaseFrames = new byte[] { 7, 3, 4, 10 };
				this.frameIndex = chaseFrames[frameTimer];
				if (++this.frameTimer == chaseFrames.length) {
					this.frameTimer = 0;
				}
			}
				break;
			case STATE_WAKE: {
				byte[] wakeFrames = new byte[] { 0, 6, 2, 8, 8, 2, 6, 0 };

				this.frameIndex = wakeFrames[frameTimer];
				if (++this.frameTimer == wakeFrames.length) {
					this.setState(STATE_CHASE);
				}
			}
			}

			// Kinds 1 and 11 always use updateChase, with a 40-pixel reach.
			updateChase(this, game.player, 40);
			drawX += x;
			drawY += y;
			break;

		case 2:
		case 22:
		case 23: {
			switch (this.state) {
			case STATE_ATTACK_START:
				this.frameIndex = 9;
				break;
			case STATE_SPAWN:
			case STATE_PATROL: {

				byte[] attackStartFrames = new byte[] { 6, 6, 6, 6, 0, 0 };
				// Unlike the groups above, this branch moves nothing during spawn or patrol; it
				// only plays the frames.
				this.frameIndex = attackStartFrames[frameTimer];

				byte[] spawnAttackStartOffset = new byte[] {
						0,
						0,
						0,
						0,
						0,
						0,
						0,
						0 };

				byte[] attackStartOffset = new byte[] {
						4,
						4,
						4,
						4,
						0,
						0,
						0,
						0 };

				if (++frameTimer == attackStartFrames.length) {
					if (kind == 23) {
						this.setState(STATE_ATTACK_START);
					} else {
						this.setState(STATE_CHASE);
					}
				}
			}
				break;
			case STATE_ATTACK: {

				byte[] attackFrames = new byte[] { 9, 8, 10, 11, 12, 11, 12, 13, 10, 8, 9 };
				frameIndex = attackFrames[frameTimer];
				if (++frameTimer == attackFrames.length) {
					this.setState(STATE_CHASE);
				}
			}
				break;
			case STATE_CHASE: {

				byte[] chaseFrames = new byte[] { 0, 1, 2, 3, 4, 5 };
				this.frameIndex = chaseFrames[frameTimer];
				if (++this.frameTimer == chaseFrames.length) {
					this.frameTimer = 0;
				}
			}

				break;

			case STATE_WAKE: {
				byte[] wakeFrames = new byte[] { 0, 7, 7, 7, 7, 7, 7, 7, 7, 0 };

				// Source rectangles in image 16 are drawn in front of the enemy on frames 2 to 4.
				// Transform 1 is used when facing left. On frame 5 an animation of type 16 is
				// added at x, or x + 30 when facing right.
				byte[][] cc = new byte[][] { { 0, 0, 14, 23 }, { 14, 0, 16, 27 },
						{ 0, 27, 16, 13 } };

				switch (frameTimer) {
				case 2:
					SpriteRenderer.drawSprite(
							16,
							facingLeft ? x : x + 16,
							y - 21,
							cc[0],
							36,
							!facingLeft ? (byte) 0 : (byte) 1,
							30);
					break;
				case 3:
					SpriteRenderer.drawSprite(
							16,
							facingLeft ? x - 1 : x + 16,
							y - 19,
							cc[1],
							36,
							!facingLeft ? (byte) 0 : (byte) 1,
							30);
					break;
				case 4:
					SpriteRenderer.drawSprite(
							16,
							facingLeft ? x - 9 : x + 22,
							y - 26,
							cc[2],
							36,
							!facingLeft ? (byte) 0 : (byte) 1,
							30);
					break;
				case 5:
					game.addAnimation(
							facingLeft ? x : x + 30,
							y - 19,
							16,
							facingLeft,
							0,
							0,
							0,
							0,
							0,
							game.animations);
					break;
				}

				this.frameIndex = wakeFrames[frameTimer];
				if (++this.frameTimer == wakeFrames.length) {
					if (kind == 23) {
						this.setState(STATE_ATTACK_START);
					} else {
						this.setState(STATE_CHASE);
					}
				}
			}
			}
			// Kind 23 wakes on a 30-frame timer. Kinds 2 and 22 patrol with a 50-pixel reach.
			if (kind == 23) {
				checkSpawnTimer(this, game.player, 30);
			} else {
				updateChase(this, game.player, 50);
			}
			drawX += x;
			drawY += y;
		}
			break;

		}
	}

	public final void update() {

		// The bar is drawn only while GameCanvas.currentState is 7. attacking is cleared only
		// then, so a pending request waits for that state.
		if (attacking || game.stage == 5) {
			if (GameCanvas.currentState == 7) {
				drawHealthBar(this);
				attacking = false;
			}
		}

		// A dead enemy is fixed at STATE_DEAD with frameTimer 0 and is not drawn.
		if (health <= 0 || state == STATE_DEAD) {
			frameTimer = 0;
			state = STATE_DEAD;
			return;
		}

		switch (this.kind) {
		case 0:
		case 10:
			applySpriteBounds(frameIndex);
			// The anchor is hitOffsetY when facing left and hitOffsetX when facing right. For
			// frame 3 of applySpriteBounds, the sprite is drawn at drawX - 5 facing left or drawX
			// - 13 facing right.
			SpriteRenderer.drawSprite(
					13,
					drawX
							+ (facingLeft ? -hitOffsetY : -hitOffsetX),
					drawY,
					spriteBounds[frameIndex],
					36,
					facingLeft ? (byte) 1 : (byte) 0,
					25);
			break;
		case 1:
		case 11:
			applyHitBox(frameIndex);
			drawDeathFrames(
					drawX
							+ (facingLeft ? -hitOffsetY : -hitOffsetX),
					drawY,
					frameIndex,
					facingLeft);
			break;
		case 2:
		case 22:
		case 23:
			applyAttackBox(frameIndex);
			drawAttackFrames(
					drawX
							+ (facingLeft ? -hitOffsetY : -hitOffsetX),
					drawY,
					frameIndex,
					facingLeft);
			break;
		}

	}

	/**
	 * The table has 9 rows, so frame must be 0 to 8. That covers every index the kind 0/10
	 * sequences produce. Height comes from the matching spriteBounds entry.
	 */
	public final void applySpriteBounds(int frame) {
		int[][] bb = new int[][] {

				{
						0,
						4,
						5,
						0 },

				{
						2,
						2,
						9,
						0 },

				{
						7,
						-4,
						7,
						0 },

				{
						13,
						5,
						27,
						0 },

				{
						0,
						12,
						6,
						0 },

				{
						1,
						5,
						35,
						0 },

				{
						9,
						2,
						9,
						0 },

				{
						20,
						11,
						30,
						0 },
				{
						20,
						11,
						33,
						0 } };

		hitOffsetX = bb[frame][0];
		hitOffsetY = bb[frame][1];

		this.width = 25;
		this.height = spriteBounds[frame][3];
	}

	/**
	 * When flipped, each part takes its mirrored x and has bit 0 of its transform toggled. Each
	 * part's whole image, id 1000 plus the offset, is drawn. For example, a part {2, 5, -3, 10, 0}
	 * flipped draws image 1002 at x + 10, y - 3 with transform 1.
	 */
	private static void drawAttackFrames(int x, int y, int frame, boolean flip) {
		int[] bb = null;

		byte[] arr = attackFrames[frame];
		// each part: image offset, x, y, mirrored x, transform
		for (int i = 0; i < arr.length; i += 5) {
			Image img = SpriteRenderer.getImage(1000
					+ arr[i]);

			SpriteRenderer.drawImageRegion(
					1000 + arr[i],
					x + arr[i + (flip ? 3 : 1)],
					y + arr[i + 2],
					0,
					0,
					img.getWidth(),
					img.getHeight(),
					36,
					flip ? (byte) (arr[i + 4] ^ 1) : arr[i + 4],
					30);
		}
	}

	/**
	 * The 12 rows cover indexes 0 to 11, the range the kind 1/11 sequences produce. Column 0 is
	 * the right-facing draw anchor and column 1 the left-facing one.
	 */
	public final void applyHitBox(int index) {
		int[][] bb = new int[][] {
				{
						0,
						6,
						4,
						0 },
				{
						0,
						13,
						1,
						0 },
				{
						0,
						14,
						3,
						0 },
				{
						0,
						3,
						6,
						0 },
				{
						0,
						11,
						2,
						0 },
				{
						5,
						6,
						0,
						0 },
				{
						0,
						5,
						5,
						0 },
				{
						0,
						10,
						3,
						0 },
				{
						0,
						29,
						-3,
						0 },
				{
						0,
						28,
						1,
						0 },
				{
						0,
						5,
						6,
						0 },
				{
						0,
						23,
						1,
						0 } };

		this.hitOffsetX = bb[index][0];
		this.hitOffsetY = bb[index][1];

		switch (index) {
		case 0:
			this.width = 27;
			this.height = 34;
			break;
		case 1:
			this.width = 34;
			this.height = 31;
			break;
		case 2:
			this.width = 35;
			this.height = 33;
			break;
		case 3:
			this.width = 24;
			this.height = 36;
			break;

		case 4:
			this.width = 32;
			this.height = 32;
			break;
		case 5:
			this.width = 32;
			this.height = 29;
			break;
		case 6:
			this.width = 26;
			this.height = 35;
			break;

		case 7:
			this.width = 29;
			this.height = 32;
			break;

		case 8:
			this.width = 50;
			this.height = 27;
			break;

		case 9:
			this.width = 49;
			this.height = 31;
			break;

		case 10:
			this.width = 26;
			this.height = 36;
			break;

		case 11:
			this.width = 44;
			this.height = 31;
			break;

		}
		this.width = 21;
	}

	/**
	 * Draws kinds 1 and 11 from deathFrames, using the five-byte part layout of drawAttackFrames
	 * but image ids based at 800.
	 */
	private void drawDeathFrames(int x, int y, int frame, boolean flip) {
		int[] bb = null;

		byte[] arr = deathFrames[frame];
		for (int i = 0; i < arr.length; i += 5) {
			Image img = SpriteRenderer.getImage(800
					+ arr[i]);
			SpriteRenderer.drawImageRegion(
					800 + arr[i],
					x + arr[i + (flip ? 3 : 1)],
					y + arr[i + 2],
					0,
					0,
					img.getWidth(),
					img.getHeight(),
					36,
					flip ? (byte) (arr[i + 4] ^ 1) : arr[i + 4],
					30);
		}
	}

	/**
	 * The 14 rows cover indexes 0 to 13, the range the kind 2/22/23 sequences produce. Columns 0
	 * and 1 are the right- and left-facing draw anchors.
	 */
	public final void applyAttackBox(int index) {
		int[][] bb = new int[][] {
				{
						4,
						-2,
						9,
						0 },
				{
						0,
						1,
						7,
						0 },
				{
						-1,
						0,
						8,
						0 },
				{
						3,
						0,
						9,
						0 },
				{
						0,
						6,
						7,
						0 },
				{
						3,
						0,
						7,
						1 },
				{
						6,
						5,
						5,
						0 },
				{
						9,
						-2,
						8,
						0 },
				{
						7,
						9,
						8,
						0 },

				{
						7,
						-3,
						7,
						0 },
				{
						0,
						12,
						13,
						0 },
				{
						5,
						61,
						11,
						0 },
				{
						5,
						62,
						12,
						0 },
				{
						5,
						41,
						11,
						0 } };

		this.hitOffsetX = bb[index][0];
		this.hitOffsetY = bb[index][1];

		switch (index) {
		case 0:
			this.width = 34;
			this.height = 39;
			break;
		case 1:
			this.width = 33;
			this.height = 37;
			break;
		case 2:
			this.width = 31;
			this.height = 38;
			break;
		case 3:
			this.width = 35;
			this.height = 37;
			break;

		case 4:
			this.width = 38;
			this.height = 37;
			break;
		case 5:
			this.width = 35;
			this.height = 38;
			break;
		case 6:
			this.width = 43;
			this.height = 35;
			break;

		case 7:
			this.width = 39;
			this.height = 38;
			break;

		case 8:
			this.width = 48;
			this.height = 38;
			break;

		case 9:
			this.width = 36;
			this.height = 38;
			break;

		case 10:
			this.width = 44;
			this.height = 43;
			break;

		case 11:
			this.width = 98;
			this.height = 41;
			break;

		case 12:
			this.width = 99;
			this.height = 42;
			break;

		case 13:
			this.width = 78;
			this.height = 41;
			break;

		}
		this.width = 32;
	}

	/**
	 * These must hold a part list for each frameIndex before update draws kinds 1, 11, 2, 22 or
	 * 23. The draw methods index them directly.
	 */
	static byte[][] attackFrames;

	static byte[][] deathFrames;

	/**
	 * The state updateAi enters when its STATE_ATTACK_START wait ends.
	 */
	byte nextState = STATE_ATTACK;
}
