/*
 * Runs the scene's enemies: init turns a spawn record into per-kind stats, animate is called each
 * tick to choose a pose from state and timer and then runs the patrol, chase or timed-fire logic,
 * and draw renders that pose at the point animate left in drawX and drawY. Kinds 0/10, 1/11,
 * 2/22/23 and 3 each have their own state machine over states 9, 10, 17, 18, 21 and 31, with 35
 * and 36 added for kind 3. timer indexes the per-state frame arrays and setState zeroes it, so
 * state changes are made through setState. Every monster shares one static GameScene for the
 * stage, player, bullet list, random source and frame counter.
 */
import javax.microedition.lcdui.Image;

public final class Monster extends GameObject
{
    /**
     * Shared by every Monster and by the static helpers; moveStep, animate and fireEvery read the
     * stage, player, bullets and frame from it.
     */
    static GameScene game;
    byte phase;
    boolean flipped;
    boolean attacking;
    static byte frameSetA[][] = new byte[12][];
    static byte frameSetB[][] = new byte[12][];
    static byte frameSetC[][] = new byte[12][];
    
    /**
     * Each row is a source rectangle {x, y, width, height} for the kind 0 and 10 frames, indexed
     * by pose.
     */
    static byte[][] boxTable = {{0, 0, 29, 35}, {0, 35, 29, 39}, {0, 74, 28, 37}, {29, 0, 43, 57}, {29, 60, 37, 36}, {72, 0, 31, 65}, {67, 66, 36, 39}, {103, 0, 56, 60}, {103, 60, 56, 63}, {58, 96, 9, 12}, {0, 111, 26, 17}, {27, 108, 27, 21}, {55, 108, 28, 21}, {83, 111, 20, 17}};
    
    /**
     * Each row is a source rectangle {x, y, width, height} in image 11, referenced by index from
     * the drawKind3 records.
     */
    static short[][] rectTable = {{1, 0, 14, 35}, {15, 0, 18, 37}, {33, 0, 6, 39}, {39, 0, 9, 28}, {48, 0, 10, 42}, {59, 0, 12, 27}, {71, 0, 10, 27}, {81, 0, 13, 36}, {1, 39, 13, 22}, {14, 39, 15, 19}, {29, 39, 14, 23}, {43, 42, 11, 20}, {54, 39, 10, 24}, {59, 27, 15, 12}, {71, 39, 8, 7}, {81, 36, 16, 23}, {1, 61, 17, 17}, {18, 61, 9, 22},     {27, 62, 10, 18}, {97, 33, 14, 18}, {1, 107, 18, 20}, {19, 108, 31, 11}, {1, 127, 23, 23}, {24, 119, 60, 20}, {24, 141, 45, 22}, {69, 153, 17, 13}, {65, 97, 45, 21}, {110, 100, 25, 19}, {107, 120, 24, 11}, {97, 138, 19, 23}, {116, 132, 16, 10}, {37, 62, 11, 18}, {48, 69, 8, 14}, {94, 0, 29, 33}, {1, 83, 20, 18}, {9, 101, 13, 6}, {21, 83, 13, 19}, {34, 83, 17, 25}, {52, 84, 17, 13}, {51, 97, 13, 9}, {84, 59, 41, 38}, {123, 0, 39, 48}, {126, 48, 39, 50}, {125, 48, 40, 38}, {124, 86, 40, 12}, {141, 98, 15, 11}, {133, 109, 40, 73}, {4, 163, 35, 19}, {86, 162, 40, 20}, {52, 172, 21, 9}, {86, 119, 9, 33}, {96, 119, 3, 17}, {100, 119, 7, 19}, {56, 63, 27, 21}};

    byte startState = 0;
    /**
     * Read only by think: state 21 picks 10 or 31 by distance, and state 9 switches to it once
     * idleTicks reaches 30.
     */
    byte nextState = 10;
    /**
     * Indexed by pose in drawKind2, five bytes per piece as in drawKind3. It has no initializer
     * here, so it must be assigned before any kind 2, 22 or 23 monster is drawn.
     */
    static byte[][] animationTable;

    /**
     * Only the first constructed monster sets game; a scene passed to any later constructor is
     * ignored while game is non-null.
     */
    public Monster(GameScene scene)
    {
        if(game == null)
        {
            game = scene;
        }
    }

    /**
     * Draws a 40 px red bar with a yellow bar over it. The yellow width is life out of
     * maxLife, so 30 of 60 gives 20 px. maxLife must not be zero or the division throws.
     */
    public static final void drawHealthBars(GameObject monster)
    {
        GameGraphics.queueRectFilled((byte)1, MapView.scrollX, MapView.scrollY + 200, 40, 5, true, 36, 0xff0000, 200);
        GameGraphics.queueRectFilled((byte)1, MapView.scrollX, MapView.scrollY + 200, 40 * monster.life / monster.maxLife, 5, true, 36, 0xffff00, 201);
    }

    /**
     * args holds, in order: x, y, kind, a facing flag (0 means facingLeft is true), range, and
     * maxLife. maxLife also seeds life, so every monster starts with a full bar.
     */
    public void init(short args[])
    {
        // Layout of args: [0] x, [1] y, [2] kind, [3] facing flag, [4] range, [5] maxLife, so args
        // needs at least six entries.
        posX = args[0];
        posY = args[1];
        kind = (byte)args[2];
        if(args[3] == 0)
        {
            facingLeft = true;
        } else
        {
            facingLeft = false;
        }
        range = args[4];
        maxLife = args[5];
        // Set directly, without setState, so timer keeps its old value. Kinds 1 and 11 keep 21 and
        // start walking; kinds 0, 10, 2, 22 and 23 switch to 9 below and kind 3 to 35.
        state = 21;
        // leftBound keeps the spawn x. chase and think use it as the left turning point and
        // leftBound + range as the right one.
        leftBound = (short)posX;
        attacking = false;
        life = maxLife;
        switch(kind)
        {
        case 0:
        case 10:
            setState((byte)9);
            walkSpeed = 4;
            power = 10;
            if(kind == 10)
            {
                // Kind 10 shares kind 0's stats and frames but never walks; its attacks come from
                // fireEvery in animate.
                walkSpeed = 0;
            }
            break;

        case 1:
        case 11:
            walkSpeed = 4;
            power = 13;
            break;

        case 2:
        case 22:
        case 23:
            setState((byte)9);
            if(kind == 23)
            {
                // Kind 23 stands still like kind 10 and fires on a timer, while kinds 2 and 22
                // walk at 1 px per step.
                walkSpeed = 0;
            } else
            {
                walkSpeed = 1;
            }
            power = 10;
            break;

        case 3:
            // Kind 3 starts in state 35, its entrance sequence, and never uses chase or think.
            walkSpeed = 3;
            power = 10;
            setState((byte)35);
            break;
        }
    }

    /**
     * Every frame array in animate is indexed by timer, so zeroing it here keeps the new state
     * from reading past the end of a shorter array.
     */
    public void setState(byte newState)
    {
        timer = 0;
        state = newState;
    }

    public static void moveStep(GameObject monster, int dx, int dy)
    {
        // Probes the leading edge: posX + dx when moving left, posX + dx + width otherwise. With
        // posX 100, width 25 and dx 4 it checks x 129 at posY. A true result turns the monster
        // around and skips both the move and pushSprite.
        if(game.stage.isFree(monster.posX + dx + ( dx < 0 ? 0 : monster.width ), monster.posY))
        {
            monster.facingLeft = !monster.facingLeft;
            return;
        }
        // Second probe at the same x, 5 px above posY; only when it reports open is posX actually
        // advanced.
        if(game.stage.isOpenAt(monster.posX + dx + ( dx < 0 ? 0 : monster.width ), monster.posY - 5))
        {
            monster.posX += dx;
        } else
        if(monster.state != 17)
        {
            // Skipped in state 17, so a blocked step during that state leaves facing unchanged.
            monster.facingLeft = !monster.facingLeft;
        }
        // Runs whether or not the step was taken; dx is narrowed to a byte.
        GameScene.pushSprite(monster, game.player, (byte)dx);
    }

    /**
     * Same patrol logic as chase, but it reads the other object's drawX and drawY as its x and y.
     * It always moves this monster, whatever the monster argument is.
     */
    public void think(GameObject monster, GameObject player)
    {
        // A dead monster does nothing, so its state and timer stay frozen.
        if(life <= 0)
        {
            return;
        }
        int objX = monster.posX + monster.width / 2;
        // Uses the player's drawX, the point the player is drawn at, while objX is built from
        // posX.
        int heroX = player.drawX + player.width / 2;
        // idleTicks counts in every state and is reset only when state 9 ends. A wind-up can
        // therefore end on its first tick if 30 ticks have already built up.
        idleTicks++;
        switch(monster.state)
        {
        case 9:
            if(idleTicks >= 30)
            {
                idleTicks = 0;
                setState(nextState);
            }
            break;

        case 17:
            // State 17 lasts five ticks here, then returns to 9.
            timer++;
            if(timer == 5)
            {
                setState((byte)9);
            }
            break;

        case 21:
            // The player must be within 10 px of posY and closer than 120 px horizontally. With
            // objX 200 and heroX 150 the gap is 50, so nextState becomes 10 and the monster turns
            // left; at a gap of 80 it would be 31.
            if(player.drawY >= monster.posY - 10 && player.drawY <= monster.posY + 10 && Math.abs(objX - heroX) < 120)
            {
                if(Math.abs(objX - heroX) < 60)
                {
                    nextState = 10;
                } else
                {
                    nextState = 31;
                }
                // facingLeft true means facing and walking toward smaller x.
                if(objX > heroX)
                {
                    monster.facingLeft = true;
                } else
                {
                    monster.facingLeft = false;
                }
                setState((byte)9);
            } else
            if(monster.facingLeft)
            {
                // Turning uses the centre x: leftward walking stops once the centre passes
                // leftBound, and rightward walking once it passes leftBound + range.
                if(objX < leftBound)
                {
                    monster.facingLeft = false;
                } else
                {
                    // Steps this monster, but the step size comes from the monster argument's
                    // walkSpeed.
                    moveStep(this, -monster.walkSpeed, 0);
                }
            } else
            if(objX > leftBound + range)
            {
                monster.facingLeft = true;
            } else
            {
                moveStep(this, monster.walkSpeed, 0);
            }
            break;
        }
    }

    /**
     * The player is noticed only inside the band leftBound - range to leftBound + range, within 10
     * px vertically and closer than sightRange. With leftBound 100 and range 40, the band is 60 to
     * 140 and the monster paces between 100 and 140.
     */
    public static void chase(GameObject monster, GameObject player, int sightRange)
    {
        if(monster.life <= 0)
        {
            return;
        }
        int objX = monster.posX + monster.width / 2;
        int heroX = player.posX + player.width / 2;
        // Counts on every call, whatever the state, so it is already high when the monster sees
        // the player; it is only cleared when state 9 ends.
        monster.idleTicks++;
        switch(monster.state)
        {
        case 9:
            if(monster.idleTicks >= 30)
            {
                monster.idleTicks = 0;
                // Kinds 0, 1 and 2 enter state 10; kinds 10, 11, 22 and 23 enter state 31.
                if(monster.kind < 10)
                {
                    monster.setState((byte)10);
                } else
                {
                    monster.setState((byte)31);
                }
            }
            break;

        case 21:
            if(heroX <= monster.leftBound + monster.range && heroX >= monster.leftBound - monster.range && player.posY >= monster.posY - 10 && player.posY <= monster.posY + 10 && Math.abs(objX - heroX) < sightRange)
            {
                if(objX > heroX)
                {
                    // Faces the player: a centre right of the player's centre means facing left.
                    monster.facingLeft = true;
                } else
                {
                    monster.facingLeft = false;
                }
                monster.setState((byte)9);
            } else
            if(monster.facingLeft)
            {
                // The same turning points as in think: the centre x against leftBound on the left
                // and leftBound + range on the right.
                if(objX < monster.leftBound)
                {
                    monster.facingLeft = false;
                } else
                {
                    moveStep(monster, -monster.walkSpeed, 0);
                }
            } else
            if(objX > monster.leftBound + monster.range)
            {
                monster.facingLeft = true;
            } else
            {
                moveStep(monster, monster.walkSpeed, 0);
            }
            break;
        }
    }

    /**
     * Enters state 31 on every frame that is a multiple of interval, skipping frame interval
     * itself. With 50 that means frames 100, 150, 200 and so on.
     */
    public static void fireEvery(GameObject monster, GameObject player, int interval)
    {
        if(monster.life <= 0)
        {
            return;
        }
        int objX = monster.posX + monster.width / 2;
        int heroX = player.drawX + player.width / 2;
        if(game.frame > interval && game.frame % interval == 0)
        {
            // Interrupts any state, including one partway through an animation, and restarts timer
            // at 0.
            monster.setState((byte)31);
        }
    }

    /**
     * Keeps monster 50 px behind or ahead of player, depending on its facing. If that leaves
     * the range scrollX + 10 to scrollX + 145, it resets to scrollX + 100 and flips. With scrollX
     * 0 and a player at 40 that faces right, the value -10 becomes 100.
     */
    public static void patrol(GameObject monster, GameObject player)
    {
        if(!player.facingLeft)
        {
            monster.facingLeft = false;
            // Placed 50 px behind a right-facing player, and 50 px ahead of a left-facing one.
            monster.posX = (short)(player.posX - 50);
            if(monster.posX < game.stage.scrollX + 10)
            {
                monster.posX = (short)(game.stage.scrollX + 100);
                monster.facingLeft = true;
            }
        } else
        {
            monster.facingLeft = true;
            monster.posX = (short)(player.posX + 50);
            if(monster.posX > game.stage.scrollX + 145)
            {
                monster.posX = (short)(game.stage.scrollX + 100);
                monster.facingLeft = false;
            }
        }
    }

    /**
     * Advances one animation tick. drawX and drawY are rebuilt each call as an offset plus posX
     * and posY, and draw() draws at that point.
     */
    public static final void animate(GameObject monster)
    {
        if(monster.life <= 0)
        {
            return;
        }
        // Offsets start at zero each tick; every branch that adds posX and posY afterwards turns
        // them into an absolute point.
        monster.drawX = 0;
        monster.drawY = 0;
        switch(monster.kind)
        {
        case 0:
        case 10:
            switch(monster.state)
            {
            case 9:
                byte frames0[] = {
                    0, 0, 0, 1, 1, 1
                };
                monster.pose = 0;
                monster.timer++;
                // Idle for kinds 0 and 10 only cycles timer over six ticks; pose stays 0.
                if(monster.timer == frames0.length)
                {
                    monster.timer = 0;
                }
                break;

            case 17:
            case 18:
                byte[] poses = {
                    6, 6, 6, 6, 0, 0, 0, 0
                };
                // The pose arrays have 8 entries, and the state ends once timer reaches 8, so
                // timer stays 0 to 7 here.
                monster.pose = poses[monster.timer];
                byte[] offsets = {
                	4, 4, 4, 4, 0, 0, 0, 0
                };
                if(monster.state == 18)
                {
                    offsets = new byte[]{
                         0, 0, 0, 0, 0, 0, 0, 0
                    };
                }
                // Only kind 0 is displaced; kind 10 plays the same poses in place.
                if(monster.kind == 0)
                {
                    // The step runs opposite to facing: a left-facing kind 0 at timer 0 moves by
                    // +4, to the right. Over the first four ticks that totals 16 px, and state
                    // 18's zero table plays the poses without displacement.
                    moveStep(monster, monster.facingLeft ? offsets[monster.timer] : -offsets[monster.timer], 0);
                }
                monster.timer++;
                if(monster.timer == poses.length)
                {
                    if(monster.kind == 10)
                    {
                        monster.setState((byte)9);
                    } else
                    {
                        monster.setState((byte)21);
                    }
                }
                break;

            case 10:
            case 31:
                byte frames1[] = {
                    3, 5, 7, 8, 7, 8, 7, 8
                };
                monster.pose = frames1[monster.timer];
                // The bullet is spawned once, on the third frame, 19 px above posY.
                if(monster.timer == 2)
                {
                    game.addBullet(monster.posX, monster.posY - 19, 24, monster.facingLeft, 7, 0, 28, 21, 0, game.bullets);
                }
                monster.timer++;
                if(monster.timer == frames1.length)
                {
                    // Kind 10 goes back to waiting in state 9, since it has no walk; kind 0
                    // resumes walking in 21.
                    if(monster.kind == 10)
                    {
                        monster.setState((byte)9);
                    } else
                    {
                        monster.setState((byte)21);
                    }
                }
                break;

            case 21:
                byte frames2[] = {
                    0, 4, 1, 2
                };
                // Timer 1 and 3 show poses 4 and 2 and shift them 5 px left of posX.
                if(monster.timer == 1 || monster.timer == 3)
                {
                    monster.drawX = -5;
                }
                monster.pose = frames2[monster.timer];
                monster.timer++;
                if(monster.timer == frames2.length)
                {
                    monster.timer = 0;
                }
                break;
            }
            // The AI runs after the pose is chosen, so any state it sets is first animated on the
            // next tick, starting again at timer 0.
            if(monster.kind == 10)
            {
                fireEvery(monster, game.player, 50);
            } else
            {
                chase(monster, game.player, 70);
            }
            // Converts the offset into an absolute draw point. draw() relies on this having
            // happened.
            monster.drawX += monster.posX;
            monster.drawY += monster.posY;
            break;

        case 1:
        case 11:
            switch(monster.state)
            {
            case 9:
                // Only sets the pose and leaves timer alone; state 9 ends when chase sees 30
                // idleTicks.
                monster.pose = 0;
                break;

            case 21:
                byte frames3[] = {
                    7, 3, 4, 10
                };
                monster.pose = frames3[monster.timer];
                monster.timer++;
                if(monster.timer == frames3.length)
                {
                    monster.timer = 0;
                }
                break;

            case 10:
                byte frames4[] = {
                    0, 9, 11, 1, 1
                };
                monster.pose = frames4[monster.timer];
                monster.timer++;
                if(monster.timer == frames4.length)
                {
                    // Kind 1 and 11 return to walking after the five-frame attack.
                    monster.setState((byte)21);
                }
                break;

            case 17:
            case 18:
                // poses has 6 entries while offsets has 8. The state ends when timer reaches 6,
                // so only the first 6 offsets are ever read.
                byte[] poses = {
                    5, 5, 5, 5, 0, 0
                };
                monster.pose = poses[monster.timer];
                byte[] offsets = {
                	4, 4, 4, 4, 0, 0, 0, 0
                };
                if(monster.state == 18)
                {
                    offsets = new byte[]{
                         0, 0, 0, 0, 0, 0, 0, 0
                    };
                }
                moveStep(monster, monster.facingLeft ? offsets[monster.timer] : -offsets[monster.timer], 0);
                monster.timer++;
                if(monster.timer == poses.length)
                {
                    monster.setState((byte)21);
                }
                break;

            case 31:
                byte frames5[] = {
                    0, 6, 2, 8, 8, 2, 6, 0
                };
                monster.pose = frames5[monster.timer];
                monster.timer++;
                if(monster.timer == frames5.length)
                {
                    monster.setState((byte)21);
                }
                break;
            }
            // With a 40 px sight range, kind 1 then attacks through state 10 and kind 11 through
            // state 31.
            chase(monster, game.player, 40);
            monster.drawX += monster.posX;
            monster.drawY += monster.posY;
            break;

        case 2:
        case 22:
        case 23:
            switch(monster.state)
            {
            case 9:
                // Holds pose 9 while waiting; as for kind 1, chase ends this state.
                monster.pose = 9;
                break;

            case 21:
                byte frames6[] = {
                    0, 1, 2, 3, 4, 5
                };
                monster.pose = frames6[monster.timer];
                monster.timer++;
                if(monster.timer == frames6.length)
                {
                    monster.timer = 0;
                }
                break;

            case 10:
                byte frames7[] = {
                    9, 8, 10, 11, 12, 11, 12, 13, 10, 8, 
                    9
                };
                monster.pose = frames7[monster.timer];
                monster.timer++;
                if(monster.timer == frames7.length)
                {
                    monster.setState((byte)21);
                }
                break;

            case 31:
                byte frames8[] = {
                    0, 7, 7, 7, 7, 7, 7, 7, 7, 0
                };
                byte sprites1[][] = {
                    {
                        0, 0, 14, 23
                    }, {
                        14, 0, 16, 27
                    }, {
                        0, 27, 16, 13
                    }
                };
                // Effect sprites from image 27 are queued on timer 2, 3 and 4, and the bullet on
                // timer 5. Each x depends on facing, e.g. the first effect at posX when facing
                // left and posX + 16 otherwise.
                switch(monster.timer)
                {
                case 2:
                    // The transform byte is 1 when facing left and 0 otherwise, the same rule draw
                    // uses for the body.
                    GameGraphics.queueSpriteBytes(27, monster.facingLeft ? monster.posX : monster.posX + 16, monster.posY - 21, sprites1[0], 36, !monster.facingLeft ? (byte)0 : (byte)1, 30);
                    break;

                case 3:
                    GameGraphics.queueSpriteBytes(27, monster.facingLeft ? monster.posX - 1 : monster.posX + 16, monster.posY - 19, sprites1[1], 36, !monster.facingLeft ? (byte)0 : (byte)1, 30);
                    break;

                case 4:
                    GameGraphics.queueSpriteBytes(27, monster.facingLeft ? monster.posX - 9 : monster.posX + 22, monster.posY - 26, sprites1[2], 36, !monster.facingLeft ? (byte)0 : (byte)1, 30);
                    break;

                case 5:
                    game.addBullet(monster.facingLeft ? monster.posX : monster.posX + 30, monster.posY - 19, 27, monster.facingLeft, 0, 0, 0, 0, 0, game.bullets);
                    break;
                }
                monster.pose = frames8[monster.timer];
                monster.timer++;
                if(monster.timer == frames8.length)
                {
                    // Kind 23 cannot walk, so it returns to waiting; kinds 2 and 22 go back to
                    // walking.
                    if(monster.kind == 23)
                    {
                        monster.setState((byte)9);
                    } else
                    {
                        monster.setState((byte)21);
                    }
                }
                break;

            case 17:
            case 18:
                byte[] poses = {
                    6, 6, 6, 6, 0, 0
                };
                monster.pose = poses[monster.timer];
                byte[] offsets = {
                	4, 4, 4, 4, 0, 0, 0, 0
                };
                if(monster.state == 18)
                {
                    offsets = new byte[]{
                         0, 0, 0, 0, 0, 0, 0, 0
                    };
                }
                // This branch advances only pose and timer; posX is not changed during states 17
                // and 18 for these kinds.
                monster.timer++;
                if(monster.timer == poses.length)
                {
                    if(monster.kind == 23)
                    {
                        monster.setState((byte)9);
                    } else
                    {
                        monster.setState((byte)21);
                    }
                }
                break;
            }
            // Kind 23 fires every 30 frames; kinds 2 and 22 use chase with a 50 px sight range.
            if(monster.kind == 23)
            {
                fireEvery(monster, game.player, 30);
            } else
            {
                chase(monster, game.player, 50);
            }
            monster.drawX += monster.posX;
            monster.drawY += monster.posY;
            break;

        case 3:
            // Kind 3 runs its own cycle: 35, then 9, then 10 or 31, then 36, then 21, and back to
            // 35. Each case adds posX itself instead of sharing a step after the switch.
            switch(monster.state)
            {
            case 9:
                byte frames9[] = {
                    7, 7, 7, 7, 7, 7, 7, 7, 7, 7
                };
                monster.pose = frames9[monster.timer];
                monster.timer++;
                if(monster.timer == frames9.length)
                {
                    // The unsigned shift clears the sign bit, so the remainder is 0 or 1 and each
                    // attack is chosen about half the time.
                    monster.setState((game.random.nextInt() >>> 1) % 2 == 0 ? (byte)10 : (byte)31);
                }
                monster.drawX += monster.posX;
                monster.drawY += monster.posY;
                break;

            case 10:
                byte frames10[] = {
                    7, 0, 0, 1, 2, 3, 1, 2, 3, 4, 5, 6, 
                    6, 7
                };
                monster.pose = frames10[monster.timer];
                monster.timer++;
                if(monster.timer == frames10.length)
                {
                    // After either attack kind 3 plays state 36, the reverse of its entrance.
                    monster.setState((byte)36);
                }
                monster.drawX += monster.posX;
                monster.drawY += monster.posY;
                break;

            case 21:
                byte frames11[] = {
                    7, 7, 7, 7, 7, 7
                };
                monster.pose = frames11[monster.timer];
                monster.timer++;
                if(monster.timer == frames11.length)
                {
                    monster.setState((byte)35);
                    // Repositions the monster next to the player just as the entrance starts, so
                    // it reappears somewhere else.
                    patrol(monster, game.player);
                }
                // drawX and drawY are not offset by posX in this state; for six ticks the frame is
                // placed at the fixed point -100, -100.
                monster.drawX -= 100;
                monster.drawY -= 100;
                break;

            case 31:
                byte frames12[] = {
                    7, 8, 8, 9, 9, 9, 11, 11, 11, 12, 
                    12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 
                    12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 
                    12, 12
                };
                // Effects from image 12 are queued on timer 4 and 5, and two bullets on timer 6
                // and 8. The remaining frames hold pose 12 until tick 32.
                switch(monster.timer)
                {
                case 4:
                    GameGraphics.queueSpriteRegion(12, !monster.facingLeft ? monster.posX - 6 : monster.posX + 19, monster.posY - 12, 11, 31, 6, 7, 36, !monster.facingLeft ? (byte)0 : (byte)1, 30);
                    break;

                case 5:
                    GameGraphics.queueSpriteRegion(12, !monster.facingLeft ? monster.posX : monster.posX, monster.posY - 6, 17, 30, 18, 16, 36, !monster.facingLeft ? (byte)0 : (byte)1, 30);
                    break;

                case 6:
                    game.addBullet(!monster.facingLeft ? monster.posX + 19 : monster.posX, monster.posY - 9, 100, monster.facingLeft, 10, -2, 24, 19, 0, game.bullets);
                    break;

                case 8:
                    game.addBullet(monster.facingLeft ? monster.posX - 46 : monster.posX + 33, monster.posY - 9, 12, monster.facingLeft, 8, 0, 35, 24, 0, game.bullets);
                    break;
                }
                monster.pose = frames12[monster.timer];
                monster.timer++;
                if(monster.timer == frames12.length)
                {
                    monster.setState((byte)36);
                }
                monster.drawX += monster.posX;
                monster.drawY += monster.posY;
                break;

            case 35:
                byte frames13[] = {
                    14, 15, 13, 16, 17, 18, 7
                };
                monster.pose = frames13[monster.timer];
                monster.timer++;
                if(monster.timer == frames13.length)
                {
                    // After the entrance kind 3 waits ten ticks in state 9 before choosing an
                    // attack.
                    monster.setState((byte)9);
                }
                monster.drawX += monster.posX;
                monster.drawY += monster.posY;
                break;

            case 36:
                byte frames14[] = {
                    14, 15, 13, 16, 17, 18, 7
                };
                // Plays the entrance backwards: timer 0 reads index 6, pose 7, and timer 6 reads
                // index 0, pose 14.
                monster.pose = frames14[6 - monster.timer];
                monster.timer++;
                if(monster.timer == frames14.length)
                {
                    monster.setState((byte)21);
                }
                monster.drawX += monster.posX;
                monster.drawY += monster.posY;
                break;
            }
            break;
        }
    }

    public final void draw()
    {
        // The bar is drawn only while the game is playing, on level 5 always and otherwise on a
        // frame where attacking is set. Clearing attacking means it shows again only when
        // attacking is set once more.
        if((attacking || game.levelIndex == 5) && GameCanvas.state == GameCanvas.STATE_PLAYING)
        {
            drawHealthBars(this);
            attacking = false;
        }
        // State 7 sticks: once life reaches zero the monster is no longer drawn, and animate and
        // the AI also return early.
        if(life <= 0 || state == 7)
        {
            timer = 0;
            state = 7;
            return;
        }
        switch(kind)
        {
        case 0:
        case 10:
        	// The box setter must run first: the draw x below reads the marginLeft and marginRight
        	// it has just set for this pose.
        	setKind0Box(pose);
            // The x correction depends on facing: marginLeft when facingLeft, marginRight
            // otherwise.
            GameGraphics.queueSpriteBytes(24, drawX + (facingLeft ?  -marginLeft :  -marginRight), drawY, boxTable[pose], 36, facingLeft ? (byte)1 : (byte)0, 25);
            break;

        case 1:
        case 11:
        	// The box setter runs first here too, so that the margins used for x match this pose.
        	setKind1Box(pose);
            drawKind1(drawX + (facingLeft ? -marginLeft : -marginRight), drawY, pose, facingLeft);
            break;

        case 2:
        case 22:
        case 23:
        	setKind2Box(pose);
            drawKind2(drawX + (facingLeft ?  -marginLeft :  -marginRight), drawY, pose, facingLeft);
            break;

        case 3:
        	setKind3Box(pose);
            drawKind3(drawX + (facingLeft ?  -marginLeft :  -marginRight), drawY, pose, facingLeft);
            break;
        }
    }

    /**
     * Builds frame pose for kind 3 from pieces of image 11, using rectTable as source rectangles.
     * pose must be 0 to 19, or parts stays null.
     */
    private void drawKind3(int x, int y, int pose, boolean flip)
    {
        // Each case's array length is a multiple of five, the size of one record.
        byte parts[] = null;
        switch(pose)
        {
        case 0:
            parts = new byte[]{
                36, 5, -24, 5, 0, 2, 0, -11, 17, 0, 17, 14, -7, 0, 0, 12, 3, 0, 10, 0
            };
            break;

        case 1:
            parts = new byte[]{
                3, 6, -17, 64, 0, 38, 13, -28, 49, 0, 39, 12, -19, 54, 0, 16, 0, -4, 62, 0, 
                31, 20, -3, 48, 0, 32, 31, 0, 40, 0, 1, 25, -10, 36, 1, 23, 
                19, -21, 0, 0
            };
            break;

        case 2:
            parts = new byte[]{
                3, 6, -17, 69, 0, 38, 13, -28, 54, 0, 39, 12, -19, 59, 0, 16, 0, -4, 67, 0, 
                31, 20, -3, 53, 0, 32, 31, 0, 45, 0, 1, 25, -10, 41, 1, 29, 
                25, -21, 40, 0, 28, 44, -29, 16, 0, 30, 68, -35, 0, 0
            };
            break;

        case 3:
            parts = new byte[]{
                3, 6, -17, 70, 0, 38, 13, -28, 55, 0, 39, 12, -19, 60, 0, 16, 0, -4, 68, 0, 
                31, 20, -3, 54, 0, 32, 31, 0, 46, 0, 1, 25, -10, 42, 1, 25, 
                68, -17, 0, 0, 24, 26, -19, 14, 0
            };
            break;

        case 4:
            parts = new byte[]{
                3, 6, -17, 56, 0, 38, 13, -28, 41, 0, 39, 12, -19, 46, 0, 16, 0, -4, 54, 0, 
                31, 20, -3, 40, 0, 32, 31, 0, 32, 0, 1, 25, -10, 28, 1, 26, 
                26, -23, 0, 0
            };
            break;

        case 5:
            parts = new byte[]{
                3, 6, -17, 36, 0, 38, 13, -28, 21, 0, 39, 12, -19, 26, 0, 16, 0, -4, 34, 0, 
                31, 20, -3, 20, 0, 32, 31, 0, 12, 0, 1, 25, -10, 8, 1, 20, 
                26, -27, 7, 0, 27, 26, -23, 0, 0
            };
            break;

        case 6:
            parts = new byte[]{
                3, 6, -17, 29, 0, 38, 13, -28, 14, 0, 39, 12, -19, 19, 0, 16, 0, -4, 27, 0, 
                31, 20, -3, 13, 0, 32, 31, 0, 5, 0, 1, 25, -10, 1, 1, 20, 
                26, -27, 0, 0
            };
            break;

        case 7:
            parts = new byte[]{
                0, 0, -14, 25, 0, 33, 10, -15, 0, 0, 10, 16, 0, 9, 0
            };
            break;

        case 8:
            parts = new byte[]{
                0, 0, -8, 27, 0, 0, 27, -7, 0, 1, 53, 4, -20, 10, 0, 11, 10, 0, 20, 0, 
                13, 21, -8, 5, 0, 14, 33, -1, 0, 0
            };
            break;

        case 9:
            parts = new byte[]{
                7, 0, -11, 33, 0, 34, 12, -27, 14, 0, 35, 20, -21, 13, 0, 8, 14, 0, 19, 0, 
                15, 30, -3, 0, 0
            };
            break;

        case 10:
            parts = new byte[]{
                37, 6, -16, 16, 0, 9, 5, 0, 19, 0, 15, 23, -1, 0, 0, 22, 8, -13, 8, 0, 
                5, 0, -15, 27, 0
            };
            break;

        case 11:
            parts = new byte[]{
                37, 5, -16, 18, 0, 9, 4, 0, 21, 0, 15, 22, -1, 2, 0, 21, 9, -23, 0, 0, 
                6, 0, -15, 30, 0
            };
            break;

        case 12:
            parts = new byte[]{
                37, 5, -16, 16, 0, 9, 4, 0, 19, 0, 15, 22, -1, 0, 0, 20, 10, -25, 10, 0, 
                4, 0, -1, 28, 0
            };
            break;

        case 13:
            parts = new byte[]{
                50, 0, -33, 0, 0, 50, 0, 0, 0, 3
            };
            break;

        case 14:
            parts = new byte[]{
                51, 0, 0, 0, 0
            };
            break;

        case 15:
            parts = new byte[]{
                52, 0, -19, 0, 0, 52, 0, 0, 0, 2
            };
            break;

        case 16:
            parts = new byte[]{
                46, 0, 0, 0, 0
            };
            break;

        case 17:
            parts = new byte[]{
                43, 1, -23, 0, 0, 44, 0, -11, 1, 0, 45, 17, 0, 9, 0
            };
            break;

        case 18:
            parts = new byte[]{
                41, 0, 0, 0, 0
            };
            break;

        case 19:
            parts = new byte[]{
                49, 18, 0, 1, 0, 48, 0, -9, 0, 0, 47, 3, -29, 2, 0
            };
            break;
        }
        // each part: rect index, x offset, y offset, mirrored x offset, transform flag
        for(int i = 0; i < parts.length; i += 5)
        {
            // With flip false, pose 14's single record {51, 0, 0, 0, 0} draws rectTable[51] at x,
            // y with transform 0. With flip true, x uses the fourth byte and the transform becomes
            // 1. For pose 0's first record, rect 36 lands at x + 5, y - 24 in both cases.
            GameGraphics.queueSpriteShorts(11, x + parts[i + (flip ? 3 : 1)], y + parts[i + 2], rectTable[parts[i]], 36, flip ? (byte)(parts[i + 4] ^ 1) : parts[i + 4], 20);
        }
    }

	/**
	 * Pose must be 0 to 8, the kinds 0 and 10 frame range. height takes the height of the matching
	 * boxTable rectangle.
	 */
	public final void setKind0Box( int pose ) {
		// Only the first two columns of each row are read. Pose 3 gives marginRight 13 and
		// marginLeft 5, so draw places it 5 px left of drawX when facing left and 13 px left
		// otherwise, with height 57 from boxTable.
		int[][] hits = {{0,4,5,0},{2,2,9,0},{7,-4,7,0},{13,5,27,0},{0,12,6,0},{1,5,35,0},{9,2,9,0},{20,11,30,0},{20,11,33,0}};
		marginRight = hits[pose][0];
		marginLeft = hits[pose][1];
		// The hit width is fixed at 25 for every kind 0 and 10 pose; moveStep uses it for the
		// right-hand probe.
		width = 25;
		height = boxTable[pose][3];
	}
    
    private static void drawKind2(int x, int y, int pose, boolean flip)
    {
        byte parts[] = null;
        // Each piece is a whole image with id 1000 plus the index, its size read from the image
        // itself, so getMapImage must return a loaded image for every id used.
        parts = animationTable[pose];
        for(int i = 0; i < parts.length; i += 5)
        {
            Image image = GameGraphics.getMapImage(1000 + parts[i]);
            GameGraphics.queueSpriteRegion(1000 + parts[i], x + parts[i + (flip ? 3 : 1)], y + parts[i + 2], 0, 0, image.getWidth(), image.getHeight(), 36, flip ? (byte)(parts[i + 4] ^ 1) : parts[i + 4], 30);

        }

    }

	/**
	 * Pose must be 0 to 11. The final assignment leaves width at 21 for every pose; only height
	 * keeps the per-pose value.
	 */
	public final void setKind1Box( int pose ) {
		// The first column becomes marginRight and the second marginLeft; pose 8's marginLeft of
		// 29 shifts a left-facing frame 29 px left of drawX.
		int[][] hits = {{0,6,4,0},{0,13,1,0},{0,14,3,0},{0,3,6,0},{0,11,2,0},{5,6,0,0},{0,5,5,0},{0,10,3,0},{0,29,-3,0},{0,28,1,0},{0,5,6,0},{0,23,1,0}};
		marginRight = hits[pose][0];
		marginLeft = hits[pose][1];
		switch ( pose ) {
			case 0: width = 27; height = 34; break;
			case 1: width = 34; height = 31; break;
			case 2: width = 35; height = 33; break;
			case 3: width = 24; height = 36; break;
			case 4: width = 32; height = 32; break;
			case 5: width = 32; height = 29; break;
			case 6: width = 26; height = 35; break;
			case 7: width = 29; height = 32; break;
			case 8: width = 50; height = 27; break;
			case 9: width = 49; height = 31; break;
			case 10: width = 26; height = 36; break;
			case 11: width = 44; height = 31; break;
		}
		width = 21;
	}

    /**
     * Same record layout as drawKind3, but each piece is a whole image with id 800 + index.
     * pose must be 0 to 11.
     */
    private void drawKind1(int x, int y, int pose, boolean flip)
    {
        byte parts[] = null;
        switch(pose)
        {
        case 0:
            parts = new byte[]{
                0, 15, -27, 6, 0, 13, 13, -11, 0, 0, 14, 5, -16, 14, 0, 17, 0, 0, 17, 0, 
                20, 13, 0, 6, 0
            };
            break;

        case 1:
            parts = new byte[]{
                15, 9, -13, 8, 0, 57, 26, -17, 0, 0, 39, 12, -6, 14, 0, 32, 0, -1, 22, 0, 
                19, 20, 0, 5, 0
            };
            break;

        case 2:
            parts = new byte[]{
                7, 11, -15, 9, 0, 1, 26, -25, 0, 0, 18, 0, 0, 19, 0, 30, 14, 0, 12, 0, 
                50, 22, -15, 6, 0
            };
            break;

        case 3:
            parts = new byte[]{
                8, 7, -21, 2, 0, 0, 17, -29, 1, 0, 23, 5, -8, 6, 0, 49, 17, -15, 0, 0, 
                24, 0, 0, 15, 0
            };
            break;

        case 4:
            parts = new byte[]{
                3, 12, -21, 2, 0, 45, 21, -11, 0, 0, 27, 13, -14, 9, 0, 29, 17, 0, 7, 0, 
                54, 10, -9, 17, 0, 28, 0, -4, 22, 0
            };
            break;

        case 5:
            parts = new byte[]{
                5, 13, -15, 12, 0, 53, 20, -16, 0, 0, 10, 0, -15, 19, 0, 36, 0, -8, 25, 0, 
                37, 3, 0, 19, 0, 55, 7, -9, 14, 0, 38, 13, -2, 8, 0
            };
            break;

        case 6:
            parts = new byte[]{
                0, 15, -28, 5, 0, 12, 5, -16, 11, 0, 48, 15, -22, 0, 0, 17, 0, 0, 16, 0, 
                16, 13, -12, 6, 0, 20, 13, 0, 5, 0
            };
            break;

        case 7:
            parts = new byte[]{
                9, 8, -16, 12, 0, 34, 12, 0, 6, 0, 22, 0, -4, 16, 0, 57, 14, -22, 7, 0, 
                55, 13, -23, 5, 0, 0, 19, -24, 4, 0, 43, 20, -10, 0, 0
            };
            break;

        case 8:
            parts = new byte[]{
                56, 27, -18, 9, 0, 4, 11, -12, 20, 0, 33, 0, 0, 31, 0, 31, 18, 0, 21, 0, 
                1, 41, -19, 0, 0
            };
            break;

        case 9:
            parts = new byte[]{
                11, 12, -15, 21, 0, 51, 28, -21, 0, 0, 47, 7, -14, 34, 0, 41, 10, -6, 30, 0, 
                40, 0, 0, 39, 0, 35, 19, 0, 20, 0
            };
            break;

        case 10:
            parts = new byte[]{
                2, 9, -25, 3, 0, 44, 16, -14, 0, 0, 26, 4, -10, 6, 0, 21, 0, 0, 14, 0
            };
            break;

        case 11:
            parts = new byte[]{
                6, 10, -21, 18, 0, 46, 1, -21, 34, 0, 52, 10, -7, 21, 0, 42, 0, 0, 31, 0, 
                25, 19, 0, 19, 0, 58, 26, -24, 0, 0
            };
            break;
        }
        for(int i = 0; i < parts.length; i += 5)
        {
            // Image ids run from 800 plus the record's first byte; the whole image is the source
            // region, so each id must resolve to a loaded image.
            Image image = GameGraphics.getMapImage(800 + parts[i]);
            GameGraphics.queueSpriteRegion(800 + parts[i], x + parts[i + (flip ? 3 : 1)], y + parts[i + 2], 0, 0, image.getWidth(), image.getHeight(), 36, flip ? (byte)(parts[i + 4] ^ 1) : parts[i + 4], 30);
        }
    }

	/**
	 * Pose must be 0 to 13. As in setKind1Box, width ends up 32 for every pose.
	 */
	public final void setKind2Box( int pose ) {
		// Poses 11 to 13 have large left margins: pose 11 draws 61 px left of drawX when facing
		// left but only 5 px left when facing right.
		int[][] hits = {{4,-2,9,0},{0,1,7,0},{-1,0,8,0},{3,0,9,0},{0,6,7,0},{3,0,7,1},{6,5,5,0},{9,-2,8,0},{7,9,8,0},{7,-3,7,0},{0,12,13,0},{5,61,11,0},{5,62,12,0},{5,41,11,0}};
		marginRight = hits[pose][0];
		marginLeft = hits[pose][1];
		switch ( pose ) {
			case 0: width = 34; height = 39; break;
			case 1: width = 33; height = 37; break;
			case 2: width = 31; height = 38; break;
			case 3: width = 35; height = 37; break;
			case 4: width = 38; height = 37; break;
			case 5: width = 35; height = 38; break;
			case 6: width = 43; height = 35; break;
			case 7: width = 39; height = 38; break;
			case 8: width = 48; height = 38; break;
			case 9: width = 36; height = 38; break;
			case 10: width = 44; height = 43; break;
			case 11: width = 98; height = 41; break;
			case 12: width = 99; height = 42; break;
			case 13: width = 78; height = 41; break;
		}
		width = 32;
	}

	/**
	 * Pose must be 0 to 19, because height reads the height of the rectTable row with the same
	 * index.
	 */
	public final void setKind3Box(int pose) {
		// The table has 21 rows, one more than the poses drawKind3 handles, and only its first two
		// columns are read. Pose 7 gives marginRight 16, marginLeft 1 and, from rectTable row 7,
		// height 36.
		int[][] hits = {{1,0,19,1},{0,57,13,4},{0,62,13,4},{0,63,13,4},{0,49,13,4},{0,29,13,4},{0,22,13,4},{16,1,18,1},{12,7,12,1},{14,10,16,1},{4,13,11,1},{3,15,11,1},{3,13,14,1},{2,-15,37,-1},{-1,-18,8,-21},{1,-16,20,-12},{15,3,42,1},{15,3,30,1},{15,2,18,0},{15,3,18,0},{15,3,18,0}};
		marginRight = hits[pose][0];
		marginLeft = hits[pose][1];
		// The hit width is fixed at 22 for every kind 3 pose, whatever the pose's drawn size.
		width = 22;
		height = rectTable[pose][3];
	}
}
