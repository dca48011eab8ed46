import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

/**
 * Every hitboxes buffer written below is read as 32 rows of 64 pixels, 2048 entries indexed row *
 * 64 + column. Each pixel holds four 4-bit channels.
 */
public class GameCanvas extends Canvas implements Runnable {

    public Player player;
    public byte[][] dataBlocks = {null, null, null};
    public byte mode;
    public byte phase;
    public byte step;
    public byte actionCode;
    public byte speed = 2;
    public boolean animReversed;
    /**
     * The rows are final but their contents are not. animate rewrites row 4, and because the table
     * is static that change is seen by every instance and by every compositeFrame call that passes
     * 5 as picA or picB.
     */
    public static final byte[][] pairTable = {{0, 1}, {2, 3}, {4, 5}, {6, 7}, {8, 9}, {10, 11}, {12, 13}, {14, 15}, {16, 17}, {18, 19}, {20, 21}, {22, 23}, {24, 25}, {26, 27}, {28, 29}, {30, 31}, {32, 33}, {34, 35}, {36, 37}};
    public short[][] hitboxes;
    public short[][] frameData2;
    public short[] accelX;
    public short[] anchorY;
    public short[] anchorX;
    public short[] armPixels;
    public short[] bufferX;
    public short[] bufferY;
    public short[] bufferZ;
    public short[][] levelTiles;

    /**
     * Copies buffers 0 and 1 into 2 and 3. For levels 1 to 3 it then stamps levelTiles[level - 1],
     * read as 48 rows of 20, into columns 22 to 41; any other level leaves only the copy. The copy
     * must come first, or it would wipe the tiles.
     */
    public void buildLevel(int level) {
        int groundLevel = 26;
        int levelOff = 5;
        for (int lcv = 0; lcv < 2048; ++lcv)
        {
            hitboxes[2][lcv] = hitboxes[0][lcv];
            hitboxes[3][lcv] = hitboxes[1][lcv];
        }
        switch (level) {
            case 1:
            case 2:
            case 3:
                // Tile rows 0 to 25 land in buffer 3 upside down: 30 - 5 - lcv2 sends row 0 to row
                // 25 and row 25 to row 0.
                for (int lcv2 = 0; lcv2 < groundLevel; ++lcv2)
                    for (int lcv3 = 0; lcv3 < 20; ++lcv3)
                        hitboxes[3][(30 - levelOff - lcv2) * 64 + lcv3 + 22] = levelTiles[level - 1][lcv2 * 20 + lcv3];
                // Tile rows 26 to 47 land in buffer 2 in order, at rows 0 to 21.
                for (int lcv2 = groundLevel; lcv2 < 48; ++lcv2)
                    for (int lcv3 = 0; lcv3 < 20; ++lcv3)
                        hitboxes[2][(lcv2 - groundLevel) * 64 + lcv3 + 22] = levelTiles[level - 1][lcv2 * 20 + lcv3];
                break;
            default:
                break;
        }

    }

    /**
     * Moves actionCode one step per call between 2 and 5. At the top the value reaches 6, the flag
     * clears and the second block runs in the same call, so 5 comes out twice: 2, 3, 4, 5, 5, 4,
     * 3, 2, 3. From the default of 0 the first call gives -1, and the climb starts from there.
     */
    public void animate() {
        if (this.animReversed) {
            this.actionCode++;
            if (this.actionCode > 5) {
                this.animReversed = false;
            }
        }
        if (!this.animReversed) {
            this.actionCode--;
            if (this.actionCode < 3) {
                this.animReversed = true;
            }
        }
        // Row 4 becomes {10, 10 + actionCode}, so once the cycle has settled a pic of 5 selects
        // buffer 10 and one of buffers 12 to 15.
        int tmp = 10 + this.actionCode;
        pairTable[4][0] = 10;
        pairTable[4][1] = (byte) tmp;
    }

    // Shading below scales each 4-bit colour channel by n/16 and keeps the top nibble (alpha).
    public void compositeFrame(int layout, int picA, int picB, int flip, int row) {
        byte buffer1 = pairTable[picA - 1][0];
        byte buffer0 = pairTable[picA - 1][1];
        byte buffer3 = pairTable[picB - 1][0];
        byte buffer2 = pairTable[picB - 1][1];
        int lcv3 = 26 + 2 * row;
        int lcv2 = lcv3 + 1;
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
                            this.hitboxes[target0][lcv * 64 + inc] = this.hitboxes[buffer1][lcv * 64 + inc];
                            this.hitboxes[target1][lcv * 64 + inc] = this.hitboxes[buffer0][lcv * 64 + inc];
                        }
                        else
                        {
                            this.hitboxes[target0][lcv * 64 + inc] = this.hitboxes[buffer3][lcv * 64 + inc];
                            this.hitboxes[target1][lcv * 64 + inc] = this.hitboxes[buffer2][lcv * 64 + inc];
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
                            // Only when flip is 0: rows 24 to 31 are replaced from bufferZ, read
                            // as 8 rows of 64, and get no column strip. Rows 20 and 21 are
                            // darkened to 13/16 and rows 22 and 23 to 9/16.
                            if (lcv > 23)
                            {
                                this.hitboxes[target0][border] = this.bufferZ[(lcv - 24) * 64 + inc];
                            }
                            else
                            {
                                if (lcv > 21)
                                {
                                    // A pixel in both this band and columns 22 to 25 is darkened
                                    // twice: 0xF8C4 at 9/16 becomes 0xF462, and then 0xF231.
                                    this.hitboxes[target0][border] = (short) ((this.hitboxes[target0][border] & 0xF) * 9 / 16 + ((this.hitboxes[target0][border] & 0xF0) * 9 / 16 & 0xF0) + ((this.hitboxes[target0][border] & 0xF00) * 9 / 16 & 0xF00) + (this.hitboxes[target0][border] & 0xF000));
                                }
                                else if (lcv > 19)
                                {
                                    this.hitboxes[target0][border] = (short) ((this.hitboxes[target0][border] & 0xF) * 13 / 16 + ((this.hitboxes[target0][border] & 0xF0) * 13 / 16 & 0xF0) + ((this.hitboxes[target0][border] & 0xF00) * 13 / 16 & 0xF00) + (this.hitboxes[target0][border] & 0xF000));
                                }

                                // The else-if order matters. Columns 26 to 37 are replaced from
                                // bufferY (12 pixels per row), and only the two pairs of columns
                                // left of them are shaded: 24 to 25 at 9/16 and 22 to 23 at 13/16.
                                // The later ranges overlap the earlier ones, so reordering would
                                // change which columns are copied.
                                if (inc > 25 && inc < 38)
                                {
                                    this.hitboxes[target0][border] = this.bufferY[lcv * 12 + inc - 26];
                                }
                                else if (inc > 23 && inc < 36)
                                {
                                    this.hitboxes[target0][border] = (short) ((this.hitboxes[target0][border] & 0xF) * 9 / 16 + ((this.hitboxes[target0][border] & 0xF0) * 9 / 16 & 0xF0) + ((this.hitboxes[target0][border] & 0xF00) * 9 / 16 & 0xF00) + (this.hitboxes[target0][border] & 0xF000));
                                }
                                else if (inc > 21 && inc < 34)
                                {
                                    this.hitboxes[target0][border] = (short) ((this.hitboxes[target0][border] & 0xF) * 13 / 16 + ((this.hitboxes[target0][border] & 0xF0) * 13 / 16 & 0xF0) + ((this.hitboxes[target0][border] & 0xF00) * 13 / 16 & 0xF00) + (this.hitboxes[target0][border] & 0xF000));
                                }
                            }
                        }
                        else
                        {
                            if (inc > 25 && inc < 38)
                            {
                                this.hitboxes[target0][border] = this.bufferY[lcv * 12 + inc - 26];
                            }
                            else if (inc > 23 && inc < 36)
                            {
                                this.hitboxes[target0][border] = (short) ((this.hitboxes[target0][border] & 0xF) * 9 / 16 + ((this.hitboxes[target0][border] & 0xF0) * 9 / 16 & 0xF0) + ((this.hitboxes[target0][border] & 0xF00) * 9 / 16 & 0xF00) + (this.hitboxes[target0][border] & 0xF000));
                            }
                            else if (inc > 21 && inc < 34)
                            {
                                this.hitboxes[target0][border] = (short) ((this.hitboxes[target0][border] & 0xF) * 13 / 16 + ((this.hitboxes[target0][border] & 0xF0) * 13 / 16 & 0xF0) + ((this.hitboxes[target0][border] & 0xF00) * 13 / 16 & 0xF00) + (this.hitboxes[target0][border] & 0xF000));
                            }
                        }
                    }
                }
                // The odd target always gets the strip from bufferX and the same shading, whatever
                // flip is.
                for (int lcv = 0; lcv < 32; ++lcv)
                {
                    for (int inc = 0 + borderWidth; inc < 64 - frontTable; ++inc)
                    {
                        int border = lcv * 64 + inc + frontTable - borderWidth;
                        if (inc > 25 && inc < 38)
                        {
                            this.hitboxes[target1][border] = this.bufferX[lcv * 12 + inc - 26];
                        }
                        else if (inc > 23 && inc < 36)
                        {
                            this.hitboxes[target1][border] = (short) ((this.hitboxes[target1][border] & 0xF) * 9 / 16 + ((this.hitboxes[target1][border] & 0xF0) * 9 / 16 & 0xF0) + ((this.hitboxes[target1][border] & 0xF00) * 9 / 16 & 0xF00) + (this.hitboxes[target1][border] & 0xF000));
                        }
                        else if (inc > 21 && inc < 34)
                        {
                            this.hitboxes[target1][border] = (short) ((this.hitboxes[target1][border] & 0xF) * 13 / 16 + ((this.hitboxes[target1][border] & 0xF0) * 13 / 16 & 0xF0) + ((this.hitboxes[target1][border] & 0xF00) * 13 / 16 & 0xF00) + (this.hitboxes[target1][border] & 0xF000));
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
                    this.hitboxes[lcv3][lcv] = this.hitboxes[buffer1][lcv];
                    this.hitboxes[lcv2][lcv] = this.hitboxes[buffer0][lcv];
                }
                // anchorX is read as rows of 28 and drawn at columns 18 to 45. Rows 19 to 31 fill
                // rows 0 to 12 of the odd buffer from source rows 12 down to 0, so that half is
                // upside down.
                for (int lcv = groundLevel; lcv < 32; ++lcv)
                    for (int inc = 0; inc < 28; ++inc)
                    {
                        short border = this.anchorX[(31 - lcv) * 28 + inc];
                        int tmpVar = (lcv - groundLevel) * 64 + inc + 18;
                        // Five marker values are not drawn as colours. -256 (0xFF00) leaves the
                        // pixel as it is, and -241 (0xFF0F), -16 (0xFFF0), -4081 (0xF00F) and
                        // -3856 (0xF0F0) darken it by 6/16, 15/16, 9/16 and 13/16. Any other value
                        // is copied as it is, so an image cannot hold these five values as real
                        // pixels.
                        switch (border)
                        {
                            default:
                                this.hitboxes[lcv2][tmpVar] = border;
                                break;
                            case -241:
                                this.hitboxes[lcv2][tmpVar] = (short) ((this.hitboxes[lcv2][tmpVar] & 0xF) * 6 / 16 + ((this.hitboxes[lcv2][tmpVar] & 0xF0) * 6 / 16 & 0xF0) + ((this.hitboxes[lcv2][tmpVar] & 0xF00) * 6 / 16 & 0xF00) + (this.hitboxes[lcv2][tmpVar] & 0xF000));
                                break;
                            case -16:
                                this.hitboxes[lcv2][tmpVar] = (short) ((this.hitboxes[lcv2][tmpVar] & 0xF) * 15 / 16 + ((this.hitboxes[lcv2][tmpVar] & 0xF0) * 15 / 16 & 0xF0) + ((this.hitboxes[lcv2][tmpVar] & 0xF00) * 15 / 16 & 0xF00) + (this.hitboxes[lcv2][tmpVar] & 0xF000));
                                break;
                            case -256:
                                break;
                            case -4081:
                                this.hitboxes[lcv2][tmpVar] = (short) ((this.hitboxes[lcv2][tmpVar] & 0xF) * 9 / 16 + ((this.hitboxes[lcv2][tmpVar] & 0xF0) * 9 / 16 & 0xF0) + ((this.hitboxes[lcv2][tmpVar] & 0xF00) * 9 / 16 & 0xF00) + (this.hitboxes[lcv2][tmpVar] & 0xF000));
                                break;
                            case -3856:
                                this.hitboxes[lcv2][tmpVar] = (short) ((this.hitboxes[lcv2][tmpVar] & 0xF) * 13 / 16 + ((this.hitboxes[lcv2][tmpVar] & 0xF0) * 13 / 16 & 0xF0) + ((this.hitboxes[lcv2][tmpVar] & 0xF00) * 13 / 16 & 0xF00) + (this.hitboxes[lcv2][tmpVar] & 0xF000));
                                break;
                        }
                    }
                // The even buffer gets source rows 12 to 30 in order at rows 0 to 18. Source row
                // 12 is drawn in both halves and row 31 in neither.
                for (int lcv = 0; lcv < groundLevel; ++lcv)
                    for (int inc = 0; inc < 28; ++inc)
                    {
                        short border = this.anchorX[(30 - groundLevel + 1 + lcv) * 28 + inc];
                        int tmpVar = lcv * 64 + inc + 18;
                        switch (border)
                        {
                            default:
                                this.hitboxes[lcv3][tmpVar] = border;
                                break;
                            case -241:
                                this.hitboxes[lcv3][tmpVar] = (short) ((this.hitboxes[lcv3][tmpVar] & 0xF) * 6 / 16 + ((this.hitboxes[lcv3][tmpVar] & 0xF0) * 6 / 16 & 0xF0) + ((this.hitboxes[lcv3][tmpVar] & 0xF00) * 6 / 16 & 0xF00) + (this.hitboxes[lcv3][tmpVar] & 0xF000));
                                break;
                            case -16:
                                this.hitboxes[lcv3][tmpVar] = (short) ((this.hitboxes[lcv3][tmpVar] & 0xF) * 15 / 16 + ((this.hitboxes[lcv3][tmpVar] & 0xF0) * 15 / 16 & 0xF0) + ((this.hitboxes[lcv3][tmpVar] & 0xF00) * 15 / 16 & 0xF00) + (this.hitboxes[lcv3][tmpVar] & 0xF000));
                                break;
                            case -256:
                                break;
                            case -4081:
                                this.hitboxes[lcv3][tmpVar] = (short) ((this.hitboxes[lcv3][tmpVar] & 0xF) * 9 / 16 + ((this.hitboxes[lcv3][tmpVar] & 0xF0) * 9 / 16 & 0xF0) + ((this.hitboxes[lcv3][tmpVar] & 0xF00) * 9 / 16 & 0xF00) + (this.hitboxes[lcv3][tmpVar] & 0xF000));
                                break;
                            case -3856:
                                this.hitboxes[lcv3][tmpVar] = (short) ((this.hitboxes[lcv3][tmpVar] & 0xF) * 13 / 16 + ((this.hitboxes[lcv3][tmpVar] & 0xF0) * 13 / 16 & 0xF0) + ((this.hitboxes[lcv3][tmpVar] & 0xF00) * 13 / 16 & 0xF00) + (this.hitboxes[lcv3][tmpVar] & 0xF000));
                                break;
                        }
                    }
                // Frames 0 and 4 of layout >>> 10 add nothing. Any other frame n overlays
                // frameData2[n + 1], read as 28 rows of 20 at columns 22 to 41, and here -3856
                // marks a see-through pixel rather than a shade.
                if (layout >>> 10 != 0 && layout >>> 10 != 4) {
                    int groundLevel2 = 17;
                    // Source rows 0 to 10 go to the odd buffer upside down (row 0 at row 10), and
                    // rows 11 to 27 go to the even buffer in order at rows 0 to 16.
                    for (int lcv = groundLevel2; lcv < 28; ++lcv)
                        for (int inc = 0; inc < 20; ++inc)
                        {
                            short tmpVar = this.frameData2[(layout >>> 10) + 1][(lcv - groundLevel2) * 20 + inc];
                            int border = (27 - lcv) * 64 + inc + 22;
                            if (tmpVar != -3856)
                            {
                                this.hitboxes[lcv2][border] = tmpVar;
                            }
                        }
                    for (int lcv = 0; lcv < groundLevel2; ++lcv)
                        for (int inc = 0; inc < 20; ++inc)
                        {
                            short tmpVar = this.frameData2[(layout >>> 10) + 1][(lcv + 28 - groundLevel2) * 20 + inc];
                            int border = lcv * 64 + inc + 22;
                            if (tmpVar != -3856)
                            {
                                this.hitboxes[lcv3][border] = tmpVar;
                            }
                        }
                }
                break;
            }
            case 15: {
                // accelX is read as 48 rows of 40 and drawn at columns 11 to 50, with the same
                // marker values. Rows 23 to 47 fill rows 0 to 24 of the even buffer in order, and
                // rows 0 to 22 fill the odd buffer upside down, with row 22 at row 0.
                int groundLevel = 23;
                for (int lcv = 0; lcv < 2048; ++lcv)
                {
                    this.hitboxes[lcv3][lcv] = this.hitboxes[buffer1][lcv];
                    this.hitboxes[lcv2][lcv] = this.hitboxes[buffer0][lcv];
                }
                for (int lcv = groundLevel; lcv < 48; ++lcv)
                    for (int inc = 0; inc < 40; ++inc)
                    {
                        short border = this.accelX[lcv * 40 + inc];
                        int tmpVar = (lcv - groundLevel) * 64 + inc + 11;
                        switch (border)
                        {
                            default:
                                this.hitboxes[lcv3][tmpVar] = border;
                                break;
                            case -241:
                                this.hitboxes[lcv3][tmpVar] = (short) ((this.hitboxes[lcv3][tmpVar] & 0xF) * 6 / 16 + ((this.hitboxes[lcv3][tmpVar] & 0xF0) * 6 / 16 & 0xF0) + ((this.hitboxes[lcv3][tmpVar] & 0xF00) * 6 / 16 & 0xF00) + (this.hitboxes[lcv3][tmpVar] & 0xF000));
                                break;
                            case -16:
                                this.hitboxes[lcv3][tmpVar] = (short) ((this.hitboxes[lcv3][tmpVar] & 0xF) * 15 / 16 + ((this.hitboxes[lcv3][tmpVar] & 0xF0) * 15 / 16 & 0xF0) + ((this.hitboxes[lcv3][tmpVar] & 0xF00) * 15 / 16 & 0xF00) + (this.hitboxes[lcv3][tmpVar] & 0xF000));
                                break;
                            case -256:
                                break;
                            case -4081:
                                this.hitboxes[lcv3][tmpVar] = (short) ((this.hitboxes[lcv3][tmpVar] & 0xF) * 9 / 16 + ((this.hitboxes[lcv3][tmpVar] & 0xF0) * 9 / 16 & 0xF0) + ((this.hitboxes[lcv3][tmpVar] & 0xF00) * 9 / 16 & 0xF00) + (this.hitboxes[lcv3][tmpVar] & 0xF000));
                                break;
                            case -3856:
                                this.hitboxes[lcv3][tmpVar] = (short) ((this.hitboxes[lcv3][tmpVar] & 0xF) * 13 / 16 + ((this.hitboxes[lcv3][tmpVar] & 0xF0) * 13 / 16 & 0xF0) + ((this.hitboxes[lcv3][tmpVar] & 0xF00) * 13 / 16 & 0xF00) + (this.hitboxes[lcv3][tmpVar] & 0xF000));
                                break;
                        }
                    }
                for (int lcv = 0; lcv < groundLevel; ++lcv)
                    for (int inc = 0; inc < 40; ++inc)
                    {
                        short border = this.accelX[(groundLevel - 1 - lcv) * 40 + inc];
                        int tmpVar = lcv * 64 + inc + 11;
                        switch (border)
                        {
                            default:
                                this.hitboxes[lcv2][tmpVar] = border;
                                break;
                            case -241:
                                this.hitboxes[lcv2][tmpVar] = (short) ((this.hitboxes[lcv2][tmpVar] & 0xF) * 6 / 16 + ((this.hitboxes[lcv2][tmpVar] & 0xF0) * 6 / 16 & 0xF0) + ((this.hitboxes[lcv2][tmpVar] & 0xF00) * 6 / 16 & 0xF00) + (this.hitboxes[lcv2][tmpVar] & 0xF000));
                                break;
                            case -16:
                                this.hitboxes[lcv2][tmpVar] = (short) ((this.hitboxes[lcv2][tmpVar] & 0xF) * 15 / 16 + ((this.hitboxes[lcv2][tmpVar] & 0xF0) * 15 / 16 & 0xF0) + ((this.hitboxes[lcv2][tmpVar] & 0xF00) * 15 / 16 & 0xF00) + (this.hitboxes[lcv2][tmpVar] & 0xF000));
                                break;
                            case -256:
                                break;
                            case -4081:
                                this.hitboxes[lcv2][tmpVar] = (short) ((this.hitboxes[lcv2][tmpVar] & 0xF) * 9 / 16 + ((this.hitboxes[lcv2][tmpVar] & 0xF0) * 9 / 16 & 0xF0) + ((this.hitboxes[lcv2][tmpVar] & 0xF00) * 9 / 16 & 0xF00) + (this.hitboxes[lcv2][tmpVar] & 0xF000));
                                break;
                            case -3856:
                                this.hitboxes[lcv2][tmpVar] = (short) ((this.hitboxes[lcv2][tmpVar] & 0xF) * 13 / 16 + ((this.hitboxes[lcv2][tmpVar] & 0xF0) * 13 / 16 & 0xF0) + ((this.hitboxes[lcv2][tmpVar] & 0xF00) * 13 / 16 & 0xF00) + (this.hitboxes[lcv2][tmpVar] & 0xF000));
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
     * anchorY is read as rows of 16 and drawn at columns 23 to 38. 24 - offset rows are drawn, so
     * an offset of 24 or more draws nothing. The first 11 rows go to the odd buffer upside down
     * (row 0 at row 10), and any later rows go to the even buffer in order from row 0.
     */
    public void drawSide(int offset, int row) {
        int lcv3 = 26 + 2 * row;
        int lcv2 = lcv3 + 1;
        if (24 - offset < 12)
        {
            for (int lcv = 0; lcv < 24 - offset; ++lcv)
            {
                for (int inc = 0; inc < 16; ++inc)
                {
                    this.hitboxes[lcv2][(10 - lcv) * 64 + inc + 23] = this.anchorY[lcv * 16 + inc];
                }
            }
        }
        else
        {
            for (int lcv = 0; lcv < 11; ++lcv)
            {
                for (int inc = 0; inc < 16; ++inc)
                {
                    this.hitboxes[lcv2][(10 - lcv) * 64 + inc + 23] = this.anchorY[lcv * 16 + inc];
                }
            }
            for (int lcv = 11; lcv < 24 - offset; ++lcv)
            {
                for (int inc = 0; inc < 16; ++inc)
                {
                    this.hitboxes[lcv3][(lcv - 11) * 64 + inc + 23] = this.anchorY[lcv * 16 + inc];
                }
            }
        }
    }

    /**
     * armPixels is read as 20 rows of 8 and drawn at columns 28 to 35. Rows 7 to 19 go to rows 0
     * to 12 of the even buffer, and rows 0 to 6 go to the odd buffer upside down. Any nonzero flip
     * reads source row 19 - r in place of r, which turns the arm upside down.
     */
    public void drawArms(int flip, int row) {
        int lcv3 = 26 + 2 * row;
        int lcv2 = lcv3 + 1;
        int groundLevel = 7;
        if (flip == 0)
        {
            for (int lcv = groundLevel; lcv < 20; ++lcv)
            {
                for (int inc = 0; inc < 8; ++inc)
                {
                    this.hitboxes[lcv3][(lcv - groundLevel) * 64 + inc + 28] = this.armPixels[lcv * 8 + inc];
                }
            }
            for (int lcv = 0; lcv < groundLevel; ++lcv)
            {
                for (int inc = 0; inc < 8; ++inc)
                {
                    this.hitboxes[lcv2][(groundLevel - 1 - lcv) * 64 + inc + 28] = this.armPixels[lcv * 8 + inc];
                }
            }
        }
        else
        {
            for (int lcv = groundLevel; lcv < 20; ++lcv)
            {
                for (int inc = 0; inc < 8; ++inc)
                {
                    this.hitboxes[lcv3][(lcv - groundLevel) * 64 + inc + 28] = this.armPixels[(19 - lcv) * 8 + inc];
                }
            }
            for (int lcv = 0; lcv < groundLevel; ++lcv)
            {
                for (int inc = 0; inc < 8; ++inc)
                {
                    this.hitboxes[lcv2][(groundLevel - 1 - lcv) * 64 + inc + 28] = this.armPixels[(19 - lcv) * 8 + inc];
                }
            }
        }
    }

}
