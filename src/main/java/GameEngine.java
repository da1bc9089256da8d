import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameEngine {
    Entity[] entities;
    public static byte[][] resourceTables;
    /**
     * drawEffects sets this to 3 (types 8, 19, 22) or 5 (type 21) when those effects reach a fixed
     * frame. It never sets it back.
     */
    private static byte effectState;
    // Each entry is an int[] of {x, y, frame, effect type, transform}
    private static Vector activeEffects;

    // Draws the current frame of every active effect and drops effects whose last frame was shown
    private static void drawEffects(Graphics graphics) {
        // One call advances every active effect by exactly one frame, so an animation runs at the
        // rate this method is called.
        for (int i = 0; i < activeEffects.size(); i++) {
            // The effect array is changed in place: its frame, and for types 11 and 12 its
            // transform. The Vector keeps seeing those changes.
            int[] effect = (int[]) activeEffects.elementAt(i);
            // imageId keeps this value only when no case matches.
            int imageId = 65535;
            byte[] frameClipIndex = null;
            short[][] clipRects = null;
            short[] offsetY = null;
            // offsetX holds bytes, so each entry must lie in -128..127. Wider shifts fit only in
            // the short altOffsetX, as type 20 does with -164.
            byte[] offsetX = null;
            short[] altOffsetX = null;
            int depth = 0;
            // Every case must give frameClipIndex, offsetX, offsetY and any altOffsetX the same
            // length. All of them are indexed by effect[2], and only frameClipIndex.length ends
            // the effect. Each frameClipIndex value must be below clipRects.length. A type with no
            // case here leaves the tables null, so effect[3] has to be one of the listed types.
            switch (effect[3]) {
                case 0:
                    {
                        // Each rect is four shorts, and the layout reads as {x, y, width, height}.
                        // rect0 is 15 wide at x 0, rect1 starts at x 15, and rect2 starts at 15 +
                        // 20 = 35. Unset slots stay 0, so only nonzero values are written.
                        short[][] rects = new short[3][];
                        short[] rect0 = new short[4];
                        rect0[2] = 15;
                        rect0[3] = 15;
                        rects[0] = rect0;
                        short[] rect1 = new short[4];
                        rect1[0] = 15;
                        rect1[2] = 20;
                        rect1[3] = 20;
                        rects[1] = rect1;
                        short[] rect2 = new short[4];
                        rect2[0] = 35;
                        rect2[2] = 31;
                        rect2[3] = 32;
                        rects[2] = rect2;
                        clipRects = rects;
                        byte[] clipOrder = new byte[5];
                        clipOrder[1] = 1;
                        clipOrder[2] = 2;
                        clipOrder[3] = 1;
                        frameClipIndex = clipOrder;
                        // Both x tables hold the same values, so either transform puts the frame
                        // at the same spot.
                        offsetX = new byte[]{-7, -10, -15, -10, -7};
                        altOffsetX = new short[]{-7, -10, -15, -10, -7};
                        offsetY = new short[]{7, 10, 16, 10, 7};
                        imageId = 62;
                        depth = 500;
                        break;
                    }
                case 1:
                    {
                        short[][] rects = new short[6][];
                        short[] rect0 = new short[4];
                        rect0[2] = 31;
                        rect0[3] = 25;
                        rects[0] = rect0;
                        short[] rect1 = new short[4];
                        rect1[0] = 31;
                        rect1[2] = 38;
                        rect1[3] = 23;
                        rects[1] = rect1;
                        short[] rect2 = new short[4];
                        rect2[1] = 25;
                        rect2[2] = 22;
                        rect2[3] = 42;
                        rects[2] = rect2;
                        rects[3] = new short[]{22, 25, 28, 32};
                        rects[4] = new short[]{22, 57, 24, 8};
                        rects[5] = new short[]{50, 25, 14, 10};
                        clipRects = rects;
                        byte[] clipOrder = new byte[6];
                        clipOrder[1] = 1;
                        clipOrder[2] = 2;
                        clipOrder[3] = 3;
                        clipOrder[4] = 4;
                        clipOrder[5] = 5;
                        frameClipIndex = clipOrder;
                        // Each of the six frames uses its own rect, in order; rects[4] and
                        // rects[5] are the only ones with a negative y offset.
                        offsetX = new byte[]{-11, -24, -26, -25, -6, 11};
                        offsetY = new short[]{23, 23, 21, 8, -16, -9};
                        imageId = 63;
                        depth = 500;
                        break;
                    }
                case 2:
                    {
                        short[][] rects = new short[4][];
                        short[] rect0 = new short[4];
                        rect0[2] = 8;
                        rect0[3] = 8;
                        rects[0] = rect0;
                        short[] rect1 = new short[4];
                        rect1[0] = 8;
                        rect1[2] = 23;
                        rect1[3] = 23;
                        rects[1] = rect1;
                        short[] rect2 = new short[4];
                        rect2[0] = 31;
                        rect2[2] = 23;
                        rect2[3] = 23;
                        rects[2] = rect2;
                        short[] rect3 = new short[4];
                        rect3[0] = 54;
                        rect3[2] = 23;
                        rect3[3] = 23;
                        rects[3] = rect3;
                        clipRects = rects;
                        byte[] clipOrder = new byte[4];
                        clipOrder[1] = 1;
                        clipOrder[2] = 2;
                        clipOrder[3] = 3;
                        frameClipIndex = clipOrder;
                        offsetX = new byte[]{-4, -11, -11, -11};
                        offsetY = new short[]{4, 11, 11, 11};
                        imageId = 64;
                        // Type 2 fills across Screen.width by Screen.height on each of its four
                        // frames, before its own image is drawn.
                        Painter.fillOverlay((byte) 1, 0, 0, Screen.width, Screen.height, true, 20, 0, 1);
                        depth = 500;
                        break;
                    }
                case 3:
                    {
                        short[][] rects = new short[4][];
                        short[] rect0 = new short[4];
                        rect0[2] = 34;
                        rect0[3] = 20;
                        rects[0] = rect0;
                        rects[1] = new short[]{68, 37, 55, 34};
                        short[] rect2 = new short[4];
                        rect2[0] = 34;
                        rect2[2] = 59;
                        rect2[3] = 37;
                        rects[2] = rect2;
                        short[] rect3 = new short[4];
                        rect3[1] = 37;
                        rect3[2] = 68;
                        rect3[3] = 53;
                        rects[3] = rect3;
                        clipRects = rects;
                        byte[] clipOrder = new byte[4];
                        clipOrder[1] = 1;
                        clipOrder[2] = 2;
                        clipOrder[3] = 3;
                        frameClipIndex = clipOrder;
                        offsetX = new byte[]{-17, -27, -29, -35};
                        offsetY = new short[]{6, 8, 8, 9};
                        imageId = 129;
                        // Depth here follows the effect's y: at y 120 it is 110, and it moves as y
                        // moves. Types 0, 1, 2, 11, 12 and 14 use a fixed 500 and ignore y.
                        depth = effect[1] - 10;
                        break;
                    }
                case 4:
                    {
                        short[][] rects = new short[4][];
                        short[] rect0 = new short[4];
                        rect0[2] = 29;
                        rect0[3] = 20;
                        rects[0] = rect0;
                        short[] rect1 = new short[4];
                        rect1[1] = 20;
                        rect1[2] = 29;
                        rect1[3] = 18;
                        rects[1] = rect1;
                        short[] rect2 = new short[4];
                        rect2[0] = 29;
                        rect2[2] = 28;
                        rect2[3] = 20;
                        rects[2] = rect2;
                        rects[3] = new short[]{29, 20, 28, 18};
                        clipRects = rects;
                        byte[] clipOrder = new byte[4];
                        clipOrder[1] = 1;
                        clipOrder[2] = 2;
                        clipOrder[3] = 3;
                        frameClipIndex = clipOrder;
                        // offsetY counts down 9, 6, 3, 0 over the four frames, while x stays
                        // between -14 and -15.
                        offsetX = new byte[]{-15, -15, -14, -14};
                        short[] ys = new short[4];
                        ys[0] = 9;
                        ys[1] = 6;
                        ys[2] = 3;
                        offsetY = ys;
                        imageId = 0;
                        depth = effect[1] + 100;
                        break;
                    }
                case 5:
                    {
                        short[][] rects = new short[3][];
                        short[] rect0 = new short[4];
                        rect0[2] = 11;
                        rect0[3] = 50;
                        rects[0] = rect0;
                        short[] rect1 = new short[4];
                        rect1[0] = 11;
                        rect1[2] = 12;
                        rect1[3] = 50;
                        rects[1] = rect1;
                        rects[2] = new short[]{23, 4, 25, 56};
                        clipRects = rects;
                        // Frames 0 to 7 alternate rects[0] and rects[1]. The last frame, 8, uses
                        // rects[2] and is the only frame with a y offset, 6.
                        byte[] clipOrder = new byte[9];
                        clipOrder[1] = 1;
                        clipOrder[3] = 1;
                        clipOrder[5] = 1;
                        clipOrder[7] = 1;
                        clipOrder[8] = 2;
                        frameClipIndex = clipOrder;
                        offsetX = new byte[]{-7, -4, -7, -4, -7, -4, -7, -4, -10};
                        short[] ys = new short[9];
                        ys[8] = 6;
                        offsetY = ys;
                        imageId = 136;
                        depth = effect[1] + 10;
                        break;
                    }
                case 6:
                    {
                        short[][] rects = new short[4][];
                        short[] rect0 = new short[4];
                        rect0[0] = 8;
                        rect0[2] = 3;
                        rect0[3] = 4;
                        rects[0] = rect0;
                        short[] rect1 = new short[4];
                        rect1[2] = 8;
                        rect1[3] = 7;
                        rects[1] = rect1;
                        short[] rect2 = new short[4];
                        rect2[0] = 11;
                        rect2[2] = 9;
                        rect2[3] = 10;
                        rects[2] = rect2;
                        // rects[3] stays all zeros. Only the last frame, 4, selects it, and that
                        // frame's x and y offsets are also 0.
                        rects[3] = new short[4];
                        clipRects = rects;
                        byte[] clipOrder = new byte[5];
                        clipOrder[1] = 1;
                        clipOrder[2] = 1;
                        clipOrder[3] = 2;
                        clipOrder[4] = 3;
                        frameClipIndex = clipOrder;
                        byte[] xs = new byte[5];
                        xs[0] = -1;
                        xs[1] = -4;
                        xs[2] = -4;
                        xs[3] = -5;
                        offsetX = xs;
                        short[] ys = new short[5];
                        ys[0] = 2;
                        ys[1] = 3;
                        ys[2] = 3;
                        ys[3] = 5;
                        offsetY = ys;
                        imageId = 58;
                        depth = effect[1] + 30;
                        break;
                    }
                case 7:
                    {
                        short[][] rects = new short[3][];
                        short[] rect0 = new short[4];
                        rect0[2] = 28;
                        rect0[3] = 32;
                        rects[0] = rect0;
                        short[] rect1 = new short[4];
                        rect1[0] = 28;
                        rect1[2] = 28;
                        rect1[3] = 32;
                        rects[1] = rect1;
                        // As in type 6, rects[2] is all zeros and is selected only by the last
                        // frame, 4, with zero offsets.
                        rects[2] = new short[4];
                        clipRects = rects;
                        byte[] clipOrder = new byte[5];
                        clipOrder[1] = 1;
                        clipOrder[3] = 1;
                        clipOrder[4] = 2;
                        frameClipIndex = clipOrder;
                        byte[] xs = new byte[5];
                        xs[0] = -14;
                        xs[1] = -14;
                        xs[2] = -14;
                        xs[3] = -14;
                        offsetX = xs;
                        offsetY = new short[5];
                        imageId = 54;
                        depth = effect[1] + 30;
                        break;
                    }
                case 8:
                    {
                        short[][] rects = new short[5][];
                        short[] rect0 = new short[4];
                        rect0[2] = 20;
                        rect0[3] = 21;
                        rects[0] = rect0;
                        short[] rect1 = new short[4];
                        rect1[0] = 20;
                        rect1[2] = 29;
                        rect1[3] = 27;
                        rects[1] = rect1;
                        short[] rect2 = new short[4];
                        rect2[0] = 49;
                        rect2[2] = 26;
                        rect2[3] = 27;
                        rects[2] = rect2;
                        short[] rect3 = new short[4];
                        rect3[0] = 75;
                        rect3[2] = 18;
                        rect3[3] = 19;
                        rects[3] = rect3;
                        // rects[4] is all zeros. Only frame 7 selects it, with x, alternate x and
                        // y offsets all 0.
                        rects[4] = new short[4];
                        clipRects = rects;
                        byte[] clipOrder = new byte[8];
                        clipOrder[4] = 1;
                        clipOrder[5] = 2;
                        clipOrder[6] = 3;
                        clipOrder[7] = 4;
                        frameClipIndex = clipOrder;
                        byte[] xs = new byte[8];
                        xs[0] = 77;
                        xs[1] = 64;
                        xs[2] = 48;
                        xs[3] = 20;
                        xs[4] = -13;
                        xs[5] = -15;
                        xs[6] = -9;
                        offsetX = xs;
                        short[] altXs = new short[8];
                        altXs[0] = -97;
                        altXs[1] = -84;
                        altXs[2] = -68;
                        altXs[3] = -45;
                        altXs[4] = -16;
                        altXs[5] = -11;
                        altXs[6] = -9;
                        altOffsetX = altXs;
                        short[] ys = new short[8];
                        ys[0] = -90;
                        ys[1] = -75;
                        ys[2] = -55;
                        ys[3] = -25;
                        ys[4] = 4;
                        ys[5] = 5;
                        ys[6] = 1;
                        offsetY = ys;
                        imageId = 130;
                        depth = effect[1] + 30;
                        // This is checked before the frame advances, so it fires once per effect,
                        // on frame 4. That is the first frame that leaves rects[0], and x jumps
                        // from the wide 20/-45 shifts to -13/-16.
                        if (effect[2] == 4) {
                            effectState = 3;
                        }
                        break;
                    }
                case 9:
                    {
                        short[][] rects = new short[4][];
                        short[] rect0 = new short[4];
                        rect0[2] = 16;
                        rect0[3] = 24;
                        rects[0] = rect0;
                        short[] rect1 = new short[4];
                        rect1[1] = 24;
                        rect1[2] = 16;
                        rect1[3] = 32;
                        rects[1] = rect1;
                        short[] rect2 = new short[4];
                        rect2[1] = 56;
                        rect2[2] = 16;
                        rect2[3] = 47;
                        rects[2] = rect2;
                        // rects[3] is all zeros. Only the last frame, 5, selects it, with zero
                        // offsets.
                        rects[3] = new short[4];
                        clipRects = rects;
                        byte[] clipOrder = new byte[6];
                        clipOrder[1] = 1;
                        clipOrder[2] = 2;
                        clipOrder[3] = 1;
                        clipOrder[5] = 3;
                        frameClipIndex = clipOrder;
                        byte[] xs = new byte[6];
                        xs[0] = -8;
                        xs[1] = -8;
                        xs[2] = -8;
                        xs[3] = -8;
                        xs[4] = -8;
                        offsetX = xs;
                        offsetY = new short[6];
                        imageId = 131;
                        depth = effect[1] + 30;
                        break;
                    }
                case 11:
                    {
                        short[][] rects = new short[1][];
                        short[] rect0 = new short[4];
                        rect0[2] = 54;
                        rect0[3] = 38;
                        rects[0] = rect0;
                        clipRects = rects;
                        // All 25 entries are 0, so every frame uses rects[0] and only the x offset
                        // moves, 12 per frame. It goes 120 at frame 0, 0 at frame 10, -24 at frame
                        // 12, 0 again at 14 and 120 at 24.
                        frameClipIndex = new byte[25];
                        byte[] xs = new byte[25];
                        xs[0] = 120;
                        xs[1] = 108;
                        xs[2] = 96;
                        xs[3] = 84;
                        xs[4] = 72;
                        xs[5] = 60;
                        xs[6] = 48;
                        xs[7] = 36;
                        xs[8] = 24;
                        xs[9] = 12;
                        xs[11] = -12;
                        xs[12] = -24;
                        xs[13] = -12;
                        xs[15] = 12;
                        xs[16] = 24;
                        xs[17] = 36;
                        xs[18] = 48;
                        xs[19] = 60;
                        xs[20] = 72;
                        xs[21] = 84;
                        xs[22] = 96;
                        xs[23] = 108;
                        xs[24] = 120;
                        offsetX = xs;
                        short[] altXs = new short[25];
                        altXs[0] = 120;
                        altXs[1] = 108;
                        altXs[2] = 96;
                        altXs[3] = 84;
                        altXs[4] = 72;
                        altXs[5] = 60;
                        altXs[6] = 48;
                        altXs[7] = 36;
                        altXs[8] = 24;
                        altXs[9] = 12;
                        altXs[11] = -12;
                        altXs[12] = -24;
                        altXs[13] = -12;
                        altXs[15] = 12;
                        altXs[16] = 24;
                        altXs[17] = 36;
                        altXs[18] = 48;
                        altXs[19] = 60;
                        altXs[20] = 72;
                        altXs[21] = 84;
                        altXs[22] = 96;
                        altXs[23] = 108;
                        altXs[24] = 120;
                        altOffsetX = altXs;
                        offsetY = new short[25];
                        imageId = 132;
                        depth = 500;
                        // Type 11 rewrites its own transform from frame parity before the draw: 1
                        // on even frames, 0 on odd. offsetX and altOffsetX hold the same values,
                        // so only the transform alternates, not the position.
                        if (effect[2] % 2 == 0) {
                            effect[4] = 1;
                            break;
                        }
                        effect[4] = 0;
                        break;
                    }
                case 12:
                    {
                        short[][] rects = new short[1][];
                        short[] rect0 = new short[4];
                        rect0[2] = 54;
                        rect0[3] = 38;
                        rects[0] = rect0;
                        clipRects = rects;
                        // Type 12 runs the reverse path with the same single rect: -24 at frame 0,
                        // 0 at frame 2, 120 at frame 12, 0 at 22 and -24 at 24.
                        frameClipIndex = new byte[25];
                        byte[] xs = new byte[25];
                        xs[0] = -24;
                        xs[1] = -12;
                        xs[3] = 12;
                        xs[4] = 24;
                        xs[5] = 36;
                        xs[6] = 48;
                        xs[7] = 60;
                        xs[8] = 72;
                        xs[9] = 84;
                        xs[10] = 96;
                        xs[11] = 108;
                        xs[12] = 120;
                        xs[13] = 108;
                        xs[14] = 96;
                        xs[15] = 84;
                        xs[16] = 72;
                        xs[17] = 60;
                        xs[18] = 48;
                        xs[19] = 36;
                        xs[20] = 24;
                        xs[21] = 12;
                        xs[23] = -12;
                        xs[24] = -24;
                        offsetX = xs;
                        short[] altXs = new short[25];
                        altXs[0] = -24;
                        altXs[1] = -12;
                        altXs[3] = 12;
                        altXs[4] = 24;
                        altXs[5] = 36;
                        altXs[6] = 48;
                        altXs[7] = 60;
                        altXs[8] = 72;
                        altXs[9] = 84;
                        altXs[10] = 96;
                        altXs[11] = 108;
                        altXs[12] = 120;
                        altXs[13] = 108;
                        altXs[14] = 96;
                        altXs[15] = 84;
                        altXs[16] = 72;
                        altXs[17] = 60;
                        altXs[18] = 48;
                        altXs[19] = 36;
                        altXs[20] = 24;
                        altXs[21] = 12;
                        altXs[23] = -12;
                        altXs[24] = -24;
                        altOffsetX = altXs;
                        offsetY = new short[25];
                        imageId = 132;
                        depth = 500;
                        // Type 12 sets transform 2 on even frames and 3 on odd. The value is
                        // stored in effect[4], so it also picks the altOffsetX table at the draw
                        // below.
                        if (effect[2] % 2 == 0) {
                            effect[4] = 2;
                        } else {
                            effect[4] = 3;
                        }
                        // The fill runs before the image is drawn, on every frame while the effect
                        // lives. Its value flips with parity: 16777215 on odd frames, 16711680 on
                        // even.
                        Painter.fillOverlay((byte) 1, 0, 0, Screen.width, Screen.height, true, 20, effect[2] % 2 != 0 ? 16777215 : 16711680, 1);
                        break;
                    }
                case 13:
                    {
                        short[][] rects = new short[1][];
                        short[] rect0 = new short[4];
                        rect0[2] = 34;
                        rect0[3] = 23;
                        rects[0] = rect0;
                        clipRects = rects;
                        // Every frame uses rects[0]; the four frames differ only in x (-16 to
                        // -18).
                        frameClipIndex = new byte[4];
                        offsetX = new byte[]{-17, -18, -16, -18};
                        altOffsetX = new short[]{-17, -18, -16, -18};
                        offsetY = new short[4];
                        imageId = 142;
                        depth = effect[1] + 5;
                        break;
                    }
                case 14:
                    {
                        short[][] rects = new short[2][];
                        short[] rect0 = new short[4];
                        rect0[2] = 25;
                        rect0[3] = 25;
                        rects[0] = rect0;
                        short[] rect1 = new short[4];
                        rect1[1] = 25;
                        rect1[2] = 25;
                        rect1[3] = 25;
                        rects[1] = rect1;
                        clipRects = rects;
                        // The two rects are stacked: rect1 starts at y 25, just below rect0's
                        // height of 25. Ten frames alternate them with a fixed offset.
                        byte[] clipOrder = new byte[10];
                        clipOrder[1] = 1;
                        clipOrder[3] = 1;
                        clipOrder[5] = 1;
                        clipOrder[7] = 1;
                        clipOrder[9] = 1;
                        frameClipIndex = clipOrder;
                        // offsetX and altOffsetX match entry for entry, so the transform does not
                        // change the position.
                        offsetX = new byte[]{-12, -12, -12, -12, -12, -12, -12, -12, -12, -12};
                        altOffsetX = new short[]{-12, -12, -12, -12, -12, -12, -12, -12, -12, -12};
                        offsetY = new short[]{4, 4, 4, 4, 4, 4, 4, 4, 4, 4};
                        imageId = 139;
                        depth = 500;
                        break;
                    }
                case 15:
                    {
                        short[][] rects = new short[5][];
                        short[] rect0 = new short[4];
                        rect0[1] = 13;
                        rect0[2] = 19;
                        rect0[3] = 17;
                        rects[0] = rect0;
                        short[] rect1 = new short[4];
                        rect1[0] = 10;
                        rect1[2] = 10;
                        rect1[3] = 10;
                        rects[1] = rect1;
                        rects[2] = new short[]{20, 20, 7, 7};
                        short[] rect3 = new short[4];
                        rect3[2] = 10;
                        rect3[3] = 13;
                        rects[3] = rect3;
                        short[] rect4 = new short[4];
                        rect4[0] = 20;
                        rect4[2] = 10;
                        rect4[3] = 20;
                        rects[4] = rect4;
                        clipRects = rects;
                        // Frames 4 to 11 hold rects[4]. Frames 12 and 13 step back to rects[1] and
                        // rects[0], for 14 frames in all.
                        byte[] clipOrder = new byte[14];
                        clipOrder[1] = 1;
                        clipOrder[2] = 2;
                        clipOrder[3] = 3;
                        clipOrder[4] = 4;
                        clipOrder[5] = 4;
                        clipOrder[6] = 4;
                        clipOrder[7] = 4;
                        clipOrder[8] = 4;
                        clipOrder[9] = 4;
                        clipOrder[10] = 4;
                        clipOrder[11] = 4;
                        clipOrder[12] = 1;
                        frameClipIndex = clipOrder;
                        offsetX = new byte[]{-9, -5, -4, -5, -5, -6, -5, -6, -5, -6, -5, -5, -5, -9};
                        altOffsetX = new short[]{-9, -5, -4, -5, -5, -6, -5, -6, -5, -6, -5, -5, -5, -9};
                        short[] ys = new short[14];
                        ys[0] = -1;
                        ys[1] = -5;
                        ys[2] = -7;
                        ys[3] = -5;
                        ys[12] = -5;
                        ys[13] = -1;
                        offsetY = ys;
                        imageId = 140;
                        depth = effect[1] + 5;
                        break;
                    }
                case 16:
                    {
                        short[][] rects = new short[6][];
                        short[] rect0 = new short[4];
                        rect0[0] = 38;
                        rect0[2] = 15;
                        rect0[3] = 4;
                        rects[0] = rect0;
                        rects[1] = new short[]{35, 6, 15, 18};
                        short[] rect2 = new short[4];
                        rect2[0] = 16;
                        rect2[2] = 18;
                        rect2[3] = 46;
                        rects[2] = rect2;
                        short[] rect3 = new short[4];
                        rect3[2] = 16;
                        rect3[3] = 36;
                        rects[3] = rect3;
                        rects[4] = new short[]{40, 24, 13, 24};
                        rects[5] = new short[]{6, 37, 10, 10};
                        clipRects = rects;
                        byte[] clipOrder = new byte[6];
                        clipOrder[1] = 1;
                        clipOrder[2] = 2;
                        clipOrder[3] = 3;
                        clipOrder[4] = 4;
                        clipOrder[5] = 5;
                        frameClipIndex = clipOrder;
                        offsetX = new byte[]{-8, -8, -11, -10, -6, -3};
                        // Type 16's alternate x is a constant -7, while offsetX varies from -3 to
                        // -11. The two transforms therefore shift by different amounts per frame.
                        altOffsetX = new short[]{-7, -7, -7, -7, -7, -7};
                        offsetY = new short[6];
                        imageId = 141;
                        depth = effect[1] + 5;
                        break;
                    }
                case 17:
                    {
                        short[][] rects = new short[4][];
                        short[] rect0 = new short[4];
                        rect0[2] = 24;
                        rect0[3] = 15;
                        rects[0] = rect0;
                        short[] rect1 = new short[4];
                        rect1[1] = 15;
                        rect1[2] = 18;
                        rect1[3] = 29;
                        rects[1] = rect1;
                        short[] rect2 = new short[4];
                        rect2[0] = 24;
                        rect2[2] = 28;
                        rect2[3] = 22;
                        rects[2] = rect2;
                        rects[3] = new short[]{24, 22, 16, 16};
                        clipRects = rects;
                        byte[] clipOrder = new byte[4];
                        clipOrder[1] = 1;
                        clipOrder[2] = 2;
                        clipOrder[3] = 3;
                        frameClipIndex = clipOrder;
                        offsetX = new byte[]{-9, -10, -16, -10};
                        offsetY = new short[]{9, 13, 12, 7};
                        imageId = 137;
                        // Types 17 and 19 add 500 to y, so their depth exceeds the fixed 500
                        // whenever y is positive.
                        depth = effect[1] + 500;
                        break;
                    }
                case 19:
                    {
                        short[][] rects = new short[4][];
                        short[] rect0 = new short[4];
                        rect0[2] = 15;
                        rect0[3] = 13;
                        rects[0] = rect0;
                        short[] rect1 = new short[4];
                        rect1[0] = 15;
                        rect1[2] = 21;
                        rect1[3] = 25;
                        rects[1] = rect1;
                        short[] rect2 = new short[4];
                        rect2[0] = 36;
                        rect2[2] = 20;
                        rect2[3] = 21;
                        rects[2] = rect2;
                        short[] rect3 = new short[4];
                        rect3[0] = 56;
                        rect3[2] = 20;
                        rect3[3] = 17;
                        rects[3] = rect3;
                        clipRects = rects;
                        byte[] clipOrder = new byte[4];
                        clipOrder[1] = 1;
                        clipOrder[2] = 2;
                        clipOrder[3] = 3;
                        frameClipIndex = clipOrder;
                        offsetX = new byte[]{-2, -5, -4, -2};
                        altOffsetX = new short[]{-13, -16, -16, -18};
                        short[] ys = new short[4];
                        ys[0] = -14;
                        offsetY = ys;
                        imageId = 138;
                        depth = effect[1] + 500;
                        // Type 19 passes 16777215 only on frame 1 and 0 on its other three frames.
                        // The same frame sets effectState to 3.
                        Painter.fillOverlay((byte) 1, 0, 0, Screen.width, Screen.height, true, 20, effect[2] != 1 ? 0 : 16777215, 1);
                        if (effect[2] == 1) {
                            effectState = 3;
                        }
                        break;
                    }
                case 20:
                    {
                        short[][] rects = new short[2][];
                        short[] rect0 = new short[4];
                        rect0[2] = 43;
                        rect0[3] = 26;
                        rects[0] = rect0;
                        short[] rect1 = new short[4];
                        rect1[1] = 26;
                        rect1[2] = 46;
                        rect1[3] = 31;
                        rects[1] = rect1;
                        clipRects = rects;
                        // Frames 0 to 3 use rects[1] while the offsets close in: x goes 118 to 31
                        // (alternate -164 to -77) and y goes -74 to -20. Frames 4 to 8 hold
                        // rects[0] at a fixed x of -6 (alternate -37) and y of 0.
                        byte[] clipOrder = new byte[9];
                        clipOrder[0] = 1;
                        clipOrder[1] = 1;
                        clipOrder[2] = 1;
                        clipOrder[3] = 1;
                        frameClipIndex = clipOrder;
                        offsetX = new byte[]{118, 89, 63, 31, -6, -6, -6, -6, -6};
                        altOffsetX = new short[]{-164, -135, -109, -77, -37, -37, -37, -37, -37};
                        short[] ys = new short[9];
                        ys[0] = -74;
                        ys[1] = -57;
                        ys[2] = -39;
                        ys[3] = -20;
                        offsetY = ys;
                        imageId = 133;
                        depth = effect[1];
                        break;
                    }
                case 21:
                    {
                        short[][] rects = new short[4][];
                        short[] rect0 = new short[4];
                        rect0[2] = 29;
                        rect0[3] = 28;
                        rects[0] = rect0;
                        short[] rect1 = new short[4];
                        rect1[0] = 29;
                        rect1[2] = 28;
                        rect1[3] = 28;
                        rects[1] = rect1;
                        short[] rect2 = new short[4];
                        rect2[2] = 29;
                        rect2[3] = 28;
                        rects[2] = rect2;
                        short[] rect3 = new short[4];
                        rect3[0] = 29;
                        rect3[2] = 28;
                        rect3[3] = 28;
                        rects[3] = rect3;
                        clipRects = rects;
                        // Eleven frames cycle rects 0 to 3 twice and then 0 to 2. rects[0] and
                        // rects[2] hold the same values, as do rects[1] and rects[3].
                        byte[] clipOrder = new byte[11];
                        clipOrder[1] = 1;
                        clipOrder[2] = 2;
                        clipOrder[3] = 3;
                        clipOrder[5] = 1;
                        clipOrder[6] = 2;
                        clipOrder[7] = 3;
                        clipOrder[9] = 1;
                        clipOrder[10] = 2;
                        frameClipIndex = clipOrder;
                        offsetX = new byte[]{100, 62, 48, -13, -15, -21, -29, -41, -56, -69, -75};
                        short[] altXs = new short[11];
                        altXs[0] = -129;
                        altXs[1] = -91;
                        altXs[2] = -48;
                        altXs[3] = -16;
                        altXs[4] = -14;
                        altXs[5] = -8;
                        altXs[7] = 12;
                        altXs[8] = 27;
                        altXs[9] = 39;
                        altXs[10] = 46;
                        altOffsetX = altXs;
                        short[] ys = new short[11];
                        ys[0] = -89;
                        ys[1] = -63;
                        ys[2] = -34;
                        ys[4] = 7;
                        ys[5] = -7;
                        ys[6] = -24;
                        ys[7] = -30;
                        ys[8] = -23;
                        ys[9] = -10;
                        ys[10] = -5;
                        offsetY = ys;
                        imageId = 134;
                        depth = effect[1] + 5;
                        // Type 21 writes 5 rather than 3, on frame 4. That is the first frame with
                        // a positive y offset (7), after y has risen from -89.
                        if (effect[2] == 4) {
                            effectState = 5;
                        }
                        break;
                    }
                case 22:
                    {
                        short[][] rects = new short[4][];
                        short[] rect0 = new short[4];
                        rect0[2] = 28;
                        rect0[3] = 13;
                        rects[0] = rect0;
                        short[] rect1 = new short[4];
                        rect1[1] = 13;
                        rect1[2] = 26;
                        rect1[3] = 15;
                        rects[1] = rect1;
                        short[] rect2 = new short[4];
                        rect2[1] = 28;
                        rect2[2] = 16;
                        rect2[3] = 16;
                        rects[2] = rect2;
                        short[] rect3 = new short[4];
                        rect3[1] = 44;
                        rect3[2] = 31;
                        rect3[3] = 38;
                        rects[3] = rect3;
                        clipRects = rects;
                        // The clip order runs 0,1,2,3,3,3,2,1,0, so the animation plays forward
                        // and then back. Its x offsets mirror this (0,0,6,-1,-1,-1,6,0,0).
                        byte[] clipOrder = new byte[9];
                        clipOrder[1] = 1;
                        clipOrder[2] = 2;
                        clipOrder[3] = 3;
                        clipOrder[4] = 3;
                        clipOrder[5] = 3;
                        clipOrder[6] = 2;
                        clipOrder[7] = 1;
                        frameClipIndex = clipOrder;
                        byte[] xs = new byte[9];
                        xs[2] = 6;
                        xs[3] = -1;
                        xs[4] = -1;
                        xs[5] = -1;
                        xs[6] = 6;
                        offsetX = xs;
                        short[] altXs = new short[9];
                        altXs[2] = 6;
                        altXs[3] = -1;
                        altXs[4] = -1;
                        altXs[5] = -1;
                        altXs[6] = 6;
                        altOffsetX = altXs;
                        short[] ys = new short[9];
                        ys[3] = 6;
                        ys[4] = 6;
                        ys[5] = 6;
                        offsetY = ys;
                        imageId = 135;
                        depth = effect[1] + 5;
                        // Type 22 writes 3 on frame 4, the middle of its nine frames.
                        if (effect[2] == 4) {
                            effectState = 3;
                        }
                        break;
                    }
                default:
                    break;
            }
            // The x offset comes from offsetX while effect[4] is 0 and from altOffsetX otherwise.
            // Types whose case sets no altOffsetX (1 to 7, 9 and 17) must therefore keep effect[4]
            // at 0. The byte entry is widened with its sign kept. The y offset and the rect do not
            // depend on effect[4]. For example, type 0 at x 100, frame 2, effect[4] 0 draws at 100
            // + (-15) = 85, at y + 16, using clipRects[2].
            Painter.drawImageRegion(imageId, effect[0] + (effect[4] == 0 ? (short) offsetX[effect[2]] : altOffsetX[effect[2]]), effect[1] + offsetY[effect[2]], clipRects[frameClipIndex[effect[2]]], 36,
                    (byte) effect[4], depth);
            // The frame advances only after the draw, so the last frame is still shown once. For
            // type 0's five entries, frames 0 to 4 are drawn, and the step to 5 removes the
            // effect. The i-- makes the next pass read the element that slid into slot i, so it is
            // not skipped. size() is reread each pass for the same reason.
            if (++effect[2] >= frameClipIndex.length) {
                activeEffects.removeElementAt(i);
                i--;
            }
        }
    }
}
