import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Cuts sprite sheets into short[] pixel buffers through the Nokia DirectGraphics API, so that
 * later code can use raw pixels instead of Image objects.
 */
public class GameCanvas extends Canvas implements Runnable
{
  public Player player;

  public byte ammo;
  public short[][] frameData2;
  public short[][] hitboxes;
  public short[] accelX;
  public short[] accelY;
  public short[] anchorX;
  public short[] anchorY;
  public short[] bufferX;
  public short[] bufferY;
  public short[] bufferZ;
  public short[][] paletteTiles;
  public short[][] frameRects;
  public short[][] layerA;
  public short[][] gridData;
  public short[][] animTable;
  public short[][] levelTiles;

  public Image loadedImage;

  public int[] clipRect = new int[] { 0, 0, 160, 160 };

  /**
   * Runs load steps from i (inclusive) to j (exclusive); if i >= j nothing happens. Steps 4 and 5
   * write into frameData2 and layerA, which only step 3 allocates, so a range starting after 3
   * needs an earlier call that covered step 3. hitboxes and frameRects are never allocated here
   * and must already hold arrays big enough for each read.
   */
  public void loadAssets(int i, int j)
  {
    for (int step = i; step < j; step++)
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
        directGraphics.getPixels(this.hitboxes[0], 0, 64, 0, 0, 64, 32, 4444);
        directGraphics.getPixels(this.hitboxes[1], 0, 64, 0, 32, 64, 32, 4444);

        directGraphics.getPixels(this.hitboxes[6], 0, 64, 0, 64, 64, 32, 4444);
        directGraphics.getPixels(this.hitboxes[7], 0, 64, 0, 96, 64, 32, 4444);

        // Drawing the sheet at x = -64 puts sheet column 64 at scratch column 0. The same scratch
        // rectangles then read the next 64-wide block of the sheet, for example scratch (0,64) is
        // sheet (64,64).
        gg.drawImage(this.loadedImage, -64, 0, 20);
        directGraphics.getPixels(this.hitboxes[36], 0, 64, 0, 0, 64, 32, 4444);
        directGraphics.getPixels(this.hitboxes[37], 0, 64, 0, 32, 64, 32, 4444);

        directGraphics.getPixels(this.hitboxes[8], 0, 64, 0, 64, 64, 32, 4444);
        directGraphics.getPixels(this.hitboxes[9], 0, 64, 0, 96, 64, 32, 4444);

        gg.drawImage(this.loadedImage, -128, 0, 20);
        directGraphics.getPixels(this.hitboxes[4], 0, 64, 0, 0, 64, 32, 4444);
        directGraphics.getPixels(this.hitboxes[5], 0, 64, 0, 32, 64, 32, 4444);

        directGraphics.getPixels(this.hitboxes[16], 0, 64, 0, 64, 64, 32, 4444);
        directGraphics.getPixels(this.hitboxes[17], 0, 64, 0, 96, 64, 32, 4444);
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
        directGraphics.getPixels(this.frameRects[1], 0, 32, 0, 0, 32, 32, 4444);
        directGraphics.getPixels(this.frameRects[3], 0, 32, 32, 0, 32, 32, 4444);
        directGraphics.getPixels(this.frameRects[4], 0, 32, 64, 0, 32, 32, 4444);
        directGraphics.getPixels(this.frameRects[5], 0, 32, 0, 32, 32, 32, 4444);
        directGraphics.getPixels(this.frameRects[6], 0, 32, 32, 32, 32, 32, 4444);
        directGraphics.getPixels(this.frameRects[7], 0, 32, 64, 32, 32, 32, 4444);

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
        directGraphics.getPixels(this.frameRects[0], 0, 32, 32, 0, 32, 32, 4444);
        directGraphics.getPixels(this.frameRects[2], 0, 32, 0, 0, 32, 32, 4444);

        this.loadedImage = null;
      }

      if (step == 3)
      {
        // Slots 13, 19, 21 and 22 stay null here. Slot 26 is filled by step 5.
        this.layerA = new short[27][];
        this.layerA[0] = new short[6 * 7];
        this.layerA[1] = new short[17 * 9];
        this.layerA[2] = new short[12 * 9];
        this.layerA[3] = new short[19 * 8];
        this.layerA[4] = new short[6 * 7];
        this.layerA[5] = new short[16 * 10];
        this.layerA[6] = new short[9 * 10];
        this.layerA[7] = new short[10 * 6];
        this.layerA[8] = new short[6 * 8];
        this.layerA[9] = new short[24 * 15];
        this.layerA[10] = new short[12 * 28];
        this.layerA[11] = new short[12 * 28];
        this.layerA[12] = new short[6 * 8];

        this.layerA[14] = new short[11 * 30];
        this.layerA[15] = new short[19 * 14];
        this.layerA[16] = new short[13 * 23];
        this.layerA[17] = new short[7 * 6];
        this.layerA[18] = new short[25 * 20];

        this.layerA[20] = new short[25 * 18];

        this.layerA[23] = new short[19 * 18];
        this.layerA[24] = new short[20 * 20];
        this.layerA[25] = new short[16 * 10];

	    this.gridData = new short[9][];
	    this.gridData[0] = new short[18 * 48];
        this.gridData[1] = new short[20 * 49];
        this.gridData[2] = new short[22 * 51];
        this.gridData[3] = new short[22 * 52];
        this.gridData[4] = new short[22 * 49];
        this.gridData[5] = new short[22 * 50];
        this.gridData[6] = new short[9 * 9];
        this.gridData[7] = new short[22 * 42];
        this.gridData[8] = new short[16 * 10];

	    this.frameData2 = new short[9][];

	    this.frameData2[0] = new short[14 * 14];
	    this.frameData2[1] = new short[14 * 14];
        this.frameData2[2] = new short[20 * 28];
        this.frameData2[3] = new short[20 * 28];
        this.frameData2[4] = new short[20 * 28];
        this.frameData2[5] = new short[12 * 11];
        this.frameData2[6] = new short[7 * 30];
        this.frameData2[7] = new short[18 * 10];
        this.frameData2[8] = new short[14 * 16];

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

        directGraphics.getPixels(this.layerA[10], 0, 12, 0, 0, 12, 28, 4444);
        directGraphics.getPixels(this.layerA[11], 0, 12, 11, 0, 12, 28, 4444);
        directGraphics.getPixels(this.layerA[14], 0, 11, 23, 0, 11, 30, 4444);
        directGraphics.getPixels(this.layerA[16], 0, 13, 34, 0, 13, 23, 4444);
        directGraphics.getPixels(this.layerA[17], 0, 7, 64, 12, 7, 6, 4444);

        directGraphics.getPixels(this.layerA[1], 0, 17, 47, 0, 17, 9, 4444);
        directGraphics.getPixels(this.layerA[5], 0, 16, 47, 9, 16, 10, 4444);
        directGraphics.getPixels(this.layerA[9], 0, 24, 47, 19, 24, 15, 4444);

        directGraphics.getPixels(this.layerA[0], 0, 6, 64, 0, 6, 7, 4444);
        directGraphics.getPixels(this.layerA[4], 0, 7, 64, 6, 7, 6, 4444);
        directGraphics.getPixels(this.layerA[8], 0, 6, 34, 23, 6, 8, 4444);
        directGraphics.getPixels(this.layerA[12], 0, 6, 40, 23, 6, 8, 4444);

        // Shifting up by 28 means scratch row y reads sheet row y + 28. layerA[15] at scratch
        // (0,0) is sheet (0,28).
        g.drawImage(this.loadedImage, 0, -28, 20);
        directGraphics.getPixels(this.layerA[15], 0, 19, 0, 0, 19, 14, 4444);

        directGraphics.getPixels(this.layerA[18], 0, 25, 19, 3, 25, 20, 4444);
        directGraphics.getPixels(this.layerA[20], 0, 25, 44, 6, 25, 18, 4444);

        directGraphics.getPixels(this.layerA[6], 0, 9, 0, 14, 9, 10, 4444);
        directGraphics.getPixels(this.layerA[2], 0, 12, 0, 24, 12, 9, 4444);
        directGraphics.getPixels(this.layerA[3], 0, 19, 12, 23, 19, 8, 4444);
        directGraphics.getPixels(this.layerA[7], 0, 10, 9, 14, 10, 6, 4444);

        g.drawImage(this.loadedImage, 0, -47, 20);
        directGraphics.getPixels(this.layerA[23], 0, 19, 0, 14, 19, 18, 4444);
        directGraphics.getPixels(this.layerA[24], 0, 20, 19, 14, 20, 20, 4444);
        directGraphics.getPixels(this.layerA[25], 0, 16, 39, 19, 16, 10, 4444);

        directGraphics.getPixels(this.frameData2[0], 0, 14, 58, 5, 14, 14, 4444);
        directGraphics.getPixels(this.frameData2[1], 0, 14, 44, 5, 14, 14, 4444);

        // Shifts both axes, so frameData2[8] comes from sheet (76,47).
        g.drawImage(this.loadedImage, -76, -47, 20);
        directGraphics.getPixels(this.frameData2[8], 0, 14, 0, 0, 14, 16, 4444);

        g.drawImage(this.loadedImage, 0, -77, 20);
        directGraphics.getPixels(this.frameData2[2], 0, 20, 20, 15, 20, 28, 4444);
        directGraphics.getPixels(this.frameData2[4], 0, 20, 40, 15, 20, 28, 4444);
        directGraphics.getPixels(this.frameData2[5], 0, 12, 0, 4, 12, 11, 4444);

        directGraphics.getPixels(this.frameData2[3], 0, 20, 0, 15, 20, 28, 4444);
        directGraphics.getPixels(this.frameData2[7], 0, 18, 23, 5, 18, 10, 4444);

        // A second, larger scratch is needed because these reads reach past 76x45. gridData[7]
        // ends at x 140+22 = 162 and gridData[2] at y 63+51 = 114, both inside 163x120.
        Image tmp = Image.createImage(163, 120);
        Graphics g2 = tmp.getGraphics();
        g2.drawImage(this.loadedImage, 0, 0, 20);
        DirectGraphics directGraphics2 = DirectUtils.getDirectGraphics(g2);

        directGraphics2.getPixels(this.gridData[0], 0, 18, 92, 0, 18, 48, 4444);
        directGraphics2.getPixels(this.gridData[1], 0, 20, 110, 0, 20, 49, 4444);
        directGraphics2.getPixels(this.gridData[2], 0, 22, 74, 63, 22, 51, 4444);
        directGraphics2.getPixels(this.gridData[3], 0, 22, 96, 49, 22, 52, 4444);
        directGraphics2.getPixels(this.gridData[4], 0, 22, 130, 0, 22, 49, 4444);

        directGraphics2.getPixels(this.gridData[5], 0, 22, 118, 49, 22, 50, 4444);
        directGraphics2.getPixels(this.gridData[6], 0, 9, 147, 49, 9, 9, 4444);

        directGraphics2.getPixels(this.gridData[7], 0, 22, 140, 58, 22, 42, 4444);

        directGraphics2.getPixels(this.gridData[8], 0, 16, 43, 80, 16, 10, 4444);

        this.loadedImage = null;
      }

      if (step == 4)
      {
        // Rebuilt on every pass through step 4, so earlier contents are discarded.
        this.animTable = new short[9][];
        this.animTable[3] = new short[11 * 27];
        this.animTable[1] = new short[6 * 3];
        this.animTable[2] = new short[4 * 3];
        this.animTable[0] = new short[6 * 9];
        this.animTable[4] = new short[4 * 3];

        this.animTable[5] = new short[8 * 4];
        this.animTable[6] = new short[10 * 25];
        this.animTable[7] = new short[8 * 4];
        this.animTable[8] = new short[8 * 4];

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

        directGraphics.getPixels(this.animTable[3], 0, 11, 7, 19, 11, 27, 4444);
        directGraphics.getPixels(this.animTable[1], 0, 6, 12, 16, 6, 3, 4444);
        directGraphics.getPixels(this.animTable[2], 0, 4, 14, 3, 4, 3, 4444);
        directGraphics.getPixels(this.animTable[0], 0, 6, 12, 6, 6, 9, 4444);

        directGraphics.getPixels(this.animTable[4], 0, 4, 14, 0, 4, 3, 4444);

        // 210 = 7*30, exactly one 7-wide, 30-high region.
        short[] temp = new short[120 + 90]; // (Allgemein: w*h von item fürs
                                            // standard frame.)
        directGraphics.getPixels(temp, 0, 7, 0, 7, 7, 30, 4444);
        // Transpose the 7x30 region into frameData2[6] (30 wide, 7 high)
        for (byte ii = 0; ii < 7; ii++)
        {
          for (byte ob = 0; ob < 30; ob++)
          {
            // Destination row ii, column ob takes source column ii, row ob. For example
            // destination (2,5) = index 65 takes temp[5*7+2] = temp[37]. frameData2[6] must be the
            // 7*30 array from step 3.
            this.frameData2[6][(ii * 30 + ob)] = temp[(ob * 7 + ii)];
          }
        }

        // Shifts the sheet so scratch (0,0) is sheet (74+56, 67) = (130, 67).
        g.drawImage(this.loadedImage, -56, -67, 20);

        directGraphics.getPixels(this.animTable[5], 0, 8, 0, 0, 8, 4, 4444);
        directGraphics.getPixels(this.animTable[6], 0, 10, 8, 0, 10, 25, 4444);
        directGraphics.getPixels(this.animTable[7], 0, 8, 0, 4, 8, 4, 4444);
        directGraphics.getPixels(this.animTable[8], 0, 8, 0, 8, 8, 4, 4444);

        this.loadedImage = null;
      }

      if (step == 5)
      {
        // Writes into the layerA created in step 3.
        this.layerA[26] = new short[16 * 28];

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

        directGraphics.getPixels(this.layerA[26], 0, 16, 0, 0, 16, 28, 4444);

        this.loadedImage = null;
      }

      if (step == 6)
      {
        this.accelX = new short[48 * 40];
        this.accelY = new short[16 * 24];
        this.anchorX = new short[28 * 32];
        this.anchorY = new short[8 * 20];
        this.bufferX = new short[12 * 32];
        this.bufferY = new short[12 * 32];
        this.bufferZ = new short[64 * 8];
        // Each tile read below is 4x8 = 32 pixels, so only the first 32 of the 64 entries get
        // written.
        this.paletteTiles = new short[8][64];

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
        directGraphics.getPixels(this.accelX, 0, 40, 0, 0, 40, 48, 4444);
        directGraphics.getPixels(this.accelY, 0, 16, 40, 0, 16, 24, 4444);

        directGraphics.getPixels(this.anchorX, 0, 28, 68, 32, 28, 32, 4444);
        directGraphics.getPixels(this.anchorY, 0, 8, 78, 38, 8, 20, 4444);
        directGraphics.getPixels(this.bufferX, 0, 12, 82, 0, 12, 32, 4444);

        directGraphics.getPixels(this.bufferY, 0, 12, 56, 32, 12, 32, 4444);
        directGraphics.getPixels(this.bufferZ, 0, 64, 56, 24, 64, 8, 4444);

        directGraphics.getPixels(this.paletteTiles[0], 0, 4, 24, 48, 4, 8, 4444);
        directGraphics.getPixels(this.paletteTiles[1], 0, 4, 28, 48, 4, 8, 4444);
        directGraphics.getPixels(this.paletteTiles[2], 0, 4, 0, 48, 4, 8, 4444);
        directGraphics.getPixels(this.paletteTiles[3], 0, 4, 4, 48, 4, 8, 4444);
        directGraphics.getPixels(this.paletteTiles[4], 0, 4, 8, 48, 4, 8, 4444);
        directGraphics.getPixels(this.paletteTiles[5], 0, 4, 12, 48, 4, 8, 4444);
        directGraphics.getPixels(this.paletteTiles[6], 0, 4, 16, 48, 4, 8, 4444);
        directGraphics.getPixels(this.paletteTiles[7], 0, 4, 20, 48, 4, 8, 4444);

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

        directGraphics.getPixels(this.hitboxes[32], 0, 32, 32, 0, 32, 32, 4444);
        directGraphics.getPixels(this.hitboxes[33], 0, 32, 32, 32, 32, 32, 4444);

        directGraphics.getPixels(this.hitboxes[30], 0, 32, 0, 0, 32, 32, 4444);
        directGraphics.getPixels(this.hitboxes[31], 0, 32, 0, 32, 32, 32, 4444);

        // Reads the same rectangles as hitboxes[30] and [31], so both pairs get identical pixels.
        directGraphics.getPixels(this.hitboxes[34], 0, 32, 0, 0, 32, 32, 4444);
        directGraphics.getPixels(this.hitboxes[35], 0, 32, 0, 32, 32, 32, 4444);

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
        directGraphics.getPixels(this.hitboxes[12], 0, 64, 0, 0, 64, 32, 4444);
        directGraphics.getPixels(this.hitboxes[13], 0, 64, 0, 32, 64, 32, 4444);

        g.drawImage(this.loadedImage, -64, 0, 20);
        directGraphics.getPixels(this.hitboxes[14], 0, 64, 0, 0, 64, 32, 4444);
        directGraphics.getPixels(this.hitboxes[15], 0, 64, 0, 32, 64, 32, 4444);

        g.drawImage(this.loadedImage, -128, 0, 20);
        directGraphics.getPixels(this.hitboxes[10], 0, 64, 0, 0, 64, 32, 4444);
        directGraphics.getPixels(this.hitboxes[11], 0, 64, 0, 32, 64, 32, 4444);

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
        // Step 8 also writes hitboxes[10] to [15]. In a range that covers both steps, these tR.png
        // pixels are the ones that remain.
        directGraphics.getPixels(this.hitboxes[10], 0, 64, 0, 0, 64, 32, 4444);
        directGraphics.getPixels(this.hitboxes[11], 0, 64, 0, 32, 64, 32, 4444);

        g.drawImage(this.loadedImage, -64, 0, 20);
        directGraphics.getPixels(this.hitboxes[12], 0, 64, 0, 0, 64, 32, 4444);
        directGraphics.getPixels(this.hitboxes[13], 0, 64, 0, 32, 64, 32, 4444);

        g.drawImage(this.loadedImage, -128, 0, 20);
        directGraphics.getPixels(this.hitboxes[14], 0, 64, 0, 0, 64, 32, 4444);
        directGraphics.getPixels(this.hitboxes[15], 0, 64, 0, 32, 64, 32, 4444);

        this.loadedImage = null;
      }

      if (step == 10)
      {
        // Three 20x48 strips are cut side by side from the 60-wide scratch.
        this.levelTiles = new short[3][];
        this.levelTiles[0] = new short[20 * 48];
        this.levelTiles[1] = new short[20 * 48];
        this.levelTiles[2] = new short[20 * 48];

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
          directGraphics.getPixels(this.levelTiles[0], 0, 20, 0, 0, 20, 48, 4444);
          directGraphics.getPixels(this.levelTiles[1], 0, 20, 20, 0, 20, 48, 4444);
          directGraphics.getPixels(this.levelTiles[2], 0, 20, 40, 0, 20, 48, 4444);

          this.loadedImage = null;
        }

      }
    }
  }

}
