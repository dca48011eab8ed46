import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

public class GameCanvas extends Canvas implements Runnable {

    public Player player;
    public boolean animFrozen;
    public boolean busy;

    // Each case falls through to the next option when its own one is unavailable
    private void resolveTurn(int turn, boolean force) {
        switch (turn) {
            case 1:
                if ((cfgK & 2) != 0 && (force || buffB != 0)) {
                    busy = false;
                    cfgL = 2;
                    break;
                }
            case 2:
                if ((cfgK & 4) != 0 && (force || armor != 0)) {
                    busy = false;
                    cfgL = 3;
                    break;
                }
            case 3:
                // When option 1 is unavailable, this still falls back to option 2. Without force
                // and with nothing available, busy and cfgL stay unchanged.
                if (force || buffA != 0) {
                    busy = false;
                    cfgL = 1;
                } else if ((cfgK & 2) != 0 && buffB != 0) {
                    busy = false;
                    cfgL = 2;
                }
                break;
            default:
                break;
        }
    }

    private byte advanceStep(int index) {
        bitmapData[index]++;
        // The counter cycles 0..11 to match the 12 columns of stepTable. index must be 0..2, one
        // row per table row.
        if (bitmapData[(index)] > 11) {
            bitmapData[(index)] = 0;
        }
        return stepTable[index][(bitmapData[index])];
    }
    public int angleIndex;
    public void projectPoint(int x, int y) {
        screenX = x - playerX;
        screenY = playerY - y;
        int rotX = ((cosTable[(angleIndex)] * screenX) - (sinTable[(angleIndex)] * screenY)) >> 8;
        int rotZ = ((sinTable[(angleIndex)] * screenX) + (cosTable[(angleIndex)] * screenY)) >> 8;
        // The denominator is fadeStep + rotZ, so clamping below -128 keeps it at least 384. The
        // clamp value 5461 is 2097152 / 384, the same result as rotZ = -128.
        if (rotZ < -128)
            screenY = 5461;
        else
            screenY = (clockLimit / (fadeStep + rotZ));
        screenX = (rotX * screenY) / focalWidth + 32;
        screenY /= cellSize;
    }

    public byte cellSize = 32;
    public short offsetScale = 4096;
    public int clockLimit = 2097152;
    public int fadeStep = 512;
    public int focalWidth = 32768;

    // Projects a world point into screen space; false when it lies outside the visible depth range
    public boolean projectInView(int x, int y, int height, int offset) {
        screenX = x - playerX;
        screenY = playerY - y;
        killCount = ((cosTable[(angleIndex)] * screenX) - (sinTable[(angleIndex)] * screenY)) >> 8;
        rotDepth = ((sinTable[(angleIndex)] * screenX) + (cosTable[(angleIndex)] * screenY)) >> 8;
        // Only depths from 128 to 8192 are projected. That gives screenY from 2097152 / 640 = 3276
        // down to 2097152 / 8704 = 240.
        if (rotDepth >= 128 && rotDepth <= 8192) {
            screenY = (clockLimit / (fadeStep + rotDepth));
            // This uses half the focal width of projectPoint and centres on 64 instead of 32.
            screenX = (killCount * screenY) / (focalWidth >>> 1) + 64;
            // height and offset are scaled by screenY / 4096, so farther points shrink them.
            baseY = height == 0 ? (screenY / cellSize + 62) : (screenY / cellSize + 62 - (height * screenY) / offsetScale);
            shiftX = (offset * screenY) / offsetScale;
            depthValue = screenY;
            screenY = baseY - shiftX;
            return true;
        }
        return false;
    }

    // Walks the tile grid between the player and the sprite, checking for blocking tiles
    public boolean isLineClear(byte b) {
        if (animFrozen)
            return false;
        int targetX = spriteData[(b)][1], targetY = spriteData[b][2];
        // The slope is in 10-bit fixed point and is only computed when the divisor is nonzero.
        if (targetX != playerX) {
            int slope = ((targetY - playerY) << 10) /
                    (targetX - playerX),
                    intercept = playerY - ((slope * playerX) >> 10);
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
                    if ((tileMap[(slope * pos >> 10) + intercept >> 8][pos + side >> 8] & 0x40000080) != 0)
                        return false;
        }
        if (targetY != playerY) {
            int slope = ((targetX - playerX) << 10) /
                    (targetY - playerY),
                    intercept = playerX - ((slope * playerY) >> 10);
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
                    if ((tileMap[pos + side >> 8][(slope * pos >> 10) + intercept >> 8] & 0x40000080) != 0)
                        return false;
        }
        return true;
    }

    public int shiftX;
    public int baseY;
    public int depthValue;
    public int killCount;
    public int rotDepth;
    public byte cfgK;
    public byte cfgL;
    public byte buffA;
    public byte buffB;
    public byte armor;
    public byte[] bitmapData;
    public int[][] tileMap;
    public int[][] spriteData;
    public static final byte[][] stepTable = {
            {0, 1, 0, 0, 1, 0, 1, 0, 0, 0, 1, 0},
            {1, 0, 1, 1, 0, 1, 1, 0, 1, 0, 1, 1},
            {3, 1, 2, 1, 0, 2, 4, 0, 3, 0, 5, 2}
    };

    public int playerY;

    public int playerX;
    public int screenX;
    public int screenY;

}
