import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public class GameCanvas extends Canvas implements Runnable {
    public Player player;
    public byte[][] frameData = {null, null, null};
    public Image backBuffer;
    public byte flagByte;
    public int[] edgeOffsets = {0, 128, 128, 0};
    public int[] clipRect = {0, 0, 160, 160};
    public byte selectedIndex;
    public byte blockType;
    public String[] texts = new String[58];
    public String[][] labelGroups;
    public short frameCounter;
    /**
     * Both tables have 52 rows, with empty rows at the same indices: 10 to 14, 31, 33 and 39. Keep
     * rows in step when editing either table.
     */
    public static final short[][] spriteDefs = { 
		{33, 12, 200, 0, 4}, {32, 10, 208, 0, 4}, {33, 12, 200, 0, 4}, {32, 10, 208, 0, 4}, {51, 12, 208, 0, 3}, {51, 12, 208, 0, 3},
		{51, 10, 208, 0, 3}, {51, 10, 208, 0, 4}, {50, 13, 208, 0, 2}, {48, 13, 200, 1, 2}, new short[0], new short[0], new short[0],
		new short[0], new short[0], {18, 9, 150, 2}, {20, 10, 208, 2}, {20, 10, 218, 3}, {20, 10, 225, 3}, {10, 8, 60, 4}, {13, 26, 60, 5},
		{14, 7, 60, 6}, {14, 7, 60, 6}, {28, 10, 70, 6}, {28, 10, 70, 6}, {28, 10, 70, 6}, {23, 11, 80, 5}, {11, 6, 60, 6}, {39, 11, 150, 7, 3},
		{39, 11, 150, 7, 3}, {39, 11, 150, 7, 3}, new short[0], {7, 15, 40, 6}, new short[0], {28, 8, 180, 0, 1}, {10, 9, 46, 6}, {35, 10, 140, 7, 3},
		{35, 10, 140, 7, 3}, {35, 10, 140, 7, 3}, new short[0], {13, 25, 60, 5}, {16, 7, 70, 6}, {48, 9, 200, 8, 1}, {49, 10, 200, 8, 1},
		{48, 9, 200, 8, 1}, {49, 10, 200, 8, 1}, {51, 11, 200, 8, 1}, {52, 11, 200, 8, 1}, {49, 11, 200, 8, 1}, {50, 11, 200, 8, 1}, {51, 11, 200, 8, 2},
		{10, 8, 60, 8, 1} 
		};
    public static final int[][] spriteFrames = { 
		{100384, 253260809, 272929856, 254841859, 390893508}, {235684, 253518856, 255894528, 237282245, 321417161}, {100384, 1209561991, 1195679686, 1211143431, 1095533760},
		{235684, 1159488196, 1161867204, 1176806277, 1093165696}, {10536, 1209566023, 1096875968, 1177666629}, {11560, 1209566023, 1096875968, 1177666629}, {14828, 1209566023, 323809216, 1160635332},
		{573932, 1209566023, 1095561152, 1161131076, 1142710915}, {466, 1097158592, 288220295}, {468, 1097150400, 288220295}, new int[0], new int[0], new int[0], new int[0], new int[0],
		{1239}, {1304}, {1304}, {1304}, {1049}, {3330}, {1049472}, {1049473}, {15795458}, {15795459}, {15795460}, {1409}, {1049349}, {1051680, 1109733668, 1109733476, 1474321248},
		{68160576, 1109733668, 971448422, 1474321248}, {68160640, 1109733668, 971448422, 1474321248}, new int[0], {1050502}, new int[0], {26, 255971264}, {1049735}, {6304, 1040462019, 1178747009, 1340101408}, {67115232, 1040462019, 1178747009, 1340101408}, 
		{67115264, 1040462019, 1178747009, 1340101408}, new int[0], {3203}, {1049480}, {0, 290131904}, {1, 324214720}, {0, 1095438272}, {1, 1095966656}, {2, 358301632},
		{3, 358305728}, {4, 358293440}, {5, 358297536}, {33554662, 254055430, 358264768}, {8, 255897536} 
		};
    public byte blockPhase;
    public byte ammo;
    public byte screenState;
    public byte itemCursor;
    public byte gravity = 20;
    public byte actionCode;
    public byte[] dirDeltas = {0, 0, 1, 1, 1, -1};
    public byte cursor;
    public byte currentTrack = -2;
    public boolean flagA;
    public boolean soundOn;
    public boolean hintEnabled;
    public boolean fired;
    public boolean animFrozen;
    public boolean fadeDone;
    public boolean gameOver;
    public boolean fired2;
    public boolean hit;
    public boolean frameChanged;
    public boolean falling;
    public boolean gameOver2;
    public boolean keyFire;
    public boolean finished;
    public boolean locked;
    public short[] spanTableA = new short[66];
    public short[] spanTableB = new short[66];
    public short[] spanTableC = new short[66];
    public short[] spanTableD = new short[66];
    public byte renderBase = 0;
    public byte renderHeight = 64;
    public byte renderWidth = 40;
    public byte renderHalf = 32;
    public byte renderCenter = 39;
    public byte stepShift = 4;
    public byte stepUnit = 1;
    public byte stepDouble = 2;
    public byte minLevel = 0;
    public byte baseLevel = 20;
    public byte maxLevel = 100;
    public byte floorLevel = 0;
    public byte fogLevel = 80;
    public short halfTile = 128;
    public short fixedScale = 4096;
    public int depthScale = 2097152;
    public int projScale = 512;
    public int farDistance = 32768;
    public short[][] spriteColumns = new short[10][121];
    public short[][] spriteRows = new short[10][64];
    public byte[][] visitedCells = new byte[32][32];
    public byte[] firstToneData = {2, 74, 58, 64, 4, 0, 21, 28, -60, 28, -71, 11, -100, -71, 11, -100, -71, 11, -100, -72, 0};
    public Sound firstTone = new Sound(firstToneData, 1);
    public byte[] secondToneData = {2, 74, 58, 64, 4, 0, 19, 28, -60, 26, -71, -53, -92, -115, -55, -36, -83, -64, 0};
    public Sound secondTone = new Sound(secondToneData, 1);
    public boolean rightHeld;
    public boolean helpShown;
    public boolean jumpRequested;
    public boolean downHeld;
    public boolean accelerate;
    public boolean dropHeld;
    public boolean resumeRequested;
    public boolean hintShown;
    public boolean bossDefeated;
    public boolean bossActive;
    public boolean brakeRequested;
    public boolean advanceRequested;
    public boolean alerted;
    public boolean enemyAlive;
    public boolean doorOpen;
    public boolean attacking;
    public boolean flashPending;
    public boolean busy;
    public boolean firstFrame = true;
    public boolean chasing;
    public boolean gravityOn;
    public boolean bridgeUp;
    public boolean darkMode;
    public boolean exitOpen;
    public boolean blinking;
    public boolean refreshPending;
    public boolean musicStarted = true;
    public boolean firstPaint = true;
    public boolean introDone;
    public boolean iconsDirty;
    public boolean paletteDirty;
    public boolean fading;
    public boolean modeToggle;
    public boolean altMode;
    public boolean muteOn;
    public boolean clearedFlag;
    public boolean bonusPending;
    public boolean cutsceneActive;
    public boolean climbing;
    public boolean finalPhase;
    public boolean blinkPhase2;
    public boolean animReversed;
    public DirectGraphics directGraphics;
    public Image loadedImage;
    public Image iconImage;
    public Image keysImage;
    public Image backdropImage;
    public Image fontImage;
    public static final byte[][] stepTable = { 
		{0, 1, 0, 0, 1, 0, 1, 0, 0, 0, 1, 0}, {1, 0, 1, 1, 0, 1, 1, 0, 1, 0, 1, 1}, {3, 1, 2, 1, 0, 2, 4, 0, 3, 0, 5, 2} 
		};
    /**
     * Row k is {2k, 2k + 1}, for 19 rows.
     */
    public static final byte[][] pairTable = { 
		{0, 1}, {2, 3}, {4, 5}, {6, 7}, {8, 9}, {10, 11}, {12, 13}, {14, 15}, {16, 17}, {18, 19}, {20, 21}, {22, 23}, {24, 25}, {26, 27}, {28, 29},
		{30, 31}, {32, 33}, {34, 35}, {36, 37} 
		};
    /**
     * Face 0, style 1 and size 8 are the MIDP constants for the system face, bold and small.
     */
    public Font boldFont = Font.getFont(0, 1, 8);
    public Font plainFont = Font.getFont(0, 0, 8);
    public int angleIndex;
    public int playerX;
    public int playerY;
    public int cursorX;
    public int cursorY;
    public int lastY;
    public int probeY1;
    public int probeX1;
    public int probeY2;
    public int endX;
    public int screenX;
    public int screenY;
    public int shiftX;
    public int baseY;
    public int depthValue;
    public int killCount;
    public int rotDepth;
    public int startTime;
    public int startIndex;
    public int cellValue;
    public int tileA;
    public int tileB;
    public int tileC;
    public int tileD;
    public int timerI;
    public int timerJ;
    public int moveDir;
    public int blockingMask;
    public int hitFlags;
    public int lastLight;
    public int frameLimit;
    public int chaseRange;
    public byte attrA;
    public byte goldAmount;
    public byte attrC;
    public byte attrD;
    public byte attrE;
    public byte attrF;
    public byte attrG;
    public byte attrH;
    public byte attrI;
    public byte attrJ;
    public short bestTime;
    public byte pendingCommand = 0;
    public boolean dropLocked;
    public byte[] slotTypes = new byte[7];
    public byte[] lineTypes = new byte[7];
    public short[] lineValues = new short[7];
    /**
     * Being final with no initializer, this must be assigned exactly once in every constructor.
     */
    public final byte bottomRow;
    public int[] frameOffsets;
    public int[] pieceY;
    public byte[] moveX;
    public byte[] columnBuffer;
    public byte[] pathBuffer;
    public byte[] mapData;
    public int[] lineCounts;
    public int[] comboCounts;
    public byte cfgA;
    public byte cfgB;
    public byte blinkPhase;
    public byte animFrame;
    public byte animPhaseA;
    public byte animCycle;
    public byte animPhaseB;
    public byte cfgH;
    public byte spriteCount;
    public byte cfgJ;
    public byte cfgK;
    public byte cfgL;
    public byte cfgM;
    public byte cfgN;
    public byte cfgO;
    public byte cfgP;
    public byte cfgQ;
    public byte cfgR;
    public byte activeWeapon;
    public byte buffA;
    public byte buffB;
    public byte armor;
    public byte cfgW;
    public int bufLen;
    public int bufPos;
    public int bufCap;
    public int bufMark;
    public int bufEnd;
    public byte[] bitmapData;
    public int[][] channelStates;
    public static final byte[] keyCodes = {20, 21, 2, 3, 24, 25, 18, 19};
    /**
     * There are 48 steps of 7.5 degrees, scaled by 1024. Index 4 is 30 degrees, giving 512, and
     * index 12 is 90 degrees, giving 1024.
     */
    public static final short[] sinTable = { 
		0, 134, 265, 392, 512, 623, 724, 812, 887, 946, 989, 1015, 1024, 1015, 989, 946, 887, 812, 724, 623, 512, 392, 265, 134, 0, -134, -265, -392,
		-512, -623, -724, -812, -887, -946, -989, -1015, -1024, -1015, -989, -946, -887, -812, -724, -623, -512, -392, -265, -134 
		};
    /**
     * cosTable[i] equals sinTable[(i + 12) % 48], a quarter turn ahead.
     */
    public static final short[] cosTable = { 
		1024, 1015, 989, 946, 887, 812, 724, 623, 512, 392, 265, 134, 0, -134, -265, -392, -512, -623, -724, -812, -887, -946, -989, -1015, -1024, -1015,
		-989, -946, -887, -812, -724, -623, -512, -392, -265, -134, 0, 134, 265, 392, 512, 623, 724, 812, 887, 946, 989, 1015 
		};
    public short[] kickOffsetsA;
    public short[] palette;
    public byte[] bitmapA;
    public byte[] bitmapB;
    public int[] colorBuffer;
    public short[] columnPixels;
    public byte[] columnShade;
    public byte[] channelOrder;
    public short[] pixels;
    public short[][] hitboxes;
    public short[][] frameRects;
    public short[] itemPixelsA;
    public short[] itemPixelsB;
    public short[] frameIndices;
    public short[][] layerA;
    public short[][] gridData;
    public short[][] frameData2;
    public short[] durations;
    public short[][] animTable;
    public short[] sourcePixels;
    public short[] litPixels;
    public short[] attackSprite;
    public short[] cursorPixels;
    public short[] accelX;
    public short[] accelY;
    public short[] anchorX;
    public short[] anchorY;
    public short[] bufferX;
    public short[] bufferY;
    public short[] bufferZ;
    public short[][] paletteTiles;
    public short[][] levelTiles;
    public int[][] tileMap;
    public int[][] spriteData;
    public byte[][] byteRows14;
    public int[][] matrix9Data;
    public int[][] matrix3Data;

    public void restartStage() {
        try {
            // Integer division maps goldAmount 0 to 3 to table 0, and 4 and 5 to table 1. Any
            // exception is swallowed and the method returns normally.
            loadHpTable(this.goldAmount / 4);
        } catch (Exception e) {}
    }

    private void initStageData(boolean reset) {
        try {
            loadLevel(this.goldAmount, reset);
        } catch (Exception e) {}
        // Counts are stored as bytes, and the loops below use byte counters. Each array must hold
        // 127 entries or fewer, or the count and counter wrap negative.
        this.spriteCount = (byte) this.spriteData.length;
        this.cfgH = (byte) this.byteRows14.length;
        this.cfgJ = (byte) this.matrix3Data.length;
        // Only goldAmount 1 to 5 remove sprites; any other value leaves the list empty. Every
        // listed index must be below spriteData.length.
        byte[] toRemove = new byte[0];
        if (this.goldAmount == 1) {
            toRemove = new byte[]{7};
        }
        if (this.goldAmount == 2) {
            toRemove = new byte[]{26, 28, 30, 33, 34};
        }
        if (this.goldAmount == 3) {
            toRemove = new byte[]{9, 12, 15, 23};
        }
        if (this.goldAmount == 4) {
            toRemove = new byte[]{13, 14, 16, 29, 31, 32, 33};
        }
        if (this.goldAmount == 5) {
            toRemove = new byte[]{13, 15, 18, 19};
        }
        // listed sprites keep their position but become empty placeholders
        for (byte i = 0; i < toRemove.length; i = (byte) (i + 1)) {
            int xx = this.spriteData[toRemove[i]][1];
            int yy = this.spriteData[toRemove[i]][2];
            this.spriteData[toRemove[i]] = new int[14];
            // Every removed sprite gets the same word 0; only x and y in words 1 and 2 carry over.
            this.spriteData[toRemove[i]][0] = 128040;
            this.spriteData[toRemove[i]][1] = xx;
            this.spriteData[toRemove[i]][2] = yy;
            for (byte j = 3; j < 14; j = (byte) (j + 1)) {
                this.spriteData[toRemove[i]][j] = 0;
            }
        }
        if (this.goldAmount == 0) {
            
        }
        if (this.goldAmount == 1) {

        }
        if (this.goldAmount == 2) {

        }
        if (this.goldAmount == 3) {

        }
        if (this.goldAmount == 4) {

        }
        if (this.goldAmount == 5) {

        }
        // clear the object markers in the tile map
        for (byte i = 0; i < 32; i = (byte) (i + 1)) {
            for (byte j = 0; j < 32; j = (byte) (j + 1)) {
                // Marking below ORs into the cell, so the marker bit 0x100 and the 5-bit index in
                // bits 16-20 are cleared first. Only cells with bit 0x100 set are touched; the
                // loops assume a map of at least 32 by 32.
                if ((this.tileMap[i][j] & 0x100) != 0) {
                    this.tileMap[i][j] = this.tileMap[i][j] & ~0x1F0100;
                }
            }
        }
        // mark each object's cell with its 1-based index
        for (byte i = 0; i < this.cfgH; i = (byte) (i + 1)) {
            // The index is stored as i + 1 so that 0 can mean no object, and the 5-bit field holds
            // 1 to 31. For example, object 2 writes 3 << 16 | 0x100 = 0x30100. Row index is byte 1
            // and column is byte 0.
            this.tileMap[this.byteRows14[i][1]][this.byteRows14[i][0]] = this.tileMap[this.byteRows14[i][1]][this.byteRows14[i][0]] | (i + 1) << 16 | 0x100;
        }
        // Word 4 and word 15 are built with OR onto their old value, so every row is zeroed first.
        // Without this, bits from the previous stage would carry over.
        for (int i = 0; i < this.channelStates.length; i++) {
            for (int j = 0; j < this.channelStates[i].length; j++) {
                this.channelStates[i][j] = 0;
            }
        }
        for (byte i = 0; i < this.byteRows14.length; i = (byte) (i + 1)) {
            switch (this.byteRows14[i][6]) {
                case 0:
                    switch (this.byteRows14[i][2]) {
                        case 0:
                            // Coordinates are scaled by 256 per cell, with 128 for half a cell.
                            // For example, x = 5 gives 1280 and 1536, and y = 3 with byte 7 set to
                            // 1 gives 896.
                            this.channelStates[i][0] = this.byteRows14[i][0] * 256;
                            this.channelStates[i][2] = this.byteRows14[i][0] * 256 + 256;
                            int[] c0 = this.channelStates[i];
                            int[] c1 = this.channelStates[i];
                            int[] c2 = this.channelStates[i];
                            int[] c3 = this.channelStates[i];
                            // All four locals alias the same row, so these stores all land in
                            // channelStates[i]. Words 1, 3, 9 and 25 share the y value.
                            int v = this.byteRows14[i][1] * 256 + 128 * this.byteRows14[i][7];
                            c3[9] = v;
                            c2[3] = v;
                            c1[1] = v;
                            c0[25] = v;
                            break;
                        case 1:
                            // With orientation 1 the y words run from the far edge back to the
                            // near edge, and words 0, 2, 8 and 25 share the x value.
                            this.channelStates[i][1] = this.byteRows14[i][1] * 256 + 256;
                            this.channelStates[i][3] = this.byteRows14[i][1] * 256;
                            int[] c4 = this.channelStates[i];
                            int[] c5 = this.channelStates[i];
                            int[] c6 = this.channelStates[i];
                            int[] c7 = this.channelStates[i];
                            int v2 = this.byteRows14[i][0] * 256 + 128 * this.byteRows14[i][7];
                            c7[8] = v2;
                            c6[2] = v2;
                            c5[0] = v2;
                            c4[25] = v2;
                            break;
                    }
                    break;
                case 1:
                    switch (this.byteRows14[i][2]) {
                        case 0:
                            this.channelStates[i][0] = this.byteRows14[i][0] * 256;
                            // Type 1 adds the half-cell point in words 2 and 3 (and 8 and 9), with
                            // the far edge moved to words 10 and 11. Other type or orientation
                            // values leave these words at zero.
                            this.channelStates[i][2] = this.channelStates[i][8] = this.byteRows14[i][0] * 256 + 128;
                            this.channelStates[i][10] = this.byteRows14[i][0] * 256 + 256;
                            int[] c8 = this.channelStates[i];
                            int[] c9 = this.channelStates[i];
                            int[] c10 = this.channelStates[i];
                            int[] c11 = this.channelStates[i];
                            int[] c12 = this.channelStates[i];
                            int v3 = this.byteRows14[i][1] * 256 + 128 * this.byteRows14[i][7];
                            c12[11] = v3;
                            c11[9] = v3;
                            c10[3] = v3;
                            c9[1] = v3;
                            c8[25] = v3;
                            break;
                        case 1:
                            this.channelStates[i][1] = this.byteRows14[i][1] * 256 + 256;
                            this.channelStates[i][3] = this.channelStates[i][9] = this.byteRows14[i][1] * 256 + 128;
                            this.channelStates[i][11] = this.byteRows14[i][1] * 256;
                            int[] c13 = this.channelStates[i];
                            int[] c14 = this.channelStates[i];
                            int[] c15 = this.channelStates[i];
                            int[] c16 = this.channelStates[i];
                            int[] c17 = this.channelStates[i];
                            int v4 = this.byteRows14[i][0] * 256 + 128 * this.byteRows14[i][7];
                            c17[10] = v4;
                            c16[8] = v4;
                            c15[2] = v4;
                            c14[0] = v4;
                            c13[25] = v4;
                            break;
                    }
                    break;
            }
            // pack the object's attributes into one state word
            this.channelStates[i][4] = this.channelStates[i][4] | this.byteRows14[i][3] | this.byteRows14[i][4] << 4 | this.byteRows14[i][2] << 9 | (1 - this.byteRows14[i][2]) << 10
                    | this.byteRows14[i][8] << 14
                    | (this.byteRows14[i][5] >> 5 & 0x1F) << 16
                    | this.byteRows14[i][9] << 20
                    | this.byteRows14[i][6] << 21
                    | (this.byteRows14[i][5] & 0x1F) << 23
                    | this.byteRows14[i][2] << 24
                    | this.byteRows14[i][12] << 25
                    | this.byteRows14[i][13] << 30;
            // Bit 22 is forced off after packing, whatever the fields put there. Fields are ORed
            // at fixed shifts without masks, so each byte must be small and non-negative; a
            // negative byte sign-extends and sets every higher bit. Bits 9 and 10 hold byte 2 and
            // its complement, so exactly one is set when byte 2 is 0 or 1.
            this.channelStates[i][4] = this.channelStates[i][4] & 0xFFBFFFFF;
            this.channelStates[i][5] = 256;
            this.channelStates[i][6] = 80;
            // Words 12 and 13 hold the cell column and row unscaled, and they index tileMap as
            // [13][12].
            this.channelStates[i][12] = this.byteRows14[i][0];
            this.channelStates[i][13] = this.byteRows14[i][1];
            // Word 15 packs byte 10 in bits 0-4, byte 11 in bits 5-9, and in bits 10-14 the index
            // 16 + (x - byte 10) + 3 * (y - byte 11). Shift binds looser than plus, so the whole
            // sum is shifted. For example, x = byte 10 + 1 and y = byte 11 + 1 give 16 + 1 + 3 =
            // 20, the middle of words 16 to 24.
            this.channelStates[i][15] = this.byteRows14[i][10] | this.byteRows14[i][11] << 5
                    | this.channelStates[i][12] - this.byteRows14[i][10]
                    + (this.channelStates[i][13] - this.byteRows14[i][11]) * 3 + 16 << 10;
            // Copies the object's 3 by 3 block into words 16 to 24, so matrix9Data needs a row for
            // each object with 9 entries.
            for (byte j = 0; j < 9; j = (byte) (j + 1)) {
                this.channelStates[i][16 + j] = this.matrix9Data[i][j];
            }
            int base = this.channelStates[i][this.channelStates[i][15] >> 10 & 0x1F];
            // This cell already carries the object's marker from the marking loop. Its index in
            // bits 16-20 lies inside the 7-bit field read as dy and kept in word 27.
            int cell = this.tileMap[this.channelStates[i][13]][this.channelStates[i][12]];
            int baseX = base & 0x7F;
            int baseY = (base >> 10) & 0x7F;
            int baseZ = (base >> 7) & 7;
            int baseA = (base >> 17) & 7;
            int baseB = (base >> 20) & 7;
            int dx = (cell & 0x7F) - baseX;
            int dy = ((cell >> 16) & 0x7F) - baseY;
            int dz = ((cell >> 13) & 7) - baseZ;
            int du = ((cell >> 23) & 7) - baseA;
            int dv = ((cell >> 26) & 7) - baseB;
            // dx, dy and dz are signed differences. A negative dx or dz sets every bit above it
            // and overwrites the later fields in this word.
            this.channelStates[i][26] = dx | (dz << 13) | (dy << 16);
            // Keeps bits 0-6 and 13-22 of the cell and drops the rest, including the 0x100 marker
            // bit.
            this.channelStates[i][27] = cell & 0x7FE07F;
            if (this.byteRows14[i][2] == 0) {
                // Index plus or minus 1 is the left and right neighbour inside the 3 by 3 block in
                // words 16 to 24. It stays in that block only when the object sits in the block's
                // middle column. The map lookups also need x from 1 to 30.
                int prevVal = this.channelStates[i][(this.channelStates[i][15] >> 10 & 0x1F) - 1];
                int nextVal = this.channelStates[i][(this.channelStates[i][15] >> 10 & 0x1F) + 1];
                int prevCell = this.tileMap[this.channelStates[i][13]][this.channelStates[i][12] - 1];
                int nextCell = this.tileMap[this.channelStates[i][13]][this.channelStates[i][12] + 1];
                this.channelStates[i][15] = this.channelStates[i][15]
                        | ((prevCell >> 13 & 7) - (prevVal >> 3 & 7)) << 15
                        | ((nextCell >> 27 & 7) - (nextVal >> 9 & 7)) << 18
                        | (prevCell >> 13 & 7) << 21
                        | (nextCell >> 27 & 7) << 24;
            } else {
                // Plus or minus 3 is one row of the 3-wide block, so the object must sit in its
                // middle row. The map lookups need y from 1 to 30.
                int prevVal = this.channelStates[i][(this.channelStates[i][15] >> 10 & 0x1F) - 3];
                int nextVal = this.channelStates[i][(this.channelStates[i][15] >> 10 & 0x1F) + 3];
                int prevCell = this.tileMap[this.channelStates[i][13] - 1][this.channelStates[i][12]];
                int nextCell = this.tileMap[this.channelStates[i][13] + 1][this.channelStates[i][12]];
                this.channelStates[i][15] = this.channelStates[i][15]
                        | ((prevCell >> 20 & 7) - (prevVal >> 6 & 7)) << 15
                        | ((nextCell >> 4 & 7) - (nextVal & 7)) << 18
                        | (prevCell >> 20 & 7) << 21
                        | (nextCell >> 4 & 7) << 24;
            }
        }
        // pieceY must hold at least 4 entries.
        for (byte i = 0; i < 4; i = (byte) (i + 1)) {
            this.pieceY[i] = 0;
        }
    }

}
