import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public class GameCanvas extends Canvas implements Runnable {

    public Player player;
    public byte[][] frameData = new byte[][]{null, null, null};
    public Image lmImage;
    // progress of the hidden key sequence handled in keyReleased
    public byte cheatStep;
    public int[] clipRect = {0, 0, 160, 160};
    public byte selectedIndex;
    public byte pendingLanguage;
    public String[][] languageTable;
    public byte menuSelection;
    public byte optionSelection;
    public byte menuState;
    public byte scrollLine;
    public byte maxScrollLine = 20;
    public byte auxByte;
    /**
     * Index 0 is the highest level the level picker offers. While it is 0, the main menu's first
     * entry skips the picker and goes straight to state 6.
     */
    public byte[] saveData = {0, 0, 1, 1, 1, -1};
    public byte stageStep;
    public boolean jType;
    public boolean mute;
    public boolean musicEnabled;
    public boolean tileSwap;
    public boolean cask;
    public boolean renderMode;
    public boolean candraw;
    public boolean inited;
    public boolean hit;
    public boolean keyFire;
    public boolean gravityOn;
    public short[] x_tab = new short[66];
    public short[] y_tab = new short[66];
    public short[] height_tab = new short[66];
    public short[] width_tab = new short[66];
    public byte upperBound = 39;
    public byte lowerBound = 4;
    public short[][] digit_buf_0 = new short[10][121];
    public short[][] digit_buf_1 = new short[10][64];
    public byte[][] tileStates = new byte[32][32];
    public byte[] tuneData0 = {2, 74, 58, 64, 4, 0, 21, 28, -60, 28, -71, 11, -100, -71, 11, -100, -71, 11, -100, -72, 0};
    public byte[] tuneData1 = {2, 74, 58, 64, 4, 0, 19, 28, -60, 26, -71, -53, -92, -115, -55, -36, -83, -64, 0};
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
    public boolean firePressed;
    public boolean levelStarting;
    public boolean gameResumed = true;
    public boolean locked;
    public boolean chasing;
    public boolean exitOpen;
    public boolean medit;
    public boolean musicState = true;
    public boolean canRepaint;
    public boolean fading;
    public boolean modeToggle;
    public boolean activeMode;
    public boolean selectedMode;
    public boolean levelComplete;
    public boolean levelFailed;
    public boolean bonusTaken;
    public boolean extraTilesLoaded;
    public Image ic;
    public Image kImage;
    public Image splashImage;
    public Image lang2;
    /**
     * final fixes only the reference. resetState writes row 4, and because the table is static,
     * every instance sees that change.
     */
    public static final byte[][] pairTable = {{0, 1}, {2, 3}, {4, 5}, {6, 7}, {8, 9}, {10, 11}, {12, 13},
            {14, 15}, {16, 17}, {18, 19}, {20, 21}, {22, 23}, {24, 25}, {26, 27}, {28, 29}, {30, 31}, {32, 33},
            {34, 35}, {36, 37}};
    public int startTime;
    public int cellValue;
    public int lastLight;
    public byte currentLevel;
    public byte selectedLevel;
    public short progressCounter;
    public boolean stageFlag;
    public final byte sco1;
    public int[] xp;
    public int[] yp;
    public byte[] mx;
    public byte[] timers;
    public byte[] frm;
    public byte[] extraFrame;
    public int[] random;
    public int[] scores;
    public byte stamp2;
    public byte attrStep;
    public byte baseAttr;
    public byte attr0;
    public byte attr1;
    public byte attr2;
    public int sc;
    public int cursorPos;
    public byte[] levelFlags;
    public int[][] actorData;
    public short[] fadeMasks;
    public short[] dimMasks;
    public byte[] bitmapA;
    public byte[] bitmapB;
    public int[] colorBuffer;
    public short[] debugPixels;
    public byte[] columnShade;
    public byte[] channelOrder;
    public short[] pixels;
    public short[][] mapData;
    public short[][] sliceData;
    public short[] smallIcon0;
    public short[] smallIcon1;
    public short[] smallIcon2;
    public short[] imageData;
    public int[][] levelTiles;

    /**
     * Full first-time load: asset ranges 0-9 and 10-11, then resetState, then the m and k images.
     * resetState runs before m.png and k.png are loaded, so it must not rely on ic or kImage.
     */
    private void loadImages() throws Exception {
        loadAssets(0, 9);
        loadAssets(10, 11);

        for (int i = 0; i < debugPixels.length; ++i) {
            debugPixels[i] = 1;
        }

        resetState();

        ic = Image.createImage("/m.png");
        kImage = Image.createImage("/k.png");
    }

    /**
     * Prepares the level in selectedLevel and sets inited only once everything else is done.
     * Called from both loadImages and onSurfaceReady.
     */
    private void resetState() {
        // Undoes the extra tile set: rows 10-15 get fresh 2048-entry buffers, asset pairs 0-1, 2-3
        // and 8-9 are reloaded, and pairTable row 4 goes back to {8, 9}.
        if (extraTilesLoaded) {
            for (int tgtIdx = 10; tgtIdx < 16; tgtIdx++) {
                mapData[tgtIdx] = new short[2048];
            }
            loadAssets(0, 1);
            loadAssets(2, 3);
            loadAssets(8, 9);

            tileSwap = false;
            extraTilesLoaded = false;
            pairTable[4][0] = 8;
            pairTable[4][1] = 9;
        }

        lastLight = -1;
        cask = false;
        candraw = false;

        // The old buffer is dropped here and a 19360-entry one is allocated at the end, so the two
        // are never referenced at the same time.
        pixels = null;

        stamp2 = 1;

        loadTileSet(1);
        timers[0] = -1;
        timers[1] = -1;

        currentLevel = selectedLevel;
        stageFlag = false;
        stageStep = 0;

        // Only level 2 gets the extra buildLevel(3) step.
        switch (currentLevel) {
            case 2:
                buildLevel(3);
                break;
            default:
                break;
        }
        sc = 99;
        cursorPos = 0;
        progressCounter = 0;
        bonusTaken = false;
        levelFailed = false;
        levelComplete = false;
        levelStarting = true;
        baseAttr = 36;
        attrStep = 1;
        attr0 = 12;
        attr1 = 0;
        attr2 = 0;
        for (int tgtIdx = 0; tgtIdx < 2; ++tgtIdx) {
            scores[tgtIdx] = 0;
        }

        resetObjects();
        initStageData(true);

        // This is a fresh array, built from levelTiles as they stand after initStageData(true), so
        // it must stay after that call.
        tileStates = new byte[32][32];

        for (int tgtIdx = 0; tgtIdx < 32; tgtIdx++) {
            for (int maxIdx = 0; maxIdx < 32; maxIdx++) {
                // Bits 7-8 of each tile pick its starting state: 1 gives state 2, 2 gives state 3,
                // and 0 or 3 leave the fresh array's 0. For example, 0x80 yields 1 and state 2,
                // while 0x180 yields 3 and stays 0.
                if ((levelTiles[tgtIdx][maxIdx] >> 7 & 0x0003) == 1) {
                    tileStates[tgtIdx][maxIdx] = 2;
                }
                if ((levelTiles[tgtIdx][maxIdx] >> 7 & 0x0003) == 2) {
                    tileStates[tgtIdx][maxIdx] = 3;
                }
            }
        }

        pixels = new short[19360];

        // Set last. togglePause restarts music only while inited is false.
        inited = true;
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
        sco1 = 95;

        xp = new int[4];
        yp = new int[4];
        mx = new byte[2];
        timers = new byte[2];
        frm = new byte[2];
        extraFrame = new byte[2];
        random = new int[2];
        scores = new int[2];
        levelFlags = new byte[3];
        actorData = new int[11][28];
        fadeMasks = new short[]{-4097, -8193, -12289, -20481, -28673, 28671, 20479, 16383};
        dimMasks = new short[]{-4097, -8193, -16385, -24577, 32767, 24575, 16383, 12287};

        bitmapA = new byte[180];
        bitmapB = new byte[180];
        colorBuffer = new int[88];

        debugPixels = new short[88];
        columnShade = new byte[88];
        channelOrder = new byte[11];
        mapData = new short[38][2048];
        sliceData = new short[8][1024];
        smallIcon0 = new short[54];
        smallIcon1 = new short[54];
        smallIcon2 = new short[54];
        imageData = new short[720];

        syncSettings(false, false);
        loadLanguage();
        // A negative selectedIndex after loading counts as no stored language. Index 0 is used,
        // and the language picker (state 10) opens instead of the main menu.
        if (selectedIndex < 0) {
            selectedIndex = 0;
            menuState = 10;
        } else {
            menuState = 0;
        }
        pendingLanguage = selectedIndex;
        // Row 0 of languageTable is indexed by language number, while the pickers wrap on the
        // length of row 1, so row 0 must be at least as long as row 1.
        setLanguage(languageTable[0][selectedIndex]);

        tuneData1 = null;
        tuneData0 = null;

        // Every row gets a fresh 2048-entry buffer, then rows 30-35 are cut to 1024 entries.
        // resetState later restores only rows 10-15.
        for (int i = 0; i < 38; ++i) {
            mapData[i] = new short[2048];
        }

        for (int i = 30; i < 36; ++i) {
            mapData[i] = new short[1024];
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
            ds.getPixels(x_tab, 0, 9, 80, 0, 9, 5, 4444);
            ds.getPixels(y_tab, 0, 9, 80, 5, 9, 5, 4444);
            ds.getPixels(height_tab, 0, 5, 89, 0, 5, 9, 4444);
            ds.getPixels(width_tab, 0, 5, 94, 0, 5, 9, 4444);
            // The three 5x7 icons sit at y 13-19 and x 0, 6 and 12, with a one-pixel gap between
            // them. They use the alpha-less 444 format, so the transparency passes below skip
            // them.
            ds.getPixels(smallIcon0, 0, 5, 0, 13, 5, 7, DirectGraphics.TYPE_USHORT_444_RGB);
            ds.getPixels(smallIcon1, 0, 5, 6, 13, 5, 7, DirectGraphics.TYPE_USHORT_444_RGB);
            ds.getPixels(smallIcon2, 0, 5, 12, 13, 5, 7, DirectGraphics.TYPE_USHORT_444_RGB);

            for (int i = 0; i < 10; i++) { // 10 tiles across
                // Glyph i is copied from x = i*8, so glyph 3 comes from x 24-31. Only the first 64
                // entries of each 121-entry row are written.
                ds.getPixels(digit_buf_0[i], 0, 8, i * 8, 0, 8, 8, DirectGraphics.TYPE_USHORT_4444_ARGB);
            }

            for (int i = 0; i < 10; i++) { // 10 aux tiles across
                // The small glyphs sit on the row below, at y 8-12, with glyph i at x = i*5 (glyph
                // 3 at x 15-19). Each fills 25 of its row's 64 entries.
                ds.getPixels(digit_buf_1[i], 0, 5, i * 5, 8, 5, 5, DirectGraphics.TYPE_USHORT_4444_ARGB);
            }

            splash = null;
            sg = null;
            ds = null;
            lang2 = Image.createImage("/sp60.png");
            lmImage = Image.createImage("/lm.png");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // opaque-black pixels become fully transparent
        for (int i = 0; i < x_tab.length; i += 1) {
            if (x_tab[i] == (short) 0xf000) {
                x_tab[i] = (short) 0x0000;
            }
        }

        for (int i = 0; i < y_tab.length; i += 1) {
            if (y_tab[i] == (short) 0xf000) {
                y_tab[i] = (short) 0x0000;
            }
        }

        for (int i = 0; i < height_tab.length; i += 1) {
            if (height_tab[i] == (short) 0xf000) {
                height_tab[i] = (short) 0x0000;
            }
        }

        for (int i = 0; i < width_tab.length; i += 1) {
            if (width_tab[i] == (short) 0xf000) {
                width_tab[i] = (short) 0x0000;
            }
        }

        // Only the first 1573 entries of row 0 and the first 341 of slice rows 0 and 1 are
        // converted. Opaque black beyond those counts is kept.
        for (int i = 0; i < 1573; i += 1) {
            if (mapData[0][i] == (short) 0xf000) {
                mapData[0][i] = (short) 0x0000;
            }
        }
        for (int i = 0; i < 341; i += 1) {
            if (sliceData[0][i] == (short) 0xf000) {
                sliceData[0][i] = (short) 0x0000;
            }
            if (sliceData[1][i] == (short) 0xf000) {
                sliceData[1][i] = (short) 0x0000;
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
     * Draws lang2 into a 128x128 mutable image and reads it back as 16384 444-RGB pixels,
     * replacing whatever buffer pixels held. lang2 is released afterwards, so this copy is the
     * only one left.
     */
    private void buildFontImage() {
        Image newImg =
                Image.createImage(128, 128); //to convert IMG to pixels
        Graphics graphics = newImg.getGraphics(); //for drawing
        DirectGraphics dg = DirectUtils.getDirectGraphics(graphics);
        graphics.drawImage(lang2, 0, 0, 20);
        pixels = new short[128 * 128];
        dg.getPixels(pixels, 0, 128, 0, 0, 128, 128, DirectGraphics.TYPE_USHORT_444_RGB);

        lang2 = null;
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
        modeToggle = selectedMode != activeMode;
        medit = true;
        repaint();
    }

    public void showNotify() {
        repaint();
    }

    /**
     * Held flags are cleared because a release during hiding may not be delivered, which would
     * leave a direction stuck. During play with no pending medit, hiding also selects the main
     * menu state and toggles pause.
     */
    public void hideNotify() {
        key1Held = false;
        key3Held = false;
        downHeld = false;
        upHeld = false;
        leftHeld = false;
        rightHeld = false;
        if (!musicState && !medit) {
            menuState = 0;
            togglePause();
        }
    }

    /**
     * From menu mode (musicState true) this switches to play: music stops if enabled and
     * gameResumed is set. Otherwise it returns to menu mode, rebuilding the 19360-entry buffer
     * only if renderMode is set. medit is cleared either way.
     */
    public void togglePause() {
        if (musicState) {
            if (musicEnabled) {
                playMusic(-1);
            }
            musicState = false;
            gameResumed = true;
        } else {
            if (renderMode) { // rebuild the buffer only if it has been destroyed

                renderMode = false;

                pixels = null;

                pixels = new short[19360];
            }
            if (musicEnabled && !inited) playMusic(0);
            musicState = true;
            canRepaint = true;
        }

        medit = false;
    }

    public void keyPressed(int keyCode) {
        // musicState true routes keys to the splash and menus; false means play, where keys only
        // set flags. Codes 48-57 are keypad 0-9, 35 is # and 42 is *. Each negative navigation
        // code is paired with a keypad digit, for example -1 with 2 for up.
        if (musicState) {
            if (fading) {
                buildFontImage();
                // The font image is rebuilt first. Then a press below 124 only raises cellValue to
                // 124, while a press at 124 or more ends the fade and zeroes it.
                if (cellValue < 124) {
                    cellValue = 124;
                } else {
                    fading = false;
                    canRepaint = true;
                    cellValue = 0;
                }
                repaint();
            } else if (hit) {
                hit = false;
                medit = true;
                repaint();
            } else {
                switch (menuState) {
                    case 0: // main menu
                        switch (keyCode) {
                            case -7:
                                if (inited) {
                                    modeToggle = selectedMode != activeMode;
                                    medit = true;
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
                                            menuState = 6;
                                            break;
                                        }
                                        menuState = 4;
                                        break;
                                    case 1:
                                    case 2:
                                    case 3:
                                        menuState = menuSelection;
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
                            menuState = 0;
                            break;
                        }
                        menuState = 5;
                        break;
                    case 2: // options
                        switch (keyCode) {
                            case -7:
                            case -5:
                            case 53:
                                menuState = 0;
                                // The language picked with left and right is applied and saved
                                // only when the options page is left.
                                if (selectedIndex != pendingLanguage) {
                                    selectedIndex = pendingLanguage;
                                    setLanguage(languageTable[0][selectedIndex]);
                                }
                                syncSettings(true, false);
                                break;
                            case -4:
                            case 54:
                                switch (optionSelection) {
                                    case 0:
                                        selectedMode = !selectedMode;
                                        break;
                                    case 1:
                                        mute = !mute;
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
                                        jType = !jType;
                                        break;
                                    case 4:
                                        pendingLanguage++;
                                        // Wraps on the number of entries in row 1 of
                                        // languageTable.
                                        if (pendingLanguage > languageTable[1].length - 1) {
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
                                        // Only this direction also refreshes modeToggle. After the
                                        // right key, it is recomputed when onSurfaceReady runs or
                                        // when -7 is pressed on the main menu.
                                        selectedMode = !selectedMode;
                                        modeToggle = selectedMode != activeMode;
                                        break;
                                    case 1:
                                        mute = !mute;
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
                                        jType = !jType;
                                        break;
                                    case 4:
                                        pendingLanguage--;
                                        if (pendingLanguage < 0) {
                                            pendingLanguage = (byte) (languageTable[1].length - 1);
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
                        menuState = 0;
                        break;
                    case 4: // level selection
                        switch (keyCode) {
                            case -10:
                            case -6:
                            case -5:
                            case 53:
                                menuState = 6;
                                break;
                            case -7:
                                menuState = 0;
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
                                menuState = 7;
                                break;
                            }
                            menuState = 0;
                            break;
                        }
                        menuState = 1;
                        break;
                    case 7: // scrolling text
                        if (keyCode != -7 && keyCode != -10 && keyCode != -5 && keyCode != 53) {
                            if (keyCode != -2 && keyCode != 56) {
                                if (keyCode != -1 && keyCode != 50) {
                                    break;
                                }
                                // Up past the first line returns to state 5. Down stops at
                                // maxScrollLine.
                                scrollLine--;
                                if (scrollLine < 0) {
                                    scrollLine = 0;
                                    menuState = 5;
                                }
                                break;
                            }
                            if (scrollLine < maxScrollLine) {
                                scrollLine++;
                            }
                            break;
                        }
                        // The scroll is reset so the text reopens at the top.
                        scrollLine = 0;
                        menuState = 0;
                        break;
                    case 10: // first-run language selection
                        switch (keyCode) {
                            case -10:
                            case -6:
                            case -5:
                            case 53:
                                menuState = 0;
                                pendingLanguage = selectedIndex;
                                // The choice is saved before the language is applied.
                                syncSettings(true, false);
                                setLanguage(languageTable[0][selectedIndex]);
                                break;
                            case -2:
                            case 56:
                                selectedIndex++;
                                if (selectedIndex >= languageTable[1].length) {
                                    selectedIndex = 0;
                                }
                                break;
                            case -1:
                            case 50:
                                selectedIndex--;
                                if (selectedIndex < 0) {
                                    selectedIndex = (byte) (languageTable[1].length - 1);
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
                    medit = true;
                    menuState = 0;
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
                    exitOpen = true;
                    break;
                case 42:
                    gravityOn = true;
                    // * sets three flags, but releasing it clears only locked.
                    locked = true;
                    chasing = true;
                    break;
                case 48:
                    keyFire = true;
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
                    hit = true;
                    medit = true;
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
                if (!musicState && cheatStep == 0) {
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
                // This is the last step of the sequence and only counts during play (musicState
                // false). The jump never takes selectedLevel past 5. It is requested through medit
                // and state 6, the state the menus enter once a level is chosen.
                if (!musicState && cheatStep == 3) {
                    cheatStep = 0;
                    if (currentLevel < 5) {
                        selectedLevel = (byte) (currentLevel + 1);
                        medit = true;
                        menuState = 6;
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
                locked = false;
                cheatStep = 0;
                break;
            case 49:
                key1Held = false;
                cheatStep = 0;
                break;
            case 51:
                if (!musicState && cheatStep == 1) {
                    cheatStep++;
                } else {
                    cheatStep = 0;
                }
                key3Held = false;
                break;
            // Key 9 is the third step and has no held flag to clear.
            case 57:
                if (!musicState && cheatStep == 2) {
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
}
