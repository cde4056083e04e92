/*
 * Runs one level of a side-scrolling action game on a MIDP device. A stepped loader (loadStep)
 * loads the player, the enemy spawn tables, the map, the resource tables and the pickups. The save
 * store then records the level index. Each frame, updateFrame moves enemies, bullets, platforms
 * and the player and checks the level-end rule. render draws the world, the HUD and the pickups
 * into a graphics context shifted by the map scroll, then resolves collisions through
 * updateCollisions. Effects are int[] records queued in the static animations vector.
 * drawAnimations steps and expires them, and some of them start further effects or knock back the
 * enemies in view when they finish.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * Holds the level's actors and shared lists. The static frame counter and the static pickups and
 * animations vectors are shared by all instances and touched from static helpers.
 */
public final class GameScene
{
	GameCanvas canvas;
	/**
	 * Map view built with a 176 by 208 size. The same 176 and 208 appear below as the screen width
	 * and height in the view tests.
	 */
	MapView stage;
	Player2 player;
	/**
	 * Built by loadStage, one Monster per enemyData row. It is null before the first loadStage and
	 * after a level number with no table, and every loop over it returns early on null.
	 */
	Monster[] enemies;
	/**
	 * Temporary spawn rows of six shorts each, handed to Monster.init. loadStage nulls it again
	 * once the monsters exist.
	 */
	short[][] enemyData;
	/**
	 * int[9] records made by addBullet. It is created in loadStep 3, so that step must run before
	 * render or updateFrame, which call removeAllElements on it.
	 */
	Vector bullets;
	/**
	 * Hazard rectangles read by checkEnemyHits as int[] with x and y at 0 and 1 and width and
	 * height at 5 and 6. It is created together with bullets in loadStep 3.
	 */
	Vector hazards;
	/**
	 * Selects the spawn table, the pickups, the sprite set and the level-end rule. It is advanced
	 * by KEY_7 and is the only value written by saveProgress.
	 */
	byte levelIndex = 0;
	static Random random = new Random();
	/**
	 * Incremented once per render call. Its parity picks the alternating HUD cells, and frame % 4
	 * picks the pickup animation cell.
	 */
	static int frame = 0;
	/**
	 * Last constructed scene, set in the constructor.
	 */
	static GameScene instance;
	/**
	 * Set by checkStageEnd when a level-end rule is met and cleared again in loadStep 14.
	 */
	boolean stageDone = false;
	/**
	 * Set only by the level 5 rule, when the single boss enemy reaches state 7.
	 */
	boolean bossDefeated = false;
	
	byte unusedByte;
	
	/**
	 * {x, y, width, height} cells in image 31 used by drawHud. Index 2 is the frame and 0 or 1 the
	 * portrait (0 while transformed). 6 and 7 alternate per frame, and 5 is one life icon. Rows 8
	 * and 9 match the regions drawHud passes directly to queueSpriteRegion.
	 */
	byte[][] spriteRects = 
	{
		{ 0, 0, 42, 30 }, { 42, 0, 42, 30 }, { 0, 30, 78, 44 }, { 84, 0, 28, 30 }, { 81, 30, 20, 20 }, { 103, 30, 10, 10 }, { 81, 50, 12, 13 }, { 94, 50, 12, 13 }, { 78, 63, 31, 8 }, { 78, 71, 31, 8}
	};
	
	/**
	 * Recomputed on every drawHud call from life and maxLife, so the starting 40 is overwritten on
	 * the first draw.
	 */
	int healthBarWidth = 40;
	int maxHealth = 60;
	/**
	 * Kept at 3 or less by every increment in this class except the KEY_POUND handler. drawHud
	 * draws one icon per life.
	 */
	byte lives = 1;
	/**
	 * Counts down only while Player2.transformed is set and sizes the HUD timer bar as 31 ×
	 * spawnTimer / 300 px. loadStep 3 sets it to 0.
	 */
	int spawnTimer = 300;
	
	/**
	 * Pickup records {x, y, width, height, timer, type, 0, 0} in world pixels. They are filled by
	 * spawnPickups, drawn by the static drawPickups and removed by collectPickups.
	 */
	public static Vector pickups = new Vector<int[]>();
	
	/**
	 * State codes passed to setState on the player or on monsters. Other codes such as 7, 10, 17,
	 * 31, 35 and 36 appear as plain literals in the checks below.
	 */
	public static final byte STATE_IDLE = 0;
	public static final byte STATE_RUN = 1;
	public static final byte STATE_JUMP = 2;
	public static final byte STATE_HIT = 3;
	public static final byte STATE_DEAD = 4;
	public static final byte STATE_STAND = 9;
	public static final byte STATE_BOSS = 11;
	public static final byte STATE_FALL = 12;
	public static final byte STATE_ATTACK = 13;
	public static final byte STATE_CHARGE = 14;
	public static final byte STATE_STUN = 15;
	public static final byte STATE_HURT = 16;
	public static final byte STATE_STAGGER = 17;

	/**
	 * Effect records {x, y, step, type, dir} queued by addAnimation. drawAnimations advances step
	 * once per draw and removes each record when its sequence ends.
	 */
	public static Vector animations = new Vector<int[]>();
	
	static final int specialFrame = 100;
	/**
	 * Opened by openSaveStore and closed again by saveProgress and loadProgress.
	 */
	RecordStore recordStore;
	
	
    /**
     * Publishes this object as the shared instance before building the map view and the player,
     * both of which receive a reference to it.
     */
    public GameScene()
	{
        instance = this;
		canvas = GameCanvas.instance;
        this.stage = new MapView(176, 208, this);
        this.player = new Player2(this);
    }
	
	/**
	 * Returns the player to idle.
	 */
	public void update()
    {
		this.player.resetToIdle();
	}
	
    /**
     * Acts on three special keys, then passes every key, matched or not, on to the player.
     */
    public void handleEvent(int keyCode)
	{
		switch (keyCode)
		{
			case GameCanvas.KEY_POUND:
				// Refills life to maxLife and adds a life without the 3-life cap. It then prints
				// the draw position and scroll offsets and re-clamps the scroll around the player.
				player.life = player.maxLife;
				lives++;
				System.out.println("x=" + player.drawX + "  y=" + player.drawY + "     setoffX=" + stage.scrollX + "       setoffY=" + stage.scrollY);
				stage.clampScroll(player.posX, player.posY);
				break;

            case GameCanvas.KEY_STAR:
                // Toggles the frame delay between 100 and 1000. Any value other than 100 becomes
                // 100.
                if (GameMIDlet.frameDelay == 100)
                {
                    GameMIDlet.frameDelay = 1000;
                }
                else
                {
                    GameMIDlet.frameDelay = 100;
                }
                break;
			
			case GameCanvas.KEY_7:
				// Starts the closing-bars transition and moves to the next level index.
				GameCanvas.state = GameCanvas.STATE_CLOSING_BARS;
				levelIndex++;
				break;
		}
		this.player.handleKey(keyCode);
	}
	
	/**
	 * Builds the monsters for a level from a hard-coded spawn table of six-short rows. Levels 0
	 * and 1 slice the enemy1 sheet, and levels 2 to 4 slice the enemy2 sheet and also load its
	 * animation table. Level 5 loads no sprite data here. A level with no case leaves enemies null
	 * and prints a message.
	 */
	public void loadStage( int level )
    {
		// Cleared first so that a level with no case leaves both null rather than keeping the
		// previous level's monsters.
		enemies = null;
		enemyData = null;
		switch (level)
		{
		case 0:
			{
                // Slices image 25 into the rectangles read from enemy1clip.dat, in the format
                // readRects parses.
                GameGraphics.sliceImages(25, readRects("enemy1clip.dat"), 4);
                enemyData = new short[][]
                {
                    {1019, 192, 1, 0, 100, 60},
                    {632, 168, 1, 0, 100, 60},
                    {365, 192, 11, 0, 100, 60},
                    {244, 240, 1, 0, 100, 60}
                };
				
			}
            break;

		case 1:
			{
                GameGraphics.sliceImages(25, readRects("enemy1clip.dat"), 4);
                enemyData = new short[][]
                {
                    {787, 361, 0, 0, 100, 80},
                    {163, 529, 1, 0, 100, 80},
                    {435, 624, 11, 0, 100, 80},
                    {648, 288, 1, 0, 100, 80},
                    {606, 432, 11, 0, 100, 80},
                    {578, 576, 1, 0, 100, 80},
                    {870, 120, 1, 0, 100, 80},
                    {962, 288, 1, 0, 100, 80},
                    {1492, 144, 11, 0, 100, 80},
                    {1536, 385, 1, 0, 100, 80},
                    {1917, 192, 11, 0, 100, 80},
                    {2047, 264, 11, 0, 100, 80},
                    {427, 528, 10, 0, 100, 50},
                    {1027, 456, 10, 0, 100, 50},
                    {1840, 624, 10, 0, 100, 50}
                };
				
			}
            break;

        case 2:
            {
                GameGraphics.sliceImages(26, readRects("enemy2clip.dat"), 5);
                // Monster.animationTable is static, so levels 0 and 1 leave in place whatever
                // table a previous level loaded.
                Monster.animationTable = readFrames("enemy2frame.dat");
                enemyData = new short[][]
                {
                    {50, 216, 23, 1, 100, 80},
                    {345, 600, 23, 0, 100, 80},
                    {492, 577, 23, 0, 100, 80},
                    {664, 553, 23, 0, 100, 80},
                    {159, 313, 23, 0, 100, 80},
                    {855, 169, 23, 0, 100, 80},
                    {50, 409, 23, 1, 100, 80},
                    {131, 121, 23, 0, 100, 80},
                    {593, 168, 23, 0, 100, 80}
                };
				
			}
			break;

        case 3:
            {
                GameGraphics.sliceImages(26, readRects("enemy2clip.dat"), 5);
                Monster.animationTable = readFrames("enemy2frame.dat");
                enemyData = new short[][]
                {
                    {169, 168, 0, 1, 100, 50},
                    {360, 169, 0, 1, 100, 50},
                    {479, 144, 0, 1, 100, 50},
                    {606, 169, 0, 1, 100, 50},
                    {22, 289, 23, 1, 100, 80},
                    {23, 145, 23, 1, 100, 80},
                    {23, 386, 23, 1, 100, 80},
                    {112, 217, 23, 0, 100, 80},
                    {135, 73, 23, 0, 100, 80},
                    {845, 169, 23, 0, 100, 80},
                    {792, 458, 2, 0, 100, 80},
                    {525, 290, 22, 0, 100, 80}
                };
				
			}
			break;

        case 4:
            {
                GameGraphics.sliceImages(26, readRects("enemy2clip.dat"), 5);
                Monster.animationTable = readFrames("enemy2frame.dat");
                enemyData = new short[][]
                {
                    {868, 96, 0, 1, 200, 80},
                    {843, 313, 0, 1, 200, 80},
                    {675, 456, 0, 1, 200, 80},
                    {1512, 384, 0, 1, 200, 50},
                    {407, 336, 2, 0, 200, 80},
                    {215, 360, 22, 0, 200, 80},
                    {70, 313, 23, 1, 200, 80},
                    {375, 241, 23, 0, 200, 80},
                    {1049, 505, 23, 1, 200, 80},
                    {2689, 192, 23, 1, 200, 80}
                };
				
			}
			break;

        case 5:
            {
                // Exactly one row. checkStageEnd reads enemies[0] for this level, so the boss must
                // stay the first row.
                enemyData = new short[][]
                {
                    {120, 216, 3, 0, 300, 200}
                };
			}
            break;
		}
		if (enemyData != null)
		{
			// One Monster per row, each initialised from its own row, so enemies[i] always matches
			// enemyData[i].
			enemies = new Monster[enemyData.length];
			for (int i = 0; i < enemyData.length; i++) 
			{
				enemies[i] = new Monster(this);
				enemies[i].init(enemyData[i]);
			}
		}
		else
		{
			System.out.println("Load Enemy Data Fail");
		}
		// The rows are only needed by init, so the reference is dropped once the monsters exist.
		enemyData = null;
	}

    /**
     * Advances every monster through Monster.animate, including those in state 7, which
     * drawEnemies and the hit tests skip.
     */
    public void updateEnemies()
    {
        if (enemies == null)
        {
            return;
        }
        
        for (int i = 0; i < enemies.length; i++)
        {
            Monster.animate(enemies[i]);
        }
    }
	
    /**
     * Draws every non-null monster except those in state 7, the state checkStageEnd treats as the
     * boss being beaten.
     */
    public void drawEnemies(Graphics g)
    {
        if (enemies == null)
        {
            return;
        }
        
        for (int i = 0; i < enemies.length; i++)
        {
            if (enemies[i] != null && enemies[i].state != 7)
            {
                enemies[i].draw();
            }
        }
    }
	
	
    /**
     * Draws one frame in world coordinates and then resolves collisions, so hit tests use the
     * positions just drawn. While the player is invulnerable, the map, bullets and pickups are not
     * drawn and all bullets are discarded.
     */
    public void render( Graphics g, boolean drawPlayer )
    {
		frame++;
		// After the translate, world coordinate (scrollX, scrollY) lands at the screen's top-left.
		// This is why the fill below and drawHud are given the scroll offsets as their position.
		g.translate(-this.stage.scrollX, -this.stage.scrollY);
		g.setColor(0);
		// Clears a 176 by 220 area starting at the screen's top-left in world coordinates.
		g.fillRect(this.stage.scrollX, this.stage.scrollY, 176, 220);
		if (drawPlayer)
		{
			this.player.draw();
		}
		if (!this.player.invulnerable)
		{
			this.stage.render(g);
			drawBullets();
			drawPickups(g);
		}
		else
		{
			bullets.removeAllElements();
		}
		drawEnemies(g);
		// The HUD is queued after the enemies. drawHud also decrements the transform timer, so
		// that timer runs once per rendered frame.
		drawHud(this.stage.scrollX, this.stage.scrollY);
        // Collision checks run here, at the end of render, not in updateFrame.
        updateCollisions();
    }
	
	/**
	 * Levels 1–4 also need an exact posY, and level 5 needs the boss in state 7. Every finish
	 * grants a life up to 3, or fills energy to 60. The (short) cast wraps for maps wider than
	 * 32767 px. On a 1600 px map the check passes from posX 1580.
	 */
	public void checkStageEnd()
	{
		// Only once the player has reached the right end of the map
		if (this.player.posX >= (short)(this.stage.mapSize[0] * MapView.tileWidth) - 20) 
		{
			// Once the player is in the last 20 px, each level adds its own condition. Level 0
			// ends at once, and levels 1 to 4 need posY equal to one exact value. Level 5 needs
			// enemies[0] in state 7, and any other index never ends.
			switch(levelIndex)
			{
			case 0:
			{
				// Every branch does the same four things in the same order: starts closing bars,
				// sets stageDone, releases the music player, then grants the reward.
				GameCanvas.setState(GameCanvas.STATE_CLOSING_BARS);
				stageDone = true;
				GameCanvas.music.releasePlayer();
				if (lives < 3) 
				{
					lives++;
				}
				else
				{
					player.energy = 60;
				}
			}			
				break;

			case 1:
			{
				// The test is an exact match. With posY 623 or 625 the level does not end, even at
				// the right edge.
				if (player.posY == 624) 
				{
					GameCanvas.setState(GameCanvas.STATE_CLOSING_BARS);
					stageDone = true;
					GameCanvas.music.releasePlayer();
					if (lives < 3) 
					{
						lives++;
					}
					else
					{
						player.energy = 60;
					}
				}
			}		
				break;

			case 2:
			{
				if (player.posY == 336) 
				{
					GameCanvas.setState(GameCanvas.STATE_CLOSING_BARS);
					stageDone = true;
					GameCanvas.music.releasePlayer();
					if (lives < 3) 
					{
						lives++;
					}
					else
					{
						player.energy = 60;
					}
				}
			}    
				break;

			case 3:
			{
				if (player.posY == 144) 
				{				
					GameCanvas.setState(GameCanvas.STATE_CLOSING_BARS);
					stageDone = true;
					GameCanvas.music.releasePlayer();
					if (lives < 3) 
					{
						lives++;
					}
					else
					{
						player.energy = 60;
					}
				}
			}    
				break;
                
			case 4:
			{				
				if (player.posY == 552) 
				{				
					GameCanvas.setState(GameCanvas.STATE_CLOSING_BARS);
					stageDone = true;
					GameCanvas.music.releasePlayer();
					if (lives < 3) 
					{
						lives++;
					}
					else
					{
						player.energy = 60;
					}
				}
			}
				break;
			case 5:
			{
				// Relies on loadStage having built the single level 5 boss as enemies[0]. Reading
				// it with enemies null would throw.
				if (enemies[0].state == 7) 
				{
					bossDefeated = true;
					GameCanvas.setState(GameCanvas.STATE_CLOSING_BARS);
					stageDone = true;
					GameCanvas.music.releasePlayer();
					if (lives < 3) 
					{
						lives++;
					}
					else
					{
						player.energy = 60;
					}
				}
			}
				break;
			
			default:
				break;
			}			
		}
		
	}

	/**
	 * Advances one logic tick. Enemies, bullets, moving platforms and traps move only while the
	 * player is not invulnerable. The player always updates, then the camera follows the player's
	 * centre x, then the end-of-level test runs on the new position.
	 */
	public void updateFrame()
    {
		if (!this.player.invulnerable)
		{
			updateEnemies();          
            updateBullets(bullets);
            MapView.movePlatforms(stage.platforms);
            stage.updateMovers(stage.traps);
		}
		else
		{
			// While invulnerable, the player's cooldown is held at 5 and all bullets are dropped
			// each tick.
			player.cooldown = 5;
			bullets.removeAllElements();
		}
		this.player.update();
		// Scroll is updated after player.update so the camera follows this tick's position. For
		// posX 200 and width 30 it centres on x 215.
		this.stage.updateScroll(this.player, this.player.posX + this.player.width / 2, this.player.posY, Player2.facingLeft);
		checkStageEnd();
    }

    /**
     * Resets the story page, line, typing tick and shown-character counters for the given chapter.
     * It then stands the player and switches the canvas to the dialogue state, so the dialogue
     * starts from its first character.
     */
    public void startLevel( int chapter )
    {
        GameCanvas.storyPage = 0;
        GameCanvas.storyLine = 0;
        GameCanvas.typeTick = 0;
        GameCanvas.shownChars = 0;
        GameCanvas.storyChapter = (byte)chapter;
        GameCanvas.storyDone = false;
        this.player.setState(STATE_STAND);
        GameCanvas.setState(GameCanvas.STATE_DIALOGUE);
    }

    public void onResume()
    {
    }
	
	/**
	 * Tests every bullet against a player box narrowed by the two insets. The front inset goes on
	 * the left when facing left and the back inset otherwise. For width 30, frontInset 4 and
	 * backInset 6, the box is 20 px wide starting at posX+4 or posX+6, and 2 px shorter than
	 * height. The bullet box is taken from slots 0, 1, 6 and 7.
	 */
	private void checkBulletHits()
	{
		for (int i = bullets.size() - 1; i >= 0; --i)
		{
			int[] bullet = (int[])bullets.elementAt(i);
			// Frame 24 ignores bullets. Each overlapping bullet calls hurt(15) on every frame of
			// overlap, and bullets are not removed here.
			if (player.frame != 24)
			{
				 if (GameGraphics.overlaps(
				 player.posX + (Player2.facingLeft ? player.frontInset : player.backInset),
				 player.posY, 
				 player.width - player.frontInset - player.backInset, 
				 player.height - 2, bullet[0], bullet[1], bullet[6], bullet[7]))
					{
						player.hurt(15);
					}
			}
		}
	}

	/**
	 * Resolves three kinds of contact per enemy: hazards hurting the enemy, the enemy's attack
	 * hurting the player while the player is not attacking, and the player's attack hurting the
	 * enemy while the player is in an attack state.
	 */
	private void checkEnemyHits()
	{
		if (enemies == null)
        {
            return;
        }

		int eCount = enemies.length;
		for (int e = 0; e < eCount; e++)
		{
			// Skips enemies in state 7 and those with negative life. Also skips states 17, 35
			// and 36, the stagger states set below, so a staggered enemy cannot be hit again until
			// it leaves them.
			if (enemies[e].state != 7 && enemies[e].life >= 0)
			{
				if (enemies[e].state != 17 && enemies[e].state != 35 && enemies[e].state != 36)
				{
					int px = player.posX + player.width / 2;
					int ex = enemies[e].posX + enemies[e].width / 2;
					// The hazard count is read once per enemy.
					int size = hazards.size();

					for (int i = 0; i < size; i++)
					{
						int[] hz = (int[])hazards.elementAt(i);
						// Every overlapping hazard drains 5 from life and queues an effect each
						// frame, so overlapping two hazards costs 10 per frame.
						if (GameGraphics.overlaps(hz[0], hz[1], hz[5], hz[6], enemies[e].posX, enemies[e].posY, enemies[e].width, enemies[e].height))
						{
							// The hit effect is type 9, centred on the enemy and 17 px above its
							// posY.
							addAnimation(enemies[e].posX + enemies[e].width / 2, enemies[e].posY - 17, 9, 0);
							enemies[e].attacking = true;
							enemies[e].life = enemies[e].life - 5;
						}
					}
					
					// Player not attacking: only the enemy's attack can connect
					if (player.state != 10 && player.state != 31 && player.state != 24 && player.nextState != 24)
					{
						// Enemy damage is player.hurt(power). While transformed it is half again,
						// using integer math: 7 becomes 10.
						if ((enemies[e].state == 10 || (enemies[e].state == 31 && enemies[e].kind == 11 && enemies[e].timer > 2)) &&
						GameGraphics.overlaps
								(player.drawX, player.drawY, 
								player.width + player.marginRight + player.marginLeft, 
					 			player.height, 
								enemies[e].drawX + (enemies[e].facingLeft ? -enemies[e].marginLeft : -enemies[e].marginRight), 
								enemies[e].drawY, 
								enemies[e].width + enemies[e].marginRight + enemies[e].marginLeft, 
								enemies[e].height))
						{
							if (Player2.transformed)
							{
								player.hurt(enemies[e].power * 3 / 2);
							}
							else
							{
								player.hurt(enemies[e].power);
							}
						}
					}
					else if (GameGraphics.overlaps
							(player.drawX, player.drawY, 
							player.width + player.marginRight + player.marginLeft, 
				 			player.height, 
							enemies[e].drawX + (enemies[e].facingLeft ? -enemies[e].marginLeft : -enemies[e].marginRight), 
							enemies[e].drawY, 
							enemies[e].width + enemies[e].marginRight + enemies[e].marginLeft, 
							enemies[e].height) && player.timer > 2)
					{
						// A kind 3 enemy can only be hit in state 31 once its timer passes 10,
						// while any other kind can be hit whenever the boxes overlap and
						// player.timer is above 2. The enemy box is moved left by the margin on
						// its facing side and widened by both margins.
						if ((enemies[e].kind == 3 && enemies[e].state == 31 && enemies[e].timer > 10) || enemies[e].kind != 3)
						{
							enemies[e].attacking = true;
							// Each landed hit adds 5 to energy. Reaching 60 (12 hits from empty)
							// turns into an extra life and empties the gauge; at 3 lives the gauge
							// stays at 60.
							player.energy = player.energy + 5;
							if (player.energy >= 60)
							{
								if (lives < 3)
								{
									lives++;
									player.energy = 0;
								}
								else
								{
									player.energy = 60;
								}
							}

							// Each hit subtracts player.power from the enemy's life, twice
							// in state 31. While life stays above 0 the enemy is put into a
							// stagger state; otherwise a finishing effect is queued.
							enemies[e].life -= player.power;
							if (player.state == 31)
							{
								enemies[e].life -= player.power;

							}

							if (enemies[e].life > 0)
							{
								if (enemies[e].kind == 3)
								{
									// Kind 3 goes to state 36 and every other kind to 17. Both are
									// states that the check above skips, so one swing cannot land
									// again while the enemy stays staggered.
									enemies[e].setState((byte)36);
								}
								else
								{
									enemies[e].setState((byte)17);
								}
								// Stagger effect type 0 at the enemy's centre x, 10 px above posY.
								addAnimation(ex, enemies[e].posY - 10, 0, 0);
							}
							else
							{
								// Kinds 22, 23, 2 and 3 get finishing effect type 3, raised 10 px.
								// All other kinds get type 4 at posY.
								if (enemies[e].kind == 22 || enemies[e].kind == 23 || enemies[e].kind == 2 || enemies[e].kind == 3)
								{
									addAnimation(enemies[e].posX, enemies[e].posY - 10, 3, 0);
								}
								else
								{
									addAnimation(enemies[e].posX, enemies[e].posY, 4, 0);
								}
							}
						}
					}
				}
			}
		}
	}


	/**
	 * Runs in a fixed order: enemy contact first, then bullets, then pickups, then platform
	 * contact, so damage from both enemies and bullets can land in the same frame.
	 */
	public void updateCollisions()
    {
		checkEnemyHits();
		checkBulletHits();
		collectPickups();
        stage.handlePlatformContact();
    }

    /**
     * For each live enemy in view, queues a type 12 and a type 15 entry on both sides
     * of it.
     */
    public void drawEnemyArrows()
    {
        // Nothing to mark before loadStage has built the monsters.
        if (enemies == null) return;
        for (int e = 0; e < enemies.length; e++)
        {
            if (enemies[e].state == 7) continue;
            // View test, with posY taken as the enemy's bottom. posX must be at most scrollX+171,
            // the right edge at least scrollX+5, posY at least scrollY+10, and the top
            // (posY−height) at most scrollY+198.
            if (enemies[e].posX > stage.scrollX + 176 - 5) continue;
            if (enemies[e].posX + enemies[e].width < stage.scrollX + 5) continue;
            if (enemies[e].posY < stage.scrollY + 10) continue;
            if (enemies[e].posY - enemies[e].height > stage.scrollY + 208 - 10) continue;
            boolean leftSide = enemies[e].facingLeft;
            int ay = enemies[e].posY;
            // Facing left puts the type 12 entry 10 px right of the enemy, otherwise 25 px left of
            // it. For posX 100 and width 30 that is x 140 or x 75. The type 15 entry goes 30 px
            // left or 11 px right of that point and 15 px higher.
            int ax = (leftSide) ? (enemies[e].posX + enemies[e].width + 10) : (enemies[e].posX - 25);
            addAnimation(ax, ay, 12, (leftSide) ? 1 : 0);
            addAnimation(ax + ((leftSide) ? -30 : 11), ay - 15, 15, (leftSide) ? 1 : 0);
            // Same pair mirrored to the other side of the enemy
            leftSide = !enemies[e].facingLeft;
            ax = (leftSide) ? (enemies[e].posX + enemies[e].width + 10) : (enemies[e].posX - 25);
		    addAnimation(ax, ay, 12, (leftSide) ? 1 : 0);
		    addAnimation(ax + ((leftSide) ? -30 : 11), ay - 15, 15, (leftSide) ? 1 : 0);
        }
    }

    /**
     * Knocks back every live enemy in view. While transformed, enemies go to state 18 with a
     * drain of 3 × power; otherwise they go to STATE_STAGGER (17, also skipped by
     * checkEnemyHits) with 2 ×. For power 4 that is 12 versus 8.
     */
    public void knockBackEnemies()
    {
        // Does nothing before loadStage has built the monsters.
        if (enemies == null) 
		{
			return;
		}

		for (int i = 0; i < enemies.length; i++)
		{
			if (enemies[i].state == 7) 
			{
				continue;
			}

			// Same view test as drawEnemyArrows, so both act on the same set of enemies.
			if (enemies[i].posX > stage.scrollX + 176 - 5) 
			{
				continue;
			}

			if (enemies[i].posX + enemies[i].width < stage.scrollX + 5)
			{
				continue;
			}

			if (enemies[i].posY < stage.scrollY + 10)
			{
				continue;
			}

			if (enemies[i].posY - enemies[i].height > stage.scrollY + 208 - 10)
			{
				continue;
			}

			if (Player2.transformed)
			{
				enemies[i].setState((byte)18);
				enemies[i].life = enemies[i].life - player.power * 3;
				// Transformed hits queue effect type 9, 20 px above posY. The normal path queues
				// type 0, 5 px above.
				addAnimation(enemies[i].posX, enemies[i].posY - 20, 9, 0);
			}
			else
			{
				enemies[i].setState(STATE_STAGGER);
				enemies[i].life = enemies[i].life - player.power * 2;
				addAnimation(enemies[i].posX, enemies[i].posY - 5, 0, 0);
			}
		}
    }

    /**
     * Scans pickups from the end. A pickup is only tested when its top-left corner lies inside the
     * 176 by 208 view, bounds included. The test uses the player's draw box without margins. The
     * method returns after the first collected pickup, so at most one is taken per call.
     */
    public void collectPickups()
    {
		for (int i = pickups.size() - 1; i >= 0; --i)
		{
			int[] pickup = (int[])pickups.elementAt(i);
			if (pickup[0] >= this.stage.scrollX)
			{
				if (pickup[0] <= this.stage.scrollX + 176)
				{
					if (pickup[1] >= this.stage.scrollY)
					{
						if (pickup[1] <= this.stage.scrollY + 208)
						{
							if (GameGraphics.overlaps
							(player.drawX, player.drawY, player.width, player.height, 
								pickup[0], pickup[1], pickup[2], pickup[3]))
							{
								// Type 0 adds half of maxLife to life, or sets it to
								// maxLife once it is at least half: with maxLife 60, life
								// 20 becomes 50 and life 40 becomes 60. Type 1 adds a life up to
								// 3, otherwise fills energy to 60. Any other type is removed with
								// no effect.
								switch (pickup[5])
								{
									case 0:
									if (player.life < player.maxLife / 2)
									{
										player.life += player.maxLife / 2;
									}
									else
									{
										player.life = player.maxLife;
									}
									break;
									
									case 1:
									if (lives < 3) 
									{
										lives++;
									}
									else
									{
										player.energy = 60;
									}
									break;
								}
								// Removed whatever its type, then the scan stops. Stopping right
								// after removeElementAt also keeps the index from pointing at a
								// shifted entry.
								pickups.removeElementAt(i);
								return;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Queues the HUD from image 31 at the screen's top-left in world coordinates. Draw order is
	 * frame, portrait, blinking cell, timer bar, energy gauge, health bar and life icons.
	 */
	private void drawHud(int x, int y)
	{
		GameGraphics.queueSpriteBytes(31, x, y, this.spriteRects[2], 20, (byte)0, 98);
		byte[][] rects = this.spriteRects;
		// Portrait cell 0 while transformed, cell 1 otherwise, drawn 2 px below the frame.
		GameGraphics.queueSpriteBytes(31, x, y + 2, rects[Player2.transformed ? 0 : 1], 20, (byte)0, 99);

		// Cell 6 on even frames and 7 on odd frames.
		GameGraphics.queueSpriteBytes(31, x + 55, y + 10, this.spriteRects[frame % 2 == 0 ? 6 : 7], 20, (byte)0, 99);

		// The timer counts down only while transformed is set; reaching 0 clears transformed.
		if (Player2.transformed && --spawnTimer <= 0)
		{
			Player2.transformed = false;
		}

		// Bar width is 31 × spawnTimer / 300, so 300 gives 31 px and 150 gives 15 px. The source y
		// alternates between 63 and 71, the same cells as spriteRects rows 8 and 9.
		GameGraphics.queueSpriteRegion(31, x + 40, y + 28, 78, frame % 2 == 0 ? 63 : 71, 31 * spawnTimer / 300, 8, 20, (byte)0, (byte)99);

		// The gauge is split into two columns of up to 30 px, the second drawn from the bottom.
		// For example, energy 45 draws the full first column and a second column 15 tall, starting
		// at source y 15. Other code caps energy at 60, which keeps the second column within 30.
		if (player.energy > 30)
		{
			GameGraphics.queueSpriteRegion(31, x + 46, y + 2, 84, 0, 14, 30, (byte)20, (byte)0, (byte)100);
			GameGraphics.queueSpriteRegion(31, x + 46 + 14, y + 32, 98, 60 - player.energy, 16, player.energy - 30, (byte)36, (byte)0, (byte)100);
		}
		else
		{
			GameGraphics.queueSpriteRegion(31, x + 46, y + 2, 84, 0, 14, player.energy, (byte)20, (byte)0, (byte)100);
		}

		// life out of maxLife, scaled to 40 px: life 30 of 60 gives 20. maxLife must not
		// be 0.
		healthBarWidth = 40 * this.player.life / this.player.maxLife;
		if (healthBarWidth > 20)
		{
			GameGraphics.queueSpriteRegion(31, x + 51, y + 7, 81, 30, 10, 20, (byte)20, (byte)0, (byte)100);
			// The second column is healthBarWidth−20 tall, drawn at y+27 and cut from source y
			// 70−healthBarWidth. For healthBarWidth 30 it is 10 px tall from source y 40.
			GameGraphics.queueSpriteRegion(31, x + 51 + 10, y + 7 + 20, 91, 70 - healthBarWidth, 10, healthBarWidth - 20, (byte)36, (byte)0, (byte)100);
		}
		else
		{
			GameGraphics.queueSpriteRegion(31, x + 51, y + 7, 81, 30, 10, healthBarWidth, (byte)20, (byte)0, (byte)100);
		}

		// One icon per life, 11 px apart. Three lives draw at x, x+11 and x+22, 34 px below the
		// HUD origin.
		for (int j = 1; j <= lives; j++)
		{
			GameGraphics.queueSpriteBytes(31, x + 11 * (j - 1), y + 34, this.spriteRects[5], (byte)20, (byte)0, 100);
		}
	}
	
	/**
	 * Stepped loader in which only steps 3, 4, 5, 8, 10, 14 and 18 do anything. Step 3 clears
	 * effects and images and creates the bullet and hazard lists. Step 4 builds the enemies and
	 * step 5 the map. Steps 8 and 10 read the player tables on first launch only, and step 10 also
	 * places pickups. Step 18 saves and is the only step that returns true.
	 */
	public boolean loadStep( int step )
	{
        switch (step)
        {
            case 3:
                animations.removeAllElements();
                // Images are cleared before steps 4 and 5 slice and load the new level's sprites.
                GameGraphics.clearAllImages();
				GameCanvas.playTicks = 0;
                bullets = new Vector();
                hazards = new Vector();
				spawnTimer = 0;
                this.player.loadLevel(levelIndex);
                break;

            case 4:
                loadStage(levelIndex);
                break;

            case 5:
                this.stage.loadLevel(levelIndex);
                break;

            case 8:
                if (GameCanvas.firstLaunch)
                {
                    // The player's frame and clip tables are read only on first launch and kept
                    // for later levels.
                    this.player.partTable = readFrames("roleframe.dat");
                }
                break;

            case 10:
                if (GameCanvas.firstLaunch)
                {
                    this.player.tileTable = readRects("roleclip.dat");
                }
                spawnPickups();
                break;

            case 14:
                // Step 14 runs unloadSprites and clears the end flags, so checkStageEnd can fire
                // again in the next level.
                unloadSprites();
                stageDone = false;
				bossDefeated = false;
                break;

            case 18:
                try
                {
                    // Any save failure is swallowed and the step still reports true.
                    saveProgress();
                }
                catch (Exception e)
                {
                }
                return true;
        }
        return false;
    }

    /**
     * Calls GameGraphics.getImage for the HUD image 31 and for effect images 10, 9, 17, 48, 50 and
     * 52. Levels 2 to 4 add image 27, the image that type 27 bullets draw from.
     */
    public void unloadSprites()
    {
        GameGraphics.getImage(31);
        GameGraphics.getImage(10);
        GameGraphics.getImage(9);
        GameGraphics.getImage(17);
        GameGraphics.getImage(48);
        GameGraphics.getImage(50);
        GameGraphics.getImage(52);
        switch (levelIndex)
        {
        case 2:
            GameGraphics.getImage(27);
            break;

        case 3:
            GameGraphics.getImage(27);
            break;

        case 4:
            GameGraphics.getImage(27);
            break;
        }
    }

    /**
     * Replaces all pickups with the current level's set. Levels 3 and 5 get none. Level 4's
     * pickups have type 28, which neither drawPickups nor collectPickups' switch handles, so they
     * are not drawn and vanish on contact with no effect.
     */
    public void spawnPickups()
    {
        pickups.removeAllElements();
        switch (levelIndex)
        {
        case 0:
            addPickup(1169, 72, 12, 12, 0, 1);
            break;

        case 1:
            addPickup(1085, 158, 12, 12, 0, 0);
            addPickup(1591, 616, 12, 12, 0, 0);
            addPickup(1516, 616, 12, 12, 0, 1);
            addPickup(1732, 228, 12, 12, 0, 1);
            break;

        case 2:
            addPickup(1016, 249, 12, 12, 0, 0);
            addPickup(1104, 513, 12, 12, 0, 1);
            break;

        case 4:
            addPickup(1056, 503, 12, 12, 0, 28);
            addPickup(4, 96, 12, 12, 0, 28);
            break;
        }
    }

    /**
     * Draws types 0 and 1 from image 28 in 12 px cells. Type 1 uses the row at source y 0 and type
     * 0 the row at y 12, with the column chosen by frame % 4. Other types are skipped. The timer
     * slot is incremented on each draw.
     */
    public static void drawPickups( Graphics g )
    {
        for (int i = pickups.size() - 1; i >= 0; --i)
        {
            byte[][] curRectArr = null;
            int[] pickup = (int[])pickups.elementAt(i);
			switch(pickup[5])
			{
				case 0:
				{					
					curRectArr = new byte[][]
					{
						{00, 12, 12, 12},
						{12, 12, 12, 12},
						{24, 12, 12, 12},
						{36, 12, 12, 12}
					};
					GameGraphics.queueSpriteBytes(28, pickup[0], pickup[1], curRectArr[frame % 4], 36, (byte)0, 29);

					pickup[4]++;
					break;
				}
				case 1:
				{
					curRectArr = new byte[][]
					{
						{00, 00, 12, 12},
						{12, 00, 12, 12},
						{24, 00, 12, 12},
						{36, 00, 12, 12}
					};
					GameGraphics.queueSpriteBytes(28, pickup[0], pickup[1], curRectArr[frame % 4], 36, (byte)0, 29);

					pickup[4]++;
					break;
				}
			}
        }
    }

    /**
     * Slots 6 and 7 of the 8-slot record stay 0.
     */
    public static void addPickup( int x, int y, int width, int height, int timer, int type )
    {
        int[] pickup = new int[8];
        pickup[0] = x;
        pickup[1] = y;
        pickup[2] = width;
        pickup[3] = height;
        pickup[4] = timer;
        pickup[5] = type;
        pickups.addElement(pickup);
    }

    public void drawPlayerHud( int head )
    {
        // The first four rects match the ones effect type 17 uses and the last five those of type
        // 16.
        byte[][] headRects = {
		{0, 0, 27, 32}, 
		{27, 0, 28, 34}, 
		{55, 0, 28, 31}, 
		{83, 0, 25, 35},

		{0, 35, 28, 35},
		{28, 35, 27, 33},
		{55, 35, 28, 35},
		{83, 38, 29, 30}, 
		{112, 36, 29, 32}};
        // Maps head 0–2 to 0, 3–5 to 1, 6–8 to 2 and 9–11 to 3. Any head outside 0–11 throws
        // ArrayIndexOutOfBoundsException.
        short headId = (short)new byte[]
        {
            0, 0, 0, 1, 1, 1, 2, 2, 2, 3, 3, 3
        }[head];
    }

    public void drawAnimations( Graphics g )
    {
        short[][] rects6;
        byte[] yOffTable;
        byte[] xOffTableA;
        byte[] xOffTableB;
        short[][] rects;

        int img;

        // Walks backwards so removeElementAt(i) never shifts an entry still to be visited. Entries
        // appended during the pass (by addAnimation, knockBackEnemies or drawEnemyArrows) land
        // above i, so they are first drawn next frame. Each entry is {x, y, step, type, dir}. The
        // type must be one of the cases below, because any other type reaches the shared path with
        // null tables.
        for (int i = animations.size() - 1; i >= 0; --i)
        {
            int[] anim = (int[])animations.elementAt(i);
            img = -1;
            byte[] frameMap = null;
            rects = null;
            yOffTable = null;
            xOffTableA = null;
            xOffTableB = null;
            // Types 0, 2, 3, 4, 9 and 15 only fill the tables and image id and break to the shared
            // draw at the end. Types 1, 11, 12, 13, 14, 16 and 17 draw themselves and continue.
            switch (anim[3])
            {
            case 0:
                rects = new short[][]
                {
                    {
                        0, 0, 16, 36
                    },
                    {
                        16, 0, 31, 36
                    },
                    {
                        48, 0, 26, 36
                    },
                    {
                        75, 0, 22, 36
                    }
                };
                frameMap = new byte[]
                {
                    0, 1, 2, 3
                };
                xOffTableA = new byte[]
                {
                    0, 0, 0, 0
                };
                xOffTableB = new byte[]
                {
                    0, 0, 0, 0
                };
                yOffTable = new byte[]
                {
                    0, 0, 0, 0
                };
                img = 29;
                break;
          

            case 1:
			{
				byte[] sequenceTable  = new byte[]
				{
					0, 0, 1, 4, 2, 3, 5, 6, 7
				};
                byte[] xOffTableACopy = new byte[]
                {
                    0, 0, -7, 4, 3, -5, -19, -29, -49
                };
                byte[] xOffTableBCopy = new byte[]
                {
                    0, 0, -6, 5, 4, -6, -20, -31, -55
                };
                byte[] yOffTableCopy = new byte[]
                {
                    0, 0, 8, 38, 38, 38, 38, 38, 38
                };

				// Nine steps, all indexed by step. At step 3 with dir 1 it draws smoke type 4 at
				// x+4 and y+38. From step 5 on, a mirrored copy is also drawn on the other side.
				// When the last step is drawn, the record is removed and knockBackEnemies runs.
				short smokeSeq = (short) sequenceTable[anim[2]];
				byte dir = (byte)anim[4];

				drawSmoke(anim[0] + ((dir == 1) ? xOffTableACopy[anim[2]] : xOffTableBCopy[anim[2]]), anim[1] + yOffTableCopy[anim[2]], smokeSeq, (dir == 1));

				if (anim[2] > 4)
				{
					// The mirror subtracts the other direction's offset and uses the opposite
					// flip, so the two plumes stand symmetric about x.
					drawSmoke(anim[0] - ((dir == 0) ? xOffTableACopy[anim[2]] : xOffTableBCopy[anim[2]]), anim[1] + yOffTableCopy[anim[2]], smokeSeq, (dir == 0));
				}
				
                if (++anim[2] == sequenceTable.length)
                {
                    animations.removeElementAt(i);
					knockBackEnemies();
                }
			}
                continue;

            case 2:
			{
				rects = new short[][]
                {
                    {
                        0, 0, 12, 8
                    },
                    {
                        12, 0, 12, 17
                    },
                    {
                        24, 0, 14, 19
                    },
                    {
                        38, 0, 11, 15
                    }
                };
                frameMap = new byte[]
                {
                    0, 1, 2, 3
                };
                xOffTableA = new byte[]
                {
                    0, 2, 2, 9
                };
                xOffTableB = new byte[]
                {
                    0, -9, -2, -5
                };
                yOffTable = new byte[]
                {
                    0, 0, -3, -6
                };
                img = 9;
				break;
			}


            case 3:
			{
				rects = new short[][]
                {
                    {
                        0, 6, 19, 24
                    },
                    {
                        20, 2, 34, 33
                    },
                    {
                        54, 0, 41, 35
                    },
                    {
                        96, 1, 39, 33
                    },
                    {
                        136, 0, 39, 35
                    },
                    {
                        177, 0, 39, 35
                    }
                };
                frameMap = new byte[]
                {
                    0, 1, 2, 3, 4, 5
                };
                yOffTable = new byte[]
                {
                    0, 5, 0, -4, -3, -5
                };
                xOffTableB = new byte[]
                {
                    0, -7, -10, -9, -7, -9
                };
                xOffTableA = new byte[]
                {
                    0, -8, -12, -11, -13, -11
                };
                img = 18;
			}
                break;

            case 4:

				rects = new short[][]
				{
					{0, 02, 32, 29},
					{33, 04, 34, 27},
					{67, 5, 27, 26},

					{0, 31, 32, 14},
					{32, 33, 27, 12},
					{60, 33, 27, 5},
					{62, 43, 27, 1}               
				};
				frameMap = new byte[]
				{
					0, 1, 2, 3, 4, 5, 6
				};
				yOffTable = new byte[]
				{
					0, 0, 0, 0, 0, 0, 0
				};
				xOffTableB = new byte[]
				{
					0, 3, 6, 6, 7, 7, 8
				};
				xOffTableA = new byte[]
				{
					0, -2, 1, -4, 00, 00, -11
				};
				img = 17;
				break;


			

            case 9:
                rects = new short[][]
                {
                    {
                        0, 0, 15, 16
                    },
                    {
                        15, 0, 18, 19
                    },
                    {
                        0, 19, 19, 23
                    },
                    {
                        20, 19, 19, 21
                    }
                };
                frameMap = new byte[]
                {
                    0, 1, 2, 3
                };
                yOffTable = new byte[]
                {
                    0, 2, 2, -3
                };
                xOffTableB = new byte[]
                {
                    0, -2, -4, -3
                };
                xOffTableA = new byte[]
                {
                    0, -2, -4, -3
                };
                img = 10;
                break;

			case 11:
			{
				byte[] sequenceTable  = new byte[]
				{
					0, 1, 2, 3, 4, 5, 5, 5
				};
                byte[] xOffTableACopy = new byte[]
                {
                    0, -9, 01, 01, 0, 10, 10, 10
                };
                byte[] xOffTableBCopy = new byte[]
                {
                    0, -5, 01, 0, 0, 0, 0, 0
                };

				// Eight steps in which spark modes 0–5 play once and mode 5 is then held for two
				// more steps. dir 1 takes x offsets from table A and dir 0 from table B.
				short sparkSeq = (short) sequenceTable[anim[2]];
				byte dir = (byte)anim[4];

				drawSparks(anim[0] + ((dir == 1) ? xOffTableACopy[anim[2]] : xOffTableBCopy[anim[2]]), anim[1], sparkSeq, (dir == 1));

                if (++anim[2] == 8)
                {
					animations.removeElementAt(i);
                }				
			}
                continue;

			case 12:
			{
				
					byte[] sequenceTable  = new byte[]
					{
						0, 0, 0, 0, 0, 0, 1, 2, 3, 6, 7, 8, 4, 5, 9
					};

					// Replays the player's own sprite set as an effect. The x shift comes from
					// player.getFrameOffset for the current frame, using entry 0 when dir is 0 and
					// entry 1 otherwise. After 15 steps the record ends and knockBackEnemies runs.
					short steadyFrame = (short) sequenceTable[anim[2]];
					byte[] offs = player.getFrameOffset(steadyFrame);
					byte dir = (byte)anim[4];

					player.drawSpriteSet(anim[0] + ((dir == 0) ? (-offs[0]) : (-offs[1])), anim[1], steadyFrame, (anim[4] == 1));

					if (++anim[2] == sequenceTable.length)
					{
						animations.removeElementAt(i);
						knockBackEnemies();
					}				
			}
                continue;
			case 13:
			{				
					byte[] sequenceTable  = new byte[]
					{
						2, 1, 0
					};
					// Dust frames 2, 1, 0 over three steps.
					short dustSeq = (short) sequenceTable[anim[2]];

					drawDust(anim[0], anim[1], dustSeq, (anim[4] == 1));

					if (++anim[2] == sequenceTable.length)
					{
						animations.removeElementAt(i);
					}				
			}
                continue;
			case 14:
			{							
					byte[] sequenceTable  = new byte[]
					{
						0, 1, 1, 2, 2
					};
					// Dust frames 0, 1, 1, 2, 2 over five steps.
					short dustSeq = (short) sequenceTable[anim[2]];

					drawDust(anim[0], anim[1], dustSeq, (anim[4] == 1));

					if (++anim[2] == sequenceTable.length)
					{
						animations.removeElementAt(i);
						// Type 14 hands over to type 17, and the end of type 17 calls
						// drawEnemyArrows. That queues two type 12 entries for every enemy in view,
						// and each of those calls knockBackEnemies as it ends. So one chain started
						// here runs knockBackEnemies twice per enemy in view, and each run hits
						// every enemy in view.
						addAnimation(0, 0, 17, 0);
					}				
			}
                continue;
            case 15:
                rects = new short[][]
                {
                    {
                        0, 24, 41, 25
                    },
                    {
                        15, 00, 28, 24
                    },
                    {
                        0, 0, 15, 12
                    },
                    {
                        0, 12, 9, 10
                    }
                };
                frameMap = new byte[]
                {
                    0, 1, 2, 3
                };
                xOffTableB = new byte[]
                {
                    0, 10, 13, 18
                };
                xOffTableA = new byte[]
                {
                    0, 6, 13, 15
                };
                yOffTable = new byte[]
                {
                    0, -4, -7, -7
                };
                img = 50;
                break;

			case 16:
			{
				// Draws portraits 0..steadyFrame from image 15 in a row 32 px apart, starting 10
				// px in from the screen's left and 47 px down. A new portrait appears every three
				// steps: at step 7, frame 2 draws three portraits at +10, +42 and +74.
				rects6 = new short[][]
				{
					{0, 35, 28, 35},
					{28, 35, 27, 33},
					{55, 35, 28, 35},
					{83, 38, 29, 30},
					{112, 36, 29, 32}					
				};

				byte[] sequenceTable  = new byte[]
				{
					0, 0, 0, 1, 1, 1, 2, 2, 2, 3, 3, 3, 4, 4, 4
				};

				short steadyFrame = (short) sequenceTable[anim[2]];

				for (int j = 0; j <= steadyFrame; j++)
				{
					GameGraphics.queueSpriteShorts(15, 10 + stage.scrollX + j * 32, stage.scrollY + 47, rects6[j], (byte)20, (byte)0, 100);
				}

				if (++anim[2] == sequenceTable.length)
				{
					animations.removeElementAt(i);
					
				}				
			}
                continue;

			case 17:
			{
				// Same growing row with four portraits starting 20 px in and lasting 12 steps.
				// When it ends it calls drawEnemyArrows.
				rects6 = new short[][]
				{
					{0, 0, 27, 32},
					{27, 0, 28, 34},
					{55, 0, 28, 31},
					{83, 0, 25, 35}					
				};

				byte[] sequenceTable  = new byte[]
				{
					0, 0, 0, 1, 1, 1, 2, 2, 2, 3, 3, 3
				};

				short steadyFrame = (short) sequenceTable[anim[2]];

				for (int j = 0; j <= steadyFrame; j++)
				{
					GameGraphics.queueSpriteShorts(15, 20 + stage.scrollX + j * 32, stage.scrollY + 47, rects6[j], (byte)20, (byte)0, 100);
				}

				if (++anim[2] == sequenceTable.length)
				{
					animations.removeElementAt(i);
					drawEnemyArrows();
				}				
			}
                continue;
            default:
                break;
            }
            // Shared draw for the table-driven types. dir 0 takes x offsets from table B and draws
            // unflipped, and any other dir uses table A and flips. The value 0x20 | 0x4 equals
            // Graphics.BOTTOM | Graphics.LEFT. The frameMap length sets the effect's length in
            // draws: 4 steps for type 0 and 7 for type 4.
            GameGraphics.queueSpriteShorts(img, anim[0] + ((anim[4] == 0) ? xOffTableB[anim[2]] : xOffTableA[anim[2]]), anim[1] + yOffTable[anim[2]], rects[frameMap[anim[2]]], (byte)(0x20 | 0x4), (anim[4] == 0) ? (byte)0 : (byte)1, 50);
            if (++anim[2] == frameMap.length)
            {
                animations.removeElementAt(i);
            }
        }
    }

	/**
	 * Draws dust cell 0, 1 or 2 from image 22, mirrored when dir is true. dustSeq outside 0–2
	 * throws.
	 */
	public void drawDust(int x, int y, int dustSeq, boolean dir)
	{
		byte[][] dustRects = new byte[][] {
		    {0, 0, 21, 37},
            {22, 0, 19, 37},
            {41, 0, 20, 37}};

		GameGraphics.queueSpriteBytes(22, x, y, dustRects[dustSeq], (byte)36, dir ? (byte)1 : (byte)0, 30);
	}

    /**
     * Each mode lists one or more five-byte parts, drawn from image 14. A mode outside 0–5 leaves
     * dataArr null, so the loop would throw. In mode 2 unflipped, rect 2 goes at x+5 and y−35;
     * flipped, it goes at x+8.
     */
    public void drawSparks(int x, int y, int mode, boolean dir)
    {
        short[][] rects = new short[][]
        {
            {
                0, 0, 18, 18
            },
            {
                21, 0, 52, 36
            },
            {
                0, 18, 22, 28
            },
            {
                0, 46, 21, 26
            },
            {
                21, 36, 35, 35
            },
            {
                56, 36, 36, 35
            },
            {
                73, 0, 31, 35
            },
            {
                104, 27, 5, 7
            },
            {
                106, 0, 11, 25
            },
            {
                118, 3, 1, 2
            },
            {
                92, 36, 19, 36
            },
            {
                115, 27, 6, 8
            },
            {
                112, 37, 10, 27
            },
            {
                113, 64, 4, 4
            },
            {
                113, 68, 6, 4
            }
        };
        byte[] dataArr = null;
        switch (mode)
        {
        case 0:
            dataArr = new byte[]
            {
                0, 0, 0, 17, 0, 9, 18, 0, 18, 0, 0, 17, 0, 0, 1
            };
            break;

        case 1:
            dataArr = new byte[]
            {
                1, 0, 0, 0, 0
            };
            break;

        case 2:
            dataArr = new byte[]
            {
                2, 5, -35, 8, 0, 4, 0, 0, 0, 0
            };
            break;

        case 3:
            dataArr = new byte[]
            {
                3, 7, -35, 8, 0, 5, 0, 0, 0, 0
            };
            break;

        case 4:
            dataArr = new byte[]
            {
                8, 5, -39, 20, 0, 12, 16, -35, 10, 0, 6, 0, 0, 5, 0, 7, 31, -1, 0, 0
            };
            break;

        case 5:
            dataArr = new byte[]
            {
                10, 5, -4, 3, 0, 11, 0, -20, 21, 0, 13, 4, 0, 19, 0, 14, 21, 0, 0, 0
            };
            break;
        }
        // Each part: rect index, x offset (not flipped), y offset, x offset (flipped), mirror flag
        for (int i = 0; i < dataArr.length; i += 5)
        {
            // A part with mirror flag 0 flips exactly when dir is true, and flag 1 inverts that.
            GameGraphics.queueSpriteShorts(14, x + dataArr[i + (!dir ? 1 : 3)], y + dataArr[i + 2], rects[dataArr[i]], (byte)36,
                                     dir ? (dataArr[i + 4] == 0 ? (byte)1 : (byte)0) : (dataArr[i + 4] == 0 ? (byte)0 : (byte)1), 30);
        }
    }

    /**
     * Same five-byte part layout as drawSparks, drawn from image 48. Only type 1 has several parts
     * (three); the rest are single rects at x and y. Types outside 0–7 leave dataArr null.
     */
    public void drawSmoke( int x, int y, int type, boolean dir )
    {
        short[][] rects = new short[][]
        {
            {
                0, 0, 15, 13
            },
            {
                15, 00, 10, 15
            },
            {
                25, 0, 14, 25
            },
            {
                0, 13, 8, 15
            },
            {
                8, 15, 13, 10
            },
            {
                27, 25, 8, 5
            },
            {
                40, 0, 6, 30
            },
            {
                0, 28, 26, 12
            },
            {
                27, 30, 20, 10
            }
        };
        byte[] dataArr = null;
        switch (type)
        {
        case 0:
            dataArr = new byte[]
            {
                0, 0, 0, 0, 00
            };
            break;

        case 1:
            dataArr = new byte[]
            {
                1, 7, -1, 11, 0, 2, 14, 0, 0, 0, 2, 0, 0, 14, 1
            };
            break;

        case 2:
            dataArr = new byte[]
            {
                3, 0, 0, 0, 0
            };
            break;

        case 3:
            dataArr = new byte[]
            {
                4, 0, 0, 0, 0
            };
            break;

        case 4:
            dataArr = new byte[]
            {
                6, 0, 0, 0, 0
            };
            break;

        case 5:
            dataArr = new byte[]
            {
                7, 0, 0, 0, 0
            };
            break;

        case 6:
            dataArr = new byte[]
            {
                8, 0, 0, 0, 0
            };
            break;
        case 7:
            dataArr = new byte[]
            {
                5, 0, 0, 0, 0
            };
            break;
        }
        for (int i = 0; i < dataArr.length; i += 5)
        {
            GameGraphics.queueSpriteShorts(48, x + dataArr[i + (!dir ? 1 : 3)], y + dataArr[i + 2], rects[dataArr[i]], (byte)36,
                                     dir ? (dataArr[ i + 4] == 0 ? (byte)1 : (byte)0) : (dataArr[i + 4] == 0 ? (byte)0 : (byte)1), 30);
        }
    }

	/**
	 * Queues an effect at step 0. type must be one drawAnimations handles, and since the record is
	 * appended it is first drawn on the next pass.
	 */
	public static void addAnimation(int dx, int dy, int type, int dir)
    {
        animations.addElement(new int[]
        {
            dx, dy, 0, type, dir
        });
    }

    /**
     * Record layout is {x, y, type, facing sign, stepX, stepY, width, height, tick}. The sign is
     * -1 when flipped so updateBullets can multiply by it: stepX 6 while flipped moves 6 px
     * left per frame.
     */
    public void addBullet(int x, int y, int type, boolean flipped, int stepX, int stepY, int width, int height, int tick, Vector list)
    {
        // The nine slots are read by index in updateBullets, drawBullets and checkBulletHits, so
        // their order must stay fixed.
        int[] arr = new int[9];
        arr[0] = x;
        arr[1] = y;
        arr[2] = type;
        arr[3] = flipped ? -1 : 1;
        arr[4] = stepX;
        arr[5] = stepY;
        arr[6] = width;
        arr[7] = height;
        arr[8] = tick;
        list.addElement(arr);
    }

    /**
     * Each bullet draws from the image whose id equals its type. Types 12 and 24 only draw here
     * and are moved and expired in updateBullets. Type 27 draws, hurts the player and expires
     * here. Type 100 advances its tick while being drawn.
     */
    public void drawBullets()
    {
        short[][] bulletRects2 = null;

        for (int i = bullets.size() - 1; i >= 0; --i)
        {
            int[] blt = (int[])bullets.elementAt(i);
            switch (blt[2])
            {                
			case 12:
			{
				bulletRects2 = new short[][]
					{
						{0,2, 34, 28,},
						{34, 4, 37, 26},
						{36, 31, 35, 27}					
					};

			byte[] sequenceTable  = new byte[]
					{
						0, 1, 2, 0, 1, 2
					};

				// tick % 6 picks both the frame and the vertical bob. At tick 4 it draws frame 1
				// raised 4 px.
				short steadyFrame = (short) sequenceTable[blt[8] % 6];
				byte[] breath = new byte[] {0, -4, -6, -6, -4, 0};

				GameGraphics.queueSpriteShorts(blt[2], blt[0], blt[1] + breath[(blt[8] % 6)], 
										 bulletRects2[steadyFrame], (byte)36, (blt[3] == -1) ? (byte)1 : (byte)0, 21);
			}
			

                break;

            case 24:
			{
				bulletRects2 = new short[][]
					{
						{58, 96, 9, 12},
						{00, 111, 26, 17},
						{27,108 , 27, 21},
						{55, 108, 28, 21},
						{83, 111, 20, 17}				
					};

			byte[] sequenceTable  = new byte[]
					{
						0, 4, 2, 3, 2, 3, 2, 3, 1
					};

				// Type 24 indexes its tables by tick directly, so the tick must be 0–8;
				// updateBullets removes it at 9.
				short steadyFrame = (short) sequenceTable[blt[8]];
				byte[] flap = new byte[] {0, 2, 4, 4, 4, 4, 4, 4, 4};

				GameGraphics.queueSpriteShorts(blt[2], blt[0], blt[1] + flap[blt[8]], 
										 bulletRects2[steadyFrame], (byte)36, (blt[3] == -1) ? (byte)1 : (byte)0, 30);
			}
                break;

            case 27:
			{
				bulletRects2 = new short[][]
					{
						{14, 0, 16, 27},

                        {17, 29, 20, 8},
                        {0, 41, 50, 8},
                        {0, 50, 50, 2}					
					};

				switch(blt[8])
				{
					case 0:
					{
						GameGraphics.queueSpriteShorts(blt[2], blt[0], blt[1], 
										 bulletRects2[0], (byte)36, (blt[3] == -1) ? (byte)1 : (byte)0, 30);
						// Flipped beams extend left from x−50 and x−100. Unflipped beams extend
						// right from x+14 and x+64.
						GameGraphics.queueSpriteShorts(blt[2], (blt[3] == -1) ? (blt[0] - 50) : (blt[0] + 16 - 2), blt[1] - 10, 
										 bulletRects2[2], (byte)36, (blt[3] == -1) ? (byte)1 : (byte)0, 30);
					}
					break;

					case 1:
					case 2:
					case 3:
					case 4:
					case 5:
					{
						GameGraphics.queueSpriteShorts(blt[2], blt[0], blt[1] - 10, 
										 bulletRects2[1], (byte)36, (blt[3] == -1) ? (byte)1 : (byte)0, 30);
						GameGraphics.queueSpriteShorts(blt[2], (blt[3] == -1) ? (blt[0] - 50) : (blt[0] + 16 - 2), blt[1] - 10, 
										 bulletRects2[2], (byte)36, (blt[3] == -1) ? (byte)1 : (byte)0, 30);
						GameGraphics.queueSpriteShorts(blt[2], (blt[3] == -1) ? (blt[0] - 50 - 50) : (blt[0] + 16 - 2 + 50), blt[1] - 10, 
										 bulletRects2[2], (byte)36, (blt[3] == -1) ? (byte)1 : (byte)0, 30);
						// Ticks 1–5 test a box 100 px wide and 8 high at y−10, starting at x, or
						// at x−100 when flipped. Each overlapping tick costs 20, or 30 while
						// transformed. Ticks 6–7 use a 4 px high box and cost 10 or 20.
						if (GameGraphics.isColliding(player, (blt[3] == -1) ? (blt[0] - 50 - 50) : (blt[0]), blt[1] - 10, 100, 8))
						{
							if (Player2.transformed)
							{
								player.hurt(30);
							}
							else
							{
								player.hurt(20);
							}
						}
					}
					break;

					case 6:
					case 7:
					{
						GameGraphics.queueSpriteShorts(blt[2], (blt[3] == -1) ? (blt[0] - 50 + 14): (blt[0]), blt[1] - 10, 
										 bulletRects2[3], (byte)36, (blt[3] == -1) ? (byte)1 : (byte)0, 30);
						GameGraphics.queueSpriteShorts(blt[2], (blt[3] == -1) ? (blt[0] - 50) : (blt[0] + 16 - 2), blt[1] - 10, 
										 bulletRects2[3], (byte)36, (blt[3] == -1) ? (byte)1 : (byte)0, 30);
						GameGraphics.queueSpriteShorts(blt[2], (blt[3] == -1) ? (blt[0] - 50 - 50) : (blt[0] + 16 - 2 + 50), blt[1] - 10, 
										 bulletRects2[3], (byte)36, (blt[3] == -1) ? (byte)1 : (byte)0, 30);
						if (GameGraphics.isColliding(player, (blt[3] == -1) ? (blt[0] - 50 - 50) : (blt[0]), blt[1] - 10, 100, 4))
						{
							if (Player2.transformed)
							{
								player.hurt(20);
							}
							else
							{
								player.hurt(10);
							}
						}
					}
					break;				
				}
				
				// Removed after its tick 7 draw. updateBullets has no case for type 27, so it
				// stays in place for its whole life.
				if (++blt[8] == 8)
				{
					bullets.removeElementAt(i);
				}
			}
                
            
                break;

            case 100:
                // The tick advances here during drawing. updateBullets removes the bullet when
                // that tick equals 2, so it lives for as many ticks as it is drawn.
                blt[8]++;
                GameGraphics.queueSpriteRegion(12, blt[0], blt[1], 0, 46, 24, 19, (byte)36, (blt[3] == -1) ? (byte)1 : (byte)0, (byte)21);				
                break;
            }
        }
    }

    /**
     * Moves each bullet by stepX × sign and stepY per call: stepX 6 with sign −1 moves it 6 px
     * left. Type 12 is removed once its tick reaches 20 and type 24 at 9. Other types are not
     * moved here.
     */
    public void updateBullets( Vector list )
    {
        for (int i = list.size() - 1; i >= 0; --i)
        {
            int[] arr = (int[])list.elementAt(i);
            switch (arr[2])
            {
            case 12:			
			    arr[0] += arr[4] * arr[3];
				arr[1] += arr[5];
                if (++arr[8] >= 20)
                {
                    list.removeElementAt(i);
                }
                break;

            case 24:
			{
				arr[0] += arr[4] * arr[3];
				arr[1] += arr[5];
                if (++arr[8] >= 9)
				{
				
					list.removeElementAt(i);
				}

			}

                break;

            case 100:			
                arr[0] += arr[4] * arr[3];
				arr[1] += arr[5];
                if (arr[8] == 2)
                {
                    // Removes from the bullets field, which is the list updateFrame passes in.
                    bullets.removeElementAt(i);
                }
                break;
            }
        }
    }

    /**
     * Reads a big-endian short count, then four signed bytes per rect. On IOException the trace is
     * printed and the array is returned as far as it was filled, or null if the count was never
     * read.
     */
    public byte[][] readRects( String path )
    {
        DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(path));
        byte[][] arr = null;
        
        try
        {
            short count = dis.readShort();
            arr = new byte[count][4];
            for (int i = 0; i < count; i++)
            {
				arr[i][0] = (byte)dis.readByte();
                arr[i][1] = (byte)dis.readByte();
                arr[i][2] = (byte)dis.readByte();
				arr[i][3] = (byte)dis.readByte();
            }
            dis.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return arr;
    }

    /**
     * The first byte is the row count and is signed, so a count above 127 reads as negative. new
     * then throws, the catch prints it and null is returned. Each row's length byte passes through
     * stage.toUnsigned before the row's bytes are read.
     */
    public byte[][] readFrames( String path )
    {
        
        InputStream stream = getClass().getResourceAsStream(path);
        DataInputStream dis = new DataInputStream(stream);
        byte[][] arr = null;
        try
        {
			arr = new byte[dis.readByte()][];
			for (int i = 0; i < arr.length; i++) 
			{
				arr[i] = new byte[stage.toUnsigned(dis.readByte())];
				for (int j = 0; j < arr[i].length; j++) 
				{
					arr[i][j] = (byte)dis.readByte();
				}
			}
			dis.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return arr;
    }

    /**
     * Pushes the player out of every overlapping enemy that has positive life and passes the
     * inView test with margin 36. Enemies in states 35 and 36 are skipped. The push side comes
     * from dir, as pushSprite applies it.
     */
    public void hitEnemies( byte dir )
    {
        if (enemies == null)
        {
            return;
        }

		for (int i = 0; i < enemies.length; i++)
		{
			// An enemy in state 35 or 36 does not block the player.
			if (enemies[i].state == 35 || enemies[i].state == 36)
			{
				continue;
			}

			// Only enemies with positive life that pass the inView test (margin 36) block the
			// player.
			if (enemies[i].life > 0)
			{
				if (GameGraphics.inView(enemies[i].posX, enemies[i].posY, enemies[i].width, enemies[i].height, 36))
				{
					pushSprite(player, enemies[i], dir);
				}
			}
		}
    }

    /**
     * Only acts on overlap. A negative dir places the mover 2 px right of the obstacle, a positive
     * one 2 px left of it, and 0 leaves it. For an obstacle at posX 100 with width 30 and a mover
     * of width 20, that is 132 or 78.
     */
    public static void pushSprite( GameObject mover, GameObject obstacle, byte dir )
    {
        if (GameGraphics.overlaps(mover.posX, mover.posY, mover.width, mover.height, obstacle.posX, obstacle.posY, obstacle.width, obstacle.height))
        {
            if (dir < 0)
            {
                mover.posX = obstacle.posX + obstacle.width + 2;
            }
            else if (dir > 0)
            {
                mover.posX = obstacle.posX - mover.width - 2;
            }
        }
    }
	
	/**
	 * Deleting a store that does not exist throws, and the trace is printed.
	 */
	public void deleteSaveStore()
    {
        try
        {
            RecordStore.deleteRecordStore("kbz");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Opens the store, creating it if needed. On failure the trace is printed and recordStore
     * keeps its earlier value.
     */
    private void openSaveStore()
    {
        try
        {
            recordStore = RecordStore.openRecordStore("kbz", true);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Deleting and recreating the store leaves the single record as the first one added to a new
     * store. Under the RMS rules that is record ID 1, the ID loadProgress reads. Errors propagate
     * to the caller.
     */
    public void saveProgress() throws Exception
    {
        deleteSaveStore();
        openSaveStore();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);

        // The only saved data is one byte holding the level index.
        dos.writeByte(levelIndex);
        byte[] arr = baos.toByteArray();
        baos.close();
        dos.close();
        recordStore.addRecord(arr, 0, arr.length);
        recordStore.closeRecordStore();
    }

    /**
     * openSaveStore creates an empty store if none exists. With no save, getRecord(1) throws, the
     * store is closed, false is returned and levelIndex keeps its value.
     */
    public boolean loadProgress()
    {
        openSaveStore();
        try
        {
            // Record 1 is the one saveProgress wrote into its freshly created store.
            byte[] arr = recordStore.getRecord(1);
			
            ByteArrayInputStream bais = new ByteArrayInputStream(arr);
            DataInputStream dis = new DataInputStream(bais);

            // Restores the level index as a signed byte, read in the same form writeByte stored
            // it.
            levelIndex = dis.readByte();
            bais.close();
            dis.close();
            recordStore.closeRecordStore();
            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            try
            {
                recordStore.closeRecordStore();
            }
            catch (Exception ex)
            {
            }
            return false;
        }
    }
}
