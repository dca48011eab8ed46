import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

public class GameCanvas extends Canvas implements Runnable {

    public byte bandHigh = 39;
    public byte bandLow = 4;
    public boolean darkMode;
    public byte difficulty = 1;

    // Player state
    public int playerX;
    public int playerY;

    public int startIndex;

    // Buffers
    public short[] pixels;

    public Player player;

    public int[][] tileMap;

    // Working variables
    public int cellValue;
    public short[] palette;
    public byte[] bitmapA;
    public byte[] bitmapB;
    public byte[] channelOrder;
    public short[][] frameRects;
    public byte cfgA;
    public byte cfgB;
    public short clipRight = 128;
    public boolean altMode;

    public byte markerValue = -2;
    public byte columnStep = 2;

    private void renderFrame() {
        if (this.pixels == null) {
            return;
        }

        int[] scaleTableA;
        int[] scaleTableB;

        if (altMode) {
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
        int self = (playerX << 10);
        int myPlz = (playerY << 10);

        // Per-column marker ids found along the rays
        byte[] verticalTrack = new byte[clipRight + 4];

        // Variables for ray calculations
        int currentLeft;
        int currentRight;
        int diffRight;
        int diffLeft;

        int rayCurrentX;
        int rayCurrentY;

        // Texture coordinates
        int photoX;
        int photoY;

        // Pixel offsets of the mirrored rows
        int rectXTop;
        int rectXBottom;
        int rectYTop;
        int rectYBottom;

        // Reset hit buffers
        for (int i = 0; i < clipRight + 4; i++) {
            bitmapA[i] = -1;
            verticalTrack[i] = -1;
        }

        // Near rows: probe only the two extra edge slots
        for (int i = bandHigh + 3; i > bandHigh; i--) {
            // Only the first hit in loop order is kept per edge slot; the slots lie past the
            // visible columns at clipRight+1 and clipRight+3.
            currentLeft = self + ((scaleTableA[i] * sinTable[yawIndex]) >> 4);
            currentRight = myPlz - ((scaleTableA[i] * cosTable[yawIndex]) >> 4);

            diffRight = scaleTableB[i] * sinTable[yawIndex] * sightDepth >> 9;
            diffLeft = scaleTableB[i] * cosTable[yawIndex] * sightDepth >> 9;

            rayCurrentX = currentLeft + diffLeft;
            rayCurrentY = currentRight + diffRight;
            if (bitmapA[clipRight + 1] == -1) {
                cellValue = tileMap[rayCurrentY >> 18][rayCurrentX >> 18];
                if ((cellValue & 0x00000080) > 0) {
                    // Cell indices are stored as bytes, so the map must stay within 128 cells per
                    // side for -1 to remain the empty marker.
                    bitmapA[clipRight + 1] = (byte) (rayCurrentY >> 18);
                    bitmapB[clipRight + 1] = (byte) (rayCurrentX >> 18);
                } else if ((cellValue & 0x00000100) > 0) {
                    // Bits 20..16 of the cell give a marker id 0..31.
                    verticalTrack[clipRight + 1] = (byte) (cellValue << 11 >>> 27);
                }
            }

            rayCurrentX = currentLeft - diffLeft;
            rayCurrentY = currentRight - diffRight;
            if (bitmapA[clipRight + 3] == -1) {
                cellValue = tileMap[rayCurrentY >> 18][rayCurrentX >> 18];
                if ((cellValue & 0x00000080) > 0) {
                    bitmapA[clipRight + 3] = (byte) (rayCurrentY >> 18);
                    bitmapB[clipRight + 3] = (byte) (rayCurrentX >> 18);
                } else if ((cellValue & 0x00000100) > 0) {
                    verticalTrack[clipRight + 3] = (byte) (cellValue << 11 >>> 27);
                }
            }
        }
        int worldImage1Off;
        int worldImage1OffR;

        // Floor rows: step one ray across every second column and texture both mirrored rows
        for (int i = bandHigh; i > bandLow; i--) {
            currentLeft = self + ((scaleTableA[i] * sinTable[yawIndex]) >> 4);
            currentRight = myPlz - ((scaleTableA[i] * cosTable[yawIndex]) >> 4);

            diffRight = (scaleTableB[i] * sinTable[yawIndex]) >> 9;
            diffLeft = (scaleTableB[i] * cosTable[yawIndex]) >> 9;

            // Starting viewDistance steps back puts the 64 steps of the column loop from -31 to
            // +32 around the view centre.
            rayCurrentX = currentLeft - (diffLeft * viewDistance);
            rayCurrentY = currentRight - (diffRight * viewDistance);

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
            for (int j = difficulty; j < clipRight; j += 2) {
                rayCurrentX += diffLeft;
                rayCurrentY += diffRight;

                if (bitmapA[j] == -1) {
                    cellValue = tileMap[rayCurrentY >> 18][rayCurrentX >> 18];
                    // Bits 15..13 of the cell give a palette index 0..7; dark mode keeps only the
                    // high byte of each 16-bit pixel.
                    int colorMask = darkMode ? 0xFF00 : palette[cellValue << 16 >>> 29];
                    // Bits 17..13 of the world coordinate pick a texel 0..31 inside the cell, so
                    // the offset below runs 0..1023; the R offset swaps the axes.
                    photoY = rayCurrentY << 14 >>> 27;
                    photoX = rayCurrentX << 14 >>> 27;
                    worldImage1Off = (photoY << 5) | photoX;
                    worldImage1OffR = (photoX << 5) | photoY;
                    switch (cellValue & 0x000001FF) {
                        case 0:
                            this.pixels[rectXBottom + j] = (short) (frameRects[6][worldImage1Off] & colorMask);
                            this.pixels[rectYBottom + j] = (short) (frameRects[6][worldImage1Off] & colorMask);
                            this.pixels[rectXTop + j] = (short) (frameRects[5][worldImage1Off] & colorMask);
                            this.pixels[rectYTop + j] = (short) (frameRects[5][worldImage1Off] & colorMask);
                            break;
                        case 1:
                            this.pixels[rectXBottom + j] = (short) (frameRects[6][worldImage1Off] & colorMask);
                            this.pixels[rectYBottom + j] = (short) (frameRects[6][worldImage1Off] & colorMask);
                            this.pixels[rectXTop + j] = (short) (frameRects[3][worldImage1Off] & colorMask);
                            this.pixels[rectYTop + j] = (short) (frameRects[3][worldImage1Off] & colorMask);
                            break;
                        case 2:
                            this.pixels[rectXBottom + j] = (short) (frameRects[4][worldImage1Off] & colorMask);
                            this.pixels[rectYBottom + j] = (short) (frameRects[4][worldImage1Off] & colorMask);
                            this.pixels[rectXTop + j] = (short) (frameRects[3][worldImage1Off] & colorMask);
                            this.pixels[rectYTop + j] = (short) (frameRects[3][worldImage1Off] & colorMask);
                            break;
                        case 3:
                            this.pixels[rectXBottom + j] = (short) (frameRects[7][worldImage1Off] & colorMask);
                            this.pixels[rectYBottom + j] = (short) (frameRects[7][worldImage1Off] & colorMask);
                            this.pixels[rectXTop + j] = (short) (frameRects[5][worldImage1Off] & colorMask);
                            this.pixels[rectYTop + j] = (short) (frameRects[5][worldImage1Off] & colorMask);
                            break;
                        case 8:
                            this.pixels[rectXBottom + j] = (short) (frameRects[6][worldImage1Off] & colorMask);
                            this.pixels[rectYBottom + j] = (short) (frameRects[6][worldImage1Off] & colorMask);
                            this.pixels[rectXTop + j] = (short) (frameRects[0][worldImage1Off] & colorMask);
                            this.pixels[rectYTop + j] = (short) (frameRects[0][worldImage1Off] & colorMask);
                            break;
                        case 10:
                            this.pixels[rectXBottom + j] = (short) (frameRects[2][worldImage1Off] & colorMask);
                            this.pixels[rectYBottom + j] = (short) (frameRects[2][worldImage1Off] & colorMask);
                            this.pixels[rectXTop + j] = (short) (frameRects[2][worldImage1Off] & colorMask);
                            this.pixels[rectYTop + j] = (short) (frameRects[2][worldImage1Off] & colorMask);
                            break;
                        case 124:
                            this.pixels[rectXBottom + j] = (short) (frameRects[1][worldImage1OffR] & colorMask);
                            this.pixels[rectYBottom + j] = (short) (frameRects[1][worldImage1OffR] & colorMask);
                            this.pixels[rectXTop + j] = (short) (frameRects[1][worldImage1OffR] & colorMask);
                            this.pixels[rectYTop + j] = (short) (frameRects[1][worldImage1OffR] & colorMask);
                            break;
                        case 125:
                            this.pixels[rectXBottom + j] = (short) (frameRects[1][worldImage1Off] & colorMask);
                            this.pixels[rectYBottom + j] = (short) (frameRects[1][worldImage1Off] & colorMask);
                            this.pixels[rectXTop + j] = (short) (frameRects[1][worldImage1Off] & colorMask);
                            this.pixels[rectYTop + j] = (short) (frameRects[1][worldImage1Off] & colorMask);
                            break;
                        case 378:
                            this.pixels[rectXBottom + j] = (short) (frameRects[6][worldImage1Off] & colorMask);
                            this.pixels[rectYBottom + j] = (short) (frameRects[6][worldImage1Off] & colorMask);
                            this.pixels[rectXTop + j] = (short) (frameRects[5][worldImage1Off] & colorMask);
                            this.pixels[rectYTop + j] = (short) (frameRects[5][worldImage1Off] & colorMask);
                            if (verticalTrack[j] == -1) {
                                // The odd slot keeps its earliest marker, while the even slot
                                // beside it takes the latest one.
                                verticalTrack[j] = (byte) (cellValue << 11 >>> 27);
                            }
                            verticalTrack[j + 1] = (byte) (cellValue << 11 >>> 27);
                            break;
                        case 380:
                        case 382:
                            this.pixels[rectXBottom + j] = (short) (frameRects[1][worldImage1OffR] & colorMask);
                            this.pixels[rectYBottom + j] = (short) (frameRects[1][worldImage1OffR] & colorMask);
                            this.pixels[rectXTop + j] = (short) (frameRects[1][worldImage1OffR] & colorMask);
                            this.pixels[rectYTop + j] = (short) (frameRects[1][worldImage1OffR] & colorMask);
                            if (verticalTrack[j] == -1) {
                                verticalTrack[j] = (byte) (cellValue << 11 >>> 27);
                            }
                            verticalTrack[j + 1] = (byte) (cellValue << 11 >>> 27);
                            break;
                        case 381:
                        case 383:
                            this.pixels[rectXBottom + j] = (short) (frameRects[1][worldImage1Off] & colorMask);
                            this.pixels[rectYBottom + j] = (short) (frameRects[1][worldImage1Off] & colorMask);
                            this.pixels[rectXTop + j] = (short) (frameRects[1][worldImage1Off] & colorMask);
                            this.pixels[rectYTop + j] = (short) (frameRects[1][worldImage1Off] & colorMask);
                            if (verticalTrack[j] == -1) {
                                verticalTrack[j] = (byte) (cellValue << 11 >>> 27);
                            }
                            verticalTrack[j + 1] = (byte) (cellValue << 11 >>> 27);
                            break;
                        default:
                            // Any cell code not listed stops this column: later, lower rows skip
                            // it and leave its pixels untouched, and the cell is kept for the hit
                            // list.
                            bitmapA[j] = (byte) (rayCurrentY >> 18);
                            bitmapB[j] = (byte) (rayCurrentX >> 18);
                            break;
                    }
                }
            }
        }

        // Compact the list of hit cells, dropping repeats of the previous entry
        cfgA = 0;
        startIndex = 1;
        // Only odd slots hold hits; at least one hit must exist in them or this walk runs past the
        // array.
        while (bitmapA[startIndex] < 0) {
            startIndex += 2;
        }
        byte firstRow = bitmapA[startIndex];
        byte firstCol = bitmapB[startIndex];
        // Entries are compacted from index 1 and the first hit goes to index 0 last; writes never
        // reach a slot that is still to be compared.
        cfgA++;
        for (int i = startIndex + 2; i < clipRight + 4; i += 2) {
            // A repeat is only dropped when it equals the slot two back, so the same cell split by
            // a miss appears twice.
            if ((bitmapA[i] != -1) && (bitmapA[i] != bitmapA[i - 2] || bitmapB[i] != bitmapB[i - 2])) {
                bitmapA[cfgA] = bitmapA[i];
                bitmapB[cfgA] = bitmapB[i];
                cfgA++;
            }
        }
        bitmapA[0] = firstRow;
        bitmapB[0] = firstCol;

        // Collect the distinct marker ids seen this frame
        cfgB = 0;
        // Holds at most 10 distinct marker ids; an eleventh overflows the array.
        channelOrder = new byte[10];
        for (int i = 1; i < clipRight + 4; i++) {
            boolean cuter = false;
            for (int j = cfgB; j > -1; j--) {
                // Empty slots (-1) and ids already collected are skipped.
                if (verticalTrack[i] == channelOrder[j] || verticalTrack[i] == -1) {
                    j = -1;
                    cuter = true;
                }
            }
            if (!cuter) {
                channelOrder[cfgB] = verticalTrack[i];
                cfgB++;
            }
        }
    }

    // Rendering parameters
    public byte viewDistance = 32;
    public byte sightDepth = 64;

    // Player angle index
    public int yawIndex;
}
