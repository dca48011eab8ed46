import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

public class GameCanvas extends Canvas implements Runnable {

    // === GAME STATE ===
    /** Audio player instance */
    public Player audioPlayer;

    /** Clip rectangle: x, y, width, height */
    public int[] clipRect = { 0, 0, 160, 160 };

    /** Gameplay / control flags */
    public byte actionCode;

    public byte cursor;

    public boolean keyFire;

    /** Misc flags */
    public boolean finished;

    /** Result of the last projection */
    public int screenX;

    public int screenY;

    public byte attrA;

    public boolean dropLocked;

    /** Number of entries in the rendering order */
    public byte cfgB;

    /** Number of channels */
    public byte cfgH;

    /** Per-channel state */
    public int[][] channelStates;

    /** Per-column buffers */
    public int[] colorBuffer;

    public short[] columnPixels;

    public byte[] columnShade;

    /** Rendering order (1-based channel indices) */
    public byte[] channelOrder;

    /** Tiles and map */
    public int[][] tileMap;

    // ----------------------------------------------------------------------
    // Game update & render
    // ----------------------------------------------------------------------

    /** Updates all dynamic channels */
    private void updateChannels() {
        // Flags are edited in a local copy and written back once at the end of each iteration.
        for (byte i = 0; i < cfgH; i++) {
            final byte idx = i;
            int buildPhase = 0;
            int moveStep = 0;
            int flags = channelStates[idx][4];
            int x = channelStates[idx][12];
            int y = channelStates[idx][13];
            // Only channels with word 7 equal to 1 change; flags are still stored back for every
            // channel.
            if (channelStates[idx][7] == 1) {
                // Bit 23 clear animates the channel; bit 23 set only reports bits 16–17 when they
                // are non-zero.
                if (((flags >> 23) & 1) == 0) {
                    // Bits 14–15 equal to 2 or 3 shift the pinned coordinate by +40 or -40.
                    if (((flags >> 14) & 3) == 2)
                        buildPhase = 40;
                    if (((flags >> 14) & 3) == 3)
                        buildPhase = -40;
                    int currentStep = channelStates[idx][5];

                    // Bit 22 gives the direction. Clear: the step falls by 20 and endpoints move
                    // +20. Set: the step rises by 20 and endpoints move -20.
                    if (((flags >> 22) & 1) == 0) {
                        flags = flags | 0x100;
                        channelStates[idx][6]--;
                        if (currentStep > 0) {
                            currentStep -= 20;
                            moveStep = 20;
                            // Steps move in 20s, so a descent from 256 passes 236, 216 and 196 and
                            // lands exactly on 176; only that tick removes the per-tile deltas. A
                            // step that is not 16 modulo 20 never matches.
                            if (currentStep == 176) {
                                tileMap[y][x] &= 0xbfffffff;
                                flags &= 0xcfffffff;
                                // per-tile deltas start at index 16, one per tile of the 3x3 block
                                byte tt = 16;
                                for (byte dy = 0; dy < 3; dy++) {
                                    for (byte dx = 0; dx < 3; dx++) {
                                        // Word 15 gives the block origin: column in bits 0–4, row
                                        // in bits 5–9. Origin plus 2 must stay inside tileMap.
                                        int col = ((channelStates[idx][15]) & 0x1f) + dx;
                                        int row = ((channelStates[idx][15] >> 5) & 0x1f) + dy;
                                        int tile = tileMap[row][col];
                                        int netVal = channelStates[idx][tt];
                                        // Bit 7 set and bit 31 clear select the form with four
                                        // 3-bit fields at bits 4, 13, 20 and 27. Every other tile
                                        // has 7-bit fields at bits 0 and 16 and 3-bit fields at
                                        // 13, 23 and 26.
                                        if ((tileMap[row][col] & 0x80000080) == 128) {

                                            // The delta word holds matching 3-bit amounts at bits
                                            // 0, 3, 6 and 9.
                                            int baseStep = netVal & 7;
                                            int step = (netVal >> 3) & 7;
                                            int currentX = (netVal >> 6) & 7;
                                            int currentY = (netVal >> 9) & 7;

                                            int dstY = ((tile) >> 4) & 7;
                                            int destY = ((tile) >> 13) & 7;
                                            int sy = ((tile) >> 20) & 7;

                                            int switchNode = ((tile) >> 27) & 7;

                                            dstY -= baseStep;
                                            destY -= step;

                                            sy -= currentX;
                                            switchNode -= currentY;

                                            if (dstY < 0)
                                                dstY = 0;
                                            if (destY < 0)
                                                destY = 0;
                                            if (sy < 0)
                                                sy = 0;
                                            if (switchNode < 0)
                                                switchNode = 0;

                                            // 0xc78f1f8f clears exactly bits 4–6, 13–15, 20–22 and
                                            // 27–29, so only the four fields change.
                                            tileMap[row][col] = (tile & 0xc78f1f8f)
                                                    | ((dstY << 4) | (destY << 13) | (sy << 20)
                                                    | (switchNode << 27));

                                        } else {
                                            // For this tile form the delta word holds 7-bit
                                            // amounts at bits 0 and 10 and 3-bit amounts at bits
                                            // 7, 17 and 20.
                                            int baseStep = netVal & 0x7f;

                                            int step = (netVal >> 10) & 0x7f;
                                            int currentX = (netVal >> 7) & 7;
                                            int currentY = (netVal >> 17) & 7;
                                            int animPhase = (netVal >> 20) & 7;

                                            int dstY = ((tile) & 0x7f);
                                            int renderFlag = ((tile) >> 16) & 0x7f;
                                            int destY = ((tile) >> 13) & 7;
                                            int sy = ((tile) >> 23) & 7;
                                            int switchNode = ((tile) >> 26) & 7;
                                            dstY -= baseStep;
                                            renderFlag -= step;
                                            destY -= currentX;
                                            sy -= currentY;
                                            switchNode -= animPhase;

                                            // Each 7-bit field clamps within its group of nine. A
                                            // value of 20 lies in 18..26, so subtracting 10 gives
                                            // 10, which is raised to 18.
                                            if (dstY < ((tile & 0x7f) / 9) * 9)
                                                dstY = ((tile & 0x7f) / 9) * 9;
                                            if (renderFlag < (((tile >> 16) & 0x7f) / 9) * 9)
                                                renderFlag = (((tile >> 16) & 0x7f) / 9) * 9;

                                            if (destY < 0)
                                                destY = 0;
                                            if (sy < 0)
                                                sy = 0;
                                            if (switchNode < 0)
                                                switchNode = 0;

                                            int packed = (dstY) | (destY << 13) | (renderFlag << 16) | (sy << 23)
                                                    | (switchNode << 26);

                                            // With tile bit 8 set, the mask keeps bits 7–12 and
                                            // 29–31 and clears every packed field. Otherwise only
                                            // bits 0–6 and 13–22 are cleared, and bits 23–31 keep
                                            // their old contents under the OR.
                                            if ((tileMap[row][col] & 0x100) != 0)
                                                tileMap[row][col] = ((tile & 0xe0001f80) | (packed));
                                            else
                                                tileMap[row][col] = ((tile & ~0x7fe07f) | (packed));
                                        }
                                        tt++;
                                    }
                                }
                            }
                        } else {
                            tileMap[y][x] &= 0xbfffffff;
                            // A descent from 256 ends at 16 then -4; the next tick sees -4 and
                            // sets 0.
                            currentStep = 0;
                            moveStep = 0;
                            // With bit 20 set, reaching step 0 stops the channel and sets it to
                            // open next time.
                            if (((flags >> 20) & 1) == 1) {
                                channelStates[idx][7] = 0;
                                flags |= 0x400000;
                            }
                        }
                        // Word 6 drops once per closing tick; at zero or below, bit 22 turns the
                        // channel back to opening.
                        if (channelStates[idx][6] <= 0)
                            flags |= 0x400000;
                    } else {
                        if (currentStep < 256) {
                            // Opening waits without advancing while tile bit 22 or 29 is set. Tile
                            // bit 30 is set while opening and cleared at 176 and at 0 on the way
                            // down.
                            if ((tileMap[y][x] & 0x20400000) == 0) {
                                tileMap[y][x] |= 0x40000000;
                                currentStep += 20;
                                moveStep = -20;
                                // An ascent from 0 reaches exactly 140 on its seventh tick, the
                                // only tick that adds the per-tile deltas.
                                if (currentStep == 140) {
                                    flags = (flags & 0xcfffffff) | 0x1000;
                                    // per-tile deltas start at index 16, one per tile of the 3x3 block
                                    byte tt = 16;
                                    for (byte dy = 0; dy < 3; dy++) {
                                        for (byte dx = 0; dx < 3; dx++) {
                                            int col = ((channelStates[idx][15]) & 0x1f) + dx;
                                            int row = ((channelStates[idx][15] >> 5) & 0x1f) + dy;
                                            int tile = tileMap[row][col];
                                            int netVal = channelStates[idx][tt];
                                            if ((tileMap[row][col] & 0x80000080) == 128) {

                                                int baseStep = netVal & 7;
                                                int step = (netVal >> 3) & 7;
                                                int currentX = (netVal >> 6) & 7;
                                                int currentY = (netVal >> 9) & 7;

                                                int dstY = ((tile) >> 4) & 7;
                                                int destY = ((tile) >> 13) & 7;
                                                int sy = ((tile) >> 20) & 7;

                                                int switchNode = ((tile) >> 27) & 7;

                                                dstY += baseStep;
                                                destY += step;
                                                sy += currentX;
                                                switchNode += currentY;

                                                if (dstY > 7)
                                                    dstY = 7;
                                                if (destY > 7)
                                                    destY = 7;
                                                if (sy > 7)
                                                    sy = 7;
                                                if (switchNode > 7)
                                                    switchNode = 7;

                                                tileMap[row][col] = (tile & 0xc78f1f8f)
                                                        | ((dstY << 4) | (destY << 13) | (sy << 20)
                                                        | (switchNode << 27));

                                            } else {
                                                int baseStep = netVal & 0x7f;

                                                int step = (netVal >> 10) & 0x7f;
                                                int currentX = (netVal >> 7) & 7;
                                                int currentY = (netVal >> 17) & 7;
                                                int animPhase = (netVal >> 20) & 7;

                                                int dstY = ((tile) & 0x7f);
                                                int renderFlag = ((tile) >> 16) & 0x7f;
                                                int destY = ((tile) >> 13) & 7;
                                                int sy = ((tile) >> 23) & 7;
                                                int switchNode = ((tile) >> 26) & 7;

                                                dstY += baseStep;
                                                renderFlag += step;
                                                destY += currentX;
                                                sy += currentY;
                                                switchNode += animPhase;

                                                // A value of 20 plus 10 gives 30, capped at 26, the
                                                // top of its group 18..26.
                                                if (dstY > (tile & 0x7f) / 9 * 9 + 8)
                                                    dstY = (tile & 0x7f) / 9 * 9 + 8;
                                                if (renderFlag > (((tile >> 16) & 0x7f) / 9) * 9 + 8)
                                                    renderFlag = (((tile >> 16) & 0x7f) / 9) * 9 + 8;

                                                if (destY > 7)
                                                    destY = 7;
                                                if (sy > 7)
                                                    sy = 7;
                                                if (switchNode > 7)
                                                    switchNode = 7;

                                                int packed = (dstY) | (destY << 13) | (renderFlag << 16)
                                                        | (sy << 23) | (switchNode << 26);

                                                if ((tileMap[row][col] & 0x100) != 0)
                                                    tileMap[row][col] = ((tile & 0xe0001f80) | (packed));
                                                else
                                                    tileMap[row][col] = ((tile & ~0x7fe07f) | (packed));
                                            }

                                            tt++;
                                        }
                                    }
                                }
                            }
                        } else {
                            // Steps climb in 20s, so 240 becomes 260; the next tick lands here and
                            // snaps the step to 256, and the descent always restarts from 256.
                            currentStep = 256;
                            moveStep = 0;
                            channelStates[idx][7] = 0;
                            channelStates[idx][6] = 80;
                            flags = flags & ~0x400000 & ~0x100 & ~0x1000;
                            buildPhase = 0;
                        }
                    }
                    channelStates[idx][5] = currentStep;
                    // Bit 21 selects one segment, or two halves (endpoints 0–3 and 8–11) moving by
                    // moveStep >> 1, exactly ±10, in opposite directions. Bit 24 selects which
                    // coordinate moves while the other is pinned to word 25 plus the offset.
                    switch ((flags >> 21) & 1) {

                        case 0:
                            switch ((flags >> 24) & 1) {
                                case 0:
                                    channelStates[idx][0] += moveStep;
                                    channelStates[idx][2] += moveStep;
                                    channelStates[idx][1] = channelStates[idx][3] = channelStates[idx][25] + buildPhase;
                                    break;
                                case 1:
                                    channelStates[idx][1] += moveStep;
                                    channelStates[idx][3] += moveStep;
                                    channelStates[idx][0] = channelStates[idx][2] = channelStates[idx][25] + buildPhase;
                                    break;
                            }
                            break;
                        case 1:

                            switch ((flags >> 24) & 1) {
                                case 0:
                                    channelStates[idx][0] -= moveStep >> 1;
                                    channelStates[idx][2] -= moveStep >> 1;

                                    channelStates[idx][8] += moveStep >> 1;
                                    channelStates[idx][10] += moveStep >> 1;

                                    channelStates[idx][1] = channelStates[idx][3] = channelStates[idx][9] = channelStates[idx][11] = channelStates[idx][25]
                                            + buildPhase;
                                    break;
                                case 1:
                                    channelStates[idx][1] += moveStep >> 1;
                                    channelStates[idx][3] += moveStep >> 1;

                                    channelStates[idx][9] -= moveStep >> 1;
                                    channelStates[idx][11] -= moveStep >> 1;

                                    channelStates[idx][0] = channelStates[idx][2] = channelStates[idx][8] = channelStates[idx][10] = channelStates[idx][25]
                                            + buildPhase;

                                    break;
                            }
                            break;
                    }
                } else if (((flags >> 16) & 3) != 0) {
                    // dropLocked is raised only on the report that first sets attrA to 10.
                    if (attrA != 10) {
                        dropLocked = true;
                        attrA = 10;
                    }
                    switch ((flags >> 16) & 3) {
                        case 1:
                            cursor = 1;
                            break;
                        case 2:
                            cursor = 2;
                            break;
                        case 3:
                            cursor = 3;
                            break;
                    }
                    // Clearing word 7 makes the report fire once.
                    channelStates[idx][7] = 0;
                }
            }
            channelStates[idx][4] = flags;
        }
    }

    /** Projects the visible channels into the per-column buffers */
    private void renderScanlines() {
        for (int i = 0; i < cfgB; i++) {

            // channelOrder holds 1-based indices; an entry of 0 gives -1 and throws
            // ArrayIndexOutOfBoundsException.
            int l = channelOrder[i] - 1;

            int fl = channelStates[l][4];
            int x = channelStates[l][12];
            int y = channelStates[l][13];

            // A channel whose step is 0 draws nothing, and its flags are stored back unchanged.
            if ((channelStates[l][5]) != 0) {
                int leftColorBase = 15;
                int rightColorBase = 15;
                int leftMode = 5;
                int rightMode = 5;
                if (((fl >>> 30) & 1) != 0) {
                    leftColorBase = 0;
                    leftMode = 6;
                }
                if (((fl >>> 31) & 1) != 0) {
                    rightColorBase = 0;
                    rightMode = 6;
                }
                int texShift = 6;
                int rightTexStep = 1;
                int rightTexStart = 0;
                int leftTexStep = 1;
                int leftTexStart = 0;
                // Split channels use texShift 5, giving 0..31 per half, and one face per half runs
                // reversed so the texture mirrors across the two segments.
                if (((channelStates[l][4] >> 21) & 1) == 1) {
                    texShift = 5;
                    leftTexStep = -1;
                    leftTexStart = 31;
                }

                // Runs once at offset 0 for a single segment, or at 0 and 8 when bit 21 is set,
                // reading endpoints 0–3 and then 8–11.
                for (int curScanline = 0; curScanline <= ((channelStates[l][4] >> 21) & 1) * 8; curScanline += 8) {
                    if (curScanline == 8) {
                        rightTexStep = -1;
                        rightTexStart = 31;
                        leftTexStep = 1;
                        leftTexStart = 0;
                    }

                    projectPoint(channelStates[l][curScanline], channelStates[l][curScanline + 1]);

                    int firstX = screenX;
                    int firstXEnd = screenX;
                    int firstY = screenY;

                    projectPoint(channelStates[l][curScanline + 2],
                            channelStates[l][curScanline + 3]);
                    int secondXEnd = screenX;
                    int secondX = screenX;
                    int secondY = screenY;

                    // Bit 11 marks that the channel was projected in this pass.
                    fl |= 0x800;

                    if (secondX < firstXEnd) {
                        int start = 0;
                        int span = firstXEnd - secondX;

                        int color = (fl & 0xf) + leftColorBase;
                        // The slope is 10-bit fixed point: a rise of 6 over a span of 12 gives (6
                        // << 10) / 12 = 512, half a unit per column. span is at least 1 here, so
                        // there is no division by zero.
                        int slope = ((firstY - secondY) << 10) / span;
                        fl |= 0x8000000;

                        // Bits 27–29 form an edge detector. Bit 27 was just set for the left face,
                        // so the test passes when bits 28–29 are clear or hold the right-face mark
                        // (binary 101). The tile writes then run once per switch of visible face,
                        // and bits 28–29 become 01.
                        if (((fl >> 28) & 3) == 0 || ((fl >> 27) & 7) == 5) {

                            switch (((fl >> 25) & 3)) {
                                // On the left face, case 1 stores word 27 and the fields from bits
                                // 21–26 of word 15, and only while flag bit 8 is clear. Case 2
                                // stores word 26 and bits 15–20 unconditionally. The right face
                                // swaps these pairings.
                                case 1:
                                    if ((fl & 0x100) == 0) {
                                        tileMap[y][x] = ((
                                                tileMap[y][x] & ~0x7fe07f)
                                                | channelStates[l][27]);

                                        if (((fl >> 24) & 1) == 0) {
                                            // With bit 24 clear the neighbours are x-1 and x+1,
                                            // with it set y-1 and y+1, so the tile at x,y must not
                                            // lie on the map edge. x-1 gets bits 13–15, x+1 bits
                                            // 27–29, y-1 bits 20–22 and y+1 bits 4–6.
                                            tileMap[y][x - 1] = ((
                                                    tileMap[y][x - 1] & ~0xe000)
                                                    | ((channelStates[l][15] >> 21) & 7) << 13);
                                            tileMap[y][x + 1] = ((
                                                    tileMap[y][x + 1] & 0xc7ffffff)
                                                    | ((channelStates[l][15] >> 24) & 7) << 27);
                                        } else {
                                            tileMap[y - 1][x] = ((
                                                    tileMap[y - 1][x] & ~0x700000)
                                                    | ((channelStates[l][15] >> 21) & 7) << 20);
                                            tileMap[y + 1][x] = ((
                                                    tileMap[y + 1][x] & ~0x70)
                                                    | ((channelStates[l][15] >> 24) & 7) << 4);
                                        }
                                    }
                                    break;

                                case 2:
                                    tileMap[y][x] = ((
                                            tileMap[y][x] & ~0x7fe07f)
                                            | channelStates[l][26]);

                                    if (((fl >> 24) & 1) == 0) {
                                        tileMap[y][x - 1] = ((
                                                tileMap[y][x - 1] & ~0xe000)
                                                | ((channelStates[l][15] >> 15) & 7) << 13);
                                        tileMap[y][x + 1] = ((
                                                tileMap[y][x + 1] & 0xc7ffffff)
                                                | ((channelStates[l][15] >> 18) & 7) << 27);
                                    } else {
                                        tileMap[y - 1][x] = ((
                                                tileMap[y - 1][x] & ~0x700000)
                                                | ((channelStates[l][15] >> 15) & 7) << 20);
                                        tileMap[y + 1][x] = ((
                                                tileMap[y + 1][x] & ~0x70)
                                                | ((channelStates[l][15] >> 18) & 7) << 4);
                                    }

                                    break;
                            }
                            fl = (fl & 0xcfffffff) | 0x10000000;

                        }

                        // This is read after the writes above, so the shade reflects the value
                        // just stored. The left face takes bits 23–25; the right face takes bits
                        // 26–28.
                        byte shade = (byte) ((tileMap[y][x] >> 23) & 7);

                        // Clipping moves the first j rather than the origin, so depth and texture
                        // still interpolate from the unclipped end. Columns stay within 0..87, so
                        // the per-column arrays need at least 88 entries.
                        if (secondX < 0)
                            start = -secondX;
                        if (firstXEnd > 88)
                            firstXEnd = 88;

                        int limit = firstXEnd - secondX;
                        for (int j = start; j < limit; j++) {
                            int depth = (j * slope) + (secondY << 10);
                            int column = secondX + j;
                            // The larger depth wins; on a tie, the channel later in channelOrder
                            // overwrites.
                            if (colorBuffer[column] <= depth) {
                                colorBuffer[column] = depth;
                                // With texShift 6 the coordinate runs 0..63 across the span. Mode
                                // 5 folds values above 31 back, so j/span = 0.75 gives 48 and then
                                // 15, a mirrored 0..31..0 run. Mode 6 keeps the full 0..63.
                                int tex = leftTexStart
                                        + (leftTexStep * ((j << texShift) / span));
                                if (tex > 31 && leftMode == 5)
                                    tex = 63 - tex;

                                // Pixel word: colour in bits 0–5 (at most 15 + 15 = 30), texture
                                // in bits 6–11, mode in bits 12–14.
                                columnPixels[column] = (short) (color | ((tex) << 6) | (leftMode << 12));
                                columnShade[column] = shade;
                            }
                        }
                    }

                    if (secondXEnd > firstX) {
                        int start = 0;
                        int span = secondXEnd - firstX;
                        int color = ((fl >> 4) & 0xf) + rightColorBase;
                        int slope = ((secondY - firstY) << 10) / (span);
                        fl = (fl & 0xf7ffffff);

                        // Mirror of the left-face test: bit 27 was just cleared, so 010 means the
                        // left face was marked last; bits 28–29 become 10 afterwards.
                        if (((fl >> 28) & 3) == 0 || ((fl >> 27) & 7) == 2) {

                            switch (((fl >> 25) & 3)) {
                                case 1:
                                    tileMap[y][x] = ((
                                            tileMap[y][x] & ~0x7fe07f)
                                            | channelStates[l][26]);

                                    if (((fl >> 24) & 1) == 0) {
                                        tileMap[y][x - 1] = ((
                                                tileMap[y][x - 1] & ~0xe000)
                                                | ((channelStates[l][15] >> 15) & 7) << 13);
                                        tileMap[y][x + 1] = ((
                                                tileMap[y][x + 1] & 0xc7ffffff)
                                                | ((channelStates[l][15] >> 18) & 7) << 27);
                                    } else {
                                        tileMap[y - 1][x] = ((
                                                tileMap[y - 1][x] & ~0x700000)
                                                | ((channelStates[l][15] >> 15) & 7) << 20);
                                        tileMap[y + 1][x] = ((
                                                tileMap[y + 1][x] & ~0x70)
                                                | ((channelStates[l][15] >> 18) & 7) << 4);
                                    }

                                    break;

                                case 2:
                                    if ((fl & 0x100) == 0) {
                                        tileMap[y][x] = ((
                                                tileMap[y][x] & ~0x7fe07f)
                                                | channelStates[l][27]);
                                        if (((fl >> 24) & 1) == 0) {
                                            tileMap[y][x - 1] = ((
                                                    tileMap[y][x - 1] & ~0xe000)
                                                    | ((channelStates[l][15] >> 21) & 7) << 13);
                                            tileMap[y][x + 1] = ((
                                                    tileMap[y][x + 1] & 0xc7ffffff)
                                                    | ((channelStates[l][15] >> 24) & 7) << 27);
                                        } else {
                                            tileMap[y - 1][x] = ((
                                                    tileMap[y - 1][x] & ~0x700000)
                                                    | ((channelStates[l][15] >> 21) & 7) << 20);
                                            tileMap[y + 1][x] = ((
                                                    tileMap[y + 1][x] & ~0x70)
                                                    | ((channelStates[l][15] >> 24) & 7) << 4);

                                        }

                                    }
                                    break;
                            }
                            fl = (fl & 0xcfffffff) | 0x20000000;
                        }

                        byte shade = (byte) ((tileMap[y][x] >> 26) & 7);

                        if (firstX < 0)
                            start = -firstX;
                        if (secondXEnd > 88)
                            secondXEnd = 88;

                        int limit = secondXEnd - firstX;
                        for (int j = start; j < limit; j++) {
                            int depth = (j * slope) + (firstY << 10);
                            int column = firstX + j;
                            if (colorBuffer[column] <= depth) {

                                colorBuffer[column] = depth;

                                int tex = rightTexStart + (rightTexStep * ((j << texShift) / span));
                                if (tex > 31 && rightMode == 5)
                                    tex = 63 - tex;

                                columnPixels[column] = (short) (color | ((tex) << 6)
                                        | (rightMode << 12));
                                columnShade[column] = shade;
                            }

                        }

                    }

                }
            }

            channelStates[l][4] = fl;
        }
    }
}
