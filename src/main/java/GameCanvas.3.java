import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

public class GameCanvas extends Canvas implements Runnable {

    public Player player;
    public int[] clipBounds = {0, 0, 160, 160};
    public byte blockType;
    public byte blockPhase;
    public byte ammo;
    public byte screenState;
    public byte actionCode;
    public byte[] saveData = {0, 0, 1, 1, 1, -1};
    public byte cursor;
    public byte currentTrack = -2;
    public boolean fired;
    public boolean gameOver;
    public boolean needsRedraw;
    public boolean enemyTracking;
    public boolean gameOver2;
    public boolean resolveRequested;
    public boolean finished;
    public boolean noticePending;
    public byte camX = 0;
    public byte endIndex = 64;
    public byte clampLimit = 40;
    public byte cellSize = 32;
    public byte bandHigh = 39;
    public byte bandLow = 4;
    public byte difficulty = 1;
    public byte channelStep = 2;
    public byte bonusTimer = 0;
    public byte clipTop = 20;
    public byte maxEnergy = 100;
    public byte bonus = 0;
    public byte energyThreshold = 80;
    public short clipRight = 128;
    public short offsetScale = 4096;
    public int clockLimit = 2097152;
    public int fadeStep = 512;
    public int focalWidth = 32768;
    public byte[][] cellTypes = new byte[32][32];
    public boolean rightHeld;
    public boolean leftHeld;
    public boolean bonuscollected;
    public boolean attackMode;
    public boolean keyFire;
    public boolean retreatHeld;
    public boolean rightTapped;
    public boolean hintShown;
    public boolean caronsouth;
    public boolean bossActive;
    public boolean brakeRequested;
    public boolean advanceRequested;
    public boolean enemyAlive;
    public boolean doorOpen;
    public boolean flashPending;
    public boolean firstFrame = true;
    public boolean gravityOn;
    public boolean bridgeUp;
    public boolean darkMode;
    public boolean darkToggleRequested;
    public boolean blinking;
    public boolean musicStarted = true;
    public boolean needsRedraw2;
    public boolean fading;
    public boolean modeToggle;
    public boolean altMode;
    public boolean exitOpen;
    public boolean crushing;
    public boolean cutsceneActive;
    public boolean touchedTrigger;
    public boolean discoball;
    /**
     * The reference is final, but entries [2][1] and [5][1] are rewritten every frame.
     */
    public static final byte[][] pairTable = {
        {0, 1}, {2, 3}, {4, 5}, {6, 7}, {8, 9},
        {10, 11}, {12, 13}, {14, 15}, {16, 17},
        {18, 19}, {20, 21}, {22, 23}, {24, 25},
        {26, 27}, {28, 29}, {30, 31}, {32, 33},
        {34, 35}, {36, 37}
    };
    /**
     * The turning code keeps this in 0..47.
     */
    public int angleIndex;
    public int playerX;
    public int playerY;
    public int lastAngle;
    public int cursorY;
    public int lastY;
    public int probeY1;
    public int probeX1;
    public int probeY2;
    public int endX;
    public int cellValue;
    public int tileA;
    public int tileB;
    public int tileC;
    public int tileD;
    public int rightTurnFrames;
    public int leftTurnFrames;
    public int blockingMask;
    public int lastLight;
    public byte npc;
    public short bestTime;
    public boolean dropLocked;
    public byte[] dropTimers = new byte[7];
    public byte[] dropTypes = new byte[7];
    public short[] dropValues = new short[7];
    public byte cfgL;
    public byte cfgM;
    public byte cfgN;
    public byte activeWeapon;
    public byte cfgB;
    public byte cfgC;
    public byte cfgD;
    public byte transitionTimer;
    public int keyB;
    public int timerI;
    public int timerJ;
    public int keyC;
    public int cursorX;
    public int[][] channelStates;
    public int[] triBuf;
    public short[] attackSprite;
    public short[] tileColors;
    /**
     * Cell bits used here: 22 marks cover by the player, 8 a trigger, and 7..8 the type copied
     * into cellTypes at stage start.
     */
    public int[][] tileMap;

    // half the player's extent, in map units (one cell is 256 units)
    private static final int pct = 95, pcn = 95;

    public void run() {
        while (true) {

            // While musicStarted is set, gameplay and drawing are skipped. Only fading and the
            // gameOver2 reset are handled.
            if (musicStarted) {
                if (fading) {
                    cellValue = 125;
                } else if (gameOver2) {

                    initLevelState();
                    gameOver2 = false;
                }

            } else {

                // The second parameter set equals the field initializers, so clearing altMode
                // restores the start-up values.
                if (modeToggle) {
                    altMode = !altMode;

                    if (altMode) {
                        camX = 8;
                        endIndex = 56;
                        clampLimit = 30;
                        clockLimit = 1179648;
                        fadeStep = 384;
                        focalWidth = 24576;
                        cellSize = 24;
                        bandHigh = 29;
                        bandLow = 3;
                        difficulty = 17;
                        clipRight = 112;
                        channelStep = 1;
                        offsetScale = 3072;
                        bonusTimer = 16;
                        clipTop = 30;
                        maxEnergy = 90;
                        bonus = 10;
                        energyThreshold = 70;
                    } else {
                        camX = 0;
                        endIndex = 64;
                        clampLimit = 40;
                        clockLimit = 2097152;
                        fadeStep = 512;
                        focalWidth = 32768;
                        cellSize = 32;
                        bandHigh = 39;
                        bandLow = 4;
                        difficulty = 1;
                        clipRight = 128;
                        channelStep = 2;
                        offsetScale = 4096;
                        bonusTimer = 0;
                        clipTop = 20;
                        maxEnergy = 100;
                        bonus = 0;
                        energyThreshold = 80;
                    }
                    modeToggle = false;

                    // Dropping the old reference first lets that array be collected before the new
                    // one is allocated.
                    attackSprite = null;
                    attackSprite = new short[10240];
                }

                if (fired) {
                    animate();
                }

                // When the timer runs out, npc advances. Stages below 6 are loaded; reaching 6
                // ends the game with message 6 and screenState 3.
                if (transitionTimer > 0) {
                    transitionTimer--;
                    if (transitionTimer < 1) {
                        npc++;
                        if (npc < 6) {
                            this.dropLocked = true;
                            firstFrame = true;
                            cutsceneActive = false;
                            crushing = false;
                            exitOpen = false;
                            cursor = 5;
                            startLevel();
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
                            if (saveData[0] < npc) {
                                syncSettings(true, true);
                            }
                        } else {
                            this.dropLocked = true;
                            cursor = 6;
                            finished = true;
                            screenState = 3;
                        }
                    }
                }

                // damage is taken from cursorX first, the rest from timerI
                cursorX -= timerJ;
                // Example: cursorX 10 and timerJ 25 leave cursorX at -15, so timerI drops by 15
                // and cursorX becomes 0. Both values are then clamped to 0..99.
                if (cursorX < 0) {
                    timerI += cursorX;
                    cursorX = 0;
                }

                if (cursorX > 99) {
                    cursorX = 99;
                }

                if (timerI < 0) {
                    timerI = 0;
                }
                if (timerI > 99) {
                    timerI = 99;
                }

                // keyC and keyB hold the last seen values, so the status redraw is requested only
                // on a change.
                if (cursorX != keyC) {
                    needsRedraw2 = true;
                    keyC = cursorX;
                }
                if (timerI != keyB) {
                    needsRedraw2 = true;
                    keyB = timerI;
                }
                // This flips every frame, so pairTable entries [2][1] and [5][1] alternate between
                // 5/36 and 11/37. The table is static, so every instance sees the change.
                if (discoball) {
                    discoball = false;
                    pairTable[2][1] = 5;
                    pairTable[5][1] = 11;
                } else {
                    discoball = true;
                    pairTable[2][1] = 36;
                    pairTable[5][1] = 37;
                }
                // Damage is applied once per frame. Whatever is added to timerJ before the next
                // pass is taken then.
                timerJ = 0;
                // While timerI is 0, every movement and action flag is cleared each frame, so held
                // input no longer moves the player. The gameOver guard queues message 7 only once.
                if (keyB < 1) {
                    enemyAlive = false;
                    brakeRequested = false;
                    keyFire = false;
                    advanceRequested = false;
                    retreatHeld = false;
                    rightTapped = false;
                    rightHeld = false;
                    hintShown = false;
                    leftHeld = false;
                    bossActive = false;
                    attackMode = false;
                    caronsouth = false;
                    bonuscollected = false;
                    if (!gameOver) {
                        gameOver = true;
                        cursor = 7;
                        screenState = 0;
                        dropLocked = true;
                    }
                }

                // The pending message goes into the first free slot among 0..5, and i stops at 5
                // so i + 1 stays inside the 7-entry arrays. Types 10 and 12 need two adjacent free
                // slots and mark the second with -10. If no slot qualifies, the request is
                // dropped, since dropLocked is cleared either way. Types without a case keep the
                // slot's old value.
                if (dropLocked) {
                    for (byte i = 0; i < 6; i++) {
                        if ((dropTimers[i] == 0 && (cursor != 10 && cursor != 12)) || (dropTimers[i] == 0 && dropTimers[i + 1] == 0)) {
                            dropTimers[i] = 20;
                            dropTypes[i] = cursor;
                            switch (cursor) {
                                case 9:
                                    dropValues[i] = (short) cfgB;
                                    break;
                                case 10:
                                case 11:
                                    dropValues[i] = (short) cfgC;
                                    break;
                                case 12:
                                case 13:
                                    dropValues[i] = (short) cfgD;
                                    break;
                                case 14:
                                    dropValues[i] = (short) timerI;
                                    break;
                                case 15:
                                    dropValues[i] = (short) cursorX;
                                    break;
                            }
                            if (cursor == 10 || cursor == 12) {
                                dropTimers[i + 1] = -10;
                            }
                            break;
                        }
                    }
                    dropLocked = false;
                }
                if (needsRedraw) {
                    // The old buffer is released before loadOverlay runs and the larger buffer is
                    // allocated.
                    attackSprite = null;
                    loadOverlay(cfgN);
                    attackSprite = new short[10240 + 9120];
                    needsRedraw = false;
                }

                // clear the player's occupancy bit from the cells it covered
                tileMap[playerY - pcn >> 8][playerX + pct >> 8] = (tileMap[playerY - pcn >> 8][playerX + pct >> 8]) & ~((1) << 22);
                tileMap[playerY + pcn >> 8][playerX + pct >> 8] = (tileMap[playerY + pcn >> 8][playerX + pct >> 8]) & ~((1) << 22);
                tileMap[playerY + pcn >> 8][playerX - pct >> 8] = (tileMap[playerY + pcn >> 8][playerX - pct >> 8]) & ~((1) << 22);
                tileMap[playerY - pcn >> 8][playerX - pct >> 8] = (tileMap[playerY - pcn >> 8][playerX - pct >> 8]) & ~((1) << 22);

                tileMap[playerY >> 8][playerX >> 8] = (tileMap[playerY >> 8][playerX >> 8]) & ~((1) << 22);

                // The previous angle and position are saved before turning and moving. cursorY
                // holds the old x and lastY the old y for the collision pushback.
                lastAngle = angleIndex;
                cursorY = playerX;
                lastY = playerY;

                // check if wants to turn
                if (!rightHeld && !rightTapped) {
                    rightTurnFrames = 0;
                    if (!leftHeld && !hintShown) {
                        leftTurnFrames = 0;
                    } else {
                        hintShown = false;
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
                    rightTapped = false;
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
                // caronsouth, bossActive, brakeRequested and advanceRequested are consumed here;
                // the other flags persist.
                if (bonuscollected | caronsouth) {
                    caronsouth = false;
                    playerY -= COS[angleIndex] >> 4;
                    playerX += SIN[angleIndex] >> 4;
                } else if (!attackMode && !bossActive) {
                    if (!retreatHeld && !advanceRequested) {
                        if (keyFire || brakeRequested) {
                            brakeRequested = false;
                            playerY += SIN[angleIndex] >> 5;
                            playerX += COS[angleIndex] >> 5;
                        }
                    } else {
                        advanceRequested = false;
                        playerY -= SIN[angleIndex] >> 5;
                        playerX -= COS[angleIndex] >> 5;
                    }
                } else {
                    bossActive = false;
                    playerY += COS[angleIndex] >> 4;
                    playerX -= SIN[angleIndex] >> 4;
                }

                // The corners are sampled after the move but before collision correction, so the
                // trigger check below sees cells the box entered even when the move is undone.
                tileA = tileMap[playerY - pcn >> 8][playerX + pct >> 8];
                tileB = tileMap[playerY + pcn >> 8][playerX + pct >> 8];
                tileC = tileMap[playerY + pcn >> 8][playerX - pct >> 8];
                tileD = tileMap[playerY - pcn >> 8][playerX - pct >> 8];

                // A cell blocks the box when any bit of this mask is set in it.
                blockingMask = 1610612864;

                // Collision is resolved one axis at a time against the saved position. The x move
                // is tested first on the old rows. The y move is then tested on the columns of the
                // already corrected x, so a move into a wall keeps its free component.
                if (lastY >= playerY) {
                    if (cursorY >= playerX) {
                        // moving up
                        // left
                        probeY1 = playerX - pct;
                        probeX1 = lastY - pcn;
                        endX = lastY + pcn;
                        // probeY1 and probeY2 hold x positions, and probeX1 and endX hold y
                        // positions; indexes are row first, then column.
                        if ((tileMap[(probeX1) >> 8][(probeY1) >> 8] & blockingMask) != 0
                                || (tileMap[(endX) >> 8][(probeY1) >> 8] & blockingMask) != 0) {
                            // The box's left edge is put on the start of the cell the old left
                            // edge was in. Example: old x 600 gives (505 >> 8) << 8 = 256, so x
                            // becomes 351.
                            playerX = ((((cursorY - pct) >> 8) << 8) + pct);
                        }

                        probeY1 = playerX - pct;
                        probeY2 = playerX + pct;
                        probeX1 = playerY - pcn;

                        if ((tileMap[(probeX1) >> 8][(probeY1) >> 8] & blockingMask) != 0
                                || (tileMap[(probeX1) >> 8][(probeY2) >> 8] & blockingMask) != 0) {

                            // This is the same snap on y. Example: old y 600 gives a top edge of
                            // 256, so y becomes 351.
                            playerY = ((((lastY - pcn) >> 8) << 8) + pcn);
                        }
                    } else {
                        // moving up
                        // right
                        probeY1 = playerX + pct;
                        probeX1 = lastY - pcn;
                        endX = lastY + pcn;

                        if ((tileMap[(probeX1) >> 8][(probeY1) >> 8] & blockingMask) != 0
                                || (tileMap[(endX) >> 8][(probeY1) >> 8] & blockingMask) != 0) {
                            // The right edge is put on the last unit of the cell the old right
                            // edge was in. Example: old x 600 gives (951 >> 8) << 8 = 768, so x
                            // becomes 768 - 1 - 95 = 672 and the right edge is 767.
                            playerX = ((((cursorY + 256 + pct) >> 8) << 8) - 1 - pct);
                        }

                        probeY1 = playerX - pct;
                        probeY2 = playerX + pct;
                        probeX1 = playerY - pcn;

                        if ((tileMap[(probeX1) >> 8][(probeY1) >> 8] & blockingMask) != 0
                                || (tileMap[(probeX1) >> 8][(probeY2) >> 8] & blockingMask) != 0) {

                            playerY = ((((lastY - pcn) >> 8) << 8) + pcn);
                        }
                    }
                } else if (cursorY >= playerX) {
                    // moving down
                    // left
                    probeY1 = playerX - pct;
                    probeX1 = lastY + pcn;
                    endX = lastY - pcn;
                    if ((tileMap[(probeX1) >> 8][(probeY1) >> 8] & blockingMask) != 0
                            || (tileMap[(endX) >> 8][(probeY1) >> 8] & blockingMask) != 0) {
                        playerX = ((((cursorY - pct) >> 8) << 8) + pct);
                    }

                    probeY1 = playerX - pct;
                    probeY2 = playerX + pct;
                    probeX1 = playerY + pcn;

                    if ((tileMap[(probeX1) >> 8][(probeY1) >> 8] & blockingMask) != 0
                            || (tileMap[(probeX1) >> 8][(probeY2) >> 8] & blockingMask) != 0) {

                        playerY = ((((lastY + 256 + pcn) >> 8) << 8) - 1 - pcn);
                    }
                } else {
                    // moving down
                    // right

                    probeY1 = playerX + pct;
                    probeX1 = lastY + pcn;
                    endX = lastY - pcn;
                    if ((tileMap[(probeX1) >> 8][(probeY1) >> 8] & blockingMask) != 0
                            || (tileMap[(endX) >> 8][(probeY1) >> 8] & blockingMask) != 0) {
                        playerX = ((((cursorY + 256 + pct) >> 8) << 8) - 1 - pct);
                    }

                    probeY1 = playerX + pct;
                    probeY2 = playerX - pct;
                    probeX1 = playerY + pcn;

                    if ((tileMap[(probeX1) >> 8][(probeY1) >> 8] & blockingMask) != 0
                            || (tileMap[(probeX1) >> 8][(probeY2) >> 8] & blockingMask) != 0) {
                        playerY = ((((lastY + 256 + pcn) >> 8) << 8) - 1 - pcn);
                    }
                }

                // a touched trigger cell holds the index of its channel in bits 16..20, plus one
                touchedTrigger = false;
                // If several corners are triggers, the last one checked, tileD, decides cellValue.
                if ((tileA & (1) << 8) > 0) {
                    cellValue = (tileA << 11 >>> 27) - 1;
                    touchedTrigger = true;
                }
                if ((tileB & (1) << 8) > 0) {
                    cellValue = ((tileB) << 11 >>> 27) - 1;
                    touchedTrigger = true;
                }
                if ((tileC & (1) << 8) > 0) {
                    cellValue = ((tileC) << 11 >>> 27) - 1;
                    touchedTrigger = true;
                }
                if ((tileD & (1) << 8) > 0) {
                    cellValue = ((tileD) << 11 >>> 27) - 1;
                    touchedTrigger = true;
                }

                // A channel reacts only while both bits of 0x101000 in its word 4 are clear.
                if (touchedTrigger && (channelStates[cellValue][4] & 0x101000) == 0) {
                    channelStates[cellValue][7] = 1;
                    channelStates[cellValue][4] = (channelStates[cellValue][4]) & ~((1) << 22);
                    channelStates[cellValue][6] = 80;
                }

                tileMap[playerY - pcn >> 8][playerX + pct >> 8] = (tileMap[playerY - pcn >> 8][playerX + pct >> 8]) | ((1) << 22);
                tileMap[playerY + pcn >> 8][playerX + pct >> 8] = (tileMap[playerY + pcn >> 8][playerX + pct >> 8]) | ((1) << 22);
                tileMap[playerY + pcn >> 8][playerX - pct >> 8] = (tileMap[playerY + pcn >> 8][playerX - pct >> 8]) | ((1) << 22);
                tileMap[playerY - pcn >> 8][playerX - pct >> 8] = (tileMap[playerY - pcn >> 8][playerX - pct >> 8]) | ((1) << 22);

                tileMap[playerY >> 8][playerX >> 8] = (tileMap[playerY >> 8][playerX >> 8]) | ((1) << 22);

                if (darkToggleRequested) {
                    darkToggleRequested = false;
                    darkMode = !darkMode;
                    blinking = true;
                }

                // bestTime counts frames while dark mode is on. Example: 100 gives 101 frames, at
                // least 3.5 s at 35 ms a frame, before dark mode ends and the tile set reloads.
                if (darkMode) {
                    if (--bestTime < 0) {
                        darkMode = false;
                        blinking = true;
                    }
                }

                if (resolveRequested) {
                    resolveTurn((int) cfgM, true);
                    resolveRequested = false;
                }
                if (blinking) {
                    attackSprite = null;
                    loadTileSet(cfgM);
                    attackSprite = new short[10240 + 9120];
                    if (darkMode) {
                        for (int i = 0; i < tileColors.length; i++) {
                            // In dark mode each tile colour keeps only its high byte.
                            tileColors[i] = (short) (tileColors[i] & 0xff00);
                        }
                    }
                    blinking = false;
                    lastLight = -1;
                }

                renderFrame();
                // triBuf must hold at least 88 entries; they are zeroed before each drawLayers
                // call.
                for (int i = 0; i < 88; i++) {
                    triBuf[i] = 0;
                }
                drawLayers();
                updateChannels();
                renderScanlines();
                fillOutputBuffer();

                // cfgM picks which of cfgB, cfgC or cfgD is the active weapon. Other values leave
                // it unchanged.
                switch (cfgM) {
                    case 1:
                        if (activeWeapon
                                != cfgB) {
                            activeWeapon = cfgB;
                            needsRedraw2 = true;
                        }
                        break;
                    case 2:
                        if (activeWeapon
                                != cfgC) {
                            activeWeapon = cfgC;
                            needsRedraw2 = true;
                        }
                        break;
                    case 3:
                        if (activeWeapon
                                != cfgD) {
                            activeWeapon = cfgD;
                            needsRedraw2 = true;
                        }

                        break;
                }
                // This runs every frame while the weapon is 0 and enemyTracking is off.
                if (activeWeapon == ((byte) 0)
                        && enemyTracking == false) {
                    resolveTurn((int) cfgM, false);
                }

                if (enemyAlive) {
                    if (cfgL == ((byte) 0)) {
                        if (activeWeapon > ((byte) 0)) {
                            doorOpen = true;
                            flashPending = true;
                        }
                    }
                }
                // enemyAlive is a one-frame request, cleared whether or not it opened the door.
                enemyAlive = false;
                // bridgeUp is cleared before gravityOn sets it, so one gravityOn request leaves
                // bridgeUp true for exactly one following frame.
                if (bridgeUp) {
                    bridgeUp = false;
                }
                if (gravityOn) {
                    gravityOn = false;
                    bridgeUp = true;
                }
                // Message 19 is picked up by the dropLocked block early in the next frame.
                if (noticePending) {
                    noticePending = false;
                    dropLocked = true;
                    cursor = 19;
                }
                updateObjects();
                updateSprites();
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

}
