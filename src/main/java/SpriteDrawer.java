/*
 * Queues 2D draw requests (whole images, image regions, text, rectangles, arcs) into 400 parallel
 * per-slot arrays, culling each against a 240x320 screen with the TileMap camera before storing
 * it. Every add method fills the slot at queueIndex and ends with recordDraw, which appends that
 * slot to drawOrder and advances the wrapping cursor. drawSprite later renders one slot, turning
 * its world position into screen coordinates with the camera as it is at draw time. Images are
 * loaded lazily by id from a name table, from a packed resource file (loadImageMap), or as scaled
 * pixel copies held in a ten-slot cache. One image has its PNG palette rewritten, with the chunk
 * CRC recomputed, before it is decoded.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteDrawer {
    /**
     * Number of valid entries in drawOrder; recordDraw increments it and nothing in this class
     * resets or wraps it.
     */
    public static short drawOrderCount;
    /**
     * Next queue slot to fill; wraps from 399 back to 0, so the 401st entry recorded overwrites
     * slot 0.
     */
    private static int queueIndex;

    /**
     * One lazily loaded image per entry of imageNames; these are ids below 200 in drawImageRegion.
     */
    private static Image[] imageCache;
    /**
     * Read by drawImageRegion for ids of 1000 and above, at index id % 1000.
     */
    private static Image[] extraImages;
    private static String[] imageNames;
    /**
     * Two rows of images; loadImageMap fills row 1, which drawImageRegion reaches as ids 200 to
     * 399.
     */
    private static Image[][] mapImages;
    /**
     * Decoded ARGB pixels of images drawn scaled (kind 6), one array per cache slot.
     */
    private static int[][] pixelBuffers;
    /**
     * Packed key per pixelBuffers slot: image index in the high bits, then width and height bytes;
     * -1 marks an empty slot.
     */
    private static int[] pixelCacheIds;
    /**
     * Scratch output buffer, rebuilt for every scaled draw.
     */
    private static int[] scaledPixels;
    /**
     * Queue slots in the order they were recorded; each listed value is a valid index for
     * drawSprite.
     */
    public static int[] drawOrder;
    /**
     * Source rectangle inside the image for kind-5 entries; kind 6 reuses regionX as the scale in
     * percent.
     */
    private static short[] regionX;
    private static short[] regionY;
    private static short[] regionWidth;
    private static short[] regionHeight;
    /**
     * World coordinates of each entry; drawSprite subtracts the camera from them.
     */
    private static short[] posX;
    private static short[] posY;
    /**
     * Shape size for kinds 0 to 2; the arc fields are corner radii for kind 0 and start and arc
     * angles for kind 2.
     */
    private static short[] rectWidth;
    private static short[] rectHeight;
    private static short[] arcWidth;
    private static short[] arcHeight;
    /**
     * Per-slot depth, package-visible unlike most queue fields; drawSprite itself does not read
     * it.
     */
    static short[] depth;
    private static short[] imageId;
    private static int[] anchor;
    private static byte[] flipMode;
    private static boolean[] filled;
    private static int[] color;
    private static String[] text;
    /**
     * Entry kind: 0 rounded rect, 1 rect, 2 arc, 4 text, 5 image region, 6 scaled image.
     */
    private static byte[] type;
    /**
     * CRC-32 table used by fixImageChecksum, built in the second static block.
     */
    private static int[] crcTable;

    static {
        // Index i of the name array is image id i for getImage, and each name resolves to
        // /images/<name>.png.
        SpriteDrawer.imageCache = new Image[(SpriteDrawer.imageNames = new String[] { "addlifeeft", "arrow", "back", "battleui", "box", "buff", "cantalk", "cp", "debuff", "emy_bing1", "emy_bing2", "emy_bing3", "emy_fang1", "emy_fang2", "emy_fang3", "emy_fashi1", "emy_fashi2", "emy_fashi3", "emy_gaoqiu", "emy_han", "emy_jiang1", "emy_jiang2", "emy_jiang3", "emy_liao1", "emy_liao2", "emy_liao3", "emy_qiangdao1", "emy_qiangdao2", "emy_qiangdao3", "emy_shanzei1", "emy_shanzei2", "emy_shanzei3", "emy_snake1", "emy_snake2", "emy_snake3", "emy_song1", "emy_song2", "emy_song3", "emy_tiger1", "emy_tiger2", "emy_tiger3", "emy_tong", "emy_tufei1", "emy_tufei2", "emy_tufei3", "emy_wolf1", "emy_wolf2", "emy_wolf3", "emy_xiaotou1", "emy_xiaotou2", "emy_xiaotou3", "emy_zhouang", "equicon", "equicon1", "fire", "firebone", "flag", "floatgrass", "fog", "foodjar", "gamebg_tent", "grassbuttom", "hiteft", "hiteft2", "hitpower", "house1", "house2", "hpnum", "itemicon", "load", "mainword", "maptile", "mark", "menuarrow", "menuback", "menubox", "menuword", "midmenuarrow", "midmenuheadbox", "miss", "monternet", "npc_bing", "npc_chaijin", "npc_chicken", "npc_daoju", "npc_dog", "npc_gaoqiu", "npc_gu", "npc_han", "npc_hei", "npc_hu", "npc_kid", "npc_lujunyi", "npc_luzhishen", "npc_lvguan", "npc_nan1", "npc_nan2", "npc_nv1", "npc_nv2", "npc_old", "npc_ruan", "npc_shijin", "npc_snake", "npc_song", "npc_sun", "npc_tong", "npc_wei1", "npc_wei2", "npc_wei3", "npc_wuqi", "npc_yang", "npc_zhouang", "num", "openimg", "rack", "reply", "ring", "role_gongsun", "role_gongsun2", "role_likui", "role_likui2", "role_linchong", "role_linchong2", "role_wusong", "role_wusong2", "role_wuyong", "role_wuyong2", "rolehead", "rolevauleword", "skill", "skill_fire0", "skill_fire1", "skill_fire2", "skill_land0", "skill_land1", "skill_land2", "skill_light0", "skill_light1", "skill_light2", "skill_water0", "skill_water1", "skill_water2", "skill_water3", "sp1", "sp2", "tasksign", "tenttop", "top", "tower", "vaulenum", "warbg_boat", "warbg_grass", "warbg_hole", "warbg_montine", "waricon", "npc_laohu" }).length];
        SpriteDrawer.extraImages = new Image[SpriteDrawer.imageNames.length];
        SpriteDrawer.mapImages = new Image[2][];
        SpriteDrawer.pixelBuffers = new int[10][];
        // All ten slots start empty; -1 >> 16 is still -1, so no non-negative image index can
        // match an empty slot.
        SpriteDrawer.pixelCacheIds = new int[] { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
        SpriteDrawer.scaledPixels = null;
        SpriteDrawer.queueIndex = 0;
        // 400 is the queue capacity shared by drawOrder and every per-slot array below.
        SpriteDrawer.drawOrder = new int[400];
        SpriteDrawer.drawOrderCount = 0;
        SpriteDrawer.regionX = new short[400];
        SpriteDrawer.regionY = new short[400];
        SpriteDrawer.regionWidth = new short[400];
        SpriteDrawer.regionHeight = new short[400];
        SpriteDrawer.posX = new short[400];
        SpriteDrawer.posY = new short[400];
        SpriteDrawer.rectWidth = new short[400];
        SpriteDrawer.rectHeight = new short[400];
        SpriteDrawer.arcWidth = new short[400];
        SpriteDrawer.arcHeight = new short[400];
        SpriteDrawer.depth = new short[400];
        SpriteDrawer.imageId = new short[400];
        SpriteDrawer.anchor = new int[400];
        SpriteDrawer.flipMode = new byte[400];
        SpriteDrawer.filled = new boolean[400];
        SpriteDrawer.color = new int[400];
        SpriteDrawer.text = new String[400];
        SpriteDrawer.type = new byte[400];
    }
    
    /**
     * On any failure it prints the name and stack trace and returns null, which getImage stores,
     * so the next getImage call tries again.
     */
    private static Image loadImage(String s) {
        try {
            return Image.createImage("/images/" + s + ".png");
        }
        catch (Exception e) {
            System.out.println("imgName:" + s);
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * Dropping the reference makes the next getImage(img) decode the resource again.
     */
    public static void releaseImage(int img) {
        SpriteDrawer.imageCache[img] = null;
    }
    
    /**
     * Nulls every cache entry whose index is absent from keep; keep {2, 5} frees all but images 2
     * and 5, and an empty keep frees everything.
     */
    public static void releaseImagesExcept(int[] keep) {
        for (int i = 0; i < SpriteDrawer.imageCache.length; ++i) {
            boolean release = true;
            for (int j = 0; j < keep.length; ++j) {
                if (keep[j] == i) {
                    release = false;
                    break;
                }
            }
            if (release) {
                SpriteDrawer.imageCache[i] = null;
            }
        }
    }
    
    /**
     * Same scan over the two rows of mapImages; keep {1} frees row 0 and keeps the images loaded
     * by loadImageMap.
     */
    public static void releaseMapImagesExcept(int[] keep) {
        for (int i = 0; i < SpriteDrawer.mapImages.length; ++i) {
            boolean release = true;
            for (int j = 0; j < keep.length; ++j) {
                if (keep[j] == i) {
                    release = false;
                    break;
                }
            }
            if (release) {
                SpriteDrawer.mapImages[i] = null;
            }
        }
    }
    
    /**
     * Text skips the inView test, so every call takes a queue slot whatever its position.
     */
    public static void addText(final byte ignored, final String text, final int posX, final int posY, final int anchor, final int color, final int depth) {
        SpriteDrawer.text[SpriteDrawer.queueIndex] = text;
        SpriteDrawer.type[SpriteDrawer.queueIndex] = 4;
        SpriteDrawer.posX[SpriteDrawer.queueIndex] = (short)posX;
        SpriteDrawer.posY[SpriteDrawer.queueIndex] = (short)posY;
        SpriteDrawer.anchor[SpriteDrawer.queueIndex] = anchor;
        SpriteDrawer.color[SpriteDrawer.queueIndex] = color;
        SpriteDrawer.depth[SpriteDrawer.queueIndex] = (short)depth;
        recordDraw();
    }
    
    /**
     * Queues kind 2, which drawSprite draws with drawArc or fillArc, so arcWidth and arcHeight
     * arrive there as start angle and arc angle in degrees. As with every culled add method,
     * anchors other than 20 and 36 fail inView and nothing is queued.
     */
    public static void addShape(final byte ignored, final int posX, final int posY, final int rectWidth, final int rectHeight, final int arcWidth, final int arcHeight, final boolean filled, final int anchor, final int color, final int depth) {
        if (inView(posX, posY, rectWidth, rectHeight, anchor)) {
            SpriteDrawer.type[SpriteDrawer.queueIndex] = 2;
            SpriteDrawer.posX[SpriteDrawer.queueIndex] = (short)posX;
            SpriteDrawer.posY[SpriteDrawer.queueIndex] = (short)posY;
            SpriteDrawer.rectWidth[SpriteDrawer.queueIndex] = (short)rectWidth;
            SpriteDrawer.rectHeight[SpriteDrawer.queueIndex] = (short)rectHeight;
            SpriteDrawer.arcWidth[SpriteDrawer.queueIndex] = (short)arcWidth;
            SpriteDrawer.arcHeight[SpriteDrawer.queueIndex] = (short)arcHeight;
            SpriteDrawer.filled[SpriteDrawer.queueIndex] = filled;
            SpriteDrawer.anchor[SpriteDrawer.queueIndex] = anchor;
            SpriteDrawer.color[SpriteDrawer.queueIndex] = color;
            SpriteDrawer.depth[SpriteDrawer.queueIndex] = (short)depth;
            recordDraw();
        }
    }
    
    /**
     * Queues kind 1, a plain axis-aligned rectangle, under the same culling as addShape.
     */
    public static void addRectShape(final byte ignored, final int posX, final int posY, final int rectWidth, final int rectHeight, final boolean filled, final int anchor, final int color, final int depth) {
        if (inView(posX, posY, rectWidth, rectHeight, anchor)) {
            SpriteDrawer.type[SpriteDrawer.queueIndex] = 1;
            SpriteDrawer.posX[SpriteDrawer.queueIndex] = (short)posX;
            SpriteDrawer.posY[SpriteDrawer.queueIndex] = (short)posY;
            SpriteDrawer.rectWidth[SpriteDrawer.queueIndex] = (short)rectWidth;
            SpriteDrawer.rectHeight[SpriteDrawer.queueIndex] = (short)rectHeight;
            SpriteDrawer.anchor[SpriteDrawer.queueIndex] = anchor;
            SpriteDrawer.filled[SpriteDrawer.queueIndex] = filled;
            SpriteDrawer.color[SpriteDrawer.queueIndex] = color;
            SpriteDrawer.depth[SpriteDrawer.queueIndex] = (short)depth;
            recordDraw();
        }
    }
    
    /**
     * Sizes come from getImage, which loads the image if needed, so img must be an id below
     * imageNames.length; the stored region covers the whole image.
     */
    public static void addImage(final int img, final int posX, final int posY, final int anchor, final byte flipMode, final int depth) {
        if (inView(posX, posY, getImage(img).getWidth(), getImage(img).getHeight(), anchor)) {
            SpriteDrawer.imageId[SpriteDrawer.queueIndex] = (short)img;
            SpriteDrawer.posX[SpriteDrawer.queueIndex] = (short)posX;
            SpriteDrawer.posY[SpriteDrawer.queueIndex] = (short)posY;
            SpriteDrawer.regionX[SpriteDrawer.queueIndex] = 0;
            SpriteDrawer.regionY[SpriteDrawer.queueIndex] = 0;
            SpriteDrawer.regionWidth[SpriteDrawer.queueIndex] = (short)getImage(img).getWidth();
            SpriteDrawer.regionHeight[SpriteDrawer.queueIndex] = (short)getImage(img).getHeight();
            SpriteDrawer.anchor[SpriteDrawer.queueIndex] = anchor;
            SpriteDrawer.flipMode[SpriteDrawer.queueIndex] = flipMode;
            SpriteDrawer.depth[SpriteDrawer.queueIndex] = (short)depth;
            SpriteDrawer.type[SpriteDrawer.queueIndex] = 5;
            recordDraw();
        }
    }
    
    /**
     * The visibility test and the stored anchor are always 36 (bottom-left), so y is the bottom
     * edge of the drawn region whatever anchor is passed.
     */
    public static void addImageRegion(final int img, final int x, final int y, final int srcX, final int srcY, final int width, final int height, final int anchor, final byte flipMode, final int depth) {
        if (inView(x, y, width, height, 36)) {
            SpriteDrawer.imageId[SpriteDrawer.queueIndex] = (short)img;
            SpriteDrawer.posX[SpriteDrawer.queueIndex] = (short)x;
            SpriteDrawer.posY[SpriteDrawer.queueIndex] = (short)y;
            SpriteDrawer.regionX[SpriteDrawer.queueIndex] = (short)srcX;
            SpriteDrawer.regionY[SpriteDrawer.queueIndex] = (short)srcY;
            SpriteDrawer.regionWidth[SpriteDrawer.queueIndex] = (short)width;
            SpriteDrawer.regionHeight[SpriteDrawer.queueIndex] = (short)height;
            SpriteDrawer.anchor[SpriteDrawer.queueIndex] = 36;
            SpriteDrawer.flipMode[SpriteDrawer.queueIndex] = flipMode;
            SpriteDrawer.depth[SpriteDrawer.queueIndex] = (short)depth;
            SpriteDrawer.type[SpriteDrawer.queueIndex] = 5;
            recordDraw();
        }
    }
    
    // Queues the text twice with the shadow color (offset right and up-right), then once with the
    // main color
    public static void addTextLines(final byte ignored, final String s, final int x, final int y, final int anchor, final int shadowColor, final int textColor, final int depth) {
        // Each recordDraw advances queueIndex, so the three copies fill three consecutive slots
        // and appear in drawOrder with both shadow copies before the main text.
        SpriteDrawer.text[SpriteDrawer.queueIndex] = s;
        SpriteDrawer.type[SpriteDrawer.queueIndex] = 4;
        SpriteDrawer.posX[SpriteDrawer.queueIndex] = (short)(x + 1);
        SpriteDrawer.posY[SpriteDrawer.queueIndex] = (short)y;
        SpriteDrawer.anchor[SpriteDrawer.queueIndex] = anchor;
        SpriteDrawer.color[SpriteDrawer.queueIndex] = shadowColor;
        SpriteDrawer.depth[SpriteDrawer.queueIndex] = (short)depth;
        recordDraw();
        SpriteDrawer.text[SpriteDrawer.queueIndex] = s;
        SpriteDrawer.type[SpriteDrawer.queueIndex] = 4;
        SpriteDrawer.posX[SpriteDrawer.queueIndex] = (short)(x + 1);
        SpriteDrawer.posY[SpriteDrawer.queueIndex] = (short)(y - 1);
        SpriteDrawer.anchor[SpriteDrawer.queueIndex] = anchor;
        SpriteDrawer.color[SpriteDrawer.queueIndex] = shadowColor;
        SpriteDrawer.depth[SpriteDrawer.queueIndex] = (short)depth;
        recordDraw();
        SpriteDrawer.text[SpriteDrawer.queueIndex] = s;
        SpriteDrawer.type[SpriteDrawer.queueIndex] = 4;
        SpriteDrawer.posX[SpriteDrawer.queueIndex] = (short)x;
        SpriteDrawer.posY[SpriteDrawer.queueIndex] = (short)y;
        SpriteDrawer.anchor[SpriteDrawer.queueIndex] = anchor;
        SpriteDrawer.color[SpriteDrawer.queueIndex] = textColor;
        SpriteDrawer.depth[SpriteDrawer.queueIndex] = (short)depth;
        recordDraw();
    }
    
    /**
     * region holds {srcX, srcY, width, height} as bytes, limiting each to -128..127; {16, 0, 8,
     * 12} draws an 8x12 area starting at (16, 0). No image is loaded here, so map and extra ids
     * can be queued.
     */
    public static void addImageBytes(final int img, final int posX, final int posY, final byte[] region, final int anchor, final byte flipMode, final int depth) {
        if (inView(posX, posY, region[2], region[3], anchor)) {
            SpriteDrawer.imageId[SpriteDrawer.queueIndex] = (short)img;
            SpriteDrawer.posX[SpriteDrawer.queueIndex] = (short)posX;
            SpriteDrawer.posY[SpriteDrawer.queueIndex] = (short)posY;
            SpriteDrawer.regionX[SpriteDrawer.queueIndex] = region[0];
            SpriteDrawer.regionY[SpriteDrawer.queueIndex] = region[1];
            SpriteDrawer.regionWidth[SpriteDrawer.queueIndex] = region[2];
            SpriteDrawer.regionHeight[SpriteDrawer.queueIndex] = region[3];
            SpriteDrawer.anchor[SpriteDrawer.queueIndex] = anchor;
            SpriteDrawer.flipMode[SpriteDrawer.queueIndex] = flipMode;
            SpriteDrawer.depth[SpriteDrawer.queueIndex] = (short)depth;
            SpriteDrawer.type[SpriteDrawer.queueIndex] = 5;
            recordDraw();
        }
    }
    
    /**
     * Short variant of addImageBytes for regions beyond byte range; like addImageRegion it always
     * tests and stores anchor 36.
     */
    public static void addImageShorts(final int img, final int posX, final int posY, final short[] region, final int anchor, final byte flipMode, final int depth) {
        if (inView(posX, posY, region[2], region[3], 36)) {
            SpriteDrawer.imageId[SpriteDrawer.queueIndex] = (short)img;
            SpriteDrawer.posX[SpriteDrawer.queueIndex] = (short)posX;
            SpriteDrawer.posY[SpriteDrawer.queueIndex] = (short)posY;
            SpriteDrawer.regionX[SpriteDrawer.queueIndex] = region[0];
            SpriteDrawer.regionY[SpriteDrawer.queueIndex] = region[1];
            SpriteDrawer.regionWidth[SpriteDrawer.queueIndex] = region[2];
            SpriteDrawer.regionHeight[SpriteDrawer.queueIndex] = region[3];
            SpriteDrawer.anchor[SpriteDrawer.queueIndex] = 36;
            SpriteDrawer.flipMode[SpriteDrawer.queueIndex] = flipMode;
            SpriteDrawer.depth[SpriteDrawer.queueIndex] = (short)depth;
            SpriteDrawer.type[SpriteDrawer.queueIndex] = 5;
            recordDraw();
        }
    }
    
    /**
     * Resolves the id first: below 200 through getImage, 1000 and up from extraImages, anything
     * between from mapImages[img / 200][img % 200]; 203 gives mapImages[1][3] and 1005 gives
     * extraImages[5].
     */
    public static void drawImageRegion(Graphics graphics, int img, final int x, final int y, int srcX, int srcY, int width, int height, final int anchor, final int flip) {
        Image image;
        if (img < 200) {
            image = getImage(img);
        }
        else if (img >= 1000) {
            image = SpriteDrawer.extraImages[img % 1000];
        }
        else {
            image = SpriteDrawer.mapImages[img / 200][img % 200];
        }
        // Maps flip codes to Sprite transform constants: 1 to TRANS_MIRROR (horizontal), 2 to
        // TRANS_MIRROR_ROT180 (vertical flip), 3 to TRANS_ROT180 (both); any other value draws
        // untransformed.
        int rightMap = 0;
        switch (flip) {
            case 1: {
                rightMap = 2;
                break;
            }
            case 2: {
                rightMap = 1;
                break;
            }
            case 3: {
                rightMap = 3;
                break;
            }
        }
        // Empty regions and negative source origins are skipped, since drawRegion throws
        // IllegalArgumentException for a region outside the image.
        if (width <= 0 || height <= 0 || srcX < 0 || srcY < 0) {
            return;
        }
        // Clamps the region to the image: width 32, srcX 20, width 16 becomes width 12.
        if (srcX + width > image.getWidth()) {
            width = image.getWidth() - srcX;
        }
        if (srcY + height > image.getHeight()) {
            height = image.getHeight() - srcY;
        }
        graphics.drawRegion(image, srcX, srcY, width, height, rightMap, x, y, anchor);
    }
    
    /**
     * Works in screen space by subtracting the TileMap camera. With anchor 20 (top-left) the entry
     * is kept if any part overlaps the screen: cameraX 100, posX 90, width 16 gives -10 > -16, so
     * it stays. With anchor 36 y is the bottom edge, kept when 0 < screenY < 320 + height.
     */
    private static boolean inView(final int posX, final int posY, final int rectWidth, final int rectHeight, final int anchor) {
        switch (anchor) {
            case 20: {
                if (posX - TileMap.cameraX > -rectWidth && posX - TileMap.cameraX < 240 && posY - TileMap.cameraY > -rectHeight && posY - TileMap.cameraY < 320) {
                    return true;
                }
                break;
            }
            case 36: {
                if (posX - TileMap.cameraX > -rectWidth && posX - TileMap.cameraX < 240 && posY - TileMap.cameraY > 0 && posY - TileMap.cameraY < 320 + rectHeight) {
                    return true;
                }
                break;
            }
        }
        return false;
    }
    
    // Rectangles are given by their bottom edge: y minus height is the top
    public static boolean rectsIntersect(final int x1, final int y1, final int w1, final int h1, final int x2, final int y2, final int w2, final int h2) {
        // Comparisons are inclusive, so rectangles that only share an edge intersect: (0,10,5,5)
        // and (5,10,5,5) give 0<=10, 5<=5, 5<=10, 5<=10, so true.
        final int top1 = y1 - h1;
        final int top2 = y2 - h2;
        return x1 <= x2 + w2 && x2 <= x1 + w1 && top1 <= top2 + h2 && top2 <= top1 + h1;
    }
    
    /**
     * The add methods fill the fields at queueIndex before calling this, so it must be their last
     * step; the cursor moves only after the slot is listed.
     */
    private static void recordDraw() {
        SpriteDrawer.drawOrder[SpriteDrawer.drawOrderCount++] = SpriteDrawer.queueIndex;
        if (++SpriteDrawer.queueIndex == 400) {
            SpriteDrawer.queueIndex = 0;
        }
    }
    
    /**
     * The camera is read here rather than when queuing, so a slot is placed by the camera position
     * current at draw time.
     */
    public static void drawSprite(final Graphics graphics, final int index) {
        final int screenX = SpriteDrawer.posX[index] - TileMap.cameraX;
        final int screenY = SpriteDrawer.posY[index] - TileMap.cameraY;
        switch (SpriteDrawer.type[index]) {
            case 5: {
                drawImageRegion(graphics, SpriteDrawer.imageId[index], screenX, screenY, SpriteDrawer.regionX[index], SpriteDrawer.regionY[index], SpriteDrawer.regionWidth[index], SpriteDrawer.regionHeight[index], SpriteDrawer.anchor[index], SpriteDrawer.flipMode[index]);
                break;
            }
            case 4: {
                final String s = SpriteDrawer.text[index];
                // Anchor 33 (BOTTOM|HCENTER) shifts text down by half of GameCanvas.lineHeight; a
                // lineHeight of 16 draws it 8 pixels lower.
                final int offsetY = (SpriteDrawer.anchor[index] == 33) ? (GameCanvas.lineHeight / 2) : 0;
                final int anchor = SpriteDrawer.anchor[index];
                final int textColor = SpriteDrawer.color[index];
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(textColor);
                graphics.drawString(s, screenX, screenY + offsetY, anchor);
                // Drops the string once it is drawn; the slot has to be filled again before its
                // text can be redrawn.
                SpriteDrawer.text[index] = null;
                break;
            }
            // Kinds 0, 1 and 2 share this layout: anchor 20 takes y as the top, any other anchor
            // takes it as the bottom, so y 100 with height 20 under anchor 36 gives top 80.
            case 0: {
                graphics.setClip(0, 0, 240, 320);
                int top = screenY;
                if (SpriteDrawer.anchor[index] != 20) {
                    top -= SpriteDrawer.rectHeight[index];
                }
                graphics.setColor(SpriteDrawer.color[index]);
                if (SpriteDrawer.filled[index]) {
                    graphics.fillRoundRect(screenX, top, SpriteDrawer.rectWidth[index], SpriteDrawer.rectHeight[index], SpriteDrawer.arcWidth[index], SpriteDrawer.arcHeight[index]);
                    break;
                }
                graphics.drawRoundRect(screenX, top, SpriteDrawer.rectWidth[index], SpriteDrawer.rectHeight[index], SpriteDrawer.arcWidth[index], SpriteDrawer.arcHeight[index]);
                break;
            }
            case 1: {
                graphics.setClip(0, 0, 240, 320);
                int top = screenY;
                if (SpriteDrawer.anchor[index] != 20) {
                    top -= SpriteDrawer.rectHeight[index];
                }
                graphics.setColor(SpriteDrawer.color[index]);
                if (SpriteDrawer.filled[index]) {
                    graphics.fillRect(screenX, top, SpriteDrawer.rectWidth[index], SpriteDrawer.rectHeight[index]);
                    break;
                }
                graphics.drawRect(screenX, top, SpriteDrawer.rectWidth[index], SpriteDrawer.rectHeight[index]);
                break;
            }
            case 2: {
                graphics.setClip(0, 0, 240, 320);
                int top = screenY;
                if (SpriteDrawer.anchor[index] != 20) {
                    top -= SpriteDrawer.rectHeight[index];
                }
                graphics.setColor(SpriteDrawer.color[index]);
                if (SpriteDrawer.filled[index]) {
                    // Here arcWidth and arcHeight are passed as startAngle and arcAngle.
                    graphics.fillArc(screenX, top, SpriteDrawer.rectWidth[index], SpriteDrawer.rectHeight[index], SpriteDrawer.arcWidth[index], SpriteDrawer.arcHeight[index]);
                    break;
                }
                graphics.drawArc(screenX, top, SpriteDrawer.rectWidth[index], SpriteDrawer.rectHeight[index], SpriteDrawer.arcWidth[index], SpriteDrawer.arcHeight[index]);
                break;
            }
            case 6: {
                // Scaled image: regionX holds the scale in percent; pixels are cached per image in
                // pixelBuffers
                final short id = SpriteDrawer.imageId[index];
                final short scale = SpriteDrawer.regionX[index];
                final int spriteAnchor = SpriteDrawer.anchor[index];
                final byte flip = SpriteDrawer.flipMode[index];
                // The byte cast keeps 0..127 unchanged and turns byte values -1..-128 into
                // 128..255 through 127 - value; byte -1 becomes 128.
                int imageIndex = (byte)id;
                if (imageIndex < 0) {
                    imageIndex = 127 - imageIndex;
                }
                int[] cached = null;
                int slot = 0;
                int freeSlot = 0;
                // Linear search: a matching key is a hit; the first empty slot ends the search
                // (slot is forced past the end) and is remembered for loading. If all ten slots
                // are taken, freeSlot stays 0 and slot 0 is overwritten.
                while (true) {
                    if (slot >= SpriteDrawer.pixelCacheIds.length) {
                        final Image loadImage = loadImage(SpriteDrawer.imageNames[imageIndex]);
                        final int width = loadImage.getWidth();
                        final int height = loadImage.getHeight();
                        SpriteDrawer.pixelBuffers[freeSlot] = new int[width * height];
                        loadImage.getRGB(SpriteDrawer.pixelBuffers[freeSlot], 0, width, 0, 0, width, height);
                        // Cache key packs image index, width and height
                        SpriteDrawer.pixelCacheIds[freeSlot] = (imageIndex << 16) + (width << 8) + height;
                        // cached is {slot, width, height}; image 5 at 40x60 packs to 5*65536 +
                        // 40*256 + 60 = 337980, and >>8 & 0xFF and & 0xFF give back 40 and 60.
                        cached = new int[] { freeSlot, SpriteDrawer.pixelCacheIds[freeSlot] >> 8 & 0xFF, SpriteDrawer.pixelCacheIds[freeSlot] & 0xFF };
                        break;
                    }
                    if (SpriteDrawer.pixelCacheIds[slot] >> 16 == imageIndex) {
                        cached = new int[] { slot, SpriteDrawer.pixelCacheIds[slot] >> 8 & 0xFF, SpriteDrawer.pixelCacheIds[slot] & 0xFF };
                        break;
                    }
                    if (SpriteDrawer.pixelCacheIds[slot] == -1) {
                        freeSlot = slot;
                        slot = SpriteDrawer.pixelCacheIds.length;
                    }
                    ++slot;
                }
                final int srcWidth = cached[1];
                final int srcHeight = cached[2];
                // Scale is in percent: a 40x60 image at 150 becomes 60x90, at 50 it becomes 20x30,
                // and at 0 it is empty and skipped below.
                final int scaledWidth = srcWidth * scale / 100;
                final int scaledHeight = srcHeight * scale / 100;
                SpriteDrawer.scaledPixels = null;
                SpriteDrawer.scaledPixels = new int[scaledWidth * scaledHeight];
                for (int i = 0; i < scaledHeight; ++i) {
                    final int rowStart = i * scaledWidth;
                    // Nearest-neighbour sampling: output row i reads source row i*100/scale, so at
                    // 150 row 89 reads row 59; column j reads j*srcWidth/scaledWidth, so column 59
                    // of 60 reads 39 of 40.
                    final int srcRowStart = i * 100 / scale * srcWidth;
                    final int flippedRowStart = (scaledHeight - i - 1) * scaledWidth;
                    for (int j = 0; j < scaledWidth; ++j) {
                        // Flip codes match drawImageRegion: 1 reverses the column, 2 the row, 3
                        // both; other codes leave the buffer zero, which is fully transparent.
                        switch (flip) {
                            case 0: {
                                SpriteDrawer.scaledPixels[rowStart + j] = SpriteDrawer.pixelBuffers[cached[0]][srcRowStart + j * srcWidth / scaledWidth];
                                break;
                            }
                            case 1: {
                                SpriteDrawer.scaledPixels[rowStart + scaledWidth - 1 - j] = SpriteDrawer.pixelBuffers[cached[0]][srcRowStart + j * srcWidth / scaledWidth];
                                break;
                            }
                            case 2: {
                                SpriteDrawer.scaledPixels[flippedRowStart + j] = SpriteDrawer.pixelBuffers[cached[0]][srcRowStart + j * srcWidth / scaledWidth];
                                break;
                            }
                            case 3: {
                                SpriteDrawer.scaledPixels[flippedRowStart + scaledWidth - 1 - j] = SpriteDrawer.pixelBuffers[cached[0]][srcRowStart + j * srcWidth / scaledWidth];
                                break;
                            }
                        }
                    }
                }
                // Centred horizontally on x, and drawn only when the left edge and screenY minus
                // height are both positive; anchor 20 uses screenY as the top, others as the
                // bottom. drawRGB with processAlpha true keeps the pixels' transparency.
                if (screenX - scaledWidth / 2 > 0 && screenY - scaledHeight > 0 && scaledWidth > 0 && scaledHeight > 0) {
                    graphics.drawRGB(SpriteDrawer.scaledPixels, 0, scaledWidth, screenX - scaledWidth / 2, (spriteAnchor != 20) ? (screenY - scaledHeight) : screenY, scaledWidth, scaledHeight, true);
                    break;
                }
                break;
            }
        }
    }
    
    public static boolean hasHighBit(final short value, final byte ignored) {
        // True exactly when bit 15 is set, that is when the short is negative: -1 gives true,
        // 32767 gives false.
        return (value >> 15 & 0x1) == 0x1;
    }
    
    /**
     * Package layout read in order: format short (65), entry count, each name as a length byte
     * plus UTF-8 bytes, then a start and end offset per entry, then the image data. The requested
     * names are decoded into mapImages[1], entry j for names[j].
     */
    public static void loadImageMap(final String[] names, final int ignored) {
        // String's class serves only as the anchor for the absolute resource path.
        final InputStream resourceAsStream = "".getClass().getResourceAsStream("/imgMapPackage.dat");
        String[] packageNames = null;
        short count = 0;
        try {
            // A wrong format value returns at once, leaving mapImages untouched.
            if (readShort(resourceAsStream) != 65) {
                System.out.println("map file format error");
                return;
            }
            count = readShort(resourceAsStream);
            packageNames = new String[count];
            for (int i = 0; i < packageNames.length; ++i) {
                final byte[] nameBytes = new byte[resourceAsStream.read()];
                resourceAsStream.read(nameBytes);
                packageNames[i] = new String(nameBytes, "UTF-8");
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        // Replacing row 1 releases the previous map images; loaded image j is drawn as id 200 + j.
        SpriteDrawer.mapImages[1] = null;
        SpriteDrawer.mapImages[1] = new Image[names.length];
        final int[] sortedIndices = new int[names.length];
        final int[] packageIndices = new int[names.length];
        // Records each requested name's package index twice: packageIndices keeps request order to
        // map results back to j, and sortedIndices is reordered below.
        for (int j = 0; j < names.length; ++j) {
            for (int k = 0; k < packageNames.length; ++k) {
                if (names[j].equals(packageNames[k])) {
                    packageIndices[j] = k;
                    sortedIndices[j] = k;
                }
            }
        }
        // Sort so the package can be read front to back
        for (int i = 0; i < sortedIndices.length; ++i) {
            for (int j = i + 1; j < sortedIndices.length; ++j) {
                if (sortedIndices[i] > sortedIndices[j]) {
                    // XOR swap; i < j, so the two operands are distinct elements and neither is
                    // zeroed.
                    sortedIndices[i] ^= sortedIndices[j];
                    sortedIndices[j] = (sortedIndices[i] ^ sortedIndices[j]);
                    sortedIndices[i] ^= sortedIndices[j];
                }
            }
        }
        try {
            // Start and end offset of each entry, stored as unsigned shorts
            final int[] offsets = new int[count << 1];
            for (int i = 0; i < offsets.length; ++i) {
                final short value = readShort(resourceAsStream);
                // Reads a signed short back as 0..65535, so -1 becomes 65535.
                offsets[i] = ((value < 0) ? (value + 65536) : value);
            }
            // Counts data-section bytes already passed; offsets are relative to the first byte
            // after the offset table.
            int position = 0;
            for (int i = 0; i < sortedIndices.length; ++i) {
                final int start = offsets[sortedIndices[i] << 1];
                final int length = offsets[(sortedIndices[i] << 1) + 1] - start;
                // Entry with start 500 and end 800 is 300 bytes long; with position 200 it skips
                // 300 bytes, reads 300, and position becomes 800. Ascending order keeps the gap
                // non-negative for distinct entries.
                final int gap = start - position;
                final byte[] data = new byte[length];
                resourceAsStream.skip(gap);
                resourceAsStream.read(data, 0, length);
                // Puts the decoded PNG in the requested slot whose package index is this entry.
                for (int j = 0; j < packageIndices.length; ++j) {
                    if (packageIndices[j] == sortedIndices[i]) {
                        SpriteDrawer.mapImages[1][j] = Image.createImage(data, 0, data.length);
                        break;
                    }
                }
                position = start + length;
            }
            resourceAsStream.close();
        }
        catch (Exception ex2) {
            ex2.printStackTrace();
        }
    }
    
    // Draws a number digit by digit from right to left
    public static void addNumber(int number, final int x, final int y, final byte[][] digitRegions, final int img, final int spacing, final int depth) {
        // Each digitRegions[d] is {srcX, srcY, width, height} for digit d. The units digit sits at
        // x and each further digit steps left by the width of the digit just drawn plus spacing:
        // 305 with 8-pixel digits and spacing 1 draws 5 at 100, 0 at 91, 3 at 82.
        int drawX = x;
        do {
            addImageBytes(img, drawX, y, digitRegions[number % 10], 36, (byte)0, depth);
            // The do-while draws at least one digit, so 0 is shown as a single 0.
            if (number / 10 <= 0) {
                break;
            }
            drawX = drawX - digitRegions[number % 10][2] - spacing;
            number /= 10;
        } while (true);
    }
    
    private static short readShort(final InputStream inputStream) throws IOException {
        // Big-endian: bytes 0x01 then 0x02 give 258.
        return (short)(inputStream.read() << 8 | inputStream.read());
    }
    
    // Replaces black palette entries of a PNG with white and recomputes the palette chunk's CRC
    private static void fixImageChecksum(final byte[] png, final int mode) {
        try {
            // A PNG starts with an 8-byte signature and a 25-byte IHDR chunk, so the next chunk's
            // length is bytes 33..36, its type 37..40 and its data from 41; this reads that length
            // big-endian.
            final int dataLength = (png[33] & 0xFF) << 24 | (png[34] & 0xFF) << 16 | (png[35] & 0xFF) << 8 | (png[36] & 0xFF);
            // Steps through the data three bytes at a time, one RGB palette entry each.
            for (int i = 41; i < dataLength + 41; i += 3) {
                int original = (png[i] & 0xFF) << 16 | (png[i + 1] & 0xFF) << 8 | (png[i + 2] & 0xFF);
                int rgb = original & 0xFFFFFF;
                switch (mode) {
                    case 0: {
                        if (rgb == 0) {
                            rgb = 16777215;
                            break;
                        }
                        break;
                    }
                }
                if (rgb != original) {
                    png[i] = (byte)(rgb >> 16);
                    // Shifting left 8 then right 16 leaves green in the low byte; the (short) cast
                    // then the byte store keeps blue.
                    png[i + 1] = (byte)(rgb << 8 >> 16);
                    png[i + 2] = (byte)(short)rgb;
                }
            }
            // A chunk CRC covers its type and data, so it runs from byte 37 for dataLength + 4
            // bytes and is written right after the data.
            final int crcOffset = dataLength + 41;
            final int length = crcOffset - 37;
            int pos = 37;
                        int crc = -1;
            int remaining = length;
            while (--remaining >= 0) {
                // Table-driven CRC-32: start from all ones, fold in one byte per step, complement
                // at the end.
                crc = (SpriteDrawer.crcTable[(crc ^ png[pos++]) & 0xFF] ^ crc >>> 8);
            }
            final long value = ~crc & 0xFFFFFFFFL;
            // The CRC is stored big-endian, as PNG requires.
            png[crcOffset] = (byte)(value >>> 24 & 0xFFL);
            png[crcOffset + 1] = (byte)(value >>> 16 & 0xFFL);
            png[crcOffset + 2] = (byte)(value >>> 8 & 0xFFL);
            png[crcOffset + 3] = (byte)(value & 0xFFL);
        }
        catch (Exception ex) {}
    }
    
    /**
     * Loads on first use and keeps the image until released; a failed load leaves the entry null,
     * so each later call tries again.
     */
    public static Image getImage(final int img) {
        if (SpriteDrawer.imageCache[img] == null) {
            // Image 143 is read as raw bytes and its palette rewritten by fixImageChecksum before
            // decoding; every other id is decoded straight from its resource.
            if (img == 143) {
                try {
                    final InputStream stream = "".getClass().getResourceAsStream("/images/" + SpriteDrawer.imageNames[(short)img] + ".png");
                    final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    int read;
                    while ((read = stream.read()) != -1) {
                        byteArrayOutputStream.write((byte)read);
                    }
                    stream.close();
                    final byte[] byteArray = byteArrayOutputStream.toByteArray();
                    fixImageChecksum(byteArray, 0);
                    SpriteDrawer.imageCache[img] = Image.createImage(byteArray, 0, byteArray.length);
                }
                catch (Exception ex) {
                    System.out.println("jb=" + ex);
                    ex.printStackTrace();
                }
            }
            else {
                SpriteDrawer.imageCache[img] = loadImage(SpriteDrawer.imageNames[img]);
            }
        }
        return SpriteDrawer.imageCache[img];
    }
    
    static {
        final int[] table = new int[10];
        table[1] = 174;
        table[2] = 342;
        table[3] = 500;
        table[4] = 643;
        table[5] = 766;
        table[6] = 866;
        table[7] = 940;
        table[8] = 985;
        table[9] = 1000;
        // CRC-32 lookup table
        SpriteDrawer.crcTable = new int[256];
        // Each entry shifts its byte value right eight times, xoring in the polynomial constant
        // whenever the bit shifted out is 1.
        for (int i = 0; i < 256; ++i) {
            int n = i;
            int bits = 8;
            while (--bits >= 0) {
                if ((n & 0x1) != 0x0) {
                    n = (-306674912 ^ n >>> 1);
                }
                else {
                    n >>>= 1;
                }
            }
            SpriteDrawer.crcTable[i] = n;
        }
    }
}
