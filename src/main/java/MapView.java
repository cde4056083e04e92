/*
 * Loads one level and renders it each frame. loadMapFile reads a column-major tile grid and
 * per-tile flag words from a resource file, and loadLevel fills per-level entity tables whose rows
 * are short arrays. The scroll position, view size and tile size are static, so they are shared by
 * every instance and by the static helpers. render queues ground, tiles, a marker and each entity
 * table through GameGraphics, and it advances the entity state machines as it draws. The tile
 * queries (isWalkable, isBlocking and the rest) read tileFlags through tileAt. loadLevel has to
 * run before render or any tile query, and it reads game.player.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapView
{

	/**
	 * Drops the entity tables and tile bytes and then asks for a collection. mapSize, tileNames
	 * and tileFlags are left as they are until loadMapFile replaces them.
	 */
	public void releaseLevelData()
	{
		critters = null;
		decorations = null;
		platforms = null;
		obstacles = null;
		traps = null;
		pickups = null;
		tileData = null;
		System.gc();
	}
	/**
	 * Stores the view size in static fields, so a second instance would change them for the first.
	 */
	public MapView(int width, int height, GameScene game)
	{
		viewWidth = width;
		viewHeight = height;
		setScroll(0, 0);
		this.game = game;

		// Besides allocating the buffer, this sets the static tile size to 24x24 before any map is
		// loaded, and the buffer size is derived from that value.
		createBackBuffer();
	}

	public static void setScroll(int x, int y)
	{
		scrollX = x;
		scrollY = y;
	}

	/**
	 * Clears the previous level, sets needsRedraw so the back buffer is fully repainted, then
	 * loads the map, the tile images and that level's entity tables. Index 5 gets a map but no
	 * entity tables, and any other index loads nothing.
	 */
	public void loadLevel(int levelIndex)
	{
		this.levelIndex = (byte)levelIndex;
		releaseLevelData();
		needsRedraw = true;
		switch (this.levelIndex)
		{
		case 0:
			scrollX = 0;
			scrollY = 36;
			loadMapFile("map0.dat");
			GameGraphics.loadMapImages(tileNames, 1);
			// Decoration rows hold x, y and six zeroed state slots. render passes this table to
			// updateWalkers, which uses slots 2 to 6 as counter, state, frame, width and height,
			// so each row needs at least 7 entries.
			decorations = (new short[][] { {
					1264, 96, 0, 0, 0, 0, 0, 0
				}, {
					1223, 240, 0, 0, 0, 0, 0, 0
				}, {
					1023, 239, 0, 0, 0, 0, 0, 0
				}, {
					573, 216, 0, 0, 0, 0, 0, 0
				}, {
					921, 168, 0, 0, 0, 0, 0, 0
				}
			});
			// Critter rows are x, y and a type. render passes this table to drawDecorations, which
			// maps the type to an image id.
			critters = (new short[][] {
				{
					0, 161, 0
				}, {
					100, 195, 5
				}, {
					160, 161, 1
				}, {
					208, 161, 2
				}, {
					300, 195, 5
				}, {
					288, 209, 3
				}, {
					400, 180, 4
				}, {
					550, 161, 1
				}, {
					600, 195, 5
				}, {
					598, 161, 2
				}, {
					720, 209, 3
				}, {
					750, 161, 1
				}, {
					800, 195, 5
				}, {
					780, 195, 5
				}, {
					850, 161, 2
				}, {
					900, 195, 5
				}, {
					1008, 209, 3
				}, {
					1100, 161, 0
				}, {
					1200, 195, 5
				}, {
					1300, 180, 4
				}
			});
			break;

		case 1:
			critters = (new short[][] {
				{
					0, 161, 0
				}, {
					100, 195, 5
				}, {
					160, 161, 1
				}, {
					208, 161, 2
				}, {
					300, 195, 5
				}, {
					288, 208, 3
				}, {
					400, 180, 4
				}, {
					550, 161, 1
				}, {
					600, 195, 5
				}, {
					598, 161, 2
				}, {
					720, 208, 3
				}, {
					750, 161, 1
				}, {
					800, 195, 5
				}, {
					780, 195, 5
				}, {
					850, 161, 2
				}, {
					900, 195, 5
				}, {
					1008, 208, 3
				}, {
					1100, 161, 0
				}, {
					1200, 195, 5
				}, {
					1300, 180, 4
				}, {
					1300, 195, 5
				}, {
					1400, 180, 4
				}, {
					1550, 161, 1
				}, {
					1600, 195, 5
				}, {
					1598, 161, 2
				}, {
					1728, 208, 3
				}, {
					1750, 161, 1
				}, {
					1800, 195, 5
				}, {
					1780, 195, 5
				}, {
					1850, 161, 2
				}, {
					1900, 195, 5
				}, {
					2000, 161, 2
				}, {
					2040, 195, 5
				}
			});
			// Platform rows are x, y, counter, direction, period and speed, as read by
			// movePlatforms and drawPlatforms. handlePlatformContact uses only x and y.
			platforms = (new short[][] {
				{
					341, 600, 0, 0, 24, 3
				}, {
					479, 168, 0, 0, 24, 3
				}, {
					508, 361, 0, 0, 24, 3
				}, {
					1059, 648, 0, 0, 24, 3
				}, {
					1319, 217, 0, 0, 24, 3
				}, {
					1594, 624, 0, 0, 24, 3
				}, {
					1615, 529, 0, 0, 24, 3
				}, {
					1712, 456, 0, 0, 24, 3
				}, {
					600, 168, 0, 1, 24, 3
				}, {
					1458, 313, 0, 1, 24, 3
				}, {
					1439, 217, 0, 1, 24, 3
				}
			});
			scrollX = 0;
			scrollY = 276;
			loadMapFile("map1.dat");
			GameGraphics.loadMapImages(tileNames, 1);
			decorations = (new short[][] { {
					284, 408, 0, 0, 0, 0, 0, 0
				}, {
					544, 216, 0, 0, 0, 0, 0, 0
				}, {
					1051, 168, 0, 0, 0, 0, 0, 0
				}, {
					1490, 624, 0, 0, 0, 0, 0, 0
				}, {
					1700, 240, 0, 0, 0, 0, 0, 0
				}, {
					1904, 672, 0, 0, 0, 0, 0, 0
				}
			});
			break;

		case 2:
			scrollX = 0;
			scrollY = 420;
			loadMapFile("map2.dat");
			GameGraphics.loadMapImages(tileNames, 1);
			critters = (new short[][] { {
					184, 602, 6
				}, {
					308, 361, 6
				}, {
					309, 122, 6
				}, {
					861, 170, 6
				}, {
					544, 554, 6
				}, {
					758, 553, 6
				}, {
					764, 314, 6
				}
			});
			decorations = (new short[][] { {
					883, 600, 0, 0, 0, 0, 0, 0
				}, {
					528, 336, 0, 0, 0, 0, 0, 0
				}, {
					858, 169, 0, 0, 0, 0, 0, 0
				}
			});
			platforms = (new short[][] {
				{
					752, 313, 0, 0, 32, 3
				}, {
					434, 336, 0, 0, 32, 3
				}, {
					413, 169, 0, 0, 32, 3
				}, {
					667, 337, 0, 1, 32, 3
				}
			});
			break;

		case 3:
			scrollX = 0;
			scrollY = 348;
			loadMapFile("map3.dat");
			GameGraphics.loadMapImages(tileNames, 1);
			critters = (new short[][] { {
					231, 170, 6
				}, {
					225, 481, 6
				}, {
					108, 530, 6
				}, {
					567, 289, 6
				}, {
					563, 145, 6
				}, {
					873, 169, 6
				}, {
					879, 459, 6
				}
			});
			decorations = (new short[][] { {
					233, 480, 0, 0, 0, 0, 0, 0
				}, {
					313, 433, 0, 0, 0, 0, 0, 0
				}, {
					425, 529, 0, 0, 0, 0, 0, 0
				}, {
					853, 289, 0, 0, 0, 0, 0, 0
				}, {
					1039, 289, 0, 0, 0, 0, 0, 0
				}, {
					50, 385, 0, 0, 0, 0, 0, 0
				}, {
					49, 289, 0, 0, 0, 0, 0, 0
				}, {
					103, 217, 0, 0, 0, 0, 0, 0
				}, {
					49, 145, 0, 0, 0, 0, 0, 0
				}
			});
			platforms = (new short[][] {
				{
					695, 289, 0, 0, 32, 3
				}, {
					818, 170, 0, 0, 32, 3
				}, {
					625, 505, 0, 0, 32, 3
				}, {
					790, 505, 0, 1, 32, 3
				}
			});
			// Obstacle rows are x, y, counter, phase, period and segment count, as read by
			// updateAnimatedSprites. Rows start in alternating phases, so neighbouring rows fire
			// at different times.
			obstacles = (new short[][] {
				{
					197, 426, 0, 0, 20, 4
				}, {
					225, 426, 0, 1, 20, 4
				}
			});
			break;

		case 4:
			scrollX = 0;
			scrollY = 348;
			loadMapFile("map4.dat");
			GameGraphics.loadMapImages(tileNames, 1);
			decorations = (new short[][] { {
					38, 98, 0, 0, 0, 0, 0, 0
				}, {
					288, 192, 0, 0, 0, 0, 0, 0
				}, {
					1198, 192, 0, 0, 0, 0, 0, 0
				}, {
					1778, 385, 0, 0, 0, 0, 0, 0
				}, {
					813, 361, 0, 0, 0, 0, 0, 0
				}, {
					187, 529, 0, 0, 0, 0, 0, 0
				}, {
					2711, 192, 0, 0, 0, 0, 0, 0
				}
			});
			platforms = (new short[][] {
				{
					1534, 289, 0, 0, 32, 3
				}, {
					1149, 312, 0, 0, 32, 3
				}, {
					1246, 385, 0, 0, 32, 3
				}
			});
			obstacles = (new short[][] {
				{
					2670, 368, 0, 0, 15, 4
				}, {
					2700, 368, 0, 1, 15, 4
				}, {
					2730, 368, 0, 0, 15, 4
				}, {
					2760, 368, 0, 1, 15, 4
				}, {
					2790, 368, 0, 0, 15, 4
				}, {
					2820, 368, 0, 1, 15, 4
				}, {
					2700, 249, 0, 0, 10, 4
				}, {
					2730, 249, 0, 0, 10, 4
				}, {
					2760, 249, 0, 1, 10, 4
				}, {
					2790, 249, 0, 1, 10, 4
				}, {
					2820, 249, 0, 0, 10, 4
				}, {
					2850, 249, 0, 0, 10, 4
				}, {
					2670, 488, 0, 0, 10, 4
				}, {
					2700, 488, 0, 1, 10, 4
				}, {
					2730, 488, 0, 2, 10, 4
				}, {
					2760, 488, 0, 0, 10, 4
				}, {
					2790, 488, 0, 1, 10, 4
				}, {
					2820, 486, 0, 2, 10, 4
				}
			});
			// Trap rows are x, y, counter, phase, dx, dy and a step count, as read by
			// updateMovers. Each one moves dx,dy per call for 48 calls and then comes back.
			traps = (new short[][] {
				{
					1825, 112, 0, 0, 4, 0, 48
				}, {
					1993, 256, 0, 0, 0, -4, 48
				}, {
					2020, 256, 0, 0, 0, 4, 48
				}, {
					2208, 438, 0, 0, -4, 0, 48
				}, {
					2231, 326, 0, 0, 4, 0, 48
				}, {
					2518, 350, 0, 0, -4, 0, 48
				}
			});
			critters = (new short[][] {
				{
					166, 167, 7
				}, {
					717, 263, 7
				}, {
					1150, 505, 7
				}, {
					955, 482, 7
				}, {
					1557, 193, 7
				}, {
					1701, 359, 7
				}, {
					70, 505, 7
				}, {
					284, 506, 7
				}, {
					268, 169, 8
				}, {
					628, 121, 8
				}, {
					1102, 168, 8
				}, {
					1659, 193, 8
				}, {
					1757, 359, 8
				}, {
					1823, 383, 8
				}, {
					150, 503, 8
				}, {
					215, 502, 8
				}, {
					53, 311, 8
				}, {
					198, 120, 9
				}, {
					594, 271, 9
				}, {
					1126, 119, 9
				}, {
					1589, 146, 9
				}, {
					2552, 270, 9
				}, {
					91, 460, 9
				}
			});
			break;

		case 5:
			scrollX = 0;
			scrollY = 12;
			loadMapFile("map5.dat");
			GameGraphics.loadMapImages(tileNames, 1);
			break;

		default:
			break;
		}
		// Recomputes both scroll values from the player's position, replacing whatever the case
		// above set.
		clampScroll(game.player.posX, game.player.posY);
	}

	/**
	 * Places the player 45 px from the left and 180 px from the top of the view, then clamps to
	 * the map. For example, with a 50x30 map of 24 px tiles and a 176x208 view, player (300,400)
	 * gives scrollX 255 and scrollY 220, and a player at x 20 gives scrollX 0.
	 */
	public void clampScroll(int playerX, int playerY)
	{
		int xOffset = 45;
		int yOffset = 180;
		scrollX = (short)(playerX - xOffset);
		scrollX = (short)Math.max(scrollX, 0);
		// The upper bound is the map's pixel width minus the view width; for a 1200 px map and a
		// 176 px view, that is 1024.
		scrollX = (short)Math.min(scrollX, mapSize[0] * tileWidth - viewWidth);
		scrollY = (short)(playerY - yOffset);
		scrollY = (short)Math.max(scrollY, 0);
		scrollY = (short)Math.min(scrollY, mapSize[1] * tileHeight - viewHeight);
	}

	/**
	 * The fifth argument alternates between 0 and 15 with the row counter, giving a two-frame
	 * animation. The transform is 1 unless the direction slot is 1.
	 */
	public static void drawPlatforms(short obstacles[][])
	{
		if(obstacles == null)
			return;
		for(int i = 0; i < obstacles.length; i++)
			GameGraphics.queueSpriteRegion(53, obstacles[i][0], obstacles[i][1], 0, 15 * (obstacles[i][2] % 2), 27, 15, 36, obstacles[i][3] != 1 ? (byte)1 : 0, 25);

	}

	/**
	 * Each call moves a row by its speed, to the right when direction is 0 and to the left
	 * otherwise, then counts the step. For example, with period 24 and speed 3 the counter reaches
	 * 25 after 25 moves, so each leg covers 75 px before the direction flips.
	 */
	public static void movePlatforms(short obstacles[][])
	{
		if(obstacles == null)
			return;
		int obstacleCount = obstacles.length;
		for(int i = 0; i < obstacleCount; i++)
		{
			if(obstacles[i][3] == 0)
				obstacles[i][0] += obstacles[i][5];
			else
				obstacles[i][0] -= obstacles[i][5];
			// The flip happens only when the counter exceeds the period, so one leg lasts period+1
			// calls.
			obstacles[i][2]++;
			if(obstacles[i][2] > obstacles[i][4])
			{
				obstacles[i][3] = (short)(obstacles[i][3] != 0 ? 0 : 1);
				obstacles[i][2] = 0;
			}
		}

	}

	/**
	 * Each overlapping platform calls hurt, so touching two platforms in one frame hurts twice.
	 */
	public void handlePlatformContact()
	{
		if(platforms == null)
			return;
		Player2 player = game.player;
		// The player's box spans its width plus both margins. Each platform is tested as a 12x12
		// box at its stored position, and damage is 30 while transformed and 20 otherwise.
		for(int j = 0; j < platforms.length; j++)
			if(GameGraphics.overlaps(player.posX, player.posY, player.width + player.marginLeft + player.marginRight, player.height, platforms[j][0], platforms[j][1], 12, 12))
				if(Player2.transformed)
					player.hurt(30);
				else
					player.hurt(20);

	}

	/**
	 * backgroundOffset is static and moves by scrollSpeed on every call, not with the scroll. Five
	 * copies are queued from offset+scrollX, so the layer drifts even while the view is still.
	 */
	public static void drawBackground(int imageId, int y, int scrollSpeed, int block)
	{
		Image levelBackground = GameGraphics.getImage(imageId);
		int backgroundWidth = levelBackground.getWidth();
		int backgroundHeight = levelBackground.getHeight();
		// With a 144 px image and speed 1, the offset goes 0, -1, ... down to -144 and then snaps
		// back to 0. It stays within one image width.
		backgroundOffset -= scrollSpeed;
		if(backgroundOffset <= -backgroundWidth)
			backgroundOffset += backgroundWidth;
		for(int l = 0; l < 5; l++)
			GameGraphics.queueSpriteRegion(imageId, backgroundOffset + l * backgroundWidth + scrollX, y, 0, 0, backgroundWidth, backgroundHeight, 20, (byte)0, block);

	}

	/**
	 * Only levels 0 and 1 draw anything here: image 0 at the scroll origin, the drifting layer 99
	 * px below it, and a ground strip.
	 */
	public void drawGround(Graphics g)
	{
		int j;
		switch (levelIndex)
		{
		case 0:
		case 1:
			GameGraphics.queueSprite(0, scrollX, scrollY, 20, (byte)0, 5);
			drawBackground(1, scrollY + 99, 1, 1);
			// The 20 copies of image 2 sit at fixed world x values 144 px apart (0 to 2736) and
			// follow the scroll only vertically.
			for(j = 0; j < 20; j++)
				GameGraphics.queueSprite(2, j * 144, scrollY + 99 + 62, 20, (byte)0, 1);

			break;
		}
	}

	/**
	 * Draws visible tiles straight into the frame queue. The grid is column-major, so cell =
	 * column*rows + row, and the walk starts from the cell under the scroll origin.
	 */
	public void drawTiles()
	{
		// For example, scroll (500,100) with 24 px tiles and 30 rows gives column 20, row 4, and
		// cell 604.
		int i = scrollX / tileWidth * mapSize[1] + scrollY / tileHeight;
		// Two extra columns and two extra rows cover partial tiles at the edges. A 176x208 view
		// gives 9 columns by 10 rows.
		int screenCellsX = viewWidth / tileWidth + 2;
		int screenCellsY = viewHeight / tileHeight + 2;
		for(int j = 0; j < screenCellsX; j++)
		{
			int columnStart = i + j * mapSize[1];
			for(int cell = columnStart; cell < columnStart + screenCellsY; cell++)
			{
				// The check is only against the array bounds. A cell past the last row falls into
				// the next column's top cell, which is still drawn at its own world position.
				if(cell >= tileData.length || cell < 0 || tileData[cell] == -1)
					continue;
				int tileIndex = getTileIndex(tileData[cell]);
				int tileX = cell / mapSize[1] * tileWidth;
				int tileY = cell % mapSize[1] * tileHeight;
				// Because getTileType masks to two bits, tileModifier always ends up equal to the
				// tile's type, 0 to 3.
				int tileModifier = 0;
				switch (getTileType(tileData[cell]))
				{
				default:
					break;

				case 0:
					tileModifier = 0;
					break;

				case 1:
					tileModifier = 1;
					break;

				case 2:
					tileModifier = 2;
					break;

				case 3:
					tileModifier = 3;
					break;
				}
				int block = 10;
				switch (GameScene.instance.levelIndex)
				{
				default:
					GameGraphics.queueSpriteRegion(200 + tileIndex, tileX, tileY, 0, 0, tileWidth, tileHeight, 20, (byte)tileModifier, block);
					break;
				}
			}
		}

	}

	/**
	 * Rendering also advances the walker and obstacle state machines, so calling this more than
	 * once per frame speeds them up.
	 */
	public void render(Graphics g)
	{
		drawGround(g);
		// When tileData is null, no tiles are drawn at all. Otherwise game.levelIndex, not
		// this.levelIndex, picks direct tile drawing for values below 2 and the wrapping back
		// buffer otherwise.
		if(tileData != null)
		if(game.levelIndex < 2)
			drawTiles();
		else
			renderMapView(g, scrollX, scrollY);
		drawMarker(g);
		// The tables are not drawn by same-named methods: obstacles animate, decorations act as
		// walkers, platforms are drawn, traps are drawn as fixed sprites, and critters are drawn
		// as decorations.
		updateAnimatedSprites(obstacles);
		updateWalkers(decorations);
		drawPlatforms(platforms);
		drawFixedSprites(traps);
		drawDecorations(critters);
	}

	public void drawMarker(Graphics g)
	{
		switch (levelIndex)
		{
		case 0:
			// The x term is the base minus 2 px times frame%5, so for level 0 the marker steps
			// through 1390, 1388, ... 1382 and then repeats. Level 5 has no marker.
			GameGraphics.queueSpriteRegion(57, GameScene.instance.frame % 6 > 5 ? 1350 : 1390 - GameScene.instance.frame % 5 * 2, 72, 0, 3, 24, 15, 36, (byte)0, 18);
			break;

		case 1:
			GameGraphics.queueSpriteRegion(57, GameScene.instance.frame % 6 > 5 ? 2080 : 2120 - GameScene.instance.frame % 5 * 2, 610, 0, 3, 24, 15, 36, (byte)0, 18);
			break;

		case 2:
			GameGraphics.queueSpriteRegion(57, GameScene.instance.frame % 6 > 5 ? 960 : 1000 - GameScene.instance.frame % 5 * 2, 90, 0, 3, 24, 15, 36, (byte)0, 18);
			break;

		case 3:
			GameGraphics.queueSpriteRegion(57, GameScene.instance.frame % 6 > 5 ? 1060 : 1100 - GameScene.instance.frame % 5 * 2, 110, 0, 3, 24, 15, 36, (byte)0, 18);
			break;

		case 4:
			GameGraphics.queueSpriteRegion(57, GameScene.instance.frame % 6 > 5 ? 2750 : 2790 - GameScene.instance.frame % 5 * 2, 510, 0, 3, 24, 15, 36, (byte)0, 18);
			break;
		}
	}

	/**
	 * Each row cycles through four states in slot 3. In state 0 it idles until the player is
	 * within 50 px on both axes. State 1 charges for 12 calls, state 2 plays a 12-step strike that
	 * can hurt, and state 3 cools down for 20 calls. A full cycle lasts 44 calls after the
	 * trigger.
	 */
	public void updateWalkers(short critters[][])
	{
		if(critters == null)
			return;
		// Each frame is four bytes handed to queueSpriteBytes. Entries 2 and 3 are also stored in
		// slots 5 and 6 and used as the strike hitbox width and height.
		byte prevState5[] = {
			2, 1, 16, 6
		};
		byte prevState4[] = {
			19, 1, 16, 6
		};
		byte prevState3[] = {
			11, 8, 23, 10
		};
		byte prevState2[] = {
			1, 18, 36, 21
		};
		byte prevState1[] = {
			0, 39, 37, 20
		};
		byte prevState0[] = {
			35, 0, 38, 21
		};
		byte prevState6[] = {
			37, 21, 37, 21
		};
		byte prevState7[] = {
			41, 42, 31, 17
		};
		byte states[][] = {
			prevState5, prevState4, prevState3, prevState2, prevState1, prevState0, prevState6, prevState7
		};
		byte prevState[] = null;
		byte burstHeight[] = {
			0
		};
		for(int i = 0; i < critters.length; i++)
		{
			switch (critters[i][3])
			{
			case 0:
				critters[i][2] = 0;
				critters[i][4] = 0;
				// The distance test is strict, so a gap of exactly 50 px does not trigger.
				if(Math.abs(critters[i][0] - game.player.posX) < 50 && Math.abs(critters[i][1] - game.player.posY) < 50)
				{
					critters[i][3] = 1;
					critters[i][2] = 0;
				}
				break;

			case 1:
				// The frame alternates between 0 and 1 on each charge call.
				critters[i][2]++;
				critters[i][4] = (short)(critters[i][2] % 2);
				if(critters[i][2] == 12)
				{
					critters[i][3] = 2;
					critters[i][2] = 0;
				}
				break;

			// The step table picks the frame for each call, and the offsets table shifts x by 0 to
			// -12 px. The counter indexes both tables, so they must stay the same length.
			case 2:
				byte step[] = {
					5, 3, 6, 3, 5, 6, 5, 4, 3, 6, 
					7, 2
				};
				critters[i][4] = step[critters[i][2]];
				byte offsets[] = {
					-10, -10, -11, -10, -10, -11, -10, -12, -10, -8, 
					-4, 0
				};
				critters[i][5] = states[critters[i][4]][2];
				critters[i][6] = states[critters[i][4]][3];
				// The hitbox is tested against the player's draw position, not posX/posY, and each
				// overlapping call costs 20 health.
				GameGraphics.queueSpriteBytes(52, critters[i][0] + offsets[critters[i][2]], critters[i][1], states[critters[i][4]], 36, (byte)0, 30);
				if(GameGraphics.overlaps(game.player.drawX, game.player.drawY, game.player.width, game.player.height, critters[i][0] + offsets[critters[i][2]], critters[i][1], critters[i][5], critters[i][6]))
					game.player.hurt(20);
				critters[i][2]++;
				if(critters[i][2] == step.length)
				{
					critters[i][3] = 3;
					critters[i][2] = 0;
				}
				// Skips the generic draw below, because the strike frame has already been queued
				// at its offset position.
				continue;

			// The counter is left at 20 when the row goes back to state 0. State 0 clears it on
			// the next call.
			case 3:
				critters[i][2]++;
				if(critters[i][2] == 20)
					critters[i][3] = 0;
				critters[i][4] = 0;
				break;
			}
			GameGraphics.queueSpriteBytes(52, critters[i][0], critters[i][1], states[critters[i][4]], 36, (byte)0, 30);
		}

	}

	/**
	 * Each row runs three phases. Phase 0 waits period calls showing frame 0. Phase 1 alternates
	 * frames 1 and 2 for period calls. Phase 2 lasts 10 calls. For example, with period 10 and
	 * count 4, that is 10 idle, 10 warning and 10 firing calls, of which 6 are damaging.
	 */
	public void updateAnimatedSprites(short obstacles[][])
	{
		if(obstacles == null)
			return;
		byte prevState5[] = {
			0, 0, 17, 32
		};
		byte prevState4[] = {
			17, 3, 17, 29
		};
		byte prevState3[] = {
			34, 0, 17, 32
		};
		byte prevState2[] = {
			0, 32, 15, 5
		};
		byte prevState1[] = {
			16, 32, 23, 8
		};
		byte prevState0[] = {
			16, 40, 23, 14
		};
		byte prevState6[] = {
			2, 38, 11, 14
		};
		byte prevState7[] = {
			41, 35, 3, 14
		};
		byte states[][] = {
			prevState5, prevState4, prevState3, prevState2, prevState1, prevState0, prevState6, prevState7
		};
		for(int i = 0; i < obstacles.length; i++)
			switch (obstacles[i][3])
			{
			case 0:
				obstacles[i][2]++;
				if(obstacles[i][2] == obstacles[i][4])
				{
					obstacles[i][3] = 1;
					obstacles[i][2] = 0;
				}
				GameGraphics.queueSpriteBytes(54, obstacles[i][0], obstacles[i][1], states[0], 36, (byte)0, 30);
				break;

			// The counter is advanced, and possibly reset, before it selects frame 1 or 2.
			case 1:
				obstacles[i][2]++;
				if(obstacles[i][2] == obstacles[i][4])
				{
					obstacles[i][3] = 2;
					obstacles[i][2] = 0;
				}
				GameGraphics.queueSpriteBytes(54, obstacles[i][0], obstacles[i][1], states[obstacles[i][2] % 2 + 1], 36, (byte)0, 30);
				break;

			// Counters 0 to 3 show frames 3 to 6 at small offsets. Counters 4 to 9 draw the
			// damaging segments, and frame 0 is queued on top on every call.
			case 2:
				switch (obstacles[i][2])
				{
				case 0:
					GameGraphics.queueSpriteBytes(54, obstacles[i][0] + 1, obstacles[i][1] - 2, states[3], 36, (byte)0, 30);
					break;

				case 1:
					GameGraphics.queueSpriteBytes(54, obstacles[i][0] - 3, obstacles[i][1] + 1, states[4], 36, (byte)0, 30);
					break;

				case 2:
					GameGraphics.queueSpriteBytes(54, obstacles[i][0] - 3, obstacles[i][1] + 3, states[5], 36, (byte)0, 30);
					break;

				case 3:
					GameGraphics.queueSpriteBytes(54, obstacles[i][0] + 3, obstacles[i][1] + 4, states[6], 36, (byte)0, 30);
					break;

				// Segment y is drawn 14*(y+1) px below the row. Its hitbox is 3 px wide and grows
				// 14 px per segment, and each overlapping segment calls hurt separately, so one
				// call can hurt more than once.
				default:
					for(int y = 0; y < obstacles[i][5]; y++)
					{
						GameGraphics.queueSpriteBytes(54, obstacles[i][0] + 7, obstacles[i][1] + 14 * y + 14, states[7], 36, (byte)0, 30);
						if(GameGraphics.overlaps(game.player.drawX, game.player.drawY, game.player.width + game.player.marginRight + game.player.marginLeft, game.player.height, obstacles[i][0] + 7, obstacles[i][1] + 14 * y + 14, 3, y * 14 + 14))
							game.player.hurt(Player2.transformed ? 30 : 20);
					}

					break;
				}
				GameGraphics.queueSpriteBytes(54, obstacles[i][0], obstacles[i][1], states[0], 36, (byte)0, 30);
				obstacles[i][2]++;
				if(obstacles[i][2] == 10)
				{
					obstacles[i][2] = 0;
					obstacles[i][3] = 0;
				}
				break;
			}

	}

	/**
	 * Only draws image 55 at each row position. updateMovers is what moves the rows.
	 */
	public void drawFixedSprites(short obstacles[][])
	{
		if(obstacles == null)
			return;
		for(int i = 0; i < obstacles.length; i++)
			GameGraphics.queueSprite(55, obstacles[i][0], obstacles[i][1], 36, (byte)0, 20);

	}

	/**
	 * Phase 0 adds (dx,dy) for [6] calls and phase 1 subtracts it for [6] calls, so a row shuttles
	 * back and forth. For example, dx 4 with 48 steps covers 192 px each way. The row held in
	 * selectedIndex has each step's displacement copied to carryDx/carryDy, signed to match the
	 * phase.
	 */
	public void updateMovers(short obstacles[][])
	{
		if(obstacles == null)
			return;
		for(int i = 0; i < obstacles.length; i++)
			switch (obstacles[i][3])
			{
			case 0:
				obstacles[i][0] += obstacles[i][4];
				obstacles[i][1] += obstacles[i][5];
				if(selectedIndex == i)
				{
					carryDx = obstacles[i][4];
					carryDy = obstacles[i][5];
				}
				obstacles[i][2]++;
				if(obstacles[i][2] == obstacles[i][6])
				{
					obstacles[i][2] = 0;
					obstacles[i][3] = 1;
				}
				break;

			case 1:
				obstacles[i][0] -= obstacles[i][4];
				obstacles[i][1] -= obstacles[i][5];
				obstacles[i][2]++;
				if(obstacles[i][2] == obstacles[i][6])
				{
					obstacles[i][2] = 0;
					obstacles[i][3] = 0;
				}
				if(selectedIndex == i)
				{
					carryDx = -obstacles[i][4];
					carryDy = -obstacles[i][5];
				}
				break;
			}

	}

	/**
	 * A hit records the row index in selectedIndex and a y 16 px above the row top in carryY. A
	 * miss clears the carry motion but keeps selectedIndex.
	 */
	public boolean hitTestTraps(int x, int y)
	{
		if(traps == null)
			return false;
		// The test box is the player's width and half its height at (x,y), against a 27x10 box
		// starting 6 px above the row's y. For example, a row at y 256 is hit across y 250 to 260
		// and sets carryY to 240.
		for(byte i = 0; i < traps.length; i++)
			if(GameGraphics.overlaps(x, y, game.player.width, game.player.height / 2, traps[i][0], traps[i][1] - 6, 27, 10))
			{
				carryY = (short)(traps[i][1] - 16);
				selectedIndex = i;
				return true;
			}

		carryDx = 0;
		carryDy = 0;
		return false;
	}

	public void updateNothing(short obstacles[][])
	{
		if(obstacles == null)
			return;
		else
			return;
	}

	/**
	 * States 13, 33 and 34 freeze the scroll and only clamp y. Otherwise x follows only while the
	 * player has moved or is in state 9, while y always follows.
	 */
	public void updateScroll(Player2 player, int x, int y, boolean rightLayout)
	{
		if(player.state == 13 || player.state == 33 || player.state == 34)
		{
			scrollY = (short)Math.min(scrollY, mapSize[1] * tileHeight - viewHeight);
			return;
		}
		int xOffset = 45;
		int yOffset = 180;
		if(Player2.moved || player.state == 9)
		{
			if(rightLayout)
			{
				// With rightLayout the player is kept viewWidth-45 px from the left, which is 131
				// px for a 176 px view. For example, with scrollX 300 and x 500 the gap is 69 px,
				// so scrollX steps to 310. Within 10 px it snaps exactly.
				if(Math.abs(x - (scrollX + viewWidth - xOffset)) <= 10)
					scrollX = x - (viewWidth - xOffset);
				else
				{
					if(x - scrollX < viewWidth - xOffset)
						scrollX -= 10;
					if(x - scrollX > viewWidth - xOffset)
						scrollX += 10;
				}
			}
			else
			if(Math.abs(x - (scrollX + xOffset)) <= 10)
			{
				scrollX = x - xOffset;
			} else
			{
				if(x - scrollX > xOffset)
					scrollX += 10;
				if(x - scrollX < xOffset)
					scrollX -= 10;
			}
			scrollX = (short)Math.max(scrollX, 0);
			scrollX = (short)Math.min(scrollX, mapSize[0] * tileWidth - viewWidth);
		}
		// The player is kept 180 px below the top of the view, moving 10 px per call when farther
		// than 10 px off and snapping otherwise.
		if(Math.abs(y - scrollY - yOffset) > 10)
		{
			if(y - scrollY - yOffset >= 10)
				scrollY += 10;
			else
				scrollY -= 10;
		} else
		{
			scrollY = (short)(y - yOffset);
		}
		scrollY = (short)Math.max(scrollY, 0);
		scrollY = (short)Math.min(scrollY, mapSize[1] * tileHeight - viewHeight);
	}

	/**
	 * A cell with no tile, or one out of the map, counts as walkable. Unlike isFree, this does not
	 * check tileData for null, so it needs a loaded map.
	 */
	public boolean isWalkable(int x, int y)
	{
		return tileAt(x, y) == -1 || GameGraphics.testBit(tileFlags[getTileIndex(tileAt(x, y))], (byte)10);
	}

	public final boolean isClimbable(int x, int y)
	{
		return tileAt(x, y) != -1 && GameGraphics.testBit(tileFlags[getTileIndex(tileAt(x, y))], (byte)2);
	}

	public final boolean isFree(int x, int y)
	{
		return tileData == null || tileAt(x, y) == -1 || GameGraphics.testBit(tileFlags[getTileIndex(tileAt(x, y))], (byte)11);
	}

	/**
	 * Without a map everything blocks, and an empty cell never blocks. A type-0 tile lets a
	 * left-facing player through and a type-1 tile lets a right-facing player through. Other tiles
	 * block when flag bit 3 is set.
	 */
	public final boolean isBlocking(int x, int y)
	{
		if(tileData == null)
			return true;
		if(tileAt(x, y) == -1)
			return false;
		if(Player2.facingLeft && getTileType(tileAt(x, y)) == 0)
			return false;
		if(!Player2.facingLeft && getTileType(tileAt(x, y)) == 1)
			return false;
		return GameGraphics.testBit(tileFlags[getTileIndex(tileAt(x, y))], (byte)3);
	}

	public boolean isOpenAt(int x, int y)
	{
		return tileData == null || tileAt(x, y) == -1 || GameGraphics.testBit(tileFlags[getTileIndex(tileAt(x, y))], (byte)12);
	}

	// Tile data is stored column by column; -1 means no tile.
	private byte tileAt(int x, int y)
	{
		// Division truncates toward zero, so x from -23 to -1 still maps to column 0.
		int cellX = x / tileWidth;
		int cellY = y / tileHeight;
		// Out-of-map cells return -1, the same value as an empty cell.
		if(cellX < 0 || cellX >= mapSize[0] || cellY < 0 || cellY >= mapSize[1])
			return -1;
		// The layout is column-major. For example, pixel (50,100) with 24 px tiles and 30 rows
		// gives cell 2*30+4 = 64.
		int idx = cellX * mapSize[1] + cellY;
		return tileData[idx];
	}

	// Bits 6-7 of a tile byte hold its transform.
	public static int getTileType(int x)
	{
		// The mask removes sign extension. For example, byte -59 (0xC5) shifts to -1, and -1 & 3
		// gives type 3.
		return x >> 6 & 3;
	}

	/**
	 * Returns bit 6 of x, the low bit of the type field. For example, 0x40 gives 1 and 0x80 gives
	 * 0.
	 */
	public static int getTileBit(int x)
	{
		return x << 1 >> 7 & 1;
	}

	// The low six bits of a tile byte select its image.
	public static int getTileIndex(int x)
	{
		// An empty cell (-1) yields 63, so callers test for -1 before indexing tileFlags.
		return x & 0x3f;
	}

	/**
	 * Maps a signed byte to 0 to 255. For example, -56 becomes 200 and -1 becomes 255, which lets
	 * map dimensions go up to 255.
	 */
	static int toUnsigned(byte v)
	{
		int r = v;
		if(v < 0)
			r += 256;
		return r;
	}

	public static void drawTiledBackground(int resourceId, int y, int scrollSpeed, int block)
	{
		int bgWidth = GameGraphics.getImage(resourceId).getWidth();
		int bgHeight = GameGraphics.getImage(resourceId).getHeight();
		int screenCells = viewWidth / bgWidth + 2;
		// The layer's world x moves by speed/100 px per pixel of scroll, and the loop then pulls
		// it forward in whole image widths. For example, scrollX 500, speed 20 and width 144 give
		// 100, then 244, then 388, which lies within one width of the scroll.
		int startX = scrollX * scrollSpeed * 10 / 1000;
		while(scrollX - startX >= bgWidth) 
			startX += bgWidth;
		for(int i = 0; i < screenCells; i++)
			GameGraphics.queueSpriteRegion(resourceId, startX + i * bgWidth, y, 0, 0, bgWidth, bgHeight, 20, (byte)0, block);

	}

	/**
	 * Types 0 and 4 are skipped and the other types map to an image id. Types below 6 are drawn
	 * with scrollY added to y, so they stay fixed on screen vertically. Types 6 and up sit at
	 * world y.
	 */
	public void drawDecorations(short obstacles[][])
	{
		if(obstacles == null)
			return;
		int max = obstacles.length;
		for(int i = 0; i < max; i++)
		{
			int high = 0;
			switch (obstacles[i][2])
			{
			default:
				break;

			case 0:
			case 4:
				continue;

			case 1:
				high = 4;
				break;

			case 2:
				high = 5;
				break;

			case 3:
				high = 6;
				break;

			case 5:
				high = 8;
				break;

			case 6:
				high = 56;
				break;

			case 7:
				high = 19;
				break;

			case 8:
				high = 20;
				break;

			case 9:
				high = 21;
				break;
			}
			if(obstacles[i][2] < 6)
				GameGraphics.queueSprite(high, obstacles[i][0], obstacles[i][1] + scrollY, 36, (byte)0, 5);
			else
				GameGraphics.queueSprite(high, obstacles[i][0], obstacles[i][1], 36, (byte)0, 5);
		}

	}

	/**
	 * File layout, in order: columns and rows as unsigned bytes, tile width and height as signed
	 * bytes, columns*rows tile bytes, a short tile count, then for each tile a length byte, its
	 * name bytes and a short flag word. On an IOException the trace is printed and the fields stay
	 * as far as reading got.
	 */
	public void loadMapFile(String mapFile)
	{
		tileData = null;
		tileFlags = null;
		DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream(mapFile));
		try
		{
			mapSize[0] = toUnsigned(dis.readByte());
			mapSize[1] = toUnsigned(dis.readByte());
			// tileWidth and tileHeight are static, so these values replace the 24 set by
			// createBackBuffer for every instance.
			tileWidth = dis.readByte();
			tileHeight = dis.readByte();
			tileData = new byte[mapSize[0] * mapSize[1]];
			dis.readFully(tileData);
			short numTiles = dis.readShort();
			tileNames = new String[numTiles];
			tileFlags = new short[numTiles];
			for(int i = 0; i < numTiles; i++)
			{
				byte tileNameBytes[] = new byte[dis.readByte()];
				dis.readFully(tileNameBytes);
				// The name is decoded with the platform's default charset.
				tileNames[i] = new String(tileNameBytes);
				tileFlags[i] = dis.readShort();
			}

		}
		catch(IOException ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			try
			{
				dis.close();
			}
			catch(IOException ex)
			{
			}
		}
	}

	/**
	 * Runs its body only once. The buffer is the view rounded down to whole tiles plus two tiles
	 * each way. For example, 176x208 with 24 px tiles gives 216x240.
	 */
	void createBackBuffer()
	{
		if(backBuffer == null)
		{
			needsRedraw = true;
			tileWidth = 24;
			tileHeight = 24;
			bufferWidth = (viewWidth - viewWidth % tileWidth) + tileWidth * 2;
			bufferHeight = (viewHeight - viewHeight % tileHeight) + tileHeight * 2;
			backBuffer = Image.createImage(bufferWidth, bufferHeight);
		}
	}

	/**
	 * Draws the whole buffer shifted so that buffer point (bufferX,bufferY) lands on the
	 * destination. The clip, set in world coordinates offset by the scroll, limits the draw to w
	 * by h, and the view clip is restored afterwards.
	 */
	void copyBufferRegion(Graphics g, int bufferX, int bufferY, int w, int h, int dstX, int dstY)
	{
		g.setClip(dstX + scrollX, dstY + scrollY, w, h);
		g.drawImage(backBuffer, dstX + scrollX - bufferX, dstY + scrollY - bufferY, 20);
		g.setClip(scrollX, scrollY, viewWidth, viewHeight);
	}

	// The back buffer wraps around; only newly exposed tile rows and columns are redrawn.
	void renderMapView(Graphics g, int x, int y)
	{
		Graphics tmpG = backBuffer.getGraphics();
		int firstTileX = x / tileWidth;
		int endTileX = firstTileX + viewWidth / tileWidth + 1;
		int firstTileY = y / tileHeight;
		int endTileY = firstTileY + viewHeight / tileHeight + 1;
		// A full repaint covers the visible tile range and records it, so the checks below find no
		// change on this call.
		if(needsRedraw)
		{
			needsRedraw = false;
			drawBufferTiles(tmpG, firstTileX, firstTileY, endTileX, endTileY);
			lastTileX = firstTileX;
			lastTileY = firstTileY;
			lastEndX = endTileX;
			lastEndY = endTileY;
		}
		// Scrolling right paints only the columns past the last recorded end, and scrolling left
		// only those before the last start. Rows are handled the same way below.
		if(lastTileX != firstTileX)
		{
			int newTileXStart;
			int newTileXEnd;
			if(lastTileX < firstTileX)
			{
				newTileXStart = lastEndX + 1;
				newTileXEnd = endTileX;
			} else
			{
				newTileXStart = firstTileX;
				newTileXEnd = lastTileX - 1;
			}
			drawBufferTiles(tmpG, newTileXStart, firstTileY, newTileXEnd, endTileY);
			lastTileX = firstTileX;
			lastEndX = endTileX;
		}
		if(lastTileY != firstTileY)
		{
			int newTileYStart;
			int newTileYEnd;
			if(lastTileY < firstTileY)
			{
				newTileYStart = lastEndY + 1;
				newTileYEnd = endTileY;
			} else
			{
				newTileYStart = firstTileY;
				newTileYEnd = lastTileY - 1;
			}
			drawBufferTiles(tmpG, firstTileX, newTileYStart, endTileX, newTileYEnd);
			lastTileY = firstTileY;
			lastEndY = endTileY;
		}
		// Positions are taken modulo the buffer size. When the view's end lands before its start
		// on an axis, the view crosses the wrap there, and the copy is split into two or four
		// pieces.
		int bufferX = x % bufferWidth;
		int bufferY = y % bufferHeight;
		int bufferEndX = (x + viewWidth) % bufferWidth;
		int bufferEndY = (y + viewHeight) % bufferHeight;
		if(bufferEndX > bufferX)
			if(bufferEndY > bufferY)
			{
				copyBufferRegion(g, bufferX, bufferY, viewWidth, viewHeight, 0, 0);
			} else
			{
				copyBufferRegion(g, bufferX, bufferY, viewWidth, viewHeight - bufferEndY, 0, 0);
				copyBufferRegion(g, bufferX, 0, viewWidth, bufferEndY, 0, viewHeight - bufferEndY);
			}
		else
		if(bufferEndY > bufferY)
		{
			// For example, a 216 px buffer, x 200 and a 176 px view give bufferX 200 and end 160.
			// A 16 px piece comes from the buffer's right edge and a 160 px piece from its left
			// edge.
			copyBufferRegion(g, bufferX, bufferY, viewWidth - bufferEndX, viewHeight, 0, 0);
			copyBufferRegion(g, 0, bufferY, bufferEndX, viewHeight, viewWidth - bufferEndX, 0);
		} else
		{
			copyBufferRegion(g, bufferX, bufferY, viewWidth - bufferEndX, viewHeight - bufferEndY, 0, 0);
			copyBufferRegion(g, bufferX, 0, viewWidth - bufferEndX, bufferEndY, 0, viewHeight - bufferEndY);
			copyBufferRegion(g, 0, bufferY, bufferEndX, viewHeight - bufferEndY, viewWidth - bufferEndX, 0);
			copyBufferRegion(g, 0, 0, bufferEndX, bufferEndY, viewWidth - bufferEndX, viewHeight - bufferEndY);
		}
	}

	/**
	 * Tile ranges are inclusive. Each tile goes to its pixel position modulo the buffer size, so
	 * drawing stays aligned with the offsets renderMapView copies from.
	 */
	void drawBufferTiles(Graphics g, int startTileX, int startTileY, int endTileX, int endTileY)
	{
		int y = startTileY * tileHeight % bufferHeight;
		for(int tileY = startTileY; tileY <= endTileY; tileY++)
		{
			int x = startTileX * tileWidth % bufferWidth;
			for(int tileX = startTileX; tileX <= endTileX; tileX++)
			{
				byte tileIdx = tileAt(tileX * tileWidth, tileY * tileHeight);
				int tileId = getTileIndex(tileIdx);
				int tileXFlip = getTileType(tileIdx);
				// Empty or out-of-map cells are filled solid red instead of being skipped, so
				// stale tiles do not remain in the buffer.
				if(tileIdx != -1)
				{
					g.setClip(x, y, tileWidth, tileHeight);
					GameGraphics.drawRegion(g, 200 + tileId, x, y, 0, 0, tileWidth, tileHeight, 20, tileXFlip);
					g.setClip(scrollX, scrollY, 176, 208);
				} else
				{
					g.setClip(x, y, tileWidth, tileHeight);
					g.setColor(0xff0000);
					g.fillRect(x, y, tileWidth, tileHeight);
					g.setClip(scrollX, scrollY, 176, 208);
				}
				x += tileWidth;
				if(x >= bufferWidth)
					x -= bufferWidth;
			}

			y += tileHeight;
			if(y >= bufferHeight)
				y -= bufferHeight;
		}

	}

	/**
	 * Holds the column count in [0] and the row count in [1].
	 */
	int mapSize[] = new int[2];
	short tileFlags[];
	String tileNames[];
	/**
	 * World pixel position of the view's top-left corner.
	 */
	static int scrollX;
	static int scrollY;
	/**
	 * One byte per cell, column-major, with the image index in bits 0 to 5 and the type in bits 6
	 * and 7. -1 means no tile.
	 */
	byte tileData[];
	short pickups[][];
	short decorations[][];
	short traps[][];
	short critters[][];
	short obstacles[][];
	short platforms[][];
	GameScene game;
	byte levelIndex;
	/**
	 * Drift of the layer in drawBackground, kept between calls.
	 */
	static int backgroundOffset = 0;
	short spareShort;
	/**
	 * Tile range currently painted into the back buffer, used by renderMapView to find newly
	 * exposed rows and columns.
	 */
	int lastTileX;
	int lastTileY;
	int lastEndX;
	int lastEndY;
	byte spareByte;
	static int viewWidth;
	static int viewHeight;
	/**
	 * Trap row last hit by hitTestTraps, whose per-step displacement updateMovers copies into
	 * carryDx/carryDy.
	 */
	int selectedIndex;
	short carryY;
	int carryDx;
	int carryDy;
	Image backBuffer;
	int bufferWidth;
	int bufferHeight;
	/**
	 * Forces renderMapView to repaint the whole visible range once.
	 */
	boolean needsRedraw;
	public static final byte collisionMask = 10;
	static final int zero = 0;
	static byte tileWidth = 24;
	static byte tileHeight = 24;

}
