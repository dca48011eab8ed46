import com.nokia.mid.sound.Sound;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

//GameCanvas.java
public class GameCanvas extends Canvas implements Runnable {
    public Player sn;
    public int[] clipRect = { 0, 0, 160, 160 };
    public byte blockPhase, numAmmo, actionCode, cursor;
    public boolean soundOn, fired, animFrozen;
    public Sound introSound = new Sound(initData, 1), alarmSound = new Sound(endMelody, 1);
    public boolean alerted, doorOpen, busy, chasing, bridgeUp, darkMode, exitOpen,
            iconsDirty, clearedFlag, bonusPending, cutsceneActive, finalPhase;
    /**
     * final fixes only the array reference. The rows are still written at runtime, as
     * pairTable[4][1] is below.
     */
    public static final byte[][] pairTable = { { 0, 1 }, { 2, 3 }, { 4, 5 }, { 6, 7 }, { 8, 9 },
            { 10, 11 }, { 12, 13 }, { 14, 15 }, { 16, 17 }, { 18, 19 }, { 20, 21 }, { 22, 23 },
            { 24, 25 }, { 26, 27 }, { 28, 29 }, { 30, 31 }, { 32, 33 }, { 34, 35 }, { 36, 37 } };
    public int angleIndex, playerX, playerY, cursorX, cursorY, lastY, moveDir, hitFlags,
            frameLimit, chaseRange;
    public byte attrA, attrJ;
    public short bestTime;
    public boolean dropLocked;
    public byte spriteCount, cfgK, cfgL, cfgM, activeWeapon, buffA, buffB, armor, cfgW;
    public int bufPos, bufCap, bufEnd;
    /**
     * spriteData rows: [0] holds the code in bits 0-9, hp in bits 10-19, and bit 20 set when
     * damaged. [1] and [2] are x and y in 1/256 tile. [4] is the frame (a kind for code 12). [10]
     * holds state and phase, or the hit count for codes 16 and 26. [11] is the direction; [12] and
     * [13] are the target.
     */
    public int[][] channelStates, tileMap, spriteData;

    /**
     * Advances every sprite by one frame. Positions are fixed point with 8 fractional bits: tile =
     * coord >> 8 and a centre has low byte 128, so x = 0x580 is the centre of column 5.
     */
    public void updateObjects() {
        int tx, ty, x, y, code, tile, ahead, dir, state, phase, near, dx, dy, side, hp, hi, lo,
                anim, lock, hits, dist, turn, prevX, prevY, frames, timer, channel, bits,
                slotCount;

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
                                                if (dist <= 4000 && playerX == cursorY && playerY == lastY)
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
                                                if (dist <= 4000 && playerX == cursorY && playerY == lastY)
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
                                            bufCap += (1 + code / 40);
                                        else if (dist > 3000)
                                            bufCap += (2 + code / 40);
                                        else if (dist > 2000)
                                            bufCap += (3 + code / 40);
                                        else
                                            bufCap += (4 + code / 40);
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
                        if ((state == 0 || state > 9) && !animFrozen) {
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
                        // buffB is already 32.
                        if ((cfgK & 2) == 0) {
                            code = 0;
                            busy = false;
                            cfgL = 2;
                            dropLocked = true;
                            cursor = 10;
                        }
                        if (buffB < 32) {
                            code = 0;
                            buffB += 8;
                            if (!dropLocked) {
                                dropLocked = true;
                                cursor = 11;
                            }
                            // Clamp example: 28 + 8 = 36 is cut to 32.
                            if (buffB > 32)
                                buffB = 32;
                            if (soundOn) {
                                // Both sounds are stopped first so the pickup sound restarts from
                                // the beginning; play(1) plays it once.
                                introSound.stop();
                                alarmSound.stop();
                                alarmSound.play(1);
                            }
                            if (activeWeapon < 0 && cfgM != 2) {
                                busy = false;
                                cfgL = 2;
                            }
                        }
                    }
                    break;

                case 5:
                    if (code == 5 && near != 0) {
                        if (bestTime < 900) {
                            code = 0;
                            if (!darkMode)
                                exitOpen = true;
                            bestTime = 1000;
                            dropLocked = true;
                            cursor = 4;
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
                        if (buffA < 60) {
                            code = 0;
                            buffA += 12;
                            dropLocked = true;
                            cursor = 9;
                            if (buffA > 60)
                                buffA = 60;
                            if (soundOn) {
                                introSound.stop();
                                alarmSound.stop();
                                alarmSound.play(1);
                            }
                            if (activeWeapon < 0 && cfgM != 1) {
                                busy = false;
                                cfgL = 1;
                            }
                        }
                    }
                    break;

                case 7:
                    if (code == 7 && near != 0) {
                        if (buffB < 32) {
                            code = 0;
                            buffB += 8;
                            dropLocked = true;
                            cursor = 11;
                            if (buffB > 32)
                                buffB = 32;
                            if (soundOn) {
                                introSound.stop();
                                alarmSound.stop();
                                alarmSound.play(1);
                            }
                            if (activeWeapon < 0 && cfgM != 2) {
                                busy = false;
                                cfgL = 2;
                            }
                        }
                    }
                    break;

                case 8:
                    if (code == 8 && near != 0) {
                        if ((cfgK & 4) == 0) {
                            code = 0;
                            busy = false;
                            cfgL = 3;
                            dropLocked = true;
                            cursor = 12;
                        }
                        if (armor < 24) {
                            code = 0;
                            armor += 6;
                            if (!dropLocked) {
                                dropLocked = true;
                                cursor = 13;
                            }
                            if (armor > 24)
                                armor = 24;
                            if (soundOn) {
                                introSound.stop();
                                alarmSound.stop();
                                alarmSound.play(1);
                            }
                            if (activeWeapon < 0 && cfgM != 3) {
                                busy = false;
                                cfgL = 3;
                            }
                        }
                    }
                    break;

                case 9:
                    if (code == 9 && near != 0) {
                        if (armor < 24) {
                            code = 0;
                            armor += 6;
                            dropLocked = true;
                            cursor = 13;
                            if (armor > 24)
                                armor = 24;
                            if (soundOn) {
                                introSound.stop();
                                alarmSound.stop();
                                alarmSound.play(1);
                            }
                            if (activeWeapon < 0 && cfgM != 3) {
                                busy = false;
                                cfgL = 3;
                            }
                        }
                    }
                    break;

                case 10:
                    if (code == 10 && near != 0) {
                        if (bufPos < 99) {
                            code = 0;
                            // bufPos has no upper clamp here: taken at 98, it becomes 113.
                            bufPos += 15;
                            dropLocked = true;
                            cursor = 14;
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
                        if (bufEnd < 99) {
                            code = 0;
                            bufEnd += 15;
                            dropLocked = true;
                            cursor = 15;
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
                        slotCount = 0;
                        code = 0;
                        // Up to six 5-bit channel numbers (1-based) packed into one int
                        for (byte index = 0; index < 26; index += 5) {
                            // The slots at bits 0, 5 and so on up to 25 hold channel + 1, so a
                            // zero slot ends the list. Example: bits = 3 | 7 << 5 clears bit 23 on
                            // channels 2 and 6.
                            channel = ((bits >>> index) & 31) - 1;
                            if (channel == -1)
                                break;
                            channelStates[channel][4] = channelStates[channel][4] & ~(1 << 23);
                        }
                        dropLocked = true;
                        switch (spriteData[num][4]) {
                            case 23:
                                clearedFlag = true;
                                iconsDirty = true;
                                cursor = 16;
                                break;

                            case 24:
                                bonusPending = true;
                                iconsDirty = true;
                                cursor = 17;
                                break;

                            case 25:
                                cutsceneActive = true;
                                iconsDirty = true;
                                cursor = 18;
                                break;
                        }
                    }
                    break;

                case 14:
                    if ((spriteData[num][0] >>> 10) < 4) {
                        timer = spriteData[num][8];
                        channel = spriteData[num][9];
                        // A positive timer counts down once per frame. On reaching 0 with [7] at
                        // 1, it writes channelStates[channel][7] = 1 and resets [7]. A timer of -1
                        // never counts and is never re-armed.
                        if (timer > 0) {
                            --timer;
                            if (timer == 0 && spriteData[num][7] == 1) {
                                channelStates[channel][7] = 1;
                                spriteData[num][7] = 0;
                            }
                        }

                        if ((dx > -180 && dx < 180) && (dy > -180 && dy < 180)) {
                            lo = spriteData[num][5];
                            hi = spriteData[num][6];
                            // When lo is 40 the window wraps: any angleIndex above 40 or below hi
                            // passes. Otherwise angleIndex must lie strictly between lo and hi.
                            if (((lo == 40 && (angleIndex > lo || angleIndex < hi)) || (angleIndex > lo && angleIndex < hi))
                                    && bridgeUp
                                    && channelStates[channel][7] != 1) {
                                // bridgeUp is used up by the first switch that acts, so only one
                                // acts per setting.
                                bridgeUp = false;
                                // While bit 23 of channelStates[channel][4] is set, the switch
                                // does not act. It only sets cursor to 1, 2 or 3 from this
                                // sprite's value. A code 12 pickup listing the channel clears that
                                // bit.
                                if (((channelStates[channel][4] >> 23) & 1) == 0) {
                                    dropLocked = false;
                                    channelStates[channel][7] = 1;
                                    if (timer != -1)
                                        timer = 80;
                                    if (spriteData[num][7] == 0) {
                                        spriteData[num][7] = 1;
                                    } else {
                                        spriteData[num][7] = 0;
                                    }
                                } else {
                                    if (attrA != 14) {
                                        dropLocked = true;
                                        attrA = 14;
                                    }
                                    switch (spriteData[num][0] >>> 10) {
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
                                }
                            }
                        }
                        spriteData[num][8] = timer;
                    } else if ((dx > -180 && dx < 180) && (dy > -180 && dy < 180)) {
                        lo = spriteData[num][5];
                        hi = spriteData[num][6];
                        if (((lo == 40 && (angleIndex > lo || angleIndex < hi)) || (angleIndex > lo && angleIndex < hi))
                                && bridgeUp
                                && spriteData[num][7] == 0) {
                            // Requiring [7] to be 0 and then setting it to 1 makes this branch
                            // fire once.
                            dropLocked = false;
                            bridgeUp = false;
                            fired = false;
                            pairTable[4][1] = 11;
                            animFrozen = true;
                            cfgW = 10;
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
                                    && chasing) {
                                dropLocked = false;
                                if (bufPos < 99) {
                                    spriteData[num][7] -= 2;
                                    bufPos += 2;
                                    // If fewer than 2 units remained, [7] goes negative, is reset
                                    // to 0, and the 2 added to bufPos are taken back. A last
                                    // single unit therefore yields nothing.
                                    if (spriteData[num][7] < 0) {
                                        spriteData[num][7] = 0;
                                        bufPos -= 2;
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
                            if (playerX == cursorY && playerY == lastY && angleIndex == cursorX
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
                                        bufCap += 2;
                                    else if (dist > 3000)
                                        bufCap += 3;
                                    else if (dist > 2000)
                                        bufCap += 4;
                                    else
                                        bufCap += 5;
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
                            if ((hits == 0 || hits > 9) && !animFrozen) {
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
                            cfgW = 10;
                        }
                    }
                    break;

                case 21:
                    if (code == 21) {
                        frames = spriteData[num][4];
                        // Blast marks the 3x3 tiles around the sprite for one frame
                        if (++frames == 17) {
                            // Tiles with bit 7 do not take the mark. The player on any of the nine
                            // tiles adds 20 to bufCap regardless. The sprite's tile must be at
                            // least one tile in from every edge of tileMap.
                            for (byte by = -1; by < 2; ++by) {
                                for (byte bx = -1; bx < 2; ++bx) {
                                    if ((tileMap[(y >> 8) + by][(x >> 8) + bx] & 128) == 0)
                                        tileMap[(y >> 8) + by][(x >> 8) + bx] = tileMap[(y >> 8) + by][(x >> 8) + bx]
                                                | (1 << 9);
                                    if (((y >> 8) + by) == (playerY >> 8) && ((x >> 8) + bx) == (playerX >> 8)) {
                                        bufCap += 20;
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
                            finalPhase = true;
                            code = 0;
                            loadAssets(9, 10);
                            fired = true;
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

}
