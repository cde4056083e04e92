/*
 * Keeps images from /images/ in caches indexed by imageNames, plus tables of map images, and
 * collects draw requests in a fixed ring of parallel arrays so they can be painted later. Each
 * queue method first asks inView whether the item can appear in the 176 by 208 view at the current
 * MapView scroll. If so, it writes the item's fields into slot nextSlot and calls advanceSlot,
 * which appends that slot to drawQueue. drawQueued later paints one slot by its type code, and
 * image items go through drawRegion, which picks a cached or map image and turns the transform
 * code into a Sprite transform. The collision helpers stand apart and read GameObject bounds.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class GameGraphics {
	
	/**
	 * drawRegion uses this as a threshold: image indices at or above 200 are read from the map
	 * tables through getMapImage instead of imageCache.
	 */
	public static final int MAX_ENTITIES = 200;
	/**
	 * The position of each name fixes its image index. getImage(i) loads
	 * /images/<imageNames[i]>.png, and imageCache and variantCache are sized from this array, so
	 * inserting a name shifts every later index.
	 */
	public static final String[] imageNames = {"bg11",
                                                   "bg12",
                                                   "bg13",
                                                   "bg14",
                                                   "bg15",
                                                   "bg16",
                                                   "bg17",
                                                   "bg18",
                                                   "bg19",
                                                   "blood",
                                                   "blood2",
                                                   "boss",
                                                   "bossfire",
                                                   "box",
                                                   "change",
                                                   "character",
                                                   "cp",
                                                   "dead",
                                                   "dead_effect",
                                                   "deck1",
                                                   "deck2",
                                                   "deck3",
                                                   "disappear",
                                                   "dust",
                                                   "enemy0",
                                                   "enemy1",
                                                   "enemy2",
                                                   "enemy2fire",
                                                   "gas",
                                                   "hit_effect",
                                                   "icon",
                                                   "interface",
                                                   "knife",
                                                   "load",
                                                   "logo",
                                                   "menubg",
                                                   "menuchose",
                                                   "monternet",
                                                   "open1",
                                                   "open2",
                                                   "open3",
                                                   "open4",
                                                   "open5",
                                                   "open6",
                                                   "role",
                                                   "role2",
                                                   "roleStop",
                                                   "roleStop2",
                                                   "skillEff",
                                                   "sp",
                                                   "superSkillEff",
                                                   "talktype",
                                                   "trap1",
                                                   "trap2",
                                                   "trap3",
                                                   "trap4",
												   "effigy",
												   "jiantou",
                                                   "role3",
                                                    };
    public static final byte ATTR_0 = 0;
    /**
     * ATTR_1 and ATTR_2 also serve as the mirror and upside-down type codes in getVariant.
     */
    public static final byte ATTR_1 = 1;
    public static final byte ATTR_2 = 2;
    public static final byte ATTR_4 = 4;
    public static final byte ATTR_5 = 5;
    public static final byte ATTR_6 = 6;
    
    public static final byte ATTR_8 = 8;
    public static final byte ATTR_9 = 9;
    public static final byte ATTR_10 = 10;
    public static final byte ATTR_11 = 11;
    public static final byte ATTR_12 = 12;
    public static final byte ATTR_13 = 13;
    public static final byte ATTR_14 = 14;
    public static final byte ATTR_15 = 15;
    public static final byte ATTR_16 = 16;
    public static final byte ATTR_17 = 17;
    public static final byte ATTR_18 = 18;
    public static final byte ATTR_19 = 19;
    public static final byte ATTR_20 = 20;
    public static final byte ATTR_21 = 21;
    public static final byte ATTR_22 = 22;
    public static final byte ATTR_23 = 23;
    public static final byte ATTR_24 = 24;
    public static final byte ATTR_25 = 25;
    public static final byte ATTR_26 = 26;
    public static final byte ATTR_27 = 27;
    public static final byte ATTR_28 = 28;
    public static final byte ATTR_29 = 29;
    public static final byte ATTR_30 = 30;
    public static final byte ATTR_31 = 31;
    public static final byte ATTR_32 = 32;
    public static final byte ATTR_34 = 34;
    public static final byte ATTR_37 = 37;
    public static final byte ATTR_38 = 38;
    public static final byte ATTR_39 = 39;
    public static final byte ATTR_40 = 40;
    public static final byte ATTR_41 = 41;
    public static final byte ATTR_42 = 42;
    public static final byte ATTR_43 = 43;
    public static final byte ATTR_44 = 44;
    public static final byte ATTR_45 = 45;
    public static final byte ATTR_48 = 48;
    public static final byte ATTR_49 = 49;
    public static final byte ATTR_50 = 50;
    public static final byte ATTR_51 = 51;
    public static final byte ATTR_52 = 52;
    public static final byte ATTR_53 = 53;
    public static final byte ATTR_54 = 54;
    public static final byte ATTR_55 = 55;
    public static final byte ATTR_56 = 56;
    public static final byte ATTR_57 = 57;
    public static final byte ATTR_58 = 58;

    public static final int SPRITE_FRAMES = 20;
    public static final int MAX_FRAME = 36;

    /**
     * Holds one image per name. A null entry means the image is not loaded yet, failed to load or
     * was cleared, and getImage tries to load it again.
     */
    private static Image[] imageCache = new Image[imageNames.length];
    /**
     * Holds one transformed copy per image index, built by getVariant.
     */
    private static Image[] variantCache = new Image[imageNames.length];
    /**
     * Rows of map images, filled by loadMapImages or sliceImages; getMapImage splits a combined
     * index into a row and a column.
     */
    private static Image[][] mapImages = new Image[10][];
    public static final byte LAYER_0 = 0;
    public static final byte LAYER_1 = 1;
    public static final byte LAYER_2 = 2;
    public static final byte LAYER_3 = 3;
    /**
     * Type codes that drawQueued dispatches on: 0 round rectangle, 1 rectangle, 2 arc, 3 line, 4
     * text, 5 image region.
     */
    public static final byte KIND_0 = 0;
    public static final byte KIND_1 = 1;
    public static final byte KIND_2 = 2;
    public static final byte KIND_3 = 3;
    public static final byte KIND_4 = 4;
    public static final byte KIND_5 = 5;
	public static final int MAX_DRAW = 200;
    /**
     * The next slot to write in the parallel arrays below. advanceSlot wraps it from 199 back to
     * 0, so slots are reused in ring order.
     */
    static int nextSlot = 0;
    /**
     * Slot numbers in the order they were queued, and queueTail counts the entries written.
     * advanceSlot only ever increments queueTail, so it must be set back to 0 before more than
     * MAX_DRAW items are queued.
     */
    public static int[] drawQueue = new int[MAX_DRAW];
    public static short queueTail = 0;
    /**
     * Per-slot draw data, where the fields a slot uses depend on its type. Images read srcX to
     * srcH, imageIndex and transforms; shapes read width, height, filled and the arc values; text
     * reads text. options holds the anchor or mode, and extra holds the layer. Values are cast to
     * short, so an x of 40000 would be stored as -25536.
     */
    static short[] srcX = new short[MAX_DRAW];
    static short[] srcY = new short[MAX_DRAW];
    static short[] srcW = new short[MAX_DRAW];
    static short[] srcH = new short[MAX_DRAW];
    static short[] posX = new short[MAX_DRAW];
    static short[] posY = new short[MAX_DRAW];
    static short[] width = new short[MAX_DRAW];
    static short[] height = new short[MAX_DRAW];
    static short[] arcWidth = new short[MAX_DRAW];
    static short[] arcHeight = new short[MAX_DRAW];
    static int[] extra = new int[MAX_DRAW];
    static short[] imageIndex = new short[MAX_DRAW];
    static int[] options = new int[MAX_DRAW];
    static byte[] transforms = new byte[MAX_DRAW];
    static boolean[] filled = new boolean[MAX_DRAW];
    static int[] color = new int[MAX_DRAW];
    static String[] text = new String[MAX_DRAW];
    static byte[] type = new byte[MAX_DRAW];
	public static final byte PAL_15 = 15;
    public static final byte PAL_14 = 14;
    public static final byte PAL_13 = 13;
    public static final byte PAL_12 = 12;
    public static final byte PAL_11 = 11;
    public static final byte PAL_10 = 10;
    public static final byte PAL_9 = 9;
    public static final byte PAL_8 = 8;
    public static final byte PAL_7 = 7;
    public static final byte PAL_6 = 6;
    public static final byte PAL_5 = 5;
    public static final byte PAL_4 = 4;
    public static final byte PAL_3 = 3;
    public static final byte PAL_2 = 2;
    public static final byte PAL_1 = 1;
    public static final byte PAL_0 = 0;
      
    /**
     * The collision width is width plus marginLeft and marginRight, measured from posX. For width
     * 20 with 4 and 6 the box is 30 wide, starting at posX.
     */
    public static boolean isColliding(GameObject obj, int x, int y,
                                      int w, int h) {
        if (overlaps(obj.posX, obj.posY, obj.width + obj.marginLeft + obj.marginRight,
                          obj.height, x, y, w, h))
            return true;
        return false;
    }

    public static Image getImage(int idx) {
        Image img = imageCache[idx];
        // Loads the image on first use and caches it. If loadImage returns null the entry stays
        // empty, and the next call tries again.
        if (img == null) {
            imageCache[idx] = loadImage(imageNames[idx]);
            img = imageCache[idx];
        }
        return img;
    }

    /**
     * Each of these three helpers builds a full-size copy with one Sprite transform, the same
     * three that drawRegion applies for codes 1, 2 and 3.
     */
    public static Image makeMirrored(Image src) {
        Image dst = Image.createImage(src, 0, 0, src.getWidth(),
                                      src.getHeight(), Sprite.TRANS_MIRROR);
        return dst;
    }
	
	public static Image makeUpsideDown (Image src) {
        Image dst = Image.createImage(src, 0, 0, src.getWidth(),
                                      src.getHeight(), Sprite.TRANS_MIRROR_ROT180);
        return dst;
    }

    public static Image makeRotated (Image src) {
        Image dst = Image.createImage(src, 0, 0, src.getWidth(),
                                      src.getHeight(), Sprite.TRANS_ROT180);
        return dst;
    }
    /**
     * Type 0 returns the base image without touching variantCache. Types 1, 2 and 3 build the
     * mirrored, upside-down or rotated copy while the entry is empty and store it under the image
     * index.
     */
    public static Image getVariant(int idx, int type) {
        Image img = getImage(idx);
        if (variantCache[idx] == null) {
            switch (type) {
            case 0:
                return img;
            case ATTR_1:
                variantCache[idx] = makeMirrored(img);
                break;
			case ATTR_2:
				variantCache[idx] = makeUpsideDown(img);
				break;
			case 3:
				variantCache[idx] = makeRotated(img);
				break;
            }
        }
        return variantCache[idx];
    }
    public static Image getMapImage(int idx) {
        // A combined index is row * 200 + column. For 205 this gives row 1, column 5, which is how
        // drawRegion reaches map images from index 200 up.
        int row = idx / 200;
        int column = idx % 200;
        return mapImages[row][column];
    }
    public static Image[] loadMapImages(String[] names, int idx) {
        mapImages[idx] = null;
        // Row idx gets one image per name from /images/map/. A file that fails to load leaves a
        // null in its position, and the names after it still load.
        mapImages[idx] = new Image[names.length];
        int i = 0;
        while (i < names.length) {
            try {
                mapImages[idx][i] = Image.createImage("/images/map/" +
                                                      names[i] + ".png");
            } catch (IOException e) {
            }
            i++;
        }
        return null;
    }
    public static Image createBlankImage(int width, int height) {
        return Image.createImage(width, height);
    }
    /**
     * Any failure, including a missing resource, prints the stack trace and yields null instead of
     * throwing.
     */
    public static Image loadImage(String name) {
        try {
            return Image.createImage("/images/" + name + ".png");
        } catch (Exception ioException) {
            ioException.printStackTrace();
            return null;
        }
    }
    /**
     * Cuts the cached image srcIdx into one sub-image per rect of x, y, width and height and
     * stores them as map row idx. The rect values are signed bytes, so each must lie within 0 to
     * 127.
     */
    public static void sliceImages(int srcIdx, byte[][] rects, int idx) {
        mapImages[idx] = new Image[rects.length];
        for (int i = 0; i < rects.length; i++) {
            mapImages[idx][i] =
                    Image.createImage(getImage(srcIdx), rects[i][0],
                                      rects[i][1], rects[i][2],
                                      rects[i][3], Sprite.TRANS_NONE);
        }
        // Drops the source from imageCache after slicing; a later getImage(srcIdx) would load it
        // from the resource again.
        clearImage(srcIdx);
    }
    /**
     * Maps -1 to 255 and -128 to 128; values from 0 to 127 pass through unchanged.
     */
    public static int toUnsigned(byte signedByte) {
        int v = signedByte;
        if (signedByte < 0)
            v += 256;
        return v;
    }
    public static void clearImage(int idx) {
        imageCache[idx] = null;
    }
    /**
     * Empties imageCache so every image reloads on its next use, and replaces the map table with a
     * new empty one. variantCache keeps its entries.
     */
    public static void clearAllImages() {
        for (int i = 0; i < imageCache.length; i++)
            clearImage(i);
        mapImages = null;
        mapImages = new Image[7][];
    }
    /**
     * Text is queued without an inView check, so it gets a slot wherever it lies. The anchor goes
     * into options and the layer into extra, and drawQueued sends the slot to drawShadowText when
     * its type is KIND_4.
     */
    public static void queueText(byte type, String text, int x, int y,
                                 int anchor, int color, int layer) {
        GameGraphics.text[nextSlot] = text;
        GameGraphics.type[nextSlot] = type;
        posX[nextSlot] = (short) x;
        posY[nextSlot] = (short) y;
        options[nextSlot] = anchor;
        GameGraphics.color[nextSlot] = color;
        extra[nextSlot] = layer;
		advanceSlot();
    }
    public static void queueRectEx(byte type, int x, int y, int width, int height,
                                 int arcWidth, int arcHeight, boolean fill, int mode,
								 int color, int layer) {
		// Only items that inView accepts get a slot, so with an anchor other than 3, 20, 33, 36 or
		// 40 nothing is queued. mode serves as the inView anchor and is also the value drawQueued
		// compares with 0x14 to decide whether posY is the top or the bottom edge.
		if (inView(x, y, width, height, mode)) {
			GameGraphics.type[nextSlot] = type;
        	posX[nextSlot] = (short) x;
        	posY[nextSlot] = (short) y;
        	GameGraphics.width[nextSlot] = (short) width;
        	GameGraphics.height[nextSlot] = (short) height;
        	GameGraphics.arcWidth[nextSlot] = (short) arcWidth;
        	GameGraphics.arcHeight[nextSlot] = (short) arcHeight;
        	filled[nextSlot] = fill;
        	options[nextSlot] = mode;
        	GameGraphics.color[nextSlot] = color;
        	extra[nextSlot] = layer;
			advanceSlot();
		}
    }
    /**
     * Works like queueRectEx but does not set arcWidth or arcHeight for the slot.
     */
    public static void queueRectFilled(byte type, int x, int y, int width, int height,
                                 boolean fill, int mode,
								 int color, int layer) {
		if (inView(x, y, width, height, mode)) {
			GameGraphics.type[nextSlot] = type;
        	posX[nextSlot] = (short) x;
        	posY[nextSlot] = (short) y;
        	GameGraphics.width[nextSlot] = (short) width;
        	GameGraphics.height[nextSlot] = (short) height;
        	options[nextSlot] = mode;
        	GameGraphics.color[nextSlot] = color;
        	filled[nextSlot] = fill;
        	extra[nextSlot] = layer;
			advanceSlot();
		}
    }
    /**
     * Sets neither filled nor the arc values for the slot.
     */
    public static void queueRect(byte type, int x, int y, int width, int height,
                                 int mode, int color, int layer) {
		if (inView(x, y, width, height, mode)) {
			GameGraphics.type[nextSlot] = type;
        	posX[nextSlot] = (short) x;
        	posY[nextSlot] = (short) y;
        	GameGraphics.width[nextSlot] = (short) width;
        	GameGraphics.height[nextSlot] = (short) height;
        	options[nextSlot] = mode;
        	GameGraphics.color[nextSlot] = color;
        	extra[nextSlot] = layer;
			advanceSlot();
		}
    }
    /**
     * Queues a whole cached image as kind 5. Its size comes from the loaded image, so id must be
     * below imageNames.length. transform is kept as the transform code.
     */
    public static void queueSprite(int id, int x, int y, int anchor, byte transform, int layer) {
        // getImage is called here to get the size, so the image is loaded when the item is queued,
        // even if inView then culls it.
        if (inView(x, y, getImage(id).getWidth(), getImage(id).getHeight(), anchor)) {
            imageIndex[nextSlot] = (short)id;
            posX[nextSlot] = (short)x;
            posY[nextSlot] = (short)y;
            // A source origin of 0,0 with the full image size draws the whole image.
            srcX[nextSlot] = 0;
            srcY[nextSlot] = 0;
            srcW[nextSlot] = (short)getImage(id).getWidth();
            srcH[nextSlot] = (short)getImage(id).getHeight();
            options[nextSlot] = anchor;
            transforms[nextSlot] = transform;
            extra[nextSlot] = layer;
            type[nextSlot] = 5;
            advanceSlot();
        }
    }
    /**
     * Here too transform is kept as the transform code, and layer goes into extra.
     */
    public static void queueSpriteRegion(int idx, int x, int y, int sx, int sy, int sw, int sh, int anchor, byte transform, int layer) {
        // Culling uses the source region size sw by sh, since that is the size that gets drawn.
        if (inView(x, y, sw, sh, anchor)) {
            imageIndex[nextSlot] = (short)idx;
            posX[nextSlot] = (short)x;
            posY[nextSlot] = (short)y;
            srcX[nextSlot] = (short)sx;
            srcY[nextSlot] = (short)sy;
            srcW[nextSlot] = (short)sw;
            srcH[nextSlot] = (short)sh;
            options[nextSlot] = anchor;
            transforms[nextSlot] = transform;
            extra[nextSlot] = layer;
            type[nextSlot] = 5;
            advanceSlot();
        }
    }
	/**
	 * region holds x, y, width and height as signed bytes, so each value must be within 0 to 127.
	 * A negative source origin makes drawRegion draw nothing.
	 */
	public static void queueSpriteBytes(int idx, int x, int y, byte[] region, int anchor, byte transform, int layer) {
		if (inView(x, y, region[2], region[3], anchor)) {
            imageIndex[nextSlot] = (short)idx;
            posX[nextSlot] = (short)x;
            posY[nextSlot] = (short)y;
            srcX[nextSlot] = (short)region[0];
            srcY[nextSlot] = (short)region[1];
            srcW[nextSlot] = (short)region[2];
            srcH[nextSlot] = (short)region[3];
            options[nextSlot] = anchor;
            transforms[nextSlot] = transform;
            extra[nextSlot] = layer;
            type[nextSlot] = 5;
            advanceSlot();
        }
	} 
	/**
	 * Uses the same region layout as queueSpriteBytes, with values copied as they are.
	 */
	public static void queueSpriteShorts(int idx, int x, int y, short[] region, int anchor, byte transform, int layer) {
		if (inView(x, y, region[2], region[3], anchor)) {
            imageIndex[nextSlot] = (short)idx;
            posX[nextSlot] = (short)x;
            posY[nextSlot] = (short)y;
            srcX[nextSlot] = region[0];
            srcY[nextSlot] = region[1];
            srcW[nextSlot] = region[2];
            srcH[nextSlot] = region[3];
            options[nextSlot] = anchor;
            transforms[nextSlot] = transform;
            extra[nextSlot] = layer;
            type[nextSlot] = 5;
            advanceSlot();
        }
	}
	/**
	 * Uses the same region layout, and each int is cast to short when stored.
	 */
	public static void queueSpriteInts(int idx, int x, int y, int[] region, int anchor, byte transform, int layer) {
		if (inView(x, y, region[2], region[3], anchor)) {
            imageIndex[nextSlot] = (short)idx;
            posX[nextSlot] = (short)x;
            posY[nextSlot] = (short)y;
            srcX[nextSlot] = (short)region[0];
            srcY[nextSlot] = (short)region[1];
            srcW[nextSlot] = (short)region[2];
            srcH[nextSlot] = (short)region[3];
            options[nextSlot] = anchor;
            transforms[nextSlot] = transform;
            extra[nextSlot] = layer;
            type[nextSlot] = 5;
            advanceSlot();
        }
	}
	public static void drawRegion(Graphics g, int idx, int x, int y,
                                  int srcx, int srcy, int width, int height,
                                  int anchor, int transform) {
        // indices from 200 up address the sliced map images
        Image img = (idx >= MAX_ENTITIES) ? (getMapImage(idx)) : (getImage(idx));
        // Codes 1, 2 and 3 map to the same transforms as makeMirrored, makeUpsideDown and
        // makeRotated; any other code draws the image untransformed.
        int mode = Sprite.TRANS_NONE;
        switch (transform) {
            case 1: 
                mode = Sprite.TRANS_MIRROR; break;
            case 2: 
                mode = Sprite.TRANS_MIRROR_ROT180; break;
            case 3: 
                mode = Sprite.TRANS_ROT180; break;
        }
		// Trims the region to the image. With a 64-wide image, srcx 48 and width 20, the sum 68 is
		// at least 64, so width becomes 16.
		if (srcx + width >= img.getWidth()) {
            width = img.getWidth() - srcx;
        }
		if (srcy + height >= img.getHeight()) {
            height = img.getHeight() - srcy;
        }
		// A region that is left empty, or that starts before the image, is skipped. Passing such
		// bounds to Graphics.drawRegion would make it throw IllegalArgumentException.
		if (width <= 0 || height <= 0) return;
		if (srcx < 0 || srcy < 0) return;
        g.drawRegion(img, srcx, srcy, width, height, mode, x, y, anchor);
    }
    /**
     * Tests an item against the 176 by 208 view at MapView.scrollX and scrollY. Anchor 20 is
     * TOP|LEFT: with scrollX 100, x 90 and width 20, x - scrollX is -10, which is above -20, so
     * the item passes horizontally. Anchor 36 is BOTTOM|LEFT, so y is the bottom edge and the
     * vertical range moves down by height. Anchors 33, 40 and 3 always pass, and every other
     * anchor is rejected.
     */
    public static final boolean inView(int x, int y, int width, int height,
                                       int anchor) {
        switch (anchor) {
            case 20: 
                if (x - MapView.scrollX > -width &&
                    x - MapView.scrollX < 176 &&
                    y - MapView.scrollY > -height &&
                    y - MapView.scrollY < 208)
                    return true;
                break;
            case 36: 
                if (x - MapView.scrollX > -width &&
                    x - MapView.scrollX < 176 &&
                    y - MapView.scrollY > 0 &&
                    y - MapView.scrollY < 208 + height)
                    return true;
                break;
            case 33: 
            case 40: 
            case 3: 
                return true;
        }
        return false;
    }
    // y is the bottom edge of each box
    public static boolean overlaps(int x1, int y1, int w1, int h1, int x2,
                                   int y2, int w2, int h2) {
        // Every test uses <=, so boxes whose edges only touch count as overlapping.
        return x1 <= x2 + w2 &&
            x2 <= x1 + w1 &&
            y1 <= y2 + h1 &&
            y2 <= y1 + h2;
    }
    /**
     * Only pure white (0xFFFFFF) is drawn in the color c; any other value gets the fixed two-tone
     * orange. After the two passes the clip is reset to the full view at the scroll origin, which
     * replaces any clip the caller had set.
     */
    public static void drawShadowText(Graphics g, String text, int x, int y,
                                      int anchor, int c) {
        if (c == 0xFFFFFF) {
			g.setColor(c);
			g.drawString(text, x, y, anchor);
        } else {
            // two-tone text: light orange on top, darker orange from y + 8 down
			g.setClip(MapView.scrollX, y, 176, 20);
        	g.setColor(255, 180, 21);
        	g.drawString(text, x, y, anchor);
        	g.setClip(MapView.scrollX, y + 8, 176, 20);
        	g.setColor(217, 128, 0);
        	g.drawString(text, x, y, anchor);
        	g.setClip(MapView.scrollX, MapView.scrollY, 176, 208);
        }
    }
	
	/**
	 * Every queue method calls this last, after all fields of nextSlot are written, so the slot
	 * recorded in drawQueue is complete. Because nextSlot wraps, the slot written 200 calls
	 * earlier is overwritten.
	 */
	private static void advanceSlot() {
		drawQueue[queueTail++] = nextSlot;
		if (++nextSlot == MAX_DRAW) {
			nextSlot = 0;
		}
	}

    /**
     * Paints one slot, where idx is a slot number such as an entry of drawQueue; the slot's type
     * code picks the primitive.
     */
    public static void drawQueued(Graphics g, int idx) {
        int yval;
        switch (type[idx]) {
        case KIND_0: 
            yval = posY[idx];
            // Unless the anchor is TOP|LEFT (0x14), posY is taken as the bottom edge, so posY 100
            // with height 30 draws from y 70.
            if (options[idx] != (0x10 | 4))
                yval = posY[idx] - height[idx];
            g.setColor(color[idx]);
            if (filled[idx])
                g.fillRoundRect(posX[idx], yval,
                                width[idx], height[idx], arcWidth[idx],
                                arcHeight[idx]);
            else
                g.drawRoundRect(posX[idx], yval,
                                width[idx], height[idx], arcWidth[idx],
                                arcHeight[idx]);
            break;
        case KIND_1: 
            yval = posY[idx];
            if (options[idx] != (0x10 | 4))
                yval = posY[idx] - height[idx];
            g.setColor(color[idx]);
            if (filled[idx])
                g.fillRect(posX[idx], yval, width[idx], height[idx]);
            else
                g.drawRect(posX[idx], yval, width[idx], height[idx]);
            break;
        case KIND_2: 
            yval = posY[idx];
            // 20 equals 0x10 | 4, so this is the same TOP|LEFT test as above.
            if (options[idx] != 20)
                yval = posY[idx] - height[idx];
            g.setColor(color[idx]);
            // For arcs, arcWidth and arcHeight are passed as the start angle and the arc angle.
            if (filled[idx])
                g.fillArc(posX[idx], yval,
                          width[idx], height[idx], arcWidth[idx], arcHeight[idx]);
            else
                g.drawArc(posX[idx], yval,
                          width[idx], height[idx], arcWidth[idx], arcHeight[idx]);
            break;
        case KIND_3: 
            g.setColor(color[idx]);
            // For lines, width and height hold the end point instead of a size.
            g.drawLine(posX[idx], posY[idx], width[idx], height[idx]);
            break;
        case KIND_4: 
            drawShadowText(g, text[idx],
                           posX[idx], posY[idx], options[idx], color[idx]);
            break;
        case KIND_5: 
            // transforms carries the transform code that drawRegion maps to a Sprite transform.
            drawRegion(g, imageIndex[idx], posX[idx], posY[idx],
                       srcX[idx], srcY[idx], srcW[idx], srcH[idx],
                       options[idx], transforms[idx]);
            break;
        // Type codes outside 0 to 5 draw nothing.
        default: 
        }
    }
	/**
	 * Returns bit pos of value. For value 5 and pos 2, (5 >> 2) & 1 is 1, so the result is true.
	 */
	public static boolean testBit(short value, byte pos) {
		return ((value >> pos) & 1) == 1;
	}
}
