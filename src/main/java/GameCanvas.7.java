import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

/**
 * Software renderer that draws sprites column by column into a 128-wide short frame buffer. A
 * half-resolution column depth buffer decides which sprite columns are hidden.
 */
public class GameCanvas extends Canvas implements Runnable
{
    public Player player;
    public int[] viewBounds = {0, 0, 160, 160};
    public byte displayMode;
    public boolean paused;
    public boolean textureReloadPending;
    /**
     * Object depth is divided by this before the comparison with columnDepth, so it must not be 0.
     */
    public byte depthScale = 32;
    public byte scrollStep = 2;
    /**
     * The clip window covers columns clipLeft up to clipRight and rows clipTop up to clipBottom.
     * Buffer row 0 is screen row 20, so a clipTop below 20 would index before the start of the
     * buffer.
     */
    public byte clipLeft = 0;
    public byte clipTop = 20;
    public byte clipBottom = 100;
    public short clipRight = 128;
    public boolean fireRequested;
    public boolean nightVisionMode;
    public int playerAngle;
    public int projX;
    public int projTop;
    public int projHeight;
    public int projBottom;
    public int projDepth;
    public int projOffset;
    public int projSortKey;
    public byte animFrameFast;
    public byte animCounterMid;
    public byte animFrameMid;
    public byte animCounterSlow;
    public byte animFrameSlow;
    /**
     * Number of rows of objects in use. Being a byte, it caps the table at 127.
     */
    public byte objectCount;
    /**
     * Levels 1 to 3 set the damage and the width of the hit window. With any other value nothing
     * is hit.
     */
    public byte weaponLevel;
    public byte loadedTextureId;
    public short[] lightTints;
    /**
     * One depth per two screen columns, compared against object depth shifted left by 10.
     */
    public int[] columnDepth;
    public short[] frameBuffer;
    public short[][] spriteTextures;
    public short[][] maskedTextures;
    public short[][] keyedTextures;
    public short[] loadedTexture;
    public short[][] splitTextures;
    public int[][] mapCells;
    /**
     * Per object: [0] holds the type in bits 0..9, health in bits 10..19 and the hit flag in bit
     * 20. [4] is the sprite frame; [5] and [6] are the projection offset and sort key from the
     * last draw; [7] and [8] are the screen point. [11] is multiplied by 12 against playerAngle,
     * and its bit 4 forces a fixed frame.
     */
    public int[][] objects;

    /**
     * Projects, depth-sorts and draws all visible objects into the frame buffer,
     * and applies a pending shot to the object under the crosshair.
     */
    public void drawObjects() {
        boolean[] visible = new boolean[objectCount];
        int[] sortKeys = new int[objectCount];
        int[] drawOrder = new int[objectCount];
        int[] screenX = new int[objectCount];
        int[] screenTop = new int[objectCount];
        int[] screenBottom = new int[objectCount];
        int[] depths = new int[objectCount];
        int[] heights = new int[objectCount];
        int count = 0;
        // Object types 0, 14, 15, 20, 30 and 35 are never drawn
        for (byte index = 0; index < objectCount; index++) {
            int type = objects[index][0] & 0x3ff;
            // Every slot starts at -1, so slots that no object ranks into are skipped.
            drawOrder[index] = -1;
            if (type != 0 && type != 14 && type != 15 && type != 20 && type != 30 && type != 35) {
                // projectObject reports through the proj* fields, which must be copied before the
                // next call. It gets spriteInfo entry 2 of the frame chosen on the previous draw,
                // because the facing frame is picked later.
                visible[index] = projectObject(objects[index][1], objects[index][2], objects[index][3] & 0xff, spriteInfo[objects[index][4]][2]);
                // The sort key and projOffset are also kept in columns 6 and 5 of the object row.
                sortKeys[index] = objects[index][6] = projSortKey;
                objects[index][5] = projOffset;
                screenX[index] = projX;
                screenTop[index] = projTop;
                screenBottom[index] = projBottom;
                depths[index] = projDepth;
                heights[index] = projHeight;
            }
        }
        // Rank objects by sort key to get the drawing order
        for (byte index = 0; index < objectCount; index++) {
            int type = objects[index][0] & 0x3ff;
            if (type != 0 && type != 14 && type != 15 && type != 20 && type != 30 && type != 35) {
                int key = sortKeys[index];
                byte rank = 0;
                for (byte other = 0; other < objectCount; other++) {
                    // Larger keys get lower ranks and are drawn first, so objects with smaller
                    // keys paint over them. Equal keys are ordered by index. Objects of skipped
                    // types keep key 0 and still count here, so ranks can leave gaps; those slots
                    // keep -1 and are passed over when drawing.
                    if (key < sortKeys[other] || key == sortKeys[other] && other <= index) {
                        rank++;
                    }
                }
                drawOrder[rank - 1] = index;
            }
        }
        // Advance the animation frame counters
        animFrameFast = (byte) (animFrameFast > 0 ? 0 : 1);
        animCounterMid++;
        if (animCounterMid > 3) {
            animCounterMid = 0;
        }
        animFrameMid = (byte) (animCounterMid > 1 ? 0 : 1);
        animCounterSlow++;
        if (animCounterSlow > 4) {
            animCounterSlow = 0;
        }
        animFrameSlow = (byte) (animCounterSlow > 1 ? 0 : 1);
        // Pausing holds every sprite on frame offset 0 while the counters keep running.
        if (paused) {
            animFrameFast = 0;
            animFrameMid = 0;
            animFrameSlow = 0;
        }
        int target = -1;
        for (int slot = 0; slot < objectCount; slot++) {
            int obj = drawOrder[slot];
            if (obj > -1) {
                int type = objects[obj][0] & 0x3ff;
                if (type != 0 && type != 14 && type != 15 && type != 20 && type != 30 && type != 35) {
                    int firstColumn = -1;
                    int lastColumn = -1;
                    if (visible[obj]) {
                        // Pick the facing frame from the angle between player and object
                        if ((type == 1 || type == 40) && ((objects[obj][10] & 0x7f) == 0 || (objects[obj][10] & 0x7f) > 9)) {
                            // The cases treat the difference modulo 48: -36..-31 matches 12..17,
                            // -30..-18 matches 18..30, -17..-7 matches 31..41, and 42..47 matches
                            // -6..-1. A difference outside -36..47 keeps the previous frame. Type
                            // 1 uses frames 0 to 7 and type 40 uses frames 42 to 49.
                            switch (playerAngle - objects[obj][11] * 12) {
                                case -36:
                                case -35:
                                case -34:
                                case -33:
                                case -32:
                                case -31:
                                case 7:
                                case 8:
                                case 9:
                                case 10:
                                case 11:
                                case 12:
                                case 13:
                                case 14:
                                case 15:
                                case 16:
                                case 17:
                                    if (type == 1) {
                                        objects[obj][4] = 0 + animFrameFast;
                                        break;
                                    }
                                    objects[obj][4] = 42 + animFrameSlow;
                                    break;
                                case -30:
                                case -29:
                                case -28:
                                case -27:
                                case -26:
                                case -25:
                                case -24:
                                case -23:
                                case -22:
                                case -21:
                                case -20:
                                case -19:
                                case -18:
                                case 18:
                                case 19:
                                case 20:
                                case 21:
                                case 22:
                                case 23:
                                case 24:
                                case 25:
                                case 26:
                                case 27:
                                case 28:
                                case 29:
                                case 30:
                                    if (type == 1) {
                                        objects[obj][4] = 4 + animFrameMid;
                                        break;
                                    }
                                    objects[obj][4] = 46 + animFrameMid;
                                    break;
                                case -17:
                                case -16:
                                case -15:
                                case -14:
                                case -13:
                                case -12:
                                case -11:
                                case -10:
                                case -9:
                                case -8:
                                case -7:
                                case 31:
                                case 32:
                                case 33:
                                case 34:
                                case 35:
                                case 36:
                                case 37:
                                case 38:
                                case 39:
                                case 40:
                                case 41:
                                    if (type == 1) {
                                        objects[obj][4] = 2 + animFrameFast;
                                        break;
                                    }
                                    objects[obj][4] = 44 + animFrameSlow;
                                    break;
                                case -6:
                                case -5:
                                case -4:
                                case -3:
                                case -2:
                                case -1:
                                case 0:
                                case 1:
                                case 2:
                                case 3:
                                case 4:
                                case 5:
                                case 6:
                                case 42:
                                case 43:
                                case 44:
                                case 45:
                                case 46:
                                case 47:
                                    if (type == 1) {
                                        objects[obj][4] = 6 + animFrameMid;
                                        break;
                                    }
                                    objects[obj][4] = 48 + animFrameMid;
                                    break;
                                default:
                                    break;
                            }
                            if ((objects[obj][11] & 0x10) > 0) {
                                // Bit 4 of [11] overrides the facing frame: 8 + type / 40 * 42
                                // gives 8 for type 1 and 50 for type 40.
                                objects[obj][4] = 8 + type / 40 * 42;
                            }
                        }
                        // [1] and [2] carry 8 fraction bits. Their integer parts select the
                        // mapCells column and row.
                        int cell = mapCells[objects[obj][2] >> 8][objects[obj][1] >> 8];
                        // Bits 13..15 of the map cell choose one of 8 light tints, which are ANDed
                        // into each pixel. Night vision replaces both tint and highlight with
                        // 0xFF00.
                        int tint = nightVisionMode ? 65280 : (int) lightTints[cell >> 13 & 7];
                        // -1 leaves pixels unchanged when ANDed.
                        int highlight = nightVisionMode ? 65280 : -1;
                        // Flash once after being hit
                        if ((objects[obj][0] & 0x100000) > 0) {
                            tint = 65443;
                            // The flag is cleared as soon as it is read, so the flash lasts one
                            // drawn frame. An object that is not visible keeps the flag until it
                            // is drawn.
                            objects[obj][0] = objects[obj][0] & ~0x100000;
                        }
                        int shadowColor = 46336;
                        // Night vision and types 1 to 3 keep the fixed shadow colour. Other types
                        // derive it from the light tint.
                        if (!nightVisionMode && type > 3) {
                            shadowColor = tint & 0xf666;
                        }
                        int height = heights[obj];
                        int frame = objects[obj][4];
                        short drawMode = spriteInfo[frame][3];
                        // scale is screen pixels per texel with 10 fraction bits. For example,
                        // height 64 over a 32-texel sprite gives 2048 (2.0). With
                        // spriteInfo[frame][1] = 16 the half width is 32, so the sprite spans 64
                        // columns centred on screenX. spriteInfo[frame][0] must not be 0.
                        int scale = (height << 10) / spriteInfo[frame][0];
                        int halfWidth = scale * spriteInfo[frame][1] >>> 10;
                        int left = screenX[obj] - halfWidth;
                        int right = screenX[obj] + halfWidth;
                        int top = screenTop[obj];
                        int bottom = screenBottom[obj];
                        // Objects wholly outside the clip window are skipped; partly visible ones
                        // are cut below.
                        if (right >= 0 && left < clipRight && top <= clipBottom && bottom >= clipTop) {
                            if (type == 1 || type == 40) {
                                objects[obj][7] = screenX[obj];
                                // Stores an on-screen point for the object: its centre column, and
                                // a row 8/9 of its height above the bottom, plus 18. For example,
                                // bottom 90 and height 45 give 68.
                                objects[obj][8] = bottom - height * 8 / 9 + 18;
                            }
                            if (type == 16 || type == 26) {
                                objects[obj][7] = screenX[obj];
                                // The same point for types 16 and 26, at 7/9 of the height.
                                objects[obj][8] = bottom - height * 7 / 9 + 18;
                            }
                            int extraX = 0;
                            int extraY = 0;
                            // The division happens before the shift: depth 640 with depthScale 32
                            // gives 20 << 10 = 20480. A column is drawn only where columnDepth is
                            // not greater, so anything nearer in columnDepth hides the sprite
                            // column by column.
                            int depthLimit = depths[obj] / depthScale << 10;
                            int rowStart = top < clipTop ? clipTop - top : 0;
                            int rowEnd = bottom > clipBottom ? height - bottom + clipBottom : height;
                            int colStart = left < clipLeft ? clipLeft - left : 0;
                            // rowStart, rowEnd, colStart and colEnd are offsets inside the sprite
                            // that cut it to the clip window. Since right - left is twice
                            // halfWidth, a clipped colEnd equals clipRight - left, which keeps
                            // screenCol below clipRight.
                            int colEnd = right > clipRight ? (halfWidth << 1) - right + clipRight : halfWidth << 1;
                            switch (drawMode) {
                                case 0:
                                    {
                                        short partCount = spriteInfo[frame][4];
                                        for (int col = colStart; col < colEnd; col++) {
                                            int screenCol = left + col;
                                            // columnDepth holds one entry per two screen columns.
                                            // firstColumn and lastColumn track only the columns
                                            // that pass this test.
                                            if (columnDepth[screenCol >> 1] <= depthLimit) {
                                                if (firstColumn < 0) {
                                                    firstColumn = screenCol;
                                                }
                                                lastColumn = screenCol;
                                                int texU = (col << 10) / scale;
                                                int partTop = 0;
                                                int rowFrom = rowStart;
                                                for (byte part = 0; part < partCount; part++) {
                                                    // The header packs one 5-bit texture id per part,
                                                    // with parts stacked top to bottom: part n uses bits
                                                    // 5n..5n+4.
                                                    int texture = spriteParts[frame][0] >>> part * 5 & 0x1f;
                                                    int partData = spriteParts[frame][part + 1];
                                                    int uMin = partData & 0x3f;
                                                    int uMax = partData >>> 6 & 0x3f;
                                                    int partHeight = partData >>> 12 & 0x3f;
                                                    int texWidth = partData >>> 18 & 0x3f;
                                                    int uOrigin = partData >>> 24 & 0x3f;
                                                    // A value of 0 in bits 30..31 gives -1, reading
                                                    // texels backward from uOrigin (mirrored). A value
                                                    // of 1 gives +1.
                                                    int uDirection = (partData >>> 30 << 1) - 1;
                                                    // Both bounds are exclusive, so texel columns uMin
                                                    // and uMax themselves take nothing from this part.
                                                    if (texU > uMin && texU < uMax) {
                                                        // The loop stops at the part's last texel row or at
                                                        // rowEnd, whichever comes first.
                                                        for (int row = rowFrom; (row - partTop << 10) / scale < partHeight && row < rowEnd; row++) {
                                                            short pixel = spriteTextures[texture][texWidth * ((row - partTop << 10) / scale)
                                                                    + (texU - uOrigin) * uDirection];
                                                            if (pixel != -256) {
                                                                // The frame buffer holds 128 shorts per row, and its
                                                                // row 0 is screen row 20. So screen row y, column x
                                                                // is at ((y - 20) << 7) + x. A texel of -256 is
                                                                // transparent.
                                                                frameBuffer[(top + row - 20 << 7) + screenCol] = (short) (pixel & tint);
                                                            }
                                                        }
                                                    }
                                                    // partTop advances in screen rows. For example, a
                                                    // 10-texel part at scale 1536 (1.5) ends 15 rows
                                                    // down, where the next part begins.
                                                    partTop += partHeight * scale >> 10;
                                                    rowFrom = partTop;
                                                }
                                            }
                                        }
                                        break;
                                    }
                                case 1:
                                    {
                                        short partCount = spriteInfo[frame][4];
                                        for (int col = colStart; col < colEnd; col++) {
                                            int screenCol = left + col;
                                            if (columnDepth[screenCol >> 1] <= depthLimit) {
                                                if (firstColumn < 0) {
                                                    firstColumn = screenCol;
                                                }
                                                lastColumn = screenCol;
                                                int texU = (col << 10) / scale;
                                                int lastPart = -1;
                                                int partTop = 0;
                                                int rowFrom = rowStart;
                                                for (byte part = 0; part < partCount; part++) {
                                                    int texture = spriteParts[frame][0] >>> part * 5 & 0x1f;
                                                    // Bits 25..29 name the part drawn with highlight
                                                    // instead of the light tint, so that part is left
                                                    // unmasked except in night vision. In this mode the
                                                    // field is the part index itself.
                                                    int highlightPart = spriteParts[frame][0] >>> 25 & 0x1f;
                                                    int partData = spriteParts[frame][part + 1];
                                                    int uMin = partData & 0x3f;
                                                    int uMax = partData >>> 6 & 0x3f;
                                                    int partHeight = partData >>> 12 & 0x3f;
                                                    int texWidth = partData >>> 18 & 0x3f;
                                                    int uOrigin = partData >>> 24 & 0x3f;
                                                    int uDirection = (partData >>> 30 << 1) - 1;
                                                    if (part != highlightPart) {
                                                        if (texU > uMin && texU < uMax) {
                                                            for (int row = rowFrom; (row - partTop << 10) / scale < partHeight
                                                                    && row < rowEnd; row++) {
                                                                short pixel = spriteTextures[texture][texWidth * ((row - partTop << 10) / scale)
                                                                        + (texU - uOrigin) * uDirection];
                                                                if (pixel != -256) {
                                                                    frameBuffer[(top + row - 20 << 7) + screenCol] = (short) (pixel & tint);
                                                                }
                                                            }
                                                        }
                                                    } else if (texU > uMin && texU < uMax) {
                                                        for (int row = rowFrom; (row - partTop << 10) / scale < partHeight && row < rowEnd; row++) {
                                                            short pixel = spriteTextures[texture][texWidth * ((row - partTop << 10) / scale)
                                                                    + (texU - uOrigin) * uDirection];
                                                            if (pixel != -256) {
                                                                frameBuffer[(top + row - 20 << 7) + screenCol] = (short) (pixel & highlight);
                                                            }
                                                        }
                                                    }
                                                    partTop += partHeight * scale >> 10;
                                                    rowFrom = partTop;
                                                }
                                            }
                                        }
                                        break;
                                    }
                                case 2:
                                    for (int col = colStart; col < colEnd; col++) {
                                        int screenCol = left + col;
                                        if (columnDepth[screenCol >> 1] <= depthLimit) {
                                            int texU = (col << 10) / scale;
                                            int header = spriteParts[frame][0];
                                            int texture = header & 0x3f;
                                            int texWidth = header >>> 6 & 0x3f;
                                            for (int row = rowStart; row < rowEnd; row++) {
                                                short pixel = spriteTextures[texture][texWidth * ((row << 10) / scale) + texU];
                                                if (pixel != -256) {
                                                    // This mode masks with highlight, so the cell's
                                                    // light tint does not affect it.
                                                    frameBuffer[(top + row - 20 << 7) + screenCol] = (short) (pixel & highlight);
                                                }
                                            }
                                        }
                                    }
                                    break;
                                case 3:
                                    // Blends the sprite over what is already drawn
                                    for (int col = colStart; col < colEnd; col++) {
                                        int screenCol = left + col;
                                        if (columnDepth[screenCol >> 1] <= depthLimit) {
                                            int texU = (col << 10) / scale;
                                            int header = spriteParts[frame][0];
                                            int texture = header & 0x3f;
                                            int texWidth = header >>> 6 & 0x3f;
                                            for (int row = rowStart; row < rowEnd; row++) {
                                                short pixel = spriteTextures[texture][texWidth * ((row << 10) / scale) + texU];
                                                if (pixel != -256) {
                                                    frameBuffer[(top + row - 20 << 7) + screenCol] = (short) ((pixel
                                                            | frameBuffer[(top + row - 20 << 7) + screenCol]) & highlight);
                                                }
                                            }
                                        }
                                    }
                                    break;
                                case 4:
                                    for (int col = colStart; col < colEnd; col++) {
                                        int screenCol = left + col;
                                        if (columnDepth[screenCol >> 1] <= depthLimit) {
                                            int texU = (col << 10) / scale;
                                            int header = spriteParts[frame][0];
                                            int texture = header & 0x3f;
                                            int texWidth = header >>> 6 & 0x3f;
                                            for (int row = rowStart; row < rowEnd; row++) {
                                                short pixel = spriteTextures[texture][texWidth * ((row << 10) / scale) + texU];
                                                if (pixel != -256) {
                                                    frameBuffer[(top + row - 20 << 7) + screenCol] = (short) (pixel & tint);
                                                }
                                            }
                                        }
                                    }
                                    break;
                                case 5:
                                    // Uses the single loaded texture; requests a reload when another one is needed
                                    for (int col = colStart; col < colEnd; col++) {
                                        int screenCol = left + col;
                                        // This mode uses a strict <, unlike the others, so a
                                        // column at exactly the stored depth is not drawn here.
                                        if (columnDepth[screenCol >> 1] < depthLimit) {
                                            int header = spriteParts[frame][0];
                                            int texture = header & 0x3f;
                                            int texWidth = header >>> 6 & 0x3f;
                                            // The column where the mismatch is found draws
                                            // nothing; it only records the new id and sets the
                                            // reload flag.
                                            if (loadedTextureId != texture) {
                                                loadedTextureId = (byte) texture;
                                                textureReloadPending = true;
                                            } else {
                                                int texU = (col << 10) / scale;
                                                for (int row = rowStart; row < rowEnd; row++) {
                                                    short pixel = loadedTexture[texWidth * ((row << 10) / scale) + texU];
                                                    // -256 is transparent. A texel of -4081 is drawn as
                                                    // shadowColor & 0xbffe instead of the tinted texel.
                                                    if (pixel != -256 && pixel != -4081) {
                                                        frameBuffer[(top + row - 20 << 7) + screenCol] = (short) (pixel & tint);
                                                    } else if (pixel == -4081) {
                                                        frameBuffer[(top + row - 20 << 7) + screenCol] = (short) (shadowColor & 0xbffe);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    break;
                                case 6:
                                    for (int col = colStart; col < colEnd; col++) {
                                        int screenCol = left + col;
                                        if (columnDepth[screenCol >> 1] <= depthLimit) {
                                            int texU = (col << 10) / scale;
                                            int header = spriteParts[frame][0];
                                            int texture = header & 0x3f;
                                            int texWidth = header >>> 6 & 0x3f;
                                            // The transparent value for this sprite is the negated
                                            // header value above bit 11, instead of the fixed
                                            // -256.
                                            int transparentKey = header >>> 12;
                                            for (int row = rowStart; row < rowEnd; row++) {
                                                short pixel = keyedTextures[texture][texWidth * ((row << 10) / scale) + texU];
                                                if (pixel != -transparentKey && pixel != -4081) {
                                                    frameBuffer[(top + row - 20 << 7) + screenCol] = (short) (pixel & tint);
                                                } else if (pixel == -4081) {
                                                    frameBuffer[(top + row - 20 << 7) + screenCol] = (short) (shadowColor & 0xbffe);
                                                }
                                            }
                                        }
                                    }
                                    break;
                                case 7:
                                    {
                                        short partCount = spriteInfo[frame][4];
                                        for (int col = colStart; col < colEnd; col++) {
                                            int screenCol = left + col;
                                            if (columnDepth[screenCol >> 1] <= depthLimit) {
                                                if (firstColumn < 0) {
                                                    firstColumn = screenCol;
                                                }
                                                lastColumn = screenCol;
                                                int texU = (col << 10) / scale;
                                                int lastPart = -1;
                                                int partTop = 0;
                                                int rowFrom = rowStart;
                                                // Left and right halves are stored with separate bounds
                                                if (texU < 10 + (spriteParts[frame][0] >>> 20 & 0x1f)) {
                                                    for (byte part = 0; part < partCount; part++) {
                                                        int texture = spriteParts[frame][0] >>> part * 5 & 0x1f;
                                                        // In this mode and in mode 8 the part index is
                                                        // stored plus one, so 0 highlights no part.
                                                        int highlightPart = (spriteParts[frame][0] >>> 25 & 0x1f) - 1;
                                                        int partData = spriteParts[frame][part + 1];
                                                        // For the left half, bits 0..4 are the lower U
                                                        // bound, 5..10 the height, 11..15 the width and
                                                        // 16..20 the origin. Texels are read forward from
                                                        // uOrigin.
                                                        int uLimit = partData & 0x1f;
                                                        int partHeight = partData >>> 5 & 0x3f;
                                                        int texWidth = partData >>> 11 & 0x1f;
                                                        int uOrigin = partData >>> 16 & 0x1f;
                                                        if (part != highlightPart) {
                                                            if (texU > uLimit) {
                                                                for (int row = rowFrom; (row - partTop << 10) / scale < partHeight
                                                                        && row < rowEnd; row++) {
                                                                    short pixel = splitTextures[texture][texWidth * ((row - partTop << 10) / scale)
                                                                            + texU - uOrigin];
                                                                    if (pixel != -256) {
                                                                        frameBuffer[(top + row - 20 << 7) + screenCol] = (short) (pixel
                                                                                & tint);
                                                                    }
                                                                }
                                                            }
                                                        } else if (texU > uLimit) {
                                                            for (int row = rowFrom; (row - partTop << 10) / scale < partHeight
                                                                    && row < rowEnd; row++) {
                                                                short pixel = splitTextures[texture][texWidth * ((row - partTop << 10) / scale)
                                                                        + texU - uOrigin];
                                                                if (pixel != -256) {
                                                                    frameBuffer[(top + row - 20 << 7) + screenCol] = (short) (pixel & highlight);
                                                                }
                                                            }
                                                        }
                                                        partTop += partHeight * scale >> 10;
                                                        rowFrom = partTop;
                                                    }
                                                } else {
                                                    for (byte part = 0; part < partCount; part++) {
                                                        int texture = spriteParts[frame][0] >>> part * 5 & 0x1f;
                                                        int highlightPart = (spriteParts[frame][0] >>> 25 & 0x1f) - 1;
                                                        int partData = spriteParts[frame][part + 1];
                                                        // For the right half, bits 21..25 are the upper U
                                                        // bound and 26..30 the origin. Texels are read
                                                        // backward from uOrigin.
                                                        int uLimit = partData >>> 21 & 0x1f;
                                                        int partHeight = partData >>> 5 & 0x3f;
                                                        int texWidth = partData >>> 11 & 0x1f;
                                                        int uOrigin = partData >>> 26 & 0x1f;
                                                        if (part != highlightPart) {
                                                            if (texU < uLimit) {
                                                                for (int row = rowFrom; (row - partTop << 10) / scale < partHeight
                                                                        && row < rowEnd; row++) {
                                                                    short pixel = splitTextures[texture][texWidth * ((row - partTop << 10) / scale)
                                                                            + uOrigin - texU];
                                                                    if (pixel != -256) {
                                                                        frameBuffer[(top + row - 20 << 7) + screenCol] = (short) (pixel
                                                                                & tint);
                                                                    }
                                                                }
                                                            }
                                                        } else if (texU < uLimit) {
                                                            for (int row = rowFrom; (row - partTop << 10) / scale < partHeight
                                                                    && row < rowEnd; row++) {
                                                                short pixel = splitTextures[texture][texWidth * ((row - partTop << 10) / scale)
                                                                        + uOrigin - texU];
                                                                if (pixel != -256) {
                                                                    frameBuffer[(top + row - 20 << 7) + screenCol] = (short) (pixel & highlight);
                                                                }
                                                            }
                                                        }
                                                        partTop += partHeight * scale >> 10;
                                                        rowFrom = partTop;
                                                    }
                                                }
                                            }
                                        }
                                        break;
                                    }
                                case 8:
                                    {
                                        short partCount = spriteInfo[frame][4];
                                        for (int col = colStart; col < colEnd; col++) {
                                            int screenCol = left + col;
                                            if (columnDepth[screenCol >> 1] <= depthLimit) {
                                                if (firstColumn < 0) {
                                                    firstColumn = screenCol;
                                                }
                                                lastColumn = screenCol;
                                                int texU = (col << 10) / scale;
                                                int lastPart = -1;
                                                int partTop = 0;
                                                int rowFrom = rowStart;
                                                for (byte part = 0; part < partCount; part++) {
                                                    int texture = spriteParts[frame][0] >>> part * 5 & 0x1f;
                                                    int highlightPart = (spriteParts[frame][0] >>> 25 & 0x1f) - 1;
                                                    int partData = spriteParts[frame][part + 1];
                                                    int uMin = partData & 0x3f;
                                                    int uMax = partData >>> 6 & 0x3f;
                                                    int partHeight = partData >>> 12 & 0x3f;
                                                    int texWidth = partData >>> 18 & 0x3f;
                                                    int uOrigin = partData >>> 24 & 0x3f;
                                                    int uDirection = (partData >>> 30 << 1) - 1;
                                                    if (part != highlightPart) {
                                                        if (texU > uMin && texU < uMax) {
                                                            for (int row = rowFrom; (row - partTop << 10) / scale < partHeight
                                                                    && row < rowEnd; row++) {
                                                                short pixel = maskedTextures[texture][texWidth * ((row - partTop << 10) / scale)
                                                                        + (texU - uOrigin) * uDirection];
                                                                if (pixel != -256 && pixel != -4081) {
                                                                    frameBuffer[(top + row - 20 << 7) + screenCol] = (short) (pixel & tint);
                                                                } else if (pixel == -4081) {
                                                                    frameBuffer[(top + row - 20 << 7) + screenCol] = (short) (shadowColor
                                                                            & 0xbffe);
                                                                }
                                                            }
                                                        }
                                                    } else if (texU > uMin && texU < uMax) {
                                                        for (int row = rowFrom; (row - partTop << 10) / scale < partHeight && row < rowEnd; row++) {
                                                            short pixel = maskedTextures[texture][texWidth * ((row - partTop << 10) / scale)
                                                                    + (texU - uOrigin) * uDirection];
                                                            if (pixel != -256) {
                                                                frameBuffer[(top + row - 20 << 7) + screenCol] = (short) (pixel & highlight);
                                                            }
                                                        }
                                                    }
                                                    partTop += partHeight * scale >> 10;
                                                    rowFrom = partTop;
                                                }
                                            }
                                        }
                                        break;
                                    }
                                default:
                                    break;
                            }
                            // Check whether a shot hits this object at the screen centre
                            if ((type == 1 || type == 16 || type == 26 || type == 19 || type == 40) && fireRequested && firstColumn > 0) {
                                switch (weaponLevel) {
                                    case 1:
                                        // Level 1 needs column 63 strictly inside the drawn span.
                                        // Levels 2 and 3 accept any overlap with columns 59..67
                                        // and 57..69.
                                        if (firstColumn < 63 && lastColumn > 63) {
                                            target = obj;
                                        }
                                        break;
                                    case 2:
                                        if (firstColumn < 68 && lastColumn > 58) {
                                            target = obj;
                                        }
                                        break;
                                    case 3:
                                        if (firstColumn < 70 && lastColumn > 56) {
                                            target = obj;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                        } else {
                            // Objects that are not drawn get 0 in column 7.
                            objects[obj][7] = 0;
                        }
                    } else {
                        objects[obj][7] = 0;
                    }
                }
            }
        }
        // The flag is cleared on every call, so a shot that hits nothing is dropped.
        fireRequested = false;
        // Apply weapon damage to the hit object
        if (target != -1) {
            // Health is the 10-bit field at bits 10..19. The damage is 25, 50 or 100 by
            // weaponLevel, otherwise 20.
            int health = (objects[target][0] >>> 10 & 0x3ff) - 20;
            switch (weaponLevel) {
                case 1:
                    health = (objects[target][0] >>> 10 & 0x3ff) - 25;
                    break;
                case 2:
                    health = (objects[target][0] >>> 10 & 0x3ff) - 50;
                    break;
                case 3:
                    health = (objects[target][0] >>> 10 & 0x3ff) - 100;
                    break;
                default:
                    break;
            }
            if (health <= 0) {
                // Writing 2 replaces the whole word: the type becomes 2, health becomes 0 and the
                // hit flag is cleared. Type 2 is still drawn but can no longer be shot.
                objects[target][0] = 2;
            } else {
                // Bits 10..19 hold health, and bit 20 is the hit flag that makes the next drawn
                // frame flash. For example, health 60 at weapon level 2 leaves 10, stored as 10 <<
                // 10 with the flag set. A positive result is at most 1003, so it fits the field.
                objects[target][0] = objects[target][0] & ~0xffc00 | health << 10 | 0x100000;
            }
        }
    }
}
