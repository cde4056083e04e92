/*
 * Holds one level's tile map, camera and per-level object tables, and steps and draws them each
 * frame through SpriteRenderer. loadLevel clears the previous arrays, reads the tile grid and tile
 * type table with loadMap, fills hard-coded tables of walkers, hazards, blinking objects and
 * springs, then clamps the camera around the player. The camera position, view size and tile size
 * are static, so the static drawing helpers and every Level instance share them. render draws the
 * background, tiles and objects, and the walker and blinker drawers also advance their state
 * counters as they draw; collision queries such as isWalkable, checkHazards and checkSpringHit
 * read the same grid and tables.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Level {
	
	static final int baseOffset = 0;

	/**
	 * Static and set by the constructor, so the last Level built decides the view size used for
	 * camera clamping and tile culling.
	 */
	static int viewWidth;

	static int viewHeight;

	/**
	 * Default only; loadMap replaces both tile sizes with the values stored in the map file, and
	 * since they are static every Level sees the change.
	 */
	static byte tileWidth = 24;

	static byte tileHeight = 24;

	/** 地图尺寸 */
	int[] mapSize = new int[2];

	/**
	 * Type flags per tile index, filled by loadMap in the same order as tileNames and looked up by
	 * the collision queries through getTileIndex of a tile byte.
	 */
	short[] tileTypes;

	/**
	 * Tile image names from the map file, passed to SpriteRenderer.loadTileImages after each
	 * loadMap.
	 */
	String[] tileNames;

	/** 摄影机坐标 */
	static int cameraX;

	/**
	 * Both camera coordinates are static so static helpers such as drawBackground and
	 * clipBackground can read them without an instance.
	 */
	static int cameraY;

	/**
	 * Set by checkSpringHit to the hit spring's y minus 16.
	 */
	short triggerY;

	short scrollLimit;

	byte marker;

	/** 地图瓦片数组 */
	byte[] tiles;

	/** 存放当前关卡索引 */
	byte levelIndex;

	/**
	 * 水草怪物数据 {x, y, 计数, 状态, 帧, 宽, 高, 保留}
	 */
	short[][] walkers;

	/** 存的是地刺行数组据 */
	short[][] hazards;

	/**
	 * Owner whose player is read for camera clamping and collision tests; it must be set before
	 * loadLevel runs.
	 */
	StageManager game;

	/**
	 * Running horizontal offset for drawBackground, kept above minus the width of the last image
	 * drawn; static, so all callers share one scroll.
	 */
	static int backgroundScroll = 0;

	/** 存的是运动的平台行数组据 */
	short[][] movingPlatforms;

	/** 当前平台索引 */
	int currentPlatform;

	/** 平台速度 */
	int platformDx, platformDy;

	/** 存的是弹簧行数组据 */
	short[][] springs;

	/**
	 * Flag passed to hasFlag by isWalkable.
	 */
	public static final byte SOLID_FLAG = 10;

	/**
	 * Rows of {x, y, type}; drawDecorations reads the type to pick an image and may overwrite y.
	 */
	short[][] decorations;

	/**
	 * Maps a signed byte to 0..255, e.g. -1 becomes 255 and -56 becomes 200, so map dimensions
	 * above 127 survive the byte read.
	 */
	static int toUnsigned(byte b) {
		int x = b;
		if (b < 0) {
			x += 256;
		}
		return x;
	}

	/** 清除关卡存在的大量数据信息，切换场景时用来释放内存 */
	public void clearLevelData() {
		// tileTypes and tileNames are left in place; loadMap replaces them on the next load.
		// System.gc only requests a collection.
		decorations = null;
		walkers = null;
		hazards = null;
		movingPlatforms = null;
		springs = null;
		tiles = null;
		System.gc();
	}

	/** 视口宽度和高度也是由这里传入的，可以简单理解为屏幕宽度和高度 */
	public Level(int width, int height, StageManager game) {
		viewWidth = width;
		viewHeight = height;
		setCamera(0, 0);
		this.game = game;
	}

	/** 设置摄影机 */
	public static void setCamera(int cox, int coy) {
		cameraX = cox;
		cameraY = coy;
	}

	/** 读取选定的level，切换场景中就是调用这里 */
	public void loadLevel(int index) {
		// Stored before anything else so drawScenery and drawLevelDecor, which switch on it, pick
		// the new level's art.
		levelIndex = (byte) index;
		// 清除关卡存在的大量数据信息
		clearLevelData();
		// Each case loads its own map file and tables; a table a case does not set stays null from
		// clearLevelData, and the object drawers and checkers return early on null, e.g. level 5
		// has only tiles.
		switch (levelIndex) {
		case 0:
			cameraX = 0;
			cameraY = 36;
			loadMap("map0.dat");
			// 设置tiles的图片
			SpriteRenderer.loadTileImages(tileNames, 1);
			// Walker rows start in state 0 with zeroed counters; only x and y differ.
			walkers = new short[][] 
			        				{{1264, 96, 0, 0, 0, 0, 0, 0}, 
				                     {1223, 240, 0, 0, 0, 0, 0, 0},
				                     {1023, 239, 0, 0, 0, 0, 0, 0},
				                     {573, 216, 0, 0, 0, 0, 0, 0}, 
				                     {921, 168, 0, 0, 0, 0, 0, 0}};
			// 设置装饰物
			decorations = new short[][] 
			             {{0, 161, 0},
			              {100, 195, 5},
			              {160, 161, 1},
			              {300, 195, 5},
			              {288, 209, 3},
			              {550, 161, 1},
			              {600, 195, 5},
			              {720, 209, 3},
			              {750, 161, 1},
			              {800, 195, 5},
			              {780, 195, 5},
			              {900, 195, 5},
			              {1008, 209, 3},
			              {1100, 161, 0},
			              {1200, 195, 5}};
			break;
		case 1:

			// These tables are set before loadMap, which only touches the tile grid, tile types
			// and names, so the order within this case does not matter.
			decorations = new short[][] 
			             {{0, 161, 0},
			              {100, 195, 5},
			              {160, 161, 1},
			              {300, 195, 5},
			              {288, 208, 3},
			              {550, 161, 1},
			              {600, 195, 5},
			              {720, 208, 3},
			              {750, 161, 1},
			              {800, 195, 5},
			              {780, 195, 5},
			              {900, 195, 5},
			              {1008, 208, 3},
			              {1100, 161, 0},
			              {1200, 195, 5},
			              {1300, 195, 5},
			              {1550, 161, 1},
			              {1600, 195, 5},
			              {1728, 208, 3},
			              {1750, 161, 1},
			              {1800, 195, 5},
			              {1780, 195, 5},
			              {1900, 195, 5},
			              {2040, 195, 5}};
			// Hazard rows: x, y, a value whose parity picks the sprite row, and a value where 1
			// selects transform 0 and anything else transform 1.
			hazards = new short[][] 
			        {{341, 600, 0, 0, 24, 3}, 
				     {479, 168, 0, 0, 24, 3},
				     {508, 361, 0, 0, 24, 3},
				     {1059, 648, 0, 0, 24, 3},
				     {1319, 217, 0, 0, 24, 3},
				     {1594, 624, 0, 0, 24, 3},
				     {1615, 529, 0, 0, 24, 3},
				     {1712, 456, 0, 0, 24, 3},
				     {600, 168, 0, 1, 24, 3},
				     {1458, 313, 0, 1, 24, 3},
				     {1439, 217, 0, 1, 24, 3}};
			walkers = new short[][]
			                     {{284, 408,   0,0, 0,0,0,0},
			                      {544, 216,   0,0, 0,0,0,0},
			                      {1051,168,   0,0, 0,0,0,0},
			                      {1490,624,   0,0, 0,0,0,0},
			                      {1700,240,   0,0, 0,0,0,0},
			                      {1904,672,   0,0, 0,0,0,0}
			
			};
			cameraX = 0;
			cameraY = 276;
			loadMap("map1.dat");
			SpriteRenderer.loadTileImages(tileNames, 1);
			break;
		case 2:
			cameraX = 0;
			cameraY = 420;
			loadMap("map2.dat");
			SpriteRenderer.loadTileImages(tileNames, 1);
			walkers = new short[][] 
			             {{883, 600, 0,0, 0,0,0,0}, 
			              {528, 336, 0,0, 0,0,0,0},
			              {858, 169, 0,0, 0,0,0,0}};
			hazards = new short[][]
			             {{752,313, 0,0, 32,3}, 
				     	  {434,336, 0,0, 32,3},
				     	  {413,169, 0,0, 32,3}, 
				     	  {667,337, 0,1, 32,3}};
			break;
		case 3:
			cameraX = 0;
			cameraY = 348;
			loadMap("map3.dat");
			SpriteRenderer.loadTileImages(tileNames, 1);
			walkers = new short[][] 
			                      {{233, 480,0,0, 0,0,0,0}, 
				                   {313, 433,0,0, 0,0,0,0},
				                   {425, 529,0,0, 0,0,0,0},
				                   {853, 289,0,0, 0,0,0,0}, 
				                   {1039,289,0,0, 0,0,0,0},
				                   {50, 385, 0,0, 0,0,0,0}, 
				                   {49,  289,0,0, 0,0,0,0},
				                   {103, 217,0,0, 0,0,0,0}, 
				                   {49,  145,0,0, 0,0,0,0}};
			hazards = new short[][]
					  {{695,289, 0,0, 32,3}, 
				       {818,170, 0,0, 32,3},
				       {625,505, 0,0, 32,3}, 
				       {790,505, 0,1,32,3}};
			// Rows read by drawBlinkers as {x, y, counter, state, period, segments}; the second
			// entry starts in state 1, so it blinks while the first waits.
			movingPlatforms = new short[][] 
			                   {{197, 426, 0,0, 20,4}, 
				                {225, 426, 0,1, 20,4}};
			break;
		case 4:
			cameraX = 0;
			cameraY = 348;
			loadMap("map4.dat");
			SpriteRenderer.loadTileImages(tileNames, 1);
			walkers = new short[][] 
			             {{38, 98,   0,0, 0,0,0,0}, 
				      	  {288, 192, 0,0, 0,0,0,0}, 
				      	  {1198,192, 0,0, 0,0,0,0},
				      	  {1778,385, 0,0, 0,0,0,0}, 
				      	  {813, 361, 0,0, 0,0,0,0},
				      	  {187, 529, 0,0, 0,0,0,0}, 
				      	  {2711,192, 0,0, 0,0,0,0}};
			hazards = new short[][] 
			                     {{1534, 289, 0,0, 32,3}, 
				                  {1149, 312, 0,0, 32,3}, 
				                  {1246, 385, 0,0, 32,3}};
			// Start states 0, 1 and 2 stagger neighbouring objects in each row so they run out of
			// step.
			movingPlatforms = new short[][] 
			                   {
               
				                {2670, 368, 0,0, 15,4}, 
				                {2700, 368, 0,1, 15,4},
				                {2730, 368, 0,0, 15,4}, 
				                {2760, 368, 0,1, 15,4},
				                {2790, 368, 0,0, 15,4}, 
				               	{2820, 368, 0,1, 15,4},
				               	
				               	{2700, 249, 0,0, 10,4}, 
				               	{2730, 249, 0,0, 10,4},
				               	{2760, 249, 0,1, 10,4}, 
				               	{2790, 249, 0,1, 10,4},
				               	{2820, 249, 0,0, 10,4}, 
				               	{2850, 249, 0,0, 10,4},
				               	
				               	{2670, 488, 0,0, 10, 4}, 
				               	{2700, 488, 0,1, 10, 4},
				               	{2730, 488, 0,2, 10, 4},
				               	{2760, 488, 0,0, 10, 4},
				               	{2790, 488, 0,1, 10, 4}, 
				               	{2820, 486, 0,2, 10, 4}};
			                   	// Spring rows {x, y, counter, phase, dx, dy, steps} for
			                   	// updatePlatforms: the first moves 4 px right per step for 48
			                   	// steps, 192 px, then back.
			                   	springs = new short[][] {
				                {1825, 112, 0,0, 4, 0,  48}, 
				               	{1993, 256, 0,0, 0,-4,48},
				               	{2020, 256, 0,0, 0, 4,48},
				               	{2208, 438, 0,0,-4, 0,48},
				               	{2231, 326, 0,0, 4, 0,48},
				               	{2518, 350, 0,0,-4, 0,48}};
			break;
		case 5:
			cameraX = 0;
			cameraY = 12;
			loadMap("map5.dat");
			SpriteRenderer.loadTileImages(tileNames, 1);
			break;
				
		
		}
		// Runs after the map is read because the clamp needs the new mapSize; it recomputes both
		// camera coordinates from the player, replacing the per-level values set above.
		clampCamera(game.player.x, game.player.y);
	}

	/** 将屏幕钳制在指定的偏移量上，篇该偏移量维持主角在屏幕上占据的位置 */
	public  void clampCamera(int px, int py) {
		// Keeps the player 30 px from the left and 100 px from the top of the view, then clamps to
		// the map. Example: px 100 gives cameraX 70; px 10 gives -20, clamped to 0; with 50
		// columns of 24 px and a 240 px view the right limit is 960.
		int offsetX = 30;
		int offsetY = 100;
		// 计算X偏移量
		cameraX = (short) (px - offsetX);
		cameraX = (short) Math.max(cameraX, 0);
		cameraX = (short) Math.min(cameraX, mapSize[0] * tileWidth
				- viewWidth);
		// 计算Y偏移量
		cameraY = (short) (py - offsetY);
		cameraY = (short) Math.max(cameraY, 0);
		cameraY = (short) Math.min(cameraY, mapSize[1] * tileHeight
				 - viewHeight );
	}


	/** 渲染地刺 */
	public static void drawHazards(short[][] hazards) {
		if (hazards == null) {
			return;
		}
		for (int i = 0; i < hazards.length; i++) {
			// Each hazard is a 27x15 region of image 30; the source row is 0 or 15 by the parity
			// of column 2.
			SpriteRenderer.drawRegion(30, hazards[i][0], hazards[i][1], 0, 15 * (hazards[i][2] % 2), 27, 15, 36,
					hazards[i][3] == 1 ? (byte)0 :(byte) 1, 25);
		}
	}

	/** 平台运动 */
	public static void stepPlatforms(short[][] platforms) {
		if (platforms == null) {
			return;
		}
		int size = platforms.length;
		for (int i = 0; i < size; i++) {
			// Row layout here: column 0 x, 2 counter, 3 direction, 4 period, 5 speed; direction 0
			// adds the speed to x, 1 subtracts it.
			if (platforms[i][3] == 0) {
				// 向左向右运动时
				platforms[i][0] += platforms[i][5];
			} else {
				platforms[i][0] -= platforms[i][5];
			}
			platforms[i][2]++;
			// The flip happens only when the counter passes the period, so each direction lasts
			// period + 1 steps: period 20 and speed 4 move 84 px each way.
			if (platforms[i][2] > platforms[i][4]) {
				platforms[i][3] = platforms[i][3] == 0 ? (short) 1
						: (short) 0;
				platforms[i][2] = 0;
			}
		}
	}

	/** 检测主角与地刺的碰撞 */
	public  void checkHazards() {
		if (hazards == null) {
			return;
		}
		Hero u = game.player;
		for (int i = 0; i < hazards.length; i++) {
			// Player box is width plus both hit offsets wide at the player's x and y, tested
			// against a 12x12 box at each hazard; every overlapping hazard calls fire, so two at
			// once call it twice.
			if (SpriteRenderer.intersects(u.x, u.y, u.width + u.hitOffsetY
					+ u.hitOffsetX, u.height, hazards[i][0],
					hazards[i][1], 12, 12)) {
				// Passes 30 instead of 20 while Hero.inputLocked is set.
				if (Hero.inputLocked) {
					u.fire(30);
				} else {
					u.fire(20);
				}
			}
		}
	}

	/** 滑动背景图 */
	public static void drawBackground(int rid, int ofy, int spd, int layer) {
		Image img = SpriteRenderer.getImage(rid);
		int w = img.getWidth();
		int h = img.getHeight();
		// Scroll moves spd px left per call and wraps by one image width, e.g. width 100 and spd 1
		// reach -100 after 100 calls and jump back to 0.
		backgroundScroll -= spd;
		if (backgroundScroll <= -w) {
			backgroundScroll += w;
		}
		// Five copies cover five image widths starting at the scroll offset plus cameraX.
		for (int i = 0; i < 5; i++) {
			SpriteRenderer.drawRegion(rid, backgroundScroll + i * w + cameraX, ofy, 0, 0, w, h, 20, (byte)0, layer);
		}
	}

	/** 用于绘制地形的背景图 */
	public  void drawScenery(Graphics c) {
		// Only levels 0 and 1 draw scenery; other indexes draw nothing here.
		switch (levelIndex) {
		case 0:
		case 1:
			SpriteRenderer.drawImage(0, cameraX, cameraY, 20, (byte)0, 5);
			drawBackground(1, cameraY + 60, 1, 1);
			// 120 copies of image 2 spaced 40 px cover x 0 to 4800, 100 px below cameraY.
			for (int i = 0; i < 120; i++) {
				SpriteRenderer.drawImage(2, (i) * 40, cameraY + 60 + 40, 20, (byte)0, 1);
			}
			break;

		}
	}

	/** 绘制基本形状 */
	public void drawTiles() {
		// Tiles are stored column-major, index = column * rows + row, so this is the index of the
		// tile under the camera's top-left corner. Example: 20 rows, cameraX 75 and cameraY 50
		// with 24 px tiles give 3 * 20 + 2 = 62.
		int firstTile = cameraX / tileWidth * mapSize[1] + cameraY
				/ tileHeight;
		// Two extra columns and rows cover partly visible tiles at both edges: a 240 px view with
		// 24 px tiles draws 12 columns.
		int tileCol = viewWidth / tileWidth + 2;
		int tileRow = viewHeight / tileHeight + 2;
		int colStart=0, 
				rowStart = 0, 
				tileId = 0,
				row = 0, 
				col = 0, 
				d = 0;
		for (colStart = 0; colStart < tileCol; colStart++) {
			rowStart = firstTile + colStart * mapSize[1];
			for (col = rowStart; col < rowStart + tileRow; col++) {
				// Skips indexes outside the array and tile byte -1, the same value tileAt returns
				// outside the map.
				if (col >= tiles.length || col < 0 || tiles[col] == -1) {
					continue;
				}
				tileId = getTileIndex(tiles[col]);
				// 计算该tile的左上角坐标
				d = col / mapSize[1] * tileHeight;
				row = col % mapSize[1] * tileWidth;
				int ftx = 0;
				// 计算类型
				switch (getTileKind(this.tiles[col])) {
				case 0:
					ftx = 0;
					break;
				case 1:
					ftx = 1;
					break;
				case 2:
					ftx = 2;
					break;
				case 3:
					ftx = 3;
					break;
				}
				// 绘制根据StageManager.stage绘制
				int k = 10;
				// Every stage takes the default branch: image id 200 plus the tile index, layer
				// 10.
				switch (StageManager.instance.stage) {
				default:
					SpriteRenderer.drawRegion(200 + tileId, d, row, 0, 0, tileWidth,
							tileHeight, 20, (byte)ftx, k);
					break;
				}
			}
		}
	}

	/** 绘制一帧 */
	public void render(Graphics c) {
		/** 用于绘制当前关卡的背景 */
		drawScenery(c);
		/** 绘制当前关卡的基本形状 */
		if (tiles != null) {
			drawTiles();
		}
		// updateWalkers and drawBlinkers below change their tables while drawing, so each render
		// call advances them one step.
		drawLevelDecor(c);
		/** 绘制运动的障碍物 */
		drawBlinkers(movingPlatforms);
		/** 绘制行走·的障碍物 */
		updateWalkers(walkers);
		/** 绘制地刺 */
		drawHazards(hazards);
		/** 绘制弹簧 */
		drawSprings(springs);
		/** 绘制装饰物 */
		drawDecorations(decorations);
	}

	public  void drawLevelDecor(Graphics c) {
		int xoffset = 0;
		switch (levelIndex) {
		case 0:
			// frameCount % 5 steps x back 2 px per frame over five frames, e.g. 1390, 1388, 1386,
			// 1384, 1382, then repeats; the other levels do the same from their own base.
			xoffset = StageManager.instance.frameCount % 6 > 5 ? 1350 : 1390
					- StageManager.instance.frameCount % 5 * 2;
			SpriteRenderer.drawRegion(20, xoffset, 72, 0, 3, 24,15, 36, (byte) 0, 18);
			break;
		case 1:
			xoffset = StageManager.instance.frameCount % 6 > 5 ? 2080 : 2120
					- StageManager.instance.frameCount % 5 * 2;
			SpriteRenderer.drawRegion(20, xoffset, 610, 0, 3, 24, 15,36, (byte) 0, 18);
			break;
		case 2:
			xoffset = StageManager.instance.frameCount % 6 > 5 ? 960 : 1000
					- StageManager.instance.frameCount % 5 * 2;
			SpriteRenderer.drawRegion(20, xoffset, 90, 0, 3, 24,15, 36, (byte) 0, 18);
			break;
		case 3:
			xoffset = StageManager.instance.frameCount % 6 > 5 ? 1060 : 1100
					- StageManager.instance.frameCount % 5 * 2;
			SpriteRenderer.drawRegion(20, xoffset, 110, 0, 3, 24, 15,36, (byte) 0, 18);
			break;
		case 4:
			xoffset = StageManager.instance.frameCount % 6 > 5 ? 2750 : 2790
					- StageManager.instance.frameCount % 5 * 2;
			SpriteRenderer.drawRegion(20, xoffset, 510, 0, 3, 24,15, 36, (byte) 0, 18);
			break;
		}
	}

	/** 更新并绘制水草怪物 */
	public void updateWalkers(short[][] walkers) {

		if (walkers == null) {
			return;
		}

		// Rows are source rectangles whose entries 2 and 3 also serve as the walker's hit width
		// and height.
		byte[][] walker_frames = {
				// 0
				{ 2, 1, 16, 6 }, { 19, 1, 16, 6 },
				// 2
				{ 11, 8, 23, 10 },
				// 3
				{ 1, 18, 36, 21 }, { 0, 39, 37, 20 }, { 35, 0, 38, 21 },
				// 6
				{ 37, 21, 37, 21 },
				// 7
				{ 41, 42, 31, 17 } };

		// Both sequences are indexed by the same counter during the attack, so they must keep the
		// same length (12), and each frame value must be a row of walker_frames (0-7).
		byte[] waterweed_xoffset = { -10, -10, -11, -10, -10, -11, -10, -12,
				-10, -8, -4, 0 };

		byte[] waterweed_frames = { 5, 3, 6, 3, 5, 6, 5, 4, 3, 6, 7, 2 };
		Hero u = game.player;
		for (int i = 0; i < walkers.length; i++) {
			// st: 0: idle, 1: advance, 2: reach, 3: pause
			switch (walkers[i][3]) {
			case 0:
				walkers[i][2] = 0;
				walkers[i][4] = (short) 0;

				// Idle until the player is within 50 px of the walker on both axes.
				if (Math.abs(walkers[i][0] - u.x) < 50
						&& Math.abs(walkers[i][1] - u.y) < 50) {
					walkers[i][3] = 1;
					walkers[i][2] = 0;
				}
				break;
			case 1:
				// Alternates frames 0 and 1 for 12 calls before the attack.
				walkers[i][2]++;
				walkers[i][4] = (short) (walkers[i][2] % 2);
				if (walkers[i][2] == 12) {
					walkers[i][3] = 2;
					walkers[i][2] = 0;
				}
				break;
			case 2:
				// Width and height of the current attack frame become the hit box, which shifts
				// left by the same x offset as the sprite.
				walkers[i][4] = waterweed_frames[walkers[i][2]];
				walkers[i][5] = walker_frames[walkers[i][4]][2];
				walkers[i][6] = walker_frames[walkers[i][4]][3];
				SpriteRenderer
						.drawFrame(29, walkers[i][0]
								+ waterweed_xoffset[walkers[i][2]],
								walkers[i][1], walker_frames[walkers[i][4]],
								36, (byte) 0, 30);
				if (SpriteRenderer.intersects(u.boxX, u.boxY,
						u.width, u.height, walkers[i][0]
								+ waterweed_xoffset[walkers[i][2]],
						walkers[i][1], walkers[i][5], walkers[i][6])) {
					// Called on each attack step the boxes overlap, so a long overlap calls it
					// repeatedly.
					u.fire(20);
				}
				walkers[i][2]++;
				if (walkers[i][2] == waterweed_frames.length) {
					walkers[i][3] = 3;
					walkers[i][2] = 0;
				}
				// 攻击帧已绘制，跳过下方的默认帧
				continue;
			case 3:
				// Pause lasts 20 calls showing frame 0; state 0 then resets the counter on its
				// next call.
				if (++walkers[i][2] == 20) {
					walkers[i][3] = (short) 0;
				}
				walkers[i][4] = (short) 0;
				break;
			}
			// Default draw for every state except 2, using the frame chosen above.
			SpriteRenderer
					.drawFrame(29, walkers[i][0], walkers[i][1], walker_frames[walkers[i][4]],
							36, (byte) 0, 30);
		}
	}

	/** 闪烁的障碍物 */
	public void drawBlinkers(short[][] movingObjects) {
		if (movingObjects == null) {
			return;
		}

		// Frame 0 is drawn in every state, 1 and 2 alternate in state 1, 3 to 6 follow state 2's
		// first four counts, and 7 is repeated as a segment.
		byte[][] blink_frames = { { 0, 0, 17, 32 }, { 17, 3, 17, 29 },
				{ 34, 0, 17, 32 }, {

				0, 32, 15, 5 }, {

				16, 32, 23, 8 }, { 16, 40, 23, 14 }, { 2, 38, 11, 14 }, { 41,
						35, 3, 14 }

		};

		for (int i = 0; i < movingObjects.length; i++) {
			int sx = movingObjects[i][0];
			int sy = movingObjects[i][1];
			int st = movingObjects[i][3];

			// State 0 waits and state 1 blinks, each for period (column 4) calls; state 2 lasts 10
			// calls. Level 3's period 20 gives a 50-call cycle.
			switch (st) {
			case 0:
				if (++movingObjects[i][2] == movingObjects[i][4]) {
					movingObjects[i][3] = 1;
					movingObjects[i][2] = 0;
				}
				SpriteRenderer.drawFrame(31, sx, sy,
						blink_frames[0], 36, (byte) 0, 30);
				break;
			case 1:
				if (++movingObjects[i][2] == movingObjects[i][4]) {
					movingObjects[i][3] = 2;
					movingObjects[i][2] = 0;
				}
				SpriteRenderer.drawFrame(31, sx, sy,
						blink_frames[movingObjects[i][2] % 2 + 1], 36, (byte) 0, 30);
				break;
			case 2:
				switch (movingObjects[i][2]) {
				case 0:
					SpriteRenderer.drawFrame(31, sx + 1, sy - 2,
							blink_frames[3], 36, (byte) 0, 30);
					break;
				case 1:
					SpriteRenderer.drawFrame(31, sx - 3, sy + 1,
							blink_frames[4], 36, (byte) 0, 30);
					break;
				case 2:
					SpriteRenderer.drawFrame(31, sx - 3, sy + 3,
							blink_frames[5], 36, (byte) 0, 30);
					break;
				case 3:
					SpriteRenderer.drawFrame(31, sx + 3, sy + 4,
							blink_frames[6], 36, (byte) 0, 30);
					break;
				default:
					// From count 4 to 9, column 5 segments of frame 7 hang below at 14 px steps;
					// each hit box starts at that segment, 3 wide and 14 * (seg + 1) tall, e.g.
					// seg 2 tests y sy + 42 with height 42.
					for (int seg = 0; seg < movingObjects[i][5]; seg++) {
						SpriteRenderer.drawFrame(31, sx + 7, sy + 14 * seg + 14,
								blink_frames[7], 36, (byte) 0, 30);
						if (SpriteRenderer.intersects(game.player.boxX,
								game.player.boxY, game.player.width
										+ game.player.hitOffsetX
										+ game.player.hitOffsetY,
								game.player.height, sx + 7,
								 sy + 14 * seg + 14, 3,
								seg * 14 + 14)) {
							game.player.fire(Hero.inputLocked ? 30 : 20);
						}
					}
					break;
				}
				// Frame 0 is drawn after the state-2 extras on every count.
				SpriteRenderer.drawFrame(31, sx, sy,
						blink_frames[0], 36, (byte) 0, 30);
				if (++movingObjects[i][2] == 10) {
					movingObjects[i][2] = 0;
					movingObjects[i][3] = 0;
				}
				break;
			}
		}
	}

	/** 绘制弹簧 */
	public  void drawSprings(short[][] springs) {
		if (springs == null) {
			return;
		}
		int i = 0;
		while (i < springs.length) {
			
			// Each spring draws image 32 at its current x and y, which updatePlatforms may move.
			SpriteRenderer.drawImage(32,
					springs[i][0],
					springs[i][1],
					 36, (byte) 0, 20);
			i++;
		}
	}

	/** 如果平台被碰触到，施加它的速度 */
	public  void updatePlatforms(short[][] platforms) {
		if (platforms == null) {
			return;
		}
		for (int i = 0; i < platforms.length; i++) {
			// Phase 0 adds dx, dy (columns 4, 5) and phase 1 subtracts them, each for column 6
			// steps, so a row returns to its start every 2 * steps calls.
			switch (platforms[i][3]) {
			case 0:
				// switch up cycle
				platforms[i][0] += platforms[i][4];
				platforms[i][1] += platforms[i][5];
				// Only the row chosen by checkSpringHit reports its velocity; in phase 1 the
				// reported velocity is negated.
				if (currentPlatform == i) {
					platformDx = platforms[i][4];
					platformDy = platforms[i][5];
				}
				if (++platforms[i][2] == platforms[i][6]) {
					platforms[i][2] = (short) 0;
					platforms[i][3] = (short) 1;
				}
				break;

			case 1:
				// switch down cycle
				platforms[i][0] -= platforms[i][4];
				platforms[i][1] -= platforms[i][5];
				if (++platforms[i][2] == platforms[i][6]) {
					platforms[i][2] = (short) 0;
					platforms[i][3] = (short) 0;
				}
				if (currentPlatform == i) {
					platformDx = -platforms[i][4];
					platformDy = -platforms[i][5];
				}
				break;
			}
		}
	}

	/** 检测是否碰到弹簧 */  
	public boolean checkSpringHit(int px, int py) {
		if (springs == null) {
			return false;
		}
		for (byte i = 0; i < springs.length; i++) {
			// Tests the upper half of the player box at px, py against a 27x10 box starting 6 px
			// above the spring; the first hit wins and records its index and a trigger height 16
			// px above the spring, e.g. y 256 gives triggerY 240.
			if (SpriteRenderer.intersects(px, py, game.player.width,
					game.player.height / 2, springs[i][0],
					springs[i][1] - 6, 27, 10)) {
				triggerY = (short) (springs[i][1] - 16);
				currentPlatform = i;
				return true;
			}
		}
		// A miss zeros the carried velocity but leaves currentPlatform at its last value.
		platformDx = platformDy = 0;
		return false;
	}

	/** 摄影机跟随主角 */
	public void followTarget(Hero p, int prev_px, int prev_py, boolean lr) {
		// In states 13, 33 and 34 the camera stays put except for the bottom clamp.
		if (p.state == 13 || p.state == 33 || p.state == 34) {
			cameraY = (short) Math.min(cameraY, mapSize[1] * tileHeight
					- viewHeight);
			return;
		}
		int cameraPosX = 30;
		int cameraPosY = 100;
		// Horizontal follow runs only while Hero.moved is set or in state 9. lr true keeps the
		// player 30 px from the right edge, false 30 px from the left; within 10 px the camera
		// snaps, otherwise it moves 10 px per call. Example: view 240, lr true, prev_px 500,
		// cameraX 200: target 290, so cameraX becomes 210.
		if (Hero.moved || p.state == 9) {
			if (lr) {
				if (Math.abs(prev_px - (cameraX + viewWidth - cameraPosX)) <= 10) {
					cameraX = prev_px - (viewWidth - cameraPosX);
				} else {
					if (prev_px - cameraX < viewWidth - cameraPosX) {
						cameraX -= 10;
					}
					if (prev_px - cameraX > viewWidth - cameraPosX) {
						cameraX += 10;
					}
				}
			} else {
				if (Math.abs(prev_px - (cameraX + cameraPosX)) <= 10) {
					cameraX = prev_px - cameraPosX;
				} else {
					if (prev_px - cameraX > cameraPosX) {
						cameraX += 10;
					}
					if (prev_px - cameraX < cameraPosX) {
						cameraX -= 10;
					}
				}
			}
			cameraX = (short) Math.max(cameraX, 0);
			cameraX = (short) Math.min(cameraX, mapSize[0] * tileWidth
					- viewWidth);
		}
		/**
		 * 垂直方向跟随
		 */
		if (Math.abs(prev_py - cameraY - cameraPosY) > 10) {
			// Vertical follow aims for the player 100 px below the top: more than 10 px away it
			// steps 10 px, closer it snaps. Example: prev_py 400 and cameraY 250 give a gap of 50,
			// so cameraY becomes 260.
			if (prev_py - cameraY - cameraPosY >= 10) {
				cameraY += 10;
			} else {
				cameraY -= 10;
			}
		} else {
			cameraY = (short) (prev_py - cameraPosY);
		}
		cameraY = (short) Math.max(cameraY, 0);
		cameraY = (short) Math.min(cameraY, mapSize[1] * tileHeight
				- viewHeight);
	}

	/** 检测给定点所在的瓦片是否可通行 */
	public boolean isWalkable(int px, int py) {
		// Out-of-map points and tile -1 count as walkable; otherwise the result is hasFlag of the
		// tile's type with SOLID_FLAG.
		if (tileAt(px, py) != -1
				&& !SpriteRenderer.hasFlag(tileTypes[getTileIndex(tileAt(px, py))], (byte) SOLID_FLAG)) {
			return false;
		}
		return true;
	}

	/** 检测给定点所在的瓦片是否带有标志2 */
	public final boolean isSpikeAt(int px, int py) {
		if (tileAt(px, py) == -1) {
			return false;
		}
		// The type lookup masks the tile byte to its low 6 bits before indexing tileTypes.
		if (SpriteRenderer.hasFlag(tileTypes[getTileIndex(tileAt(px, py))], (byte) 2)) {
			return true;
		}
		return false;
	}

	/** 检测主角身后是否有挡路的砖块 */
	public final boolean isFreeOfWall(int px, int py) {
		// Same lookup as isWalkable with flag 11, and also passes when no map is loaded.
		if (tiles == null) {
			return true;
		}
		if (tileAt(px, py) == -1) {
			return true;
		} else {
			if (!SpriteRenderer.hasFlag(tileTypes[getTileIndex(tileAt(px, py))],
					(byte) 11)) {
				return false;
			}
		}
		return true;
	}

	/** 检测是否与头顶的砖块发生碰撞 */
	public boolean isFreeOfCeiling(int px, int py) {
		// Same pattern as isFreeOfWall, using flag 12.
		if (tiles == null) {
			return true;
		}
		if (tileAt(px, py) == -1) {
			return true;
		} else {
			if (!SpriteRenderer.hasFlag(tileTypes[getTileIndex(tileAt(px, py))],
					(byte) 12)) {
				return false;
			}
		}
		return true;
	}

	/** 得到所在位置的tile码值 */
	private byte tileAt(int px, int py) {
		// Converts pixels to tile column and row and reads the column-major array; outside the map
		// it returns -1, the same value a -1 tile byte gives.
		int col = px / tileWidth;
		int row = py / tileHeight;
		if (col < 0 || col >= mapSize[0] || row < 0
				|| row >= mapSize[1]) {
			return -1;
		}
		int tile = this.tiles[col * mapSize[1] + row];
		return (byte)tile;
	}

	/** 得到瓦片种类（第6、7位） */
	public static int getTileKind(int tile) {
		// Example: tile byte 0x85 (-123) has kind 2; the mask after the shift cancels sign
		// extension.
		return (tile >> 6) & 3;
	}

	public static int getTileFlag(int tile) {
		// Shifting left 1 then right 7 leaves bit 6 in the low position: 0x40 gives 1, 0x85 gives
		// 0.
		return (((tile << 1) >> 7) & 1);
	}

	/** 得到标号（第0-5位 0011 1111 &3F）*/
	public static int getTileIndex(int tile) {
		// Index into tileTypes and tileNames, 0-63; 0x85 gives 5. Since tiles are signed bytes,
		// the mask also strips the sign.
		return tile & 63;
	}

	/**
	 * 按视差平铺背景图
	 * @param rid 图片的资源id
	 * @param ofy 图片的y坐标
	 * @param spd 视差速度
	 * @param layer 层次
	 */
	public static void clipBackground(int rid, int ofy, int spd, int layer) {
		int w = SpriteRenderer.getImage(rid).getWidth();
		int h = SpriteRenderer.getImage(rid).getHeight();
		// 得到起点
		int ox = cameraX * spd * 10/ 1000;
		while((cameraX-ox)>= w){
			ox+=w;
		}
		// 平铺绘制
		for (int i = 0; i < viewWidth/w + 2; i++) {
			// viewWidth / w + 2 copies cover the view plus partial copies at the edges.
			SpriteRenderer.drawRegion(rid, ox + i * w,
					ofy, 0, 0, w, h, 20, (byte)0, layer);
		}

	}

	/**
	 * 渲染装饰物
	 */
	public  void drawDecorations(short[][] decorations) {
		if (decorations == null) {
			return;
		}
		int size = decorations.length;
		int frame = 0;
		for (int i = 0; i < size; i++) {
			frame = 0;
			// Types 1 and 3 draw image 3 and have their y forced to 100, which stays in the table;
			// type 5 draws image 0; the other listed types are skipped.
			switch (decorations[i][2]) {
			case 0:
				continue;
			case 1:
				frame = 3;
				decorations[i][1] = 100;
				break;
			case 2:
				continue;
			case 3:
				frame = 3;
				decorations[i][1] = 100;
				break;
			case 4:
				continue;
			case 5:
				break;
			case 6:
				continue;
			case 7:
				continue;
			case 8:
				continue;
			case 9:
				continue;
			}
			// Types under 6 are placed relative to cameraY, the others at their stored y.
			if (decorations[i][2] < 6) {
				SpriteRenderer.drawImage(frame, decorations[i][0], decorations[i][1] + cameraY,
						 36, (byte)0, 5);
			} else {
				SpriteRenderer.drawImage(frame, decorations[i][0], decorations[i][1],
						 36, (byte)0, 5);
			}
		}
	}

	/** 加载选择的地图文件 */
	public  void loadMap(String path) {
		// Old arrays are dropped first, so a read that fails before they are allocated leaves them
		// null.
		tiles = null;
		tileTypes = null;
		DataInputStream in;
		in = new DataInputStream(getClass().getResourceAsStream(path));
		try {
			// Layout: unsigned column and row counts, signed tile width and height, columns * rows
			// tile bytes in column-major order, a short entry count, then per entry a byte length,
			// that many name bytes and a short type.
			mapSize[0] = toUnsigned(in.readByte());
			mapSize[1] = toUnsigned(in.readByte());
			tileWidth = in.readByte();
			tileHeight = in.readByte();
			tiles = new byte[mapSize[0] * mapSize[1]];
			in.readFully(tiles);
			//为砖块数组赋值
			short c = in.readShort();
			tileNames = new String[c];
			tileTypes = new short[c];
			for (int i = 0; i < c; i++) {
				int len = in.readByte();
				byte[] bytes = new byte[len];
				in.readFully(bytes);
				// Decoded with the platform's default charset.
				tileNames[i] = new String(bytes);
				tileTypes[i] = in.readShort();
			}
		} catch (IOException e) {
			// Read errors are printed and swallowed, which can leave a partly filled map.
			e.printStackTrace();
		} finally {
			try {
				// Closed in finally whether or not the read succeeded; an error on close is
				// ignored.
				in.close();
			} catch (IOException e) {
			}
		}
	}
}
