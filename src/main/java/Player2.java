/*
 * Moves a player character through a numeric state machine. handleKey turns key codes into state
 * requests through setState. update applies the pending nextState, then runs that state's
 * per-update logic: it steps the animation timer, picks a frame and calls move for motion checked
 * against the map. move resolves wall, ground, ceiling and carrier contact with the game's
 * MapView, scrolls the view and clamps the position. draw renders the frame with drawParts, or
 * through drawSpriteSet and drawPose, after loadDimensions or getFrameOffset has set the width,
 * height and margins. State changes are deferred, and many fields are static and shared by every
 * instance.
 */
import java.util.Vector;

public final class Player2 extends GameObject {

    /**
     * Entered when a jump ends, when the ceiling stops a rise, or after a grab without a jump
     * request. update moves it 6 px sideways in the facing direction until move lands it through
     * checkLanding.
     */
    public static final byte STATE_JUMP_FALL = 6;

    /**
     * Entered from idle by the select key while not transformed. update plays its 11 frames once
     * with moved held false, then requests idle (9).
     */
    public static final byte STATE_ATTACK = 10;

    /**
     * Same value as the update case that walks 6 px left per update with gravity 5.
     */
    public static final byte STATE_WALK_LEFT = 0;
    /**
     * Decides which edge move tests for horizontal blocking, which offset column the draw routines
     * read, and the sign of the jump, fall and roll steps.
     */
    public static boolean facingLeft;
    /**
     * Static and set by the constructor, so every instance uses the scene passed to the most
     * recent constructor call.
     */
    public static GameScene game;
    /**
     * Written by move: true after an unblocked horizontal step, false when a wall stops it. The
     * attack, summon, transform and state 31 cases also clear it each update.
     */
    public static boolean moved = false;
    public static boolean paused = false;
    /**
     * Read when the jump (state 5) ends: if set, state 28 replaces the fall, and the flag is
     * cleared either way.
     */
    public static boolean attackRequested = false;
    public static boolean visible2 = false;
    Vector bullets = new Vector();
    public static byte prevState;
    /**
     * Written by setState and applied at the start of update. Because it is static, a request made
     * on one instance is seen by every instance.
     */
    public static byte nextState;
    public static byte lastInput;
    short stepSize = 4;
    static byte lives;
    /**
     * Set to 10 by a successful hurt and decremented once per update, so hurt accepts another hit
     * only once it is back at 0.
     */
    byte frameTimer;
    byte cooldown;
    byte mode;
    byte frontInset = 4;
    byte backInset = 4;
    static boolean died = false;
    /**
     * Index chosen each update, used by loadDimensions for size and margins and by the draw
     * routines to pick a part list.
     */
    byte frame;
    /**
     * Indexed by frame in drawParts. Each row holds five-byte entries whose first byte selects a
     * row of tileTable.
     */
    byte[][] partTable;
    static boolean transformed = false;
    byte[][] tileTable;
    boolean jumpRequested = false;
    /**
     * True for the whole of states 13 and 33, and cleared when each of them finishes.
     */
    boolean invulnerable = false;
    boolean swimming = false;
    boolean wasHit = false;
    // Counts the updates since the last setAction.
    int actionTime;
    /**
     * Rows used by drawPose for poses below 9, selected by the first byte of each five-byte pose
     * entry. Each four-byte row is passed to queueSpriteBytes unchanged.
     */
    byte[][] smallSprites;
    /**
     * Rows used by drawPose for poses 9 and above, indexed the same way as smallSprites.
     */
    byte[][] largeSprites;

    public Player2(GameScene game) {
        this.smallSprites = new byte[][]{
            {0, 0, 13, 18},
            {13, 0, 12, 15},
            {25, 0, 11, 15},
            {36, 0, 8, 15},
            {44, 0, 18, 11},
            {62, 0, 10, 10},
            {0, 18, 17, 10},
            {17, 15, 25, 11},
            {42, 11, 20, 9},
            {63, 10, 9, 11},
            {43, 20, 19, 8},
            {63, 21, 9, 8},
            {0, 28, 13, 12},
            {13, 28, 9, 12},
            {22, 27, 11, 13},
            {33, 28, 13, 10},
            {46, 28, 8, 9},
            {54, 28, 7, 5},
            {62, 29, 10, 9},
            {51, 33, 10, 8},
            {0, 40, 12, 9},
            {12, 40, 8, 8},
            {20, 40, 6, 8},
            {26, 40, 7, 7},
            {33, 38, 11, 9},
            {45, 38, 6, 8},
            {53, 41, 8, 8},
            {63, 38, 9, 8},
            {0, 49, 17, 6},
            {17, 48, 10, 8},
            {27, 47, 7, 9},
            {34, 47, 9, 8},
            {44, 46, 6, 8},
            {53, 49, 8, 7},
            {61, 46, 6, 9},
            {67, 46, 5, 10},
            {0, 55, 13, 9},
            {13, 55, 7, 7},
            {20, 56, 14, 3},
            {34, 55, 8, 5},
            {42, 55, 8, 4},
            {50, 56, 14, 6},
            {65, 56, 5, 6},
            {43, 60, 4, 3},
            {20, 59, 4, 4},
            {24, 59, 4, 4},
            {28, 59, 6, 5}
        };
        this.largeSprites = new byte[][]{
            {0, 0, 24, 10},
            {0, 10, 25, 11},
            {25, 0, 25, 20},
            {50, 0, 11, 8},
            {50, 8, 18, 9},
            {0, 21, 28, 18},
            {28, 20, 21, 19},
            {49, 17, 17, 14},
            {0, 39, 19, 17},
            {20, 39, 9, 11},
            {20, 51, 9, 3},
            {30, 39, 20, 15},
            {50, 31, 16, 24}
        };
        
        Player2.game = game;
    }

    public void loadLevel(int level) {
        Player2.transformed = false;
        // Requesting idle through setState and also assigning state directly makes idle current at
        // once, so update sees no pending change.
        this.setState((byte) 9);
        transformed = false;
        this.state = 9;
        this.power = 15;
        this.frameTimer = 0;
        this.cooldown = 0;
        this.stepSize = 4;
        // Level numbers outside 0 to 5 start at x 0 and keep y from the previous level.
        this.posX = 0;
        this.maxLife = 200;
        switch (level) {
            case 0: {
                this.posX = 20;
                this.posY = 217;
                this.maxLife = 200;
                break;
            }
            case 1: {
                this.posX = 50;
                this.posY = 456;
                this.maxLife = 200;
                break;
            }
            case 2: {
                this.posX = 10;
                this.posY = 600;
                this.maxLife = 200;
                break;
            }
            case 3: {
                this.posX = 18;
                this.posY = 528;
                this.maxLife = 150;
                break;
            }
            case 4: {
                this.posX = 15;
                this.posY = 528;
                this.maxLife = 200;
                break;
            }
            case 5: {
                this.posX = 56;
                this.posY = 216;
                this.maxLife = 80;
                break;
            }
        }
        // Life starts full each level, for example 80 on level 5 and 150 on level 3.
        this.life = this.maxLife;
        Player2.facingLeft = false;
        // An energy of 60 survives a level load; any other value is cleared.
        if (this.energy != 60) {
            this.energy = 0;
        }
    }

    /**
     * Called by move when downward motion is stopped by ground or a carrier. Only the falling
     * states 15, 6 and 29 become landing (27), which update turns into idle on the following
     * update.
     */
    private void checkLanding() {
        if (this.state == 15 || this.state == STATE_JUMP_FALL || this.state == 29) {
            this.setState((byte) 27);
        }
    }

    /**
     * step is the horizontal change in pixels, negative for left. gravity is the vertical change,
     * positive downward. The order is: push out of walls already overlapping, then vertical
     * motion, then the horizontal step, then enemy hits and clamping.
     */
    public void move(int step, int gravity) {
        // In state 31 the width stays the one getFrameOffset set during draw, instead of being
        // refreshed from the frame table.
        if (this.state != 31) {
            this.loadDimensions(this.frame);
        }
        MapView map = game.stage;
        if (step != 0) {
            // If the left edge already sits in a closed tile at foot level or near the head, posX
            // moves to the start of the next tile column. With a tile width of 24, posX 50 becomes
            // 48 + 24 = 72.
            if (!map.isOpenAt(this.posX, this.posY - 5)) {
                this.posX = (short) (this.posX / MapView.tileWidth * MapView.tileWidth + MapView.tileWidth);
            } else if (!map.isOpenAt(this.posX, this.posY - this.height + 2)) {
                this.posX = (short) (this.posX / MapView.tileWidth * MapView.tileWidth + MapView.tileWidth);
            }
            // A right edge inside a closed tile puts the player one pixel left of that column.
            // With width 22 and tile width 24, a right edge at 80 gives 72 - 22 - 1 = 49.
            if (!map.isOpenAt(this.posX + this.width, this.posY - 5)) {
                this.posX = (short) ((this.posX + this.width) / MapView.tileWidth * MapView.tileWidth - this.width - 1);
            } else if (!map.isOpenAt(this.posX + this.width, this.posY - this.height + 2)) {
                this.posX = (short) ((this.posX + this.width) / MapView.tileWidth * MapView.tileWidth - this.width - 1);
            }
        }
        if (gravity > 0) {
            // Standing on a carrier, the player moves with its carryDx and takes its surface
            // height carryY. This is checked before the tile tests so a moving surface wins over
            // static ground.
            if (map.hitTestTraps(this.posX + map.carryDx, this.posY + map.carryDy)) {
                this.posX += map.carryDx;
                this.posY = map.carryY;
                this.checkLanding();
            } else if (!map.isFree(this.posX, this.posY + gravity)) {
                this.posY = (short) ((this.posY + gravity) / MapView.tileHeight * MapView.tileHeight);
                this.checkLanding();
            } else if (!map.isFree(this.posX + this.width, this.posY + gravity)) {
                this.posY = (short) ((this.posY + gravity) / MapView.tileHeight * MapView.tileHeight);
                this.checkLanding();
            } else {
                this.posY += gravity;
                // Free fall: a state outside the falling, dying, recoil, grab and 26 group
                // switches to 15. This is how walking or idling off a ledge starts a fall.
                if (this.state != 15 && this.state != STATE_JUMP_FALL && this.state != 7 && this.state != 29 && this.state != 17 && this.state != 32 && this.state != 26) {
                    this.setState((byte) 15);
                }
            }
        } else if (gravity < 0) {
            // Checks the head at horizontal centre (posY+gravity-height). A blocked ceiling ends
            // the rise by switching to STATE_JUMP_FALL, which moves downward by 10 per update.
            if (!map.isWalkable(this.posX + this.width / 2, this.posY + gravity - this.height)) {
                this.setState(STATE_JUMP_FALL);
            } else {
                this.posY += gravity;
            }
        }
        if (step != 0) {
            // The tested edge is chosen by facingLeft rather than by the sign of step: it is the
            // left edge plus step when facing left, and the right edge plus step otherwise.
            int edge = step + (Player2.facingLeft ? 0 : this.width);
            // Blocking is checked at foot level and then at the head. Either hit snaps posX flush
            // against the tile column and reports moved false, so the step is not applied.
            if (!map.isOpenAt(this.posX + edge, this.posY - 5)) {
                Player2.moved = false;
                if (Player2.facingLeft) {
                    this.posX = (short) ((this.posX + edge) / MapView.tileWidth * MapView.tileWidth + MapView.tileWidth);
                } else {
                    this.posX = (short) ((this.posX + edge) / MapView.tileWidth * MapView.tileWidth - this.width - 1);
                }
            } else if (!map.isOpenAt(this.posX + edge, this.posY - this.height)) {
                Player2.moved = false;
                if (Player2.facingLeft) {
                    this.posX = (short) ((this.posX + edge) / MapView.tileWidth * MapView.tileWidth + MapView.tileWidth);
                } else {
                    this.posX = (short) ((this.posX + edge) / MapView.tileWidth * MapView.tileWidth - this.width - 1);
                }
            } else {
                this.posX += step;
                Player2.moved = true;
                // The view follows the player except in the attack, state 13 and idle. Those states
                // still take this branch when step is non-zero.
                if (this.state != STATE_ATTACK && this.state != 13 && this.state != 9) {
                    MapView.scrollX += step;
                }
            }
        }
        // Enemy contact and clamping happen only while the canvas is playing. x is kept between 0
        // and mapSize[0] * 24 - 8, so a 30-column map allows at most 712.
        if (GameCanvas.state == GameCanvas.STATE_PLAYING) {
            game.hitEnemies((byte) step);
            this.posX = (short) Math.max(0, this.posX);
            this.posX = (short) Math.min(this.posX, map.mapSize[0] * 24 - 8);
        }
    }

    /**
     * Must follow update, which resets drawX and drawY and then sets them. draw then subtracts the
     * margin for the facing side, so a second draw without an update would shift the image twice.
     */
    public void draw() {
        if (this.state == 31) {
            this.getFrameOffset(this.frame);
        } else {
            this.loadDimensions(this.frame);
        }
        this.drawX += (Player2.facingLeft ? -this.marginLeft : -this.marginRight);
        if (this.state != 31) {
            // transformed picks the second image for the same part layout. State 31 draws through
            // the fixed pose tables instead of partTable.
            this.drawParts(this.drawX, this.drawY, this.frame, Player2.facingLeft, transformed ? (byte) 58 : 44);
        } else {
            this.drawSpriteSet(this.drawX, this.drawY, this.frame, Player2.facingLeft);
        }
    }

    /**
     * Per-update order: count actionTime, stop walking if no key is held, clear the margins, apply
     * the pending state, clear the draw position, tick the cooldown, check for death, then run the
     * current state's case.
     */
    public void update() {
        ++this.actionTime;
        // Walking (0 or 1) continues only while a key is held. Releasing the key requests idle,
        // which takes effect on the next update.
        if (GameCanvas.state == GameCanvas.STATE_PLAYING && !game.canvas.keyHeld && (this.state == 0 || this.state == 1)) {
            this.setState((byte) 9);
        }
        this.marginRight = 0;
        this.marginLeft = 0;
        // A request made by handleKey or by the previous update's case takes effect here. A
        // setState inside the switch below therefore shows only on the next update.
        if (this.nextState != this.state) {
            this.timer = 0;
            this.state = this.nextState;
        }
        // Zeroed so that the += in most cases yields posX and posY. Cases that assign directly
        // give the same result without depending on this.
        this.drawX = 0;
        this.drawY = 0;
        if (this.cooldown > 0) {
            --this.cooldown;
        }
        // life works as a pool that hurt() drains. Reaching zero, or dropping more than 20 px
        // below the map's bottom row (20 rows gives 20*24+20 = 500), enters state 7 once. The
        // state != 7 guard stops the death sequence from restarting every update.
        if (this.state != 7 && (this.life <= 0 || this.posY > game.stage.mapSize[1] * 24 + 20)) {
            Player2.died = true;
            this.life = 0;
            this.setState((byte) 7);
        }
        switch (this.state) {
            case 0: {
                // Frames 1 to 4 cycle while the player moves 6 px left with gravity 5. The timer
                // wraps to 0 after the fourth frame.
                this.data = new byte[]{1, 2, 3, 4};
                this.frame = this.data[this.timer];
                this.move(-6, 5);
                this.drawX += this.posX;
                this.drawY += this.posY;
                ++this.timer;
                if (this.timer >= this.data.length) {
                    this.timer = 0;
                    break;
                }
                break;
            }
            case 1: {
                this.data = new byte[]{1, 2, 3, 4};
                this.frame = this.data[this.timer];
                this.move(6, 5);
                this.drawX += this.posX;
                this.drawY += this.posY;
                ++this.timer;
                if (this.timer >= this.data.length) {
                    this.timer = 0;
                    break;
                }
                break;
            }
            case 4: {
                // The crouch holds frame 9 and never calls move, so it neither falls nor moves.
                // Keys leave it through roll, stand or scroll.
                this.frame = 9;
                this.drawX += this.posX;
                this.drawY += this.posY;
                break;
            }
            case 5: {
                // The jump lasts 7 updates, each moving 10 px up and 6 px sideways. The grab test
                // runs only when the timer is 3 to 6, so a wall is not caught at the very start of
                // the jump.
                this.data = new byte[]{13, 13, 12, 11, 10, 11, 10};
                this.frame = this.data[this.timer];
                if (Player2.facingLeft) {
                    this.move(-6, -10);
                } else {
                    this.move(6, -10);
                }
                // A climbable cell 10 px beyond the leading edge and 25 px above the feet starts
                // the grab state. setState zeroes the timer, so the increment below cannot end the
                // jump in the same update.
                if (game.stage.isClimbable(Player2.facingLeft ? (this.posX - 10) : (this.posX + this.width + 10), this.posY - 25) && this.timer > 2) {
                    this.setState((byte) 32);
                    // snap to the left edge of the tile column being grabbed
                    if (Player2.facingLeft) {
                        final short tileColumn = (short) (this.posX / MapView.tileWidth);
                        this.posX = (short) (tileColumn * MapView.tileWidth);
                    } else {
                        final short tileColumn2 = (short) ((this.posX + this.width) / MapView.tileWidth);
                        this.posX = (short) (tileColumn2 * MapView.tileWidth);
                    }
                }
                if (++this.timer >= this.data.length) {
                    if (!Player2.attackRequested) {
                        this.setState(STATE_JUMP_FALL);
                    } else {
                        this.setState((byte) 28);
                    }
                    Player2.attackRequested = false;
                }
                this.drawX += this.posX;
                this.drawY += this.posY;
                break;
            }
            case 6: {
                // Frames come from the table for seven updates and then stay at 13. The fall
                // continues until move calls checkLanding.
                this.data = new byte[]{11, 10, 13, 13, 13, 13, 13};
                if (this.timer < this.data.length) {
                    this.frame = this.data[this.timer];
                } else {
                    this.frame = 13;
                }
                ++this.timer;
                if (Player2.facingLeft) {
                    this.move(-6, 10);
                } else {
                    this.move(6, 10);
                }
                this.drawX += this.posX;
                this.drawY += this.posY;
                break;
            }
            case 7: {
                this.data = new byte[]{24, 24, 25, 25, 26, 26, 26, 26, 26, 26};
                this.frame = this.data[this.timer];
                // Only the third update moves the drawing: 9 px up when facing left and 9 px down
                // when facing right, because the shift is negated for right.
                final byte[] shifts = {0, 0, -9, 0, 0, 0, 0, 0, 0, 0, 0};
                this.drawX = this.posX;
                this.drawY = this.posY + (Player2.facingLeft ? shifts[this.timer] : (-shifts[this.timer]));
                // After the tenth frame the canvas switches to its closing-bars state. The player
                // stays in state 7 from here.
                if (++this.timer == this.data.length) {
                    GameCanvas.setState(GameCanvas.STATE_CLOSING_BARS);
                    break;
                }
                break;
            }
            case 9: {
                this.frame = 0;
                // Idle still applies gravity 5, so with no ground below, move switches it to the
                // fall (15).
                this.move(0, 5);
                this.drawX = this.posX;
                this.drawY = this.posY;
                break;
            }
            case STATE_ATTACK: {
                this.data = new byte[]{0, 21, 20, 20, 19, 18, 18, 17, 16, 15, 14};
                this.frame = this.data[this.timer];
                Player2.moved = false;
                if (++this.timer == this.data.length) {
                    this.setState((byte) 9);
                }
                this.drawX += this.posX;
                this.drawY += this.posY;
                break;
            }
            case 13: {
                // The 31 updates show frame 7 for 19 updates, frame 8 for 9 and frame 0 for 3.
                // Animations are added at timer 1 and 16, and the view shakes on every update that
                // shows frame 8.
                this.data = new byte[]{7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 8, 8, 8, 8, 8, 8, 8, 8, 8, 0, 0, 0};
                if (this.timer == 1) {
                    Player2.game.addAnimation(0, 0, 16, 0);
                }
                if (this.timer == 16) {
                    Player2.game.addAnimation(this.posX, this.posY - 38, 1, Player2.facingLeft ? 1 : 0);
                }
                this.frame = this.data[this.timer];
                this.invulnerable = true;
                if (this.frame == 8) {
                    this.shakeView();
                }
                Player2.moved = false;
                if (++this.timer == this.data.length) {
                    this.setState((byte) 9);
                    this.invulnerable = false;
                }
                this.drawX = this.posX;
                this.drawY = this.posY;
                break;
            }
            case 15: {
                this.frame = 13;
                this.drawX += this.posX;
                this.drawY += this.posY;
                // The plain fall drops 10 px per update with no horizontal movement.
                this.move(0, 10);
                break;
            }
            case 17: {
                this.frame = 24;
                if (++this.timer == 4) {
                    this.setState((byte) 9);
                }
                // The recoil lasts 4 updates, pushing 3 px against the facing direction with
                // gravity 1, then returns to idle.
                this.move(Player2.facingLeft ? 3 : -3, 1);
                this.drawX = this.posX;
                this.drawY = this.posY;
                break;
            }
            case 23: {
                // The roll makes 6 steps of 10 px in the facing direction with gravity 5, then
                // ends in the crouch (4).
                this.data = new byte[]{11, 10, 11, 10, 11, 10};
                this.frame = this.data[this.timer];
                byte[] steps;
                if (Player2.facingLeft) {
                    steps = new byte[]{-10, -10, -10, -10, -10, -10};
                } else {
                    steps = new byte[]{10, 10, 10, 10, 10, 10};
                }
                this.move(steps[this.timer], 5);
                if (++this.timer == this.data.length) {
                    this.setState((byte) 4);
                }
                this.drawX += this.posX;
                this.drawY += this.posY;
                break;
            }
            case 24: {
                this.data = new byte[]{5, 6, 6, 6, 6};
                this.move(0, 5);
                // timer is incremented before indexing, so only entries 1 to 4 of data are shown.
                // At timer 5 the transformed flag is set, and at 11 the player returns to idle.
                ++this.timer;
                Player2.moved = false;
                if (this.timer < this.data.length) {
                    this.drawX += this.posX;
                    this.drawY += this.posY;
                    this.frame = this.data[this.timer];
                    if (this.timer == 4) {
                        Player2.game.addAnimation(this.posX - 1 + (Player2.facingLeft ? -10 : -3), this.posY, 11, Player2.facingLeft ? 1 : 0);
                    }
                    break;
                }
                if (this.timer == 5) {
                    Player2.transformed = true;
                } else if (this.timer == 11) {
                    this.setState((byte) 9);
                }
                // From timer 5 until the return to idle at 11, drawX is -100 before margins and
                // drawY is left at 0.
                this.drawX = -100;
                break;
            }
            case 27: {
                this.frame = 9;
                // Landing lasts a single update, showing frame 9 while idle is requested.
                this.setState((byte) 9);
                this.drawX = this.posX;
                this.drawY = this.posY;
                break;
            }
            case 31: {
                // The values 0 to 9 are frames for drawSpriteSet, which accepts 0 to 10. The
                // sequence plays once with gravity 5, then returns to idle.
                this.data = new byte[]{0, 1, 2, 3, 6, 7, 8, 4, 5, 9};
                this.move(0, 5);
                this.frame = this.data[this.timer];
                Player2.moved = false;
                if (++this.timer >= this.data.length) {
                    this.setState((byte) 9);
                }
                this.drawX += this.posX;
                this.drawY += this.posY;
                break;
            }
            case 32: {
                this.data = new byte[]{23, 23, 22, 22, 22};
                this.frame = this.data[this.timer];
                // Facing flips halfway through the grab. The offsets and any following jump
                // therefore use the new direction, away from the grabbed tile.
                if (this.timer == 2) {
                    Player2.facingLeft = !Player2.facingLeft;
                }
                byte[] offsets;
                if (!Player2.facingLeft) {
                    offsets = new byte[]{-2, -2, -1, -1, -1};
                } else {
                    offsets = new byte[]{12, 12, 10, 10, 10};
                }
                this.drawX = this.posX + offsets[this.timer];
                this.drawY = this.posY;
                if (++this.timer == this.data.length) {
                    // jumpRequested is set by the up key during the grab. It selects a new jump
                    // (5) over the fall and is cleared when used.
                    if (this.jumpRequested) {
                        this.setState((byte) 5);
                        this.jumpRequested = false;
                    } else {
                        this.setState(STATE_JUMP_FALL);
                    }
                }
                break;
            }
            case 33: {
                this.invulnerable = true;
                // Lasts 35 updates with no movement and invulnerable set throughout, then returns
                // to idle.
                if (++this.timer == 35) {
                    this.setState((byte) 9);
                    this.invulnerable = false;
                }
                break;
            }
            case 34: {
                // Scrolls the view down 5 px per update for timer 1 to 24, 120 px in all. The
                // state stays active until resetToIdle or another request.
                if (++this.timer < 25) {
                    MapView.scrollY += 5;
                }
                this.drawX = this.posX;
                this.drawY = this.posY;
                break;
            }
        }
    }

    /**
     * Keys only request states through setState, so nothing changes until the next update. Most
     * branches act only when the current state is idle (9), and keys with no case are ignored.
     */
    public void handleKey(int keyCode) {
        switch (keyCode) {
            case GameCanvas.KEY_RIGHT:
            case GameCanvas.KEY_6: {
                if (this.state == 9) {
                    Player2.facingLeft = false;
                    this.setState((byte) 1);
                    break;
                } else if (this.state == 4) {
                    // In the crouch, the first press turns the player to face right. A press while
                    // already facing right starts the roll (23).
                    if (Player2.facingLeft) {
                        Player2.facingLeft = false;
                        break;
                    }
                    this.setState((byte) 23);
                    break;
                }
                else
                    break;
            }
            case GameCanvas.KEY_LEFT:
            case GameCanvas.KEY_4: {
                if (this.state == 9) {
                    Player2.facingLeft = true;
                    this.setState((byte) 0);
                    break;
                } else if (this.state == 4) {
                    // Mirrors the right-key case: turn first, roll on a second press while already
                    // facing left.
                    if (!Player2.facingLeft) {
                        Player2.facingLeft = true;
                        break;
                    }
                    this.setState((byte) 23);
                    break;
                }
                else
                    break;
            }
            case GameCanvas.KEY_UP:
            case GameCanvas.KEY_2: {
                if (this.state == 9) {
                    this.setState((byte) 5);
                } else if (this.state == 4 && game.stage.isWalkable(this.posX + this.width / 2, this.posY - this.height - 10)) {
                    this.setState((byte) 9);
                }
                // setState leaves state unchanged, so this test still sees the state from before
                // this key.
                if (this.state == 32) {
                    this.jumpRequested = true;
                    break;
                }
                break;
            }
            case GameCanvas.KEY_DOWN:
            case GameCanvas.KEY_8: {
                if (this.state == 9) {
                    this.setState((byte) 4);
                    break;
                }
                if (this.state == 4) {
                    // A second down press in the crouch starts the view-scrolling state 34.
                    this.setState((byte) 34);
                    break;
                }
                break;
            }
            case GameCanvas.KEY_SELECT:
            case GameCanvas.KEY_5: {
                if (this.state == 9) {
                    if (!Player2.transformed) {
                        this.setState((byte) 10);
                    } else {
                        this.setState((byte) 31);
                    }
                    break;
                }
                break;
            }
            case GameCanvas.KEY_1: {
                // Spends one of game.lives from idle. The transformed form uses state 33 with
                // animation 14, and the normal form uses state 13.
                if (this.state == 9 && game.lives > 0) {
                    --game.lives;
                    if (Player2.transformed) {
                        this.setState((byte) 33);
                        game.addAnimation(this.posX, this.posY, 14, Player2.facingLeft ? 1 : 0);
                        break;
                    }
                    this.setState((byte) 13);
                    break;
                }
                break;
            }
            case GameCanvas.KEY_0: {
                // Only idle and not yet transformed can start the transform. With neither energy
                // 60 nor a spare life, nothing happens.
                if (this.state != 9 || Player2.transformed) {
                    break;
                }
                // energy 60 allows one exit without spending a life. It is cleared and then
                // reduced by 20 like the paid path. Both paths set spawnTimer to 300.
                if (this.energy == 60) {
                    this.energy = 0;
                    this.setState((byte) 24);
                    game.spawnTimer = 300;
                    this.energy -= 20;
                    break;
                }
                if (game.lives > 0) {
                    --game.lives;
                    this.setState((byte) 24);
                    game.spawnTimer = 300;
                    this.energy -= 20;
                    break;
                }
                break;
            }
        }
    }

    /**
     * Ends walking, whether current or pending, and the scroll state 34 by requesting idle. State
     * 34 is matched only as the current state, not as nextState.
     */
    public void resetToIdle() {
        if (this.state == 0 || this.state == 1 || this.nextState == 0 || this.nextState == 1||state == 34) {
            this.setState((byte) 9);
        }
    }

    // Each entry takes five bytes: part index, x offset, y offset, mirrored x offset, transform.
    private void drawParts(int x, int y, int frame, boolean flip, byte image) {
        final byte[] parts = this.partTable[frame];
        for (int i = 0; i < parts.length; i += 5) {
            // flip reads the mirrored x column and toggles bit 0 of the transform byte, so 0
            // becomes 1 and 2 becomes 3.
            GameGraphics.queueSpriteRegion(image, x + parts[i + (flip ? 3 : 1)], y + parts[i + 2], this.tileTable[parts[i]][0], this.tileTable[parts[i]][1], this.tileTable[parts[i]][2], this.tileTable[parts[i]][3], 36, flip ? ((byte) (parts[i + 4] ^ 0x1)) : parts[i + 4], 30);
        }
    }

    /**
     * frame must be 0 to 10. Any other value leaves parts null and the loop throws. Each entry
     * holds five bytes: pose, x, y, mirrored x, unused.
     */
    public void drawSpriteSet(int x, int y, int frame, boolean flip) {
        byte[] parts = null;
        switch (frame) {
            case 0: {
                parts = new byte[]{0, 0, 0, 0, 0};
                break;
            }
            case 1: {
                parts = new byte[]{1, 0, 0, 0, 0};
                break;
            }
            case 2: {
                parts = new byte[]{2, 0, 0, 0, 0, 9, 14, -14, 3, 0};
                break;
            }
            case 3: {
                parts = new byte[]{3, 0, 0, 26, 0, 10, 34, -1, 0, 0};
                break;
            }
            case 9: {
                parts = new byte[]{5, 0, 0, 9, 0, 15, 26, -33, 0, 0};
                break;
            }
            case 4: {
                parts = new byte[]{4, 0, 0, 0, 0, 12, 15, -3, 3, 0};
                break;
            }
            case 5: {
                parts = new byte[]{5, 0, 0, 13, 0, 14, 27, -9, 0, 0};
                break;
            }
            case 6: {
                parts = new byte[]{6, 0, 0, 0, 0, 11, 4, -7, 12, 0};
                break;
            }
            case 7: {
                parts = new byte[]{7, 0, 0, 0, 0, 16, 14, -5, 0, 0};
                break;
            }
            case 8: {
                parts = new byte[]{8, 0, 0, 27, 0, 13, 27, -21, 0, 0};
                break;
            }
            case 10: {
                parts = new byte[]{5, 0, 0, 0, 0};
                break;
            }
        }
        // Each five-byte entry draws one whole pose through drawPose, at x plus the plain or
        // mirrored offset and y plus the vertical offset.
        for (int i = 0; i < parts.length; i += 5) {
            this.drawPose(x + parts[i + (flip ? 3 : 1)], y + parts[i + 2], parts[i], flip);
        }
    }

    /**
     * pose must be 0 to 16, and each entry's first byte indexes the region table chosen below.
     */
    public void drawPose(int x, int y, int pose, boolean flip) {
        byte[] parts = null;
        switch (pose) {
            case 1: {
                parts = new byte[]{13, 17, -19, 11, 0, 23, 10, -21, 20, 0, 8, 12, -10, 5, 0, 35, 10, 0, 22, 0, 5, 27, 0, 0, 0, 44, 6, -25, 27, 0, 42, 2, -28, 30, 0, 42, 0, -30, 32, 0};
                break;
            }
            case 0: {
                parts = new byte[]{2, 8, -19, 14, 0, 22, 2, -24, 25, 0, 38, 19, -26, 0, 0, 8, 2, -10, 11, 0, 35, 0, 0, 28, 0, 5, 17, 0, 6, 0};
                break;
            }
            case 2: {
                parts = new byte[]{46, 20, -24, 26, 0, 15, 14, -17, 25, 0, 10, 10, -9, 23, 0, 17, 8, -4, 37, 0, 16, 0, 0, 44, 0, 34, 26, 0, 20, 0, 11, 27, -13, 16, 0, 39, 36, -9, 8, 0, 40, 44, -6, 0, 0};
                break;
            }
            case 3: {
                parts = new byte[]{46, 21, -23, 6, 0, 12, 13, -15, 7, 0, 28, 10, -9, 6, 0, 20, 21, 0, 0, 0, 17, 8, -4, 18, 0, 16, 0, 0, 25, 0};
                break;
            }
            case 4: {
                parts = new byte[]{14, 6, -18, 21, 0, 9, 17, -19, 12, 0, 6, 7, -8, 14, 0, 24, 0, 0, 27, 0, 32, 18, 0, 14, 0, 44, 25, -15, 9, 0, 42, 29, -10, 4, 0, 45, 34, -7, 0, 0};
                break;
            }
            case 5: {
                parts = new byte[]{1, 4, -18, 20, 0, 3, 16, -22, 12, 0, 43, 22, -37, 10, 0, 42, 26, -39, 5, 1, 42, 31, -44, 0, 1, 6, 7, -8, 12, 0, 24, 0, 0, 25, 0, 32, 18, 0, 12, 0};
                break;
            }
            case 6: {
                parts = new byte[]{46, 20, -27, 8, 0, 0, 14, -12, 7, 0, 18, 9, -4, 15, 0, 27, 0, 0, 25, 0, 33, 23, -7, 3, 0, 37, 27, 0, 0, 0};
                break;
            }
            case 7: {
                parts = new byte[]{46, 20, -26, 25, 0, 7, 12, -18, 14, 0, 21, 13, -10, 30, 0, 31, 8, -4, 34, 0, 26, 0, 0, 43, 0, 25, 21, -7, 24, 0, 37, 24, 0, 20, 0, 41, 37, -27, 0, 0};
                break;
            }
            case 8: {
                parts = new byte[]{46, 22, -25, 0, 0, 4, 9, -17, 1, 0, 29, 18, -9, 0, 0, 19, 8, -9, 10, 0, 36, 0, 0, 15, 0, 30, 21, 0, 0, 0};
                break;
            }
            case 9: {
                parts = new byte[]{0, 0, -11, 11, 0, 1, 10, 0, 0, 0};
                break;
            }
            case 10: {
                parts = new byte[]{2, 0, 0, 0, 0, 10, 6, -20, 10, 0};
                break;
            }
            case 11: {
                parts = new byte[]{4, 0, 0, 0, 0};
                break;
            }
            case 12: {
                parts = new byte[]{3, 0, 0, 9, 0, 9, 11, 0, 0, 0};
                break;
            }
            case 13: {
                parts = new byte[]{5, 0, 0, 0, 0};
                break;
            }
            case 14: {
                parts = new byte[]{6, 0, -24, 1, 0, 12, 6, 0, 0, 0};
                break;
            }
            case 15: {
                parts = new byte[]{8, 0, 0, 0, 0};
                break;
            }
            case 16: {
                parts = new byte[]{7, 0, 0, 20, 0, 11, 17, -5, 0, 0};
                break;
            }
        }
        for (int i = 0; i < parts.length; i += 5) {
            // transform used when the pose is mirrored
            byte mirrored = 0;
            // The transform is swapped 0 to 1, 1 to 0, 2 to 3 and 3 to 2 for mirroring. Any other
            // value mirrors to 0.
            switch (parts[i + 4]) {
                case 0: {
                    mirrored = 1;
                    break;
                }
                case 1: {
                    mirrored = 0;
                    break;
                }
                case 2: {
                    mirrored = 3;
                    break;
                }
                case 3: {
                    mirrored = 2;
                    break;
                }
            }
            // The pose number, not the entry, picks the table: poses below 9 use smallSprites with
            // image 45, and the rest use largeSprites with image 32.
            if (pose < 9) {
                GameGraphics.queueSpriteBytes(45, x + parts[i + (flip ? 3 : 1)], y + parts[i + 2], this.smallSprites[parts[i]], 36, flip ? mirrored : parts[i + 4], 30);
            }
            else {
                GameGraphics.queueSpriteBytes(32, x + parts[i + (flip ? 3 : 1)], y + parts[i + 2], this.largeSprites[parts[i]], 36, flip ? mirrored : parts[i + 4], 30);
            }
        }
    }

    /**
     * The offset table is indexed by this.frame, not by index, so frame must be 0 to 26. Only its
     * first two columns are used.
     */
    public void loadDimensions(int index) {
        this.marginRight = 0;
        this.marginLeft = 0;
        final byte[][] offsets = {{0, 0, 1, 0}, {-5, 9, -4, 0}, {2, 6, -5, 0}, {-6, 10, -4, 0}, {1, 8, -5, 0}, {0, 6, 0, 0}, {3, 10, -7, 0}, {3, 0, 10, 0}, {0, 1, -3, 0}, {0, -4, -13, 0}, {0, -5, -18, 0}, {2, -6, -20, 1}, {3, -2, -4, 0}, {5, -7, 6, 0}, {-6, 0, 1, 0}, {-7, 19, -1, 0}, {-7, 9, 6, 0}, {-2, 6, -2, 0}, {4, 10, -4, 0}, {0, 6, 0, 0}, {0, 6, -2, 0}, {0, 1, -4, 0}, {0, 4, -3, 0}, {1, 6, -3, 0}, {1, -2, -5, 0}, {29, -15, -10, 0}, {32, -17, -25, 0}};
        // These margins are what draw subtracts for the facing side. Frame 13, for example, gives
        // marginRight 5 and marginLeft -7.
        this.marginRight = offsets[this.frame][0];
        this.marginLeft = offsets[this.frame][1];
        // Frames the switch leaves out keep width 22.
        this.width = 22;
        // Cases 27 to 31 change only the height, keeping width 22. An index above 31 leaves height
        // from the previous call, since height is never reset here.
        switch (index) {
            case 1: {
                this.width = 26;
                this.height = 32;
                break;
            }
            case 0: {
                this.width = 22;
                this.height = 37;
                break;
            }
            case 3: {
                this.width = 26;
                this.height = 32;
                break;
            }
            case 2: {
                this.width = 30;
                this.height = 31;
                break;
            }
            case 5: {
                this.width = 28;
                this.height = 36;
                break;
            }
            case 4: {
                this.width = 31;
                this.height = 31;
                break;
            }
            case 7: {
                this.width = 25;
                this.height = 46;
                break;
            }
            case 6: {
                this.width = 35;
                this.height = 29;
                break;
            }
            case 9: {
                this.width = 18;
                this.height = 23;
                break;
            }
            case 8: {
                this.width = 23;
                this.height = 33;
                break;
            }
            case 11: {
                this.width = 18;
                this.height = 17;
                break;
            }
            case 10: {
                this.width = 17;
                this.height = 18;
                break;
            }
            case 13: {
                this.width = 20;
                this.height = 42;
                break;
            }
            case 12: {
                this.width = 23;
                this.height = 32;
                break;
            }
            case 15: {
                this.width = 34;
                this.height = 35;
                break;
            }
            case 14: {
                this.width = 16;
                this.height = 37;
                break;
            }
            case 17: {
                this.width = 26;
                this.height = 34;
                break;
            }
            case 16: {
                this.width = 24;
                this.height = 42;
                break;
            }
            case 19: {
                this.width = 28;
                this.height = 36;
                break;
            }
            case 18: {
                this.width = 36;
                this.height = 32;
                break;
            }
            case 21: {
                this.width = 23;
                this.height = 32;
                break;
            }
            case 20: {
                this.width = 28;
                this.height = 34;
                break;
            }
            case 23: {
                this.width = 29;
                this.height = 33;
                break;
            }
            case 22: {
                this.width = 26;
                this.height = 34;
                break;
            }
            case 25: {
                this.width = 36;
                this.height = 26;
                break;
            }
            case 24: {
                this.width = 21;
                this.height = 31;
                break;
            }
            case 26: {
                this.width = 45;
                this.height = 11;
                break;
            }
            case 27: {
                this.height = 37;
                break;
            }
            case 28: {
                this.height = 39;
                break;
            }
            case 29: {
                this.height = 39;
                break;
            }
            case 30: {
                this.height = 39;
                break;
            }
            case 31: {
                this.height = 39;
                break;
            }
        }
    }

    /**
     * index must be 0 to 10. The result holds marginRight and marginLeft, with 8 added to
     * marginLeft, cast to byte.
     */
    public byte[] getFrameOffset(int index) {
        this.marginRight = 0;
        this.marginLeft = 0;
        final int[][] offsets = {{1, 10, -2, 0}, {11, 4, 0, 0}, {0, 30, -1, 0}, {0, 37, -8, 0}, {0, 16, -5, 0}, {0, 27, -3, 0}, {0, 12, -4, 0}, {0, 29, -3, 0}, {1, 32, 3, 0}, {0, 23, 14, 0}, {0, 14, 14, 0}};
        this.marginRight = offsets[index][0];
        this.marginLeft = offsets[index][1];
        // Width is 15 for every frame here. Height is untouched, so it keeps the value from the
        // last loadDimensions call. Index 3 gives marginRight 0 and marginLeft 37 + 8 = 45.
        this.width = 15;
        this.marginRight += 0;
        this.marginLeft += 8;
        final byte[] result = new byte[2];
        result[0] = (byte)this.marginRight;
        result[1] = (byte)this.marginLeft;
        return result;
    }

    /**
     * Records the request only. update switches state when nextState differs from state. prevState
     * takes the state current at the call, so two calls in one update record the same prevState.
     * Requesting the current state still restarts its timer here.
     */
    public void setState(byte nextState) {
        this.timer = 0;
        Player2.prevState = this.state;
        this.nextState = nextState;
    }

    // Switches to the given state and restarts actionTime.
    public void setAction(byte action) {
        this.setState(action);
        this.actionTime = 0;
    }

    /**
     * A hit needs cooldown at 0 and is refused while dying (7) or transforming (24). It costs
     * damage from life, so from 200, ten hits of 20 reach 0 and death follows on the next update.
     * Crouch (4) and roll (23) keep their state; every other state switches to recoil (17).
     */
    public void hurt(int damage) {
        if (this.cooldown == 0 && this.state != 7 && this.state != 24) {
            if (this.state != 4 && this.state != 23) {
                this.setState((byte) 17);
            }
            this.life -= damage;
            // Blocks further hits for 10 updates. update() counts it down by one each update.
            this.cooldown = 10;
            // The animation is centred horizontally and placed halfway up the body. Width 22,
            // height 37 and posY 200 put it at posX + 6 and y 182.
            game.addAnimation(this.posX + this.width / 2 - 5, this.posY - this.height / 2, 2, Player2.facingLeft ? 1 : 0);
        }
    }

    // Shakes the view vertically, keeping it inside the map.
    public void shakeView() {
        short shakenY;
        // The shift alternates +4 and -4 with the parity of GameScene.frame, so calls on
        // consecutive frames cancel out unless a clamp cuts one of them short.
        if (GameScene.frame % 2 == 0) {
            shakenY = (short) (MapView.scrollY + 4);
        } else {
            shakenY = (short) (MapView.scrollY - 4);
        }
        MapView.scrollY = shakenY;
        MapView.scrollY = (short) Math.max(MapView.scrollY, 0);
        final int mapRows = game.stage.mapSize[1];
        // Keeps the bottom of the view inside the map: rows times tile height, minus the view
        // height.
        MapView.scrollY = (short) Math.min(MapView.scrollY, mapRows * MapView.tileHeight - MapView.viewHeight);
    }

    public void drawTile(int x, int y, int region, boolean flip, byte image) {
        // region must be 0 to 4, one of five fixed regions. flip selects transform 1.
        GameGraphics.queueSpriteBytes(image, x, y, new byte[][]{{0, 2, 22, 37}, {22, 0, 15, 39}, {37, 0, 23, 39}, {60, 0, 17, 39}, {77, 0, 16, 39}}[region], 36, flip ? (byte) 1 : (byte) 0, 30);
    }
}
