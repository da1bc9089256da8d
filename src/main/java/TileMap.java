import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws a tile map through an off-screen image that wraps in both directions, so scrolling
 * repaints only the tile strips that came into view. Also holds the current stage's decorations.
 * stageObjects rows are {x, y, kind, flag, frame counter, column 5}. Kind picks the drawing in
 * render and the hit box in findObjectAt. A flag of 1 animates kinds 0 and 22. The counter is
 * advanced by render, and column 5 is not read here.
 */
final public class TileMap
{
    /**
     * Fixed at 240x320 by the constructor. These two values size the wrap buffer, set the visible
     * tile range, and set the camera clamp limits and the blit split in render.
     */
    static int   screenWidth;
    static int   screenHeight;
    /**
     * This is the pixel size of one tile. loadStage sets 16 so it can size the buffer, and loadMap
     * then overwrites it with the map file's value. Every pixel-to-cell conversion in this class
     * divides by it.
     */
    private static byte  tileWidth    = 0;
    static byte  tileHeight   = 0;
    /**
     * Holds {columns, rows}, each read as an unsigned byte and so ranging 0..255. tiles is laid
     * out column by column with this many cells.
     */
    int[]        mapSize      = new int[2];
    /**
     * One short per tile type, indexed by the low six bits of a tile byte. isWalkable passes it to
     * SpriteDrawer.hasHighBit with bit 15.
     */
    private short[]      tileFlags;
    /**
     * findObjectAt writes these while it scans. After a call they still hold the box of the last
     * listed kind it examined.
     */
    byte         objWidth;
    byte         objHeight;
    /**
     * One label per tile type, read from the map file and handed to SpriteDrawer.loadImageMap
     * right after loadMap.
     */
    private String[]     imageLabels;
    /**
     * The map pixel shown at the screen's top-left corner. scrollTo keeps it between 0 and the map
     * size minus the screen size, and render reads it both for the tile range and for the buffer
     * offset.
     */
    static int   cameraX;
    static int   cameraY;
    /**
     * One byte per cell at index col * rows + row. The low six bits pick tile type and image 200 +
     * type, and the top two bits go to SpriteDrawer as a transform. A value of -1 marks an empty
     * cell, which is painted black and counts as walkable.
     */
    private byte[]       tiles;
    private byte         currentStage;
    private static BattleScreen game        = null;
    public static short[][] stageObjects  = null;
    /**
     * The screen point where scrollTo and the clamp methods place their target. For a 240x320
     * screen this is (120, 180), which is 20 pixels below the vertical middle.
     */
    private int          centerX;
    private int          centerY;
    /**
     * The tile image wraps in both directions. Map pixel (px, py) is kept at (px % bufferWidth, py
     * % bufferHeight), so each column or row of tiles has a fixed slot that is reused.
     */
    private Image        imgBuffer    = null;
    /**
     * The screen is rounded down to whole tiles and then two tiles are added. That gives 272 (17
     * columns) by 352 (22 rows), which is exactly the col1..col2 by row1..row2 range that render
     * keeps painted.
     */
    private int          bufferWidth;
    private int          bufferHeight;
    /**
     * While set, the next render fills the whole buffer instead of only the strips that scrolled
     * in. loadStage sets it.
     */
    private boolean      redraw;
    /**
     * These hold the tile range now painted in the buffer. render compares them with the new range
     * to decide which strips to paint.
     */
    private int          curCol1;
    private int          curRow1;
    private int          curCol2;
    private int          curRow2;
    String title;

    public TileMap(BattleScreen game, int scrW, int scrH)
    {
        // The buffer, the centre point and the camera limits all derive from this 240x320 size
        // once loadStage runs.
        TileMap.screenWidth = 240;
        TileMap.screenHeight = 320;
        resetCamera(0, 0);
        TileMap.game = game;
    }

    public static void resetCamera(int x, int y)
    {
        // Puts the view at the map's top-left corner.
        TileMap.cameraX = 0;
        TileMap.cameraY = 0;
    }

    /**
     * Stages run 0..23. Another value matches no case, so no map file is read and tiles stays
     * null, while title and stageObjects keep the previous stage's values.
     */
    final public void loadStage(int stage)
    {
        currentStage = (byte)stage;
        tiles = null;
        // The old tile array is released and a collection is requested before the new buffer and
        // map arrays are allocated. This keeps the old map data from staying live alongside the
        // new.
        System.gc();
        // The old buffer image is released before createImage for the same reason. Otherwise both
        // images would be held during the allocation.
        imgBuffer = null;
        redraw = true;
        // 16x16 is used only to size the buffer. loadMap, called later in each case, replaces
        // tileWidth and tileHeight with the map file's own values.
        tileWidth = 16;
        tileHeight = 16;
        // Worked example: 240 - 240 % 16 + 32 = 272 and 320 - 320 % 16 + 32 = 352.
        bufferWidth = screenWidth - screenWidth % tileWidth + (tileWidth << 1);
        bufferHeight = screenHeight - screenHeight % tileHeight + (tileHeight << 1);
        imgBuffer = Image.createImage(bufferWidth, bufferHeight);
        centerX = screenWidth / 2;
        // 320 / 2 + 20 = 180, so a followed point sits 20 pixels below the screen middle.
        centerY = screenHeight / 2 + 20;
        // Cleared first so stages that set no enemyTypes leave it null. Stages 0, 1 and 2 also
        // leave chapter and enemyLevel unchanged.
        game.enemyTypes = null;
        switch(currentStage)
        {
        case 0:
            title = "军营大帐";
            // In every case loadMap runs before SpriteDrawer.loadImageMap, because loadMap fills
            // the imageLabels array that loadImageMap receives.
            loadMap("/map/m1_1.dat");
            game.enemyTypes = null;
            SpriteDrawer.loadImageMap(imageLabels, 1);
            stageObjects = null;
            break;
        case 1:
            title = "前线军营";
            loadMap("/map/m1_2.dat");
            game.enemyTypes = null;
            SpriteDrawer.loadImageMap(imageLabels, 1);
            // Row layout is {x, y, kind, flag, counter, column 5}. The kind-4 row that starts with
            // counter 4 steps to 5 on its first render and so shows frame 2. The other kind-4 row
            // steps from 0 to 1 and shows frame 0, so the two rows animate out of step.
            stageObjects = new short[][] {
                {48, 112, 2, 0, 0, 0
            }, {
                192, 112, 2, 0, 0, 0
            }, {
                32, 192, 4, 0, 4, 0
            }, {
                48, 224, 4, 0, 0, 0
            }, {
                32, 208, 5, 0, 0, 0
            }, {
                224, 208, 5, 0, 0, 0
            }, {
                96, 96, 1, 0, 0, 0
            }, {
                160, 96, 1, 0, 0, 0
            }, {
                32, 256, 6, 0, 0, 0
            }, {
                240, 256, 6, 0, 0, 0
            }, {
                64, 304, 3, 0, 0, 0
            }, {
                208, 304, 3, 0, 0, 0
            }
        };
            break;
        case 2:
            loadMap("/map/m1_3.dat");
            title = "梁山大寨";
            SpriteDrawer.loadImageMap(imageLabels, 1);
            // Kinds 7 through 13 are only drawn. findObjectAt tests none of them, so no row in
            // this table can be found by position.
            stageObjects = new short[][] {
                {64, 256, 8, 0, 0, 0
            }, {
                64, 592, 8, 0, 0, 0
            }, {
                544, 592, 8, 0, 0, 0
            }, {
                368, 528, 8, 0, 0, 0
            }, {
                64, 480, 7, 0, 0, 0
            }, {
                544, 368, 7, 0, 0, 0
            }, {
                544, 480, 7, 0, 0, 0
            }, {
                240, 528, 7, 0, 0, 0
            }, {
                64, 400, 9, 0, 0, 0
            }, {
                544, 288, 9, 0, 0, 0
            }, {
                256, 304, 10, 0, 0, 0
            }, {
                272, 528, 11, 0, 0, 0
            }, {
                400, 528, 12, 0, 0, 0
            }, {
                96, 256, 13, 0, 0, 0
            }
        };
            break;
        case 3:
            title = "梁山";
            loadMap("/map/m1.dat");
            // loadStage never clears battleBackground, so stages 0, 1 and 2 keep whatever value an
            // earlier stage set.
            game.battleBackground = 151;
            game.enemyTypes = new byte[] {
                0, 1, 2
            };
            game.enemyLevel = 3;
            SpriteDrawer.loadImageMap(imageLabels, 1);
            // In render, kinds 16 to 21 each select one 32x32 cell of image 71 at index kind - 14.
            // For example, kind 19 gives cell 5, taken from source (32, 32).
            stageObjects = new short[][] {
                {112, 208, 19, 0, 0, 0
            }, {
                96, 544, 21, 0, 0, 0
            }, {
                352, 176, 17, 0, 0, 0
            }, {
                464, 720, 16, 0, 0, 0
            }, {
                464, 144, 20, 0, 0, 0
            }, {
                464, 32, 16, 0, 0, 0
            }, {
                192, 32, 16, 0, 0, 0
            }
        };
            break;
        case 4:
            title = "盗贼树林东";
            loadMap("/map/m1_4.dat");
            game.battleBackground = 151;
            game.enemyTypes = new byte[] {
                5, 6, 9
            };
            game.enemyLevel = 5;
            SpriteDrawer.loadImageMap(imageLabels, 1);
            stageObjects = null;
            break;
        case 5:
            title = "盗贼树林中";
            loadMap("/map/m1_5.dat");
            game.battleBackground = 151;
            game.enemyTypes = new byte[] {
                8, 6, 7, 9
            };
            game.enemyLevel = 7;
            SpriteDrawer.loadImageMap(imageLabels, 1);
            stageObjects = new short[][] {
                {352, 288, 7, 0, 0, 0
            }, {
                128, 432, 7, 0, 0, 0
            }
        };
            break;
        case 6:
            title = "盗贼树林西";
            loadMap("/map/m1_6.dat");
            game.battleBackground = 151;
            game.enemyTypes = new byte[] {
                5, 8, 7
            };
            game.enemyLevel = 9;
            SpriteDrawer.loadImageMap(imageLabels, 1);
            stageObjects = null;
            break;
        case 7:
            title = "昆幽洞一层";
            loadMap("/map/m1_7.dat");
            game.enemyTypes = new byte[] {
                5, 6, 9
            };
            game.enemyLevel = 12;
            game.battleBackground = 152;
            SpriteDrawer.loadImageMap(imageLabels, 1);
            stageObjects = null;
            break;
        case 8:
            title = "昆幽洞二层";
            loadMap("/map/m1_8.dat");
            game.battleBackground = 152;
            game.enemyTypes = new byte[] {
                5, 6, 9
            };
            game.enemyLevel = 15;
            SpriteDrawer.loadImageMap(imageLabels, 1);
            stageObjects = null;
            break;
        case 9:
            title = "昆幽洞三层";
            loadMap("/map/m1_9.dat");
            game.battleBackground = 152;
            game.enemyTypes = new byte[] {
                5, 6, 9
            };
            game.enemyLevel = 18;
            SpriteDrawer.loadImageMap(imageLabels, 1);
            stageObjects = null;
            break;
        case 10:
            title = "白石岭";
            loadMap("/map/m1_10.dat");
            game.enemyTypes = new byte[] {
                3, 4, 9
            };
            game.enemyLevel = 20;
            game.battleBackground = 153;
            SpriteDrawer.loadImageMap(imageLabels, 1);
            // All eight rows have flag 0, and render draws kind 0 only when the flag is 1. Their
            // counters alternate 1 and 0, so once the flag is set, neighbouring rows start on
            // different frames.
            stageObjects = new short[][] {
                {112, 576, 0, 0, 1, 0
            }, {
                160, 576, 0, 0, 0, 0
            }, {
                112, 560, 0, 0, 0, 0
            }, {
                160, 560, 0, 0, 1, 0
            }, {
                112, 544, 0, 0, 1, 0
            }, {
                160, 544, 0, 0, 0, 0
            }, {
                112, 528, 0, 0, 0, 0
            }, {
                160, 528, 0, 0, 1, 0
            }
        };
            break;
        case 11:
            title = "济州城";
            loadMap("/map/m1_11.dat");
            game.enemyTypes = new byte[] {
                3, 4, 12
            };
            game.enemyLevel = 56;
            game.battleBackground = 151;
            SpriteDrawer.loadImageMap(imageLabels, 1);
            // The five kind-22 rows always draw their base image, and findObjectAt gives them a
            // 32x32 box. The counter values 1 and 0 stagger the overlay frames for any row whose
            // flag is set to 1.
            stageObjects = new short[][] {
                {384, 368, 22, 0, 1, 0
            }, {
                384, 400, 22, 0, 0, 0
            }, {
                416, 400, 22, 0, 1, 0
            }, {
                448, 400, 22, 0, 0, 0
            }, {
                448, 368, 22, 0, 1, 0
            }, {
                448, 224, 7, 0, 0, 0
            }, {
                192, 384, 7, 0, 0, 0
            }, {
                272, 512, 7, 0, 0, 0
            }, {
                160, 576, 8, 0, 0, 0
            }, {
                560, 544, 8, 0, 0, 0
            }, {
                64, 448, 9, 0, 0, 0
            }, {
                464, 512, 9, 0, 0, 0
            }, {
                304, 608, 9, 0, 0, 0
            }, {
                592, 448, 9, 0, 0, 0
            }
        };
            break;
        case 12:
            title = "景林南";
            loadMap("/map/m2_1.dat");
            game.enemyTypes = new byte[] {
                5, 6, 7, 8, 9
            };
            game.enemyLevel = 25;
            game.battleBackground = 153;
            SpriteDrawer.loadImageMap(imageLabels, 1);
            stageObjects = null;
            break;
        case 13:
            title = "景林中";
            loadMap("/map/m2_2.dat");
            game.enemyTypes = new byte[] {
                5, 6, 7, 8, 9
            };
            game.enemyLevel = 28;
            game.battleBackground = 153;
            SpriteDrawer.loadImageMap(imageLabels, 1);
            stageObjects = null;
            break;
        case 14:
            title = "景林北";
            loadMap("/map/m2_3.dat");
            game.enemyTypes = new byte[] {
                5, 6, 7, 8, 9
            };
            game.enemyLevel = 32;
            game.battleBackground = 153;
            SpriteDrawer.loadImageMap(imageLabels, 1);
            stageObjects = null;
            break;
        case 15:
            title = "蓟州";
            loadMap("/map/m2.dat");
            game.enemyTypes = new byte[] {
                0, 1, 2
            };
            game.enemyLevel = 35;
            game.battleBackground = 151;
            SpriteDrawer.loadImageMap(imageLabels, 1);
            stageObjects = new short[][] {
                {48, 384, 14, 0, 0, 0
            }, {
                176, 64, 16, 0, 0, 0
            }
        };
            break;
        case 16:
            title = "高唐村";
            loadMap("/map/m2_4.dat");
            // Sets enemyTypes to null again and leaves enemyLevel at the previous stage's value.
            game.enemyTypes = null;
            game.battleBackground = 151;
            SpriteDrawer.loadImageMap(imageLabels, 1);
            stageObjects = new short[][] {
                {432, 64, 7, 0, 0, 0
            }, {
                144, 64, 8, 0, 0, 0
            }, {
                416, 256, 8, 0, 0, 0
            }, {
                432, 400, 8, 0, 0, 0
            }, {
                224, 400, 9, 0, 0, 0
            }, {
                304, 144, 9, 0, 0, 0
            }, {
                176, 64, 13, 0, 0, 0
            }, {
                448, 256, 11, 0, 0, 0
            }, {
                464, 400, 12, 0, 0, 0
            }
        };
            break;
        case 17:
            title = "百草林南";
            loadMap("/map/m2_5.dat");
            game.enemyTypes = new byte[] {
                0, 1, 2
            };
            game.enemyLevel = 38;
            game.battleBackground = 151;
            SpriteDrawer.loadImageMap(imageLabels, 1);
            stageObjects = null;
            break;
        case 18:
            title = "百草林北";
            loadMap("/map/m2_6.dat");
            game.enemyTypes = new byte[] {
                0, 1, 2
            };
            game.enemyLevel = 42;
            game.battleBackground = 151;
            SpriteDrawer.loadImageMap(imageLabels, 1);
            stageObjects = null;
            break;
        case 19:
            title = "九幽洞一层";
            loadMap("/map/m2_7.dat");
            game.enemyTypes = new byte[] {
                3, 4, 10, 11, 12
            };
            game.enemyLevel = 45;
            game.battleBackground = 152;
            SpriteDrawer.loadImageMap(imageLabels, 1);
            stageObjects = null;
            break;
        case 20:
            title = "九幽洞二层";
            loadMap("/map/m2_8.dat");
            game.enemyTypes = new byte[] {
                3, 4, 10, 11, 12
            };
            game.enemyLevel = 48;
            game.battleBackground = 152;
            SpriteDrawer.loadImageMap(imageLabels, 1);
            stageObjects = null;
            break;
        case 21:
            title = "九幽洞三层";
            loadMap("/map/m2_9.dat");
            game.enemyTypes = new byte[] {
                3, 4, 10, 11, 12
            };
            game.enemyLevel = 52;
            game.battleBackground = 152;
            SpriteDrawer.loadImageMap(imageLabels, 1);
            stageObjects = null;
            break;
        case 22:
            title = "九幽洞中天";
            loadMap("/map/m2_10.dat");
            game.enemyTypes = new byte[] {
                3, 4, 10, 11, 12
            };
            game.enemyLevel = 52;
            game.battleBackground = 152;
            SpriteDrawer.loadImageMap(imageLabels, 1);
            stageObjects = null;
            break;
        case 23:
            title = "九幽洞洞底";
            loadMap("/map/m2_11.dat");
            game.enemyTypes = new byte[] {
                3, 4, 10, 11, 12
            };
            game.enemyLevel = 56;
            game.battleBackground = 152;
            SpriteDrawer.loadImageMap(imageLabels, 1);
            stageObjects = null;
            break;
        }
    }

    final public void render(Graphics g)
    {
        // In state 15 nothing is drawn. No animation counter advances, and the chapter-0 overlay
        // and scroll are skipped.
        if(GameCanvas.state == 15)
        {
            return;
        }
        int cx = cameraX;
        int cy = cameraY;
        Graphics buffG = imgBuffer.getGraphics();
        // With 16-pixel tiles, col2 = col1 + 16 and row2 = row1 + 21. That is 17 by 22 tiles, one
        // more than the screen holds on each axis, so partly visible tiles at both edges are
        // covered.
        int col1 = cx / tileWidth;
        int row1 = cy / tileHeight;
        int col2 = col1 + screenWidth / tileWidth + 1;
        int row2 = row1 + screenHeight / tileHeight + 1;
        // This is the first render after loadStage. The whole range is painted and becomes the
        // recorded range.
        if(redraw)
        {
            redraw = false;
            drawTiles(buffG, col1, row1, col2, row2);
            curCol1 = col1;
            curRow1 = row1;
            curCol2 = col2;
            curRow2 = row2;
        } else
        {
            // only the columns and rows that scrolled into view are drawn again
            if(curCol1 != col1)
            {
                // When the view has moved right, only the columns past the old right edge are
                // painted. They take the slots of columns that left on the left side. For example,
                // col1 going from 3 to 4 paints column 20, whose slot 320 % 272 = 48 is the one
                // column 3 used.
                if(curCol1 < col1)
                {
                    drawTiles(buffG, curCol2 + 1, row1, col2, row2);
                } else
                {
                    // When the view has moved left, the new columns col1..curCol1 - 1 are painted
                    // over the slots of columns that dropped off the right edge.
                    drawTiles(buffG, col1, row1, curCol1 - 1, row2);
                }
                curCol1 = col1;
                curCol2 = col2;
            }
            // Rows are handled after columns and use the already updated column range. After a
            // diagonal move, the corner tiles are painted by both passes.
            if(curRow1 != row1)
            {
                if(curRow1 < row1)
                {
                    drawTiles(buffG, col1, curRow2 + 1, col2, row2);
                } else
                {
                    drawTiles(buffG, col1, row1, col2, curRow1 - 1);
                }
                curRow1 = row1;
                curRow2 = row2;
            }
        }
        // bfOffX and bfOffY are where the view starts in the buffer. bfHeight holds the horizontal
        // end and bfWidth the vertical end, both taken modulo the buffer size. For cx = 100 the
        // view runs from 100 to 340 % 272 = 68, so it wraps across the buffer's right edge.
        int bfOffX = cx % bufferWidth;
        int bfOffY = cy % bufferHeight;
        int bfHeight = (cx + screenWidth) % bufferWidth;
        int bfWidth = (cy + screenHeight) % bufferHeight;
        // An end greater than the start means that axis does not wrap, so a single region copy
        // covers it.
        if(bfHeight > bfOffX)
        {
            if(bfWidth > bfOffY)
            {
                drawRegion(g, bfOffX, bfOffY, screenWidth, screenHeight, 0, 0);
            } else
            {
                // The view wraps vertically only. For cy = 100 the first copy takes buffer rows
                // 100..351 (252 rows) and the second takes rows 0..67 into the bottom 68 screen
                // rows.
                drawRegion(g, bfOffX, bfOffY, screenWidth, screenHeight - bfWidth, 0, 0);
                drawRegion(g, bfOffX, 0, screenWidth, bfWidth, 0, screenHeight - bfWidth);
            }
        } else
        if(bfWidth > bfOffY)
        {
            // Horizontal wrap only. For cx = 100, buffer columns 100..271 fill screen x 0..171,
            // and buffer columns 0..67 fill screen x 172..239.
            drawRegion(g, bfOffX, bfOffY, screenWidth - bfHeight, screenHeight, 0, 0);
            drawRegion(g, 0, bfOffY, bfHeight, screenHeight, screenWidth - bfHeight, 0);
        } else
        {
            // Both axes wrap, so the screen is built from four buffer corners. Each part's size is
            // the buffer edge minus the start, or the wrapped end.
            drawRegion(g, bfOffX, bfOffY, screenWidth - bfHeight, screenHeight - bfWidth, 0, 0);
            drawRegion(g, bfOffX, 0, screenWidth - bfHeight, bfWidth, 0, screenHeight - bfWidth);
            drawRegion(g, 0, bfOffY, bfHeight, screenHeight - bfWidth, screenWidth - bfHeight, 0);
            drawRegion(g, 0, 0, bfHeight, bfWidth, screenWidth - bfHeight, screenHeight - bfWidth);
        }
        // Each chest row is {x, y, state}. A state of 0 takes the 16x16 cell at source x 0 of
        // image 4, and any other state takes the cell at x 16.
        if(GameData.chests[game.chapter] != null)
        {
            for(int slot = 0; slot < GameData.chests[game.chapter].length; slot++)
            {
                SpriteDrawer.addImageRegion(4, GameData.chests[game.chapter][slot][0], GameData.chests[game.chapter][slot][1], GameData.chests[game.chapter][slot][2] == 0 ? 0 : 16, 0, 16, 16, 36, (byte)0, GameData.chests[game.chapter][slot][1] + 30);
            }

        }
        // The tile buffer is copied first and the chests and decorations are handed to
        // SpriteDrawer afterwards. Kinds without a case here draw nothing.
        if(stageObjects != null)
        {
            for(int i = 0; i < stageObjects.length; i++)
            {
                switch(stageObjects[i][2])
                {
                case 0:
                    // When the flag is 1, image 54 alternates between two 28x32 frames, one per
                    // render, drawn 14 pixels left of x. The counter must be 0 or 1 on entry,
                    // because it indexes the two-entry table before it is stepped.
                    if(stageObjects[i][3] == 1)
                    {
                        SpriteDrawer.addImageBytes(54, stageObjects[i][0] - 14, stageObjects[i][1], new byte[][] {
                            new byte[] {
                                0, 0, 28, 32
                            }, new byte[] {
                                28, 0, 28, 32
                            }
                        }[stageObjects[i][4]], 36, (byte)0, stageObjects[i][1] + 30);
                        stageObjects[i][4]++;
                        if(stageObjects[i][4] >= 2)
                        {
                            stageObjects[i][4] = 0;
                        }
                    }
                    break;

                case 1:
                    // Image 114 is drawn twice: once at x with byte 0, and once 16 pixels to the
                    // right with byte 1.
                    SpriteDrawer.addImage(114, stageObjects[i][0], stageObjects[i][1], 36, (byte)0, stageObjects[i][1] + 30);
                    SpriteDrawer.addImage(114, stageObjects[i][0] + 16, stageObjects[i][1], 36, (byte)1, stageObjects[i][1] + 30);
                    break;

                case 2:
                    // Image 146 is drawn 6 pixels right of x and 32 pixels above y.
                    SpriteDrawer.addImage(146, stageObjects[i][0] + 6, stageObjects[i][1] - 32, 36, (byte)0, stageObjects[i][1] + 30);
                    break;

                case 3:
                    // Image 148 is drawn at x - 13 with byte 0 and again at x with byte 1.
                    SpriteDrawer.addImage(148, stageObjects[i][0] - 13, stageObjects[i][1], 36, (byte)0, stageObjects[i][1] + 30);
                    SpriteDrawer.addImage(148, stageObjects[i][0], stageObjects[i][1], 36, (byte)1, stageObjects[i][1] + 30);
                    break;

                case 4:
                    // The counter steps on by one, wrapping at 6, and is mapped through
                    // {0,0,1,1,2,2}, so each of the three 19x33 frames shows for two renders.
                    SpriteDrawer.addImageBytes(59, stageObjects[i][0] - 2, stageObjects[i][1], new byte[][] {
                        new byte[] {
                            0, 0, 19, 33
                        }, new byte[] {
                            19, 0, 19, 33
                        }, new byte[] {
                            38, 0, 19, 33
                        }
                    }[new byte[] {
                        0, 0, 1, 1, 2, 2
                    }[stageObjects[i][4] = (short)((stageObjects[i][4] + 1) % 6)]], 36, (byte)0, stageObjects[i][1] + 30);
                    break;

                case 5:
                    // Same pattern with two 22x23 frames, each held for two renders; it wraps at 4.
                    SpriteDrawer.addImageBytes(55, stageObjects[i][0] - 3, stageObjects[i][1], new byte[][] {
                        new byte[] {
                            0, 0, 22, 23
                        }, new byte[] {
                            22, 0, 22, 23
                        }
                    }[new byte[] {
                        0, 0, 1, 1
                    }[stageObjects[i][4] = (short)((stageObjects[i][4] + 1) % 4)]], 36, (byte)0, stageObjects[i][1] + 30);
                    break;

                case 6:
                    // First the fixed 5x50 strip (region index 4 of image 56) is drawn at x + 6.
                    // The second draw below picks one of regions 0..3 together with a matching
                    // offset.
                    SpriteDrawer.addImageBytes(56, stageObjects[i][0] + 6, stageObjects[i][1], new byte[][] {
                        new byte[] {
                            0, 0, 22, 9
                        }, new byte[] {
                            0, 9, 22, 9
                        }, new byte[] {
                            0, 18, 22, 11
                        }, new byte[] {
                            0, 29, 23, 11
                        }, new byte[] {
                            23, 0, 5, 50
                        }
                    }[4], 36, (byte)0, stageObjects[i][1] + 30);
                    // counter % 8 is mapped through {0,0,1,1,2,2,3,3}, which picks both the region
                    // and its offset. Frame 0 is drawn at (x - 15, y - 37) and frame 3 at (x - 16,
                    // y - 35), for example.
                    SpriteDrawer.addImageBytes(56, stageObjects[i][0] + new byte[][] {
                        {-15, -15, -15, -16}, {
                            -37, -37, -35, -35
                        }
                    }[0][new byte[] {
                        0, 0, 1, 1, 2, 2, 3, 3
                    }[stageObjects[i][4] % 8]], stageObjects[i][1] + new byte[][] {
                        {-15, -15, -15, -16}, {
                            -37, -37, -35, -35
                        }
                    }[1][new byte[] {
                        0, 0, 1, 1, 2, 2, 3, 3
                    }[stageObjects[i][4] % 8]], new byte[][] {
                        new byte[] {
                            0, 0, 22, 9
                        }, new byte[] {
                            0, 9, 22, 9
                        }, new byte[] {
                            0, 18, 22, 11
                        }, new byte[] {
                            0, 29, 23, 11
                        }, new byte[] {
                            23, 0, 5, 50
                        }
                    }[new byte[] {
                        0, 0, 1, 1, 2, 2, 3, 3
                    }[stageObjects[i][4] % 8]], 36, (byte)0, stageObjects[i][1] + 30);
                    // Unlike kinds 4 and 5, this counter steps after drawing and runs 0..16 before
                    // resetting. Since 16 % 8 = 0, frame 0 is shown for three renders in a row at
                    // the wrap (counter 16, 0, 1).
                    stageObjects[i][4] = (short)(stageObjects[i][4] >= 16 ? 0 : stageObjects[i][4] + 1);
                    break;

                case 7:
                    // Kinds 7, 8 and 9 take fixed regions of image 147. Kind 7 uses the 64x16
                    // strip at row 0 and kind 8 the one at row 16, both drawn 32 pixels above y.
                    // Kind 9 uses the 32x16 piece at source x 64, drawn 48 pixels above y.
                    SpriteDrawer.addImageRegion(147, stageObjects[i][0], stageObjects[i][1] - 32, 0, 0, 64, 16, 36, (byte)0, stageObjects[i][1] + 30);
                    break;

                case 8:
                    SpriteDrawer.addImageRegion(147, stageObjects[i][0], stageObjects[i][1] - 32, 0, 16, 64, 16, 36, (byte)0, stageObjects[i][1] + 30);
                    break;

                case 9:
                    SpriteDrawer.addImageRegion(147, stageObjects[i][0], stageObjects[i][1] - 48, 64, 0, 32, 16, 36, (byte)0, stageObjects[i][1] + 30);
                    break;

                case 10:
                    // Image 65 is drawn at x - 7 with byte 1 and at x + 80 with byte 0.
                    SpriteDrawer.addImage(65, stageObjects[i][0] - 7, stageObjects[i][1], 36, (byte)1, stageObjects[i][1] + 30);
                    SpriteDrawer.addImage(65, stageObjects[i][0] + 80, stageObjects[i][1], 36, (byte)0, stageObjects[i][1] + 30);
                    break;

                case 22:
                    // The base image 61 is always drawn. When the flag is 1 the same two-frame
                    // image 54 overlay as kind 0 is added at (x + 2, y - 16), and it needs the
                    // same 0-or-1 counter on entry.
                    SpriteDrawer.addImage(61, stageObjects[i][0], stageObjects[i][1], 36, (byte)0, stageObjects[i][1] + 30);
                    if(stageObjects[i][3] == 1)
                    {
                        SpriteDrawer.addImageBytes(54, stageObjects[i][0] + 2, stageObjects[i][1] - 16, new byte[][] {
                            new byte[] {
                                0, 0, 28, 32
                            }, new byte[] {
                                28, 0, 28, 32
                            }
                        }[stageObjects[i][4]], 36, (byte)0, stageObjects[i][1] + 30);
                        stageObjects[i][4]++;
                        if(stageObjects[i][4] >= 2)
                        {
                            stageObjects[i][4] = 0;
                        }
                    }
                    break;

                case 11:
                    // Kinds 11, 12 and 13 share the 19x17 base taken from source x 39 of image 72.
                    // A 13x13 piece is laid on top at (x + 3, y - 18), taken from source x 0, 26
                    // and 13 respectively. These pass y + 31 rather than y + 30.
                    SpriteDrawer.addImageRegion(72, stageObjects[i][0], stageObjects[i][1] - 16, 39, 0, 19, 17, 36, (byte)0, stageObjects[i][1] + 31);
                    SpriteDrawer.addImageRegion(72, stageObjects[i][0] + 3, (stageObjects[i][1] - 16) - 2, 0, 0, 13, 13, 36, (byte)0, stageObjects[i][1] + 31);
                    break;

                case 12:
                    SpriteDrawer.addImageRegion(72, stageObjects[i][0], stageObjects[i][1] - 16, 39, 0, 19, 17, 36, (byte)0, stageObjects[i][1] + 31);
                    SpriteDrawer.addImageRegion(72, stageObjects[i][0] + 3, (stageObjects[i][1] - 16) - 2, 26, 0, 13, 13, 36, (byte)0, stageObjects[i][1] + 31);
                    break;

                case 13:
                    SpriteDrawer.addImageRegion(72, stageObjects[i][0], stageObjects[i][1] - 16, 39, 0, 19, 17, 36, (byte)0, stageObjects[i][1] + 31);
                    SpriteDrawer.addImageRegion(72, stageObjects[i][0] + 3, (stageObjects[i][1] - 16) - 2, 13, 0, 13, 13, 36, (byte)0, stageObjects[i][1] + 31);
                    break;

                case 14:
                case 15:
                case 16:
                case 17:
                case 18:
                case 19:
                case 20:
                case 21:
                    // The eight kinds index a 4x2 grid of 32x32 cells in image 71. The top row
                    // holds kinds 14 to 17 and the bottom row kinds 18 to 21.
                    SpriteDrawer.addImageBytes(71, stageObjects[i][0], stageObjects[i][1], new byte[][] {
                        new byte[] {
                            0, 0, 32, 32
                        }, new byte[] {
                            32, 0, 32, 32
                        }, new byte[] {
                            64, 0, 32, 32
                        }, new byte[] {
                            96, 0, 32, 32
                        }, new byte[] {
                            0, 32, 32, 32
                        }, new byte[] {
                            32, 32, 32, 32
                        }, new byte[] {
                            64, 32, 32, 32
                        }, new byte[] {
                            96, 32, 32, 32
                        }
                    }[stageObjects[i][2] - 14], 36, (byte)0, stageObjects[i][1] + 30);
                    break;
                }
            }

        }
        // While chapter is 0 this runs on every render. It adds a full-screen rectangle and image
        // 60, and calls scrollTo(120, 160), which asks for camera (0, -20); the clamp then makes
        // that (0, 0).
        if(game.chapter == 0)
        {
            SpriteDrawer.addRectShape((byte)1, 0, 0, 240, 320, true, 20, 0, 21);
            SpriteDrawer.addImage(60, 48, 77, 20, (byte)0, 21);
            game.cameraFixed = true;
            scrollTo(120, 160);
        }
    }

    final public int clampCameraX(int x)
    {
        // Returns the camera x that puts x at centerX, limited to 0..map width - screen width. For
        // a 40-column map that is 0..400, so x = 600 gives min(480, 400) = 400. If the map is
        // narrower than the screen, the upper limit is negative and wins.
        return (short)Math.min((short)Math.max((short)(x - centerX), 0), mapSize[0] * tileWidth - screenWidth);
    }

    final public int clampCameraY(int y)
    {
        // Same clamp on the vertical axis with centerY = 180. For example, y = 300 asks for 120.
        return (short)Math.min((short)Math.max((short)(y - centerY), 0), mapSize[1] * tileHeight - screenHeight);
    }

    final public void scrollTo(int x, int y)
    {
        // Moves the camera at most scrollSpeed pixels per call toward the position that centres x.
        // Within that distance it snaps exactly. With the camera at 0, x = 200 asks for 80, so
        // successive calls give 10, 20, 30 and so on.
        if(Math.abs(x - TileMap.cameraX - centerX) > scrollSpeed)
        {
            if(x - TileMap.cameraX - centerX >= scrollSpeed)
            {
                TileMap.cameraX += scrollSpeed;
            } else
            {
                TileMap.cameraX -= scrollSpeed;
            }
        } else
        {
            TileMap.cameraX = (short)(x - centerX);
        }
        // After each axis moves, it is clamped to the same limits as clampCameraX and
        // clampCameraY.
        TileMap.cameraX = (short)Math.min((short)Math.max(TileMap.cameraX, 0), mapSize[0] * tileWidth - screenWidth);
        if(Math.abs(y - TileMap.cameraY - centerY) > scrollSpeed)
        {
            if(y - TileMap.cameraY - centerY >= scrollSpeed)
            {
                TileMap.cameraY += scrollSpeed;
            } else
            {
                TileMap.cameraY -= scrollSpeed;
            }
        } else
        {
            TileMap.cameraY = (short)(y - centerY);
        }
        TileMap.cameraY = (short)Math.min((short)Math.max(TileMap.cameraY, 0), mapSize[1] * tileHeight - screenHeight);
    }

    final public boolean isWalkable(int x, int y)
    {
        // With no map loaded, every point is walkable.
        if(tiles == null)
        {
            return true;
        }
        // A point outside the map (-1 from tileAt) is walkable. Otherwise the tile's flags decide,
        // through SpriteDrawer.hasHighBit with bit 15. A cell whose byte is -1 is treated like a
        // point outside the map.
        if(tileAt(x, y) != -1 && !SpriteDrawer.hasHighBit(tileFlags[tileAt(x, y) & 0x3f], (byte)15))
        {
            return false;
        } else
        {
            return true;
        }
    }

    private byte tileAt(int x, int y)
    {
        int idx;
        // Converts pixels to a column-major cell index. With 16-pixel tiles and 30 rows, (35, 50)
        // gives column 2 and row 3, so index 2 * 30 + 3 = 63. Negative pixels, y past the bottom,
        // or any index past tiles.length return -1. x equal to the map width passes the x check
        // but then fails the index check.
        return (idx = (x / tileWidth) * mapSize[1] + y / tileHeight) < 0 || idx >= tiles.length || y >= mapSize[1] * tileHeight || y < 0 || x > mapSize[0] * tileWidth || x < 0 ? ((byte)(-1)) : tiles[idx];
    }

    private static int unsignedByte(byte byt)
    {
        // Maps -128..-1 to 128..255, so map dimensions can reach 255 cells.
        int i = byt;
        if(byt < 0)
        {
            i += 256;
        }
        return i;
    }

    public final int findObjectAt(int objX, int objY)
    {
        // Returns the index of the first row, in table order, whose box contains the point. Only
        // kinds 1, 3, 4, 5 and 22 can match. It returns -1 when there is no table or no hit.
        if(stageObjects == null)
            return -1;
        for(int k = 0; k < stageObjects.length; k++)
        {
            // Kinds 1 and 3 get a 32x16 box, kinds 4 and 5 get 16x16, and kind 22 gets 32x32.
            switch(stageObjects[k][2])
            {
            case 1:
            case 3:
                objWidth = 32;
                objHeight = 16;
                break;

            case 4:
            case 5:
                objWidth = 16;
                objHeight = 16;
                break;

            case 22:
                objWidth = 32;
                objHeight = 32;
                break;
            }
            switch(stageObjects[k][2])
            {
            case 1:
            case 3:
            case 4:
            case 5:
            case 22:
                // The box extends right from x and up from y, and every bound is strict. For a
                // kind-4 row at (32, 192), only objX 33..47 with objY 177..191 match.
                if(objX > stageObjects[k][0] && objX < stageObjects[k][0] + (objWidth) && objY < stageObjects[k][1] && objY > stageObjects[k][1] - (objHeight))
                {
                    return k;
                }
                break;
            }
        }

        return -1;
    }

    private void loadMap(String map)
    {
        tiles = null;
        tileFlags = null;
        // The file holds: column count byte, row count byte, tile width byte, tile height byte,
        // then columns * rows tile bytes, then a short tile-type count, then for each type a
        // length byte, that many label bytes and a short of flags.
        DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(map));
        try
        {
            mapSize[0] = unsignedByte(dis.readByte());
            mapSize[1] = unsignedByte(dis.readByte());
            tileWidth = dis.readByte();
            tileHeight = dis.readByte();
            tiles = new byte[mapSize[0] * mapSize[1]];
            dis.readFully(tiles);
            int tileCount = dis.readShort();
            imageLabels = new String[tileCount];
            tileFlags = new short[tileCount];
            for(int i = 0; i < tileCount; i++)
            {
                byte strLen = 0;
                // The length byte is signed, so a label can be 0..127 bytes long. The String is
                // built with the platform default encoding.
                byte arrMask[] = new byte[strLen = dis.readByte()];
                dis.readFully(arrMask);
                imageLabels[i] = new String(arrMask);
                tileFlags[i] = dis.readShort();
            }

        }
        catch(IOException e)
        {
            // On a read error, whatever had been read stays in place. tiles may be allocated but
            // only partly filled, and imageLabels and tileFlags may be null or partly set.
            e.printStackTrace();
            System.out.println("xxxxxxxxxxxxxxxxx");
        }
        // Closing sits in its own try so that it still runs after a read error has been caught
        // above.
        try
        {
            dis.close();
        }
        catch(IOException e)
        {
        }
    }

    private void drawRegion(Graphics g, int srcX, int srcY, int width, int height, int destX, int destY)
    {
        // Clips to the destination rectangle and draws the whole buffer shifted so that buffer
        // point (srcX, srcY) lands on (destX, destY). The clip is then reset to the full screen,
        // which drops any clip the caller had set. A zero width or height draws nothing.
        g.setClip(destX, destY, width, height);
        g.drawImage(imgBuffer, destX - srcX, destY - srcY, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    // the buffer wraps around, so tile positions are taken modulo its size
    private void drawTiles(Graphics g, int col1, int row1, int col2, int row2)
    {
        // The starting pixel of each row and column is its tile coordinate modulo the buffer size.
        // For example, row1 = 25 starts at 400 % 352 = 48. Each step that passes the buffer edge
        // wraps back to 0.
        for(int y = row1 * tileHeight % bufferHeight, row = row1; row <= row2; y += tileHeight)
        {
            if(y >= bufferHeight)
            {
                y -= bufferHeight;
            }
            int col = col1;
            for(int x = col * tileWidth % bufferWidth; col <= col2;)
            {
                byte tile = tileAt(col * tileWidth, row * tileHeight);
                // The low six bits give the tile type and the top two bits the transform. The mask
                // undoes sign extension, so byte -123 gives type 5 and transform 2.
                int tileIndex = tile & 0x3f;
                int transform = tile >> 6 & 3;
                if(tile != -1)
                {
                    g.setClip(x, y, tileWidth, tileHeight);
                    SpriteDrawer.drawImageRegion(g, tileIndex + 200, x, y, 0, 0, tileWidth, tileHeight, 20, transform);
                    g.setClip(cameraX, cameraY, 240, 320);
                } else
                {
                    // Empty or out-of-range cells are filled black, so stale pixels from a reused
                    // slot do not show through.
                    g.setClip(x, y, tileWidth, tileHeight);
                    g.setColor(0);
                    g.fillRect(x, y, tileWidth, tileHeight);
                    g.setClip(cameraX, cameraY, 240, 320);
                }
                // Each tile fully repaints its slot, so painting a strip never depends on what the
                // slot held before.
                if((x += tileWidth) >= bufferWidth)
                {
                    x -= bufferWidth;
                }
                col++;
            }

            row++;
        }

    }

    /**
     * Maximum camera movement per scrollTo call, in pixels per axis. It is public and static, so
     * other code can change the scroll rate.
     */
    public static byte scrollSpeed = 10;

}
