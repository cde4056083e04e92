/*
 * Runs the player character as a state machine. handleKey, fire and resetIfIdle request states
 * through setState, which resets frameTimer and records the request in nextState. tick adopts the
 * request on its next call, then plays the state's frame table, moves the hero through move and
 * sets drawX/drawY. move keeps the hero's box out of the walls and floors of game.viewport. update
 * then loads the size and offsets for the chosen frame and draws it, from frameSprites records or,
 * in state 31, from the nested drawPose and drawCells tables. Static fields are shared by every
 * Hero instance.
 */
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class Hero extends Actor {

	public static final byte STATE_STAND = 0;
	public static final byte STATE_RUN2 = 6;
	public static final byte STATE_JUMP = 10;
	/**
	 * Static and shared: true mirrors every draw, makes move test the left edge instead of the
	 * right, and flips the sign of horizontal steps in the airborne and recoil states.
	 */
	public static boolean facingLeft;
	/**
	 * Each constructor call overwrites this, so the most recently built Hero picks the
	 * StageManager that all instances use.
	 */
	public static StageManager game;
	/**
	 * Set by move: true after a horizontal step goes through, false when a wall stops it; states
	 * 10, 13, 24 and 31 also clear it every tick.
	 */
	public static boolean moved = false;
	public static boolean paused = false;
	/**
	 * Read and cleared by state 5 when its table runs out; true leads to state 28, false to state
	 * 6.
	 */
	public static boolean landed = false;
	public static boolean hurt = false;
	short speed2 = 4;
	static byte animTick = 0;
	byte fallTimer;
	/**
	 * Ticks left before fire takes effect again; fire sets it to 10 and tick counts it down by one
	 * per call.
	 */
	byte fireCooldown;
	byte spare;
	byte frameWidth = 4;
	byte frameHeight = 4;
	/**
	 * Set by tick when health reaches 0 or the hero drops below the map.
	 */
	static boolean dead = false;
	byte frame;
	/**
	 * Indexed by frame; each row is a run of five-byte records read by drawFrames.
	 */
	byte[][] frameSprites;
	/**
	 * While true, key 53 leads to state 31 instead of 10, key 49 leads to state 33 instead of 13,
	 * key 48 does nothing, and drawFrames uses palette 3. State 24 sets it and setLevel clears it.
	 */
	static boolean inputLocked = false;
	byte[][] spriteBoxes;

	/**
	 * Set by key 50 during state 32 so that state 32 ends in state 5 instead of state 6.
	 */
	boolean sprung = false;
	boolean attacking = false;
	boolean extraFlag = false;
	boolean spareFlag = false;
	Vector items = new Vector();
	/**
	 * setState writes the state it replaces here and the requested state to nextState; tick makes
	 * nextState current at its start.
	 */
	public static byte previousState;
	public static byte nextState;
	public static byte extraState;

	public Hero(StageManager sprite) {
		game = sprite;
	}

	/**
	 * Resets the hero for a level: full health of 200, facing right, standing in state 9 and
	 * placed at the level's start point. Assigning super.state as well as calling setState makes
	 * state 9 current at once instead of on the next tick. For a level outside 0 to 5, x stays 0,
	 * speed stays 200 and y keeps its old value.
	 */
	public void setLevel(int level) {
		inputLocked = false;
		setState((byte) 9);
		inputLocked = false;
		super.state = 9;
		super.frameRate = 15;
		fallTimer = 0; fireCooldown = 0; speed2 = 4;
		x = 0;
		speed = 200;
		switch(level)
		{
			case 0:
				x = 20 ;
				y = 217;
				speed = 200;
				break;
			case 1:
				x = 50;
				y = 456;
				speed = 200;
				break;
			case 2:
				x = 10;
				y = 600;
				speed = 200;
				break;
			case 3:
				x = 18;
				y = 528;
				speed = 150;
				break;
			case 4:
				x = 15;
				y = 528;
				speed = 200;
				break;
			case 5:
				x = 56;
				y = 216;
				speed = 80;
				break;
		}

		health = 200;
		facingLeft = false;

		// A lives value of 60 is kept; any other value is set to 0.
		if (lives != 60) {
			lives = 0;
		}
	}

	/**
	 * move calls this after it puts the feet on a surface. Only states 15, 6 and 29 change, to
	 * state 27, which tick turns back into state 9 on the following tick.
	 */
	private void onHitGround() {
		int s = state;
		if (s == 15 || s == 6 || s == 29) {
			setState((byte) 27);
		}
	}

	/**
	 * Moves the hero by dx and y2 against the tile map in three passes: it pushes the box out of
	 * walls it already overlaps, then applies the vertical step, then the horizontal one. Each
	 * blocked step snaps the position to a tile boundary instead of being applied.
	 */
	public void move(int dx, int y2) {
		// State 31 gets its size from getPoseBox in update, so move leaves width and height as
		// they are in that state.
		if (state != 31) {
			setPoseSize(frame);
		}
		Level map = game.viewport;
		if (dx != 0) {
			// The left edge is tested near the feet (y - 5) and near the head. With a tile width
			// of 24 and x at 50, a blocked edge moves x to 48 + 24 = 72, the start of the next
			// tile.
			if (!map.isFreeOfCeiling(x, y - 5 - 0)) {
				x = (short) ((x / Level.tileWidth) * Level.tileWidth + Level.tileWidth);
			} else if (!map.isFreeOfCeiling(x, y - height + 2)) {
				x = (short) ((x / Level.tileWidth) * Level.tileWidth + Level.tileWidth);
			}

			// Same test for the right edge. With width 22 and x at 50, x + width is 72, which
			// gives 72 - 22 - 1 = 49, one pixel clear of the tile at 72.
			if (!map.isFreeOfCeiling(x + width, y - 5 - 0)) {
				x = (short) (((x + width) / Level.tileWidth) * Level.tileWidth - width - 1);
			} else if (!map.isFreeOfCeiling(x + width, y - height + 2)) {
				x = (short) (((x + width) / Level.tileWidth) * Level.tileWidth - width - 1);
			}
		}
		if (y2 > 0) {
			// A hit from checkSpringHit, tested at the position offset by the viewport's
			// platformDx/platformDy, carries the hero by platformDx and puts the feet at triggerY.
			if (map.checkSpringHit(x + map.platformDx, y + map.platformDy)) {
				x += map.platformDx;
				y = map.triggerY;
				onHitGround();
			} else if (!map.isFreeOfWall(x, y + y2)) {
				y = (short) (((y + y2) / Level.tileHeight) * Level.tileHeight + 0);
				onHitGround();
			} else if (!map.isFreeOfWall(x + width, y + y2)) {
				y = (short) (((y + y2) / Level.tileHeight) * Level.tileHeight + 0);
				onHitGround();
			} else {
				y += y2;
				// With nothing underneath, any state outside this list becomes state 15, so
				// walking off an edge starts a fall.
				if (state != 15 && state != 6 && state != 7 && state != 29 && state != 17 && state != 32
						&& state != 26) {
					setState((byte) 15);
				}
			}
		} else if (y2 < 0) {
			// Rising steps test the point above the centre of the head; if it is blocked, the step
			// is dropped and state 6 takes over.
			if (!map.isWalkable(x + width / 2, y + y2 - height)) {
				setState((byte) 6);
			} else {
				y += y2;
			}
		}
		if (dx != 0) {
			// Points at the leading edge for the step: the left edge when facing left, otherwise
			// the right edge, plus dx. The side depends on facingLeft, not on the sign of dx.
			int dx2 = dx + (facingLeft ? 0 : width);
			if (!map.isFreeOfCeiling(x + dx2, y - 5 - 0)) {
				moved = false;
				if (facingLeft) {
					x = (short) (((x + dx2) / Level.tileWidth) * Level.tileWidth + Level.tileWidth);
				} else {
					x = (short) (((x + dx2) / Level.tileWidth) * Level.tileWidth - width - 1);
				}
			} else if (!map.isFreeOfCeiling(x + dx2, y - height)) {
				moved = false;
				if (facingLeft) {
					x = (short) (((x + dx2) / Level.tileWidth) * Level.tileWidth + Level.tileWidth);
				} else {
					x = (short) (((x + dx2) / Level.tileWidth) * Level.tileWidth - width - 1);
				}
			} else {
				x += dx;
				moved = true;
				// The camera follows every free horizontal step except in states 10, 13 and 9.
				if (state != 10 && state != 13 && state != 9) {
					Level.cameraX += dx;
				}
			}
		}
		// Only when GameCanvas.currentState is 7 does the step push enemies and clamp x to 0
		// through mapSize[0] * 24 - 8. A 40-column map, for example, caps x at 952.
		if (GameCanvas.currentState == 7) {
			game.pushEnemies((byte) dx);
			x = (short) Math.max(0, x);
			x = (short) Math.min(x, map.mapSize[0] * 24 - 8);
		}
	}

	/**
	 * Draws at the drawX/drawY that tick set. It first loads hitOffsetX/hitOffsetY for the frame,
	 * then shifts drawX left by hitOffsetX, or by hitOffsetY when the hero faces left.
	 */
	public void update() {
		if (state == 31) {
			getPoseBox(frame);
		} else {
			setPoseSize(frame);
		}

		drawX += facingLeft ? -hitOffsetY : -hitOffsetX;
		if (state != 31) {
			// The palette argument selects an image bank. drawFrames adds 200 * palette to each
			// image index, so palette 2 and index 5 give image 405.
			drawFrames(drawX, drawY, frame, facingLeft, inputLocked ? 3 : 2);
		} else {
			drawPose(drawX, drawY, frame, facingLeft);
		}
	}

	/**
	 * Advances the hero one step. The pending state is adopted first, and drawX/drawY are zeroed
	 * so that states which add x and y end at the hero's position. The death check runs before the
	 * switch and is skipped while already in state 7, so the dying animation is not restarted.
	 */
	public void tick() {
		byte xOffset = 0;
		if (GameCanvas.currentState == 7) {
			// In canvas state 7, releasing the key turns running (state 0 or 1) back into
			// standing.
			if (!game.game.keyHeld) {
				if (state == 0 || state == 1) {
					setState((byte) 9);
				}
			}
		}
		hitOffsetX = hitOffsetY = 0;
		// setState already zeroed frameTimer, but some states count it up after requesting a
		// change. Example: state 5 requests 32 and then increments frameTimer to 1. This line
		// zeroes it again when the new state takes over.
		if (nextState != state) {
			frameTimer = 0;
			state = nextState;
		}
		drawY = 0;
		drawX = drawY;
		if (fireCooldown > 0) {
			fireCooldown--;
		}
		if (state != 7) {
			// Death also comes from falling more than 20 pixels past mapSize[1] * 24. For a 20-row
			// map, that means y above 500.
			if (health <= 0 || y > game.viewport.mapSize[1] * 24 + 20) {
				dead = true;
				health = 0;
				setState((byte) 7);
			}
		}

		switch (state) {
		case 9: // '\t'
			frame = 0;
			// Standing still only applies the downward check, so a floor that disappears starts a
			// fall.
			move(0, 5);
			drawX = x;
			drawY = y;
			break;

		case 34: // '"'
			// Pre-increment: frameTimer reaches 1 to 24 while below 25, so the camera moves down
			// 120 pixels in total and then stops. The state continues until resetIfIdle or another
			// input ends it.
			if (++frameTimer < 25) {
				Level.cameraY += 5;
			}
			drawY = y;
			drawX = x;
			break;

		case 33: // '!'
			attacking = true;
			frameTimer++;
			// Ends on the 35th tick, because frameTimer counts from 0.
			if (frameTimer == 35) {
				setState((byte) 9);
				attacking = false;
			}
			break;

		case 27: // '\033'
			// Landing lasts one tick showing frame 9 and then returns to standing.
			frame = 9;
			setState((byte) 9);
			drawX = x;
			drawY = y;
			break;

		case 31: // '\037'
			frameData = (new byte[] { 0, 1, 2, 3, 6, 7, 8, 4, 5, 9 });
			move(0, 5);
			// The entries here are pose numbers for drawPose, not frameSprites rows. After the
			// tenth entry the hero stands again.
			frame = frameData[frameTimer];
			moved = false;
			frameTimer++;
			if (frameTimer >= frameData.length) {
				setState((byte) 9);
			}
			drawX += x;
			drawY += y;
			break;

		case 23: // '\027'
			frameData = (new byte[] { 11, 10, 11, 10, 11, 10 });
			frame = frameData[frameTimer];
			int sy = 5;
			byte[] steps;
			if (!facingLeft) {
				steps = new byte[] { 10, 10, 10, 10, 10, 10 };
			} else {
				steps = new byte[] { -10, -10, -10, -10, -10, -10 };
			}
			// Six steps of 10 pixels in the facing direction, so up to 60 pixels unless a wall
			// stops it, then state 4.
			move(steps[frameTimer], sy);
			frameTimer++;
			if (frameTimer == frameData.length) {
				setState((byte) 4);
			}
			drawX += x;
			drawY += y;
			break;

		case 13: // '\r'
			frameData = (new byte[] { 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7,
					7, 7, 7, 7, 7, 8, 8, 8, 8, 8, 8, 8, 8, 8, 0, 0, 0 });
			// Effect 16 fires once at frameTimer 1. Effect 1 fires at frameTimer 16, 38 pixels
			// above the feet. The table entries equal to 8 (entries 19 to 27) shake the camera
			// through scrollCamera, and the state lasts 31 ticks.
			if (frameTimer == 1) {
				StageManager.addEffect(0, 0, 16, 0);
			}
			if (frameTimer == 16) {
				int effectX = x;
				int effectY = y - 38;
				StageManager.addEffect(effectX, effectY, 1, facingLeft ? 1 : 0);
			}
			frame = frameData[frameTimer];
			attacking = true;
			if (frame == 8) {
				scrollCamera();
			}
			moved = false;
			frameTimer++;
			if (frameTimer == frameData.length) {
				setState((byte) 9);
				attacking = false;
			}
			drawX = x;
			drawY = y;
			break;
		case 0: // '\0'
			frameData = (new byte[] { 1, 2, 3, 4 });
			frame = frameData[frameTimer];
			// Runs left at 6 pixels per tick with a 5-pixel drop check, looping frames 1 to 4
			// until a key release or resetIfIdle stops it.
			move(-6, 5);
			drawX += x;
			drawY += y;
			frameTimer++;
			if (frameTimer >= frameData.length) {
				frameTimer = 0;
			}
			break;
		case 1: // '\001'
			frameData = (new byte[] { 1, 2, 3, 4 });
			frame = frameData[frameTimer];
			move(6, 5);
			drawX += x;
			drawY += y;
			frameTimer++;
			if (frameTimer >= frameData.length) {
				frameTimer = 0;
			}
			break;

		case 5: // '\005'
			frameData = (new byte[] { 13, 13, 12, 11, 10, 11, 10 });
			frame = frameData[frameTimer];
			if (facingLeft) {
				move(-6, -10);
			} else {
				move(6, -10);
			}

			// From the fourth tick, the point 10 pixels beyond the leading edge and 25 above the
			// feet is checked with isSpikeAt. A hit switches to state 32 and snaps x to the tile
			// boundary on that side.
			if (game.viewport.isSpikeAt(
					facingLeft ? x - 10 : x + width + 10, y - 25)
					&& frameTimer > 2) {
				setState((byte) 32);
				if (facingLeft)
					x = (short) ((x / Level.tileWidth) * Level.tileWidth);
				else
					x = (short) (((x + width) / Level.tileWidth) * Level.tileWidth);
			}
			frameTimer++;
			// After the seventh tick the rise ends in state 6, or in state 28 when landed is set.
			if (frameTimer >= frameData.length) {
				if (!landed) {
					setState((byte) 6);
				} else {
					setState((byte) 28);
				}
				landed = false;
			}
			drawX += x;
			drawY += y;
			break;

		case 32: // ' '
			// No move call here, so the hero stays in place for five ticks. At entry 2 the facing
			// flips, and the draw offset comes from the table for the new facing.
			frameData = (new byte[] { 23, 23, 22, 22, 22 });
			frame = frameData[frameTimer];
			if (frameTimer == 2) {
				facingLeft = !facingLeft;
			}
			xOffset = (byte) ((facingLeft ? (new byte[] { 12, 12, 10, 10, 10 })
					: (new byte[] { -2, -2, -1, -1, -1 }))[frameTimer]);

			drawX = x + xOffset;
			drawY = y;
			frameTimer++;
			if (frameTimer == frameData.length) {
				if (sprung) {
					setState((byte) 5);
					sprung = false;
				} else {
					setState((byte) 6);
				}
			}
			break;

		case 6: // '\006'
			frameData = (new byte[] { 11, 10, 13, 13, 13, 13, 13 });
			// Past the seventh tick the frame holds at 13. This state ends only when move finds
			// ground and onHitGround switches to state 27.
			if (frameTimer < frameData.length) {
				frame = frameData[frameTimer];
			} else {
				frame = 13;
			}
			frameTimer++;
			if (facingLeft) {
				move(-6, 10);
			} else {
				move(6, 10);
			}
			drawX += x;
			drawY += y;
			break;

		case 15: // '\017'
			frame = 13;
			drawX += x;
			drawY += y;
			move(0, 10);
			break;

		case 7: // '\007'
			frameData = (new byte[] { 24, 24, 25, 25, 26, 26, 26, 26, 26, 26 });
			frame = frameData[frameTimer];
			// Entry 2 shifts the drawing 9 pixels up when facing left and 9 down otherwise. After
			// ten ticks the canvas moves to its state 15.
			byte[] offsets = (new byte[] { 0, 0, -9, 0, 0, 0, 0, 0, 0, 0, 0 });
			drawX = x;
			drawY = y
					+ (facingLeft ? (int) offsets[frameTimer]
							: -offsets[frameTimer]);
			frameTimer++;
			if (frameTimer == frameData.length) {
				GameCanvas.setState((byte) 15);
			}
			break;
		case 17: // '\021'
			frame = 24;
			frameTimer++;
			if (frameTimer == 4) {
				setState((byte) 9);
			}
			// Recoil slides 3 pixels per tick away from the facing direction for 4 ticks, then the
			// hero stands.
			move(!facingLeft ? -3 : 3, 1);
			drawX = x;
			drawY = y;
			break;
		case 10: // '\n'
			frameData = (new byte[] { 0, 21, 20, 20, 19, 18, 18, 17, 16, 15, 14 });
			frame = frameData[frameTimer];
			moved = false;
			frameTimer++;
			if (frameTimer == frameData.length) {
				setState((byte) 9);
			}
			drawX += x;
			drawY += y;
			break;

		case 24: // '\030'
			frameData = (new byte[] { 5, 6, 6, 6, 6 });
			move(0, 5);
			frameTimer++;
			moved = false;
			// frameTimer is incremented before the table is read, so entries 1 to 4 are shown and
			// entry 0 is not. Effect 11 fires at entry 4.
			if (frameTimer < frameData.length) {
				drawX += x;
				drawY += y;
				frame = frameData[frameTimer];
				if (frameTimer == 4) {
					int effectX = x - 1 + (facingLeft ? -10 : -3);
					int effectY = y;
					StageManager.addEffect(effectX, effectY, 11, facingLeft ? 1 : 0);
				}
				break;
			}
			// inputLocked is set on the fifth tick, and standing resumes on the eleventh tick.
			if (frameTimer == 5) {
				inputLocked = true;
			} else if (frameTimer == 11) {
				setState((byte) 9);
			}
			// keeps the hero off screen while the animation runs out
			drawX = -100;
			break;

		case 4: // '\004'
			// Holds frame 9 without moving; only keys leave this state.
			frame = 9;
			drawX += x;
			drawY += y;
			break;

		default:
			break;
		}
	}

	public void setState(byte newState) {
		frameTimer = 0;
		previousState = state;
		nextState = newState;
	}

	/**
	 * Numeric codes match the keypad digit characters used by MIDP Canvas (52 for '4', 54 for
	 * '6'), and each is paired with a negative code for the same action. Most keys act only from
	 * state 9 or state 4.
	 */
	public void handleKey(int key_num) {
		byte dx = 0;
		byte dy = 0;

		switch (key_num) {

		case -5:
		case 54:
			if (state == 9) {
				facingLeft = false;
				setState((byte) 1);
				dx = 0;
				dy = 0;

			} else if (state == 4) {
				// In state 4, pressing toward the other side only turns the hero; pressing in the
				// facing direction starts state 23.
				if (facingLeft) {
					facingLeft = false;
				} else {
					setState((byte) 23);
				}
			}
			break;

		case -2:
		case 52:
			if (state == 9) {
				facingLeft = true;
				setState((byte) 0);
				dx = 0;
				dy = 0;

			} else if (state == 4) {
				if (!facingLeft) {
					facingLeft = true;
				} else {
					setState((byte) 23);
				}
			}
			break;
		case -1:
		case 50:
			if (state == 9) {
				setState((byte) 5);
			} else if (state == 4) {
				// Leaving state 4 upward requires a walkable point 10 pixels above the head.
				if (game.viewport.isWalkable(x + width / 2, y - height - 10)) {
					setState((byte) 9);
				}
			}
			// This is checked on its own, so pressing the key during state 32 makes that state end
			// in a jump (state 5).
			if (state == 32) {
				sprung = true;
			}
			break;

		case -20:
		case 53: // '5'
			if (state == 9) {
				if (!inputLocked) {
					setState((byte) 10);
				} else {
					setState((byte) 31);
				}
			}

			break;

		case 48: // '0'
			if (state == 9 && !inputLocked) {
				// With 60 lives, the count goes to 0 and then to -20. Otherwise the action needs
				// comboLevel above 0, uses one level, and subtracts 20 from lives.
				if (lives == 60) {
					lives = 0;
					setState((byte) 24);
					game.timer = 300;
					lives -= 20;

				} else if (game.comboLevel > 0) {
					game.comboLevel--;
					setState((byte) 24);
					game.timer = 300;
					lives -= 20;
				}
			}
			break;

		case 49: // '1'
			// Uses one comboLevel. When inputLocked is set, it starts state 33 and adds effect 14
			// at the feet; otherwise it starts state 13.
			if (state == 9 && game.comboLevel > 0) {
				game.comboLevel--;
				if (inputLocked) {
					setState((byte) 33);
					int effectX = x;
					int effectY = y;
					StageManager.addEffect(effectX, effectY, 14, facingLeft ? 1 : 0);
				} else {
					setState((byte) 13);
				}
			}
			break;

		case -6:
		case 56: // '8'
			if (state == 9) {
				setState((byte) 4);
			} else if (state == 4) {
				setState((byte) 34);
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Cancels running, whether current or pending, and state 34, by requesting standing.
	 */
	public void resetIfIdle() {
		if (state == 0 || state == 1 || nextState == 0 || nextState == 1
				|| state == 34) {
			setState((byte) 9);
		}
	}

	/**
	 * Each record holds an image index, an x offset, a y offset, a mirrored x offset and a
	 * transform. A flipped draw uses the mirrored x offset and toggles bit 0 of the transform.
	 */
	private void drawFrames(int x, int y, int frame, boolean flip, int pal) {
		byte[] s = frameSprites[frame];
		// records of five: image, x offset, y offset, mirrored x offset, transform
		for (int j = 0; j < s.length; j += 5) {
			Image frameimg = SpriteRenderer.getImage(200
					* pal + s[j]);
			SpriteRenderer.drawImage(200
					* pal + s[j], x + s[j + (flip ? 3 : 1)],
					y + s[j + 2], 0, 0, frameimg
							.getWidth(),
					frameimg.getHeight(), 0x24, flip ? (byte) (s[j + 4] ^ 1)
							: s[j + 4], 30);
		}
	}

	/**
	 * Draws pose 0 to 10 as groups of cells, each record giving a group, x, y and mirrored x; the
	 * fifth byte is not read. Any other pose leaves fd null, and the loop then throws.
	 */
	public void drawPose(int x, int y, int frame, boolean flip) {
		byte[] fd = null;

		switch (frame) {
		case 0: // '\0'
			fd = (new byte[] { 0, 0, 0, 0, 0 });
			break;

		case 1: // '\001'
			fd = (new byte[] { 1, 0, 0, 0, 0 });
			break;

		case 2: // '\002'
			fd = (new byte[] { 2, 0, 0, 0, 0, 9, 14, -14, 3, 0 });
			break;

		case 3: // '\003'
			fd = (new byte[] { 3, 0, 0, 26, 0, 10, 34, -1, 0, 0 });
			break;

		case 4: // '\004'
			fd = (new byte[] { 4, 0, 0, 0, 0, 12, 15, -3, 3, 0 });
			break;

		case 5: // '\005'
			fd = (new byte[] { 5, 0, 0, 13, 0, 14, 27, -9, 0, 0 });
			break;

		case 6: // '\006'
			fd = (new byte[] { 6, 0, 0, 0, 0, 11, 4, -7, 12, 0 });
			break;

		case 7: // '\007'
			fd = (new byte[] { 7, 0, 0, 0, 0, 16, 14, -5, 0, 0 });
			break;

		case 8: // '\b'
			fd = (new byte[] { 8, 0, 0, 27, 0, 13, 27, -21, 0, 0 });
			break;

		case 9: // '\t'
			fd = (new byte[] { 5, 0, 0, 9, 0, 15, 26, -33, 0, 0 });
			break;
		case 10: // '\n'
			fd = (new byte[] { 5, 0, 0, 0, 0 });
			break;

		}
		for (int j = 0; j < fd.length; j += 5) {
			drawCells(x + fd[j + (flip ? 3 : 1)], y
					+ fd[j + 2], fd[j], flip);
		}
	}

	/**
	 * Draws one cell group from 0 to 16. Any other value leaves data null. Groups below 9 use
	 * image 24 with cellRects; the rest use image 21 with altCellRects.
	 */
	public void drawCells(int x, int y, int frame, boolean trans) {
		byte[] data = null;
		switch (frame) {
		case 0: // '\0'
			data = (new byte[] { 2, 8, -19, 14, 0, 22, 2, -24, 25, 0, 38, 19,
					-26, 0, 0, 8, 2, -10, 11, 0, 35, 0, 0, 28, 0, 5, 17, 0, 6,
					0 });
			break;

		case 1: // '\001'
			data = (new byte[] { 13, 17, -19, 11, 0, 23, 10, -21, 20, 0, 8,
					12, -10, 5, 0, 35, 10, 0, 22, 0, 5, 27, 0, 0, 0, 44, 6,
					-25, 27, 0, 42, 2, -28, 30, 0, 42, 0, -30, 32, 0 });
			break;

		case 2: // '\002'
			data = (new byte[] { 46, 20, -24, 26, 0, 15, 14, -17, 25, 0, 10,
					10, -9, 23, 0, 17, 8, -4, 37, 0, 16, 0, 0, 44, 0, 34, 26, 0,
					20, 0, 11, 27, -13, 16, 0, 39, 36, -9, 8, 0, 40, 44, -6, 0,
					0 });
			break;

		case 3: // '\003'
			data = (new byte[] { 46, 21, -23, 6, 0, 12, 13, -15, 7, 0, 28, 10,
					-9, 6, 0, 20, 21, 0, 0, 0, 17, 8, -4, 18, 0, 16, 0, 0, 25,
					0 });
			break;

		case 4: // '\004'
			data = (new byte[] { 14, 6, -18, 21, 0, 9, 17, -19, 12, 0, 6, 7,
					-8, 14, 0, 24, 0, 0, 27, 0, 32, 18, 0, 14, 0, 44, 25, -15,
					9, 0, 42, 29, -10, 4, 0, 45, 34, -7, 0, 0 });
			break;

		case 5: // '\005'
			data = (new byte[] { 1, 4, -18, 20, 0, 3, 16, -22, 12, 0, 43, 22,
					-37, 10, 0, 42, 26, -39, 5, 1, 42, 31, -44, 0, 1, 6, 7, -8,
					12, 0, 24, 0, 0, 25, 0, 32, 18, 0, 12, 0 });
			break;

		case 6: // '\006'
			data = (new byte[] { 46, 20, -27, 8, 0, 0, 14, -12, 7, 0, 18, 9,
					-4, 15, 0, 27, 0, 0, 25, 0, 33, 23, -7, 3, 0, 37, 27, 0, 0,
					0 });
			break;

		case 7: // '\007'
			data = (new byte[] { 46, 20, -26, 25, 0, 7, 12, -18, 14, 0, 21,
					13, -10, 30, 0, 31, 8, -4, 34, 0, 26, 0, 0, 43, 0, 25, 21,
					-7, 24, 0, 37, 24, 0, 20, 0, 41, 37, -27, 0, 0 });
			break;

		case 8: // '\b'
			data = (new byte[] { 46, 22, -25, 0, 0, 4, 9, -17, 1, 0, 29, 18,
					-9, 0, 0, 19, 8, -9, 10, 0, 36, 0, 0, 15, 0, 30, 21, 0, 0,
					0 });
			break;

		case 9: // '\t'
			data = (new byte[] { 0, 0, -11, 11, 0, 1, 10, 0, 0, 0 });
			break;

		case 10: // '\n'
			data = (new byte[] { 2, 0, 0, 0, 0, 10, 6, -20, 10, 0 });
			break;

		case 11: // '\013'
			data = (new byte[] { 4, 0, 0, 0, 0 });
			break;

		case 12: // '\f'
			data = (new byte[] { 3, 0, 0, 9, 0, 9, 11, 0, 0, 0 });
			break;

		case 13: // '\r'
			data = (new byte[] { 5, 0, 0, 0, 0 });
			break;

		case 14: // '\016'
			data = (new byte[] { 6, 0, -24, 1, 0, 12, 6, 0, 0, 0 });
			break;

		case 15: // '\017'
			data = (new byte[] { 8, 0, 0, 0, 0 });
			break;

		case 16: // '\020'
			data = (new byte[] { 7, 0, 0, 20, 0, 11, 17, -5, 0, 0 });
			break;
		}
		// records of five: cell, x offset, y offset, mirrored x offset, transform
		for (int j = 0; j < data.length; j += 5) {
			byte key = 0;
			// When mirrored, the transform is swapped in pairs, 0 with 1 and 2 with 3. Unmirrored
			// draws use the stored transform as it is.
			switch (data[j + 4]) {
			case 0: // '\0'
				key = 1;
				break;

			case 1: // '\001'
				key = 0;
				break;

			case 2: // '\002'
				key = 3;
				break;

			case 3: // '\003'
				key = 2;
				break;
			}
			if (frame < 9) {
				SpriteRenderer.drawRegion(24, x + data[j + (trans ? 3 : 1)],
						y + data[j + 2], cellRects[data[j]], 36, trans ? key
								: data[j + 4], 30);
			} else {
				SpriteRenderer.drawRegion(21, x + data[j + (trans ? 3 : 1)],
						y + data[j + 2], altCellRects[data[j]], 36, trans ? key
								: data[j + 4], 30);
			}
		}
	}

	/**
	 * hitOffsetX/Y come from the data2 row for the field frame; move and update both pass that
	 * field as the argument. The switch sets height by frame, frames 27 to 31 set only height, and
	 * width always ends at 22 after the switch.
	 */
	public void setPoseSize(int frame) {
		hitOffsetX = hitOffsetY = 0;
		byte data2[][] = { { 0, 0, 1, 0 }, { -5, 9, -4, 0 }, { 2, 6, -5, 0 },
				{ -6, 10, -4, 0 }, { 1, 8, -5, 0 }, { 0, 6, 0, 0 },
				{ 3, 10, -7, 0 }, { 3, 0, 10, 0 }, { 0, 1, -3, 0 },
				{ 0, -4, -13, 0 }, { 0, -5, -18, 0 }, { 2, -6, -20, 1 },
				{ 3, -2, -4, 0 }, { 5, -7, 6, 0 }, { -6, 0, 1, 0 },
				{ -7, 19, -1, 0 }, { -7, 9, 6, 0 }, { -2, 6, -2, 0 },
				{ 4, 10, -4, 0 }, { 0, 6, 0, 0 }, { 0, 6, -2, 0 },
				{ 0, 1, -4, 0 }, { 0, 4, -3, 0 }, { 1, 6, -3, 0 },
				{ 1, -2, -5, 0 }, { 29, -15, -10, 0 }, { 32, -17, -25, 0 } };
		hitOffsetX = data2[this.frame][0];
		hitOffsetY = data2[this.frame][1];
		switch (frame) {
		case 0: // '\0'
			width = 22;
			height = 37;
			break;

		case 1: // '\001'
			width = 26;
			height = 32;
			break;

		case 2: // '\002'
			width = 30;
			height = 31;
			break;

		case 3: // '\003'
			width = 26;
			height = 32;
			break;

		case 4: // '\004'
			width = 31;
			height = 31;
			break;

		case 5: // '\005'
			width = 28;
			height = 36;
			break;

		case 6: // '\006'
			width = 35;
			height = 29;
			break;

		case 7: // '\007'
			width = 25;
			height = 46;
			break;

		case 8: // '\b'
			width = 23;
			height = 33;
			break;

		case 9: // '\t'
			width = 18;
			height = 23;
			break;

		case 10: // '\n'
			width = 17;
			height = 18;
			break;

		case 11: // '\013'
			width = 18;
			height = 17;
			break;

		case 12: // '\f'
			width = 23;
			height = 32;
			break;

		case 13: // '\r'
			width = 20;
			height = 42;
			break;

		case 14: // '\016'
			width = 16;
			height = 37;
			break;

		case 15: // '\017'
			width = 34;
			height = 35;
			break;

		case 16: // '\020'
			width = 24;
			height = 42;
			break;

		case 17: // '\021'
			width = 26;
			height = 34;
			break;

		case 18: // '\022'
			width = 36;
			height = 32;
			break;

		case 19: // '\023'
			width = 28;
			height = 36;
			break;

		case 20: // '\024'
			width = 28;
			height = 34;
			break;

		case 21: // '\025'
			width = 23;
			height = 32;
			break;

		case 22: // '\026'
			width = 26;
			height = 34;
			break;

		case 23: // '\027'
			width = 29;
			height = 33;
			break;

		case 24: // '\030'
			width = 21;
			height = 31;
			break;

		case 25: // '\031'
			width = 36;
			height = 26;
			break;

		case 26: // '\032'
			width = 45;
			height = 11;
			break;

		case 27: // '\033'
			height = 37;
			break;

		case 28: // '\034'
			height = 39;
			break;

		case 29: // '\035'
			height = 39;
			break;

		case 30: // '\036'
			height = 39;
			break;

		case 31: // '\037'
			height = 39;
			break;
		}
		width = 22;
	}

	/**
	 * Used for state 31 in place of setPoseSize. It sets width to 15 and height is left unchanged.
	 * For pose 3, hitOffsetY becomes 37 + 8 = 45, so a hero facing left is drawn 45 pixels further
	 * left. It also returns the two offsets as bytes.
	 */
	public byte[] getPoseBox(int frame) {
		hitOffsetX = hitOffsetY = 0;
		int data2[][] = { { 1, 10, -2, 0 }, { 11, 4, 0, 0 }, { 0, 30, -1, 0 },
				{ 0, 37, -8, 0 }, { 0, 16, -5, 0 }, { 0, 27, -3, 0 },
				{ 0, 12, -4, 0 }, { 0, 29, -3, 0 }, { 1, 32, 3, 0 },
				{ 0, 23, 14, 0 }, { 0, 14, 14, 0 } };
		hitOffsetX = data2[frame][0];
		hitOffsetY = data2[frame][1];

		width = 15;
		hitOffsetX += 0;
		hitOffsetY += 8;
		byte[] data = new byte[2];
		data[0] = (byte) hitOffsetX;
		data[1] = (byte) hitOffsetY;
		return data;
	}

	public void fire(int tpe) {
		// Ignored during the cooldown and in states 7 and 24. States 4 and 23 take the health loss
		// without the recoil state.
		if (fireCooldown != 0 || state == 7 || state == 24) {
			return;
		}
		if (state != 4 && state != 23) {
			setState((byte) 17);
		}

		health -= tpe;
		fireCooldown = 10;
		// The effect is placed near the middle of the box. With width 22 and height 37, that is x
		// + 6 and y - 18.
		StageManager.addEffect(x + width / 2 - 5, y - height / 2, 2,
				facingLeft ? 1 : 0);
	}

	public void scrollCamera() {
		// Alternates 4 pixels down and up on even and odd frameCount values, then keeps the camera
		// between 0 and the map height minus the view height.
		Level.cameraY += (short) (StageManager.frameCount % 2 == 0 ? 4 : -4);
		Level.cameraY = (short) Math.max(Level.cameraY, 0);
		int top = Level.cameraY;
		int rows = game.viewport.mapSize[1];
		int mapHeight = rows * Level.tileHeight;
		Level.cameraY = (short) Math.min(top, mapHeight - Level.viewHeight);
	}

	public void drawBox(int x, int y, int index, boolean flip, byte imageId) {
		// Five source rectangles, each x, y, width, height, laid side by side so that each x is
		// the previous x plus its width; index must be 0 to 4.
		byte boxes[][] = { { 0, 2, 22, 37 }, { 22, 0, 15, 39 },
				{ 37, 0, 23, 39 }, { 60, 0, 17, 39 }, { 77, 0, 16, 39 } };
		byte box[] = boxes[index];
		SpriteRenderer.drawRegion(imageId, x, y, box, 0x24, flip ? (byte) 1
				: (byte) 0, 30);
	}

	/**
	 * Source rectangles (x, y, width, height) in image 24, indexed by the cell byte of drawCells
	 * records for groups 0 to 8.
	 */
	byte[][] cellRects = {
			{ 0, 0, 13, 18 },
			{ 13, 0, 12, 15 },
			{ 25, 0, 11, 15 },
			{ 36, 0, 8, 15 },
			{ 44, 0, 18, 11 },
			{ 62, 0, 10, 10 },

			{ 0, 18, 17, 10 },
			{ 17, 15, 25, 11 },
			{ 42, 11, 20, 9 },
			{ 63, 10, 9, 11 },
			{ 43, 20, 19, 8 },
			{ 63, 21, 9, 8 },

			{ 0, 28, 13, 12 },
			{ 13, 28, 9, 12 },
			{ 22, 27, 11, 13 },
			{ 33, 28, 13, 10 },
			{ 46, 28, 8, 9 },
			{ 54, 28, 7, 5 },
			{ 62, 29, 10, 9 },
			{ 51, 33, 10, 8 }, { 0, 40, 12, 9 }, { 12, 40, 8, 8 },
			{ 20, 40, 6, 8 }, { 26, 40, 7, 7 }, { 33, 38, 11, 9 },
			{ 45, 38, 6, 8 }, { 53, 41, 8, 8 }, { 63, 38, 9, 8 }, { 0, 49, 17, 6 },
			{ 17, 48, 10, 8 }, { 27, 47, 7, 9 }, { 34, 47, 9, 8 },
			{ 44, 46, 6, 8 }, { 53, 49, 8, 7 }, { 61, 46, 6, 9 }, { 67, 46, 5, 10 },
			{ 0, 55, 13, 9 }, { 13, 55, 7, 7 }, { 20, 56, 14, 3 },
			{ 34, 55, 8, 5 }, { 42, 55, 8, 4 }, { 50, 56, 14, 6 }, { 65, 56, 5, 6 },
			{ 43, 60, 4, 3 }, { 20, 59, 4, 4 }, { 24, 59, 4, 4 }, { 28, 59, 6, 5 } };

	/**
	 * Source rectangles in image 21 for drawCells groups 9 to 16.
	 */
	byte[][] altCellRects = {
			{ 0, 0, 24, 10 },
			{ 0, 10, 25, 11 },
			{ 25, 0, 25, 20 },
			{ 50, 0, 11, 8 },
			{ 50, 8, 18, 9 },
			{ 0, 21, 28, 18 },
			{ 28, 20, 21, 19 },
			{ 49, 17, 17, 14 },

			{ 0, 39, 19, 17 }, { 20, 39, 9, 11 }, { 20, 51, 9, 3 },
			{ 30, 39, 20, 15 }, { 50, 31, 16, 24 } };

}
