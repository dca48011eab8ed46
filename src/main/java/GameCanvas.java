import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Canvas for a 128 by 160 display. It paints either the menu screen chosen by screenState or the
 * gameplay frame: HUD, 3D view, hit markers and timed message lines.
 */
public class GameCanvas extends Canvas implements Runnable {
    /**
     * Audio player instance
     */
    public Player player;
    public byte[][] midiTracks = {null, null, null};
    public Image logoImage;
    // progress of the hidden key sequence handled in keyReleased
    public byte cheatStep;
    /**
     * These are the x corner coordinates that fillPolygon uses for the screen-wide fade,
     * covering 128 by 160.
     */
    public int[] fadePolygonX = {0, 128, 128, 0};
    /**
     * The y corners that go with fadePolygonX.
     */
    public int[] fadePolygonY = {0, 0, 160, 160};
    public byte languageIndex;
    public byte pendingLanguage;
    public String[] texts = new String[TEXTS_COUNT];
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
    public byte menuSelection;
    public byte optionSelection;
    public byte screenState;
    public byte helpPage;
    public byte lastHelpPage = 20;
    public byte tileAnimFrame;
    /**
     * Index 0 is the highest level the level picker offers. While it is 0, the main menu's first
     * entry skips the picker and goes straight to state 6.
     *
     * Layout of settings record 1: byte 0 is currentLevel, bytes 1 to 4 are smallViewSelected, soundOn,
     * musicEnabled and vibrationOn, and byte 5 is languageIndex. These defaults are what a first run
     * stores.
     */
    public byte[] saveData = {0, 0, 1, 1, 1, -1};
    public byte pendingMessageType;
    /**
     * -2 differs from every track and from -1, so the first real request always builds a player.
     */
    public byte currentTrack = -2;
    public boolean vibrationOn;
    public boolean soundOn;
    public boolean musicEnabled;
    public boolean tileAnimActive;
    public boolean spritesFrozen;
    public boolean fadeDone;
    public boolean gameOver;
    public boolean gameInProgress;
    public boolean mapShown;
    public boolean textureReloadPending;
    public boolean autoSwitchBlocked;
    public boolean levelLoadPending;
    public boolean weaponChangeRequested;
    /**
     * Misc flags
     */
    public boolean allLevelsCleared;
    public boolean useHintPending;
    public short[] arrowUpPixels = new short[66];
    public short[] arrowDownPixels = new short[66];
    public short[] arrowLeftPixels = new short[66];
    public short[] arrowRightPixels = new short[66];
    public byte viewColumnStart = 0;
    public byte viewColumnEnd = 64;
    public byte viewHalfHeight = 40;
    /**
     * Object depth is divided by this before the comparison with depthBuffer, so it must not be 0.
     */
    // Rendering parameters
    public byte cellSize = 32;
    public byte floorRowMax = 39;
    public byte floorRowMin = 4;
    public byte floorColumnStart = 1;
    public byte wallHeightBias = 2;
    /**
     * The clip window covers columns clipLeft up to clipRight and rows clipTop up to clipBottom.
     * Buffer row 0 is screen row 20, so a clipTop below 20 would index before the start of the
     * buffer.
     */
    public byte clipLeft = 0;
    public byte clipTop = 20;
    public byte clipBottom = 100;
    public byte floorLevel = 0;
    public byte fogLevel = 80;
    public short clipRight = 128;
    public short offsetScale = 4096;
    public int depthScale = 2097152;
    public int depthOffset = 512;
    public int focalWidth = 32768;
    public short[][] digitSprites = new short[10][121];
    public short[][] smallDigitSprites = new short[10][64];
    public byte[][] cellTypes = new byte[32][32];
    public byte[] introSoundData = {2, 74, 58, 64, 4, 0, 21, 28, -60, 28, -71, 11, -100, -71, 11, -100, -71, 11, -100, -72, 0};
    public Sound introSound = new Sound(introSoundData, 1);
    public byte[] alarmSoundData = {2, 74, 58, 64, 4, 0, 19, 28, -60, 26, -71, -53, -92, -115, -55, -36, -83, -64, 0};
    public Sound alarmSound = new Sound(alarmSoundData, 1);
    public boolean rightHeld;
    public boolean leftHeld;
    public boolean upHeld;
    public boolean downHeld;
    public boolean key3Held;
    public boolean key1Held;
    public boolean rightPressed;
    public boolean leftPressed;
    public boolean upPressed;
    public boolean downPressed;
    public boolean key3Pressed;
    public boolean key1Pressed;
    public boolean alerted;
    public boolean firePressed;
    public boolean doorOpen;
    public boolean fireRequested;
    public boolean flashPending;
    public boolean weaponRaising;
    public boolean firstFrame = true;
    public boolean useHeld;
    public boolean useRequested;
    public boolean useThisFrame;
    public boolean darkMode;
    public boolean darkToggleRequested;
    public boolean weaponSpritesDirty;
    public boolean pauseTogglePending;
    public boolean inMenu = true;
    public boolean firstPaint = true;
    public boolean digitsDirty;
    public boolean iconsDirty;
    public boolean paletteDirty;
    public boolean fading;
    public boolean viewChangePending;
    public boolean smallViewActive;
    public boolean smallViewSelected;
    public boolean hasKey1;
    public boolean hasKey2;
    public boolean hasKey3;
    public boolean touchedTrigger;
    public boolean extraTilesLoaded;
    public boolean blinkPhase;
    public boolean animReversed;
    public DirectGraphics directGraphics;
    public Image loadedImage;
    public Image hudImage;
    public Image compassImage;
    public Image splashImage;
    public Image backdropImage;
    public static final byte[][] hitRollTable = { 
		{0, 1, 0, 0, 1, 0, 1, 0, 0, 0, 1, 0}, {1, 0, 1, 1, 0, 1, 1, 0, 1, 0, 1, 1}, {3, 1, 2, 1, 0, 2, 4, 0, 3, 0, 5, 2} 
		};
    /**
     * Row n holds 2n and 2n + 1, for 19 rows, picking the pair of wallTextures rows for the upward
     * and downward halves.
     *
     * final fixes only the reference. resetState, animate and updateObjects rewrite row 4, and run
     * rewrites entries [2][1] and [5][1] every frame. Because the table is static, every instance
     * and every compositeFrame call that passes 5 as picA or picB sees those changes.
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
    /**
     * The turning code keeps this in 0..47.
     */
    // Player angle index
    public int angleIndex;
    // Player state
    public int playerX;
    public int playerY;
    public int prevAngleIndex;
    public int prevPlayerX;
    public int prevPlayerY;
    public int edgeX1;
    public int edgeY1;
    public int edgeX2;
    public int edgeY2;
    /**
     * Result of the last projection
     */
    public int screenX;
    public int screenY;
    public int projHeight;
    public int projBottom;
    public int projDepth;
    public int projOffset;
    public int projSortKey;
    public int startTime;
    public int startIndex;
    // Working variables
    public int cellValue;
    public int cellTopRight;
    public int cellBottomRight;
    public int cellBottomLeft;
    public int cellTopLeft;
    public int rightTurnFrames;
    public int leftTurnFrames;
    public int moveDir;
    public int blockingMask;
    public int hitFlags;
    public int lastLight;
    public int frameLimit;
    public int chaseRange;
    public byte lockedMessageSource;
    public byte currentLevel;
    public byte selectedLevel;
    public byte tileParamLow;
    public byte tileParamHigh;
    public byte patternIndex;
    public byte loadedPatternIndex;
    public byte pendingDecal;
    public byte stampedDecal;
    public byte attrJ;
    public short nightVisionCharge;
    public byte pendingCommand = 0;
    public boolean messagePending;
    public byte[] lineTimers = new byte[7];
    public byte[] lineTypes = new byte[7];
    public short[] lineValues = new short[7];
    /**
     * Being final with no initializer, this must be assigned exactly once in every constructor.
     */
    public final byte bottomRow;
    public int[] tileStates;
    public int[] drawnTileStates;
    public byte[] spriteIndices;
    public byte[] drawnSpriteIndices;
    public byte[] spriteValues;
    public byte[] drawnSpriteValues;
    public int[] spriteKeys;
    public int[] drawnSpriteKeys;
    public byte visibleCount;
    /**
     * Number of entries in the rendering order
     */
    public byte visibleDoorCount;
    public byte animFrameFast;
    public byte animCounterMid;
    public byte animFrameMid;
    public byte animCounterSlow;
    public byte animFrameSlow;
    /**
     * Number of doors
     */
    public byte doorCount;
    /**
     * Number of rows of objects in use. Being a byte, it caps the table at 127.
     */
    public byte spriteCount;
    public byte tileEntryCount;
    public byte ownedWeapons;
    public byte pendingWeapon;
    /**
     * Weapons 1 to 3 set the damage and the width of the hit window. With any other value nothing
     * is hit.
     */
    public byte currentWeapon;
    public byte loadedTextureId;
    public byte weaponDropOffset;
    public byte recoilOffset;
    public byte tileEntryId;
    public byte lastTileEntryId;
    public byte currentAmmo;
    public byte weapon1Ammo;
    public byte weapon2Ammo;
    public byte weapon3Ammo;
    public byte transitionTimer;
    public int displayedHealth;
    public int playerHealth;
    public int pendingDamage;
    public int displayedArmor;
    public int playerArmor;
    public byte[] hitRollCounters;
    /**
     * spriteData rows: [0] holds the code in bits 0-9, hp in bits 10-19, and bit 20 set when
     * damaged. [1] and [2] are x and y in 1/256 tile. [4] is the frame (a kind for code 12). [10]
     * holds state and phase, or the hit count for codes 16 and 26. [11] is the direction; [12] and
     * [13] are the target.
     *
     * Per-door state
     */
    public int[][] doorStates;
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
    public short[] wallLightMasks;
    public short[] lightMasks;
    public byte[] hitCellRows;
    public byte[] hitCellCols;
    /**
     * One depth per two screen columns, compared against object depth shifted left by 10.
     *
     * Per-column buffers
     */
    public int[] depthBuffer;
    public short[] columnPixels;
    public byte[] columnShade;
    /**
     * Rendering order (1-based door numbers)
     */
    public byte[] visibleDoors;
    // Buffers
    public short[] pixels;
    public short[][] wallTextures;
    public short[][] floorCeilingTextures;
    public short[] key1Icon;
    public short[] key3Icon;
    public short[] key2Icon;
    public short[][] spriteTextures;
    public short[][] maskedTextures;
    public short[][] keyedTextures;
    public short[] overlayPixels;
    public short[][] splitTextures;
    public short[] weaponPixels;
    public short[] litWeaponPixels;
    public short[] muzzleFlashPixels;
    public short[] crosshairPixels;
    public short[] stationPanelPixels;
    public short[] stationGaugePixels;
    public short[] switchPanelPixels;
    public short[] leverPixels;
    public short[] seamUpperPixels;
    public short[] seamLowerPixels;
    public short[] baseStripPixels;
    public short[][] patternPixels;
    public short[][] wallDecals;
    /**
     * Cell bits used here: 22 marks cover by the player, 8 a trigger, and 7..8 the type copied
     * into cellTypes at stage start.
     *
     * Tiles and map
     */
    public int[][] tileMap;
    /**
     * Per object: [0] holds the type in bits 0..9, health in bits 10..19 and the hit flag in bit
     * 20. [4] is the sprite frame; [5] and [6] are the projection offset and sort key from the
     * last draw; [7] and [8] are the screen point. [11] is multiplied by 12 against angleIndex,
     * and its bit 4 forces a fixed frame.
     */
    public int[][] spriteData;
    public byte[][] doorDefs;
    public int[][] doorCellDeltas;
    public int[][] tileEntries;
    // half the player's extent, in map units (one cell is 256 units)
    private static final int PLAYER_HALF_EXTENT_X = 95, PLAYER_HALF_EXTENT_Y = 95;
	private static final byte TEXTS_COUNT		= 58;

    public void restartStage() {
        try {
            // Integer division maps currentLevel 0 to 3 to table 0, and 4 and 5 to table 1. Any
            // exception is swallowed and the method returns normally.
            loadHpTable(this.currentLevel / 4);
        } catch (Exception e) {}
    }

    private void initStageData(boolean isNewGame) {
        try {
            loadLevel(this.currentLevel, isNewGame);
        } catch (Exception e) {}
        // Counts are stored as bytes, and the loops below use byte counters. Each array must hold
        // 127 entries or fewer, or the count and counter wrap negative.
        this.spriteCount = (byte) this.spriteData.length;
        this.doorCount = (byte) this.doorDefs.length;
        this.tileEntryCount = (byte) this.tileEntries.length;
        // Only currentLevel 1 to 5 remove sprites; any other value leaves the list empty. Every
        // listed index must be below spriteData.length.
        byte[] toRemove = new byte[0];
        if (this.currentLevel == 1) {
            toRemove = new byte[]{7};
        }
        if (this.currentLevel == 2) {
            toRemove = new byte[]{26, 28, 30, 33, 34};
        }
        if (this.currentLevel == 3) {
            toRemove = new byte[]{9, 12, 15, 23};
        }
        if (this.currentLevel == 4) {
            toRemove = new byte[]{13, 14, 16, 29, 31, 32, 33};
        }
        if (this.currentLevel == 5) {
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
        // clear the door markers in the tile map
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
        // mark each door's cell with its 1-based index
        for (byte i = 0; i < this.doorCount; i = (byte) (i + 1)) {
            // The index is stored as i + 1 so that 0 can mean no door, and the 5-bit field holds
            // 1 to 31. For example, door 2 writes 3 << 16 | 0x100 = 0x30100. Row index is byte 1
            // and column is byte 0.
            this.tileMap[this.doorDefs[i][1]][this.doorDefs[i][0]] = this.tileMap[this.doorDefs[i][1]][this.doorDefs[i][0]] | (i + 1) << 16 | 0x100;
        }
        // Word 4 and word 15 are built with OR onto their old value, so every row is zeroed first.
        // Without this, bits from the previous stage would carry over.
        for (int i = 0; i < this.doorStates.length; i++) {
            for (int j = 0; j < this.doorStates[i].length; j++) {
                this.doorStates[i][j] = 0;
            }
        }
        for (byte i = 0; i < this.doorDefs.length; i = (byte) (i + 1)) {
            int[] door = this.doorStates[i];
            switch (this.doorDefs[i][6]) {
                case 0:
                    switch (this.doorDefs[i][2]) {
                        case 0:
                            // Coordinates are scaled by 256 per cell, with 128 for half a cell.
                            // For example, x = 5 gives 1280 and 1536, and y = 3 with byte 7 set to
                            // 1 gives 896.
                            this.doorStates[i][0] = this.doorDefs[i][0] * 256;
                            this.doorStates[i][2] = this.doorDefs[i][0] * 256 + 256;
                            // Words 1, 3, 9 and 25 share the y value.
                            int v = this.doorDefs[i][1] * 256 + 128 * this.doorDefs[i][7];
                            door[9] = v;
                            door[3] = v;
                            door[1] = v;
                            door[25] = v;
                            break;
                        case 1:
                            // With orientation 1 the y words run from the far edge back to the
                            // near edge, and words 0, 2, 8 and 25 share the x value.
                            this.doorStates[i][1] = this.doorDefs[i][1] * 256 + 256;
                            this.doorStates[i][3] = this.doorDefs[i][1] * 256;
                            int v2 = this.doorDefs[i][0] * 256 + 128 * this.doorDefs[i][7];
                            door[8] = v2;
                            door[2] = v2;
                            door[0] = v2;
                            door[25] = v2;
                            break;
                    }
                    break;
                case 1:
                    switch (this.doorDefs[i][2]) {
                        case 0:
                            this.doorStates[i][0] = this.doorDefs[i][0] * 256;
                            // Type 1 adds the half-cell point in words 2 and 3 (and 8 and 9), with
                            // the far edge moved to words 10 and 11. Other type or orientation
                            // values leave these words at zero.
                            this.doorStates[i][2] = this.doorStates[i][8] = this.doorDefs[i][0] * 256 + 128;
                            this.doorStates[i][10] = this.doorDefs[i][0] * 256 + 256;
                            int v3 = this.doorDefs[i][1] * 256 + 128 * this.doorDefs[i][7];
                            door[11] = v3;
                            door[9] = v3;
                            door[3] = v3;
                            door[1] = v3;
                            door[25] = v3;
                            break;
                        case 1:
                            this.doorStates[i][1] = this.doorDefs[i][1] * 256 + 256;
                            this.doorStates[i][3] = this.doorStates[i][9] = this.doorDefs[i][1] * 256 + 128;
                            this.doorStates[i][11] = this.doorDefs[i][1] * 256;
                            int v4 = this.doorDefs[i][0] * 256 + 128 * this.doorDefs[i][7];
                            door[10] = v4;
                            door[8] = v4;
                            door[2] = v4;
                            door[0] = v4;
                            door[25] = v4;
                            break;
                    }
                    break;
            }
            // pack the door's attributes into one state word
            this.doorStates[i][4] = this.doorStates[i][4] | this.doorDefs[i][3] | this.doorDefs[i][4] << 4 | this.doorDefs[i][2] << 9 | (1 - this.doorDefs[i][2]) << 10
                    | this.doorDefs[i][8] << 14
                    | (this.doorDefs[i][5] >> 5 & 0x1F) << 16
                    | this.doorDefs[i][9] << 20
                    | this.doorDefs[i][6] << 21
                    | (this.doorDefs[i][5] & 0x1F) << 23
                    | this.doorDefs[i][2] << 24
                    | this.doorDefs[i][12] << 25
                    | this.doorDefs[i][13] << 30;
            // Bit 22 is forced off after packing, whatever the fields put there. Fields are ORed
            // at fixed shifts without masks, so each byte must be small and non-negative; a
            // negative byte sign-extends and sets every higher bit. Bits 9 and 10 hold byte 2 and
            // its complement, so exactly one is set when byte 2 is 0 or 1.
            this.doorStates[i][4] = this.doorStates[i][4] & 0xFFBFFFFF;
            this.doorStates[i][5] = 256;
            this.doorStates[i][6] = 80;
            // Words 12 and 13 hold the cell column and row unscaled, and they index tileMap as
            // [13][12].
            this.doorStates[i][12] = this.doorDefs[i][0];
            this.doorStates[i][13] = this.doorDefs[i][1];
            // Word 15 packs byte 10 in bits 0-4, byte 11 in bits 5-9, and in bits 10-14 the index
            // 16 + (x - byte 10) + 3 * (y - byte 11). Shift binds looser than plus, so the whole
            // sum is shifted. For example, x = byte 10 + 1 and y = byte 11 + 1 give 16 + 1 + 3 =
            // 20, the middle of words 16 to 24.
            this.doorStates[i][15] = this.doorDefs[i][10] | this.doorDefs[i][11] << 5
                    | this.doorStates[i][12] - this.doorDefs[i][10]
                    + (this.doorStates[i][13] - this.doorDefs[i][11]) * 3 + 16 << 10;
            // Copies the door's 3 by 3 block into words 16 to 24, so doorCellDeltas needs a row for
            // each door with 9 entries.
            for (byte j = 0; j < 9; j = (byte) (j + 1)) {
                this.doorStates[i][16 + j] = this.doorCellDeltas[i][j];
            }
            int base = this.doorStates[i][this.doorStates[i][15] >> 10 & 0x1F];
            // This cell already carries the door's marker from the marking loop. Its index in
            // bits 16-20 lies inside the 7-bit field read as dy and kept in word 27.
            int cell = this.tileMap[this.doorStates[i][13]][this.doorStates[i][12]];
            int baseX = base & 0x7F;
            int baseY = (base >> 10) & 0x7F;
            int baseZ = (base >> 7) & 7;
            int dx = (cell & 0x7F) - baseX;
            int dy = ((cell >> 16) & 0x7F) - baseY;
            int dz = ((cell >> 13) & 7) - baseZ;
            // dx, dy and dz are signed differences. A negative dx or dz sets every bit above it
            // and overwrites the later fields in this word.
            this.doorStates[i][26] = dx | (dz << 13) | (dy << 16);
            // Keeps bits 0-6 and 13-22 of the cell and drops the rest, including the 0x100 marker
            // bit.
            this.doorStates[i][27] = cell & 0x7FE07F;
            if (this.doorDefs[i][2] == 0) {
                // Index plus or minus 1 is the left and right neighbour inside the 3 by 3 block in
                // words 16 to 24. It stays in that block only when the door sits in the block's
                // middle column. The map lookups also need x from 1 to 30.
                int prevVal = this.doorStates[i][(this.doorStates[i][15] >> 10 & 0x1F) - 1];
                int nextVal = this.doorStates[i][(this.doorStates[i][15] >> 10 & 0x1F) + 1];
                int prevCell = this.tileMap[this.doorStates[i][13]][this.doorStates[i][12] - 1];
                int nextCell = this.tileMap[this.doorStates[i][13]][this.doorStates[i][12] + 1];
                this.doorStates[i][15] = this.doorStates[i][15]
                        | ((prevCell >> 13 & 7) - (prevVal >> 3 & 7)) << 15
                        | ((nextCell >> 27 & 7) - (nextVal >> 9 & 7)) << 18
                        | (prevCell >> 13 & 7) << 21
                        | (nextCell >> 27 & 7) << 24;
            } else {
                // Plus or minus 3 is one row of the 3-wide block, so the door must sit in its
                // middle row. The map lookups need y from 1 to 30.
                int prevVal = this.doorStates[i][(this.doorStates[i][15] >> 10 & 0x1F) - 3];
                int nextVal = this.doorStates[i][(this.doorStates[i][15] >> 10 & 0x1F) + 3];
                int prevCell = this.tileMap[this.doorStates[i][13] - 1][this.doorStates[i][12]];
                int nextCell = this.tileMap[this.doorStates[i][13] + 1][this.doorStates[i][12]];
                this.doorStates[i][15] = this.doorStates[i][15]
                        | ((prevCell >> 20 & 7) - (prevVal >> 6 & 7)) << 15
                        | ((nextCell >> 4 & 7) - (nextVal & 7)) << 18
                        | (prevCell >> 20 & 7) << 21
                        | (nextCell >> 4 & 7) << 24;
            }
        }
        // drawnTileStates must hold at least 4 entries.
        for (byte i = 0; i < 4; i = (byte) (i + 1)) {
            this.drawnTileStates[i] = 0;
        }
    }

    /**
     * Full first-time load: asset ranges 0-9 and 10-11, then resetState, then the m and k images.
     * resetState runs before m.png and k.png are loaded, so it must not rely on hudImage or compassImage.
     */
    private void loadImages() throws Exception {
        loadAssets(0, 9);
        loadAssets(10, 11);

        for (int i = 0; i < columnPixels.length; ++i) {
            columnPixels[i] = 1;
        }

        resetState();

        hudImage = Image.createImage("/m.png");
        compassImage = Image.createImage("/k.png");
    }

    /**
     * Prepares the level in selectedLevel and sets gameInProgress only once everything else is done.
     * Called from both loadImages and onSurfaceReady.
     */
    private void resetState() {
        // Undoes the extra tile set: rows 10-15 get fresh 2048-entry buffers, asset pairs 0-1, 2-3
        // and 8-9 are reloaded, and pairTable row 4 goes back to {8, 9}.
        if (extraTilesLoaded) {
            for (int row = 10; row < 16; row++) {
                wallTextures[row] = new short[2048];
            }
            loadAssets(0, 1);
            loadAssets(2, 3);
            loadAssets(8, 9);

            tileAnimActive = false;
            extraTilesLoaded = false;
            pairTable[4][0] = 8;
            pairTable[4][1] = 9;
        }

        lastLight = -1;
        spritesFrozen = false;
        gameOver = false;
        // A level-end countdown left running by a pause must not carry into the new game.
        transitionTimer = 0;

        // The old buffer is dropped here and a 19360-entry one is allocated at the end, so the two
        // are never referenced at the same time.
        pixels = null;

        ownedWeapons = 1;

        loadWeaponGraphics(1);
        drawnSpriteIndices[0] = -1;
        drawnSpriteIndices[1] = -1;

        currentLevel = selectedLevel;
        messagePending = false;
        pendingMessageType = 0;

        // Only level 2 gets the extra stampWallDecal(3) step.
        switch (currentLevel) {
            case 2:
                stampWallDecal(3);
                break;
            default:
                break;
        }
        playerHealth = 99;
        playerArmor = 0;
        nightVisionCharge = 0;
        hasKey3 = false;
        hasKey2 = false;
        hasKey1 = false;
        weaponRaising = true;
        weaponDropOffset = 36;
        currentWeapon = 1;
        weapon1Ammo = 12;
        weapon2Ammo = 0;
        weapon3Ammo = 0;
        for (int row = 0; row < 2; ++row) {
            drawnSpriteKeys[row] = 0;
        }

        restartStage();
        initStageData(true);

        // This is a fresh array, built from tileMap as they stand after initStageData(true), so
        // it must stay after that call.
        cellTypes = new byte[32][32];

        for (int row = 0; row < 32; row++) {
            for (int col = 0; col < 32; col++) {
                // Bits 7-8 of each tile pick its starting state: 1 gives state 2, 2 gives state 3,
                // and 0 or 3 leave the fresh array's 0. For example, 0x80 yields 1 and state 2,
                // while 0x180 yields 3 and stays 0.
                if ((tileMap[row][col] >> 7 & 0x0003) == 1) {
                    cellTypes[row][col] = 2;
                }
                if ((tileMap[row][col] >> 7 & 0x0003) == 2) {
                    cellTypes[row][col] = 3;
                }
            }
        }

        pixels = new short[19360];

        // Set last. togglePause restarts music only while gameInProgress is false.
        gameInProgress = true;
    }

    public void startLoop() {
        // Start game loop
        if (Thread.currentThread() != null) {
            // run() executes on this new thread.
            Thread t = new Thread(this);
            t.start();
        } else {
            Thread.currentThread().start();
        }
    }

    public GameCanvas() {
        bottomRow = 95;

        tileStates = new int[4];
        drawnTileStates = new int[4];
        spriteIndices = new byte[2];
        drawnSpriteIndices = new byte[2];
        spriteValues = new byte[2];
        drawnSpriteValues = new byte[2];
        spriteKeys = new int[2];
        drawnSpriteKeys = new int[2];
        hitRollCounters = new byte[3];
        doorStates = new int[11][28];
        wallLightMasks = new short[]{-4097, -8193, -12289, -20481, -28673, 28671, 20479, 16383};
        lightMasks = new short[]{-4097, -8193, -16385, -24577, 32767, 24575, 16383, 12287};

        hitCellRows = new byte[180];
        hitCellCols = new byte[180];
        depthBuffer = new int[88];

        columnPixels = new short[88];
        columnShade = new byte[88];
        visibleDoors = new byte[11];
        wallTextures = new short[38][2048];
        floorCeilingTextures = new short[8][1024];
        key1Icon = new short[54];
        key3Icon = new short[54];
        key2Icon = new short[54];
        overlayPixels = new short[720];

        syncSettings(false, false);
        loadLanguage();
        // A negative languageIndex after loading counts as no stored language. Index 0 is used,
        // and the language picker (state 10) opens instead of the main menu.
        if (languageIndex < 0) {
            languageIndex = 0;
            screenState = 10;
        } else {
            screenState = 0;
        }
        pendingLanguage = languageIndex;
        // Row 0 of labelGroups is indexed by language number, while the pickers wrap on the
        // length of row 1, so row 0 must be at least as long as row 1.
        setLanguage(labelGroups[0][languageIndex]);

        alarmSoundData = null;
        introSoundData = null;

        // Every row gets a fresh 2048-entry buffer, then rows 30-35 are cut to 1024 entries.
        // resetState later restores only rows 10-15.
        for (int i = 0; i < 38; ++i) {
            wallTextures[i] = new short[2048];
        }

        for (int i = 30; i < 36; ++i) {
            wallTextures[i] = new short[1024];
        }

        try {
            loadMidiFiles();
            Image splash = Image.createImage(99, 20);
            Graphics sg = splash.getGraphics();
            DirectGraphics ds = DirectUtils.getDirectGraphics(sg);
            splashImage = Image.createImage("/splash.png");
            sg.drawImage(splashImage, 0, 0, 20);

            // The 99x20 sheet holds ten 8x8 glyphs across x 0-79, then 9x5 strips at x 80 (rows
            // 0-4 and 5-9) and 5x9 strips at x 89 and 94. The last column is 98, so the width must
            // stay 99. The literal 4444 is the value of TYPE_USHORT_4444_ARGB. Each strip fills 45
            // of its table's 66 entries, and the rest stay 0, which is fully transparent in that
            // format.
            ds.getPixels(arrowUpPixels, 0, 9, 80, 0, 9, 5, 4444);
            ds.getPixels(arrowDownPixels, 0, 9, 80, 5, 9, 5, 4444);
            ds.getPixels(arrowLeftPixels, 0, 5, 89, 0, 5, 9, 4444);
            ds.getPixels(arrowRightPixels, 0, 5, 94, 0, 5, 9, 4444);
            // The three 5x7 icons sit at y 13-19 and x 0, 6 and 12, with a one-pixel gap between
            // them. They use the alpha-less 444 format, so the transparency passes below skip
            // them.
            ds.getPixels(key1Icon, 0, 5, 0, 13, 5, 7, DirectGraphics.TYPE_USHORT_444_RGB);
            ds.getPixels(key3Icon, 0, 5, 6, 13, 5, 7, DirectGraphics.TYPE_USHORT_444_RGB);
            ds.getPixels(key2Icon, 0, 5, 12, 13, 5, 7, DirectGraphics.TYPE_USHORT_444_RGB);

            for (int i = 0; i < 10; i++) { // 10 tiles across
                // Glyph i is copied from x = i*8, so glyph 3 comes from x 24-31. Only the first 64
                // entries of each 121-entry row are written.
                ds.getPixels(digitSprites[i], 0, 8, i * 8, 0, 8, 8, DirectGraphics.TYPE_USHORT_4444_ARGB);
            }

            for (int i = 0; i < 10; i++) { // 10 aux tiles across
                // The small glyphs sit on the row below, at y 8-12, with glyph i at x = i*5 (glyph
                // 3 at x 15-19). Each fills 25 of its row's 64 entries.
                ds.getPixels(smallDigitSprites[i], 0, 5, i * 5, 8, 5, 5, DirectGraphics.TYPE_USHORT_4444_ARGB);
            }

            splash = null;
            sg = null;
            ds = null;
            backdropImage = Image.createImage("/sp60.png");
            logoImage = Image.createImage("/lm.png");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // opaque-black pixels become fully transparent
        for (int i = 0; i < arrowUpPixels.length; i += 1) {
            if (arrowUpPixels[i] == (short) 0xf000) {
                arrowUpPixels[i] = 0;
            }
        }

        for (int i = 0; i < arrowDownPixels.length; i += 1) {
            if (arrowDownPixels[i] == (short) 0xf000) {
                arrowDownPixels[i] = 0;
            }
        }

        for (int i = 0; i < arrowLeftPixels.length; i += 1) {
            if (arrowLeftPixels[i] == (short) 0xf000) {
                arrowLeftPixels[i] = 0;
            }
        }

        for (int i = 0; i < arrowRightPixels.length; i += 1) {
            if (arrowRightPixels[i] == (short) 0xf000) {
                arrowRightPixels[i] = 0;
            }
        }

        // Only the first 1573 entries of row 0 and the first 341 of floorCeilingTextures rows 0 and 1 are
        // converted. Opaque black beyond those counts is kept.
        for (int i = 0; i < 1573; i += 1) {
            if (wallTextures[0][i] == (short) 0xf000) {
                wallTextures[0][i] = 0;
            }
        }
        for (int i = 0; i < 341; i += 1) {
            if (floorCeilingTextures[0][i] == (short) 0xf000) {
                floorCeilingTextures[0][i] = 0;
            }
            if (floorCeilingTextures[1][i] == (short) 0xf000) {
                floorCeilingTextures[1][i] = 0;
            }
        }

        fading = true;
        selectedLevel = 0;
        // The clock value is truncated to 32 bits.
        startTime = (int) System.currentTimeMillis();
        // While it is 125, above the 124 threshold in keyPressed, a key press ends the fade at
        // once.
        cellValue = 125;
        // Start game loop
        startLoop();
    }

    /**
     * Draws backdropImage into a 128x128 mutable image and reads it back as 16384 444-RGB pixels,
     * replacing whatever buffer pixels held. backdropImage is released afterwards, so this copy is the
     * only one left.
     */
    private void buildMenuBackdrop() {
        Image newImg =
                Image.createImage(128, 128); //to convert IMG to pixels
        Graphics graphics = newImg.getGraphics(); //for drawing
        DirectGraphics dg = DirectUtils.getDirectGraphics(graphics);
        graphics.drawImage(backdropImage, 0, 0, 20);
        pixels = new short[128 * 128];
        dg.getPixels(pixels, 0, 128, 0, 0, 128, 128, DirectGraphics.TYPE_USHORT_444_RGB);

        backdropImage = null;
    }

    /**
     * The first call, while the splash is still held, does the full loadImages. Later calls only
     * reset the level. Load errors are dropped.
     */
    private void onSurfaceReady() {
        if (splashImage != null) {
            splashImage = null;
            try {
                loadImages();
            } catch (Exception e) {
            }
        } else {
            resetState();
        }
        viewChangePending = smallViewSelected != smallViewActive;
        pauseTogglePending = true;
        repaint();
    }

    public void showNotify() {
        repaint();
    }

    /**
     * Held flags are cleared because a release during hiding may not be delivered, which would
     * leave a direction stuck. During play with no pending pauseTogglePending, hiding also selects the main
     * menu state and toggles pause.
     */
    public void hideNotify() {
        key1Held = false;
        key3Held = false;
        downHeld = false;
        upHeld = false;
        leftHeld = false;
        rightHeld = false;
        if (!inMenu && !pauseTogglePending) {
            screenState = 0;
            togglePause();
        }
    }

    /**
     * From menu mode (inMenu true) this switches to play: music stops if enabled and
     * firstFrame is set. Otherwise it returns to menu mode, rebuilding the 19360-entry buffer
     * only if fadeDone is set. pauseTogglePending is cleared either way.
     */
    public void togglePause() {
        if (inMenu) {
            if (musicEnabled) {
                playMusic(-1);
            }
            inMenu = false;
            firstFrame = true;
        } else {
            if (fadeDone) { // rebuild the buffer only if it has been destroyed

                fadeDone = false;

                pixels = null;

                pixels = new short[19360];
            }
            if (musicEnabled && !gameInProgress) playMusic(0);
            inMenu = true;
            paletteDirty = true;
        }

        pauseTogglePending = false;
    }

    public void keyPressed(int keyCode) {
        // inMenu true routes keys to the splash and menus; false means play, where keys only
        // set flags. Codes 48-57 are keypad 0-9, 35 is # and 42 is *. Each negative navigation
        // code is paired with a keypad digit, for example -1 with 2 for up.
        if (inMenu) {
            if (fading) {
                buildMenuBackdrop();
                // The font image is rebuilt first. Then a press below 124 only raises cellValue to
                // 124, while a press at 124 or more ends the fade and zeroes it.
                if (cellValue < 124) {
                    cellValue = 124;
                } else {
                    fading = false;
                    paletteDirty = true;
                    cellValue = 0;
                }
                repaint();
            } else if (mapShown) {
                mapShown = false;
                pauseTogglePending = true;
                repaint();
            } else {
                switch (screenState) {
                    case 0: // main menu
                        switch (keyCode) {
                            case -7:
                                if (gameInProgress) {
                                    viewChangePending = smallViewSelected != smallViewActive;
                                    pauseTogglePending = true;
                                }
                                break;
                            case -6:
                            case -5:
                            case 53:
                                // Entries 1-3 open the menu state with the same number, so
                                // reordering the entries means renumbering those states.
                                switch (menuSelection) {
                                    case 0:
                                        if (saveData[0] == 0) {
                                            screenState = 6;
                                            break;
                                        }
                                        screenState = 4;
                                        break;
                                    case 1:
                                    case 2:
                                    case 3:
                                        screenState = menuSelection;
                                        break;
                                    case 4:
                                        MainMidlet.quit();
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case -2:
                            case 56:
                                // Selection wraps over 0-4, one value per entry.
                                menuSelection++;
                                if (menuSelection > 4) {
                                    menuSelection = 0;
                                }
                                break;
                            case -1:
                            case 50:
                                menuSelection--;
                                if (menuSelection < 0) {
                                    menuSelection = 4;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 1:
                        // State 1 leads down to state 5 and then to 7. Up from 5 returns to 1, and
                        // back or select leaves for the main menu.
                        if (keyCode != -2 && keyCode != 56) {
                            if (keyCode != -7 && keyCode != -10 && keyCode != -5 && keyCode != 53) {
                                break;
                            }
                            screenState = 0;
                            break;
                        }
                        screenState = 5;
                        break;
                    case 2: // options
                        switch (keyCode) {
                            case -7:
                            case -5:
                            case 53:
                                screenState = 0;
                                // The language picked with left and right is applied and saved
                                // only when the options page is left.
                                if (languageIndex != pendingLanguage) {
                                    languageIndex = pendingLanguage;
                                    setLanguage(labelGroups[0][languageIndex]);
                                }
                                syncSettings(true, false);
                                break;
                            case -4:
                            case 54:
                                switch (optionSelection) {
                                    case 0:
                                        smallViewSelected = !smallViewSelected;
                                        break;
                                    case 1:
                                        soundOn = !soundOn;
                                        break;
                                    case 2:
                                        if (musicEnabled) {
                                            musicEnabled = false;
                                            playMusic(-1);
                                            break;
                                        }
                                        musicEnabled = true;
                                        playMusic(0);
                                        break;
                                    case 3:
                                        vibrationOn = !vibrationOn;
                                        break;
                                    case 4:
                                        pendingLanguage++;
                                        // Wraps on the number of entries in row 1 of
                                        // labelGroups.
                                        if (pendingLanguage > labelGroups[1].length - 1) {
                                            pendingLanguage = 0;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case -3:
                            case 52:
                                switch (optionSelection) {
                                    case 0:
                                        // Only this direction also refreshes viewChangePending. After the
                                        // right key, it is recomputed when onSurfaceReady runs or
                                        // when -7 is pressed on the main menu.
                                        smallViewSelected = !smallViewSelected;
                                        viewChangePending = smallViewSelected != smallViewActive;
                                        break;
                                    case 1:
                                        soundOn = !soundOn;
                                        break;
                                    case 2:
                                        if (musicEnabled) {
                                            musicEnabled = false;
                                            playMusic(-1);
                                            break;
                                        }
                                        musicEnabled = true;
                                        playMusic(0);
                                        break;
                                    case 3:
                                        vibrationOn = !vibrationOn;
                                        break;
                                    case 4:
                                        pendingLanguage--;
                                        if (pendingLanguage < 0) {
                                            pendingLanguage = (byte) (labelGroups[1].length - 1);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case -2:
                            case 56:
                                optionSelection++;
                                if (optionSelection > 4) {
                                    optionSelection = 0;
                                }
                                break;
                            case -1:
                            case 50:
                                optionSelection--;
                                if (optionSelection < 0) {
                                    optionSelection = 4;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 3:
                        screenState = 0;
                        break;
                    case 4: // level selection
                        switch (keyCode) {
                            case -10:
                            case -6:
                            case -5:
                            case 53:
                                screenState = 6;
                                break;
                            case -7:
                                screenState = 0;
                                break;
                            case -4:
                            case 54:
                                // Cycles through 0 to saveData[0] inclusive. For example, with
                                // saveData[0] = 2 the picker offers 0, 1 and 2.
                                if (selectedLevel >= saveData[0]) {
                                    selectedLevel = 0;
                                } else {
                                    selectedLevel = (byte) (selectedLevel + 1);
                                }
                                break;
                            case -3:
                            case 52:
                                if (selectedLevel == 0) {
                                    selectedLevel = saveData[0];
                                } else {
                                    selectedLevel = (byte) (selectedLevel - 1);
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 5:
                        if (keyCode != -1 && keyCode != 50) {
                            if (keyCode != -7 && keyCode != -10 && keyCode != -5 && keyCode != 53) {
                                if (keyCode != -2 && keyCode != 56) {
                                    break;
                                }
                                screenState = 7;
                                break;
                            }
                            screenState = 0;
                            break;
                        }
                        screenState = 1;
                        break;
                    case 7: // scrolling text
                        if (keyCode != -7 && keyCode != -10 && keyCode != -5 && keyCode != 53) {
                            if (keyCode != -2 && keyCode != 56) {
                                if (keyCode != -1 && keyCode != 50) {
                                    break;
                                }
                                // Up past the first line returns to state 5. Down stops at
                                // lastHelpPage.
                                helpPage--;
                                if (helpPage < 0) {
                                    helpPage = 0;
                                    screenState = 5;
                                }
                                break;
                            }
                            if (helpPage < lastHelpPage) {
                                helpPage++;
                            }
                            break;
                        }
                        // The scroll is reset so the text reopens at the top.
                        helpPage = 0;
                        screenState = 0;
                        break;
                    case 10: // first-run language selection
                        switch (keyCode) {
                            case -10:
                            case -6:
                            case -5:
                            case 53:
                                screenState = 0;
                                pendingLanguage = languageIndex;
                                // The choice is saved before the language is applied.
                                syncSettings(true, false);
                                setLanguage(labelGroups[0][languageIndex]);
                                break;
                            case -2:
                            case 56:
                                languageIndex++;
                                if (languageIndex >= labelGroups[1].length) {
                                    languageIndex = 0;
                                }
                                break;
                            case -1:
                            case 50:
                                languageIndex--;
                                if (languageIndex < 0) {
                                    languageIndex = (byte) (labelGroups[1].length - 1);
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                repaint();
            }
        } else {
            switch (keyCode) {
                case -6:
                    pauseTogglePending = true;
                    screenState = 0;
                    break;
                case -5:
                case 53:
                    firePressed = true;
                    break;
                case -4:
                case 54:
                    // A held flag lasts until the key is released or the canvas is hidden. Pressed
                    // flags are only set here, and keyReleased clears just the held ones.
                    rightHeld = true;
                    rightPressed = true;
                    break;
                case -3:
                case 52:
                    leftHeld = true;
                    leftPressed = true;
                    break;
                case -2:
                case 56:
                    downHeld = true;
                    downPressed = true;
                    break;
                case -1:
                case 50:
                    upHeld = true;
                    upPressed = true;
                    break;
                case 35:
                    darkToggleRequested = true;
                    break;
                case 42:
                    useHintPending = true;
                    // * sets three flags, but releasing it clears only useHeld.
                    useHeld = true;
                    useRequested = true;
                    break;
                case 48:
                    weaponChangeRequested = true;
                    break;
                case 49:
                    key1Held = true;
                    key1Pressed = true;
                    break;
                case 51:
                    key3Held = true;
                    key3Pressed = true;
                    break;
                case 55:
                    mapShown = true;
                    pauseTogglePending = true;
                    break;
                default:
                    break;
            }
        }
    }

    public void keyReleased(int keyCode) {
        // Right, 3, 9, Down released in sequence during play jumps to the next level
        switch (keyCode) {
            // Right counts only as the first step. At any other point it drops the count to 0, so
            // pressing Right twice restarts the sequence.
            case -4:
            case 54:
                if (!inMenu && cheatStep == 0) {
                    cheatStep++;
                } else {
                    cheatStep = 0;
                }
                rightHeld = false;
                break;
            case -3:
            case 52:
                leftHeld = false;
                cheatStep = 0;
                break;
            case -2:
            case 56:
                // This is the last step of the sequence and only counts during play (inMenu
                // false). The jump never takes selectedLevel past 5. It is requested through pauseTogglePending
                // and state 6, the state the menus enter once a level is chosen.
                if (!inMenu && cheatStep == 3) {
                    cheatStep = 0;
                    if (currentLevel < 5) {
                        selectedLevel = (byte) (currentLevel + 1);
                        pauseTogglePending = true;
                        screenState = 6;
                    }
                } else {
                    cheatStep = 0;
                }
                downHeld = false;
                break;
            case -1:
            case 50:
                upHeld = false;
                cheatStep = 0;
                break;
            case 42:
                useHeld = false;
                cheatStep = 0;
                break;
            case 49:
                key1Held = false;
                cheatStep = 0;
                break;
            case 51:
                if (!inMenu && cheatStep == 1) {
                    cheatStep++;
                } else {
                    cheatStep = 0;
                }
                key3Held = false;
                break;
            // Key 9 is the third step and has no held flag to clear.
            case 57:
                if (!inMenu && cheatStep == 2) {
                    cheatStep++;
                    break;
                }
                cheatStep = 0;
                break;
            default:
                // Any other key breaks the sequence.
                cheatStep = 0;
                break;
        }
    }

    public void run() {
        while (true) {

            // While inMenu is set, gameplay and drawing are skipped. Only fading and the
            // levelLoadPending reset are handled.
            if (inMenu) {
                if (fading) {
                    cellValue = 125;
                } else if (levelLoadPending) {

                    onSurfaceReady();
                    levelLoadPending = false;
                }

            } else {

                // The second parameter set equals the field initializers, so clearing smallViewActive
                // restores the start-up values.
                if (viewChangePending) {
                    smallViewActive = !smallViewActive;

                    if (smallViewActive) {
                        viewColumnStart = 8;
                        viewColumnEnd = 56;
                        viewHalfHeight = 30;
                        depthScale = 1179648;
                        depthOffset = 384;
                        focalWidth = 24576;
                        cellSize = 24;
                        floorRowMax = 29;
                        floorRowMin = 3;
                        floorColumnStart = 17;
                        clipRight = 112;
                        wallHeightBias = 1;
                        offsetScale = 3072;
                        clipLeft = 16;
                        clipTop = 30;
                        clipBottom = 90;
                        floorLevel = 10;
                        fogLevel = 70;
                    } else {
                        viewColumnStart = 0;
                        viewColumnEnd = 64;
                        viewHalfHeight = 40;
                        depthScale = 2097152;
                        depthOffset = 512;
                        focalWidth = 32768;
                        cellSize = 32;
                        floorRowMax = 39;
                        floorRowMin = 4;
                        floorColumnStart = 1;
                        clipRight = 128;
                        wallHeightBias = 2;
                        offsetScale = 4096;
                        clipLeft = 0;
                        clipTop = 20;
                        clipBottom = 100;
                        floorLevel = 0;
                        fogLevel = 80;
                    }
                    viewChangePending = false;

                    // Dropping the old reference first lets that array be collected before the new
                    // one is allocated.
                    pixels = null;
                    pixels = new short[10240];
                }

                if (tileAnimActive) {
                    animate();
                }

                // When the timer runs out, currentLevel advances. Stages below 6 are loaded; reaching 6
                // ends the game with message 6 and screenState 3.
                if (transitionTimer > 0) {
                    transitionTimer--;
                    if (transitionTimer < 1) {
                        currentLevel++;
                        if (currentLevel < 6) {
                            this.messagePending = true;
                            firstFrame = true;
                            hasKey3 = false;
                            hasKey2 = false;
                            hasKey1 = false;
                            pendingMessageType = 5;
                            restartStage();
                            initStageData(false);
                            // Bits 7..8 of each cell are mapped: value 1 gives type 2, value 2
                            // gives type 3, and anything else leaves 0. tileMap must be at least
                            // 32 by 32.
                            cellTypes = new byte[32][32];
                            for (byte i = 0; i < 32; i++) {
                                for (byte j = 0; j < 32; j++) {
                                    if (((tileMap[i][j]) >> 7 & 3) == 1) {
                                        cellTypes[i][j] = 2;
                                    }
                                    if (((tileMap[i][j]) >> 7 & 3) == 2) {
                                        cellTypes[i][j] = 3;
                                    }
                                }
                            }
                            // Progress is saved only when this stage is beyond the one stored in
                            // saveData[0].
                            if (saveData[0] < currentLevel) {
                                syncSettings(true, true);
                            }
                        } else {
                            this.messagePending = true;
                            pendingMessageType = 6;
                            allLevelsCleared = true;
                            screenState = 3;
                        }
                    }
                }

                // damage is taken from playerArmor first, the rest from playerHealth
                playerArmor -= pendingDamage;
                // Example: playerArmor 10 and pendingDamage 25 leave playerArmor at -15, so playerHealth drops by 15
                // and playerArmor becomes 0. Both values are then clamped to 0..99.
                if (playerArmor < 0) {
                    playerHealth += playerArmor;
                    playerArmor = 0;
                }

                if (playerArmor > 99) {
                    playerArmor = 99;
                }

                if (playerHealth < 0) {
                    playerHealth = 0;
                }
                if (playerHealth > 99) {
                    playerHealth = 99;
                }

                // displayedArmor and displayedHealth hold the last seen values, so the status redraw is requested only
                // on a change.
                if (playerArmor != displayedArmor) {
                    digitsDirty = true;
                    displayedArmor = playerArmor;
                }
                if (playerHealth != displayedHealth) {
                    digitsDirty = true;
                    displayedHealth = playerHealth;
                }
                // This flips every frame, so pairTable entries [2][1] and [5][1] alternate between
                // 5/36 and 11/37. The table is static, so every instance sees the change.
                if (blinkPhase) {
                    blinkPhase = false;
                    pairTable[2][1] = 5;
                    pairTable[5][1] = 11;
                } else {
                    blinkPhase = true;
                    pairTable[2][1] = 36;
                    pairTable[5][1] = 37;
                }
                // Damage is applied once per frame. Whatever is added to pendingDamage before the next
                // pass is taken then.
                pendingDamage = 0;
                // While displayedHealth is 0, every movement and action flag is cleared each frame, so held
                // input no longer moves the player. The gameOver guard queues message 7 only once.
                if (displayedHealth < 1) {
                    firePressed = false;
                    key3Pressed = false;
                    key3Held = false;
                    key1Pressed = false;
                    key1Held = false;
                    rightPressed = false;
                    rightHeld = false;
                    leftPressed = false;
                    leftHeld = false;
                    downPressed = false;
                    downHeld = false;
                    upPressed = false;
                    upHeld = false;
                    if (!gameOver) {
                        gameOver = true;
                        pendingMessageType = 7;
                        screenState = 0;
                        messagePending = true;
                    }
                }

                // The pending message goes into the first free slot among 0..5, and i stops at 5
                // so i + 1 stays inside the 7-entry arrays. Types 10 and 12 need two adjacent free
                // slots and mark the second with -10. If no slot qualifies, the request is
                // dropped, since messagePending is cleared either way. Types without a case keep the
                // slot's old value.
                if (messagePending) {
                    for (byte i = 0; i < 6; i++) {
                        if ((lineTimers[i] == 0 && (pendingMessageType != 10 && pendingMessageType != 12)) || (lineTimers[i] == 0 && lineTimers[i + 1] == 0)) {
                            lineTimers[i] = 20;
                            lineTypes[i] = pendingMessageType;
                            switch (pendingMessageType) {
                                case 9:
                                    lineValues[i] = weapon1Ammo;
                                    break;
                                case 10:
                                case 11:
                                    lineValues[i] = weapon2Ammo;
                                    break;
                                case 12:
                                case 13:
                                    lineValues[i] = weapon3Ammo;
                                    break;
                                case 14:
                                    lineValues[i] = (short) playerHealth;
                                    break;
                                case 15:
                                    lineValues[i] = (short) playerArmor;
                                    break;
                            }
                            if (pendingMessageType == 10 || pendingMessageType == 12) {
                                lineTimers[i + 1] = -10;
                            }
                            break;
                        }
                    }
                    messagePending = false;
                }
                if (textureReloadPending) {
                    // The old buffer is released before loadOverlay runs and the larger buffer is
                    // allocated.
                    pixels = null;
                    loadOverlay(loadedTextureId);
                    pixels = new short[10240 + 9120];
                    textureReloadPending = false;
                }

                // clear the player's occupancy bit from the cells it covered
                tileMap[playerY - PLAYER_HALF_EXTENT_Y >> 8][playerX + PLAYER_HALF_EXTENT_X >> 8] = (tileMap[playerY - PLAYER_HALF_EXTENT_Y >> 8][playerX + PLAYER_HALF_EXTENT_X >> 8]) & ~((1) << 22);
                tileMap[playerY + PLAYER_HALF_EXTENT_Y >> 8][playerX + PLAYER_HALF_EXTENT_X >> 8] = (tileMap[playerY + PLAYER_HALF_EXTENT_Y >> 8][playerX + PLAYER_HALF_EXTENT_X >> 8]) & ~((1) << 22);
                tileMap[playerY + PLAYER_HALF_EXTENT_Y >> 8][playerX - PLAYER_HALF_EXTENT_X >> 8] = (tileMap[playerY + PLAYER_HALF_EXTENT_Y >> 8][playerX - PLAYER_HALF_EXTENT_X >> 8]) & ~((1) << 22);
                tileMap[playerY - PLAYER_HALF_EXTENT_Y >> 8][playerX - PLAYER_HALF_EXTENT_X >> 8] = (tileMap[playerY - PLAYER_HALF_EXTENT_Y >> 8][playerX - PLAYER_HALF_EXTENT_X >> 8]) & ~((1) << 22);

                tileMap[playerY >> 8][playerX >> 8] = (tileMap[playerY >> 8][playerX >> 8]) & ~((1) << 22);

                // The previous angle and position are saved before turning and moving. prevPlayerX
                // holds the old x and prevPlayerY the old y for the collision pushback.
                prevAngleIndex = angleIndex;
                prevPlayerX = playerX;
                prevPlayerY = playerY;

                // check if wants to turn
                if (!rightHeld && !rightPressed) {
                    rightTurnFrames = 0;
                    if (!leftHeld && !leftPressed) {
                        leftTurnFrames = 0;
                    } else {
                        leftPressed = false;
                        leftTurnFrames++;
                        if (leftTurnFrames < 4) {
                            angleIndex--;
                        } else {
                            angleIndex -= 2;
                        }
                        // Any value below 0 becomes 47 and any value above 47 becomes 0. So a
                        // two-step turn from 47 lands on 0, and one from 0 lands on 47.
                        if (angleIndex < 0) {
                            angleIndex = 47;
                        }
                    }
                } else {
                    rightPressed = false;
                    rightTurnFrames++;
                    if (rightTurnFrames < 4) {
                        angleIndex++;
                    } else {
                        angleIndex += 2;
                    }
                    if (angleIndex > 47) {
                        angleIndex = 0;
                    }
                }

                // The first and last branches move in opposite directions by the table value >> 4.
                // The other two use the tables with roles swapped at >> 5, half that step.
                // upPressed, downPressed, key3Pressed and key1Pressed are consumed here;
                // the other flags persist.
                if (upHeld | upPressed) {
                    upPressed = false;
                    playerY -= cosTable[angleIndex] >> 4;
                    playerX += sinTable[angleIndex] >> 4;
                } else if (!downHeld && !downPressed) {
                    if (!key1Held && !key1Pressed) {
                        if (key3Held || key3Pressed) {
                            key3Pressed = false;
                            playerY += sinTable[angleIndex] >> 5;
                            playerX += cosTable[angleIndex] >> 5;
                        }
                    } else {
                        key1Pressed = false;
                        playerY -= sinTable[angleIndex] >> 5;
                        playerX -= cosTable[angleIndex] >> 5;
                    }
                } else {
                    downPressed = false;
                    playerY += cosTable[angleIndex] >> 4;
                    playerX -= sinTable[angleIndex] >> 4;
                }

                // The corners are sampled after the move but before collision correction, so the
                // trigger check below sees cells the box entered even when the move is undone.
                cellTopRight = tileMap[playerY - PLAYER_HALF_EXTENT_Y >> 8][playerX + PLAYER_HALF_EXTENT_X >> 8];
                cellBottomRight = tileMap[playerY + PLAYER_HALF_EXTENT_Y >> 8][playerX + PLAYER_HALF_EXTENT_X >> 8];
                cellBottomLeft = tileMap[playerY + PLAYER_HALF_EXTENT_Y >> 8][playerX - PLAYER_HALF_EXTENT_X >> 8];
                cellTopLeft = tileMap[playerY - PLAYER_HALF_EXTENT_Y >> 8][playerX - PLAYER_HALF_EXTENT_X >> 8];

                // A cell blocks the box when any bit of this mask is set in it.
                blockingMask = 1610612864;

                // Collision is resolved one axis at a time against the saved position. The x move
                // is tested first on the old rows. The y move is then tested on the columns of the
                // already corrected x, so a move into a wall keeps its free component.
                if (prevPlayerY >= playerY) {
                    if (prevPlayerX >= playerX) {
                        // moving up
                        // left
                        edgeX1 = playerX - PLAYER_HALF_EXTENT_X;
                        edgeY1 = prevPlayerY - PLAYER_HALF_EXTENT_Y;
                        edgeY2 = prevPlayerY + PLAYER_HALF_EXTENT_Y;
                        // edgeX1 and edgeX2 hold x positions, and edgeY1 and edgeY2 hold y
                        // positions; indexes are row first, then column.
                        if ((tileMap[(edgeY1) >> 8][(edgeX1) >> 8] & blockingMask) != 0
                                || (tileMap[(edgeY2) >> 8][(edgeX1) >> 8] & blockingMask) != 0) {
                            // The box's left edge is put on the start of the cell the old left
                            // edge was in. Example: old x 600 gives (505 >> 8) << 8 = 256, so x
                            // becomes 351.
                            playerX = ((((prevPlayerX - PLAYER_HALF_EXTENT_X) >> 8) << 8) + PLAYER_HALF_EXTENT_X);
                        }

                        edgeX1 = playerX - PLAYER_HALF_EXTENT_X;
                        edgeX2 = playerX + PLAYER_HALF_EXTENT_X;
                        edgeY1 = playerY - PLAYER_HALF_EXTENT_Y;

                        if ((tileMap[(edgeY1) >> 8][(edgeX1) >> 8] & blockingMask) != 0
                                || (tileMap[(edgeY1) >> 8][(edgeX2) >> 8] & blockingMask) != 0) {

                            // This is the same snap on y. Example: old y 600 gives a top edge of
                            // 256, so y becomes 351.
                            playerY = ((((prevPlayerY - PLAYER_HALF_EXTENT_Y) >> 8) << 8) + PLAYER_HALF_EXTENT_Y);
                        }
                    } else {
                        // moving up
                        // right
                        edgeX1 = playerX + PLAYER_HALF_EXTENT_X;
                        edgeY1 = prevPlayerY - PLAYER_HALF_EXTENT_Y;
                        edgeY2 = prevPlayerY + PLAYER_HALF_EXTENT_Y;

                        if ((tileMap[(edgeY1) >> 8][(edgeX1) >> 8] & blockingMask) != 0
                                || (tileMap[(edgeY2) >> 8][(edgeX1) >> 8] & blockingMask) != 0) {
                            // The right edge is put on the last unit of the cell the old right
                            // edge was in. Example: old x 600 gives (951 >> 8) << 8 = 768, so x
                            // becomes 768 - 1 - 95 = 672 and the right edge is 767.
                            playerX = ((((prevPlayerX + 256 + PLAYER_HALF_EXTENT_X) >> 8) << 8) - 1 - PLAYER_HALF_EXTENT_X);
                        }

                        edgeX1 = playerX - PLAYER_HALF_EXTENT_X;
                        edgeX2 = playerX + PLAYER_HALF_EXTENT_X;
                        edgeY1 = playerY - PLAYER_HALF_EXTENT_Y;

                        if ((tileMap[(edgeY1) >> 8][(edgeX1) >> 8] & blockingMask) != 0
                                || (tileMap[(edgeY1) >> 8][(edgeX2) >> 8] & blockingMask) != 0) {

                            playerY = ((((prevPlayerY - PLAYER_HALF_EXTENT_Y) >> 8) << 8) + PLAYER_HALF_EXTENT_Y);
                        }
                    }
                } else if (prevPlayerX >= playerX) {
                    // moving down
                    // left
                    edgeX1 = playerX - PLAYER_HALF_EXTENT_X;
                    edgeY1 = prevPlayerY + PLAYER_HALF_EXTENT_Y;
                    edgeY2 = prevPlayerY - PLAYER_HALF_EXTENT_Y;
                    if ((tileMap[(edgeY1) >> 8][(edgeX1) >> 8] & blockingMask) != 0
                            || (tileMap[(edgeY2) >> 8][(edgeX1) >> 8] & blockingMask) != 0) {
                        playerX = ((((prevPlayerX - PLAYER_HALF_EXTENT_X) >> 8) << 8) + PLAYER_HALF_EXTENT_X);
                    }

                    edgeX1 = playerX - PLAYER_HALF_EXTENT_X;
                    edgeX2 = playerX + PLAYER_HALF_EXTENT_X;
                    edgeY1 = playerY + PLAYER_HALF_EXTENT_Y;

                    if ((tileMap[(edgeY1) >> 8][(edgeX1) >> 8] & blockingMask) != 0
                            || (tileMap[(edgeY1) >> 8][(edgeX2) >> 8] & blockingMask) != 0) {

                        playerY = ((((prevPlayerY + 256 + PLAYER_HALF_EXTENT_Y) >> 8) << 8) - 1 - PLAYER_HALF_EXTENT_Y);
                    }
                } else {
                    // moving down
                    // right

                    edgeX1 = playerX + PLAYER_HALF_EXTENT_X;
                    edgeY1 = prevPlayerY + PLAYER_HALF_EXTENT_Y;
                    edgeY2 = prevPlayerY - PLAYER_HALF_EXTENT_Y;
                    if ((tileMap[(edgeY1) >> 8][(edgeX1) >> 8] & blockingMask) != 0
                            || (tileMap[(edgeY2) >> 8][(edgeX1) >> 8] & blockingMask) != 0) {
                        playerX = ((((prevPlayerX + 256 + PLAYER_HALF_EXTENT_X) >> 8) << 8) - 1 - PLAYER_HALF_EXTENT_X);
                    }

                    edgeX1 = playerX + PLAYER_HALF_EXTENT_X;
                    edgeX2 = playerX - PLAYER_HALF_EXTENT_X;
                    edgeY1 = playerY + PLAYER_HALF_EXTENT_Y;

                    if ((tileMap[(edgeY1) >> 8][(edgeX1) >> 8] & blockingMask) != 0
                            || (tileMap[(edgeY1) >> 8][(edgeX2) >> 8] & blockingMask) != 0) {
                        playerY = ((((prevPlayerY + 256 + PLAYER_HALF_EXTENT_Y) >> 8) << 8) - 1 - PLAYER_HALF_EXTENT_Y);
                    }
                }

                // a touched trigger cell holds the index of its door in bits 16..20, plus one
                touchedTrigger = false;
                // If several corners are triggers, the last one checked, cellTopLeft, decides cellValue.
                if ((cellTopRight & (1) << 8) > 0) {
                    cellValue = (cellTopRight << 11 >>> 27) - 1;
                    touchedTrigger = true;
                }
                if ((cellBottomRight & (1) << 8) > 0) {
                    cellValue = ((cellBottomRight) << 11 >>> 27) - 1;
                    touchedTrigger = true;
                }
                if ((cellBottomLeft & (1) << 8) > 0) {
                    cellValue = ((cellBottomLeft) << 11 >>> 27) - 1;
                    touchedTrigger = true;
                }
                if ((cellTopLeft & (1) << 8) > 0) {
                    cellValue = ((cellTopLeft) << 11 >>> 27) - 1;
                    touchedTrigger = true;
                }

                // A door reacts only while both bits of 0x101000 in its word 4 are clear.
                if (touchedTrigger && (doorStates[cellValue][4] & 0x101000) == 0) {
                    doorStates[cellValue][7] = 1;
                    doorStates[cellValue][4] = (doorStates[cellValue][4]) & ~((1) << 22);
                    doorStates[cellValue][6] = 80;
                }

                tileMap[playerY - PLAYER_HALF_EXTENT_Y >> 8][playerX + PLAYER_HALF_EXTENT_X >> 8] = (tileMap[playerY - PLAYER_HALF_EXTENT_Y >> 8][playerX + PLAYER_HALF_EXTENT_X >> 8]) | ((1) << 22);
                tileMap[playerY + PLAYER_HALF_EXTENT_Y >> 8][playerX + PLAYER_HALF_EXTENT_X >> 8] = (tileMap[playerY + PLAYER_HALF_EXTENT_Y >> 8][playerX + PLAYER_HALF_EXTENT_X >> 8]) | ((1) << 22);
                tileMap[playerY + PLAYER_HALF_EXTENT_Y >> 8][playerX - PLAYER_HALF_EXTENT_X >> 8] = (tileMap[playerY + PLAYER_HALF_EXTENT_Y >> 8][playerX - PLAYER_HALF_EXTENT_X >> 8]) | ((1) << 22);
                tileMap[playerY - PLAYER_HALF_EXTENT_Y >> 8][playerX - PLAYER_HALF_EXTENT_X >> 8] = (tileMap[playerY - PLAYER_HALF_EXTENT_Y >> 8][playerX - PLAYER_HALF_EXTENT_X >> 8]) | ((1) << 22);

                tileMap[playerY >> 8][playerX >> 8] = (tileMap[playerY >> 8][playerX >> 8]) | ((1) << 22);

                if (darkToggleRequested) {
                    darkToggleRequested = false;
                    darkMode = !darkMode;
                    weaponSpritesDirty = true;
                }

                // nightVisionCharge counts frames while dark mode is on. Example: 100 gives 101 frames, at
                // least 3.5 s at 35 ms a frame, before dark mode ends and the weapon graphics reload.
                if (darkMode) {
                    if (--nightVisionCharge < 0) {
                        darkMode = false;
                        weaponSpritesDirty = true;
                    }
                }

                if (weaponChangeRequested) {
                    selectNextWeapon(currentWeapon, true);
                    weaponChangeRequested = false;
                }
                if (weaponSpritesDirty) {
                    pixels = null;
                    loadWeaponGraphics(currentWeapon);
                    pixels = new short[10240 + 9120];
                    if (darkMode) {
                        for (int i = 0; i < muzzleFlashPixels.length; i++) {
                            // In dark mode each flash colour keeps only its high byte.
                            muzzleFlashPixels[i] = (short) (muzzleFlashPixels[i] & 0xff00);
                        }
                    }
                    weaponSpritesDirty = false;
                    lastLight = -1;
                }

                renderFrame();
                // depthBuffer must hold at least 88 entries; they are zeroed before each drawWalls
                // call.
                for (int i = 0; i < 88; i++) {
                    depthBuffer[i] = 0;
                }
                drawWalls();
                updateDoors();
                drawDoors();
                fillOutputBuffer();

                // currentWeapon picks which of weapon1Ammo, weapon2Ammo or weapon3Ammo is the current ammo. Other values leave
                // it unchanged.
                switch (currentWeapon) {
                    case 1:
                        if (currentAmmo
                                != weapon1Ammo) {
                            currentAmmo = weapon1Ammo;
                            digitsDirty = true;
                        }
                        break;
                    case 2:
                        if (currentAmmo
                                != weapon2Ammo) {
                            currentAmmo = weapon2Ammo;
                            digitsDirty = true;
                        }
                        break;
                    case 3:
                        if (currentAmmo
                                != weapon3Ammo) {
                            currentAmmo = weapon3Ammo;
                            digitsDirty = true;
                        }

                        break;
                }
                // This runs every frame while the ammo is 0 and autoSwitchBlocked is off.
                if (currentAmmo == 0
                        && autoSwitchBlocked == false) {
                    selectNextWeapon(currentWeapon, false);
                }

                if (firePressed) {
                    if (pendingWeapon == 0) {
                        if (currentAmmo > 0) {
                            doorOpen = true;
                            flashPending = true;
                        }
                    }
                }
                // firePressed is a one-frame request, cleared whether or not it opened the door.
                firePressed = false;
                // useThisFrame is cleared before useRequested sets it, so one useRequested request leaves
                // useThisFrame true for exactly one following frame.
                if (useThisFrame) {
                    useThisFrame = false;
                }
                if (useRequested) {
                    useRequested = false;
                    useThisFrame = true;
                }
                // Message 19 is picked up by the messagePending block early in the next frame.
                if (useHintPending) {
                    useHintPending = false;
                    messagePending = true;
                    pendingMessageType = 19;
                }
                updateObjects();
                drawObjects();
                repaint();
                // serviceRepaints blocks until the paint has run, so paint sees this frame's state
                // before the next update starts.
                serviceRepaints();

            }

            try {
                // The loop never exits. Each pass sleeps 35 ms, about 28 passes a second at most,
                // and an interruption is ignored.
                Thread.sleep(35L);
            } catch (InterruptedException e) {
            }
        }
    }

  public void paint(Graphics graphics) {
    // DirectGraphics wraps this call's Graphics, so it is fetched again on every paint.
    directGraphics = DirectUtils.getDirectGraphics(graphics);
    if(firstPaint) {
      graphics.setColor(0);
      graphics.fillRect(0, 0, 128, 160);
      firstPaint = false;
    }
    if(pauseTogglePending)
      togglePause();
    // When inMenu is set, the whole screen is redrawn as a menu or fade screen. Otherwise
    // only the gameplay view and the HUD parts that changed are redrawn.
    if(inMenu)
    {
      graphics.setFont(boldFont);
      graphics.setClip(0, 0, 128, 160);
      graphics.setColor(0);
      graphics.fillRect(0, 0, 128, 160);
      if(fading)
      {
        // While cellValue is between 91 and 127, backdropImage is shown, and the music call repeats
        // every such frame if musicEnabled is set. The indicator appears only at exactly 125.
        if(cellValue < 128) {
          if(cellValue > 90)
          {
            if(backdropImage != null)
              graphics.drawImage(backdropImage, 0, 15, graphics.TOP | graphics.LEFT);
            if(musicEnabled)
              playMusic(0);
          }
          if(cellValue == 125)
            directGraphics.drawPixels(arrowDownPixels, true, 0, 9, 3, 150, 9, 5, 0, 4444);
        }
        graphics.drawImage(logoImage, 64, 158, graphics.HCENTER | graphics.BOTTOM);
      } else {
        if(paletteDirty) {
          paletteDirty = false;
          // turn the background into a dim reddish grey
          if(splashImage == null)
          {
            for(int j = 0; j < pixels.length; j++) {
              // Pixels are 4-4-4 RGB in the low 12 bits. The channel sum divided by 4 becomes red,
              // and a quarter of that becomes green and blue. White 0xFFF gives 45 / 4 = 11, so
              // 0x0B22. This overwrites pixels in place, so each further pass darkens them again.
              int red = pixels[j] >> 8 & 15;
              int green = pixels[j] >> 4 & 15;
              int blue = pixels[j] & 15;
              int grey = (red + green + blue) / 4;
              pixels[j] = (short)(0x0000 + (grey << 8) + ((grey / 4) << 4) + grey / 4);
            }

          } else {
            for(int k = 0; k < pixels.length; k++) {
              int red = pixels[k] >> 8 & 15;
              int green = pixels[k] >> 4 & 15;
              int blue = pixels[k] & 15;
              // With a backdrop the divisor is 5, which is darker: white gives 9, so 0x0922.
              int grey = (red + green + blue) / 5;
              pixels[k] = (short)(0x0000 + (grey << 8) + ((grey / 4) << 4) + grey / 4);
            }
          }
        }
        // Without a backdrop, pixels hold a 128 by 80 view drawn at y 40. With one, they hold a
        // 128 by 128 image at y 15. Both use a scan length of 128.
        if(splashImage == null)
        {
          if(pixels != null) {
            directGraphics.drawPixels(pixels, false, 0, 128, 0, 40, 128, 80, 0, 444);
          }
        }
        else if(pixels != null)
          directGraphics.drawPixels(pixels, false, 0, 128, 0, 15, 128, 128, 0, 444);
        if(mapShown)
        { int mapLeft = (playerX >>> 8) - 8;
          int mapTop = (playerY >>> 8) - 6;
          int clampedLeft = mapLeft >= 0 ? mapLeft : 0;
          int clampedTop = mapTop >= 0 ? mapTop : 0;
          // Near the top or left edge the window start is clamped to 0, and drawing starts at
          // column -mapLeft instead. With the player on tile 3, mapLeft = -5, so map columns 0 to 10 fill
          // screen columns 5 to 15 and the player stays centred.
          int firstCol = mapLeft >= 0 ? 0 : -mapLeft;
          int firstRow = mapTop >= 0 ? 0 : -mapTop;
          // Near the right or bottom edge the last columns or rows are cut off. This keeps every
          // index into the 32 by 32 cellTypes at 30 or below.
          int endCol = mapLeft <= 15 ? 16 : 31 - mapLeft;
          int endRow = mapTop <= 19 ? 12 : 31 - mapTop;
          for(int row = firstRow; row < endRow; row++) {
            for(int col = firstCol; col < endCol; col++)
              switch(cellTypes[(clampedTop + row) - firstRow][(clampedLeft + col) - firstCol]) {
              case 2:
                graphics.setColor(0xffffff);
                graphics.fillRect(24 + col * 5, 50 + row * 5, 5, 5);
                break;

              case 3:
                graphics.setColor(0x999999);
                graphics.fillRect(24 + col * 5, 50 + row * 5, 5, 5);
                break;
              }

          }

          graphics.setColor(0xff0000);
          graphics.fillRect(64, 80, 5, 5);
        } else {
          if(
               screenState != 1 
            && screenState != 2 
            && screenState != 5 
            && screenState != 7 
            && screenState != 3
            && screenState != 6
          )
            directGraphics.drawPixels(arrowDownPixels, true, 0, 9, 3, 150, 9, 5, 0, 4444);
          switch(screenState)
          {
          case 5:
            graphics.setColor(0x999999);
            graphics.setColor(0xffffff);
            graphics.drawString("#", 6, 38, graphics.TOP | graphics.LEFT);
            graphics.drawString("*", 5, 51, graphics.TOP | graphics.LEFT);
            directGraphics.drawPixels(arrowDownPixels, true, 0, 9, 8, 95, 9, 5, 0, 4444);
            directGraphics.drawPixels(arrowLeftPixels, true, 0, 5, 9, 105, 5, 9, 0, 4444);
            directGraphics.drawPixels(arrowUpPixels, true, 0, 9, 60, 135, 9, 5, 0, 4444);
            directGraphics.drawPixels(arrowDownPixels, true, 0, 9, 60, 141, 9, 5, 0, 4444);
            directGraphics.drawPixels(arrowLeftPixels, true, 0, 5, 120, 145, 5, 9, 0, 4444);
            graphics.setColor(0xffffff);
            for(int l4 = 0; l4 < 4; l4++)
              graphics.drawString(texts[20 + l4], 125, 38 + l4 * 13, graphics.TOP | graphics.RIGHT);

            graphics.drawString(texts[52], 125, 90, graphics.TOP | graphics.RIGHT);
            graphics.drawString(texts[53], 125, 103, graphics.TOP | graphics.RIGHT);
            break;

          case 7:
            graphics.setColor(0xffffff);
            int lineStart = 0;
            int breakPos = 0;
            int lineIndex = 0;
            int drawnLines = 0;
            int charPos = 0;
            lastHelpPage = 20;
            boolean lastPage = false;
            // word-wrap the help text and show the current page of five lines
            while(charPos < texts[26].length()) {
              // The line grows one character at a time while it stays narrower than 122 pixels. breakPos
              // keeps the last space so breaks fall between words, and two spaces in a row force a
              // break.
              for(; charPos < texts[26].length() && boldFont.substringWidth(texts[26], lineStart, charPos - lineStart) < 122; charPos++) {
                if(texts[26].charAt(charPos) != ' ')
                  continue;
                breakPos = charPos;
                if(texts[26].charAt(charPos + 1) != ' ')
                  continue;
                charPos++;
                break;
              }

              if(texts[26].charAt(charPos) == ' ' && texts[26].charAt(charPos - 1) == ' ')
                breakPos = charPos;
              // lineIndex counts wrapped lines. Only lines helpPage * 5 to helpPage * 5 + 4 are
              // drawn, five per page.
              if(lineIndex >= helpPage * 5 && lineIndex < (helpPage * 5) + 5) {
                graphics.drawString(texts[26].substring(lineStart, breakPos), 4, 44 + drawnLines * 13, graphics.TOP | graphics.LEFT);
                drawnLines++;
                // A drawn line ending within the last three characters marks the final page. Then
                // lastHelpPage takes the page index and the second indicator is not drawn.
                if(breakPos > texts[26].length() - 3)
                  lastPage = true;
              }
              lineStart = breakPos + 1;
              charPos++;
              lineIndex++;
            }

            directGraphics.drawPixels(arrowUpPixels, true, 0, 9, 60, 135, 9, 5, 0, 4444);
            directGraphics.drawPixels(arrowLeftPixels, true, 0, 5, 120, 145, 5, 9, 0, 4444);
            if(lastPage)
              lastHelpPage = helpPage;
            else
              directGraphics.drawPixels(arrowDownPixels, true, 0, 9, 60, 141, 9, 5, 0, 4444);
            break;

          case 6:
            graphics.setColor(0xffffff);
            graphics.drawString(texts[29], 64, 77, graphics.TOP | graphics.HCENTER);
            levelLoadPending = true;
            break;

          case 3:
            graphics.setColor(0x999999);
            graphics.drawString("3D Dungeon Warrior", 64, 50, graphics.TOP | graphics.HCENTER);
            graphics.setColor(0xffffff);
            graphics.setFont(plainFont);
            graphics.drawString((new StringBuffer(String.valueOf(String.valueOf(texts[27])))).append(" Alex Sample").toString(), 64, 63, graphics.TOP | graphics.HCENTER);
            graphics.drawString("Sample Studio \u00A92005", 64, 76, graphics.TOP | graphics.HCENTER);
            graphics.drawString(String.valueOf((new StringBuffer(String.valueOf(String.valueOf(texts[28])))).append(" ").append(MainMidlet.version)), 64, 89, graphics.TOP | graphics.HCENTER);
            graphics.setFont(boldFont);
            directGraphics.drawPixels(arrowLeftPixels, true, 0, 5, 120, 145, 5, 9, 0, 4444);
            break;

          case 2:
            // optionSelection is the highlighted row, from 0 to 4.
            if(optionSelection == 0)
              graphics.setColor(0xffffff);
            else
              graphics.setColor(0x999999);
            graphics.drawString(texts[6], 10, 44, graphics.TOP | graphics.LEFT);
            // smallViewSelected picks texts[11] when set and texts[10] otherwise. The other toggles pick
            // texts[12] when set and texts[13] otherwise.
            graphics.drawString(texts[10 + (smallViewSelected ? 1 : 0)], 118, 44, graphics.TOP | graphics.RIGHT);
            if(optionSelection == 1)
              graphics.setColor(0xffffff);
            else
              graphics.setColor(0x999999);
            graphics.drawString(texts[7], 10, 57, graphics.TOP | graphics.LEFT);
            graphics.drawString(texts[12 + (soundOn ? 0 : 1)], 118, 57, graphics.TOP | graphics.RIGHT);
            if(optionSelection == 2)
              graphics.setColor(0xffffff);
            else
              graphics.setColor(0x999999);
            graphics.drawString(texts[8], 10, 70, graphics.TOP | graphics.LEFT);
            graphics.drawString(texts[12 + (musicEnabled ? 0 : 1)], 118, 70, graphics.TOP | graphics.RIGHT);
            if(optionSelection == 3)
              graphics.setColor(0xffffff);
            else
              graphics.setColor(0x999999);
            graphics.drawString(texts[9], 10, 83, graphics.TOP | graphics.LEFT);
            graphics.drawString(texts[12 + (vibrationOn ? 0 : 1)], 118, 83, graphics.TOP | graphics.RIGHT);
            if(optionSelection == 4)
              graphics.setColor(0xffffff);
            else
              graphics.setColor(0x888888);
            graphics.drawString(texts[25], 10, 96, graphics.TOP | graphics.LEFT);
            graphics.drawString(labelGroups[1][pendingLanguage], 118, 96, graphics.TOP | graphics.RIGHT);
            directGraphics.drawPixels(arrowUpPixels, true, 0, 9, 60, 135, 9, 5, 0, 4444);
            directGraphics.drawPixels(arrowDownPixels, true, 0, 9, 60, 141, 9, 5, 0, 4444);
            directGraphics.drawPixels(arrowLeftPixels, true, 0, 5, 52, 136, 5, 9, 0, 4444);
            directGraphics.drawPixels(arrowRightPixels, true, 0, 5, 72, 136, 5, 9, 0, 4444);
            directGraphics.drawPixels(arrowLeftPixels, true, 0, 5, 120, 145, 5, 9, 0, 4444);
            break;

          case 10:
            for(byte byte5 = 0; byte5 < labelGroups[1].length; byte5++)
            {
              if(byte5 == languageIndex)
                graphics.setColor(0xffffff);
              else
                graphics.setColor(0x888888);
              graphics.drawString(labelGroups[1][byte5], 64, 44 + byte5 * 13, graphics.TOP | graphics.HCENTER);
            }

            directGraphics.drawPixels(arrowUpPixels, true, 0, 9, 60, 135, 9, 5, 0, 4444);
            directGraphics.drawPixels(arrowDownPixels, true, 0, 9, 60, 141, 9, 5, 0, 4444);
            break;

          case 1:
            directGraphics.drawPixels(arrowUpPixels, true, 0, 9, 19, 39, 9, 5, 0, 4444);
            directGraphics.drawPixels(arrowDownPixels, true, 0, 9, 19, 45, 9, 5, 0, 4444);
            directGraphics.drawPixels(arrowLeftPixels, true, 0, 5, 18, 53, 5, 9, 0, 4444);
            directGraphics.drawPixels(arrowRightPixels, true, 0, 5, 24, 53, 5, 9, 0, 4444);
            directGraphics.drawPixels(arrowLeftPixels, true, 0, 5, 18, 67, 5, 9, 0, 4444);
            directGraphics.drawPixels(arrowRightPixels, true, 0, 5, 24, 67, 5, 9, 0, 4444);
            directGraphics.drawPixels(arrowLeftPixels, true, 0, 5, 120, 145, 5, 9, 0, 4444);
            directGraphics.drawPixels(arrowDownPixels, true, 0, 9, 60, 141, 9, 5, 0, 4444);
            graphics.setColor(0x999999);
            graphics.setColor(0xffffff);
            graphics.drawString("2", 6, 38, graphics.TOP | graphics.LEFT);
            graphics.drawString("4", 6, 51, graphics.TOP | graphics.LEFT);
            graphics.drawString("1", 6, 64, graphics.TOP | graphics.LEFT);
            graphics.drawString("8", 36, 38, graphics.TOP | graphics.LEFT);
            graphics.drawString("6", 36, 51, graphics.TOP | graphics.LEFT);
            graphics.drawString("3", 36, 64, graphics.TOP | graphics.LEFT);
            graphics.drawString("5", 6, 77, graphics.TOP | graphics.LEFT);
            graphics.drawString("0", 6, 90, graphics.TOP | graphics.LEFT);
            graphics.drawString("7", 6, 103, graphics.TOP | graphics.LEFT);
            graphics.setColor(0xffffff);
            for(byte byte6 = 0; byte6 < 6; byte6++)
              graphics.drawString(texts[14 + byte6], 125, 38 + byte6 * 13, graphics.TOP | graphics.RIGHT);

            break;

          case 4:
            graphics.setColor(0x999999);
            if(saveData[0] > 0)
            {
              graphics.drawString(texts[24], 64, 64, graphics.TOP | graphics.HCENTER);
              directGraphics.drawPixels(arrowLeftPixels, true, 0, 5, 58, 136, 5, 9, 0, 4444);
              directGraphics.drawPixels(arrowRightPixels, true, 0, 5, 64, 136, 5, 9, 0, 4444);
            }
            graphics.setColor(0xffffff);
            graphics.drawString(texts[5], 64, 77, graphics.TOP | graphics.HCENTER);
            // selectedLevel is shown plus one, so 0 displays as 1.
            graphics.drawString(String.valueOf((new StringBuffer("")).append(selectedLevel + 1)), 64, 90, graphics.TOP | graphics.HCENTER);
            directGraphics.drawPixels(arrowLeftPixels, true, 0, 5, 120, 145, 5, 9, 0, 4444);
            break;

          case 0:
            for(byte byte7 = 0; byte7 < 5; byte7++)
            {
              if(byte7 == menuSelection)
                graphics.setColor(0xffffff);
              else
                graphics.setColor(0x999999);
              graphics.drawString(texts[byte7], 15, 44 + byte7 * 13, graphics.TOP | graphics.LEFT);
            }

            directGraphics.drawPixels(arrowUpPixels, true, 0, 9, 60, 135, 9, 5, 0, 4444);
            directGraphics.drawPixels(arrowDownPixels, true, 0, 9, 60, 141, 9, 5, 0, 4444);
            if(gameInProgress)
              directGraphics.drawPixels(arrowLeftPixels, true, 0, 5, 120, 145, 5, 9, 0, 4444);
            break;
          }
        }
      }
    } else {
      // The strip image is drawn twice inside the 29-pixel clip, one copy left-anchored and one
      // right-anchored beside it. This lets scrolling by angleIndex wrap around. The two lines
      // mark the centre.
      graphics.setClip(50, 10, 29, 7);
      graphics.drawImage(compassImage, 86 - angleIndex, 11, graphics.TOP | graphics.LEFT);
      graphics.drawImage(compassImage, 85 - angleIndex, 11, graphics.TOP | graphics.RIGHT);
      graphics.setColor(0xff8800);
      graphics.drawLine(63, 10, 63, 17);
      graphics.setColor(0x884400);
      graphics.drawLine(64, 10, 64, 17);
      // The first gameplay frame clears the screen and forces the digit and icon areas to redraw.
      // Later frames repaint those areas only when their flag is set.
      if(firstFrame)
      {
        graphics.setClip(0, 0, 128, 160);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 160);
        graphics.drawImage(hudImage, 6, 125, graphics.TOP | graphics.LEFT);
        firstFrame = false;
        digitsDirty = true;
        iconsDirty = true;
        directGraphics.drawPixels(arrowDownPixels, true, 0, 9, 3, 150, 9, 5, 0, 4444);
      }
      if(digitsDirty)
      {
        digitsDirty = false;
        graphics.setClip(0, 120, 128, 20);
        // n - (n / 10) * 10 is the ones digit, and the next expression is the tens digit. displayedHealth
        // 47 shows sprites 7 and 4. Values of 100 or more show only their last two digits, and a
        // negative value indexes outside the sprite array.
        directGraphics.drawPixels(digitSprites[displayedHealth - ((displayedHealth / 10) * 10)], false, 0, 8, 114, 125, 8, 8, 0, 444);
        directGraphics.drawPixels(digitSprites[(displayedHealth / 10) - ((displayedHealth / 100) * 10)], false, 0, 8, 105, 125, 8, 8, 0, 444);
        directGraphics.drawPixels(digitSprites[currentAmmo - ((currentAmmo / 10) * 10)], false, 0, 8, 15, 125, 8, 8, 0, 444);
        directGraphics.drawPixels(digitSprites[(currentAmmo / 10) - ((currentAmmo / 100) * 10)], false, 0, 8, 6, 125, 8, 8, 0, 444);
        directGraphics.drawPixels(smallDigitSprites[displayedArmor - ((displayedArmor / 10) * 10)], false, 0, 5, 117, 134, 5, 5, 0, 444);
        directGraphics.drawPixels(smallDigitSprites[(displayedArmor / 10) - ((displayedArmor / 100) * 10)], false, 0, 5, 111, 134, 5, 5, 0, 444);
      }
      if(iconsDirty)
      {
        graphics.setClip(5, 133, 20, 10);
        iconsDirty = false;
        if(hasKey1)
          directGraphics.drawPixels(key1Icon, false, 0, 5, 6, 134, 5, 7, 0, 444);
        if(hasKey3)
          directGraphics.drawPixels(key3Icon, false, 0, 5, 12, 134, 5, 7, 0, 444);
        if(hasKey2)
          directGraphics.drawPixels(key2Icon, false, 0, 5, 18, 134, 5, 7, 0, 444);
      }
      short shakeY = 0;
      // hitFlags bits mark the hit side, matching the triangles drawn below: 1 top, 2 right, 4
      // bottom, 8 left. A top or bottom hit shifts the 3D view 2 pixels down or up for this frame.
      if((hitFlags & 1) > 0)
        shakeY = 2;
      if((hitFlags & 4) > 0)
        shakeY = -2;
      graphics.setClip(0, 40, 128, 80);
      // The view background is grey during a flash and black otherwise. The fill is taller than
      // the clip, so only rows 40 to 120 are painted.
      if(flashPending)
      {
        graphics.setColor(0x404040);
      } else {
        graphics.setColor(0);
      }
      graphics.fillRect(0, 38, 128, 85);
      if(pixels != null)
        directGraphics.drawPixels(pixels, true, 0, 128, 0, 40 + shakeY, 128, 80, 0, 4444);
      if(pendingWeapon != 0)
      {
        // While pendingWeapon is set, weaponDropOffset rises 6 per frame. Once it passes 30 (36 after six frames), pendingWeapon
        // moves to currentWeapon and weaponDropOffset falls 5 per frame back to 0 over eight frames. weaponDropOffset pushes the
        // held sprites down by that many pixels.
        weaponDropOffset += 6;
        if(weaponDropOffset > 30)
        {
          currentWeapon = pendingWeapon;
          pendingWeapon = 0;
          weaponRaising = true;
          weaponSpritesDirty = true;
        }
      }
      if(weaponRaising)
      {
        weaponDropOffset += -5;
        if(weaponDropOffset < 0)
        {
          weaponDropOffset = 0;
          weaponRaising = false;
          autoSwitchBlocked = false;
        }
      }
      if(hitFlags != 0)
      {
        if(vibrationOn)
          MainMidlet.display.vibrate(100);
        // 0x50ff0000 is ARGB with alpha 0x50, which gives a translucent red.
        if((hitFlags & 1) > 0)
          directGraphics.fillTriangle(64, 48, 50, 58, 78, 58, 0x50ff0000);
        if((hitFlags & 2) > 0)
          directGraphics.fillTriangle(116, 88, 106, 74, 106, 102, 0x50ff0000);
        if((hitFlags & 4) > 0)
          directGraphics.fillTriangle(64, 108, 50, 98, 78, 98, 0x50ff0000);
        if((hitFlags & 8) > 0)
          directGraphics.fillTriangle(10, 88, 20, 74, 20, 102, 0x50ff0000);
        // Flags are cleared after one frame, so each hit shows its marker and vibrates once unless
        // it is set again.
        hitFlags = 0;
      }
      byte spriteIndex = 0;
      do
      {
        if(spriteIndex >= spriteCount)
          break;
        // The low 10 bits of column 0 hold the sprite type.
        byte spriteType = (byte)(spriteData[spriteIndex][0] & 0x3ff);
        if(spriteType == 1 || spriteType == 16 || spriteType == 26 || spriteType == 40)
        {
          if(spriteData[spriteIndex][7] != 0)
          {
            // A positive column 9 picks targets below the screen bottom; otherwise the targets are
            // points on the side edges. The low 7 bits of column 10 pick one of three targets, and
            // values other than 5, 7 and 9 draw nothing.
            if(spriteData[spriteIndex][9] > 0)
            {
              switch(spriteData[spriteIndex][10] & 0x7f)
              {
              case 5:
                directGraphics.fillTriangle(spriteData[spriteIndex][7], spriteData[spriteIndex][8], 40, 178, 46, 178, 0x50ffff50);
                break;

              case 7:
                directGraphics.fillTriangle(spriteData[spriteIndex][7], spriteData[spriteIndex][8], 80, 178, 86, 178, 0x50ffff50);
                break;

              case 9:
                directGraphics.fillTriangle(spriteData[spriteIndex][7], spriteData[spriteIndex][8], 63, 178, 69, 178, 0x50ffff50);
                break;
              }
            } else {
              switch(spriteData[spriteIndex][10] & 0x7f)
              {
              case 5:
                directGraphics.fillTriangle(spriteData[spriteIndex][7], spriteData[spriteIndex][8], 0, 98, 0, 104, 0x50ffff50);
                break;

              case 7:
                directGraphics.fillTriangle(spriteData[spriteIndex][7], spriteData[spriteIndex][8], 128, 102, 128, 110, 0x50ffff50);
                break;

              case 9:
                directGraphics.fillTriangle(spriteData[spriteIndex][7], spriteData[spriteIndex][8], 0, 108, 0, 114, 0x50ffff50);
                break;
              }
            }
          }
          // Column 9 is cleared every frame for these types, so it must be set again before each
          // paint to keep the lower targets.
          spriteData[spriteIndex][9] = 0;
        }
        spriteIndex++;
      } while(true);
      // smallViewActive masks a black border around the view, leaving only its 96 by 60 centre.
      if(smallViewActive)
      {
        graphics.setColor(0);
        graphics.fillRect(0, 40, 16, 80);
        graphics.fillRect(112, 40, 16, 80);
        graphics.fillRect(16, 40, 96, 10);
        graphics.fillRect(16, 110, 96, 10);
      }
      if(flashPending)
      {
        // The effect runs on the first flash frame only. recoilOffset goes from 0 to 2, and on the next
        // frame it reaches 4 and ends the flash. As a result exactly one of weapon1Ammo, weapon2Ammo or weapon3Ammo,
        // chosen by currentWeapon, drops by one per flash; other currentWeapon values change none.
        if(recoilOffset == 0) {
          fireRequested = true;
          directGraphics.drawPixels(muzzleFlashPixels, true, 0, 21, 82, 85 + weaponDropOffset, 21, 22, 0, 4444);
          if(soundOn)
            playMusic(2);
          switch(currentWeapon)
          {
          case 1:
            weapon1Ammo--;
            break;
          case 2:
            weapon2Ammo--;
            break;
          case 3:
            weapon3Ammo--;
            break;
          }
        }
        recoilOffset += 2;
        if(recoilOffset > 2)
        {
            recoilOffset = 0;
            flashPending = false;
        }
      }
      // shade the held sprite by the light level of the current tile
      int lightLevel = (tileMap[playerY >> 8][playerX >> 8] >> 13 & 7) << 1;
      // The shading runs only when the level changes. lastLight records the level that litWeaponPixels
      // was last built for.
      if(lastLight != lightLevel)
      {
        if(darkMode)
        {
            // In dark mode the green and blue nibbles are dropped and alpha and red are kept,
            // whatever the light level.
            for(int j7 = 0; j7 < weaponPixels.length; j7++)
                if(weaponPixels[j7] < 0)
                    litWeaponPixels[j7] = (short)(weaponPixels[j7] & 0xff00);

        }
        else
        {
            // Each colour nibble is scaled by (16 - lightLevel) / 16 and the alpha nibble is kept. With lightLevel
            // = 6, a channel of 15 becomes 15 * 10 / 16 = 9. Only pixels with the top bit set
            // (negative shorts) are rewritten; the rest keep whatever litWeaponPixels already held.
            for(int k7 = 0; k7 < weaponPixels.length; k7++)
                if(weaponPixels[k7] < 0)
                    litWeaponPixels[k7] = (short)(((weaponPixels[k7] & 0xf) * (16 - lightLevel)) / 16 + (((weaponPixels[k7] & 0xf0) * (16 - lightLevel)) / 16 & 0xf0) + (((weaponPixels[k7] & 0xf00) * (16 - lightLevel)) / 16 & 0xf00) + (weaponPixels[k7] & 0xf000));

        }
        lastLight = lightLevel;
      }
      directGraphics.drawPixels(crosshairPixels, true, 0, 15, 56, 73, 15, 15, 0, 4444);
      directGraphics.drawPixels(litWeaponPixels, true, 0, 36, 92 + recoilOffset, 95 + weaponDropOffset + recoilOffset, 36, 25, 0, 4444);
      if(darkMode)
      {
        graphics.setColor(0xa80000);
        // The bar is nightVisionCharge / 8 pixels wide, so 800 gives 100. It uses three rows in
        // successively darker reds.
        graphics.fillRect(2, 42, nightVisionCharge / 8, 1);
        graphics.setColor(0x880000);
        graphics.fillRect(2, 43, nightVisionCharge / 8, 1);
        graphics.setColor(0x580000);
        graphics.fillRect(2, 44, nightVisionCharge / 8, 1);
      }
      byte secondRowOffset = 0;
      // Only slots 0 to 5 are drawn, each on its own 13-pixel row starting at y 43.
      for(byte slot = 0; slot < 6; slot++)
      {
        secondRowOffset = 0;
        if(lineTimers[slot] > 0)
        {
          lineTimers[slot]--;
          // For types 1 to 3 the sound starts on the first frame after the fade-in. Both sounds
          // are stopped first so only one plays.
          if(lineTimers[slot] == 19 && lineTypes[slot] > 0 && lineTypes[slot] < 4 && soundOn)
          {
            introSound.stop();
            alarmSound.stop();
            introSound.play(1);
          }
          // On expiry, type 7 becomes 8 before type 6 becomes 7. This moves a 6 one step per
          // expiry instead of straight to 8, and each step restarts a 20-frame timer.
          if(lineTimers[slot] == 0)
          {
            // Types 10 and 12 draw a second row 13 pixels lower, on the next slot's row, so that
            // slot's timer is cleared with them. Index slot + 1 stays in range because the loop
            // stops at 5 and the arrays hold 7.
            if(lineTypes[slot] == 10 || lineTypes[slot] == 12)
              lineTimers[slot + 1] = 0;
            if(lineTypes[slot] == 1 || lineTypes[slot] == 2 || lineTypes[slot] == 3)
              lockedMessageSource = 0;
            if(lineTypes[slot] == 7)
            {
              lineTypes[slot] = 8;
              lineTimers[slot] = 20;
            }
            if(lineTypes[slot] == 6)
            {
              lineTypes[slot] = 7;
              lineTimers[slot] = 20;
            }
          }
          graphics.setFont(plainFont);
          byte rowHeight = 13;
          byte firstRowY = 43;
          // Brightness follows the timer t. From 28 down to 19 it fades in: 0x101010 * (29 - t)
          // gives 0x101010 at t = 28 and 0xA0A0A0 at t = 19. It is white from 18 to 7, then steps
          // from 0xF0F0F0 at t = 6 down to 0x909090 at t = 0.
          if(lineTimers[slot] > 18)
            graphics.setColor((0x101010 * (29 - lineTimers[slot])));
          else
          if(lineTimers[slot] > 6)
            graphics.setColor(0xffffff);
          else
            graphics.setColor((0x101010 * (lineTimers[slot] + 9)));
          switch(lineTypes[slot])
          {
          case 1:
            graphics.drawString(texts[31], 64, 68, graphics.TOP | graphics.HCENTER);
            graphics.drawString(texts[32], 64, 82, graphics.TOP | graphics.HCENTER);
            break;

          case 2:
            graphics.drawString(texts[33], 64, 68, graphics.TOP | graphics.HCENTER);
            graphics.drawString(texts[34], 64, 82, graphics.TOP | graphics.HCENTER);
            break;

          case 3:
            graphics.drawString(texts[35], 64, 68, graphics.TOP | graphics.HCENTER);
            graphics.drawString(texts[36], 64, 82, graphics.TOP | graphics.HCENTER);
            break;

          case 4:
            graphics.drawString(texts[37], 5, firstRowY + slot * rowHeight, graphics.TOP | graphics.LEFT);
            break;

          case 5:
            graphics.drawString(String.valueOf((new StringBuffer(String.valueOf(String.valueOf(texts[38])))).append(currentLevel).append(texts[39])), 64, 75, graphics.TOP | graphics.HCENTER);
            break;

          case 6:
            graphics.drawString(texts[40], 64, 75, graphics.TOP | graphics.HCENTER);
            break;

          case 7:
            graphics.drawString(texts[41], 64, 75, graphics.TOP | graphics.HCENTER);
            break;

          case 13:
            graphics.drawString(String.valueOf((new StringBuffer(String.valueOf(String.valueOf(texts[46])))).append(lineValues[slot])), 5, (firstRowY + slot * rowHeight) + secondRowOffset, graphics.TOP | graphics.LEFT);
            break;

          case 9:
            graphics.drawString(String.valueOf((new StringBuffer(String.valueOf(String.valueOf(texts[42])))).append(lineValues[slot])), 5, firstRowY + slot * rowHeight, graphics.TOP | graphics.LEFT);
            break;

          // Type 10 has no break. After its own row it falls through to case 11 and draws
          // texts[44] with the value one row lower.
          case 10:
            graphics.drawString(texts[43], 10, firstRowY + slot * rowHeight, graphics.TOP | graphics.LEFT);
            secondRowOffset += rowHeight;

          case 11:
            graphics.drawString((new StringBuffer(String.valueOf(String.valueOf(texts[44])))).append(lineValues[slot]).toString(), 5, (firstRowY + slot * rowHeight) + secondRowOffset, graphics.TOP | graphics.LEFT);
            break;

          case 12:
            graphics.drawString(texts[45], 10, firstRowY + slot * rowHeight, graphics.TOP | graphics.LEFT);
            secondRowOffset += rowHeight;
            graphics.drawString((new StringBuffer(String.valueOf(String.valueOf(texts[46])))).append(lineValues[slot]).toString(), 5, (firstRowY + slot * rowHeight) + secondRowOffset, graphics.TOP | graphics.LEFT);
            break;

          case 14:
            graphics.drawString(String.valueOf((new StringBuffer(String.valueOf(String.valueOf(texts[47])))).append(lineValues[slot])), 5, firstRowY + slot * rowHeight, graphics.TOP | graphics.LEFT);
            break;

          case 15:
            graphics.drawString(String.valueOf((new StringBuffer(String.valueOf(String.valueOf(texts[48])))).append(lineValues[slot])), 5, firstRowY + slot * rowHeight, graphics.TOP | graphics.LEFT);
            break;

          case 16:
            graphics.drawString(texts[49], 5, firstRowY + slot * rowHeight, graphics.TOP | graphics.LEFT);
            break;

          case 17:
            graphics.drawString(texts[50], 5, firstRowY + slot * rowHeight, graphics.TOP | graphics.LEFT);
            break;

          case 18:
            graphics.drawString(texts[51], 5, firstRowY + slot * rowHeight, graphics.TOP | graphics.LEFT);
            break;

          case 19:
            graphics.drawString(texts[54], 64, 68, graphics.HCENTER | graphics.BOTTOM);
            graphics.drawString(texts[55], 64, 81, graphics.HCENTER | graphics.BOTTOM);
            graphics.drawString(texts[56], 64, 94, graphics.HCENTER | graphics.BOTTOM);
            graphics.drawString(texts[57], 64, 107, graphics.HCENTER | graphics.BOTTOM);
            break;

          case 8:
            if(allLevelsCleared)
            {
              // Alpha sits in the top nibble. (20 - t) << 28 runs from 0x10000000 at t = 19 to
              // 0xE0000000 at t = 6, so the black overlay darkens the whole screen over the
              // countdown.
              directGraphics.setARGBColor((20 - lineTimers[slot]) << 28);
              directGraphics.fillPolygon(fadePolygonX, 0, fadePolygonY, 0, 4, (20 - lineTimers[slot]) << 28);
            }
            // With fewer than 6 frames left the overlay stops and the slot is freed.
            // pauseTogglePending makes the next paint call togglePause.
            if(lineTimers[slot] < 6)
            {
              if(allLevelsCleared)
              {
                allLevelsCleared = false;
                fadeDone = true;
              }
              gameInProgress = false;
              lineTypes[slot] = 0;
              pauseTogglePending = true;
            }
            break;

          default:
            break;
          }
        }
      }

    }
  }

    // Each case falls through to the next option when its own one is unavailable
    private void selectNextWeapon(int weapon, boolean ignoreAmmo) {
        switch (weapon) {
            case 1:
                if ((ownedWeapons & 2) != 0 && (ignoreAmmo || weapon2Ammo != 0)) {
                    weaponRaising = false;
                    pendingWeapon = 2;
                    break;
                }
            case 2:
                if ((ownedWeapons & 4) != 0 && (ignoreAmmo || weapon3Ammo != 0)) {
                    weaponRaising = false;
                    pendingWeapon = 3;
                    break;
                }
            case 3:
                // When weapon 1 is unavailable, this still falls back to weapon 2. Without ignoreAmmo
                // and with nothing available, weaponRaising and pendingWeapon stay unchanged.
                if (ignoreAmmo || weapon1Ammo != 0) {
                    weaponRaising = false;
                    pendingWeapon = 1;
                } else if ((ownedWeapons & 2) != 0 && weapon2Ammo != 0) {
                    weaponRaising = false;
                    pendingWeapon = 2;
                }
                break;
            default:
                break;
        }
    }

    private byte advanceStep(int index) {
        hitRollCounters[index]++;
        // The counter cycles 0..11 to match the 12 columns of hitRollTable. index must be 0..2, one
        // row per table row.
        if (hitRollCounters[(index)] > 11) {
            hitRollCounters[(index)] = 0;
        }
        return hitRollTable[index][(hitRollCounters[index])];
    }

    public void projectPoint(int x, int y) {
        screenX = x - playerX;
        screenY = playerY - y;
        int rotX = ((cosTable[(angleIndex)] * screenX) - (sinTable[(angleIndex)] * screenY)) >> 8;
        int rotZ = ((sinTable[(angleIndex)] * screenX) + (cosTable[(angleIndex)] * screenY)) >> 8;
        // The denominator is depthOffset + rotZ, so clamping below -128 keeps it at least 384. The
        // clamp value 5461 is 2097152 / 384, the same result as rotZ = -128.
        if (rotZ < -128)
            screenY = 5461;
        else
            screenY = (depthScale / (depthOffset + rotZ));
        screenX = (rotX * screenY) / focalWidth + 32;
        screenY /= cellSize;
    }

    // Projects a world point into screen space; false when it lies outside the visible depth range
    public boolean projectInView(int x, int y, int elevation, int spriteHeight) {
        screenX = x - playerX;
        screenY = playerY - y;
        projOffset = ((cosTable[(angleIndex)] * screenX) - (sinTable[(angleIndex)] * screenY)) >> 8;
        projSortKey = ((sinTable[(angleIndex)] * screenX) + (cosTable[(angleIndex)] * screenY)) >> 8;
        // Only depths from 128 to 8192 are projected. That gives screenY from 2097152 / 640 = 3276
        // down to 2097152 / 8704 = 240.
        if (projSortKey >= 128 && projSortKey <= 8192) {
            screenY = (depthScale / (depthOffset + projSortKey));
            // This uses half the focal width of projectPoint and centres on 64 instead of 32.
            screenX = (projOffset * screenY) / (focalWidth >>> 1) + 64;
            // elevation and spriteHeight are scaled by screenY / 4096, so farther points shrink them.
            projBottom = elevation == 0 ? (screenY / cellSize + 62) : (screenY / cellSize + 62 - (elevation * screenY) / offsetScale);
            projHeight = (spriteHeight * screenY) / offsetScale;
            projDepth = screenY;
            screenY = projBottom - projHeight;
            return true;
        }
        return false;
    }

    // Walks the tile grid between the player and the sprite, checking for blocking tiles
    public boolean isLineClear(byte spriteIndex) {
        if (spritesFrozen)
            return false;
        int targetX = spriteData[(spriteIndex)][1], targetY = spriteData[spriteIndex][2];
        // The slope is in 10-bit fixed point and is only computed when the divisor is nonzero.
        if (targetX != playerX) {
            int slope = ((targetY - playerY) << 10) /
                    (targetX - playerX),
                    intercept = playerY - (int) ((long) slope * playerX >> 10);
            int start;
            int end;
            if (playerX > targetX) {
                start = (playerX >> 8) << 8;
                end = targetX;
            } else {
                start = (targetX >> 8) << 8;
                end = playerX;
            }
            // This steps across every 256-unit tile boundary from the larger coordinate down,
            // testing the tiles on both sides. A tile with any bit of 0x40000080 set blocks the
            // line.
            for (byte side = -1; side < 2; side += 2)
                for (int pos = start; pos > end; pos -= 256)
                    if ((tileMap[(int) ((long) slope * pos >> 10) + intercept >> 8][pos + side >> 8] & 0x40000080) != 0)
                        return false;
        }
        if (targetY != playerY) {
            int slope = ((targetX - playerX) << 10) /
                    (targetY - playerY),
                    intercept = playerX - (int) ((long) slope * playerY >> 10);
            int start;
            int end;
            if (playerY > targetY) {
                start = (playerY >> 8) << 8;
                end = targetY;
            } else {
                start = (targetY >> 8) << 8;
                end = playerY;
            }
            for (byte side = -1; side < 2; side += 2)
                for (int pos = start; pos > end; pos -= 256)
                    if ((tileMap[pos + side >> 8][(int) ((long) slope * pos >> 10) + intercept >> 8] & 0x40000080) != 0)
                        return false;
        }
        return true;
    }

    /**
     * Advances every sprite by one frame. Positions are fixed point with 8 fractional bits: tile =
     * coord >> 8 and a centre has low byte 128, so x = 0x580 is the centre of column 5.
     */
    public void updateObjects() {
        int tx, ty, x, y, code, tile, ahead, dir, state, phase, near, dx, dy, side, hp, hi, lo,
                anim, lock, hits, dist, turn, prevX, prevY, frames, timer, door, bits;

        // Any sprite that sees the player this frame sets it again.
        alerted = false;

        // Chase range and attack rate depend on the zone bits of the player's tile
        switch ((tileMap[playerY >> 8][playerX >> 8] >> 13) & 7) {
            case 2:
                chaseRange = 1400;
                frameLimit = 22;
                break;

            case 3:
                chaseRange = 1400;
                frameLimit = 26;
                break;

            case 4:
                chaseRange = 1000;
                frameLimit = 30;
                break;

            case 5:
                chaseRange = 700;
                frameLimit = 36;
                break;

            case 6:
                chaseRange = 400;
                frameLimit = 42;
                break;

            case 7:
                chaseRange = 300;
                frameLimit = 50;
                break;

            // Zones 0 and 1: 1700 units is about 6.6 tiles of 256. Higher zones shrink the chase
            // range and lengthen the firing cycle.
            default:
                chaseRange = 1700;
                frameLimit = 20;
        }
        // num is a byte like spriteCount, so at most 127 sprites.
        for (byte num = 0; num < spriteCount; ++num) {
            code = spriteData[num][0] & 0x3ff;
            if (code == 0)
                continue;
            x = spriteData[num][1];
            y = spriteData[num][2];
            dx = playerX - x;
            dy = playerY - y;
            tile = tileMap[y >> 8][x >> 8];
            // near means within 80 units, under a third of a tile, on both axes; the pickups need
            // it.
            near = 0;
            if (dx > -80 && dx < 80 && dy > -80 && dy < 80)
                near = 1;
            switch (code) {
                case 1:
                case 40:
                    if (code == 1 || code == 40) {
                        tx = spriteData[num][12];
                        ty = spriteData[num][13];

                        state = spriteData[num][10] & 0x7f;
                        phase = (spriteData[num][10] >> 7) & 3;
                        dir = spriteData[num][11] & 0xf;
                        dist = spriteData[num][6];
                        ahead = 0;
                        prevX = x;
                        prevY = y;
                        turn = 0;

                        // Out of sight, out of range, or facing away, state goes to 0 and the
                        // sprite walks.
                        if (isLineClear(num)) {
                            // Only react when facing the player
                            if ((dir == 0 && y > playerY) || (dir == 1 && x < playerX)
                                    || (dir == 2 && y < playerY) || (dir == 3 && x > playerX)) {
                                if ((dx > -chaseRange && dx < chaseRange) && (dy > -chaseRange && dy < chaseRange)) {
                                    ++state;
                                    if (state > frameLimit)
                                        state = 1;
                                    if (code == 1) {
                                        switch (state) {
                                            case 1:
                                                // The low two bits of the clock give phase 0-3.
                                                phase = (int) (System.currentTimeMillis() & 3);
                                                break;

                                            case 2:
                                            case 3:
                                                spriteData[num][4] = 8;
                                                break;

                                            case 4:
                                            case 6:
                                            case 8:
                                                spriteData[num][4] = 9;
                                                break;

                                            case 5:
                                            case 7:
                                            case 9:
                                                if (dist <= 4000 && playerX == prevPlayerX && playerY == prevPlayerY)
                                                    spriteData[num][9] = advanceStep(1);
                                                else
                                                    spriteData[num][9] = advanceStep(0);
                                                spriteData[num][4] = 8;
                                                // phase, drawn at state 1, decides how many of
                                                // states 5, 7 and 9 call advanceStep. Phase 0 or 1
                                                // jumps from 5 to 9 after one call, phase 2 jumps
                                                // after the call at 7, and phase 3 runs all three.
                                                if ((phase >>> 1) == 0 && state == 5)
                                                    state = 9;
                                                else if (phase == 2 && state == 7)
                                                    state = 9;
                                                break;
                                        }
                                    } else {
                                        switch (state) {
                                            case 1:
                                                // Code 40 always uses phase 3, so it runs states 5,
                                                // 7 and 9.
                                                phase = 3;
                                                break;

                                            case 2:
                                            case 3:
                                                spriteData[num][4] = 50;
                                                break;

                                            case 4:
                                            case 6:
                                            case 8:
                                                spriteData[num][4] = 50;
                                                break;

                                            case 5:
                                            case 7:
                                            case 9:
                                                if (dist <= 4000 && playerX == prevPlayerX && playerY == prevPlayerY)
                                                    spriteData[num][9] = advanceStep(1);
                                                else
                                                    spriteData[num][9] = advanceStep(0);
                                                spriteData[num][4] = 50;
                                                if ((phase >>> 1) == 0 && state == 5)
                                                    state = 9;
                                                else if (phase == 2 && state == 7)
                                                    state = 9;
                                                break;
                                        }
                                    }
                                    // hitFlags is set from side [5] and dist [6]. A dist beyond
                                    // |side| sets 1 when positive and 4 when negative. A dist
                                    // within |side| sets 2, or 8 if side is negative.
                                    if (spriteData[num][9] == 1) {
                                        side = spriteData[num][5];
                                        if (side < 0) {
                                            if (dist < 0) {
                                                if (dist < side)
                                                    hitFlags |= 4;
                                                else
                                                    hitFlags |= 8;
                                            } else {
                                                if (dist > -side)
                                                    hitFlags |= 1;
                                                else
                                                    hitFlags |= 8;
                                            }
                                        } else {
                                            if (dist < 0) {
                                                if (dist < -side)
                                                    hitFlags |= 4;
                                                else
                                                    hitFlags |= 2;
                                            } else {
                                                if (dist > side)
                                                    hitFlags |= 1;
                                                else
                                                    hitFlags |= 2;
                                            }
                                        }
                                        // Closer sprites add more, and code 40 adds one extra,
                                        // since code / 40 is 0 for code 1 and 1 for code 40.
                                        // Example: code 40 at dist 2500 adds 3 + 1 = 4.
                                        if (dist > 4000)
                                            pendingDamage += (1 + code / 40);
                                        else if (dist > 3000)
                                            pendingDamage += (2 + code / 40);
                                        else if (dist > 2000)
                                            pendingDamage += (3 + code / 40);
                                        else
                                            pendingDamage += (4 + code / 40);
                                    }
                                    // The player's position becomes the target stored in [12] and
                                    // [13]. It is steered toward after the player is out of sight.
                                    alerted = true;
                                    tx = playerX;
                                    ty = playerY;
                                } else
                                    state = 0;
                            } else {
                                state = 0;
                                // doorOpen turns a sprite that is not facing the player around. It
                                // is cleared at the end of this method, so it acts for one call
                                // only.
                                if (doorOpen) {
                                    dir += 2;
                                    if (dir > 3)
                                        dir = dir - 4;
                                }
                            }
                        } else
                            state = 0;
                        // Neighbour lookups index ±1 tile without bounds checks, so a sprite on
                        // the outer ring of tileMap would throw ArrayIndexOutOfBoundsException.
                        switch (dir) {
                            case 0:
                                ahead = tileMap[(y >> 8) - 1][x >> 8];
                                break;

                            case 1:
                                ahead = tileMap[y >> 8][(x >> 8) + 1];
                                break;

                            case 2:
                                ahead = tileMap[(y >> 8) + 1][x >> 8];
                                break;

                            case 3:
                                ahead = tileMap[y >> 8][(x >> 8) - 1];
                                break;
                        }
                        // Reaching the target's tile drops the target. tx and ty of 0 mean no
                        // target.
                        if ((tx >> 8 == x >> 8) && (ty >> 8 == y >> 8)) {
                            tx = 0;
                            ty = 0;
                        }
                        if ((x & 0xff) == 128 && (y & 0xff) == 128) {
                            // A new direction is chosen at a centre in three cases: the tile has
                            // bit 23 without bit 8, the tile ahead has any bit of 0x60600080
                            // (including the bit 29 that other sprites set), or a target is held.
                            if ((tile & 0x00800100) == 0x00800000
                                    || (ahead & 0x60600080) != 0
                                    || tx != 0) {
                                if (tx != 0) {
                                    switch (dir) {
                                        case 0:
                                            if (x < tx) {
                                                if (y - ty > tx - x)
                                                    turn = 4;
                                                else
                                                    turn = 1;
                                            } else {
                                                if (y - ty > x - tx)
                                                    turn = 12;
                                                else
                                                    turn = 3;
                                            }
                                            break;

                                        case 1:
                                            if (y < ty) {
                                                if (tx - x > ty - y)
                                                    turn = 9;
                                                else
                                                    turn = 6;
                                            } else {
                                                if (tx - x > y - ty)
                                                    turn = 1;
                                                else
                                                    turn = 4;
                                            }
                                            break;

                                        case 2:
                                            if (x < tx) {
                                                if (ty - y > tx - x)
                                                    turn = 6;
                                                else
                                                    turn = 9;
                                            } else {
                                                if (ty - y > x - tx)
                                                    turn = 14;
                                                else
                                                    turn = 11;
                                            }
                                            break;

                                        case 3:
                                            if (y < ty) {
                                                if (x - tx > ty - y)
                                                    turn = 11;
                                                else
                                                    turn = 14;
                                            } else {
                                                if (x - tx > y - ty)
                                                    turn = 3;
                                                else
                                                    turn = 12;
                                            }
                                            break;
                                    }
                                    // turn packs two directions: bits 0-1 are the first choice and
                                    // bits 2-3 the fallback after a blocked attempt. Example:
                                    // facing up (0) with the target up and to the right and the
                                    // vertical gap larger, turn is 4, so up first, then right (1).
                                    // With the horizontal gap larger it is 1, so right first, then
                                    // up (0).
                                    moveDir = turn & 3;
                                } else {
                                    moveDir = (int) (System.currentTimeMillis() & 3);
                                }
                                // tries counts attempts at this centre. Stepping straight back
                                // against the current dir is refused until tries passes 3, so a
                                // sprite reverses only when the other ways stay blocked. Past 8
                                // tries it gives up.
                                byte tries = 0;
                                boolean done = false;
                                while (!done) {
                                    switch (moveDir) {
                                        case 0:
                                            if (((tileMap[(y >> 8) - 1][x >> 8] & 0x60600080) == 0) && (dir != 2
                                                    || tries > 3)) {
                                                dir = moveDir;
                                                done = true;
                                            } else {
                                                if (tx != 0 && tries < 2)
                                                    moveDir = (turn >> 2);
                                            }
                                            tries++;
                                            break;

                                        case 1:
                                            if (((tileMap[y >> 8][(x >> 8) + 1] & 0x60600080) == 0)
                                                    && (dir != 3 || tries > 3)) {
                                                dir = moveDir;
                                                done = true;
                                            } else {
                                                if (tx != 0 && tries < 2)
                                                    moveDir = (turn >> 2);
                                            }
                                            tries++;
                                            break;

                                        case 2:
                                            if (((tileMap[(y >> 8) + 1][x >> 8] & 0x60600080) == 0)
                                                    && (dir != 0 || tries > 3)) {
                                                dir = moveDir;
                                                done = true;
                                            } else {
                                                if (tx != 0 && tries < 2)
                                                    moveDir = (turn >> 2);
                                            }
                                            tries++;
                                            break;

                                        case 3:
                                            if (((tileMap[y >> 8][(x >> 8) - 1] & 0x60600080) == 0)
                                                    && (dir != 1 || tries > 3)) {
                                                dir = moveDir;
                                                done = true;
                                            } else {
                                                if (tx != 0 && tries < 2)
                                                    moveDir = (turn >> 2);
                                            }
                                            tries++;
                                            break;
                                    }
                                    // Without a target, or once the fallback has also failed,
                                    // directions are tried in turn 0, 1, 2, 3 (up, right, down,
                                    // left), wrapping.
                                    if (tx == 0 || tries > 2) {
                                        moveDir += 1;
                                        if (moveDir > 3)
                                            moveDir = 0;
                                    }
                                    if (tries > 8) {
                                        // Bit 16 marks a boxed-in sprite. A dir of 16-19 matches
                                        // no case in the move switch, so the sprite stays on its
                                        // tile this frame. The next frame reads only dir & 0xf.
                                        dir = (turn & 3) | 16;
                                        done = true;
                                    }
                                }
                            }
                        }
                        // States 1 to 9 are the firing sequence and hold the sprite still. From 10
                        // up to frameLimit it keeps walking while alert, then the count wraps to
                        // 1. With the default frameLimit of 20 that gives 9 standing and 11
                        // walking frames per cycle; state 0 walks too.
                        if ((state == 0 || state > 9) && !spritesFrozen) {
                            // code / 40 halves the step, giving 32 per frame for code 1 and 16 for
                            // code 40. Both divide 256, so a sprite that starts on a centre (low
                            // byte 128) lands exactly on each following centre.
                            switch (dir) {
                                case 0:
                                    y -= 32 / ((code / 40) + 1);
                                    break;

                                case 1:
                                    x += 32 / ((code / 40) + 1);
                                    break;

                                case 2:
                                    y += 32 / ((code / 40) + 1);
                                    break;

                                case 3:
                                    x -= 32 / ((code / 40) + 1);
                                    break;
                            }
                        }
                        // Tiles are compared as column | row << 5, which is exact only while
                        // column indices stay below 32. The entry check uses 0x60400080, which
                        // lacks bit 21 of the route mask 0x60600080. A tile with only that bit
                        // therefore stops a route choice but not a step onto it.
                        if (((x >> 8) | ((y >> 8) << 5)) != ((prevX >> 8) | ((prevY >> 8) << 5)))
                            if ((tileMap[y >> 8][x >> 8] & 0x60400080) != 0) {
                                x = prevX;
                                y = prevY;
                                int keepBits = dir & 16;
                                // Reverse modulo 4 while keeping bit 16: 3 becomes 5, which wraps
                                // to 1.
                                dir = ((dir & 0xf) + 2) | keepBits;
                                if ((dir & 0xf) > 3)
                                    dir = ((dir & 0xf) - 4) | keepBits;
                            }
                        // Clearing the old tile's bit 29 before setting the new one keeps the bit
                        // set when the sprite stayed on the same tile, since both lines then touch
                        // the same entry.
                        tileMap[prevY >> 8][prevX >> 8] = tileMap[prevY >> 8][prevX >> 8] & 0xDFFFFFFF;
                        tileMap[y >> 8][x >> 8] = tileMap[y >> 8][x >> 8] | 0x20000000;
                        spriteData[num][11] = dir;
                        spriteData[num][12] = tx;
                        spriteData[num][13] = ty;
                        // ~127 & ~(3 << 7) equals ~0x1FF, which clears state (bits 0-6) and phase
                        // (bits 7-8) and keeps the higher bits. state never exceeds frameLimit, at
                        // most 50, so it fits in 7 bits.
                        spriteData[num][10] = (spriteData[num][10] & (~127 & ~(3 << 7))) | state | (phase << 7);
                        if ((tile & 0x200) != 0) {
                            // Bits 10-19 of [0] hold hp, and each frame on a tile with bit 9 costs
                            // 100. Example: 250 becomes 150, then 50, then the sprite turns into
                            // code 2. Bit 20 is set on every hit that leaves it alive.
                            hp = ((spriteData[num][0] >>> 10) & 0x3ff) - 100;
                            if (hp <= 0) {
                                code = 2;
                            } else {
                                spriteData[num][0] = (spriteData[num][0] & ~(0x3ff << 10)) | (hp << 10) | (1 << 20);
                            }
                        }
                    }
                    break;

                case 2:
                    if (code == 2) {
                        frames = spriteData[num][4];
                        // The last frame left in [4] picks the death variant. 42 and up (code 40's
                        // 50) gives 18, 36-41 and 28-33 give 17, and 34-35 give 21. Smaller
                        // frames, such as code 1's 8 and 9, start the plain sequence at 15.
                        if (frames > 41) {
                            frames = 15;
                            code = 18;
                        }
                        else if (frames > 35) {
                            frames = 15;
                            code = 17;
                        }
                        else if (frames > 33) {
                            frames = 15;
                            code = 21;
                        }
                        else if (frames > 27) {
                            frames = 15;
                            code = 17;
                        }
                        if (frames < 15)
                            frames = 15;
                        else
                            frames++;
                        // The plain sequence shows frames 15-19. Then the sprite becomes code 3
                        // and releases bit 29 of its tile.
                        if (frames > 19) {
                            frames = 19;
                            code = 3;
                            tileMap[y >> 8][x >> 8] = tile & 0xDFFFFFFF;
                        }
                        spriteData[num][4] = frames;
                    }
                    break;

                case 4:
                    if (code == 4 && near != 0) {
                        // This branch sets code 0 on its own, so the pickup is removed even when
                        // weapon2Ammo is already 32.
                        if ((ownedWeapons & 2) == 0) {
                            code = 0;
                            weaponRaising = false;
                            pendingWeapon = 2;
                            messagePending = true;
                            pendingMessageType = 10;
                        }
                        if (weapon2Ammo < 32) {
                            code = 0;
                            weapon2Ammo += 8;
                            if (!messagePending) {
                                messagePending = true;
                                pendingMessageType = 11;
                            }
                            // Clamp example: 28 + 8 = 36 is cut to 32.
                            if (weapon2Ammo > 32)
                                weapon2Ammo = 32;
                            if (soundOn) {
                                // Both sounds are stopped first so the pickup sound restarts from
                                // the beginning; play(1) plays it once.
                                introSound.stop();
                                alarmSound.stop();
                                alarmSound.play(1);
                            }
                            if (currentAmmo < 0 && currentWeapon != 2) {
                                weaponRaising = false;
                                pendingWeapon = 2;
                            }
                        }
                    }
                    break;

                case 5:
                    if (code == 5 && near != 0) {
                        if (nightVisionCharge < 900) {
                            code = 0;
                            if (!darkMode)
                                darkToggleRequested = true;
                            nightVisionCharge = 1000;
                            messagePending = true;
                            pendingMessageType = 4;
                            if (soundOn) {
                                introSound.stop();
                                alarmSound.stop();
                                alarmSound.play(1);
                            }
                        }
                    }
                    break;

                case 6:
                    if (code == 6 && near != 0) {
                        if (weapon1Ammo < 60) {
                            code = 0;
                            weapon1Ammo += 12;
                            messagePending = true;
                            pendingMessageType = 9;
                            if (weapon1Ammo > 60)
                                weapon1Ammo = 60;
                            if (soundOn) {
                                introSound.stop();
                                alarmSound.stop();
                                alarmSound.play(1);
                            }
                            if (currentAmmo < 0 && currentWeapon != 1) {
                                weaponRaising = false;
                                pendingWeapon = 1;
                            }
                        }
                    }
                    break;

                case 7:
                    if (code == 7 && near != 0) {
                        if (weapon2Ammo < 32) {
                            code = 0;
                            weapon2Ammo += 8;
                            messagePending = true;
                            pendingMessageType = 11;
                            if (weapon2Ammo > 32)
                                weapon2Ammo = 32;
                            if (soundOn) {
                                introSound.stop();
                                alarmSound.stop();
                                alarmSound.play(1);
                            }
                            if (currentAmmo < 0 && currentWeapon != 2) {
                                weaponRaising = false;
                                pendingWeapon = 2;
                            }
                        }
                    }
                    break;

                case 8:
                    if (code == 8 && near != 0) {
                        if ((ownedWeapons & 4) == 0) {
                            code = 0;
                            weaponRaising = false;
                            pendingWeapon = 3;
                            messagePending = true;
                            pendingMessageType = 12;
                        }
                        if (weapon3Ammo < 24) {
                            code = 0;
                            weapon3Ammo += 6;
                            if (!messagePending) {
                                messagePending = true;
                                pendingMessageType = 13;
                            }
                            if (weapon3Ammo > 24)
                                weapon3Ammo = 24;
                            if (soundOn) {
                                introSound.stop();
                                alarmSound.stop();
                                alarmSound.play(1);
                            }
                            if (currentAmmo < 0 && currentWeapon != 3) {
                                weaponRaising = false;
                                pendingWeapon = 3;
                            }
                        }
                    }
                    break;

                case 9:
                    if (code == 9 && near != 0) {
                        if (weapon3Ammo < 24) {
                            code = 0;
                            weapon3Ammo += 6;
                            messagePending = true;
                            pendingMessageType = 13;
                            if (weapon3Ammo > 24)
                                weapon3Ammo = 24;
                            if (soundOn) {
                                introSound.stop();
                                alarmSound.stop();
                                alarmSound.play(1);
                            }
                            if (currentAmmo < 0 && currentWeapon != 3) {
                                weaponRaising = false;
                                pendingWeapon = 3;
                            }
                        }
                    }
                    break;

                case 10:
                    if (code == 10 && near != 0) {
                        if (playerHealth < 99) {
                            code = 0;
                            // playerHealth has no upper clamp here: taken at 98, it becomes 113.
                            playerHealth += 15;
                            messagePending = true;
                            pendingMessageType = 14;
                            if (soundOn) {
                                introSound.stop();
                                alarmSound.stop();
                                alarmSound.play(1);
                            }
                        }
                    }
                    break;

                case 11:
                    if (code == 11 && near != 0) {
                        if (playerArmor < 99) {
                            code = 0;
                            playerArmor += 15;
                            messagePending = true;
                            pendingMessageType = 15;
                            if (soundOn) {
                                introSound.stop();
                                alarmSound.stop();
                                alarmSound.play(1);
                            }
                        }
                    }
                    break;

                case 12:
                    if (code == 12 && near != 0) {
                        if (soundOn)
                            playMusic(1);
                        bits = spriteData[num][8];
                        code = 0;
                        // Up to six 5-bit door numbers (1-based) packed into one int
                        for (byte index = 0; index < 26; index += 5) {
                            // The slots at bits 0, 5 and so on up to 25 hold door + 1, so a
                            // zero slot ends the list. Example: bits = 3 | 7 << 5 clears bit 23 on
                            // doors 2 and 6.
                            door = ((bits >>> index) & 31) - 1;
                            if (door == -1)
                                break;
                            doorStates[door][4] = doorStates[door][4] & ~(1 << 23);
                        }
                        messagePending = true;
                        switch (spriteData[num][4]) {
                            case 23:
                                hasKey1 = true;
                                iconsDirty = true;
                                pendingMessageType = 16;
                                break;

                            case 24:
                                hasKey2 = true;
                                iconsDirty = true;
                                pendingMessageType = 17;
                                break;

                            case 25:
                                hasKey3 = true;
                                iconsDirty = true;
                                pendingMessageType = 18;
                                break;
                        }
                    }
                    break;

                case 14:
                    if ((spriteData[num][0] >>> 10) < 4) {
                        timer = spriteData[num][8];
                        door = spriteData[num][9];
                        // A positive timer counts down once per frame. On reaching 0 with [7] at
                        // 1, it writes doorStates[door][7] = 1 and resets [7]. A timer of -1
                        // never counts and is never re-armed.
                        if (timer > 0) {
                            --timer;
                            if (timer == 0 && spriteData[num][7] == 1) {
                                doorStates[door][7] = 1;
                                spriteData[num][7] = 0;
                            }
                        }

                        if ((dx > -180 && dx < 180) && (dy > -180 && dy < 180)) {
                            lo = spriteData[num][5];
                            hi = spriteData[num][6];
                            // When lo is 40 the window wraps: any angleIndex above 40 or below hi
                            // passes. Otherwise angleIndex must lie strictly between lo and hi.
                            if (((lo == 40 && (angleIndex > lo || angleIndex < hi)) || (angleIndex > lo && angleIndex < hi))
                                    && useThisFrame
                                    && doorStates[door][7] != 1) {
                                // useThisFrame is used up by the first switch that acts, so only one
                                // acts per setting.
                                useThisFrame = false;
                                // While bit 23 of doorStates[door][4] is set, the switch
                                // does not act. It only sets pendingMessageType to 1, 2 or 3 from this
                                // sprite's value. A code 12 pickup listing the door clears that
                                // bit.
                                if (((doorStates[door][4] >> 23) & 1) == 0) {
                                    messagePending = false;
                                    doorStates[door][7] = 1;
                                    if (timer != -1)
                                        timer = 80;
                                    if (spriteData[num][7] == 0) {
                                        spriteData[num][7] = 1;
                                    } else {
                                        spriteData[num][7] = 0;
                                    }
                                } else {
                                    if (lockedMessageSource != 14) {
                                        messagePending = true;
                                        lockedMessageSource = 14;
                                    }
                                    switch (spriteData[num][0] >>> 10) {
                                        case 1:
                                            pendingMessageType = 1;
                                            break;

                                        case 2:
                                            pendingMessageType = 2;
                                            break;

                                        case 3:
                                            pendingMessageType = 3;
                                            break;
                                    }
                                }
                            }
                        }
                        spriteData[num][8] = timer;
                    } else if ((dx > -180 && dx < 180) && (dy > -180 && dy < 180)) {
                        lo = spriteData[num][5];
                        hi = spriteData[num][6];
                        if (((lo == 40 && (angleIndex > lo || angleIndex < hi)) || (angleIndex > lo && angleIndex < hi))
                                && useThisFrame
                                && spriteData[num][7] == 0) {
                            // Requiring [7] to be 0 and then setting it to 1 makes this branch
                            // fire once.
                            messagePending = false;
                            useThisFrame = false;
                            tileAnimActive = false;
                            pairTable[4][1] = 11;
                            spritesFrozen = true;
                            transitionTimer = 10;
                            spriteData[num][7] = 1;
                        }
                    }
                    break;

                case 15:
                    if (code == 15) {
                        if ((dx > -180 && dx < 180) && (dy > -180 && dy < 180)) {
                            lo = spriteData[num][5];
                            hi = spriteData[num][6];
                            if (((lo == 40 && (angleIndex > lo || angleIndex < hi)) || (angleIndex > lo && angleIndex < hi))
                                    && useHeld) {
                                messagePending = false;
                                if (playerHealth < 99) {
                                    spriteData[num][7] -= 2;
                                    playerHealth += 2;
                                    // If fewer than 2 units remained, [7] goes negative, is reset
                                    // to 0, and the 2 added to playerHealth are taken back. A last
                                    // single unit therefore yields nothing.
                                    if (spriteData[num][7] < 0) {
                                        spriteData[num][7] = 0;
                                        playerHealth -= 2;
                                    }
                                }
                            }
                        }
                    }
                    break;

                case 16:
                case 26:
                    if (code == 16 || code == 26) {
                        hits = spriteData[num][10];
                        dist = spriteData[num][6];
                        lock = (spriteData[num][3] >> 8) & 1;
                        anim = spriteData[num][3] & 255;
                        // doorOpen forces hits to 2. When the line is clear this skips the idle
                        // branch, which needs hits ≤ 1, and the count continues from 3.
                        if (doorOpen)
                            hits = 2;
                        // [3] holds anim in bits 0-7 and its direction in bit 8. anim moves 10 per
                        // frame between 10 and 40. From 40 it goes to 50, flips, and drops back to
                        // 40 in the same frame. From 20 it falls to 10 and flips, rising again the
                        // next frame.
                        if (lock == 0) {
                            anim += 10;
                            if (anim > 40)
                                lock = 1;
                        }
                        if (lock == 1) {
                            anim -= 10;
                            if (anim < 20)
                                lock = 0;
                        }
                        if (isLineClear(num)) {
                            if (playerX == prevPlayerX && playerY == prevPlayerY && angleIndex == prevAngleIndex
                                    && hits <= 1) {
                                if (code == 16) {
                                    spriteData[num][4] = 28;
                                } else {
                                    spriteData[num][4] = 36;
                                }
                                hits = 0;
                            } else {
                                ++hits;
                                if (hits > 15)
                                    hits = 1;
                                switch (hits) {
                                    case 4:
                                    case 6:
                                    case 8:
                                        anim = 30;
                                        if (code == 16) {
                                            spriteData[num][4] = 30;
                                        } else {
                                            spriteData[num][4] = 38;
                                        }
                                        break;

                                    case 5:
                                    case 7:
                                    case 9:
                                        anim = 30;
                                        spriteData[num][9] = advanceStep(1);
                                        if (code == 16) {
                                            spriteData[num][4] = 30;
                                        } else {
                                            spriteData[num][4] = 38;
                                        }
                                        break;

                                    default:
                                        if (code == 16) {
                                            spriteData[num][4] = 29;
                                        } else {
                                            spriteData[num][4] = 37;
                                        }
                                }
                                if (spriteData[num][9] == 1) {
                                    lo = spriteData[num][5];
                                    if (lo < 0) {
                                        if (dist < 0) {
                                            if (dist < lo)
                                                hitFlags |= 4;
                                            else
                                                hitFlags |= 8;
                                        } else {
                                            if (dist > -lo)
                                                hitFlags |= 1;
                                            else
                                                hitFlags |= 8;
                                        }
                                    } else {
                                        if (dist < 0) {
                                            if (dist < -lo)
                                                hitFlags |= 4;
                                            else
                                                hitFlags |= 2;
                                        } else {
                                            if (dist > lo)
                                                hitFlags |= 1;
                                            else
                                                hitFlags |= 2;
                                        }
                                    }
                                    if (dist > 4000)
                                        pendingDamage += 2;
                                    else if (dist > 3000)
                                        pendingDamage += 3;
                                    else if (dist > 2000)
                                        pendingDamage += 4;
                                    else
                                        pendingDamage += 5;
                                }
                                alerted = true;
                            }
                        } else {
                            if (code == 16) {
                                spriteData[num][4] = 28;
                            } else {
                                spriteData[num][4] = 36;
                            }
                            hits = 0;
                        }
                        // Static code 16 still sets bit 29 every frame, which both walker masks
                        // include.
                        tileMap[y >> 8][x >> 8] = tileMap[y >> 8][x >> 8] | 0x20000000;
                        spriteData[num][10] = hits;
                        spriteData[num][3] = (lock << 8) | anim;

                        if (code == 26) {
                            dir = spriteData[num][11] & 15;

                            ahead = 0;
                            prevX = x;
                            prevY = y;
                            turn = 0;

                            switch (dir) {
                                case 0:
                                    ahead = tileMap[(y >> 8) - 1][x >> 8];
                                    break;

                                case 1:
                                    ahead = tileMap[y >> 8][(x >> 8) + 1];
                                    break;

                                case 2:
                                    ahead = tileMap[(y >> 8) + 1][x >> 8];
                                    break;

                                case 3:
                                    ahead = tileMap[y >> 8][(x >> 8) - 1];
                                    break;
                            }
                            if ((x & 0xff) == 128 && (y & 0xff) == 128) {
                                if ((tile & 0x00800100) == 0x00800000 || (ahead & 0x60600080) != 0) {
                                    // Code 26 never has a target, so turn stays 0 and a boxed-in
                                    // sprite gets dir 16.
                                    moveDir = (int) (System.currentTimeMillis() & 3);
                                    byte tries = 0;
                                    boolean done = false;
                                    while (!done) {
                                        switch (moveDir) {
                                            case 0:
                                                if (((tileMap[(y >> 8) - 1][x >> 8] & 0x60600080) == 0) && (dir != 2 || tries > 3)) {
                                                    dir = moveDir;
                                                    done = true;
                                                }
                                                tries++;
                                                break;

                                            case 1:
                                                if (((tileMap[y >> 8][(x >> 8) + 1] & 0x60600080) == 0) && (dir != 3 || tries > 3)) {
                                                    dir = moveDir;
                                                    done = true;
                                                }
                                                tries++;
                                                break;

                                            case 2:
                                                if (((tileMap[(y >> 8) + 1][x >> 8] & 0x60600080) == 0) && (dir != 0 || tries > 3)) {
                                                    dir = moveDir;
                                                    done = true;
                                                }
                                                tries++;
                                                break;

                                            case 3:
                                                if (((tileMap[y >> 8][(x >> 8) - 1] & 0x60600080) == 0) && (dir != 1 || tries > 3)) {
                                                    dir = moveDir;
                                                    done = true;
                                                }
                                                tries++;
                                                break;
                                        }
                                        if (tries > 2) {
                                            moveDir += 1;
                                            if (moveDir > 3)
                                                moveDir = 0;
                                        }
                                        if (tries > 8) {
                                            dir = (turn & 3) | 16;
                                            done = true;
                                        }
                                    }
                                }
                            }
                            // Code 26 walks a full 32 per frame while hits is 0 or past 9.
                            if ((hits == 0 || hits > 9) && !spritesFrozen) {
                                switch (dir) {
                                    case 0:
                                        y -= 32;
                                        break;

                                    case 1:
                                        x += 32;
                                        break;

                                    case 2:
                                        y += 32;
                                        break;

                                    case 3:
                                        x -= 32;
                                        break;
                                }
                            }
                            if (((x >> 8) | ((y >> 8) << 5)) != ((prevX >> 8) | ((prevY >> 8) << 5)))
                                if ((tileMap[y >> 8][x >> 8] & 0x60400080) != 0) {
                                    x = prevX;
                                    y = prevY;
                                    int keepBits = dir & 16;
                                    dir = ((dir & 0xf) + 2) | keepBits;
                                    if ((dir & 0xf) > 3)
                                        dir = ((dir & 0xf) - 4) | keepBits;
                                }
                            tileMap[prevY >> 8][prevX >> 8] = tileMap[prevY >> 8][prevX >> 8] & 0xDFFFFFFF;
                            tileMap[y >> 8][x >> 8] = tileMap[y >> 8][x >> 8] | 0x20000000;
                            spriteData[num][11] = dir;
                            spriteData[num][10] = (spriteData[num][10] & (~127 & ~(3 << 7))) | hits;
                        }
                        if ((tile & 0x200) != 0) {
                            hp = ((spriteData[num][0] >>> 10) & 0x3ff) - 100;
                            if (hp <= 0) {
                                code = 2;
                            } else {
                                spriteData[num][0] = (spriteData[num][0] & ~(0x3ff << 10)) | (hp << 10) | (1 << 20);
                            }
                        }
                    }
                    break;

                case 17:
                    if (code == 17) {
                        frames = spriteData[num][4];
                        if (++frames > 18) {
                            frames = 32;
                            code = 3;
                            tileMap[y >> 8][x >> 8] = tile & 0xDFFFFFFF;
                        }
                        spriteData[num][4] = frames;
                        spriteData[num][3] = 0;
                    }
                    break;

                case 18:
                    if (code == 18) {
                        frames = spriteData[num][4];
                        if (++frames > 18) {
                            frames = 51;
                            code = 3;
                            tileMap[y >> 8][x >> 8] = tile & 0xDFFFFFFF;
                        }
                        spriteData[num][4] = frames;
                    }
                    break;

                case 19:
                    if (code == 19) {
                        if ((tile & 0x200) != 0) {
                            hp = ((spriteData[num][0] >>> 10) & 0x3ff) - 100;
                            if (hp <= 0) {
                                code = 2;
                            } else {
                                spriteData[num][0] = (spriteData[num][0] & ~(0x3ff << 10)) | (hp << 10) | (1 << 20);
                            }
                        }
                    }
                    break;

                case 20:
                    if (code == 20) {
                        if (near != 0) {
                            code = 0;
                            // [3] of this sprite is the index of another sprite row, whose [8] is
                            // set to 1; codes 30 and 35 do the same.
                            spriteData[spriteData[num][3]][8] = 1;
                            transitionTimer = 10;
                        }
                    }
                    break;

                case 21:
                    if (code == 21) {
                        frames = spriteData[num][4];
                        // Blast marks the 3x3 tiles around the sprite for one frame
                        if (++frames == 17) {
                            // Tiles with bit 7 do not take the mark. The player on any of the nine
                            // tiles adds 20 to pendingDamage regardless. The sprite's tile must be at
                            // least one tile in from every edge of tileMap.
                            for (byte by = -1; by < 2; ++by) {
                                for (byte bx = -1; bx < 2; ++bx) {
                                    if ((tileMap[(y >> 8) + by][(x >> 8) + bx] & 128) == 0)
                                        tileMap[(y >> 8) + by][(x >> 8) + bx] = tileMap[(y >> 8) + by][(x >> 8) + bx]
                                                | (1 << 9);
                                    if (((y >> 8) + by) == (playerY >> 8) && ((x >> 8) + bx) == (playerX >> 8)) {
                                        pendingDamage += 20;
                                    }
                                }
                            }
                        }
                        // The mark set at frame 17 is cleared here one frame later, at this
                        // sprite's turn. Sprites after this one in spriteData see it in the frame
                        // it was set, and sprites before it see it in the next frame, so every
                        // sprite processed on those tiles sees bit 9 exactly once.
                        if (frames == 18) {
                            for (byte by = -1; by < 2; ++by) {
                                for (byte bx = -1; bx < 2; ++bx) {
                                    if ((tileMap[(y >> 8) + by][(x >> 8) + bx] & 128) == 0)
                                        tileMap[(y >> 8) + by][(x >> 8) + bx] = tileMap[(y >> 8) + by][(x >> 8) + bx]
                                                & ~(1 << 9);
                                }
                            }
                        }
                        if (frames > 18) {
                            code = 0;
                            // & binds tighter than |, so the low seven bits are replaced by 8 and
                            // bit 30 is cleared.
                            tileMap[y >> 8][x >> 8] = tile & 0xBFFFFF80 | 8;
                        }
                        spriteData[num][4] = frames;
                    }
                    break;

                case 30:
                    if (code == 30) {
                        if (near != 0) {
                            code = 0;
                            attrJ = 80;
                            spriteData[spriteData[num][3]][8] = 1;
                        }
                    }
                    break;

                case 35:
                    if (code == 35) {
                        if (near != 0) {
                            extraTilesLoaded = true;
                            code = 0;
                            loadAssets(9, 10);
                            tileAnimActive = true;
                            spriteData[spriteData[num][3]][8] = 1;
                        }
                    }
                    break;
            }
            // Writes code back into bits 0-9 and keeps hp and flags. From the next pass on, code 0
            // is skipped and a changed code takes effect.
            spriteData[num][0] = (spriteData[num][0] & ~1023) | code;
            spriteData[num][1] = x;
            spriteData[num][2] = y;
        }
        // doorOpen lasts for one pass over the sprites.
        doorOpen = false;
    }

    /**
     * Software renderer that draws sprites column by column into a 128-wide short frame buffer. A
     * half-resolution column depth buffer decides which sprite columns are hidden.
     *
     * Projects, depth-sorts and draws all visible objects into the frame buffer,
     * and applies a pending shot to the object under the crosshair.
     */
    public void drawObjects() {
        boolean[] visible = new boolean[spriteCount];
        int[] sortKeys = new int[spriteCount];
        int[] drawOrder = new int[spriteCount];
        int[] screenX = new int[spriteCount];
        int[] screenTop = new int[spriteCount];
        int[] screenBottom = new int[spriteCount];
        int[] depths = new int[spriteCount];
        int[] heights = new int[spriteCount];
        // Object types 0, 14, 15, 20, 30 and 35 are never drawn
        for (byte index = 0; index < spriteCount; index++) {
            int type = spriteData[index][0] & 0x3ff;
            // Every slot starts at -1, so slots that no object ranks into are skipped.
            drawOrder[index] = -1;
            if (type != 0 && type != 14 && type != 15 && type != 20 && type != 30 && type != 35) {
                // projectInView reports through the proj* fields, which must be copied before the
                // next call. It gets spriteDefs entry 2 of the frame chosen on the previous draw,
                // because the facing frame is picked later.
                visible[index] = projectInView(spriteData[index][1], spriteData[index][2], spriteData[index][3] & 0xff, spriteDefs[spriteData[index][4]][2]);
                // The sort key and projOffset are also kept in columns 6 and 5 of the object row.
                sortKeys[index] = spriteData[index][6] = projSortKey;
                spriteData[index][5] = projOffset;
                screenX[index] = this.screenX;
                screenTop[index] = screenY;
                screenBottom[index] = projBottom;
                depths[index] = projDepth;
                heights[index] = projHeight;
            }
        }
        // Rank objects by sort key to get the drawing order
        for (byte index = 0; index < spriteCount; index++) {
            int type = spriteData[index][0] & 0x3ff;
            if (type != 0 && type != 14 && type != 15 && type != 20 && type != 30 && type != 35) {
                int key = sortKeys[index];
                byte rank = 0;
                for (byte other = 0; other < spriteCount; other++) {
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
        // spritesFrozen holds every sprite on frame offset 0 while the counters keep running.
        if (spritesFrozen) {
            animFrameFast = 0;
            animFrameMid = 0;
            animFrameSlow = 0;
        }
        int target = -1;
        for (int slot = 0; slot < spriteCount; slot++) {
            int obj = drawOrder[slot];
            if (obj > -1) {
                int type = spriteData[obj][0] & 0x3ff;
                if (type != 0 && type != 14 && type != 15 && type != 20 && type != 30 && type != 35) {
                    int firstColumn = -1;
                    int lastColumn = -1;
                    if (visible[obj]) {
                        // Pick the facing frame from the angle between player and object
                        if ((type == 1 || type == 40) && ((spriteData[obj][10] & 0x7f) == 0 || (spriteData[obj][10] & 0x7f) > 9)) {
                            // The cases treat the difference modulo 48: -36..-31 matches 12..17,
                            // -30..-18 matches 18..30, -17..-7 matches 31..41, and 42..47 matches
                            // -6..-1. A difference outside -36..47 keeps the previous frame. Type
                            // 1 uses frames 0 to 7 and type 40 uses frames 42 to 49.
                            switch (angleIndex - spriteData[obj][11] * 12) {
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
                                        spriteData[obj][4] = 0 + animFrameFast;
                                        break;
                                    }
                                    spriteData[obj][4] = 42 + animFrameSlow;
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
                                        spriteData[obj][4] = 4 + animFrameMid;
                                        break;
                                    }
                                    spriteData[obj][4] = 46 + animFrameMid;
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
                                        spriteData[obj][4] = 2 + animFrameFast;
                                        break;
                                    }
                                    spriteData[obj][4] = 44 + animFrameSlow;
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
                                        spriteData[obj][4] = 6 + animFrameMid;
                                        break;
                                    }
                                    spriteData[obj][4] = 48 + animFrameMid;
                                    break;
                                default:
                                    break;
                            }
                            if ((spriteData[obj][11] & 0x10) > 0) {
                                // Bit 4 of [11] overrides the facing frame: 8 + type / 40 * 42
                                // gives 8 for type 1 and 50 for type 40.
                                spriteData[obj][4] = 8 + type / 40 * 42;
                            }
                        }
                        // [1] and [2] carry 8 fraction bits. Their integer parts select the
                        // tileMap column and row.
                        int cell = tileMap[spriteData[obj][2] >> 8][spriteData[obj][1] >> 8];
                        // Bits 13..15 of the map cell choose one of 8 light tints, which are ANDed
                        // into each pixel. Night vision replaces both tint and highlight with
                        // 0xFF00.
                        int tint = darkMode ? 65280 : lightMasks[cell >> 13 & 7];
                        // -1 leaves pixels unchanged when ANDed.
                        int highlight = darkMode ? 65280 : -1;
                        // Flash once after being hit
                        if ((spriteData[obj][0] & 0x100000) > 0) {
                            tint = 65443;
                            // The flag is cleared as soon as it is read, so the flash lasts one
                            // drawn frame. An object that is not visible keeps the flag until it
                            // is drawn.
                            spriteData[obj][0] = spriteData[obj][0] & ~0x100000;
                        }
                        int shadowColor = 46336;
                        // Night vision and types 1 to 3 keep the fixed shadow colour. Other types
                        // derive it from the light tint.
                        if (!darkMode && type > 3) {
                            shadowColor = tint & 0xf666;
                        }
                        int height = heights[obj];
                        int frame = spriteData[obj][4];
                        short drawMode = spriteDefs[frame][3];
                        // scale is screen pixels per texel with 10 fraction bits. For example,
                        // height 64 over a 32-texel sprite gives 2048 (2.0). With
                        // spriteDefs[frame][1] = 16 the half width is 32, so the sprite spans 64
                        // columns centred on screenX. spriteDefs[frame][0] must not be 0.
                        int scale = (height << 10) / spriteDefs[frame][0];
                        int halfWidth = scale * spriteDefs[frame][1] >>> 10;
                        int left = screenX[obj] - halfWidth;
                        int right = screenX[obj] + halfWidth;
                        int top = screenTop[obj];
                        int bottom = screenBottom[obj];
                        // Objects wholly outside the clip window are skipped; partly visible ones
                        // are cut below.
                        if (right >= 0 && left < clipRight && top <= clipBottom && bottom >= clipTop) {
                            if (type == 1 || type == 40) {
                                spriteData[obj][7] = screenX[obj];
                                // Stores an on-screen point for the object: its centre column, and
                                // a row 8/9 of its height above the bottom, plus 18. For example,
                                // bottom 90 and height 45 give 68.
                                spriteData[obj][8] = bottom - height * 8 / 9 + 18;
                            }
                            if (type == 16 || type == 26) {
                                spriteData[obj][7] = screenX[obj];
                                // The same point for types 16 and 26, at 7/9 of the height.
                                spriteData[obj][8] = bottom - height * 7 / 9 + 18;
                            }
                            // The division happens before the shift: depth 640 with cellSize 32
                            // gives 20 << 10 = 20480. A column is drawn only where depthBuffer is
                            // not greater, so anything nearer in depthBuffer hides the sprite
                            // column by column.
                            int depthLimit = depths[obj] / cellSize << 10;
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
                                        short partCount = spriteDefs[frame][4];
                                        for (int col = colStart; col < colEnd; col++) {
                                            int screenCol = left + col;
                                            // depthBuffer holds one entry per two screen columns.
                                            // firstColumn and lastColumn track only the columns
                                            // that pass this test.
                                            if (depthBuffer[screenCol >> 1] <= depthLimit) {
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
                                                    int texture = spriteFrames[frame][0] >>> part * 5 & 0x1f;
                                                    int partData = spriteFrames[frame][part + 1];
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
                                                                pixels[(top + row - 20 << 7) + screenCol] = (short) (pixel & tint);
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
                                        short partCount = spriteDefs[frame][4];
                                        for (int col = colStart; col < colEnd; col++) {
                                            int screenCol = left + col;
                                            if (depthBuffer[screenCol >> 1] <= depthLimit) {
                                                if (firstColumn < 0) {
                                                    firstColumn = screenCol;
                                                }
                                                lastColumn = screenCol;
                                                int texU = (col << 10) / scale;
                                                int partTop = 0;
                                                int rowFrom = rowStart;
                                                for (byte part = 0; part < partCount; part++) {
                                                    int texture = spriteFrames[frame][0] >>> part * 5 & 0x1f;
                                                    // Bits 25..29 name the part drawn with highlight
                                                    // instead of the light tint, so that part is left
                                                    // unmasked except in night vision. In this mode the
                                                    // field is the part index itself.
                                                    int highlightPart = spriteFrames[frame][0] >>> 25 & 0x1f;
                                                    int partData = spriteFrames[frame][part + 1];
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
                                                                    pixels[(top + row - 20 << 7) + screenCol] = (short) (pixel & tint);
                                                                }
                                                            }
                                                        }
                                                    } else if (texU > uMin && texU < uMax) {
                                                        for (int row = rowFrom; (row - partTop << 10) / scale < partHeight && row < rowEnd; row++) {
                                                            short pixel = spriteTextures[texture][texWidth * ((row - partTop << 10) / scale)
                                                                    + (texU - uOrigin) * uDirection];
                                                            if (pixel != -256) {
                                                                pixels[(top + row - 20 << 7) + screenCol] = (short) (pixel & highlight);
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
                                        if (depthBuffer[screenCol >> 1] <= depthLimit) {
                                            int texU = (col << 10) / scale;
                                            int header = spriteFrames[frame][0];
                                            int texture = header & 0x3f;
                                            int texWidth = header >>> 6 & 0x3f;
                                            for (int row = rowStart; row < rowEnd; row++) {
                                                short pixel = spriteTextures[texture][texWidth * ((row << 10) / scale) + texU];
                                                if (pixel != -256) {
                                                    // This mode masks with highlight, so the cell's
                                                    // light tint does not affect it.
                                                    pixels[(top + row - 20 << 7) + screenCol] = (short) (pixel & highlight);
                                                }
                                            }
                                        }
                                    }
                                    break;
                                case 3:
                                    // Blends the sprite over what is already drawn
                                    for (int col = colStart; col < colEnd; col++) {
                                        int screenCol = left + col;
                                        if (depthBuffer[screenCol >> 1] <= depthLimit) {
                                            int texU = (col << 10) / scale;
                                            int header = spriteFrames[frame][0];
                                            int texture = header & 0x3f;
                                            int texWidth = header >>> 6 & 0x3f;
                                            for (int row = rowStart; row < rowEnd; row++) {
                                                short pixel = spriteTextures[texture][texWidth * ((row << 10) / scale) + texU];
                                                if (pixel != -256) {
                                                    pixels[(top + row - 20 << 7) + screenCol] = (short) ((pixel
                                                            | pixels[(top + row - 20 << 7) + screenCol]) & highlight);
                                                }
                                            }
                                        }
                                    }
                                    break;
                                case 4:
                                    for (int col = colStart; col < colEnd; col++) {
                                        int screenCol = left + col;
                                        if (depthBuffer[screenCol >> 1] <= depthLimit) {
                                            int texU = (col << 10) / scale;
                                            int header = spriteFrames[frame][0];
                                            int texture = header & 0x3f;
                                            int texWidth = header >>> 6 & 0x3f;
                                            for (int row = rowStart; row < rowEnd; row++) {
                                                short pixel = spriteTextures[texture][texWidth * ((row << 10) / scale) + texU];
                                                if (pixel != -256) {
                                                    pixels[(top + row - 20 << 7) + screenCol] = (short) (pixel & tint);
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
                                        if (depthBuffer[screenCol >> 1] < depthLimit) {
                                            int header = spriteFrames[frame][0];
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
                                                    short pixel = overlayPixels[texWidth * ((row << 10) / scale) + texU];
                                                    // -256 is transparent. A texel of -4081 is drawn as
                                                    // shadowColor & 0xbffe instead of the tinted texel.
                                                    if (pixel != -256 && pixel != -4081) {
                                                        pixels[(top + row - 20 << 7) + screenCol] = (short) (pixel & tint);
                                                    } else if (pixel == -4081) {
                                                        pixels[(top + row - 20 << 7) + screenCol] = (short) (shadowColor & 0xbffe);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    break;
                                case 6:
                                    for (int col = colStart; col < colEnd; col++) {
                                        int screenCol = left + col;
                                        if (depthBuffer[screenCol >> 1] <= depthLimit) {
                                            int texU = (col << 10) / scale;
                                            int header = spriteFrames[frame][0];
                                            int texture = header & 0x3f;
                                            int texWidth = header >>> 6 & 0x3f;
                                            // The transparent value for this sprite is the negated
                                            // header value above bit 11, instead of the fixed
                                            // -256.
                                            int transparentKey = header >>> 12;
                                            for (int row = rowStart; row < rowEnd; row++) {
                                                short pixel = keyedTextures[texture][texWidth * ((row << 10) / scale) + texU];
                                                if (pixel != -transparentKey && pixel != -4081) {
                                                    pixels[(top + row - 20 << 7) + screenCol] = (short) (pixel & tint);
                                                } else if (pixel == -4081) {
                                                    pixels[(top + row - 20 << 7) + screenCol] = (short) (shadowColor & 0xbffe);
                                                }
                                            }
                                        }
                                    }
                                    break;
                                case 7:
                                    {
                                        short partCount = spriteDefs[frame][4];
                                        for (int col = colStart; col < colEnd; col++) {
                                            int screenCol = left + col;
                                            if (depthBuffer[screenCol >> 1] <= depthLimit) {
                                                if (firstColumn < 0) {
                                                    firstColumn = screenCol;
                                                }
                                                lastColumn = screenCol;
                                                int texU = (col << 10) / scale;
                                                int partTop = 0;
                                                int rowFrom = rowStart;
                                                // Left and right halves are stored with separate bounds
                                                if (texU < 10 + (spriteFrames[frame][0] >>> 20 & 0x1f)) {
                                                    for (byte part = 0; part < partCount; part++) {
                                                        int texture = spriteFrames[frame][0] >>> part * 5 & 0x1f;
                                                        // In this mode and in mode 8 the part index is
                                                        // stored plus one, so 0 highlights no part.
                                                        int highlightPart = (spriteFrames[frame][0] >>> 25 & 0x1f) - 1;
                                                        int partData = spriteFrames[frame][part + 1];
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
                                                                        pixels[(top + row - 20 << 7) + screenCol] = (short) (pixel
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
                                                                    pixels[(top + row - 20 << 7) + screenCol] = (short) (pixel & highlight);
                                                                }
                                                            }
                                                        }
                                                        partTop += partHeight * scale >> 10;
                                                        rowFrom = partTop;
                                                    }
                                                } else {
                                                    for (byte part = 0; part < partCount; part++) {
                                                        int texture = spriteFrames[frame][0] >>> part * 5 & 0x1f;
                                                        int highlightPart = (spriteFrames[frame][0] >>> 25 & 0x1f) - 1;
                                                        int partData = spriteFrames[frame][part + 1];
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
                                                                        pixels[(top + row - 20 << 7) + screenCol] = (short) (pixel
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
                                                                    pixels[(top + row - 20 << 7) + screenCol] = (short) (pixel & highlight);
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
                                        short partCount = spriteDefs[frame][4];
                                        for (int col = colStart; col < colEnd; col++) {
                                            int screenCol = left + col;
                                            if (depthBuffer[screenCol >> 1] <= depthLimit) {
                                                if (firstColumn < 0) {
                                                    firstColumn = screenCol;
                                                }
                                                lastColumn = screenCol;
                                                int texU = (col << 10) / scale;
                                                int partTop = 0;
                                                int rowFrom = rowStart;
                                                for (byte part = 0; part < partCount; part++) {
                                                    int texture = spriteFrames[frame][0] >>> part * 5 & 0x1f;
                                                    int highlightPart = (spriteFrames[frame][0] >>> 25 & 0x1f) - 1;
                                                    int partData = spriteFrames[frame][part + 1];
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
                                                                    pixels[(top + row - 20 << 7) + screenCol] = (short) (pixel & tint);
                                                                } else if (pixel == -4081) {
                                                                    pixels[(top + row - 20 << 7) + screenCol] = (short) (shadowColor
                                                                            & 0xbffe);
                                                                }
                                                            }
                                                        }
                                                    } else if (texU > uMin && texU < uMax) {
                                                        for (int row = rowFrom; (row - partTop << 10) / scale < partHeight && row < rowEnd; row++) {
                                                            short pixel = maskedTextures[texture][texWidth * ((row - partTop << 10) / scale)
                                                                    + (texU - uOrigin) * uDirection];
                                                            if (pixel != -256) {
                                                                pixels[(top + row - 20 << 7) + screenCol] = (short) (pixel & highlight);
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
                                switch (currentWeapon) {
                                    case 1:
                                        // Weapon 1 needs column 63 strictly inside the drawn span.
                                        // Weapons 2 and 3 accept any overlap with columns 59..67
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
                            spriteData[obj][7] = 0;
                        }
                    } else {
                        spriteData[obj][7] = 0;
                    }
                }
            }
        }
        // The flag is cleared on every call, so a shot that hits nothing is dropped.
        fireRequested = false;
        // Apply weapon damage to the hit object
        if (target != -1) {
            // Health is the 10-bit field at bits 10..19. The damage is 25, 50 or 100 by
            // currentWeapon, otherwise 20.
            int health = (spriteData[target][0] >>> 10 & 0x3ff) - 20;
            switch (currentWeapon) {
                case 1:
                    health = (spriteData[target][0] >>> 10 & 0x3ff) - 25;
                    break;
                case 2:
                    health = (spriteData[target][0] >>> 10 & 0x3ff) - 50;
                    break;
                case 3:
                    health = (spriteData[target][0] >>> 10 & 0x3ff) - 100;
                    break;
                default:
                    break;
            }
            if (health <= 0) {
                // Writing 2 replaces the whole word: the type becomes 2, health becomes 0 and the
                // hit flag is cleared. Type 2 is still drawn but can no longer be shot.
                spriteData[target][0] = 2;
            } else {
                // Bits 10..19 hold health, and bit 20 is the hit flag that makes the next drawn
                // frame flash. For example, health 60 hit by weapon 2 leaves 10, stored as 10 <<
                // 10 with the flag set. A positive result is at most 1003, so it fits the field.
                spriteData[target][0] = spriteData[target][0] & ~0xffc00 | health << 10 | 0x100000;
            }
        }
    }

    private void renderFrame() {
        if (this.pixels == null) {
            return;
        }

        int[] scaleTableA;
        int[] scaleTableB;

        if (smallViewActive) {
            int[] scaleA = {0, 0, 63488, 47104, 37274, 30720, 26039, 22528, 19797, 17613, 15825, 14336, 13076, 11995, 11059,
                    10240, 9517, 8875, 8300, 7782, 7314, 6889, 6500, 6144, 5816, 5514, 5234, 4974, 4732, 4506, 3266, 2048, 1024};
            int[] scaleB = {0, 0, 43691, 32768, 26214, 21845, 18725, 16384, 14564,
                    13107, 11916, 10923, 10082, 9362, 8738, 8192, 7710, 7282, 6899, 6554, 6242, 5958, 5699, 5461, 5243, 5041, 4855,
                    4681, 4520, 4369, 3542, 2731, 2048};
            scaleTableA = scaleA;
            scaleTableB = scaleB;
        } else {
            int[] scaleA = {0, 0, 85333, 63488, 50381, 41643, 35401, 30720, 27079, 24166, 21783, 19797, 18117, 16677, 15428, 14336,
                    13372, 12516, 11749, 11059, 10435, 9868, 9350, 8875, 8438, 8034, 7661, 7314, 6991, 6690, 6408, 6144, 5896, 5662,
                    5442, 5234, 5037, 4851, 4674, 4506, 3195, 2048, 1000};
            int[] scaleB = {0, 0, 43691, 32768, 26214,
                    21845, 18725, 16384, 14564, 13107, 11916, 10923, 10082, 9362, 8738, 8192, 7710, 7282, 6899, 6554, 6242, 5958, 5699,
                    5461, 5243, 5041, 4855, 4681, 4520, 4369, 4228, 4096, 3972, 3855, 3745, 3641, 3542, 3449, 3361, 3277, 2621, 2048,
                    1524};
            scaleTableA = scaleA;
            scaleTableB = scaleB;
        }

        // Cell indices are taken with >> 18, so a cell is 256 player units: playerX 600 becomes
        // 614400 and lands in cell 2.
        int originX = (playerX << 10);
        int originY = (playerY << 10);

        // Per-column marker ids found along the rays
        byte[] doorIdByColumn = new byte[clipRight + 4];

        // Variables for ray calculations
        int rowX;
        int rowY;
        int stepY;
        int stepX;

        int rayCurrentX;
        int rayCurrentY;

        // Texture coordinates
        int texU;
        int texV;

        // Pixel offsets of the mirrored rows
        int rectXTop;
        int rectXBottom;
        int rectYTop;
        int rectYBottom;

        // Reset hit buffers
        for (int i = 0; i < clipRight + 4; i++) {
            hitCellRows[i] = -1;
            doorIdByColumn[i] = -1;
        }

        // Near rows: probe only the two extra edge slots
        for (int i = floorRowMax + 3; i > floorRowMax; i--) {
            // Only the first hit in loop order is kept per edge slot; the slots lie past the
            // visible columns at clipRight+1 and clipRight+3.
            rowX = originX + ((scaleTableA[i] * sinTable[angleIndex]) >> 4);
            rowY = originY - ((scaleTableA[i] * cosTable[angleIndex]) >> 4);

            stepY = scaleTableB[i] * sinTable[angleIndex] * viewColumnEnd >> 9;
            stepX = scaleTableB[i] * cosTable[angleIndex] * viewColumnEnd >> 9;

            rayCurrentX = rowX + stepX;
            rayCurrentY = rowY + stepY;
            if (hitCellRows[clipRight + 1] == -1) {
                cellValue = tileMap[rayCurrentY >> 18][rayCurrentX >> 18];
                if ((cellValue & 0x00000080) > 0) {
                    // Cell indices are stored as bytes, so the map must stay within 128 cells per
                    // side for -1 to remain the empty marker.
                    hitCellRows[clipRight + 1] = (byte) (rayCurrentY >> 18);
                    hitCellCols[clipRight + 1] = (byte) (rayCurrentX >> 18);
                } else if ((cellValue & 0x00000100) > 0) {
                    // Bits 20..16 of the cell give a marker id 0..31.
                    doorIdByColumn[clipRight + 1] = (byte) (cellValue << 11 >>> 27);
                }
            }

            rayCurrentX = rowX - stepX;
            rayCurrentY = rowY - stepY;
            if (hitCellRows[clipRight + 3] == -1) {
                cellValue = tileMap[rayCurrentY >> 18][rayCurrentX >> 18];
                if ((cellValue & 0x00000080) > 0) {
                    hitCellRows[clipRight + 3] = (byte) (rayCurrentY >> 18);
                    hitCellCols[clipRight + 3] = (byte) (rayCurrentX >> 18);
                } else if ((cellValue & 0x00000100) > 0) {
                    doorIdByColumn[clipRight + 3] = (byte) (cellValue << 11 >>> 27);
                }
            }
        }
        int texIndex;
        int texIndexSwapped;

        // Floor rows: step one ray across every second column and texture both mirrored rows
        for (int i = floorRowMax; i > floorRowMin; i--) {
            rowX = originX + ((scaleTableA[i] * sinTable[angleIndex]) >> 4);
            rowY = originY - ((scaleTableA[i] * cosTable[angleIndex]) >> 4);

            stepY = (scaleTableB[i] * sinTable[angleIndex]) >> 9;
            stepX = (scaleTableB[i] * cosTable[angleIndex]) >> 9;

            // Starting cellSize steps back puts the 64 steps of the column loop from -31 to
            // +32 around the view centre.
            rayCurrentX = rowX - (stepX * cellSize);
            rayCurrentY = rowY - (stepY * cellSize);

            // Rows are 128 pixels wide and each ray fills rows 40+i and 39-i, so i=10 writes rows
            // 50 and 29 (offsets 6400 and 3712); shift binds looser than minus, so 39 - i << 7 is
            // (39 - i) * 128.
            rectYTop = (i << 7) + 5120;
            rectYBottom = 39 - i << 7;
            // The X offsets sit one pixel left, so each ray paints columns j-1 and j of both rows,
            // which is why j steps by 2.
            rectXTop = rectYTop - 1;
            rectXBottom = rectYBottom - 1;

            // j starts odd, so j-1 must stay at or above 0 for row offset 0, and clipRight must
            // not exceed the 128-pixel row stride.
            for (int j = floorColumnStart; j < clipRight; j += 2) {
                rayCurrentX += stepX;
                rayCurrentY += stepY;

                if (hitCellRows[j] == -1) {
                    cellValue = tileMap[rayCurrentY >> 18][rayCurrentX >> 18];
                    // Bits 15..13 of the cell give a lightMasks index 0..7; dark mode keeps only the
                    // high byte of each 16-bit pixel.
                    int colorMask = darkMode ? 0xFF00 : lightMasks[cellValue << 16 >>> 29];
                    // Bits 17..13 of the world coordinate pick a texel 0..31 inside the cell, so
                    // the offset below runs 0..1023; the R offset swaps the axes.
                    texV = rayCurrentY << 14 >>> 27;
                    texU = rayCurrentX << 14 >>> 27;
                    texIndex = (texV << 5) | texU;
                    texIndexSwapped = (texU << 5) | texV;
                    switch (cellValue & 0x000001FF) {
                        case 0:
                            this.pixels[rectXBottom + j] = (short) (floorCeilingTextures[6][texIndex] & colorMask);
                            this.pixels[rectYBottom + j] = (short) (floorCeilingTextures[6][texIndex] & colorMask);
                            this.pixels[rectXTop + j] = (short) (floorCeilingTextures[5][texIndex] & colorMask);
                            this.pixels[rectYTop + j] = (short) (floorCeilingTextures[5][texIndex] & colorMask);
                            break;
                        case 1:
                            this.pixels[rectXBottom + j] = (short) (floorCeilingTextures[6][texIndex] & colorMask);
                            this.pixels[rectYBottom + j] = (short) (floorCeilingTextures[6][texIndex] & colorMask);
                            this.pixels[rectXTop + j] = (short) (floorCeilingTextures[3][texIndex] & colorMask);
                            this.pixels[rectYTop + j] = (short) (floorCeilingTextures[3][texIndex] & colorMask);
                            break;
                        case 2:
                            this.pixels[rectXBottom + j] = (short) (floorCeilingTextures[4][texIndex] & colorMask);
                            this.pixels[rectYBottom + j] = (short) (floorCeilingTextures[4][texIndex] & colorMask);
                            this.pixels[rectXTop + j] = (short) (floorCeilingTextures[3][texIndex] & colorMask);
                            this.pixels[rectYTop + j] = (short) (floorCeilingTextures[3][texIndex] & colorMask);
                            break;
                        case 3:
                            this.pixels[rectXBottom + j] = (short) (floorCeilingTextures[7][texIndex] & colorMask);
                            this.pixels[rectYBottom + j] = (short) (floorCeilingTextures[7][texIndex] & colorMask);
                            this.pixels[rectXTop + j] = (short) (floorCeilingTextures[5][texIndex] & colorMask);
                            this.pixels[rectYTop + j] = (short) (floorCeilingTextures[5][texIndex] & colorMask);
                            break;
                        case 8:
                            this.pixels[rectXBottom + j] = (short) (floorCeilingTextures[6][texIndex] & colorMask);
                            this.pixels[rectYBottom + j] = (short) (floorCeilingTextures[6][texIndex] & colorMask);
                            this.pixels[rectXTop + j] = (short) (floorCeilingTextures[0][texIndex] & colorMask);
                            this.pixels[rectYTop + j] = (short) (floorCeilingTextures[0][texIndex] & colorMask);
                            break;
                        case 10:
                            this.pixels[rectXBottom + j] = (short) (floorCeilingTextures[2][texIndex] & colorMask);
                            this.pixels[rectYBottom + j] = (short) (floorCeilingTextures[2][texIndex] & colorMask);
                            this.pixels[rectXTop + j] = (short) (floorCeilingTextures[2][texIndex] & colorMask);
                            this.pixels[rectYTop + j] = (short) (floorCeilingTextures[2][texIndex] & colorMask);
                            break;
                        case 124:
                            this.pixels[rectXBottom + j] = (short) (floorCeilingTextures[1][texIndexSwapped] & colorMask);
                            this.pixels[rectYBottom + j] = (short) (floorCeilingTextures[1][texIndexSwapped] & colorMask);
                            this.pixels[rectXTop + j] = (short) (floorCeilingTextures[1][texIndexSwapped] & colorMask);
                            this.pixels[rectYTop + j] = (short) (floorCeilingTextures[1][texIndexSwapped] & colorMask);
                            break;
                        case 125:
                            this.pixels[rectXBottom + j] = (short) (floorCeilingTextures[1][texIndex] & colorMask);
                            this.pixels[rectYBottom + j] = (short) (floorCeilingTextures[1][texIndex] & colorMask);
                            this.pixels[rectXTop + j] = (short) (floorCeilingTextures[1][texIndex] & colorMask);
                            this.pixels[rectYTop + j] = (short) (floorCeilingTextures[1][texIndex] & colorMask);
                            break;
                        case 378:
                            this.pixels[rectXBottom + j] = (short) (floorCeilingTextures[6][texIndex] & colorMask);
                            this.pixels[rectYBottom + j] = (short) (floorCeilingTextures[6][texIndex] & colorMask);
                            this.pixels[rectXTop + j] = (short) (floorCeilingTextures[5][texIndex] & colorMask);
                            this.pixels[rectYTop + j] = (short) (floorCeilingTextures[5][texIndex] & colorMask);
                            if (doorIdByColumn[j] == -1) {
                                // The odd slot keeps its earliest marker, while the even slot
                                // beside it takes the latest one.
                                doorIdByColumn[j] = (byte) (cellValue << 11 >>> 27);
                            }
                            doorIdByColumn[j + 1] = (byte) (cellValue << 11 >>> 27);
                            break;
                        case 380:
                        case 382:
                            this.pixels[rectXBottom + j] = (short) (floorCeilingTextures[1][texIndexSwapped] & colorMask);
                            this.pixels[rectYBottom + j] = (short) (floorCeilingTextures[1][texIndexSwapped] & colorMask);
                            this.pixels[rectXTop + j] = (short) (floorCeilingTextures[1][texIndexSwapped] & colorMask);
                            this.pixels[rectYTop + j] = (short) (floorCeilingTextures[1][texIndexSwapped] & colorMask);
                            if (doorIdByColumn[j] == -1) {
                                doorIdByColumn[j] = (byte) (cellValue << 11 >>> 27);
                            }
                            doorIdByColumn[j + 1] = (byte) (cellValue << 11 >>> 27);
                            break;
                        case 381:
                        case 383:
                            this.pixels[rectXBottom + j] = (short) (floorCeilingTextures[1][texIndex] & colorMask);
                            this.pixels[rectYBottom + j] = (short) (floorCeilingTextures[1][texIndex] & colorMask);
                            this.pixels[rectXTop + j] = (short) (floorCeilingTextures[1][texIndex] & colorMask);
                            this.pixels[rectYTop + j] = (short) (floorCeilingTextures[1][texIndex] & colorMask);
                            if (doorIdByColumn[j] == -1) {
                                doorIdByColumn[j] = (byte) (cellValue << 11 >>> 27);
                            }
                            doorIdByColumn[j + 1] = (byte) (cellValue << 11 >>> 27);
                            break;
                        default:
                            // Any cell code not listed stops this column: later, lower rows skip
                            // it and leave its pixels untouched, and the cell is kept for the hit
                            // list.
                            hitCellRows[j] = (byte) (rayCurrentY >> 18);
                            hitCellCols[j] = (byte) (rayCurrentX >> 18);
                            break;
                    }
                }
            }
        }

        // Compact the list of hit cells, dropping repeats of the previous entry
        visibleCount = 0;
        startIndex = 1;
        // Only odd slots hold hits; at least one hit must exist in them or this walk runs past the
        // array.
        while (hitCellRows[startIndex] < 0) {
            startIndex += 2;
        }
        byte firstRow = hitCellRows[startIndex];
        byte firstCol = hitCellCols[startIndex];
        // Entries are compacted from index 1 and the first hit goes to index 0 last; writes never
        // reach a slot that is still to be compared.
        visibleCount++;
        for (int i = startIndex + 2; i < clipRight + 4; i += 2) {
            // A repeat is only dropped when it equals the slot two back, so the same cell split by
            // a miss appears twice.
            if ((hitCellRows[i] != -1) && (hitCellRows[i] != hitCellRows[i - 2] || hitCellCols[i] != hitCellCols[i - 2])) {
                hitCellRows[visibleCount] = hitCellRows[i];
                hitCellCols[visibleCount] = hitCellCols[i];
                visibleCount++;
            }
        }
        hitCellRows[0] = firstRow;
        hitCellCols[0] = firstCol;

        // Collect the distinct marker ids seen this frame
        visibleDoorCount = 0;
        // One slot for each of the 11 door rows in doorStates.
        visibleDoors = new byte[11];
        for (int i = 1; i < clipRight + 4; i++) {
            boolean alreadyListed = false;
            for (int j = visibleDoorCount - 1; j > -1; j--) {
                // Empty slots (-1) and ids already collected are skipped.
                if (doorIdByColumn[i] == visibleDoors[j] || doorIdByColumn[i] == -1) {
                    j = -1;
                    alreadyListed = true;
                }
            }
            if (!alreadyListed && doorIdByColumn[i] != -1) {
                visibleDoors[visibleDoorCount] = doorIdByColumn[i];
                visibleDoorCount++;
            }
        }
    }

    /**
     * Cuts sprite sheets into short[] pixel buffers through the Nokia DirectGraphics API, so that
     * later code can use raw pixels instead of Image objects.
   *
   * Runs load steps from firstStep (inclusive) to endStep (exclusive); if firstStep >= endStep nothing happens. Steps 4 and 5
   * write into keyedTextures and spriteTextures, which only step 3 allocates, so a range starting after 3
   * needs an earlier call that covered step 3. wallTextures and floorCeilingTextures are never allocated here
   * and must already hold arrays big enough for each read.
   */
  public void loadAssets(int firstStep, int endStep)
  {
    for (int step = firstStep; step < endStep; step++)
    {
      if (step == 0)
      {
        try
        {
          this.loadedImage = Image.createImage("/tW.png");
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }

        Image tile = Image.createImage(64, 128);
        Graphics gg = tile.getGraphics();
        // 20 is Graphics.TOP | Graphics.LEFT. If the sheet failed to load, loadedImage is null
        // here and drawImage throws NullPointerException, which escapes the catch above and ends
        // the remaining steps. The same holds for every step.
        gg.drawImage(this.loadedImage, 0, 0, 20);
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(gg);
        // 4444 is DirectGraphics.TYPE_USHORT_4444_ARGB, so each short holds one pixel with 4 bits
        // per channel. With scanlength 64 and height 32 the target needs at least 64*32 = 2048
        // entries.
        directGraphics.getPixels(this.wallTextures[0], 0, 64, 0, 0, 64, 32, 4444);
        directGraphics.getPixels(this.wallTextures[1], 0, 64, 0, 32, 64, 32, 4444);

        directGraphics.getPixels(this.wallTextures[6], 0, 64, 0, 64, 64, 32, 4444);
        directGraphics.getPixels(this.wallTextures[7], 0, 64, 0, 96, 64, 32, 4444);

        // Drawing the sheet at x = -64 puts sheet column 64 at scratch column 0. The same scratch
        // rectangles then read the next 64-wide block of the sheet, for example scratch (0,64) is
        // sheet (64,64).
        gg.drawImage(this.loadedImage, -64, 0, 20);
        directGraphics.getPixels(this.wallTextures[36], 0, 64, 0, 0, 64, 32, 4444);
        directGraphics.getPixels(this.wallTextures[37], 0, 64, 0, 32, 64, 32, 4444);

        directGraphics.getPixels(this.wallTextures[8], 0, 64, 0, 64, 64, 32, 4444);
        directGraphics.getPixels(this.wallTextures[9], 0, 64, 0, 96, 64, 32, 4444);

        gg.drawImage(this.loadedImage, -128, 0, 20);
        directGraphics.getPixels(this.wallTextures[4], 0, 64, 0, 0, 64, 32, 4444);
        directGraphics.getPixels(this.wallTextures[5], 0, 64, 0, 32, 64, 32, 4444);

        directGraphics.getPixels(this.wallTextures[16], 0, 64, 0, 64, 64, 32, 4444);
        directGraphics.getPixels(this.wallTextures[17], 0, 64, 0, 96, 64, 32, 4444);
        // Drops the sheet so it can be collected before the next step loads another one.
        this.loadedImage = null;
      }

      if (step == 1)
      {
        try
        {
          this.loadedImage = Image.createImage("/tB.png");
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }

        Image tileB = Image.createImage(96, 64);
        Graphics g = tileB.getGraphics();
        g.drawImage(this.loadedImage, 0, 0, 20);
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
        directGraphics.getPixels(this.floorCeilingTextures[1], 0, 32, 0, 0, 32, 32, 4444);
        directGraphics.getPixels(this.floorCeilingTextures[3], 0, 32, 32, 0, 32, 32, 4444);
        directGraphics.getPixels(this.floorCeilingTextures[4], 0, 32, 64, 0, 32, 32, 4444);
        directGraphics.getPixels(this.floorCeilingTextures[5], 0, 32, 0, 32, 32, 32, 4444);
        directGraphics.getPixels(this.floorCeilingTextures[6], 0, 32, 32, 32, 32, 32, 4444);
        directGraphics.getPixels(this.floorCeilingTextures[7], 0, 32, 64, 32, 32, 32, 4444);

        this.loadedImage = null;
      }

      if (step == 2)
      {
        try
        {
          this.loadedImage = Image.createImage("/tB2.png");
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }

        Image tileB2 = Image.createImage(64, 32);
        Graphics g = tileB2.getGraphics();
        g.drawImage(this.loadedImage, 0, 0, 20);
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
        directGraphics.getPixels(this.floorCeilingTextures[0], 0, 32, 32, 0, 32, 32, 4444);
        directGraphics.getPixels(this.floorCeilingTextures[2], 0, 32, 0, 0, 32, 32, 4444);

        this.loadedImage = null;
      }

      if (step == 3)
      {
        // Slots 13, 19, 21 and 22 stay null here. Slot 26 is filled by step 5.
        this.spriteTextures = new short[27][];
        this.spriteTextures[0] = new short[6 * 7];
        this.spriteTextures[1] = new short[17 * 9];
        this.spriteTextures[2] = new short[12 * 9];
        this.spriteTextures[3] = new short[19 * 8];
        this.spriteTextures[4] = new short[6 * 7];
        this.spriteTextures[5] = new short[16 * 10];
        this.spriteTextures[6] = new short[9 * 10];
        this.spriteTextures[7] = new short[10 * 6];
        this.spriteTextures[8] = new short[6 * 8];
        this.spriteTextures[9] = new short[24 * 15];
        this.spriteTextures[10] = new short[12 * 28];
        this.spriteTextures[11] = new short[12 * 28];
        this.spriteTextures[12] = new short[6 * 8];

        this.spriteTextures[14] = new short[11 * 30];
        this.spriteTextures[15] = new short[19 * 14];
        this.spriteTextures[16] = new short[13 * 23];
        this.spriteTextures[17] = new short[7 * 6];
        this.spriteTextures[18] = new short[25 * 20];

        this.spriteTextures[20] = new short[25 * 18];

        this.spriteTextures[23] = new short[19 * 18];
        this.spriteTextures[24] = new short[20 * 20];
        this.spriteTextures[25] = new short[16 * 10];

	    this.maskedTextures = new short[9][];
	    this.maskedTextures[0] = new short[18 * 48];
        this.maskedTextures[1] = new short[20 * 49];
        this.maskedTextures[2] = new short[22 * 51];
        this.maskedTextures[3] = new short[22 * 52];
        this.maskedTextures[4] = new short[22 * 49];
        this.maskedTextures[5] = new short[22 * 50];
        this.maskedTextures[6] = new short[9 * 9];
        this.maskedTextures[7] = new short[22 * 42];
        this.maskedTextures[8] = new short[16 * 10];

	    this.keyedTextures = new short[9][];

	    this.keyedTextures[0] = new short[14 * 14];
	    this.keyedTextures[1] = new short[14 * 14];
        this.keyedTextures[2] = new short[20 * 28];
        this.keyedTextures[3] = new short[20 * 28];
        this.keyedTextures[4] = new short[20 * 28];
        this.keyedTextures[5] = new short[12 * 11];
        this.keyedTextures[6] = new short[7 * 30];
        this.keyedTextures[7] = new short[18 * 10];
        this.keyedTextures[8] = new short[14 * 16];

        try
        {
          this.loadedImage = Image.createImage("/o.png");
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }

        Image tileB2 = Image.createImage(76, 45);
        Graphics g = tileB2.getGraphics();
        g.drawImage(this.loadedImage, 0, 0, 20);
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);

        directGraphics.getPixels(this.spriteTextures[10], 0, 12, 0, 0, 12, 28, 4444);
        directGraphics.getPixels(this.spriteTextures[11], 0, 12, 11, 0, 12, 28, 4444);
        directGraphics.getPixels(this.spriteTextures[14], 0, 11, 23, 0, 11, 30, 4444);
        directGraphics.getPixels(this.spriteTextures[16], 0, 13, 34, 0, 13, 23, 4444);
        directGraphics.getPixels(this.spriteTextures[17], 0, 7, 64, 12, 7, 6, 4444);

        directGraphics.getPixels(this.spriteTextures[1], 0, 17, 47, 0, 17, 9, 4444);
        directGraphics.getPixels(this.spriteTextures[5], 0, 16, 47, 9, 16, 10, 4444);
        directGraphics.getPixels(this.spriteTextures[9], 0, 24, 47, 19, 24, 15, 4444);

        directGraphics.getPixels(this.spriteTextures[0], 0, 6, 64, 0, 6, 7, 4444);
        directGraphics.getPixels(this.spriteTextures[4], 0, 7, 64, 6, 7, 6, 4444);
        directGraphics.getPixels(this.spriteTextures[8], 0, 6, 34, 23, 6, 8, 4444);
        directGraphics.getPixels(this.spriteTextures[12], 0, 6, 40, 23, 6, 8, 4444);

        // Shifting up by 28 means scratch row y reads sheet row y + 28. spriteTextures[15] at scratch
        // (0,0) is sheet (0,28).
        g.drawImage(this.loadedImage, 0, -28, 20);
        directGraphics.getPixels(this.spriteTextures[15], 0, 19, 0, 0, 19, 14, 4444);

        directGraphics.getPixels(this.spriteTextures[18], 0, 25, 19, 3, 25, 20, 4444);
        directGraphics.getPixels(this.spriteTextures[20], 0, 25, 44, 6, 25, 18, 4444);

        directGraphics.getPixels(this.spriteTextures[6], 0, 9, 0, 14, 9, 10, 4444);
        directGraphics.getPixels(this.spriteTextures[2], 0, 12, 0, 24, 12, 9, 4444);
        directGraphics.getPixels(this.spriteTextures[3], 0, 19, 12, 23, 19, 8, 4444);
        directGraphics.getPixels(this.spriteTextures[7], 0, 10, 9, 14, 10, 6, 4444);

        g.drawImage(this.loadedImage, 0, -47, 20);
        directGraphics.getPixels(this.spriteTextures[23], 0, 19, 0, 14, 19, 18, 4444);
        directGraphics.getPixels(this.spriteTextures[24], 0, 20, 19, 14, 20, 20, 4444);
        directGraphics.getPixels(this.spriteTextures[25], 0, 16, 39, 19, 16, 10, 4444);

        directGraphics.getPixels(this.keyedTextures[0], 0, 14, 58, 5, 14, 14, 4444);
        directGraphics.getPixels(this.keyedTextures[1], 0, 14, 44, 5, 14, 14, 4444);

        // Shifts both axes, so keyedTextures[8] comes from sheet (76,47).
        g.drawImage(this.loadedImage, -76, -47, 20);
        directGraphics.getPixels(this.keyedTextures[8], 0, 14, 0, 0, 14, 16, 4444);

        g.drawImage(this.loadedImage, 0, -77, 20);
        directGraphics.getPixels(this.keyedTextures[2], 0, 20, 20, 15, 20, 28, 4444);
        directGraphics.getPixels(this.keyedTextures[4], 0, 20, 40, 15, 20, 28, 4444);
        directGraphics.getPixels(this.keyedTextures[5], 0, 12, 0, 4, 12, 11, 4444);

        directGraphics.getPixels(this.keyedTextures[3], 0, 20, 0, 15, 20, 28, 4444);
        directGraphics.getPixels(this.keyedTextures[7], 0, 18, 23, 5, 18, 10, 4444);

        // A second, larger scratch is needed because these reads reach past 76x45. maskedTextures[7]
        // ends at x 140+22 = 162 and maskedTextures[2] at y 63+51 = 114, both inside 163x120.
        Image tmp = Image.createImage(163, 120);
        Graphics g2 = tmp.getGraphics();
        g2.drawImage(this.loadedImage, 0, 0, 20);
        DirectGraphics directGraphics2 = DirectUtils.getDirectGraphics(g2);

        directGraphics2.getPixels(this.maskedTextures[0], 0, 18, 92, 0, 18, 48, 4444);
        directGraphics2.getPixels(this.maskedTextures[1], 0, 20, 110, 0, 20, 49, 4444);
        directGraphics2.getPixels(this.maskedTextures[2], 0, 22, 74, 63, 22, 51, 4444);
        directGraphics2.getPixels(this.maskedTextures[3], 0, 22, 96, 49, 22, 52, 4444);
        directGraphics2.getPixels(this.maskedTextures[4], 0, 22, 130, 0, 22, 49, 4444);

        directGraphics2.getPixels(this.maskedTextures[5], 0, 22, 118, 49, 22, 50, 4444);
        directGraphics2.getPixels(this.maskedTextures[6], 0, 9, 147, 49, 9, 9, 4444);

        directGraphics2.getPixels(this.maskedTextures[7], 0, 22, 140, 58, 22, 42, 4444);

        directGraphics2.getPixels(this.maskedTextures[8], 0, 16, 43, 80, 16, 10, 4444);

        this.loadedImage = null;
      }

      if (step == 4)
      {
        // Rebuilt on every pass through step 4, so earlier contents are discarded.
        this.splitTextures = new short[9][];
        this.splitTextures[3] = new short[11 * 27];
        this.splitTextures[1] = new short[6 * 3];
        this.splitTextures[2] = new short[4 * 3];
        this.splitTextures[0] = new short[6 * 9];
        this.splitTextures[4] = new short[4 * 3];

        this.splitTextures[5] = new short[8 * 4];
        this.splitTextures[6] = new short[10 * 25];
        this.splitTextures[7] = new short[8 * 4];
        this.splitTextures[8] = new short[8 * 4];

        try
        {
          this.loadedImage = Image.createImage("/o.png");
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }

        Image tileB2 = Image.createImage(18, 46);
        Graphics g = tileB2.getGraphics();
        // Scratch column x here is sheet column x + 74.
        g.drawImage(this.loadedImage, -74, 0, 20);
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);

        directGraphics.getPixels(this.splitTextures[3], 0, 11, 7, 19, 11, 27, 4444);
        directGraphics.getPixels(this.splitTextures[1], 0, 6, 12, 16, 6, 3, 4444);
        directGraphics.getPixels(this.splitTextures[2], 0, 4, 14, 3, 4, 3, 4444);
        directGraphics.getPixels(this.splitTextures[0], 0, 6, 12, 6, 6, 9, 4444);

        directGraphics.getPixels(this.splitTextures[4], 0, 4, 14, 0, 4, 3, 4444);

        // Exactly one 7-wide, 30-high region.
        short[] temp = new short[7 * 30];
        directGraphics.getPixels(temp, 0, 7, 0, 7, 7, 30, 4444);
        // Transpose the 7x30 region into keyedTextures[6] (30 wide, 7 high)
        for (byte ii = 0; ii < 7; ii++)
        {
          for (byte ob = 0; ob < 30; ob++)
          {
            // Destination row ii, column ob takes source column ii, row ob. For example
            // destination (2,5) = index 65 takes temp[5*7+2] = temp[37]. keyedTextures[6] must be the
            // 7*30 array from step 3.
            this.keyedTextures[6][(ii * 30 + ob)] = temp[(ob * 7 + ii)];
          }
        }

        // Shifts the sheet so scratch (0,0) is sheet (74+56, 67) = (130, 67).
        g.drawImage(this.loadedImage, -56, -67, 20);

        directGraphics.getPixels(this.splitTextures[5], 0, 8, 0, 0, 8, 4, 4444);
        directGraphics.getPixels(this.splitTextures[6], 0, 10, 8, 0, 10, 25, 4444);
        directGraphics.getPixels(this.splitTextures[7], 0, 8, 0, 4, 8, 4, 4444);
        directGraphics.getPixels(this.splitTextures[8], 0, 8, 0, 8, 8, 4, 4444);

        this.loadedImage = null;
      }

      if (step == 5)
      {
        // Writes into the spriteTextures created in step 3.
        this.spriteTextures[26] = new short[16 * 28];

        try
        {
          this.loadedImage = Image.createImage("/oS2.png");
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }

        Image tileB2 = Image.createImage(16, 28);
        Graphics g = tileB2.getGraphics();
        // Scratch (0,0) is sheet (22,0).
        g.drawImage(this.loadedImage, -22, 0, 20);
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);

        directGraphics.getPixels(this.spriteTextures[26], 0, 16, 0, 0, 16, 28, 4444);

        this.loadedImage = null;
      }

      if (step == 6)
      {
        this.stationPanelPixels = new short[48 * 40];
        this.stationGaugePixels = new short[16 * 24];
        this.switchPanelPixels = new short[28 * 32];
        this.leverPixels = new short[8 * 20];
        this.seamUpperPixels = new short[12 * 32];
        this.seamLowerPixels = new short[12 * 32];
        this.baseStripPixels = new short[64 * 8];
        // Each tile read below is 4x8 = 32 pixels, so only the first 32 of the 64 entries get
        // written.
        this.patternPixels = new short[8][64];

        try
        {
          this.loadedImage = Image.createImage("/tS.png");
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }

        Image tWM = Image.createImage(120, 64);
        Graphics g = tWM.getGraphics();
        g.drawImage(this.loadedImage, 0, 0, 20);

        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);

        // The target length 48*40 equals the 40x48 read, 1920 pixels.
        directGraphics.getPixels(this.stationPanelPixels, 0, 40, 0, 0, 40, 48, 4444);
        directGraphics.getPixels(this.stationGaugePixels, 0, 16, 40, 0, 16, 24, 4444);

        directGraphics.getPixels(this.switchPanelPixels, 0, 28, 68, 32, 28, 32, 4444);
        directGraphics.getPixels(this.leverPixels, 0, 8, 78, 38, 8, 20, 4444);
        directGraphics.getPixels(this.seamUpperPixels, 0, 12, 82, 0, 12, 32, 4444);

        directGraphics.getPixels(this.seamLowerPixels, 0, 12, 56, 32, 12, 32, 4444);
        directGraphics.getPixels(this.baseStripPixels, 0, 64, 56, 24, 64, 8, 4444);

        directGraphics.getPixels(this.patternPixels[0], 0, 4, 24, 48, 4, 8, 4444);
        directGraphics.getPixels(this.patternPixels[1], 0, 4, 28, 48, 4, 8, 4444);
        directGraphics.getPixels(this.patternPixels[2], 0, 4, 0, 48, 4, 8, 4444);
        directGraphics.getPixels(this.patternPixels[3], 0, 4, 4, 48, 4, 8, 4444);
        directGraphics.getPixels(this.patternPixels[4], 0, 4, 8, 48, 4, 8, 4444);
        directGraphics.getPixels(this.patternPixels[5], 0, 4, 12, 48, 4, 8, 4444);
        directGraphics.getPixels(this.patternPixels[6], 0, 4, 16, 48, 4, 8, 4444);
        directGraphics.getPixels(this.patternPixels[7], 0, 4, 20, 48, 4, 8, 4444);

        this.loadedImage = null;
      }

      if (step == 7)
      {
        try
        {
          this.loadedImage = Image.createImage("/tW2.png");
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }

        Image tWM = Image.createImage(64, 64);
        Graphics g = tWM.getGraphics();
        g.drawImage(this.loadedImage, 0, 0, 20);

        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);

        directGraphics.getPixels(this.wallTextures[32], 0, 32, 32, 0, 32, 32, 4444);
        directGraphics.getPixels(this.wallTextures[33], 0, 32, 32, 32, 32, 32, 4444);

        directGraphics.getPixels(this.wallTextures[30], 0, 32, 0, 0, 32, 32, 4444);
        directGraphics.getPixels(this.wallTextures[31], 0, 32, 0, 32, 32, 32, 4444);

        // Reads the same rectangles as wallTextures[30] and [31], so both pairs get identical pixels.
        directGraphics.getPixels(this.wallTextures[34], 0, 32, 0, 0, 32, 32, 4444);
        directGraphics.getPixels(this.wallTextures[35], 0, 32, 0, 32, 32, 32, 4444);

        this.loadedImage = null;
      }
      if (step == 8)
      {
        try
        {
          this.loadedImage = Image.createImage("/tW3.png");
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }

        Image tWM = Image.createImage(64, 64);
        Graphics g = tWM.getGraphics();
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);

        g.drawImage(this.loadedImage, 0, 0, 20);
        // Each of these reads fills a target of 64*32 = 2048 entries.
        directGraphics.getPixels(this.wallTextures[12], 0, 64, 0, 0, 64, 32, 4444);
        directGraphics.getPixels(this.wallTextures[13], 0, 64, 0, 32, 64, 32, 4444);

        g.drawImage(this.loadedImage, -64, 0, 20);
        directGraphics.getPixels(this.wallTextures[14], 0, 64, 0, 0, 64, 32, 4444);
        directGraphics.getPixels(this.wallTextures[15], 0, 64, 0, 32, 64, 32, 4444);

        g.drawImage(this.loadedImage, -128, 0, 20);
        directGraphics.getPixels(this.wallTextures[10], 0, 64, 0, 0, 64, 32, 4444);
        directGraphics.getPixels(this.wallTextures[11], 0, 64, 0, 32, 64, 32, 4444);

        this.loadedImage = null;
      }

      if (step == 9)
      {
        try
        {
          this.loadedImage = Image.createImage("/tR.png");
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
        Image tileB2 = Image.createImage(64, 64);
        Graphics g = tileB2.getGraphics();
        g.drawImage(this.loadedImage, 0, 0, 20);
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
        // Step 8 also writes wallTextures[10] to [15]. In a range that covers both steps, these tR.png
        // pixels are the ones that remain.
        directGraphics.getPixels(this.wallTextures[10], 0, 64, 0, 0, 64, 32, 4444);
        directGraphics.getPixels(this.wallTextures[11], 0, 64, 0, 32, 64, 32, 4444);

        g.drawImage(this.loadedImage, -64, 0, 20);
        directGraphics.getPixels(this.wallTextures[12], 0, 64, 0, 0, 64, 32, 4444);
        directGraphics.getPixels(this.wallTextures[13], 0, 64, 0, 32, 64, 32, 4444);

        g.drawImage(this.loadedImage, -128, 0, 20);
        directGraphics.getPixels(this.wallTextures[14], 0, 64, 0, 0, 64, 32, 4444);
        directGraphics.getPixels(this.wallTextures[15], 0, 64, 0, 32, 64, 32, 4444);

        this.loadedImage = null;
      }

      if (step == 10)
      {
        // Three 20x48 strips are cut side by side from the 60-wide scratch.
        this.wallDecals = new short[3][];
        this.wallDecals[0] = new short[20 * 48];
        this.wallDecals[1] = new short[20 * 48];
        this.wallDecals[2] = new short[20 * 48];

        {
          try
          {
            this.loadedImage = Image.createImage("/tF.png");
          }
          catch (Exception e)
          {
            e.printStackTrace();
          }
          Image tileB2 = Image.createImage(60, 48);
          Graphics g = tileB2.getGraphics();
          g.drawImage(this.loadedImage, 0, 0, 20);

          DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
          directGraphics.getPixels(this.wallDecals[0], 0, 20, 0, 0, 20, 48, 4444);
          directGraphics.getPixels(this.wallDecals[1], 0, 20, 20, 0, 20, 48, 4444);
          directGraphics.getPixels(this.wallDecals[2], 0, 20, 40, 0, 20, 48, 4444);

          this.loadedImage = null;
        }

      }
    }
  }

    /**
     * Every wallTextures buffer written below is read as 32 rows of 64 pixels, 2048 entries indexed row *
     * 64 + column. Each pixel holds four 4-bit channels.
     *
     * Copies buffers 0 and 1 into 2 and 3. For decals 1 to 3 it then stamps wallDecals[decal - 1],
     * read as 48 rows of 20, into columns 22 to 41; any other decal leaves only the copy. The copy
     * must come first, or it would wipe the tiles.
     */
    public void stampWallDecal(int decal) {
        int splitRow = 26;
        int rowOffset = 5;
        for (int lcv = 0; lcv < 2048; ++lcv)
        {
            wallTextures[2][lcv] = wallTextures[0][lcv];
            wallTextures[3][lcv] = wallTextures[1][lcv];
        }
        switch (decal) {
            case 1:
            case 2:
            case 3:
                // Tile rows 0 to 25 land in buffer 3 upside down: 30 - 5 - lcv2 sends row 0 to row
                // 25 and row 25 to row 0.
                for (int lcv2 = 0; lcv2 < splitRow; ++lcv2)
                    for (int lcv3 = 0; lcv3 < 20; ++lcv3)
                        wallTextures[3][(30 - rowOffset - lcv2) * 64 + lcv3 + 22] = wallDecals[decal - 1][lcv2 * 20 + lcv3];
                // Tile rows 26 to 47 land in buffer 2 in order, at rows 0 to 21.
                for (int lcv2 = splitRow; lcv2 < 48; ++lcv2)
                    for (int lcv3 = 0; lcv3 < 20; ++lcv3)
                        wallTextures[2][(lcv2 - splitRow) * 64 + lcv3 + 22] = wallDecals[decal - 1][lcv2 * 20 + lcv3];
                break;
            default:
                break;
        }

    }

    /**
     * Moves tileAnimFrame one step per call between 2 and 5. At the top the value reaches 6, the flag
     * clears and the second block runs in the same call, so 5 comes out twice: 2, 3, 4, 5, 5, 4,
     * 3, 2, 3. From the default of 0 the first call gives -1, and the climb starts from there.
     */
    public void animate() {
        if (this.animReversed) {
            this.tileAnimFrame++;
            if (this.tileAnimFrame > 5) {
                this.animReversed = false;
            }
        }
        if (!this.animReversed) {
            this.tileAnimFrame--;
            if (this.tileAnimFrame < 3) {
                this.animReversed = true;
            }
        }
        // Row 4 becomes {10, 10 + tileAnimFrame}, so once the cycle has settled a pic of 5 selects
        // buffer 10 and one of buffers 12 to 15.
        pairTable[4][0] = 10;
        pairTable[4][1] = (byte) (10 + this.tileAnimFrame);
    }

    // Shading below scales each 4-bit colour channel by n/16 and keeps the top nibble (alpha).
    public void compositeFrame(int layout, int picA, int picB, int flip, int slot) {
        byte buffer1 = pairTable[picA - 1][0];
        byte buffer0 = pairTable[picA - 1][1];
        byte buffer3 = pairTable[picB - 1][0];
        byte buffer2 = pairTable[picB - 1][1];
        int slotEven = 26 + 2 * slot;
        int slotOdd = slotEven + 1;
        int target0 = (layout - 1) * 2;
        int target1 = target0 + 1;
        int borderWidth = 0;
        int borderHeight = 0;
        int frontTable = 0;
        switch (layout & 0x3FF) {
            case 10:
            case 11:
            case 12:
            case 13: {
                borderHeight = 33;
                borderWidth = 0;
                frontTable = 0;
                // flip moves the split between picA and picB columns and shifts the overlays. 0
                // splits at column 33 with no shift, 1 splits at 12 and shifts the overlays 22
                // columns left, and 2 splits at 52 and shifts them 22 columns right. Any other
                // flip keeps the values for 0 but still takes the nonzero branch below.
                switch (flip) {
                    default:
                        break;
                    case 1: {
                        borderHeight = 12;
                        borderWidth = 22;
                        frontTable = 0;
                        break;
                    }
                    case 2: {
                        borderHeight = 52;
                        borderWidth = 0;
                        frontTable = 22;
                        break;
                    }
                }

                // This pass rewrites all 2048 entries of both targets. The shading below therefore
                // starts from the source pixels on each call and does not compound across calls,
                // as long as neither target is also a source.
                for (int lcv = 0; lcv < 32; ++lcv)
                {
                    for (int inc = 0; inc < 64; ++inc)
                    {
                        if (inc < borderHeight)
                        {
                            this.wallTextures[target0][lcv * 64 + inc] = this.wallTextures[buffer1][lcv * 64 + inc];
                            this.wallTextures[target1][lcv * 64 + inc] = this.wallTextures[buffer0][lcv * 64 + inc];
                        }
                        else
                        {
                            this.wallTextures[target0][lcv * 64 + inc] = this.wallTextures[buffer3][lcv * 64 + inc];
                            this.wallTextures[target1][lcv * 64 + inc] = this.wallTextures[buffer2][lcv * 64 + inc];
                        }
                    }
                }
                for (int lcv = 0; lcv < 32; ++lcv)
                {
                    for (int inc = 0 + borderWidth; inc < 64 - frontTable; ++inc)
                    {
                        // Column inc is drawn at inc + frontTable - borderWidth. With flip 1, inc
                        // 22 to 63 land on columns 0 to 41; with flip 2, inc 0 to 41 land on
                        // columns 22 to 63.
                        int border = lcv * 64 + inc + frontTable - borderWidth;
                        if (flip == 0)
                        {
                            // Only when flip is 0: rows 24 to 31 are replaced from baseStripPixels, read
                            // as 8 rows of 64, and get no column strip. Rows 20 and 21 are
                            // darkened to 13/16 and rows 22 and 23 to 9/16.
                            if (lcv > 23)
                            {
                                this.wallTextures[target0][border] = this.baseStripPixels[(lcv - 24) * 64 + inc];
                            }
                            else
                            {
                                if (lcv > 21)
                                {
                                    // A pixel in both this band and columns 22 to 25 is darkened
                                    // twice: 0xF8C4 at 9/16 becomes 0xF462, and then 0xF231.
                                    this.wallTextures[target0][border] = (short) ((this.wallTextures[target0][border] & 0xF) * 9 / 16 + ((this.wallTextures[target0][border] & 0xF0) * 9 / 16 & 0xF0) + ((this.wallTextures[target0][border] & 0xF00) * 9 / 16 & 0xF00) + (this.wallTextures[target0][border] & 0xF000));
                                }
                                else if (lcv > 19)
                                {
                                    this.wallTextures[target0][border] = (short) ((this.wallTextures[target0][border] & 0xF) * 13 / 16 + ((this.wallTextures[target0][border] & 0xF0) * 13 / 16 & 0xF0) + ((this.wallTextures[target0][border] & 0xF00) * 13 / 16 & 0xF00) + (this.wallTextures[target0][border] & 0xF000));
                                }

                                // The else-if order matters. Columns 26 to 37 are replaced from
                                // seamLowerPixels (12 pixels per row), and only the two pairs of columns
                                // left of them are shaded: 24 to 25 at 9/16 and 22 to 23 at 13/16.
                                // The later ranges overlap the earlier ones, so reordering would
                                // change which columns are copied.
                                if (inc > 25 && inc < 38)
                                {
                                    this.wallTextures[target0][border] = this.seamLowerPixels[lcv * 12 + inc - 26];
                                }
                                else if (inc > 23 && inc < 36)
                                {
                                    this.wallTextures[target0][border] = (short) ((this.wallTextures[target0][border] & 0xF) * 9 / 16 + ((this.wallTextures[target0][border] & 0xF0) * 9 / 16 & 0xF0) + ((this.wallTextures[target0][border] & 0xF00) * 9 / 16 & 0xF00) + (this.wallTextures[target0][border] & 0xF000));
                                }
                                else if (inc > 21 && inc < 34)
                                {
                                    this.wallTextures[target0][border] = (short) ((this.wallTextures[target0][border] & 0xF) * 13 / 16 + ((this.wallTextures[target0][border] & 0xF0) * 13 / 16 & 0xF0) + ((this.wallTextures[target0][border] & 0xF00) * 13 / 16 & 0xF00) + (this.wallTextures[target0][border] & 0xF000));
                                }
                            }
                        }
                        else
                        {
                            if (inc > 25 && inc < 38)
                            {
                                this.wallTextures[target0][border] = this.seamLowerPixels[lcv * 12 + inc - 26];
                            }
                            else if (inc > 23 && inc < 36)
                            {
                                this.wallTextures[target0][border] = (short) ((this.wallTextures[target0][border] & 0xF) * 9 / 16 + ((this.wallTextures[target0][border] & 0xF0) * 9 / 16 & 0xF0) + ((this.wallTextures[target0][border] & 0xF00) * 9 / 16 & 0xF00) + (this.wallTextures[target0][border] & 0xF000));
                            }
                            else if (inc > 21 && inc < 34)
                            {
                                this.wallTextures[target0][border] = (short) ((this.wallTextures[target0][border] & 0xF) * 13 / 16 + ((this.wallTextures[target0][border] & 0xF0) * 13 / 16 & 0xF0) + ((this.wallTextures[target0][border] & 0xF00) * 13 / 16 & 0xF00) + (this.wallTextures[target0][border] & 0xF000));
                            }
                        }
                    }
                }
                // The odd target always gets the strip from seamUpperPixels and the same shading, whatever
                // flip is.
                for (int lcv = 0; lcv < 32; ++lcv)
                {
                    for (int inc = 0 + borderWidth; inc < 64 - frontTable; ++inc)
                    {
                        int border = lcv * 64 + inc + frontTable - borderWidth;
                        if (inc > 25 && inc < 38)
                        {
                            this.wallTextures[target1][border] = this.seamUpperPixels[lcv * 12 + inc - 26];
                        }
                        else if (inc > 23 && inc < 36)
                        {
                            this.wallTextures[target1][border] = (short) ((this.wallTextures[target1][border] & 0xF) * 9 / 16 + ((this.wallTextures[target1][border] & 0xF0) * 9 / 16 & 0xF0) + ((this.wallTextures[target1][border] & 0xF00) * 9 / 16 & 0xF00) + (this.wallTextures[target1][border] & 0xF000));
                        }
                        else if (inc > 21 && inc < 34)
                        {
                            this.wallTextures[target1][border] = (short) ((this.wallTextures[target1][border] & 0xF) * 13 / 16 + ((this.wallTextures[target1][border] & 0xF0) * 13 / 16 & 0xF0) + ((this.wallTextures[target1][border] & 0xF00) * 13 / 16 & 0xF00) + (this.wallTextures[target1][border] & 0xF000));
                        }
                    }
                }
                break;
            }
            case 14: {
                // Draws only on the row's pair, copying picA's pair first; picB is not read.
                int groundLevel = 19;
                for (int lcv = 0; lcv < 2048; ++lcv)
                {
                    this.wallTextures[slotEven][lcv] = this.wallTextures[buffer1][lcv];
                    this.wallTextures[slotOdd][lcv] = this.wallTextures[buffer0][lcv];
                }
                // switchPanelPixels is read as rows of 28 and drawn at columns 18 to 45. Rows 19 to 31 fill
                // rows 0 to 12 of the odd buffer from source rows 12 down to 0, so that half is
                // upside down.
                for (int lcv = groundLevel; lcv < 32; ++lcv)
                    for (int inc = 0; inc < 28; ++inc)
                    {
                        short border = this.switchPanelPixels[(31 - lcv) * 28 + inc];
                        int tmpVar = (lcv - groundLevel) * 64 + inc + 18;
                        // Five marker values are not drawn as colours. -256 (0xFF00) leaves the
                        // pixel as it is, and -241 (0xFF0F), -16 (0xFFF0), -4081 (0xF00F) and
                        // -3856 (0xF0F0) darken it by 6/16, 15/16, 9/16 and 13/16. Any other value
                        // is copied as it is, so an image cannot hold these five values as real
                        // pixels.
                        switch (border)
                        {
                            default:
                                this.wallTextures[slotOdd][tmpVar] = border;
                                break;
                            case -241:
                                this.wallTextures[slotOdd][tmpVar] = (short) ((this.wallTextures[slotOdd][tmpVar] & 0xF) * 6 / 16 + ((this.wallTextures[slotOdd][tmpVar] & 0xF0) * 6 / 16 & 0xF0) + ((this.wallTextures[slotOdd][tmpVar] & 0xF00) * 6 / 16 & 0xF00) + (this.wallTextures[slotOdd][tmpVar] & 0xF000));
                                break;
                            case -16:
                                this.wallTextures[slotOdd][tmpVar] = (short) ((this.wallTextures[slotOdd][tmpVar] & 0xF) * 15 / 16 + ((this.wallTextures[slotOdd][tmpVar] & 0xF0) * 15 / 16 & 0xF0) + ((this.wallTextures[slotOdd][tmpVar] & 0xF00) * 15 / 16 & 0xF00) + (this.wallTextures[slotOdd][tmpVar] & 0xF000));
                                break;
                            case -256:
                                break;
                            case -4081:
                                this.wallTextures[slotOdd][tmpVar] = (short) ((this.wallTextures[slotOdd][tmpVar] & 0xF) * 9 / 16 + ((this.wallTextures[slotOdd][tmpVar] & 0xF0) * 9 / 16 & 0xF0) + ((this.wallTextures[slotOdd][tmpVar] & 0xF00) * 9 / 16 & 0xF00) + (this.wallTextures[slotOdd][tmpVar] & 0xF000));
                                break;
                            case -3856:
                                this.wallTextures[slotOdd][tmpVar] = (short) ((this.wallTextures[slotOdd][tmpVar] & 0xF) * 13 / 16 + ((this.wallTextures[slotOdd][tmpVar] & 0xF0) * 13 / 16 & 0xF0) + ((this.wallTextures[slotOdd][tmpVar] & 0xF00) * 13 / 16 & 0xF00) + (this.wallTextures[slotOdd][tmpVar] & 0xF000));
                                break;
                        }
                    }
                // The even buffer gets source rows 12 to 30 in order at rows 0 to 18. Source row
                // 12 is drawn in both halves and row 31 in neither.
                for (int lcv = 0; lcv < groundLevel; ++lcv)
                    for (int inc = 0; inc < 28; ++inc)
                    {
                        short border = this.switchPanelPixels[(30 - groundLevel + 1 + lcv) * 28 + inc];
                        int tmpVar = lcv * 64 + inc + 18;
                        switch (border)
                        {
                            default:
                                this.wallTextures[slotEven][tmpVar] = border;
                                break;
                            case -241:
                                this.wallTextures[slotEven][tmpVar] = (short) ((this.wallTextures[slotEven][tmpVar] & 0xF) * 6 / 16 + ((this.wallTextures[slotEven][tmpVar] & 0xF0) * 6 / 16 & 0xF0) + ((this.wallTextures[slotEven][tmpVar] & 0xF00) * 6 / 16 & 0xF00) + (this.wallTextures[slotEven][tmpVar] & 0xF000));
                                break;
                            case -16:
                                this.wallTextures[slotEven][tmpVar] = (short) ((this.wallTextures[slotEven][tmpVar] & 0xF) * 15 / 16 + ((this.wallTextures[slotEven][tmpVar] & 0xF0) * 15 / 16 & 0xF0) + ((this.wallTextures[slotEven][tmpVar] & 0xF00) * 15 / 16 & 0xF00) + (this.wallTextures[slotEven][tmpVar] & 0xF000));
                                break;
                            case -256:
                                break;
                            case -4081:
                                this.wallTextures[slotEven][tmpVar] = (short) ((this.wallTextures[slotEven][tmpVar] & 0xF) * 9 / 16 + ((this.wallTextures[slotEven][tmpVar] & 0xF0) * 9 / 16 & 0xF0) + ((this.wallTextures[slotEven][tmpVar] & 0xF00) * 9 / 16 & 0xF00) + (this.wallTextures[slotEven][tmpVar] & 0xF000));
                                break;
                            case -3856:
                                this.wallTextures[slotEven][tmpVar] = (short) ((this.wallTextures[slotEven][tmpVar] & 0xF) * 13 / 16 + ((this.wallTextures[slotEven][tmpVar] & 0xF0) * 13 / 16 & 0xF0) + ((this.wallTextures[slotEven][tmpVar] & 0xF00) * 13 / 16 & 0xF00) + (this.wallTextures[slotEven][tmpVar] & 0xF000));
                                break;
                        }
                    }
                // Frames 0 and 4 of layout >>> 10 add nothing. Any other frame n overlays
                // keyedTextures[n + 1], read as 28 rows of 20 at columns 22 to 41, and here -3856
                // marks a see-through pixel rather than a shade.
                if (layout >>> 10 != 0 && layout >>> 10 != 4) {
                    int groundLevel2 = 17;
                    // Source rows 0 to 10 go to the odd buffer upside down (row 0 at row 10), and
                    // rows 11 to 27 go to the even buffer in order at rows 0 to 16.
                    for (int lcv = groundLevel2; lcv < 28; ++lcv)
                        for (int inc = 0; inc < 20; ++inc)
                        {
                            short tmpVar = this.keyedTextures[(layout >>> 10) + 1][(lcv - groundLevel2) * 20 + inc];
                            int border = (27 - lcv) * 64 + inc + 22;
                            if (tmpVar != -3856)
                            {
                                this.wallTextures[slotOdd][border] = tmpVar;
                            }
                        }
                    for (int lcv = 0; lcv < groundLevel2; ++lcv)
                        for (int inc = 0; inc < 20; ++inc)
                        {
                            short tmpVar = this.keyedTextures[(layout >>> 10) + 1][(lcv + 28 - groundLevel2) * 20 + inc];
                            int border = lcv * 64 + inc + 22;
                            if (tmpVar != -3856)
                            {
                                this.wallTextures[slotEven][border] = tmpVar;
                            }
                        }
                }
                break;
            }
            case 15: {
                // stationPanelPixels is read as 48 rows of 40 and drawn at columns 11 to 50, with the same
                // marker values. Rows 23 to 47 fill rows 0 to 24 of the even buffer in order, and
                // rows 0 to 22 fill the odd buffer upside down, with row 22 at row 0.
                int groundLevel = 23;
                for (int lcv = 0; lcv < 2048; ++lcv)
                {
                    this.wallTextures[slotEven][lcv] = this.wallTextures[buffer1][lcv];
                    this.wallTextures[slotOdd][lcv] = this.wallTextures[buffer0][lcv];
                }
                for (int lcv = groundLevel; lcv < 48; ++lcv)
                    for (int inc = 0; inc < 40; ++inc)
                    {
                        short border = this.stationPanelPixels[lcv * 40 + inc];
                        int tmpVar = (lcv - groundLevel) * 64 + inc + 11;
                        switch (border)
                        {
                            default:
                                this.wallTextures[slotEven][tmpVar] = border;
                                break;
                            case -241:
                                this.wallTextures[slotEven][tmpVar] = (short) ((this.wallTextures[slotEven][tmpVar] & 0xF) * 6 / 16 + ((this.wallTextures[slotEven][tmpVar] & 0xF0) * 6 / 16 & 0xF0) + ((this.wallTextures[slotEven][tmpVar] & 0xF00) * 6 / 16 & 0xF00) + (this.wallTextures[slotEven][tmpVar] & 0xF000));
                                break;
                            case -16:
                                this.wallTextures[slotEven][tmpVar] = (short) ((this.wallTextures[slotEven][tmpVar] & 0xF) * 15 / 16 + ((this.wallTextures[slotEven][tmpVar] & 0xF0) * 15 / 16 & 0xF0) + ((this.wallTextures[slotEven][tmpVar] & 0xF00) * 15 / 16 & 0xF00) + (this.wallTextures[slotEven][tmpVar] & 0xF000));
                                break;
                            case -256:
                                break;
                            case -4081:
                                this.wallTextures[slotEven][tmpVar] = (short) ((this.wallTextures[slotEven][tmpVar] & 0xF) * 9 / 16 + ((this.wallTextures[slotEven][tmpVar] & 0xF0) * 9 / 16 & 0xF0) + ((this.wallTextures[slotEven][tmpVar] & 0xF00) * 9 / 16 & 0xF00) + (this.wallTextures[slotEven][tmpVar] & 0xF000));
                                break;
                            case -3856:
                                this.wallTextures[slotEven][tmpVar] = (short) ((this.wallTextures[slotEven][tmpVar] & 0xF) * 13 / 16 + ((this.wallTextures[slotEven][tmpVar] & 0xF0) * 13 / 16 & 0xF0) + ((this.wallTextures[slotEven][tmpVar] & 0xF00) * 13 / 16 & 0xF00) + (this.wallTextures[slotEven][tmpVar] & 0xF000));
                                break;
                        }
                    }
                for (int lcv = 0; lcv < groundLevel; ++lcv)
                    for (int inc = 0; inc < 40; ++inc)
                    {
                        short border = this.stationPanelPixels[(groundLevel - 1 - lcv) * 40 + inc];
                        int tmpVar = lcv * 64 + inc + 11;
                        switch (border)
                        {
                            default:
                                this.wallTextures[slotOdd][tmpVar] = border;
                                break;
                            case -241:
                                this.wallTextures[slotOdd][tmpVar] = (short) ((this.wallTextures[slotOdd][tmpVar] & 0xF) * 6 / 16 + ((this.wallTextures[slotOdd][tmpVar] & 0xF0) * 6 / 16 & 0xF0) + ((this.wallTextures[slotOdd][tmpVar] & 0xF00) * 6 / 16 & 0xF00) + (this.wallTextures[slotOdd][tmpVar] & 0xF000));
                                break;
                            case -16:
                                this.wallTextures[slotOdd][tmpVar] = (short) ((this.wallTextures[slotOdd][tmpVar] & 0xF) * 15 / 16 + ((this.wallTextures[slotOdd][tmpVar] & 0xF0) * 15 / 16 & 0xF0) + ((this.wallTextures[slotOdd][tmpVar] & 0xF00) * 15 / 16 & 0xF00) + (this.wallTextures[slotOdd][tmpVar] & 0xF000));
                                break;
                            case -256:
                                break;
                            case -4081:
                                this.wallTextures[slotOdd][tmpVar] = (short) ((this.wallTextures[slotOdd][tmpVar] & 0xF) * 9 / 16 + ((this.wallTextures[slotOdd][tmpVar] & 0xF0) * 9 / 16 & 0xF0) + ((this.wallTextures[slotOdd][tmpVar] & 0xF00) * 9 / 16 & 0xF00) + (this.wallTextures[slotOdd][tmpVar] & 0xF000));
                                break;
                            case -3856:
                                this.wallTextures[slotOdd][tmpVar] = (short) ((this.wallTextures[slotOdd][tmpVar] & 0xF) * 13 / 16 + ((this.wallTextures[slotOdd][tmpVar] & 0xF0) * 13 / 16 & 0xF0) + ((this.wallTextures[slotOdd][tmpVar] & 0xF00) * 13 / 16 & 0xF00) + (this.wallTextures[slotOdd][tmpVar] & 0xF000));
                                break;
                        }
                    }
                break;
            }
            // Other layouts leave every buffer as it was.
            default:
                break;
        }

    }

    /**
     * stationGaugePixels is read as rows of 16 and drawn at columns 23 to 38. 24 - offset rows are drawn, so
     * an offset of 24 or more draws nothing. The first 11 rows go to the odd buffer upside down
     * (row 0 at row 10), and any later rows go to the even buffer in order from row 0.
     */
    public void drawSide(int offset, int slot) {
        int slotEven = 26 + 2 * slot;
        int slotOdd = slotEven + 1;
        if (24 - offset < 12)
        {
            for (int lcv = 0; lcv < 24 - offset; ++lcv)
            {
                for (int inc = 0; inc < 16; ++inc)
                {
                    this.wallTextures[slotOdd][(10 - lcv) * 64 + inc + 23] = this.stationGaugePixels[lcv * 16 + inc];
                }
            }
        }
        else
        {
            for (int lcv = 0; lcv < 11; ++lcv)
            {
                for (int inc = 0; inc < 16; ++inc)
                {
                    this.wallTextures[slotOdd][(10 - lcv) * 64 + inc + 23] = this.stationGaugePixels[lcv * 16 + inc];
                }
            }
            for (int lcv = 11; lcv < 24 - offset; ++lcv)
            {
                for (int inc = 0; inc < 16; ++inc)
                {
                    this.wallTextures[slotEven][(lcv - 11) * 64 + inc + 23] = this.stationGaugePixels[lcv * 16 + inc];
                }
            }
        }
    }

    /**
     * leverPixels is read as 20 rows of 8 and drawn at columns 28 to 35. Rows 7 to 19 go to rows 0
     * to 12 of the even buffer, and rows 0 to 6 go to the odd buffer upside down. Any nonzero flip
     * reads source row 19 - r in place of r, which turns the lever upside down.
     */
    public void drawLever(int flip, int slot) {
        int slotEven = 26 + 2 * slot;
        int slotOdd = slotEven + 1;
        int groundLevel = 7;
        if (flip == 0)
        {
            for (int lcv = groundLevel; lcv < 20; ++lcv)
            {
                for (int inc = 0; inc < 8; ++inc)
                {
                    this.wallTextures[slotEven][(lcv - groundLevel) * 64 + inc + 28] = this.leverPixels[lcv * 8 + inc];
                }
            }
            for (int lcv = 0; lcv < groundLevel; ++lcv)
            {
                for (int inc = 0; inc < 8; ++inc)
                {
                    this.wallTextures[slotOdd][(groundLevel - 1 - lcv) * 64 + inc + 28] = this.leverPixels[lcv * 8 + inc];
                }
            }
        }
        else
        {
            for (int lcv = groundLevel; lcv < 20; ++lcv)
            {
                for (int inc = 0; inc < 8; ++inc)
                {
                    this.wallTextures[slotEven][(lcv - groundLevel) * 64 + inc + 28] = this.leverPixels[(19 - lcv) * 8 + inc];
                }
            }
            for (int lcv = 0; lcv < groundLevel; ++lcv)
            {
                for (int inc = 0; inc < 8; ++inc)
                {
                    this.wallTextures[slotOdd][(groundLevel - 1 - lcv) * 64 + inc + 28] = this.leverPixels[(19 - lcv) * 8 + inc];
                }
            }
        }
    }

    // Loads weapon and overlay images into pixel tables, and renders the wall faces
    // and wall sprites into the column buffers.
	/**
	 * Each call allocates fresh pixel arrays. A weapon other than 1, 2 or 3 leaves all four tables
	 * zero-filled and sets no flag bit.
	 */
	public void loadWeaponGraphics(int weapon) {

		weaponPixels = new short[900];
		litWeaponPixels = new short[900];
		muzzleFlashPixels = new short[462];
		crosshairPixels = new short[225];

		if (weapon == 1) {
			// If loading fails, the error is only printed and loadedImage keeps what it held (each
			// load here leaves it null). drawImage below then receives that value.
			try {
				loadedImage = Image.createImage("/z1.png");
			} catch (Exception e) {
				e.printStackTrace();
			}

			// The 72x25 sheet holds three regions side by side: weapon 36x25 at x 0 (900 pixels),
			// crosshair 15x15 at x 36 (225) and flash 21x22 at x 51 (462), so 36+15+21 = 72.
			Image z1 = Image.createImage(72, 25);
			Graphics ggs = z1.getGraphics();
			// 0x14 is Graphics.TOP | Graphics.LEFT.
			ggs.drawImage(loadedImage, 0, 0, 0x14);
			loadedImage = null;

			DirectGraphics dr = DirectUtils.getDirectGraphics(ggs);
			// 4444 is DirectGraphics.TYPE_USHORT_4444_ARGB. The scan length equals the width, so
			// rows pack densely into exactly 36*25 entries.
			dr.getPixels(weaponPixels, 0, 36, 0, 0, 36, 25, 4444);
			dr.getPixels(crosshairPixels, 0, 15, 36, 0, 15, 15, 4444);

			// Pixels equal to -256 become 0, which has zero alpha in ARGB 4444 and so draws
			// transparent.
			for (int i = 0; i < weaponPixels.length; ++i) {
				if (weaponPixels[i] == -256) {
					weaponPixels[i] = 0;
				}
			}

			for (int i = 0; i < crosshairPixels.length; ++i) {
				if (crosshairPixels[i] == -256) {
					crosshairPixels[i] = 0;
				}
				if (crosshairPixels[i] == -4096) {
					crosshairPixels[i] = -20736;
				}
			}

			dr.getPixels(muzzleFlashPixels, 0, 21, 51, 0, 21, 22, 4444);

			// No replacement value equals a value tested after it, so each pixel is remapped at
			// most once and the test order does not change the result.
			for (int i = 0; i < muzzleFlashPixels.length; ++i) {
				if (muzzleFlashPixels[i] == -256) {
					muzzleFlashPixels[i] = 0;
				}

				if (muzzleFlashPixels[i] == -241) {
					muzzleFlashPixels[i] = 12130;
				}

				if (muzzleFlashPixels[i] == -16) {
					muzzleFlashPixels[i] = 28514;
				}

				if (muzzleFlashPixels[i] == -3856) {
					muzzleFlashPixels[i] = -24686;
				}

				if (muzzleFlashPixels[i] == -4081) {
					muzzleFlashPixels[i] = -16400;
				}
			}

			// Bit 0 marks weapon 1 as owned. Weapons 2 and 3 use bits 1 and 2, and the other bits are
			// kept.
			ownedWeapons = (byte) (ownedWeapons & ~1 | 1);
		}

		// The sheet layout and remapping match set 1; only the file and the flag bit differ.
		if (weapon == 2) {
			try {
				loadedImage = Image.createImage("/z2.png");
			} catch (Exception e) {
				e.printStackTrace();
			}

			Image z1 = Image.createImage(72, 25);
			Graphics ggs = z1.getGraphics();
			ggs.drawImage(loadedImage, 0, 0, 0x14);

			DirectGraphics dr = DirectUtils.getDirectGraphics(ggs);
			dr.getPixels(weaponPixels, 0, 36, 0, 0, 36, 25, 4444);
			dr.getPixels(crosshairPixels, 0, 15, 36, 0, 15, 15, 4444);
			dr.getPixels(muzzleFlashPixels, 0, 21, 51, 0, 21, 22, 4444);

			loadedImage = null;

			for (int i = 0; i < weaponPixels.length; ++i) {
				if (weaponPixels[i] == -256) {
					weaponPixels[i] = 0;
				}
			}

			for (int i = 0; i < crosshairPixels.length; ++i) {
				if (crosshairPixels[i] == -256) {
					crosshairPixels[i] = 0;
				}
				if (crosshairPixels[i] == -4096) {
					crosshairPixels[i] = -20736;
				}
			}

			for (int i = 0; i < muzzleFlashPixels.length; ++i) {
				if (muzzleFlashPixels[i] == -256) {
					muzzleFlashPixels[i] = 0;
				}

				if (muzzleFlashPixels[i] == -241) {
					muzzleFlashPixels[i] = 12130;
				}

				if (muzzleFlashPixels[i] == -16) {
					muzzleFlashPixels[i] = 28514;
				}

				if (muzzleFlashPixels[i] == -3856) {
					muzzleFlashPixels[i] = -24686;
				}

				if (muzzleFlashPixels[i] == -4081) {
					muzzleFlashPixels[i] = -16400;
				}
			}

			ownedWeapons = (byte) (ownedWeapons & ~2 | 2);
		}

		if (weapon == 3) {
			try {
				loadedImage = Image.createImage("/z3.png");
			} catch (Exception e) {
				e.printStackTrace();
			}

			Image z1 = Image.createImage(72, 25);
			Graphics ggs = z1.getGraphics();
			ggs.drawImage(loadedImage, 0, 0, 0x14);

			DirectGraphics dr = DirectUtils.getDirectGraphics(ggs);
			dr.getPixels(weaponPixels, 0, 36, 0, 0, 36, 25, 4444);
			dr.getPixels(crosshairPixels, 0, 15, 36, 0, 15, 15, 4444);
			dr.getPixels(muzzleFlashPixels, 0, 21, 51, 0, 21, 22, 4444);

			loadedImage = null;

			for (int i = 0; i < weaponPixels.length; ++i) {
				if (weaponPixels[i] == -256) {
					weaponPixels[i] = 0;
				}
			}

			for (int i = 0; i < crosshairPixels.length; ++i) {
				if (crosshairPixels[i] == -256) {
					crosshairPixels[i] = 0;
				}
				if (crosshairPixels[i] == -4096) {
					crosshairPixels[i] = -20736;
				}
			}

			for (int i = 0; i < muzzleFlashPixels.length; ++i) {
				if (muzzleFlashPixels[i] == -256) {
					muzzleFlashPixels[i] = 0;
				}

				if (muzzleFlashPixels[i] == -241) {
					muzzleFlashPixels[i] = 12130;
				}

				if (muzzleFlashPixels[i] == -16) {
					muzzleFlashPixels[i] = 28514;
				}

				if (muzzleFlashPixels[i] == -3856) {
					muzzleFlashPixels[i] = -24686;
				}

				if (muzzleFlashPixels[i] == -4081) {
					muzzleFlashPixels[i] = -16400;
				}
			}

			ownedWeapons = (byte) (ownedWeapons & ~4 | 4);
		}
	}

	/**
	 * overlayPixels is not allocated here. It must already hold the chosen region: 22*23 = 506,
	 * 52*13 = 676 or 50*13 = 650 entries. Other overlayId values do nothing.
	 */
	public void loadOverlay(int overlayId) {

		if (overlayId == 1) {

			try {
				loadedImage = Image.createImage("/oS2.png");
			} catch (Exception e) {
				e.printStackTrace();
			}

			Image piece = Image.createImage(22, 23);
			Graphics gg = piece.getGraphics();
			gg.drawImage(loadedImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			loadedImage = null;

			DirectGraphics directo = DirectUtils.getDirectGraphics(gg);
			directo.getPixels(overlayPixels, 0, 22, 0, 0, 22, 23, 4444);
		}

		if (overlayId == 2) {

			try {
				loadedImage = Image.createImage("/oS1.png");
			} catch (Exception e) {
				e.printStackTrace();
			}

			Image orb = Image.createImage(52, 13);
			Graphics ggo = orb.getGraphics();
			ggo.drawImage(loadedImage, 0, 0, 0x14);
			loadedImage = null;

			DirectGraphics dir = DirectUtils.getDirectGraphics(ggo);
			dir.getPixels(overlayPixels, 0, 52, 0, 0, 52, 13, 4444);
		}
		if (overlayId == 3) {

			try {
				loadedImage = Image.createImage("/oS1.png");
			} catch (Exception e) {
				e.printStackTrace();
			}

			Image orb = Image.createImage(50, 13);
			Graphics ggo = orb.getGraphics();
			// Drawing at (-1, -13) puts the source region starting at (1, 13) into the 50x13
			// buffer.
			ggo.drawImage(loadedImage, -1, -13, 0x14);
			loadedImage = null;

			DirectGraphics dir = DirectUtils.getDirectGraphics(ggo);
			dir.getPixels(overlayPixels, 0, 50, 0, 0, 50, 13, 4444);
		}
	}

	// Draws the layers of every visible cell; which layers and their order depend on the view direction.
	private void drawWalls() {
		// Each tileMap cell packs four 4-bit face fields, zero meaning no face: face 1 in bits
		// 0-3, face 2 in bits 9-12, face 3 in bits 16-19 and face 4 in bits 23-26.
		for (byte loopCount = 0; loopCount < visibleCount; loopCount++) {

			// angleIndex 0..47 selects the faces that can be visible. Other values draw nothing. The
			// depth test is strict, so on equal depth the face drawn first keeps the column.
			switch (angleIndex) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 45:
			case 46:
			case 47:
				if ((tileMap[hitCellRows[loopCount]][hitCellCols[loopCount]] << 12) >>> 28 != 0) {
					drawWallFace(3, hitCellCols[loopCount], hitCellRows[loopCount]);
				}
				if ((tileMap[hitCellRows[loopCount]][hitCellCols[loopCount]] << 5) >>> 28 != 0) {
					drawWallFace(4, hitCellCols[loopCount], hitCellRows[loopCount]);
				}
				if ((tileMap[hitCellRows[loopCount]][hitCellCols[loopCount]] << 19) >>> 28 != 0) {
					drawWallFace(2, hitCellCols[loopCount], hitCellRows[loopCount]);
				}
				break;
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
				if ((tileMap[hitCellRows[loopCount]][hitCellCols[loopCount]] << 12) >>> 28 != 0) {
					drawWallFace(3, hitCellCols[loopCount], hitCellRows[loopCount]);
				}
				if ((tileMap[hitCellRows[loopCount]][hitCellCols[loopCount]] << 5) >>> 28 != 0) {
					drawWallFace(4, hitCellCols[loopCount], hitCellRows[loopCount]);
				}
				break;
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
				if ((tileMap[hitCellRows[loopCount]][hitCellCols[loopCount]] << 5) >>> 28 != 0) {
					drawWallFace(4, hitCellCols[loopCount], hitCellRows[loopCount]);
				}
				if ((tileMap[hitCellRows[loopCount]][hitCellCols[loopCount]] << 28) >>> 28 != 0) {
					drawWallFace(1, hitCellCols[loopCount], hitCellRows[loopCount]);
				}
				if ((tileMap[hitCellRows[loopCount]][hitCellCols[loopCount]] << 12) >>> 28 != 0) {
					drawWallFace(3, hitCellCols[loopCount], hitCellRows[loopCount]);
				}
				break;
			case 16:
			case 17:
			case 18:
			case 19:
			case 20:
				if ((tileMap[hitCellRows[loopCount]][hitCellCols[loopCount]] << 5) >>> 28 != 0) {
					drawWallFace(4, hitCellCols[loopCount], hitCellRows[loopCount]);
				}
				if ((tileMap[hitCellRows[loopCount]][hitCellCols[loopCount]] << 28) >>> 28 != 0) {
					drawWallFace(1, hitCellCols[loopCount], hitCellRows[loopCount]);
				}
				break;
			case 21:
			case 22:
			case 23:
			case 24:
			case 25:
			case 26:
			case 27:
				if ((tileMap[hitCellRows[loopCount]][hitCellCols[loopCount]] << 28) >>> 28 != 0) {
					drawWallFace(1, hitCellCols[loopCount], hitCellRows[loopCount]);
				}
				if ((tileMap[hitCellRows[loopCount]][hitCellCols[loopCount]] << 19) >>> 28 != 0) {
					drawWallFace(2, hitCellCols[loopCount], hitCellRows[loopCount]);
				}
				if ((tileMap[hitCellRows[loopCount]][hitCellCols[loopCount]] << 5) >>> 28 != 0) {
					drawWallFace(4, hitCellCols[loopCount], hitCellRows[loopCount]);
				}
				break;
			case 28:
			case 29:
			case 30:
			case 31:
			case 32:
				if ((tileMap[hitCellRows[loopCount]][hitCellCols[loopCount]] << 28) >>> 28 != 0) {
					drawWallFace(1, hitCellCols[loopCount], hitCellRows[loopCount]);
				}
				if ((tileMap[hitCellRows[loopCount]][hitCellCols[loopCount]] << 19) >>> 28 != 0) {
					drawWallFace(2, hitCellCols[loopCount], hitCellRows[loopCount]);
				}
				break;
			case 33:
			case 34:
			case 35:
			case 36:
			case 37:
			case 38:
			case 39:
				if ((tileMap[hitCellRows[loopCount]][hitCellCols[loopCount]] << 19) >>> 28 != 0) {
					drawWallFace(2, hitCellCols[loopCount], hitCellRows[loopCount]);
				}
				if ((tileMap[hitCellRows[loopCount]][hitCellCols[loopCount]] << 12) >>> 28 != 0) {
					drawWallFace(3, hitCellCols[loopCount], hitCellRows[loopCount]);
				}
				if ((tileMap[hitCellRows[loopCount]][hitCellCols[loopCount]] << 28) >>> 28 != 0) {
					drawWallFace(1, hitCellCols[loopCount], hitCellRows[loopCount]);
				}
				break;
			case 40:
			case 41:
			case 42:
			case 43:
			case 44:
				if ((tileMap[hitCellRows[loopCount]][hitCellCols[loopCount]] << 19) >>> 28 != 0) {
					drawWallFace(2, hitCellCols[loopCount], hitCellRows[loopCount]);
				}
				if ((tileMap[hitCellRows[loopCount]][hitCellCols[loopCount]] << 12) >>> 28 != 0) {
					drawWallFace(3, hitCellCols[loopCount], hitCellRows[loopCount]);
				}
				break;
			}

		}
	}

	// Projects one side of a cell and fills the covered screen columns where it is nearer than what is there.
	private void drawWallFace(int face, int cellX, int cellY) {
		int shift = 0;
		int startX = 0;
		int startY = 0;
		int endX = 0;
		int endY = 0;
		int midX = 0;
		int midY = 0;
		int shadeShift = 0;
		int texBase = 0;
		int texStep = 0;
		int texMid = 0;
		// Each case gives the face's end points in cell units of 256, the shift of its tile field
		// and of the 3-bit shade field just above it, and its texture direction. Faces 3 and 4 run
		// their texture from 63 down.
		switch (face) {
		case 1:
			shift = 28;
			startX = 0;
			startY = 0;
			endX = 256;
			endY = 0;
			midX = 128;
			midY = 0;
			shadeShift = 25;
			texBase = 0;
			texStep = 1;
			texMid = 32;
			break;
		case 2:
			shift = 19;
			startX = 256;
			startY = 0;
			endX = 256;
			endY = 256;
			midX = 256;
			midY = 128;
			shadeShift = 16;
			texBase = 0;
			texStep = 1;
			texMid = 32;
			break;
		case 3:
			shift = 12;
			startX = 256;
			startY = 256;
			endX = 0;
			endY = 256;
			midX = 128;
			midY = 256;
			shadeShift = 9;
			texBase = 63;
			texStep = -1;
			texMid = 31;
			break;
		case 4:
			shift = 5;
			startX = 0;
			startY = 256;
			endX = 0;
			endY = 0;
			midX = 0;
			midY = 128;
			shadeShift = 2;
			texBase = 63;
			texStep = -1;
			texMid = 31;
			break;
		}

		// Tiles 9 to 15 split the face at its midpoint into two 32-texel halves. Tiles 10-13 also
		// refresh a composite tile slot, and 14-15 refresh sprite slot 0 or 1.
		int tile = tileMap[cellY][cellX] << shift >>> 28;
		int midScreenX = 0;
		boolean split = false;

		switch (tile) {
		case 9:
			split = true;
			break;
		case 10:
		case 11:
		case 12:
		case 13:
			updateTile(tile, cellX, cellY);
			split = true;
			break;
		case 14:
		case 15:
			updateSprite(tile - 14, cellX, cellY, face);
			split = true;
			break;
		}

		// projectPoint reports through screenX/screenY, so each result is copied before the next
		// call.
		projectPoint((cellX << 8) + startX, (cellY << 8) + startY);
		int x0 = this.screenX;
		int y0 = this.screenY;

		projectPoint((cellX << 8) + endX, (cellY << 8) + endY);
		int x1 = this.screenX;
		int y1 = this.screenY;

		if (split) {
			projectPoint((cellX << 8) + midX, (cellY << 8) + midY);
			midScreenX = this.screenX;
		}

		// Only faces whose end projects left of their start are drawn. This also keeps width above
		// zero for the divisions below.
		if (x1 < x0) {
			int first = 0;
			int width = x0 - x1;
			int rightWidth = 0;
			int leftWidth = 0;
			// Depth is projected y in fixed point with 10 fraction bits, interpolated from y1 at
			// x1 to y0 at x0. Example: y1 = 40, y0 = 60, width 20 gives a step of 1024, one unit
			// per column.
			int depthStep = (y0 - y1 << 10) / width;

			if (split) {
				rightWidth = x0 - midScreenX;
				leftWidth = midScreenX - x1;
			}

			byte shade = (byte) (tileMap[cellY][cellX] << shadeShift >>> 29);
			// Drawn columns are limited to viewColumnStart..viewColumnEnd-1. leftWidth and rightWidth use the
			// unclipped x0, so a clipped face keeps its texture position.
			if (x1 < viewColumnStart) {
				first = viewColumnStart - x1;
			}

			if (x0 > viewColumnEnd) {
				x0 = viewColumnEnd;
			}

			int last = x0 - x1;

			if (split) {
				for (int col = first; col < last; ++col) {
					int depth = col * depthStep + (y1 << 10);
					int screenCol = x1 + col;
					if (depthBuffer[screenCol] < depth) {
						depthBuffer[screenCol] = depth;

						if (col < leftWidth) {
							// Column word: tile in bits 0-3, texture column 0-63 in bits 6-11, and
							// 0x6000 in bits 13-14. Example for face 1 with leftWidth 10 and col
							// 5: 160/10 = 16. Faces 3 and 4 give 63-16 = 47.
							columnPixels[screenCol] = (short) (tile | texBase + texStep * (col << 5) / leftWidth << 6 | 0x6000);
						} else {
							columnPixels[screenCol] = (short) (tile | texMid + texStep * (col - leftWidth << 5) / rightWidth << 6
									| 0x6000);
						}

						columnShade[screenCol] = shade;
					}
				}

			} else {
				for (int col = first; col < last; ++col) {
					int depth = col * depthStep + (y1 << 10);
					int screenCol = x1 + col;
					if (depthBuffer[screenCol] < depth) {
						depthBuffer[screenCol] = depth;
						// Example: width 20, col 5 gives (5<<6)/20 = 16.
						columnPixels[screenCol] = (short) (tile | (col << 6) / width << 6 | 0x6000);
						columnShade[screenCol] = shade;
					}
				}
			}
		}
	}

	/**
	 * The key is column | row<<5 | face<<10, so column and row must stay below 32. The first match
	 * wins. With no match, the slot is left untouched.
	 */
	private void updateSprite(int slot, int cellX, int cellY, int face) {

		int objectCode = 0;
		int objectWord = 0;
		boolean found = false;
		int placementKey = cellX | cellY << 5 | face << 10;

		for (byte r = 0; r < spriteCount; ++r) {

			if (spriteData[r][3] == placementKey) {
				objectWord = spriteData[r][0];
				objectCode = objectWord & 1023;
				// The low 4 bits hold spriteData[r][4], later passed as picA, and the bits
				// above hold spriteData[r][0].
				spriteKeys[slot] = spriteData[r][4] | objectWord << 4;

				if (objectCode == 15) {
					// Example: spriteData[r][7] = 30 gives (10+30)*22/80 = 11.
					spriteValues[slot] = (byte) ((10 + spriteData[r][7]) * 22 / 80);
				}
				if (objectCode == 14) {
					spriteValues[slot] = (byte) (spriteData[r][7]);
				}
				spriteIndices[slot] = r;
				found = true;
				break;
			}
		}
		// Redraws run only when values differ from the drawn copies. Clearing those copies forces
		// a redraw.
		if (found && spriteKeys[slot] != drawnSpriteKeys[slot]) {
			compositeFrame(objectWord, spriteKeys[slot] & 15, 1, 1, slot);
			drawnSpriteKeys[slot] = spriteKeys[slot];
		}
		if (found && (spriteIndices[slot] != drawnSpriteIndices[slot] || spriteValues[slot] != drawnSpriteValues[slot])) {
			if (objectCode == 15) {
				drawSide(spriteValues[slot], slot);
			}
			if (objectCode == 14) {
				drawLever(spriteValues[slot], slot);
			}

			drawnSpriteIndices[slot] = spriteIndices[slot];
			drawnSpriteValues[slot] = spriteValues[slot];
		}

	}

	private void updateTile(int tile, int xPos, int yPos) {
		// The key is column | row<<5 | tile<<10. It may equal either tileEntries[cnt][0] or [1],
		// and the first match wins.
		int placementKey = xPos | yPos << 5 | tile << 10;
		int splitMode = 0;
		int patternSwitch = 0;
		int entryParams = 0;
		byte decalKey = 0;
		boolean needsRedraw = false;
		for (byte cnt = 0; cnt < tileEntryCount; ++cnt) {
			if (tileEntries[cnt][0] == placementKey || tileEntries[cnt][1] == placementKey) {
				// Fields: bits 0-3 low param, 4-7 high param, 8-11 pending decal, 12-13
				// splitMode, and bit 15 enables the pattern and decal switch.
				entryParams = tileEntries[cnt][2];
				tileParamLow = (byte) (entryParams & 15);
				tileParamHigh = (byte) (entryParams >>> 4 & 15);

				pendingDecal = (byte) (entryParams >>> 8 & 15);

				if (tileParamLow == 1 || tileParamHigh == 1) {
					// Folding stampedDecal in at bit 15 makes a decal change recomposite
					// this slot when either param is 1. The value read is the one before
					// stampWallDecal below.
					decalKey = stampedDecal;
				}

				tileStates[tile - 10] = tileEntries[cnt][0] | decalKey << 15;

				if (tileStates[tile - 10] != drawnTileStates[tile - 10]) {
					needsRedraw = true;
				}

				tileEntryId = (byte) (tileEntries[cnt][0]);

				patternSwitch = entryParams >> 15 & 1;

				splitMode = entryParams >>> 12 & 3;

				break;
			}
		}
		// Only on a new entry. Clearing both sprite slot caches forces them to recomposite on
		// their next update.
		if (patternSwitch == 1 && tileEntryId != lastTileEntryId) {
			patternIndex = (byte) (entryParams >>> 8 & 7);
			for (byte b = 0; b < 2; ++b) {
				drawnSpriteKeys[b] = 0;
				drawnSpriteIndices[b] = -1;
			}

			lastTileEntryId = tileEntryId;
		}
		if (patternIndex != loadedPatternIndex) {
			// Each row is {row offset, column offset, which of the pattern's two 4x8 blocks}.
			// Textures 30 and 31 are 32 wide, and the copy in 31 sits one row lower.
			byte[][] piPos = { { 2, 22, 0 }, { 2, 8, 1 }, { 16, 22, 0 }, { 16, 8, 1 } };

			for (byte b = 0; b < 2; ++b) {
				for (byte j = 0; j < 4; ++j) {
					for (int row = 0; row < 8; ++row) {
						for (int column = 0; column < 4; ++column) {
							wallTextures[30 + (b)][(row + piPos[j][0] + b) * 32 + column + piPos[j][1]] = patternPixels[patternIndex * 2
									+ piPos[j][2]][row * 4 + column];
						}
					}
				}
			}

			loadedPatternIndex = patternIndex;
		}

		// The decal is stamped before the composite below runs.
		if (patternSwitch == 1 && pendingDecal != stampedDecal) {
			stampWallDecal(pendingDecal);
			stampedDecal = pendingDecal;
		}

		if (needsRedraw) {
			compositeFrame(tile, tileParamLow, tileParamHigh, splitMode, 0);
			drawnTileStates[tile - 10] = tileStates[tile - 10];
		}
	}

    /** Updates all dynamic doors */
    private void updateDoors() {
        // Flags are edited in a local copy and written back once at the end of each iteration.
        for (byte idx = 0; idx < doorCount; idx++) {
            int buildPhase = 0;
            int moveStep = 0;
            int flags = doorStates[idx][4];
            int x = doorStates[idx][12];
            int y = doorStates[idx][13];
            // Only doors with word 7 equal to 1 change; flags are still stored back for every
            // door.
            if (doorStates[idx][7] == 1) {
                // Bit 23 clear animates the door; bit 23 set only reports bits 16–17 when they
                // are non-zero.
                if (((flags >> 23) & 1) == 0) {
                    // Bits 14–15 equal to 2 or 3 shift the pinned coordinate by +40 or -40.
                    if (((flags >> 14) & 3) == 2)
                        buildPhase = 40;
                    if (((flags >> 14) & 3) == 3)
                        buildPhase = -40;
                    int currentStep = doorStates[idx][5];

                    // Bit 22 gives the direction. Clear: the step falls by 20 and endpoints move
                    // +20. Set: the step rises by 20 and endpoints move -20.
                    if (((flags >> 22) & 1) == 0) {
                        flags = flags | 0x100;
                        doorStates[idx][6]--;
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
                                        int col = ((doorStates[idx][15]) & 0x1f) + dx;
                                        int row = ((doorStates[idx][15] >> 5) & 0x1f) + dy;
                                        int tile = tileMap[row][col];
                                        int netVal = doorStates[idx][tt];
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
                            // With bit 20 set, reaching step 0 stops the door and sets it to
                            // open next time.
                            if (((flags >> 20) & 1) == 1) {
                                doorStates[idx][7] = 0;
                                flags |= 0x400000;
                            }
                        }
                        // Word 6 drops once per closing tick; at zero or below, bit 22 turns the
                        // door back to opening.
                        if (doorStates[idx][6] <= 0)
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
                                            int col = ((doorStates[idx][15]) & 0x1f) + dx;
                                            int row = ((doorStates[idx][15] >> 5) & 0x1f) + dy;
                                            int tile = tileMap[row][col];
                                            int netVal = doorStates[idx][tt];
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
                            doorStates[idx][7] = 0;
                            doorStates[idx][6] = 80;
                            flags = flags & ~0x400000 & ~0x100 & ~0x1000;
                            buildPhase = 0;
                        }
                    }
                    doorStates[idx][5] = currentStep;
                    // Bit 21 selects one segment, or two halves (endpoints 0–3 and 8–11) moving by
                    // moveStep >> 1, exactly ±10, in opposite directions. Bit 24 selects which
                    // coordinate moves while the other is pinned to word 25 plus the offset.
                    switch ((flags >> 21) & 1) {

                        case 0:
                            switch ((flags >> 24) & 1) {
                                case 0:
                                    doorStates[idx][0] += moveStep;
                                    doorStates[idx][2] += moveStep;
                                    doorStates[idx][1] = doorStates[idx][3] = doorStates[idx][25] + buildPhase;
                                    break;
                                case 1:
                                    doorStates[idx][1] += moveStep;
                                    doorStates[idx][3] += moveStep;
                                    doorStates[idx][0] = doorStates[idx][2] = doorStates[idx][25] + buildPhase;
                                    break;
                            }
                            break;
                        case 1:

                            switch ((flags >> 24) & 1) {
                                case 0:
                                    doorStates[idx][0] -= moveStep >> 1;
                                    doorStates[idx][2] -= moveStep >> 1;

                                    doorStates[idx][8] += moveStep >> 1;
                                    doorStates[idx][10] += moveStep >> 1;

                                    doorStates[idx][1] = doorStates[idx][3] = doorStates[idx][9] = doorStates[idx][11] = doorStates[idx][25]
                                            + buildPhase;
                                    break;
                                case 1:
                                    doorStates[idx][1] += moveStep >> 1;
                                    doorStates[idx][3] += moveStep >> 1;

                                    doorStates[idx][9] -= moveStep >> 1;
                                    doorStates[idx][11] -= moveStep >> 1;

                                    doorStates[idx][0] = doorStates[idx][2] = doorStates[idx][8] = doorStates[idx][10] = doorStates[idx][25]
                                            + buildPhase;

                                    break;
                            }
                            break;
                    }
                } else if (((flags >> 16) & 3) != 0) {
                    // messagePending is raised only on the report that first sets lockedMessageSource to 10.
                    if (lockedMessageSource != 10) {
                        messagePending = true;
                        lockedMessageSource = 10;
                    }
                    switch ((flags >> 16) & 3) {
                        case 1:
                            pendingMessageType = 1;
                            break;
                        case 2:
                            pendingMessageType = 2;
                            break;
                        case 3:
                            pendingMessageType = 3;
                            break;
                    }
                    // Clearing word 7 makes the report fire once.
                    doorStates[idx][7] = 0;
                }
            }
            doorStates[idx][4] = flags;
        }
    }

    /** Projects the visible doors into the per-column buffers */
    private void drawDoors() {
        for (int i = 0; i < visibleDoorCount; i++) {

            // visibleDoors holds 1-based indices; an entry of 0 gives -1 and throws
            // ArrayIndexOutOfBoundsException.
            int door = visibleDoors[i] - 1;

            int flags = doorStates[door][4];
            int x = doorStates[door][12];
            int y = doorStates[door][13];

            // A door whose step is 0 draws nothing, and its flags are stored back unchanged.
            if ((doorStates[door][5]) != 0) {
                int leftColorBase = 15;
                int rightColorBase = 15;
                int leftMode = 5;
                int rightMode = 5;
                if (((flags >>> 30) & 1) != 0) {
                    leftColorBase = 0;
                    leftMode = 6;
                }
                if (((flags >>> 31) & 1) != 0) {
                    rightColorBase = 0;
                    rightMode = 6;
                }
                int texShift = 6;
                int rightTexStep = 1;
                int rightTexStart = 0;
                int leftTexStep = 1;
                int leftTexStart = 0;
                // Split doors use texShift 5, giving 0..31 per half, and one face per half runs
                // reversed so the texture mirrors across the two segments.
                if (((doorStates[door][4] >> 21) & 1) == 1) {
                    texShift = 5;
                    leftTexStep = -1;
                    leftTexStart = 31;
                }

                // Runs once at offset 0 for a single segment, or at 0 and 8 when bit 21 is set,
                // reading endpoints 0–3 and then 8–11.
                for (int segmentBase = 0; segmentBase <= ((doorStates[door][4] >> 21) & 1) * 8; segmentBase += 8) {
                    if (segmentBase == 8) {
                        rightTexStep = -1;
                        rightTexStart = 31;
                        leftTexStep = 1;
                        leftTexStart = 0;
                    }

                    projectPoint(doorStates[door][segmentBase], doorStates[door][segmentBase + 1]);

                    int firstX = screenX;
                    int firstXEnd = screenX;
                    int firstY = screenY;

                    projectPoint(doorStates[door][segmentBase + 2],
                            doorStates[door][segmentBase + 3]);
                    int secondXEnd = screenX;
                    int secondX = screenX;
                    int secondY = screenY;

                    // Bit 11 marks that the door was projected in this pass.
                    flags |= 0x800;

                    if (secondX < firstXEnd) {
                        int start = 0;
                        int span = firstXEnd - secondX;

                        int color = (flags & 0xf) + leftColorBase;
                        // The slope is 10-bit fixed point: a rise of 6 over a span of 12 gives (6
                        // << 10) / 12 = 512, half a unit per column. span is at least 1 here, so
                        // there is no division by zero.
                        int slope = ((firstY - secondY) << 10) / span;
                        flags |= 0x8000000;

                        // Bits 27–29 form an edge detector. Bit 27 was just set for the left face,
                        // so the test passes when bits 28–29 are clear or hold the right-face mark
                        // (binary 101). The tile writes then run once per switch of visible face,
                        // and bits 28–29 become 01.
                        if (((flags >> 28) & 3) == 0 || ((flags >> 27) & 7) == 5) {

                            switch (((flags >> 25) & 3)) {
                                // On the left face, case 1 stores word 27 and the fields from bits
                                // 21–26 of word 15, and only while flag bit 8 is clear. Case 2
                                // stores word 26 and bits 15–20 unconditionally. The right face
                                // swaps these pairings.
                                case 1:
                                    if ((flags & 0x100) == 0) {
                                        tileMap[y][x] = ((
                                                tileMap[y][x] & ~0x7fe07f)
                                                | doorStates[door][27]);

                                        if (((flags >> 24) & 1) == 0) {
                                            // With bit 24 clear the neighbours are x-1 and x+1,
                                            // with it set y-1 and y+1, so the tile at x,y must not
                                            // lie on the map edge. x-1 gets bits 13–15, x+1 bits
                                            // 27–29, y-1 bits 20–22 and y+1 bits 4–6.
                                            tileMap[y][x - 1] = ((
                                                    tileMap[y][x - 1] & ~0xe000)
                                                    | ((doorStates[door][15] >> 21) & 7) << 13);
                                            tileMap[y][x + 1] = ((
                                                    tileMap[y][x + 1] & 0xc7ffffff)
                                                    | ((doorStates[door][15] >> 24) & 7) << 27);
                                        } else {
                                            tileMap[y - 1][x] = ((
                                                    tileMap[y - 1][x] & ~0x700000)
                                                    | ((doorStates[door][15] >> 21) & 7) << 20);
                                            tileMap[y + 1][x] = ((
                                                    tileMap[y + 1][x] & ~0x70)
                                                    | ((doorStates[door][15] >> 24) & 7) << 4);
                                        }
                                    }
                                    break;

                                case 2:
                                    tileMap[y][x] = ((
                                            tileMap[y][x] & ~0x7fe07f)
                                            | doorStates[door][26]);

                                    if (((flags >> 24) & 1) == 0) {
                                        tileMap[y][x - 1] = ((
                                                tileMap[y][x - 1] & ~0xe000)
                                                | ((doorStates[door][15] >> 15) & 7) << 13);
                                        tileMap[y][x + 1] = ((
                                                tileMap[y][x + 1] & 0xc7ffffff)
                                                | ((doorStates[door][15] >> 18) & 7) << 27);
                                    } else {
                                        tileMap[y - 1][x] = ((
                                                tileMap[y - 1][x] & ~0x700000)
                                                | ((doorStates[door][15] >> 15) & 7) << 20);
                                        tileMap[y + 1][x] = ((
                                                tileMap[y + 1][x] & ~0x70)
                                                | ((doorStates[door][15] >> 18) & 7) << 4);
                                    }

                                    break;
                            }
                            flags = (flags & 0xcfffffff) | 0x10000000;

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
                            // The larger depth wins; on a tie, the door later in visibleDoors
                            // overwrites.
                            if (depthBuffer[column] <= depth) {
                                depthBuffer[column] = depth;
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
                        int color = ((flags >> 4) & 0xf) + rightColorBase;
                        int slope = ((secondY - firstY) << 10) / (span);
                        flags = (flags & 0xf7ffffff);

                        // Mirror of the left-face test: bit 27 was just cleared, so 010 means the
                        // left face was marked last; bits 28–29 become 10 afterwards.
                        if (((flags >> 28) & 3) == 0 || ((flags >> 27) & 7) == 2) {

                            switch (((flags >> 25) & 3)) {
                                case 1:
                                    tileMap[y][x] = ((
                                            tileMap[y][x] & ~0x7fe07f)
                                            | doorStates[door][26]);

                                    if (((flags >> 24) & 1) == 0) {
                                        tileMap[y][x - 1] = ((
                                                tileMap[y][x - 1] & ~0xe000)
                                                | ((doorStates[door][15] >> 15) & 7) << 13);
                                        tileMap[y][x + 1] = ((
                                                tileMap[y][x + 1] & 0xc7ffffff)
                                                | ((doorStates[door][15] >> 18) & 7) << 27);
                                    } else {
                                        tileMap[y - 1][x] = ((
                                                tileMap[y - 1][x] & ~0x700000)
                                                | ((doorStates[door][15] >> 15) & 7) << 20);
                                        tileMap[y + 1][x] = ((
                                                tileMap[y + 1][x] & ~0x70)
                                                | ((doorStates[door][15] >> 18) & 7) << 4);
                                    }

                                    break;

                                case 2:
                                    if ((flags & 0x100) == 0) {
                                        tileMap[y][x] = ((
                                                tileMap[y][x] & ~0x7fe07f)
                                                | doorStates[door][27]);
                                        if (((flags >> 24) & 1) == 0) {
                                            tileMap[y][x - 1] = ((
                                                    tileMap[y][x - 1] & ~0xe000)
                                                    | ((doorStates[door][15] >> 21) & 7) << 13);
                                            tileMap[y][x + 1] = ((
                                                    tileMap[y][x + 1] & 0xc7ffffff)
                                                    | ((doorStates[door][15] >> 24) & 7) << 27);
                                        } else {
                                            tileMap[y - 1][x] = ((
                                                    tileMap[y - 1][x] & ~0x700000)
                                                    | ((doorStates[door][15] >> 21) & 7) << 20);
                                            tileMap[y + 1][x] = ((
                                                    tileMap[y + 1][x] & ~0x70)
                                                    | ((doorStates[door][15] >> 24) & 7) << 4);

                                        }

                                    }
                                    break;
                            }
                            flags = (flags & 0xcfffffff) | 0x20000000;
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
                            if (depthBuffer[column] <= depth) {

                                depthBuffer[column] = depth;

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

            doorStates[door][4] = flags;
        }
    }

	private void fillOutputBuffer() {
		for (int i = viewColumnStart; i < viewColumnEnd; i++) {
			short a = columnPixels[i];
			// The unsigned shift keeps this non-negative, so wallHeightBias (2) keeps the divisor
			// above zero.
			int limit = (depthBuffer[i] >>> 0xa) + wallHeightBias;
			int d0 = a >>> 12;
			int d1 = a >>> 6;
			// The low 6 bits must be 1..19, because pairTable has 19 rows and 0 would index -1.
			int d2 = (a & 0x3f) - 1;
			d0 &= 0x3f;
			d1 &= 0x3f;
			byte b1 = pairTable[d2][0];
			byte b2 = pairTable[d2][1];

			int d3;
			if (darkMode)
				d3 = 0xff00;
			else
				d3 = wallLightMasks[columnShade[i]];

			short[] rowPlus = wallTextures[b1];
			short[] rowMinus = wallTextures[b2];

			int dy = limit > viewHalfHeight ? viewHalfHeight : limit;

			// Each column is drawn outwards from the middle row, upwards and downwards at once.
			int p1 = (i << 1) | 0x1380;
			int p2 = p1 + 0x80;
			// With dy clamped to 40, p2 fills rows 40 to 79 and p1 fills rows 39 down to 0, so
			// pixels needs at least 80 * 0x80 entries.
			int bottom = 0x1400 + (dy << 7);
			int fraction = 0;
			while (p2 < bottom) {
				// fraction is 32 * k with k < dy <= limit, so frac stays in 0..31. For example,
				// limit 20 and k 19 give 608 / 20 = 30.
				int frac = fraction / limit;
				int index = ((frac << d0) | d1);
				d2 = d3 & rowPlus[index];

				pixels[p2 + 1] = pixels[p2] = (short) d2;
				p2 += 0x80;

				d2 = rowMinus[index];

				pixels[p1 + 1] = pixels[p1] = (short) (d2 & d3);
				p1 -= 0x80;

				fraction += 32;
			}
		}
	}

	private void loadHpTable(int mapIndex) throws IOException {
		DataInputStream stream = new DataInputStream(getClass()
				.getResourceAsStream(String.valueOf(String.valueOf(new StringBuffer("/hp").append(mapIndex).append(".l")))));

		// Skips a 0x88-byte header, then reads 32 * 32 ints (4096 bytes).
		for (int i = 0; i < 0x88; i++) {
			stream.readByte();
		}

		tileMap = new int[32][32];
		for (int j = 0; j < tileMap.length; j++) {
			for (int k = 0; k < tileMap[j].length; k++) {
				tileMap[j][k] = stream.readInt();
			}
		}
		stream.close();
	}

	private void loadLevel(byte level, boolean isNewGame) throws IOException {
		DataInputStream stream = new DataInputStream(getClass()
				.getResourceAsStream(String.valueOf(String.valueOf(new StringBuffer("/").append(level + 1).append(".l")))));

		for (int i = 0; i < 0x88; i++) {
			stream.readByte();
		}

		if (isNewGame) {
			angleIndex = stream.readByte();
			playerX = stream.readShort();
			playerY = stream.readShort();
		} else {
			stream.readByte();
			stream.readShort();
			stream.readShort();
		}

		// Section counts are signed bytes, so each section holds at most 127 entries.
		spriteData = new int[stream.readByte()][];
		for (int j = 0; j < spriteData.length; j++) {
			spriteData[j] = new int[stream.readByte()];
			for (int k = 0; k < spriteData[j].length; k++) {
				spriteData[j][k] = stream.readInt();
			}
		}

		doorDefs = new byte[stream.readByte()][14];
		for (int l = 0; l < doorDefs.length; l++) {
			for (int i2 = 0; i2 < 0xe; i2++) {
				doorDefs[l][i2] = stream.readByte();
			}
		}

		doorCellDeltas = new int[stream.readByte()][9];
		for (int startRow = 0; startRow < doorCellDeltas.length; startRow++) {
			for (int startCol = 0; startCol < doorCellDeltas[0].length; startCol++) {
				doorCellDeltas[startRow][startCol] = stream.readInt();
			}
		}

		tileEntries = new int[stream.readByte()][3];
		for (int startRow = 0; startRow < tileEntries.length; startRow++) {
			for (int startCol = 0; startCol < tileEntries[0].length; startCol++) {
				tileEntries[startRow][startCol] = stream.readInt();
			}
		}
		stream.close();
	}

	/*
	 * syncSettings acts as a bridge between the game's internal variables and
	 * persistent storage (the RMS).
	 * 
	 * @param write true writes record 1 from memory, false reads it back
	 * into memory (creating it with the default values on the first run).
	 * 
	 * @param progressOnly when writing: true stores currentLevel in byte 0, false
	 * stores the option flags and languageIndex in bytes 1 to 5.
	 */
	public void syncSettings(boolean write, boolean progressOnly) {

		// Initialize the RecordStore object to null
		RecordStore rmsStore = null;

		try {

			// true creates the record store "rl3ddw" on the first run.

			rmsStore = RecordStore.openRecordStore("rl3ddw", true);

			if (write) {

				if (progressOnly)
					// Set save data
					saveData[0] = currentLevel;
				else {

					// Set the option flags
					saveData[1] = (byte) (smallViewSelected ? 1 : 0);
					saveData[2] = (byte) (soundOn ? 1 : 0);
					saveData[3] = (byte) (musicEnabled ? 1 : 0);
					saveData[4] = (byte) (vibrationOn ? 1 : 0);
					saveData[5] = languageIndex;
				}
				// Write the local byte array (saveData) into Record ID 1.
				rmsStore.setRecord(1, saveData, 0, 6);
			} else {

				// Check if the game has been saved before.
				if (rmsStore.getNumRecords() > 0) {
					// Read the stored data from Record ID 1 back into the local
					// array.
					saveData = rmsStore.getRecord(1);
				} else {

					// Store the default values as the first record.
					rmsStore.addRecord(saveData, 0, 6);
				}

				// Restore the read values (from the byte array) back into the
				// game's operational boolean flags.
				smallViewSelected = (saveData[1] != 0);
				soundOn = (saveData[2] != 0);
				musicEnabled = (saveData[3] != 0);
				vibrationOn = (saveData[4] != 0);

				languageIndex = saveData[5];
			}
		} catch (Exception ex) {

			// Prints any error to the console.
			System.out.println(ex);
		} finally {
			try {

				rmsStore.closeRecordStore();
			} catch (Exception e) {
				// Ignore any exceptions during the closing of the store.
			}
		}
	}

	private void loadMidiFiles() throws Exception {
		DataInputStream mainMidi = new DataInputStream(getClass().getResourceAsStream("hudba.mid"));
		// Each buffer is sized from available() before any read, and readFully then fills exactly
		// that many bytes. The index order here is the track index used by playMusic.
		midiTracks[0] = new byte[mainMidi.available()];

		DataInputStream bonusMidi = new DataInputStream(getClass().getResourceAsStream("bonus.mid"));
		midiTracks[1] = new byte[bonusMidi.available()];

		DataInputStream shotMidi = new DataInputStream(getClass().getResourceAsStream("samopal.mid"));
		midiTracks[2] = new byte[shotMidi.available()];

		mainMidi.readFully(midiTracks[0]);
		bonusMidi.readFully(midiTracks[1]);
		shotMidi.readFully(midiTracks[2]);

		try {
			mainMidi.close();
			bonusMidi.close();
			shotMidi.close();
		} catch (Exception ex) {
		}
	}

	private void playMusic(int trackIndex) {
		try {
			// -1 only stops the current player. Asking for the current track rewinds and restarts
			// it without rebuilding; another track closes the old player.
			if (trackIndex != -1 && currentTrack != trackIndex) {
				currentTrack = (byte) trackIndex;
				Player newPlayer = Manager.createPlayer(new ByteArrayInputStream(midiTracks[trackIndex]), "audio/midi");
				newPlayer.realize();
				newPlayer.prefetch();
				if (trackIndex == 0) {
					// Track 0 (hudba.mid) loops forever, and the others play once.
					newPlayer.setLoopCount(-1);
				} else {
					newPlayer.setLoopCount(1);
				}
				if (player != null) {
					player.close();
				}
				player = null;
				player = newPlayer;
			}

			if (player.getState() == Player.STARTED) {
				player.stop();
				player.setMediaTime(0L);
			}

			if (trackIndex != -1) {
				player.start();
			}
		} catch (MediaException e) {
			System.out.println(e);
		} catch (Exception e) {
			System.out.println(e);
		}
	}

	private void loadLanguage() {
		short[] ch = readUtf8Chars("/lang.txt");
		// 25 shorts hold up to 8 entries of code, code and comma position.
		short[] entryData = new short[25];
		int writeIndex = 0;
		frameCounter = 0;
		while (frameCounter < ch.length) {
			// Each comma (44) marks one entry. The two characters before it form the code and the
			// text runs to the CR (13). For example, "en,English" gives "en" and "English".
			if (ch[frameCounter] == 44) {
				entryData[writeIndex] = ch[frameCounter - 2];
				entryData[writeIndex + 1] = ch[frameCounter - 1];
				entryData[writeIndex + 2] = frameCounter;
				writeIndex += 3;
			}
			frameCounter++;
		}

		labelGroups = new String[2][writeIndex / 3];
		frameCounter = 0;

		// Stops at the first empty slot, so the entry count is limited by entryData, not
		// labelGroups.
		while (entryData[frameCounter] != 0) {
			labelGroups[0][frameCounter / 3] = String.valueOf(String.valueOf(
					new StringBuffer(String.valueOf(String.valueOf((char) entryData[frameCounter])))
							.append("").append((char) entryData[frameCounter + 1])));
			int namePos = entryData[frameCounter + 2] + 1;
			labelGroups[1][frameCounter / 3] = "";
			while (namePos < ch.length && ch[namePos] != 13) {
				labelGroups[1][frameCounter / 3] = String
						.valueOf(String.valueOf(labelGroups[1][frameCounter / 3]))
						.concat(String.valueOf(String.valueOf((char) ch[namePos])));
				namePos++;
			}
			frameCounter += 3;
		}
	}

	private void setLanguage(String languageCode) {
		short[] ch = readUtf8Chars(String.valueOf(String.valueOf(new StringBuffer("/text-").append(languageCode).append(".txt"))));
		int charPos = 0;
		frameCounter = 0;

		while (frameCounter < texts.length) {
			texts[frameCounter] = "";

			// Every one of the 58 lines must end in CR LF, including the last, and the two bytes
			// are skipped below.
			while (ch[charPos] != 13 && ch[charPos + 1] != 10) {
				texts[frameCounter] = String.valueOf(String.valueOf(texts[frameCounter])).concat(String
						.valueOf(String.valueOf((char) ch[charPos++])));
			}

			charPos += 2;
			frameCounter++;
		}
	}

	private byte[] readResource(String path) {
		// Returns null when the resource is absent or a read fails, and partial data is dropped.
		byte[] data = null;
		ByteArrayOutputStream byteStream = null;
		InputStream is = null;
		try {
			is = getClass().getResourceAsStream(path);
			if (is != null) {
				byteStream = new ByteArrayOutputStream();
				int byteRead = is.read();

				while (byteRead >= 0) {
					byteStream.write(byteRead);
					byteRead = is.read();
				}
				data = byteStream.toByteArray();
			}
		} catch (Exception ex) {
		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (Exception ex) {
			}
			try {
				if (byteStream != null) {
					byteStream.close();
				}
			} catch (Exception ex) {
			}
		}
		return data;
	}

	private short[] readUtf8Chars(String path) {
		byte[] rawData = readResource(path);
		// Every character consumes at least one byte, so rawData.length bounds the count.
		short[] chars = new short[rawData.length];
		frameCounter = 0;
		int charIndex = 0;

		while (frameCounter < rawData.length) {
			short firstByte = (short) (rawData[frameCounter] & 0xff);

			switch (firstByte >> 5) {
				case 0:
				case 1:
				case 2:
				case 3:
					chars[charIndex++] = firstByte;
					frameCounter++;
					break;
				case 6:
					// Two-byte form, for example, 0xC3 0xA1 gives (3 << 6) | 0x21 = 0xE1.
					chars[charIndex++] = (short) (((firstByte & 0x1f) << 6)
							| (0x3f & rawData[frameCounter + 1]));
					frameCounter += 2;
					break;
				case 7:
					chars[charIndex++] = (short) (((firstByte & 15) << 12)
							| ((0x3f & rawData[frameCounter + 1]) << 6)
							| ((0x3f & rawData[frameCounter + 2]) << 0));
					frameCounter += 3;
					break;
			}
		}

		// The first decoded character is dropped.
		short[] result = new short[charIndex - 1];
		System.arraycopy(chars, 1, result, 0, charIndex - 1);
		return result;
	}
}
