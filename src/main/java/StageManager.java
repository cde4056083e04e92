/*
 * Runs one stage of a side-scrolling action game on a MIDP Graphics canvas. It loads a stage's
 * enemies, pickups and textures in answer to numbered load messages, then each tick updateGame
 * moves the hero, enemies and platforms and checks the stage exit, while render draws the world,
 * pickups, enemies and HUD and then resolves combat through updateCombat. Several Vectors of int
 * arrays carry shared state: `effects` for timed visual sequences, `projectiles` for pickups, and
 * `animations` and `hitBoxes` for the collision checks. Message 3 must be handled before render or
 * updateGame runs, because only it creates the `animations` and `hitBoxes` vectors. Progress is
 * saved as one stage byte in a record store.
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

public final class StageManager 
{
	/**
	 * Taken from GameCanvas.instance when this manager is built.
	 */
	GameCanvas game;
	/**
	 * Built at 128x116 to match the view rectangle used by the culling tests below. It owns the
	 * map, the camera fields read through Level, the platform lists and the hazard checks.
	 */
	Level viewport;
	Hero player;
	/**
	 * One Enemy per row of the stage table, built by loadEnemies. It stays null when the stage
	 * index has no table, and every loop over it checks for that first.
	 */
	Enemy enemies[];
	/**
	 * Only held while loadEnemies builds the enemies; it is set back to null once they are loaded.
	 */
	short enemyData[][];
	/**
	 * int[9] records made by addAnimation. They are drawn by updateAnimations, moved by
	 * advanceEffects and tested against the hero in checkPlayerHits. The list is emptied on every
	 * tick and frame in which the hero is attacking.
	 */
	Vector animations;
	/**
	 * int[] boxes that checkEnemyCollisions reads as x, y, width and height from indices 0, 1, 5
	 * and 6. Each overlap with an enemy takes 5 health from it.
	 */
	Vector hitBoxes;
	/**
	 * Picks the enemy table, pickups, textures and level that the load messages set up, and is the
	 * only value saveProgress stores.
	 */
	byte stage = 0;
	static Random random = new Random();
	/**
	 * Goes up once per render call. Its parity picks between the HUD's alternate images, and its
	 * value modulo 4 picks the pickup animation frame.
	 */
	static int frameCount = 0;
	/**
	 * Refers to the most recently constructed manager.
	 */
	static StageManager instance;
	/**
	 * Set when the hero reaches the stage exit and cleared again by load message 14.
	 */
	boolean attackQueued = false;
	/**
	 * Set only by the exit of stage 4.
	 */
	boolean finished = false;
	byte zoneIndex;
	/**
	 * Rows of x, y, width and height in HUD texture 19. Row 2 is drawn as the frame, rows 0 and 1
	 * as the portrait, rows 6 and 7 flicker, and row 5 is the combo pip. Rows 8 and 9 match the
	 * source rectangles that drawHud passes to drawPart for the timer bar.
	 */
	byte spriteRects[][] =
	{
			{0, 0, 42, 30},
			{42, 0, 42, 30},
			{0, 30, 78, 44},
			{84, 0, 28, 30},
			{81, 30 , 20,20},
			{103,30 , 10,10},
			{81,50 , 12,13},
			{94,50 , 12,13},
			{78,63 , 31,8},
			{78,71 , 31,8},
	};
	/**
	 * Recomputed on every HUD draw as 40 * health / speed.
	 */
	int healthBarWidth = 40;
	int gaugeLimit = 60;
	/**
	 * Runs from 1 to 3 and is drawn as one pip per level. Once it has reached 3, any further raise
	 * sets player.lives to 60 instead.
	 */
	byte comboLevel = 1;
	/**
	 * Counts down once per HUD draw while the hero's input is locked, and unlocks the input when
	 * it reaches 0. The bar width is 31 * timer / 300, so 300 gives 31 px and 150 gives 15 px.
	 */
	int timer = 300;
	/**
	 * Pickup records of int[8]: x, y, width, height, a counter at index 4 and the pickup type at
	 * index 5.
	 */
	public static Vector projectiles = new Vector();
	public static final byte
	ACTION_IDLE			= 0x00,
	ACTION_RUN			= 0x01,
	ACTION_JUMP			= 0x02,
	ACTION_ATTACK		= 0x03,
	ACTION_HURT			= 0x09,
	ACTION_DIE			= 0x0B,
	ACTION_SPAWN		= 0x0C,
	ACTION_CHARGE		= 0x0D,
	ACTION_GUARD		= 0x0E,
	ACTION_DASH			= 0x0F,
	ACTION_TAUNT		= 0x10,
	ACTION_WIN			= 0x11;
	/**
	 * Records of int[5]: x, y, frame counter, effect type and mirror flag, as built by addEffect
	 * and consumed by drawEffects.
	 */
	public static Vector effects = new Vector();
	static final int DEFAULT_LIMIT = 100;
	/**
	 * Opened anew by openSave before every save or load, and closed again at the end.
	 */
	RecordStore recordStore;

	//game manager ,level control,handle game logic
	public StageManager() 
	{
		super();
		// Level and Hero below both receive this manager. The static instance always points at the
		// newest one.
		instance = this;
		game = GameCanvas.instance;
		viewport = new Level(128, 116, this);
		player = new Hero(this);
	}

	public void updateEnemies()
	{
		// UPDATE PLAYER
		player.resetIfIdle();
	}

	/**
	 * Forwards the action id straight to the hero's key handling.
	 */
	public void setPlayerAction(int actionId)
	{
		player.handleKey(actionId);
	}

	/**
	 * Each row of the stage table is six shorts, and Enemy.load reads them. Stages 0 and 1 load
	 * clip 14 from the enemy1 files, stages 2 to 4 load clip 15 from the enemy2 files, and stage 5
	 * loads no clip. Stage 1 reuses whichever frame tables were set before it.
	 */
	public void loadEnemies(int index)
	{
		// Cleared first so that an unknown index leaves enemies null, and every enemy loop then
		// does nothing.
		enemies = null;
		enemyData = null;
		switch (index)
		{
		case 0:
			SpriteRenderer.loadClip(14,readSpriteTable("enemy1clip.dat"),4);
			Enemy.deathFrames = readFrameTable("enemy1frame.dat");
			enemyData = new short[][] {

					{ 1019, 192, (byte) 1, (byte) 0, (byte) 100, (byte) 60 }
					, { 632, 168, (byte) 1, (byte) 0, (byte) 100,(byte) 60 }
					, { 365, 192, (byte) 11,(byte) 0, (byte) 100, (byte) 60 }
					, {244, 240, (byte) 1, (byte) 0, (byte) 100, (byte)60 } 
			};
			break;
		case 1:
			SpriteRenderer.loadClip(14,readSpriteTable("enemy1clip.dat"),4);
			enemyData = new short[][] 
					{ 
							{787, 361, (byte) 0, (byte) 0, (byte) 100, (byte)80}
					, {163, 529,(byte) 1, (byte) 0, (byte) 100, (byte) 80}
					, { 435,624, (byte) 11, (byte) 0, (byte) 100, (byte) 80}
					, {648, 288, (byte) 1, (byte) 0, (byte) 100, (byte) 80}
					, {606,432,(byte) 11, (byte) 0, (byte) 100, (byte) 80}
					, {578, 576, (byte)1, (byte) 0, (byte) 100,(byte) 80}
					, {870, 120, (byte) 1,(byte) 0, (byte) 100, (byte) 80}
					, {962, 288, (byte)1, (byte) 0, (byte) 100, (byte) 80}
					, {1492, 144, (byte)11, (byte) 0, (byte) 100,(byte) 80}
					, {1536, 385, (byte)1, (byte) 0, (byte) 100, (byte) 80}
					, {1917, 192, (byte)11, (byte) 0, (byte) 100,(byte) 80}
					, {2047, 264, (byte)11, (byte) 0, (byte) 100,(byte) 80}
					, {427, 528, (byte)10, (byte) 0, (byte) 100,(byte) 50}
					, {1027,456, (byte)10, (byte) 0, (byte) 100, (byte) 50}
					, {1840, 624, (byte)10, (byte) 0, (byte) 100,(byte) 50}
			};
			break;
		case 2:
			SpriteRenderer.loadClip(15,readSpriteTable("enemy2clip.dat"),5);
			Enemy.attackFrames = readFrameTable("enemy2frame.dat");
			enemyData = new short[][] {

					{ 50,216,(byte)23, (byte)1, (byte) 100, (byte) 80} 
					, {345, 600,(byte) 23, (byte) 0, (byte) 100,(byte) 80}
					, { 492,577, (byte)23, (byte) 0, (byte) 100, (byte) 80}
					, {664, 553, (byte)23, (byte) (byte) 0, (byte) 100,(byte) 80}
					, { 159,313, (byte)23, (byte) 0, (byte) 100, (byte) 80}
					, {855,169,(byte)23, (byte) 0, (byte) 100, (byte) 80}
					, { 50, 409, (byte)23, (byte) 1, (byte) 100, (byte) 80}
					, { 131,121,(byte)23, (byte) 0, (byte) 100, (byte) 80}
					, {593, 168, (byte)23, (byte) 0, (byte) 100, (byte) 80} 
			};
			break;
		case 3:
			SpriteRenderer.loadClip(15,readSpriteTable("enemy2clip.dat"),5);
			Enemy.attackFrames = readFrameTable("enemy2frame.dat");
			enemyData = new short[][] {

					{ 169, 168, (byte)0, (byte) 1, (byte) 100, (byte) 50} 
					, {360, 169,(byte) 0, (byte) 1, (byte) 100,(byte) 50}
					, { 479,144, (byte)0, (byte) 1, (byte) 100, (byte) 50}
					, {606,169, (byte)0, (byte) 1, (byte) 100,(byte) 50}
					, { 22, 289, (byte)23, (byte) 1, (byte) 100, (byte) 80}
					, {23,145,(byte)23, (byte) 1, (byte) 100, (byte) 80}
					, { 23, 386, (byte)23, (byte) 1, (byte) 100, (byte) 80}
					, { 112,217,(byte)23, (byte) 0, (byte) 100, (byte) 80}
					, {135, 73, (byte)23, (byte) 0, (byte) 100, (byte) 80} 
					, {845, 169, (byte)23, (byte) 0, (byte) 100, (byte) 80} 
					, {792, 458, (byte)2, (byte) 0, (byte) 100, (byte) 80} 
					, {525, 290, (byte)22, (byte) 0, (byte) 100, (byte) 80} 
			};	
			break;
		case 4:
			SpriteRenderer.loadClip(15,readSpriteTable("enemy2clip.dat"),5);
			Enemy.attackFrames = readFrameTable("enemy2frame.dat");
			enemyData = new short[][] {

					{ 868, 96, (byte)0, (byte) 1, 200, (byte) 80} 
					, {843, 313,(byte) 0, (byte) 1, 200,(byte) 80}
					, { 675,456, (byte)0, (byte) 1, 200, (byte) 80}
					, {1512,384, (byte)0, (byte) 1, 200,(byte) 50}
					, { 407, 336, (byte)2, (byte) 0, 200, (byte) 80}
					, {215,360,(byte)22, (byte) 0, 200, (byte) 80}
					, { 70, 313, (byte)23, (byte) 1, 200, (byte) 80}
					, { 375,241,(byte)23, (byte) 0, 200, (byte) 80}
					, {1049, 505, (byte)23, (byte) 1, 200, (byte) 80} 
					, {2689, 192, (byte)23, (byte) 1, 200, (byte) 80} 
			};	
			break;
		case 5:
			// A single row with larger values than the other tables.
			enemyData = new short[][] {
					{120, 216, (byte)3, (byte) 0, 300, 200},
			};
			break;
		}
		if (enemyData != null) 
		{
			enemies = new Enemy[enemyData.length];
			for (int i = 0; i < enemyData.length; i++) 
			{
				enemies[i] = new Enemy(this);
				enemies[i].load(enemyData[i]);
			}
		} 
		else 
		{
			// Reached for any index other than 0 to 5.
			System.out.println("Load Enemy Data Fail");
		}
		enemyData = null;
	}

	/**
	 * Ticks every enemy, including those in state 7.
	 */
	public void updateEnemyAi() 
	{
		if (enemies != null) 
		{
			for (int i = 0; i < enemies.length; i++) 
			{
				enemies[i].tick();
			}
		}
	}

	/**
	 * Enemies in state 7 are skipped; every other non-null enemy has update called on it.
	 */
	public void drawEnemies(Graphics g) 
	{
		if (enemies != null) 
		{
			for (int i = 0; i < enemies.length; i++) 
			{
				if ((enemies[i] != null) && (enemies[i].state != 7)) 
				{
					enemies[i].update();
				}
			}
		}
	}
	
	/**
	 * Order matters here. Drawing goes first, and updateCombat runs last, so hits are judged on
	 * the positions just drawn.
	 */
	public void render(Graphics g, boolean isMoving)
	{
		frameCount++;
		// After this translate, draw calls use world coordinates. That is why the HUD is placed at
		// cameraX and cameraY.
		g.translate(-Level.cameraX, -Level.cameraY);
		g.setColor(0x00000000);
		g.fillRect(Level.cameraX, Level.cameraY, 128, 220);
		// The hero is only updated during drawing when the caller passes true.
		if (isMoving) 
		{
			player.update();
		}
		if (!player.attacking) 
		{
			viewport.render(g);
			updateAnimations();
			drawProjectiles(g);
		} 
		else 
		{
			// While the hero attacks, the map, animations and pickups are not drawn, and any
			// pending animation records are dropped.
			animations.removeAllElements();
		}
		drawEnemies(g);
		drawHud(Level.cameraX, Level.cameraY);
		updateCombat();
	}
	
	public void checkTrigger()
	{
		// Nothing happens until drawX is within 20 px of the map's right edge. For example, a map
		// 80 tiles wide with 16 px tiles gives 1280, so the check begins at drawX 1260. Stages 1
		// to 4 also need an exact drawY; stage 0 does not, and stage 5 has no exit here.
		if (player.drawX < (short) (viewport.mapSize[0] * Level.tileWidth) - 20)
			return;
		switch (stage)
		{
		// Every exit does the same things: GameCanvas state 15, a queued attack, and a combo
		// raise, or lives set to 60 when the combo is already at 3.
		case 0:
			GameCanvas.setState((byte) 15);
			attackQueued = true;
			if (comboLevel < 3)
			{
				comboLevel++;
			}else
			{
				player.lives = 60;	
			}
			break;
		case 1:
			if (player.drawY == 624) 
			{
				GameCanvas.setState((byte) 15);
				attackQueued = true;
				if (comboLevel < 3)
				{
					comboLevel++;
				}else
				{
					player.lives = 60;	
				}
			}
			break;
		case 2:
			if (player.drawY == 336)
			{
				GameCanvas.setState((byte) 15);
				attackQueued = true;
				if (comboLevel < 3)
				{
					comboLevel++;
				}else
				{
					player.lives = 60;	
				}
			}
			break;
		case 3:
			if (player.drawY == 144)
			{
				GameCanvas.setState((byte) 15);
				attackQueued = true;
				if (comboLevel < 3) 
				{
					comboLevel++;
				}else
				{
					player.lives = 60;	
				}
			}
			break;
		case 4:
			if ( player.drawY == 552
				)
			{
				GameCanvas.setState((byte) 15);
				attackQueued = true;
				// Only the exit of the last table stage marks the run finished.
				finished = true;
				if (comboLevel < 3) 
				{
					comboLevel++;
				}else
				{
					player.lives = 60;	
				}
			}
			break;
		}
	}
	
	/**
	 * Enemy AI, animation movement and the platform lists only advance while the hero is not
	 * attacking. The hero tick, camera follow and exit check run on every call.
	 */
	public void updateGame()
	{
		if (!player.attacking) 
		{			
			updateEnemyAi();	
			advanceEffects(animations);
			viewport.stepPlatforms(viewport.hazards);
			viewport.updatePlatforms(viewport.springs);
		} 
		else 
		{
			// While attacking, the hero's fireCooldown is held at 5 and pending animation records
			// are dropped.
			player.fireCooldown = 5;
			animations.removeAllElements();
		}
		player.tick();
		// Runs after the hero's tick, so the camera targets this tick's position. It aims at the
		// hero's horizontal middle and takes the facing into account.
		viewport.followTarget(player, player.drawX + player.width / 2, player.drawY, Hero.facingLeft);
		// Runs last so that the exit test sees the hero after movement.
		checkTrigger();
	}
	
	/**
	 * Resets the story text counters and shows the chapter matching stageIndex. The stage field
	 * itself is not changed here.
	 */
	public void startStage(int stageIndex)
	{
		GameCanvas.lineIndex = 0;
		GameCanvas.paragraphIndex = 0; 
		GameCanvas.revealedChars = 0;
		GameCanvas.blinkCounter = 0;
		GameCanvas.storyChapter = (byte)stageIndex;
		GameCanvas.startPending = true;
		// The hero is put in state 9 before the canvas switches to state 10.
		player.setState((byte) 9);
		GameCanvas.setState((byte) 10);
	}
	
	public void reset() 
	{
	}
	/**
	 * Each animation record's box (x and y from 0 and 1, width and height from 5 and 6) is tested
	 * against a narrowed hero box. The left edge moves in by frameWidth when facing left and by
	 * frameHeight otherwise, the width loses both, and the height loses 2. Every overlapping
	 * record hits the hero with fire(15), so two overlapping records give two hits in one frame.
	 */
	private void checkPlayerHits() 
	{
	    for (int i = animations.size()-1; i>=0;i--) 
	    {
	        int[] anim = (int[]) animations.elementAt(i);
	        {
	            // A hero on frame 24 cannot be hit by animations.
	            if (player.frame != 24 && SpriteRenderer.overlaps(
	            player.drawX + (Hero.facingLeft ? player.frameWidth : player.frameHeight),
	            player.drawY,
	            player.width - player.frameWidth - player.frameHeight,
	            player.height - 2,
	            anim[0], anim[1],
	            anim[5], anim[6])) 
	            {
	                	player.fire(15);
	            }
	        }
	    }
	}
	/**
	 * Each live enemy goes through up to three phases. First it takes damage from the player's hit
	 * boxes. Then, if the hero is not attacking, the enemy may hurt the hero. Otherwise the hero's
	 * attack may hurt the enemy. The second and third phases exclude each other on each call.
	 */
	private void checkEnemyCollisions() 
	{
	    if (enemies == null) 
	    {
	    	return;
	    }
	    int enemyCount = enemies.length;
	    for (int i = 0; i < enemyCount; i++) 
	    {
	        // Enemies in state 7, 17, 35 or 36, or with negative health, are left out of all three
	        // phases.
	        if (enemies[i].state == 7
	         || enemies[i].health < 0
	         || enemies[i].state == 17
	         || enemies[i].state == 35
	         || enemies[i].state == 36) 
	        {
	            continue;
	        }
	        // Only enemyCenterX is used below, to place the hit effect.
	        int playerCenterX = player.drawX + (player.width / 2);
	        int enemyCenterX = enemies[i].drawX + (enemies[i].width / 2);
	        // ====================================================
	        // PLAYER HIT BOXES → ENEMY
	        // ====================================================
	        for (int j = 0,size = hitBoxes.size(); j < size; j++) 
	        {
	            int[] hitBox = (int[]) hitBoxes.elementAt(j);
	            // Each overlapping box takes 5 health and adds a type 9 effect 17 px above the
	            // enemy's centre. With two boxes over one enemy, that is 10 health per frame.
	            if (SpriteRenderer.overlaps(hitBox[0], hitBox[1], hitBox[5], hitBox[6], enemies[i].drawX, enemies[i].drawY, enemies[i].width, enemies[i].height)) 
	            {
	                addEffect(enemies[i].drawX + enemies[i].width / 2, enemies[i].drawY - 17, 9, 0);
	                enemies[i].attacking = true;
	                enemies[i].health -= 5;
	            }
	        }
	        // ====================================================
	        // ENEMY → PLAYER (player not attacking)
	        // ====================================================
	        if (player.state != 10
	        && player.state != 31
	        && player.state != 24
	        && Hero.nextState != 24) {
	            			
	            // This branch is taken when the hero is in none of states 10, 31 and 24 and is not
	            // about to enter 24. The hero is hit only when both boxes overlap and the enemy is
	            // in state 10, or is kind 11 in state 31 with frameTimer above 2. The enemy's box
	            // moves left by hitOffsetY when it faces left, or by hitOffsetX otherwise, and
	            // widens by both.
	            if ((enemies[i].state != 10 && (enemies[i].state != 31 || enemies[i].kind != 11 || enemies[i].frameTimer <= 2))
	            	|| !SpriteRenderer.overlaps
							(player.posX, player.posY,
							         	player.width + player.hitOffsetX + player.hitOffsetY,
							         	player.height,
										enemies[i].posX + (((Actor) enemies[i]).facingLeft ? -enemies[i].hitOffsetY : -enemies[i].hitOffsetX),
										enemies[i].posY,
										enemies[i].width + enemies[i].hitOffsetX + enemies[i].hitOffsetY,
										enemies[i].height))
				{
	            	continue;
	            }
	            if(Hero.inputLocked)
	            {
	            	// Locked input makes the hit 1.5 times as strong, with integer division: a
	            	// frameRate of 8 gives 12 and a frameRate of 5 gives 7.
	            	player.fire(enemies[i].frameRate*3/2);
	            }	
	            else player.fire(enemies[i].frameRate);
	            // The attack phase is skipped for this enemy whenever the hero was not attacking.
	            continue;
	        }
	        // ====================================================
	        // PLAYER ATTACK → ENEMY
	        // ====================================================
			if (!SpriteRenderer.overlaps
			           (player.posX, player.posY,
			            player.width + player.hitOffsetX + player.hitOffsetY,
			            player.height,
							enemies[i].posX + (((Actor) enemies[i]).facingLeft ? -enemies[i].hitOffsetY : -enemies[i].hitOffsetX), 
			            enemies[i].posY,
			            enemies[i].width + enemies[i].hitOffsetX + enemies[i].hitOffsetY,
			            enemies[i].height)
			            || player.frameTimer <= 2
			            || !(enemies[i].kind == 3 && enemies[i].state == 31 && enemies[i].frameTimer > 10
			            || enemies[i].kind != 3) 
					)
	            continue;
	            // Reached only when the boxes overlap and the hero's frameTimer is above 2. A kind
	            // 3 enemy is only hittable in state 31 with frameTimer above 10.
	            enemies[i].attacking = true;
	            // Each hit adds 5 to the lives gauge. Reaching 60 below combo 3 raises the combo
	            // and empties the gauge; at combo 3 the gauge is held at 60. For example, 55 + 5 =
	            // 60 takes combo 1 to 2 and lives back to 0.
	            player.lives += 5;
	            if(player.lives >= 60)
	            {
	            	if(comboLevel < 3)
	            	{
	            		comboLevel++;
	            		player.lives = 0;
	            	}else
	            	{
	            		player.lives = 60;
	            	}
	            }
	            // Damage equals the hero's frameRate, and is doubled in state 31: a frameRate of 6
	            // takes 12 health.
	            enemies[i].health -= player.frameRate;	        
	            if (player.state == 31) 
	            {
	                enemies[i].health -= player.frameRate;
	            }
			if (enemies[i].health > 0
			            ) 
	            {
	                // A survivor is put in state 36 if it is kind 3 and in state 17 otherwise.
	                // Both states make the next call skip it.
	                if (enemies[i].kind ==  3)
	                {
	                    enemies[i].setState((byte) 36);
	                }
					else 
	                {
	                    enemies[i].setState((byte) 17);
	                }
	                addEffect(enemyCenterX, enemies[i].drawY - 10, 0, 0);
	            } 
				else 
				{
	                // The effect for a killed enemy sits 10 px higher for kinds 2, 3, 22 and 23.
	                if (enemies[i].kind != 22 && enemies[i].kind != 23 && enemies[i].kind != 2 && enemies[i].kind != 3) 
	                {
	                	addEffect(enemies[i].drawX, enemies[i].drawY,  3, 0);
	                }else
	                {
	                	addEffect(enemies[i].drawX, enemies[i].drawY - 10, 3, 0);
	                }
	            }
	        }
	}
	/**
	 * Called at the end of each render. Enemy contact is settled before animation hits, pickups
	 * and level hazards are checked.
	 */
	public void updateCombat() 
	{
	    checkEnemyCollisions();
	    checkPlayerHits();
	    checkPickups();
	    viewport. checkHazards();
	}
	
	/**
	 * Called when effect 17 finishes. Every live enemy in view gets a type 12 and a type 15 effect
	 * on each side of it. Each type 12 effect calls enemyFire when it ends.
	 */
	public void drawEnemyArrows() 
	{
		if(enemies == null)
		{
			return;
		}
		for(int i = 0;i < enemies.length;i++)
		{
			if(enemies[i].state != 7)
			{
				int effectYOffset = 0;
				int spawnXOffset = 1;
				// Enemies outside the 128x116 view, less a 5 px margin at the sides and 10 px at the
				// top and bottom, get no effects.
				if((enemies[i].drawX > (Level.cameraX + 128 - 5) || ((enemies[i].drawX + enemies[i].width) < Level.cameraX + 5 ) || (enemies[i].drawY < Level.cameraY + 10 || (enemies[i].drawY - enemies[i].height) > (Level.cameraY + 116 - 10))))
				{
					continue;
				}
				// The first pair sits 10 px past the enemy's right edge when it faces left, or 25
				// px left of it when it faces right, and takes the enemy's mirror state.
				int drawXCenter = (((Actor) enemies[i]).facingLeft)  ? enemies[i].drawX + enemies[i].width + 10 : enemies[i].drawX - 25;
				addEffect(drawXCenter,enemies[i].drawY, 12, (((Actor) enemies[i]).facingLeft) ? 1 : 0);
				addEffect(drawXCenter + ((((Actor) enemies[i]).facingLeft) ?  -30 :11),enemies[i].drawY - 15, 15, (((Actor) enemies[i]).facingLeft) ?  1 : 0);
				
				// The second pair goes on the opposite side with the opposite mirror flag, so each
				// enemy is flanked on both sides.
				spawnXOffset = (((Actor) enemies[i]).facingLeft) ? 0 :1;
				drawXCenter = (!((Actor) enemies[i]).facingLeft)  ?  enemies[i].drawX + enemies[i].width + 10 : enemies[i].drawX - 25;
				addEffect(drawXCenter,enemies[i].drawY, 12, (spawnXOffset != 0) ? 1 : 0);
				addEffect(drawXCenter + ((spawnXOffset != 0)  ? - 30:11),enemies[i].drawY - 15, 15, (spawnXOffset != 0) ? 1 : 0);
			}
		}
	}
	
	/**
	 * Damages every live enemy in view, using the same view rectangle as drawEnemyArrows. Unlocked
	 * input does 2 * frameRate and state 17; locked input does 3 * frameRate, state 18, and a type
	 * 9 effect 20 px up. With a frameRate of 6, that is 12 or 18 health.
	 */
	public void enemyFire()
	{
		if(enemies == null)
		{
			return;
		}	
		for(int i = 0; i < enemies.length; i++)
		{
			if(enemies[i].state == 7)
			{	
				continue;
			}	
			boolean offScreen = (enemies[i].drawX > (Level.cameraX + 128 - 5) || ((enemies[i].drawX + enemies[i].width) < (Level.cameraX + 5)) || (enemies[i].drawY < Level.cameraY + 10 || (enemies[i].drawY - enemies[i].height) > (Level.cameraY + 116 - 10)));
			if( offScreen)
			{
				continue;
			}
			if (!Hero.inputLocked)
			{
				enemies[i].setState((byte) 17);
				enemies[i].health -= player.frameRate*2;
				addEffect(enemies[i].drawX,enemies[i].drawY - 5, 0, 0);	
			}else{
				enemies[i].setState((byte) 18);
				enemies[i].health -= player.frameRate*3;
				addEffect(enemies[i].drawX, enemies[i].drawY -20, 9, 0);
			}
		}
	}
	
	/**
	 * Walks from the end so that removal does not shift entries still to be checked. Pickups whose
	 * corner lies outside the 128x116 view are ignored. At most one pickup is collected per call,
	 * because the loop breaks after a removal.
	 */
	public void checkPickups() 
	{
	    for (int i = projectiles.size() - 1; i >= 0; i--) 
	    {
	        int proj[] = (int[]) projectiles.elementAt(i);
	        if (   proj[0] < Level.cameraX
	                || proj[0] > Level.cameraX + 128
	                || proj[1] < Level.cameraY
	                || proj[1] > Level.cameraY + 116
	    	)
	        {
	        	continue;
	        }
	        if (SpriteRenderer.overlaps(player.posX, player.posY, player.width, player.height, proj[0], proj[1], proj[2], proj[3])) 
	        {
	            switch (proj[5]) 
	            {
	            case 0:
	                // player.speed is the health maximum here. With speed 100, health 30 rises to
	                // 80, while health 60 is set to 100.
	                if(player.health < player.speed/2)
	                {
	                	player.health +=  player.speed/2;
	                }else
	                {
	                	 player.health = player.speed;
	                }
	                break;
	            case 1:
	            	if(comboLevel < 3)
	            	{
	            		comboLevel++;
					}else
					{
						player.lives = 60;	
					}
	                break;
	            }
	            // A pickup of any other type, such as the type 17 ones from stage 4, is removed
	            // without any effect.
	            projectiles.removeElementAt(i);
	            break;
	        }
	    }
	}
	
	/**
	 * x and y are the camera origin, so the HUD stays fixed on screen. Anchor 20 is Graphics.TOP |
	 * LEFT and 36 is BOTTOM | LEFT.
	 */
	private void drawHud(int x, int y) 
	{
		SpriteRenderer.drawSprite(19,x,y, spriteRects[2],20 , (byte)0, 98);			
		SpriteRenderer.drawSprite(19,x,y + 2, spriteRects[player.inputLocked ? 0 :1],20 , (byte)0, 99);
		SpriteRenderer.drawSprite(19,x + 55,y + 10 , spriteRects[frameCount % 2  == 0 ? 6 :7],20 , (byte)0, 99);
		if(player.inputLocked)
		{
			// The timer counts render calls, not game ticks.
			timer--;
			if(timer <= 0)
			{
				player.inputLocked = false;
			}
		}
		SpriteRenderer.drawPart(19,x + (40), y + 28, 78, frameCount % 2 == 0 ? 63 :71, 31*timer/300, 8, 20, (byte) 0, 99);
		// Up to 30, lives sets the extent of one top-anchored strip. Above 30, that strip is drawn
		// at its full 30, and a second, bottom-anchored strip at y + 32 takes lives - 30. For
		// example, 45 gives 30 and 15, with the second strip's source y at 15.
		if(player.lives > 30)
		{
			SpriteRenderer.drawPart(19,x + (46), y + 2, 84,0, 14, 30, 20, (byte) 0, 100);
			SpriteRenderer.drawPart(19,x + (46 + 14), y + 32,98,60 -  player.lives , 16, player.lives - 30, 36, (byte) 0, 100);
		}else
		{
			SpriteRenderer.drawPart(19,x + (46), y + 2, 84,0, 14, player.lives, 20, (byte) 0, 100);
		}
		// For example, health 75 with speed 100 gives 30. Since that is above 20, a full 20 px
		// part is drawn plus a second part of 10.
		healthBarWidth = (40* player.health)/player.speed;
		if(healthBarWidth > 20)
		{
			SpriteRenderer.drawPart(19,x + (51), y + 7,81,30, 10, 20, 20, (byte) 0, 100);
			SpriteRenderer.drawPart(19,x + (51 + 10), y + 7 + (20), 91, 70 - healthBarWidth , 10, healthBarWidth - 20, 36, (byte) 0, 100);
		}else
		{
			SpriteRenderer.drawPart(19,x + (51), y + 7, 81,30, 10, healthBarWidth, 20, (byte) 0, 100);
		}
		// One pip per combo level, 11 px apart.
		for(int i = 1;i<= comboLevel;i++)
		{
			SpriteRenderer.drawSprite(19,x + 11*(i -1),y + 20 + 14,spriteRects[5],20, (byte)0, 100);	
		}
	}
	
	/**
	 * Load steps arrive by number. Message 3 clears effects and sprites and creates fresh
	 * animation and hit-box lists; 4 and 8 load the hero's clips and frames while loading is
	 * active; 5 loads the level; 10 loads enemies and then pickups; 14 loads textures and clears
	 * the exit flags. Only 15, which saves, returns true.
	 */
	public boolean handleMessage(final int message) 
	{
		switch (message) 
		{
		case 3:
			effects.removeAllElements();
			SpriteRenderer.clearSprites();
			GameCanvas.gameTicks = 0;
			animations = new Vector();
			hitBoxes  = new Vector();
			timer = 0;
			player.setLevel(stage);
			break;
		case 4:
			if (GameCanvas.loadingActive) 
			{
				byte roleSprites[][] = readSpriteTable("roleclip.dat");
			SpriteRenderer.loadClip(33, roleSprites, 2);
			SpriteRenderer.loadClip(33, roleSprites, 3);
			}
			break;
		case 5:
			viewport.loadLevel(stage);
			break;
		case 8:
			if (GameCanvas.loadingActive) 
			{			
			readFrameTable("roleframe.dat");
			player.frameSprites = readFrameTable("roleframe.dat");
			}
			break;
		case 10:
			loadEnemies(stage);
			spawnPickups();
			break;
		case 14:
			loadSprites();
			attackQueued = false;
			finished = false;
			break;
		case 15:
			try {

				// Any failure while saving is swallowed, so the caller still gets true.
				saveProgress();

			} catch (Exception e) 
			{

			}
			return true;
		}
		return false;
	}
	/**
	 * Textures shared by every stage are reset first: 19 for the HUD, 17 for pickups, 25 for
	 * sparkles, 8 for explosions, and 18, 5, 11, 6 and 27 for the table effects. Then the
	 * stage-specific ids are reset, including 13 and 16, which updateAnimations draws.
	 */
	public void loadSprites() 
	{
		SpriteRenderer.resetSprite(19);
		SpriteRenderer.resetSprite(6);
		SpriteRenderer.resetSprite(5);
		SpriteRenderer.resetSprite(8);
		SpriteRenderer.resetSprite(25);
		SpriteRenderer.resetSprite(27);
		SpriteRenderer.resetSprite(29);
		SpriteRenderer.resetSprite(30);
		SpriteRenderer.resetSprite(11);
		SpriteRenderer.resetSprite(18);
		SpriteRenderer.resetSprite(17);
		SpriteRenderer.resetSprite(20);
		switch (stage) {
		case 0:
			break;
		case 1:
			SpriteRenderer.resetSprite(13);
			break;
		case 2:
			SpriteRenderer.resetSprite(13);
			SpriteRenderer.resetSprite(16);
			break;
		case 3:
			SpriteRenderer.resetSprite(16);
			SpriteRenderer.resetSprite(31);
			break;
		case 4:
			SpriteRenderer.resetSprite(16);
			break;
		}
	}

	/**
	 * Earlier pickups are cleared first. Type 0 pickups heal and type 1 pickups raise the combo.
	 * Stages 3 and 5 get none, and the stage 4 entries use type 17, which checkPickups removes
	 * without effect and drawProjectiles does not draw.
	 */
	public void spawnPickups() 
	{
		projectiles.removeAllElements();
		switch (stage) {
		case 0:
			addProjectile(1169, 72, 12, 12, 0, 1);
			break;
		case 1:
			addProjectile(1085, 158, 12, 12, 0, 0);
			addProjectile(1591, 616, 12, 12, 0, 0);
			addProjectile(1516, 616, 12, 12, 0, 1);
			addProjectile(1732, 228, 12, 12, 0, 1);
			break;
		case 2:
			addProjectile(1016, 249, 12, 12, 0, 0);
			addProjectile(1104, 513, 12, 12, 0, 1);
			break;
		case 4:
			addProjectile(1056, 503, 12, 12, 0, 17);
			addProjectile(4, 96, 12, 12, 0, 17);
			break;
		}
	}

	/**
	 * Type 0 pickups use the row at y 12 and type 1 the row at y 0 of four 12x12 frames in texture
	 * 17. frameCount % 4 picks the frame, and index 4 counts the draws.
	 */
	public static void drawProjectiles(Graphics g) 
	{
		byte[][] sprArea = null;
		for (int i = projectiles.size() - 1; i >= 0; i--) {
			int proj[] = (int[]) projectiles.elementAt(i);
			switch (proj[5]) 
			{
			case 0:
				sprArea = new byte[][] { {0, 12, 12, 12}, {12, 12, 12, 12}, {24, 12, 12, 12}, {36, 12, 12, 12} };
				SpriteRenderer.drawSprite(17, proj[0], proj[1],
						sprArea[frameCount % 4], 36, (byte) 0, 29);
				proj[4]++;
				break;
			case 1:
				sprArea = new byte[][] { {0, 0, 12, 12}, {12, 0, 12, 12}, {24, 0, 12, 12}, {36, 0, 12, 12} };
				SpriteRenderer.drawSprite(17, proj[0], proj[1],
						sprArea[frameCount % 4], 36, (byte) 0, 29);
				proj[4]++;
				break;
			}
		}
	}

	public static void addProjectile(int proX, int proY, int width, int height, int dir, int vecId) 
	{
		// Indices 6 and 7 stay 0.
		int[] bullet = new int[8];
		bullet[0] = proX;
		bullet[1] = proY;
		bullet[2] = width;
		bullet[3] = height;
		bullet[4] = dir;
		bullet[5] = vecId;// pickup type
		projectiles.addElement(bullet);
	}

	public void loadHudFrames(int texClip) 
	{
		//Sprite definitions
		byte[][] sprites =
			{
				{0, 0, 27, 32},
				{27, 0, 28, 34},
				{55, 0, 28, 31},
				{83, 0, 25, 35},
				{0, 35,28,35},
				{28,35,27,33},
				{55,35,28,35},
				{83,38,29,30},
				{112,36,29,32},
		};
		final byte[] clip = { 0, 0, 0, 1, 1, 1, 2, 2, 2, 3, 3, 3 };
		short clipId = clip[texClip];
		}

	/**
	 * Walks from the end so finished effects can be removed during the walk. Types 0, 2, 3, 9 and
	 * 15 only fill tables and fall through to the shared draw at the bottom. Types 1 and 11 to 17
	 * draw themselves, advance their own counter and skip to the next effect.
	 */
	public void drawEffects(Graphics g) 
	{
		for(int i = effects.size() - 1; i >= 0 ; i--)
		{
			int effect[] = (int[]) effects.elementAt(i);
			int texId = -1;
			byte[] frameOrder = null;
		    short[][] sprFrame = null;
		    byte[] offsetY = null;
		    byte[] offsetX = null;
		    byte[] offsetXFlipped = null;

			switch(effect[3])
		    {
		        case 0:
		            sprFrame = new short[][]
		            {
		                    { 0, 0, 16, 36},
		                    { 16, 0, 31, 36},
		                    { 48,0,26,36},
		                    {75,0,22,36},
		            };

		            frameOrder     = new byte[]{ 0, 1, 2, 3};
		            offsetX        = new byte[]{ 0, 0, 0, 0};
		            offsetXFlipped = new byte[]{ 0, 0, 0, 0};
		            offsetY        = new byte[]{ 0, 0, 0, 0};
		            texId = 18;
		            break;

		        case 1:
		        {
					// All four tables are indexed by the frame counter, so the effect lasts 9
					// draws. For example, frame 6 draws sparkle 5 at x - 19, y + 38 when mirror is
					// 1.
					byte[] legOffset    = {  0, 0,  1,  4,  2,  3,  5,  6,  7 };
		            byte[] frameDxRight = {  0, 0, -7,  4,  3, -5,-19,-29,-49 };
		            byte[] frameDxLeft  = {  0, 0, -6,  5,  4, -6,-20,-31,-55 };
		            byte[] frameDy      = {  0, 0,  8, 38, 38, 38, 38, 38, 38 };

		            short id = (short) legOffset[effect[2]];

		            drawSparkle(
		                effect[0] + (effect[4] == 1 ? frameDxRight[effect[2]] : frameDxLeft[effect[2]]),
		                effect[1] + frameDy[effect[2]],
		                id,
		                effect[4] == 1
		            );

		            // From frame 5 on, a second sparkle with the opposite flip is drawn on the
		            // other side. At frame 6 with mirror 1 it sits at x + 20.
		            if(effect[2] > 4)
		            {
		                drawSparkle(
		                		effect[0] - (effect[4] == 0 ? frameDxRight[effect[2]] : frameDxLeft[effect[2]]),
		                		effect[1] + frameDy[effect[2]],
		                    id,
		                		effect[4] == 0
		                );
		            }

		            effect[2]++;

		            if(effect[2] == legOffset.length)
		            {
		                effects.removeElementAt(i);
		                
                        // When this effect ends, every enemy in view is damaged.
                        enemyFire();  
		            }
		            continue;
		        }

		        case 2:
		            sprFrame = new short[][]
		            {
		                    { 0, 0, 12, 8},
		                    { 12, 0, 12, 17},
		                    { 24, 0, 14, 19},
		                    { 38, 0, 11, 15},
		            };

		            frameOrder     = new byte[]{  0, 1, 2, 3};
		            offsetY        = new byte[]{  0, 0, -3, -6};
		            offsetX        = new byte[]{  0,-9, -2, -5};
		            offsetXFlipped = new byte[]{  0,2, 2, 9};
		            texId = 5;
		            break;

		        case 3:
		            sprFrame = new short[][]
		            {
		                    { 0, 6, 19, 24},
		                    { 20, 2, 34,33},
		                    { 54, 0, 41, 35},
		                    { 96, 1, 39, 33},
		                    {136,0,39,35},
		                    {177,0,39,35},
		            };
		            
		            frameOrder     = new byte[]{ 0, 1,  2,  3,  4,  5 };
		            offsetY        = new byte[]{ 0, 5,  0, -4, -3, -5 };
		            offsetX        = new byte[]{ 0,-7,-10, -9, -7, -9 };
		            offsetXFlipped = new byte[]{ 0,-8,-12,-11,-13,-11 };
		            texId = 11;
		            break;

		        case 4:
		            break;

		        case 5:
		            break;

		        case 6:
		            break;

		        case 7:
		            break;

		        case 8:
		            break;

		        case 9:
		            sprFrame = new short[][]
		            {
		                    { 0, 0, 15, 16},
		                    { 15, 0, 18, 19},
		                    { 0, 19, 19, 23},
		                    { 20, 19, 19, 21},
		            };
		            frameOrder     = new byte[]{ 0, 1,  2,  3};
		            offsetY        = new byte[]{ 0, 2,  2, -3};
		            offsetX        = new byte[]{ 0,-2, -4, -3};
		            offsetXFlipped = new byte[]{ 0,-2, -4, -3};
		            texId = 6;
		            break;

		        case 10:
		            break;

		        case 11:
		        {
		            // Frames 5 to 7 hold the last explosion frame, and the effect is removed after
		            // its 8th draw.
		            byte[] frameMap     = {0, 1, 2, 3, 4, 5, 5, 5};
					byte[] frameDxRight = {0, -9, 1, 1, 0,10, 10, 10};
					byte[] frameDxLeft  = {0,  -5, 1, 0, 0, 0, 0, 0};
		            
		            byte frameIdx = (byte) frameMap[effect[2]];
		            
		            drawExplosion(
		            		effect[0] + (effect[4] == 1 ? frameDxRight[effect[2]] : frameDxLeft[effect[2]]),		            
		                effect[1],
		                frameIdx,
		                effect[4] == 1
		            );

		            effect[2]++;

		            if(effect[2] == 8)
		            {
		                effects.removeElementAt(i);
		            }
		            continue;
		        }
		        case 12:
		        {
		            byte[] frameMap2     = {0, 0, 0, 0, 0, 0, 1, 2, 3, 6, 7, 8, 4, 5, 9};
		            
		            byte frameIdx2 = (byte) frameMap2[effect[2]];
		            
		            short id = (short) frameIdx2;
		            
		            // The pose box shifts x left by its first value when not mirrored, or by its
		            // second when mirrored.
		            byte[] playerOffset = player.getPoseBox(id);
		            
		            player.drawPose(
		            		effect[0] + (effect[4] == 0 ? -playerOffset[0] : -playerOffset[1]),
		                effect[1],
		                id,
		                effect[4] == 1
		            );

		            effect[2]++;

		            if(effect[2] == frameMap2.length)
		            {
		                effects.removeElementAt(i);
		                
                        // Like type 1, the end of a type 12 effect calls enemyFire.
                        enemyFire();   
		            }
		            continue;
		        }
		        case 13:
		        {
		            // Plays the three frames in reverse.
		            byte[] frameMap3 = {2, 1, 0};
		            
		            byte frameIdx3 = (byte) frameMap3[effect[2]];
		            
		            short id = (short) frameIdx3;
		            
		            drawEffectFrame(
		            		effect[0],
		                effect[1],
		                id,
		                effect[4] == 1
		            );
		            
		            effect[2]++;

		            if(effect[2] == frameMap3.length)
		            {
		                effects.removeElementAt(i);
		            }
		            continue;
		        }
		        case 14:
		        {
		            byte[] frameMap4 = {0, 1, 1, 2, 2};
		            
		            byte frameIdx4 = (byte) frameMap4[effect[2]];
		            
		            short id = (short) frameIdx4;
		            
		            drawEffectFrame(
		            		effect[0],
		                effect[1],
		                id,
		                effect[4] == 1
		            );
		            
		            effect[2]++;

		            if(effect[2] == frameMap4.length)
		            {
		                effects.removeElementAt(i);
		                // The follow-up type 17 effect ignores its x and y, so 0,0 is passed.
		                addEffect(0,0,17,0);
		            }
		            continue;
		        }
		        case 15:
		            sprFrame = new short[][]
		            {
		                    { 0, 24, 41, 25},
		                    { 15, 0, 28, 24},
		                    { 0, 0, 15, 12},
		                    { 0, 12, 9, 10},
		            };

		            frameOrder     = new byte[]{ 0, 1, 2, 3};
		            offsetX        = new byte[]{ 0, 10, 13, 18};
		            offsetXFlipped = new byte[]{ 0, 6, 13, 15};
		            offsetY        = new byte[]{ 0, -4, -7, -7};
		            texId = 27;
		            break;
		        case 16:
		        {
		        		sprFrame = new short[][]
			            {		        	
			                    { 0, 35, 28, 35},
			                    { 28, 35, 27, 33},
			                    { 55, 35, 28, 35},
			                    { 83, 38, 29, 30},
			                    { 112, 36, 29, 32},
			            };
	
		        		// Each sprite stays up for three draws, so over 15 draws the effect shows
		        		// one, then two, up to five sprites. For example, counter 7 gives id 2 and
		        		// draws sprites 0 to 2.
		        		frameOrder  = new byte[]{  0, 0, 0, 1, 1, 1, 2, 2, 2, 3, 3, 3, 4, 4, 4};        		
		        		
		            short id = (short) frameOrder[effect[2]];
		            
		            // first row holds two sprites, the rest go on the second row
		            for(int j = 0; j <= id; j++)
		            {               
		            	if(j < 2)
		            	{
							// Positions are relative to the camera, so the effect's own x and y
							// are ignored.
							SpriteRenderer.drawSprite(9, 25 + Level.cameraX + (35*j), Level.cameraY + 30, sprFrame[j], 20 ,(byte) 0, 100);			            		
		            	}else
		            	{
							SpriteRenderer.drawSprite(9, 10 + Level.cameraX + (35*(j-2)), Level.cameraY + 70, sprFrame[j], 20 ,(byte) 0, 100);
		            	}
		            }		            
		            effect[2]++;
		            if(effect[2] == frameOrder.length)
		            {
		                effects.removeElementAt(i);
		            }
		            
	            continue;
		        }
		        case 17:
		        {
	        		sprFrame = new short[][]
			            {		        	
			                    { 0, 0, 27, 32},
			                    { 27, 0, 28, 34},
			                    { 55, 0, 28, 31},
			                    { 83, 0, 25, 35},
			            };

	        		// Over 12 draws it shows one to four sprites, 30 px apart, at camera y + 47.
	        		// When it ends, drawEnemyArrows queues the next step of the sequence.
	        		frameOrder  = new byte[]{  0, 0, 0, 1, 1, 1, 2, 2, 2, 3, 3, 3};        		
	        		
		            short id = (short) frameOrder[effect[2]];
		            
		            for(int j = 0; j <= id; j++)
		            {
						SpriteRenderer.drawSprite(9, 5 + Level.cameraX + (30*j), Level.cameraY + 47, sprFrame[j], 20 ,(byte) 0, 100);	
		            }		            
		            effect[2]++;
		            if(effect[2] == frameOrder.length)
		            {
		                effects.removeElementAt(i);
		                drawEnemyArrows();
		            }
		            continue;
		        }
		    }
					// Shared draw for the table types. The mirror flag picks both the x offset
					// table and the flip byte, and the effect is removed once its counter reaches
					// frameOrder's length.
					SpriteRenderer.drawSprite(
		            texId,
		            effect[0] + (effect[4] == 0 ? offsetX[effect[2]] : offsetXFlipped[effect[2]]),
		            effect[1] + offsetY[effect[2]],
		            sprFrame[frameOrder[effect[2]]],
		            Graphics.BOTTOM | Graphics.LEFT,
		            effect[4] == 0 ? (byte) 0 : (byte) 1,
		            50
		    );

		    effect[2]++;

		    if(effect[2] == frameOrder.length)
		    {
		        effects.removeElementAt(i);
		    }
		}
	}
	
	public void drawEffectFrame(int xPos, int yPos, int stateFrame, boolean isFacingLeft)
    {	    	    
	    final byte[][] chapterFrames = 
		{
				{0,0, 21, 37},
				{22,0, 19, 37},	
				{41,0, 20, 37},	
		};
			// Draws one of three 37-px-high frames from texture 12, bottom-left anchored.
			SpriteRenderer.drawSprite(12, xPos, yPos, chapterFrames[stateFrame], Graphics.BOTTOM | Graphics.LEFT, isFacingLeft ? (byte) 1 : (byte) 0, 30);
    }

	/**
	 * sprId is a value from effect 11's frame map, from 0 to 5. Each map is read five bytes at a
	 * time. For example, id 2 draws frame 2 at x + 5, y - 35 (or x + 8 when mirrored) and then
	 * frame 4 at x, y.
	 */
	public void drawExplosion(int xPos, int yPos, int sprId, boolean isFacingLeft) 
	{
	byte[] spriteMap = null;
	
    short[][] sprFrame = new short[][]
    {
		        { 0, 0, 18, 18},
		        { 21, 0, 52, 36},
		        { 0, 18, 22, 28},
		        { 0, 46, 21, 26},
		        { 21, 36, 35, 35},
		        { 56, 36,36, 35},
		        { 73, 0, 31, 35},
			{ 104, 27,5, 7},
			{ 106, 0,11, 25},
			{ 118, 3,1, 2},
			{ 92, 36,19, 36},
			{ 115, 27,6, 8},
			{ 112, 37, 10, 27},
			{ 113, 64,4, 4},
			{ 113, 68,6, 4},
};
	
	// each entry: frame, x offset, y offset, mirrored x offset, flip flag
	switch(sprId)
	{
		
		case 0: spriteMap = 
			new byte[]{ 0, 0, 0,17, 0, 9,18, 0,18, 0, 0,17, 0, 0, 1};
			break;
		case 1: spriteMap = 
			new byte[]{1, 0, 0, 0, 0};
			break;
		case 2: spriteMap = 
			new byte[]{2,  5,-35,  8, 0, 4, 0, 0, 0, 0};
			break;
		case 3: spriteMap = 
			new byte[]{3,  7,-35,  8, 0, 5, 0, 0, 0, 0};
			break;
		case 4: spriteMap = 
			new byte[]{8,  5,-39, 20, 0,
			12, 16,-35, 10, 0, 6,  0,  0,
			5,  0, 7, 31,-1,  0, 0};
			break;
		case 5: spriteMap = 
			new byte[]{10,  5, -4,  3, 0,
			11,  0,-20, 21, 0, 13,  4,  0, 19,  0 ,14, 21, 0,  0, 0};
			break;
	}
	
	for(int i = 0; i<spriteMap.length; i+=5)
    {
    	// When mirrored, each piece's flip flag is inverted, so a piece with flag 1 is drawn
    	// unflipped.
    	SpriteRenderer.drawSprite(	8,  	
    					xPos + spriteMap[i+(isFacingLeft ? 3 : 1)],  	
    					yPos + spriteMap[i+2], 
    					sprFrame[spriteMap[i]],  
    					Graphics.BOTTOM | Graphics.LEFT,
    					(isFacingLeft ? (spriteMap[i+4] == 0 ? (byte) 1 : (byte) 0) : (spriteMap[i+4] == 0 ? (byte) 0 : (byte) 1)),
    					30);
    }
	}

	/**
	 * Uses the same five-byte records as drawExplosion, on texture 25. The ids 0 to 7 match the
	 * values in effect 1's legOffset table. Id 1 draws three pieces, and every other id draws one.
	 */
	public void drawSparkle(int xPos, int yPos, int sprId, boolean isFacingLeft) 
	{
		byte[] spriteMap = null;
		
		//Sprite definitions
		short[][] sprFrame = 
		{
				{ 0, 0, 15, 13},
				{ 15, 0, 10, 15},
				{ 25, 0, 14, 25},
				{ 0, 13, 8, 15},
				{ 8, 15,13, 10},
				{ 27, 25,8, 5},
				{ 40, 0, 6, 30},
				{ 0, 28, 26, 12},
				{ 27, 30,20, 10},
		};
	
		switch(sprId)
		{
			case 0:
				spriteMap = new byte[]{0, 0, 0, 0, 0};
				break;
			
			case 1:
				spriteMap = new byte[]{  1,  7,-1,  11, 0
									,  2, 	14,  0,  0, 0 
									,  2,   0,  0, 14, 1
								};
				break;
			
			case 2: spriteMap = new byte[]{  3,  0,  0,  0, 0};
					break;
			
			case 3: spriteMap = new byte[]{  4,  0,  0,  0, 0};
					break;
			
			case 4: spriteMap = new byte[]{  6,  0, 0, 0, 0};
					break;
			
			case 5: spriteMap = new byte[]{  7,  0,  0, 0, 0};
					break;
			
			case 6: spriteMap = new byte[]{  8, 0,  0, 0, 0};
					break;
			
			case 7: spriteMap = new byte[]{  5, 0, 0, 0, 0};
					break;
		}
		for(int i = 0; i<spriteMap.length; i+=5)
	    {
	    	SpriteRenderer.drawSprite(	25,  	
	    					xPos + spriteMap[i+(isFacingLeft ? 3 : 1)],  	
	    					yPos + spriteMap[i+2], 
	    					sprFrame[spriteMap[i]],  
	    					Graphics.BOTTOM | Graphics.LEFT,
	    					(isFacingLeft ? (spriteMap[i+4] == 0 ? (byte) 1 : (byte) 0) : (spriteMap[i+4] == 0 ? (byte) 0 : (byte) 1)),
	    					30);
	    }
		
		}

	/**
	 * Static, so static code such as the pickup and projectile methods can queue effects too. A
	 * record lives until drawEffects has counted through its frames.
	 */
	public static void addEffect(int exX, int exY, int clipFrame, int animId) 
	{
		effects.addElement(new int[]{
			exX,
			exY,
			0,// frame counter
			clipFrame,// effect type
			animId,// 1 = mirrored
		});
	}

	/**
	 * Index 3 holds -1 when flipped and 1 otherwise. advanceEffects adds rot times that direction
	 * to x and adds row to y. checkPlayerHits reads row and col as the hit width and height. Index
	 * 8 is the frame counter.
	 */
	public void addAnimation(int baseX, int baseY, int id, boolean isFlipped, int rot, int row, int col, int rowSpeed, int anim, Vector list) 
	{
		 int[] animation = new int[9];
		animation[0] = baseX;
		animation[1] = baseY;
		animation[2] = id;
		animation[3] = isFlipped ? - 1 : 1;
		animation[4] = rot;
		animation[5] = row;
		animation[6] = col;
		animation[7] = rowSpeed;
		animation[8] = anim;
		list.addElement(animation);
	}

	public void updateAnimations() 
	{
		for (int i = animations.size() - 1; i >= 0; i--) 
		{
			int[] animation = (int[]) animations.elementAt(i);
			switch (animation[2]) 
			{
			case 13:
				byte frame = 0;				
				short[][] frames = new short[][]
					{
							{ 58, 96, 9, 12},
							{ 0, 111,26,17},
							{ 27, 108,27, 21},
							{ 55, 108,28,21},
							{ 83, 111,20, 17},
					};	
				byte[] chapterFrames = 
					{
							0,4,2,3,2,3,2,3, 1				
					};		
				byte[] offsError =
					{
							0,2,4,4,4,4,4,4,4				
					};
				// Kind 13 records are drawn but not advanced here. advanceEffects moves them and
				// removes them after 9 steps, matching the 9 entries in each table.
				frame = (byte) (chapterFrames[animation[8]]);
				SpriteRenderer.drawSprite(
					13,
					animation[0], 
					animation[1] + offsError[animation[8]], 
					frames[frame], 
					Graphics.BOTTOM | Graphics.LEFT, 
					animation[3] == -1 ? (byte) 1 : (byte) 0,  
					30
				);
				break;
		
			case 16:
	    		//Sprite definitions
	    		 frames = new short[][]
			            {
	    		        	{ 14, 0 , 16, 27},
	    		        	{ 17, 29, 20, 8},
	    		        	{ 0, 41, 50, 8},
	    		        	{ 0, 50, 50, 2},
			            };
					    	
					    	// Kind 16 is a beam. Counter 0 draws the base and one segment.
					    	// Counters 1 to 5 draw three segments and hurt the hero through a box
					    	// 100 wide by 8 high, starting at x, or 100 px further left when
					    	// flipped.
					    	switch(animation[8])
					    	{
					    	case 0: 
								SpriteRenderer.drawSprite(
									16, 
									animation[0], 
									animation[1], 
									frames[0], 
									Graphics.BOTTOM | Graphics.LEFT, 
									animation[3] == -1 ? (byte) 1 : (byte) 0,  
									30
								);
					    		SpriteRenderer.drawSprite(
										16, 
										animation[3] == -1 ? animation[0] -(50) : animation[0] + 14, 
										animation[1] - 10, 
										frames[2], 
										Graphics.BOTTOM | Graphics.LEFT, 
										animation[3] == -1 ? (byte) 1 : (byte) 0,  
										30
								);

					    		break;
					    	case 1:	             
					    	case 2:	             
					    	case 3:	            	
					    	case 4: 
					    	case 5:
								SpriteRenderer.drawSprite(
										16,
										animation[0], 
										animation[1] - 10, 
										frames[1], 
										Graphics.BOTTOM | Graphics.LEFT, 
										animation[3] == -1 ? (byte) 1 : (byte) 0,  
										30
								);
									
								SpriteRenderer.drawSprite(
										16, 
										animation[3] == -1 ? animation[0] -(50) : animation[0] + 14, 
										animation[1] - 10, 
										frames[2], 
										Graphics.BOTTOM | Graphics.LEFT, 
										animation[3] == -1 ? (byte) 1 : (byte) 0,  
										30
								);

								SpriteRenderer.drawSprite(
										16, 
										animation[3] == -1 ? animation[0] -(50+50) : animation[0] + 14+ (50), 
										animation[1] - 10, 
										frames[2], 
										Graphics.BOTTOM | Graphics.LEFT, 
										animation[3] == -1 ? (byte) 1 : (byte) 0,  
										30
								);
								if(SpriteRenderer.overlaps(player, animation[3] == -1 ? animation[0] -(50+50) : animation[0] , animation[1] - 10, 100, 8))
								{
									if(player.inputLocked)
									{
										// Locked input raises this hit from 20 to 30. The thinner
										// beam below does 20 or 10.
										player.fire(30);
									}else
									{
										player.fire(20);
									}
								}
								break;
					    	case 6:
					    	case 7: 
					    		SpriteRenderer.drawSprite(
										16, 
										animation[3] == -1 ? animation[0] -(36) : animation[0], 
										animation[1] - 10, 
										frames[3], 
										Graphics.BOTTOM | Graphics.LEFT, 
										animation[3] == -1 ? (byte) 1 : (byte) 0,  
										30
								);
					    		SpriteRenderer.drawSprite(
										16, 
										animation[3] == -1 ? animation[0] -(50) : animation[0] + 14, 
										animation[1] - 10, 
										frames[3], 
										Graphics.BOTTOM | Graphics.LEFT, 
										animation[3] == -1 ? (byte) 1 : (byte) 0,  
										30
								);

					    		SpriteRenderer.drawSprite(
										16, 
										animation[3] == -1 ? animation[0] -(50+50) : animation[0] + 14+ (50), 
										animation[1] - 10, 
										frames[3], 
										Graphics.BOTTOM | Graphics.LEFT, 
										animation[3] == -1 ? (byte) 1 : (byte) 0,  
										30
								);
								if(SpriteRenderer.overlaps(player, animation[3] == -1 ? animation[0] -(50+50) : animation[0] , animation[1] - 10, 100, 4))
								{
									if(player.inputLocked)
									{
										player.fire(20);
									}else
									{
										player.fire(10);
									}
								}
								break;
					    	}
					animation[8]++;
					// The counter goes up once per draw, and the record is removed when it reaches
					// 3.
					if (animation[8] == 3) {
						animations.removeElementAt(i);
					}
					
					break;
	
			default:
				break;
			}
		}
	}

	/**
	 * Only kind 13 moves: x shifts by speed times direction and y by index 5. For example, a speed
	 * of 3 with a flipped record moves 3 px left per step. The record is removed after its 9th
	 * step.
	 */
	public void advanceEffects(Vector list) 
	{
		for (int i = list.size() - 1; i >= 0; i--) 
		{
			int[] animation = (int[]) list.elementAt(i);
			switch (animation[2]) 
			{

			case 13:
				animation[0] += animation[4] * animation[3];
				animation[1] += animation[5];
				animation[8]++;
				if (animation[8] >= 9) 
				{
					list.removeElementAt(i);
				}

			default:
				break;
			}
		}
	}

	public byte[][] readSpriteTable(String resPath) 
	{
		// Format: a big-endian short count, then four signed bytes per entry.
		DataInputStream input = new DataInputStream(getClass().getResourceAsStream(resPath));
		byte sprites[][] = null;
		byte j=0;
		try 
		{
			short size = input.readShort();
			sprites = new byte[size][4];
			for (int i = 0; i < size; i++) 
			{
				sprites[i][j] = input.readByte();
				sprites [i][j + 1] = input.readByte();
				sprites [i][j + 2] = input.readByte();
				sprites [i][j + 3] = input.readByte();
			}
			input.close();
		}
		 catch (IOException e) 
		{
			// If an IOException occurs, the table returned may be partly filled, or null if the
			// count was never read.
			e.printStackTrace();
		}
		return sprites;
	}

	public byte[][] readFrameTable(String resFrame) 
	{
		InputStream inFrame = getClass().getResourceAsStream(resFrame);
		DataInputStream isFrame = new DataInputStream(inFrame);
		byte frameData[][] = null;
		try 
		{
			// The count is one signed byte, so a count above 127 is negative; the allocation then
			// throws, the exception is caught, and null is returned.
			frameData = new byte[isFrame.readByte()][];
			for (int i = 0; i < frameData.length; i++) 
			{
				// Each row's length byte goes through viewport.toUnsigned before the row is
				// allocated.
				frameData[i] = new byte[viewport.toUnsigned(isFrame.readByte())];
				for (int j = 0; j < frameData[i].length; j++) 
				{
					frameData[i][j] = (byte) isFrame.readByte();
				}
			}
			isFrame.close();
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return frameData;
	}

	/**
	 * Tests each living enemy, other than those in states 35 and 36, with SpriteRenderer's
	 * five-argument overlaps call, and pushes the hero, not the enemy, out of any that qualify.
	 */
	public void pushEnemies(byte direction) 
	{
	    if (enemies == null) 
	    {
	    	return;
	    }
	    for(int i = 0; i < enemies.length; i++)
	    {
	        if (enemies[i].state == 35
	         || enemies[i].state == 36) 
	        {
	        	// An enemy in state 35 or 36 is not pushed.
	        	continue;
	        }
	        if (enemies[i].health <= 0
	    	 || !SpriteRenderer.overlaps(enemies[i].drawX, enemies[i].drawY, enemies[i].width, enemies[i].height, 36)) 
	        {
	            continue;
	        }
	        pushApart(player, enemies[i], direction);
		}
	}
	
	/*******************************************************
	* Function: pushApart
	* Purpose: Move object1 beside object2 when the two overlap
	* Params:
	*   - object1: The object that is moved
	*   - object2: The object that object1 must not overlap
	*   - horizontalDirection: Negative places object1 right of object2,
	*     positive places it left of object2, 0 leaves it
	*******************************************************/

	public static void pushApart(Actor object1, Actor object2, byte horizontalDirection) 
	{

	  // Check if the two objects overlap
	  if (SpriteRenderer.overlaps(object1.drawX, object1.drawY, object1.width, object1.height, object2.drawX , object2.drawY , object2.width, object2.height)) 
	  {

	    // Only object1's drawX changes. For example, object2 at drawX 100 with width 30 puts
	    // object1 at 132 for a negative direction. With an object1 width of 20, a positive
	    // direction puts it at 78, so either way a 2 px gap is left.
	    if (horizontalDirection < 0) 
	    { 
	      // Place object1 right of object2
	      object1.drawX = object2.drawX + object2.width + 2;
	    } else if (horizontalDirection > 0) 
	    { // Place object1 left of object2
	      object1.drawX = object2.drawX - object1.width - 2;
	    }
	  }

	}

	
	public void deleteSave()
	{
		
		try
		{
			// Errors such as the store not existing are printed and ignored, so a first save still
			// goes ahead.
			recordStore.deleteRecordStore("kbz");
		}catch(Exception e)
		{
			e.printStackTrace();
		}
			
	}

	private void openSave()
	{
		
		try {
			// On failure, recordStore keeps its previous value.
			recordStore = recordStore.openRecordStore("kbz",true);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}		
	}

	public void saveProgress()throws Exception
	{
		// Deleting the store and then recreating it leaves exactly one record. In a new MIDP
		// record store the first record id is 1, which is what loadProgress reads.
		deleteSave();
		openSave();
		ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
		DataOutputStream dataOutputStream = new DataOutputStream(byteOutputStream);
		dataOutputStream.writeByte(stage);
		byte bufferSave[] = byteOutputStream.toByteArray();
		byteOutputStream.close();
		dataOutputStream.close();
		// Any exception here reaches the caller. handleMessage swallows it.
		recordStore.addRecord(bufferSave,0,bufferSave.length);
		recordStore.closeRecordStore();
	}
	public boolean loadProgress() {
		openSave();
		try
		{
			// The stage is only assigned if record 1 can be read. On any failure, the stage keeps
			// its value, the store is closed, and false is returned.
			ByteArrayInputStream byteInputStream = new ByteArrayInputStream(recordStore.getRecord(1));
			DataInputStream dataInputStream = new DataInputStream(byteInputStream);			
			stage = dataInputStream.readByte();
			byteInputStream.close();
			dataInputStream.close();
			recordStore.closeRecordStore();
			return true;

		}catch(Exception e)
		{
			e.printStackTrace();
			try {
				recordStore.closeRecordStore();
			} catch (Exception ex) {
			}
		}
		return false;
	}
}
