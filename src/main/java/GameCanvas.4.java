import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Canvas for a 128 by 160 display. It paints either the menu screen chosen by screenState or the
 * gameplay frame: HUD, 3D view, hit markers and timed message lines.
 */
public class GameCanvas extends Canvas implements Runnable {
  /**
   * These are the x and y corner coordinates that fillPolygon uses for the screen-wide fade,
   * covering 128 by 160.
   */
  public int edgeOffsets[] = {0, 128, 128, 0};
  public int clipRect[] = {0, 0, 160, 160};
  public byte selectedIndex;
  public byte blockType;
  public String texts[] = new String[58];
  public String labelGroups[][];
  public byte blockPhase;
  public byte ammo;
  public byte screenState;
  public byte itemCursor;
  public byte gravity = 20;
  public byte actionCode;
  public byte dirDeltas[] = {0, 0, 1, 1, 1, -1};
  public int angleIndex;
  public int playerX;
  public int playerY;
  public int cellValue;
  public int hitFlags;
  public int lastLight;
  public byte attrA;
  public byte goldAmount;
  public byte attrC;
  public short bestTime;
  public boolean flagA;
  public boolean soundOn;
  public boolean hintEnabled;
  public boolean fadeDone;
  public boolean fired2;
  public boolean hit;
  public boolean falling;
  public boolean gameOver2;
  public boolean finished;
  public short fontPixels1[] = new short[66];
  public short fontPixels2[] = new short[66];
  public short fontPixels3[] = new short[66];
  public short fontPixels4[] = new short[66];
  public byte lineTimers[] = new byte[7];
  public byte lineTypes[] = new byte[7];
  public short lineValues[] = new short[7];
  public byte spriteCount;
  public byte cfgL;
  public byte cfgM;
  public byte cfgO;
  public byte cfgP;
  public byte activeWeapon;
  public byte buffA;
  public byte buffB;
  public byte armor;
  public int bufLen;
  public int bufMark;
  public byte channelStep = 2;
  public short digitSprites[][] = new short[10][121];
  public short cellMap[][] = new short[10][64];
  public byte cellTypes[][] = new byte[32][32];
  public short pixels[];
  public short itemPixelsA[];
  public short itemPixelsB[];
  public short frameIndices[];
  public short sourcePixels[];
  public short litPixels[];
  public short attackSprite[];
  public short cursorPixels[];
  public int tileMap[][];
  public int spriteData[][];
  public Sound introSound = new Sound(introSoundData, 1);
  public Sound alarmSound = new Sound(alarmSoundData, 1);
  public boolean attacking;
  public boolean flashPending;
  public boolean busy;
  public boolean firstFrame = true;
  public boolean darkMode;
  public boolean blinking;
  public boolean refreshPending;
  public boolean musicStarted = true;
  public boolean firstPaint = true;
  public boolean digitsDirty;
  public boolean iconsDirty;
  public boolean paletteDirty;
  public boolean fading;
  public boolean altMode;
  public boolean muteOn;
  public boolean clearedFlag;
  public boolean bonusPending;
  public boolean cutsceneActive;
  public DirectGraphics directGraphics;
  public Image iconImage;
  public Image keysImage;
  public Image backdropImage;
  public Image fontImage;
  public Player player;
  public Font boldFont = Font.getFont(0, 1, 8);
  public Font plainFont = Font.getFont(0, 0, 8);
  public Image backBuffer;

  public void paint(Graphics graphics) {
    // DirectGraphics wraps this call's Graphics, so it is fetched again on every paint.
    directGraphics = DirectUtils.getDirectGraphics(graphics);
    if(firstPaint) {
      graphics.setColor(0);
      graphics.fillRect(0, 0, 128, 160);
      firstPaint = false;
    }
    if(refreshPending)
      refreshScreen();
    // When musicStarted is set, the whole screen is redrawn as a menu or fade screen. Otherwise
    // only the gameplay view and the HUD parts that changed are redrawn.
    if(musicStarted)
    {
      graphics.setFont(boldFont);
      graphics.setClip(0, 0, 128, 160);
      graphics.setColor(0);
      graphics.fillRect(0, 0, 128, 160);
      if(fading)
      {
        // While cellValue is between 91 and 127, fontImage is shown, and the music call repeats
        // every such frame if hintEnabled is set. The indicator appears only at exactly 125.
        if(cellValue < 128) {
          if(cellValue > 90)
          {
            if(fontImage != null)
              graphics.drawImage(fontImage, 0, 15, graphics.TOP | graphics.LEFT);
            if(hintEnabled)
              playMusic(0);
          }
          if(cellValue == 125)
            directGraphics.drawPixels(fontPixels2, true, 0, 9, 3, 150, 9, 5, 0, 4444);
        }
        graphics.drawImage(backBuffer, 64, 158, graphics.HCENTER | graphics.BOTTOM);
      } else {
        if(paletteDirty) {
          paletteDirty = false;
          // turn the background into a dim reddish grey
          if(backdropImage == null)
          {
            for(int j = 0; j < pixels.length; j++) {
              // Pixels are 4-4-4 RGB in the low 12 bits. The channel sum divided by 4 becomes red,
              // and a quarter of that becomes green and blue. White 0xFFF gives 45 / 4 = 11, so
              // 0x0B22. This overwrites pixels in place, so each further pass darkens them again.
              int i1 = pixels[j] >> 8 & 15;
              int j1 = pixels[j] >> 4 & 15;
              int l1 = pixels[j] & 15;
              int j2 = (i1 + j1 + l1) / 4;
              pixels[j] = (short)(0x0000 + (j2 << 8) + ((j2 / 4) << 4) + j2 / 4);
            }

          } else {
            for(int k = 0; k < pixels.length; k++) {
              int j1 = pixels[k] >> 8 & 15;
              int k1 = pixels[k] >> 4 & 15;
              int i2 = pixels[k] & 15;
              // With a backdrop the divisor is 5, which is darker: white gives 9, so 0x0922.
              int k2 = (j1 + k1 + i2) / 5;
              pixels[k] = (short)(0x0000 + (k2 << 8) + ((k2 / 4) << 4) + k2 / 4);
            }
          }
        }
        // Without a backdrop, pixels hold a 128 by 80 view drawn at y 40. With one, they hold a
        // 128 by 128 image at y 15. Both use a scan length of 128.
        if(backdropImage == null)
        {
          if(pixels != null) {
            directGraphics.drawPixels(pixels, false, 0, 128, 0, 40, 128, 80, 0, 444);
          }
        }
        else if(pixels != null)
          directGraphics.drawPixels(pixels, false, 0, 128, 0, 15, 128, 128, 0, 444);
        if(hit)
        { int i4 = (playerX >>> 8) - 8;
          int j4 = (playerY >>> 8) - 6;
          int i5 = i4 >= 0 ? i4 : 0;
          int j5 = j4 >= 0 ? j4 : 0;
          // Near the top or left edge the window start is clamped to 0, and drawing starts at
          // column -i4 instead. With the player on tile 3, i4 = -5, so map columns 0 to 10 fill
          // screen columns 5 to 15 and the player stays centred.
          int k5 = i4 >= 0 ? 0 : -i4;
          int l5 = j4 >= 0 ? 0 : -j4;
          // Near the right or bottom edge the last columns or rows are cut off. This keeps every
          // index into the 32 by 32 cellTypes at 30 or below.
          int i6 = i4 <= 15 ? 16 : 31 - i4;
          int j6 = j4 <= 19 ? 12 : 31 - j4;
          for(int k6 = l5; k6 < j6; k6++) {
            for(int k3 = k5; k3 < i6; k3++)
              switch(cellTypes[(j5 + k6) - l5][(i5 + k3) - k5]) {
              case 2: // '\002'
                graphics.setColor(0xffffff);
                graphics.fillRect(24 + k3 * 5, 50 + k6 * 5, 5, 5);
                break;

              case 3: // '\003'
                graphics.setColor(0x999999);
                graphics.fillRect(24 + k3 * 5, 50 + k6 * 5, 5, 5);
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
            directGraphics.drawPixels(fontPixels2, true, 0, 9, 3, 150, 9, 5, 0, 4444);
          switch(screenState)
          {
          case 5:
            graphics.setColor(0x999999);
            graphics.setColor(0xffffff);
            graphics.drawString("#", 6, 38, graphics.TOP | graphics.LEFT);
            graphics.drawString("*", 5, 51, graphics.TOP | graphics.LEFT);
            directGraphics.drawPixels(fontPixels2, true, 0, 9, 8, 95, 9, 5, 0, 4444);
            directGraphics.drawPixels(fontPixels3, true, 0, 5, 9, 105, 5, 9, 0, 4444);
            directGraphics.drawPixels(fontPixels1, true, 0, 9, 60, 135, 9, 5, 0, 4444);
            directGraphics.drawPixels(fontPixels2, true, 0, 9, 60, 141, 9, 5, 0, 4444);
            directGraphics.drawPixels(fontPixels3, true, 0, 5, 120, 145, 5, 9, 0, 4444);
            graphics.setColor(0xffffff);
            for(int l4 = 0; l4 < 4; l4++)
              graphics.drawString(texts[20 + l4], 125, 38 + l4 * 13, graphics.TOP | graphics.RIGHT);

            graphics.drawString(texts[52], 125, 90, graphics.TOP | graphics.RIGHT);
            graphics.drawString(texts[53], 125, 103, graphics.TOP | graphics.RIGHT);
            break;

          case 7:
            graphics.setColor(0xffffff);
            int k1 = 0;
            int l2 = 0;
            int i3 = 0;
            int k3 = 0;
            int l3 = 0;
            gravity = 20;
            boolean flag = false;
            // word-wrap the help text and show the current page of five lines
            while(l3 < texts[26].length()) {
              // The line grows one character at a time while it stays narrower than 122 pixels. l2
              // keeps the last space so breaks fall between words, and two spaces in a row force a
              // break.
              for(; l3 < texts[26].length() && boldFont.substringWidth(texts[26], k1, l3 - k1) < 122; l3++) {
                if(texts[26].charAt(l3) != ' ')
                  continue;
                l2 = l3;
                if(texts[26].charAt(l3 + 1) != ' ')
                  continue;
                l3++;
                break;
              }

              if(texts[26].charAt(l3) == ' ')
                l2 = l3;
              // i3 counts wrapped lines. Only lines itemCursor * 5 to itemCursor * 5 + 4 are
              // drawn, five per page.
              if(i3 >= itemCursor * 5 && i3 < (itemCursor * 5) + 5) {
                graphics.drawString(texts[26].substring(k1, l2), 4, 44 + k3 * 13, graphics.TOP | graphics.LEFT);
                k3++;
                // A drawn line ending within the last three characters marks the final page. Then
                // gravity takes the page index and the second indicator is not drawn.
                if(l2 > texts[26].length() - 3)
                  flag = true;
              }
              k1 = l2 + 1;
              l3++;
              i3++;
            }

            directGraphics.drawPixels(fontPixels1, true, 0, 9, 60, 135, 9, 5, 0, 4444);
            directGraphics.drawPixels(fontPixels3, true, 0, 5, 120, 145, 5, 9, 0, 4444);
            if(flag)
              gravity = itemCursor;
            else
              directGraphics.drawPixels(fontPixels2, true, 0, 9, 60, 141, 9, 5, 0, 4444);
            break;

          case 6:
            graphics.setColor(0xffffff);
            graphics.drawString(texts[29], 64, 77, graphics.TOP | graphics.HCENTER);
            gameOver2 = true;
            break;

          case 3:
            graphics.setColor(0x999999);
            graphics.drawString("3D Dungeon Warrior", 64, 50, graphics.TOP | graphics.HCENTER);
            graphics.setColor(0xffffff);
            graphics.setFont(plainFont);
            graphics.drawString((new StringBuffer(String.valueOf(String.valueOf(texts[27])))).append(" Alex Sample").toString(), 64, 63, graphics.TOP | graphics.HCENTER);
            graphics.drawString("Sample Studio \u00A92005", 64, 76, graphics.TOP | graphics.HCENTER);
            graphics.drawString(String.valueOf((new StringBuffer(String.valueOf(String.valueOf(texts[28])))).append(" ").append(M.version)), 64, 89, graphics.TOP | graphics.HCENTER);
            graphics.setFont(boldFont);
            directGraphics.drawPixels(fontPixels3, true, 0, 5, 120, 145, 5, 9, 0, 4444);
            break;

          case 2:
            // ammo is the highlighted row, from 0 to 4.
            if(ammo == 0)
              graphics.setColor(0xffffff);
            else
              graphics.setColor(0x999999);
            graphics.drawString(texts[6], 10, 44, graphics.TOP | graphics.LEFT);
            // muteOn picks texts[11] when set and texts[10] otherwise. The other toggles pick
            // texts[12] when set and texts[13] otherwise.
            graphics.drawString(texts[10 + (muteOn ? 1 : 0)], 118, 44, graphics.TOP | graphics.RIGHT);
            if(ammo == 1)
              graphics.setColor(0xffffff);
            else
              graphics.setColor(0x999999);
            graphics.drawString(texts[7], 10, 57, graphics.TOP | graphics.LEFT);
            graphics.drawString(texts[12 + (soundOn ? 0 : 1)], 118, 57, graphics.TOP | graphics.RIGHT);
            if(ammo == 2)
              graphics.setColor(0xffffff);
            else
              graphics.setColor(0x999999);
            graphics.drawString(texts[8], 10, 70, graphics.TOP | graphics.LEFT);
            graphics.drawString(texts[12 + (hintEnabled ? 0 : 1)], 118, 70, graphics.TOP | graphics.RIGHT);
            if(ammo == 3)
              graphics.setColor(0xffffff);
            else
              graphics.setColor(0x999999);
            graphics.drawString(texts[9], 10, 83, graphics.TOP | graphics.LEFT);
            graphics.drawString(texts[12 + (flagA ? 0 : 1)], 118, 83, graphics.TOP | graphics.RIGHT);
            if(ammo == 4)
              graphics.setColor(0xffffff);
            else
              graphics.setColor(0x888888);
            graphics.drawString(texts[25], 10, 96, graphics.TOP | graphics.LEFT);
            graphics.drawString(labelGroups[1][blockType], 118, 96, graphics.TOP | graphics.RIGHT);
            directGraphics.drawPixels(fontPixels1, true, 0, 9, 60, 135, 9, 5, 0, 4444);
            directGraphics.drawPixels(fontPixels2, true, 0, 9, 60, 141, 9, 5, 0, 4444);
            directGraphics.drawPixels(fontPixels3, true, 0, 5, 52, 136, 5, 9, 0, 4444);
            directGraphics.drawPixels(fontPixels4, true, 0, 5, 72, 136, 5, 9, 0, 4444);
            directGraphics.drawPixels(fontPixels3, true, 0, 5, 120, 145, 5, 9, 0, 4444);
            break;

          case 10:
            for(byte byte5 = 0; byte5 < labelGroups[1].length; byte5++)
            {
              if(byte5 == selectedIndex)
                graphics.setColor(0xffffff);
              else
                graphics.setColor(0x888888);
              graphics.drawString(labelGroups[1][byte5], 64, 44 + byte5 * 13, graphics.TOP | graphics.HCENTER);
            }

            directGraphics.drawPixels(fontPixels1, true, 0, 9, 60, 135, 9, 5, 0, 4444);
            directGraphics.drawPixels(fontPixels2, true, 0, 9, 60, 141, 9, 5, 0, 4444);
            break;

          case 1:
            directGraphics.drawPixels(fontPixels1, true, 0, 9, 19, 39, 9, 5, 0, 4444);
            directGraphics.drawPixels(fontPixels2, true, 0, 9, 19, 45, 9, 5, 0, 4444);
            directGraphics.drawPixels(fontPixels3, true, 0, 5, 18, 53, 5, 9, 0, 4444);
            directGraphics.drawPixels(fontPixels4, true, 0, 5, 24, 53, 5, 9, 0, 4444);
            directGraphics.drawPixels(fontPixels3, true, 0, 5, 18, 67, 5, 9, 0, 4444);
            directGraphics.drawPixels(fontPixels4, true, 0, 5, 24, 67, 5, 9, 0, 4444);
            directGraphics.drawPixels(fontPixels3, true, 0, 5, 120, 145, 5, 9, 0, 4444);
            directGraphics.drawPixels(fontPixels2, true, 0, 9, 60, 141, 9, 5, 0, 4444);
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
            if(dirDeltas[0] > 0)
            {
              graphics.drawString(texts[24], 64, 64, graphics.TOP | graphics.HCENTER);
              directGraphics.drawPixels(fontPixels3, true, 0, 5, 58, 136, 5, 9, 0, 4444);
              directGraphics.drawPixels(fontPixels4, true, 0, 5, 64, 136, 5, 9, 0, 4444);
            }
            graphics.setColor(0xffffff);
            graphics.drawString(texts[5], 64, 77, graphics.TOP | graphics.HCENTER);
            // attrC is shown plus one, so 0 displays as 1.
            graphics.drawString(String.valueOf((new StringBuffer("")).append(attrC + 1)), 64, 90, graphics.TOP | graphics.HCENTER);
            directGraphics.drawPixels(fontPixels3, true, 0, 5, 120, 145, 5, 9, 0, 4444);
            break;

          case 0:
            for(byte byte7 = 0; byte7 < 5; byte7++)
            {
              if(byte7 == blockPhase)
                graphics.setColor(0xffffff);
              else
                graphics.setColor(0x999999);
              graphics.drawString(texts[byte7], 15, 44 + byte7 * 13, graphics.TOP | graphics.LEFT);
            }

            directGraphics.drawPixels(fontPixels1, true, 0, 9, 60, 135, 9, 5, 0, 4444);
            directGraphics.drawPixels(fontPixels2, true, 0, 9, 60, 141, 9, 5, 0, 4444);
            if(fired2)
              directGraphics.drawPixels(fontPixels3, true, 0, 5, 120, 145, 5, 9, 0, 4444);
            break;
          }
        }
      }
    } else {
      // The strip image is drawn twice inside the 29-pixel clip, one copy left-anchored and one
      // right-anchored beside it. This lets scrolling by angleIndex wrap around. The two lines
      // mark the centre.
      graphics.setClip(50, 10, 29, 7);
      graphics.drawImage(keysImage, 86 - angleIndex, 11, graphics.TOP | graphics.LEFT);
      graphics.drawImage(keysImage, 85 - angleIndex, 11, graphics.TOP | graphics.RIGHT);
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
        graphics.drawImage(iconImage, 6, 125, graphics.TOP | graphics.LEFT);
        firstFrame = false;
        digitsDirty = true;
        iconsDirty = true;
        directGraphics.drawPixels(fontPixels2, true, 0, 9, 3, 150, 9, 5, 0, 4444);
      }
      if(digitsDirty)
      {
        digitsDirty = false;
        graphics.setClip(0, 120, 128, 20);
        // n - (n / 10) * 10 is the ones digit, and the next expression is the tens digit. bufLen
        // 47 shows sprites 7 and 4. Values of 100 or more show only their last two digits, and a
        // negative value indexes outside the sprite array.
        directGraphics.drawPixels(digitSprites[bufLen - ((bufLen / 10) * 10)], false, 0, 8, 114, 125, 8, 8, 0, 444);
        directGraphics.drawPixels(digitSprites[(bufLen / 10) - ((bufLen / 100) * 10)], false, 0, 8, 105, 125, 8, 8, 0, 444);
        directGraphics.drawPixels(digitSprites[activeWeapon - ((activeWeapon / 10) * 10)], false, 0, 8, 15, 125, 8, 8, 0, 444);
        directGraphics.drawPixels(digitSprites[(activeWeapon / 10) - ((activeWeapon / 100) * 10)], false, 0, 8, 6, 125, 8, 8, 0, 444);
        directGraphics.drawPixels(cellMap[bufMark - ((bufMark / 10) * 10)], false, 0, 5, 117, 134, 5, 5, 0, 444);
        directGraphics.drawPixels(cellMap[(bufMark / 10) - ((bufMark / 100) * 10)], false, 0, 5, 111, 134, 5, 5, 0, 444);
      }
      if(iconsDirty)
      {
        graphics.setClip(5, 133, 20, 10);
        iconsDirty = false;
        if(clearedFlag)
          directGraphics.drawPixels(itemPixelsA, false, 0, 5, 6, 134, 5, 7, 0, 444);
        if(cutsceneActive)
          directGraphics.drawPixels(itemPixelsB, false, 0, 5, 12, 134, 5, 7, 0, 444);
        if(bonusPending)
          directGraphics.drawPixels(frameIndices, false, 0, 5, 18, 134, 5, 7, 0, 444);
      }
      byte byte8 = 0;
      byte byte9 = 0;
      short word0 = 0;
      // hitFlags bits mark the hit side, matching the triangles drawn below: 1 top, 2 right, 4
      // bottom, 8 left. A top or bottom hit shifts the 3D view 2 pixels down or up for this frame.
      if((hitFlags & 1) > 0)
        word0 = 2;
      if((hitFlags & 2) > 0)
        byte9 += 2;
      if((hitFlags & 4) > 0)
        word0 = -2;
      if((hitFlags & 8) > 0)
        byte9 += -2;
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
        directGraphics.drawPixels(pixels, true, 0, 128, 0, 40 + byte8 + word0, 128, 80, 0, 4444);
      if(cfgL != 0)
      {
        // While cfgL is set, cfgO rises 6 per frame. Once it passes 30 (36 after six frames), cfgL
        // moves to cfgM and cfgO falls 5 per frame back to 0 over eight frames. cfgO pushes the
        // held sprites down by that many pixels.
        cfgO += 6;
        if(cfgO > 30)
        {
          cfgM = cfgL;
          cfgL = 0;
          busy = true;
          blinking = true;
        }
      }
      if(busy)
      {
        cfgO += -5;
        if(cfgO < 0)
        {
          cfgO = 0;
          busy = false;
          falling = false;
        }
      }
      if(hitFlags != 0)
      {
        if(flagA)
          M.display.vibrate(100);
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
      byte byte10 = 0;
      do
      {
        if(byte10 >= spriteCount)
          break;
        // The low 10 bits of column 0 hold the sprite type.
        byte spriteType = (byte)(spriteData[byte10][0] & 0x3ff);
        if(spriteType == 1 || spriteType == 16 || spriteType == 26 || spriteType == 40)
        {
          if(spriteData[byte10][7] != 0)
          {
            // A positive column 9 picks targets below the screen bottom; otherwise the targets are
            // points on the side edges. The low 7 bits of column 10 pick one of three targets, and
            // values other than 5, 7 and 9 draw nothing.
            if(spriteData[byte10][9] > 0)
            {
              switch(spriteData[byte10][10] & 0x7f)
              {
              case 5: // '\005'
                directGraphics.fillTriangle(spriteData[byte10][7], spriteData[byte10][8], 40, 178, 46, 178, 0x50ffff50);
                break;

              case 7: // '\007'
                directGraphics.fillTriangle(spriteData[byte10][7], spriteData[byte10][8], 80, 178, 86, 178, 0x50ffff50);
                break;

              case 9: // '\t'
                directGraphics.fillTriangle(spriteData[byte10][7], spriteData[byte10][8], 63, 178, 69, 178, 0x50ffff50);
                break;
              }
            } else {
              switch(spriteData[byte10][10] & 0x7f)
              {
              case 5: // '\005'
                directGraphics.fillTriangle(spriteData[byte10][7], spriteData[byte10][8], 0, 98, 0, 104, 0x50ffff50);
                break;

              case 7: // '\007'
                directGraphics.fillTriangle(spriteData[byte10][7], spriteData[byte10][8], 128, 102, 128, 110, 0x50ffff50);
                break;

              case 9: // '\t'
                directGraphics.fillTriangle(spriteData[byte10][7], spriteData[byte10][8], 0, 108, 0, 114, 0x50ffff50);
                break;
              }
            }
          }
          // Column 9 is cleared every frame for these types, so it must be set again before each
          // paint to keep the lower targets.
          spriteData[byte10][9] = 0;
        }
        byte10++;
      } while(true);
      // altMode masks a black border around the view, leaving only its 96 by 60 centre.
      if(altMode)
      {
        graphics.setColor(0);
        graphics.fillRect(0, 40, 16, 80);
        graphics.fillRect(112, 40, 16, 80);
        graphics.fillRect(16, 40, 96, 10);
        graphics.fillRect(16, 110, 96, 10);
      }
      if(flashPending)
      {
        // The effect runs on the first flash frame only. cfgP goes from 0 to 2, and on the next
        // frame it reaches 4 and ends the flash. As a result exactly one of buffA, buffB or armor,
        // chosen by cfgM, drops by one per flash; other cfgM values change none.
        if(cfgP == 0) {
          attacking = true;
          directGraphics.drawPixels(attackSprite, true, 0, 21, 82, 85 + cfgO, 21, 22, 0, 4444);
          if(soundOn)
            playMusic(2);
          switch(cfgM)
          {
          case 1: // '\001'
            buffA--;
            break;
          case 2: // '\002'
            buffB--;
            break;
          case 3:
            armor--;
            break;
          }
        }
        cfgP += 2;
        if(cfgP > 2)
        {
            cfgP = 0;
            flashPending = false;
        }
      }
      // shade the held sprite by the light level of the current tile
      int l6 = (tileMap[playerY >> 8][playerX >> 8] >> 13 & 7) << 1;
      // The shading runs only when the level changes. lastLight records the level that litPixels
      // was last built for.
      if(lastLight != l6)
      {
        if(darkMode)
        {
            // In dark mode the green and blue nibbles are dropped and alpha and red are kept,
            // whatever the light level.
            for(int j7 = 0; j7 < sourcePixels.length; j7++)
                if(sourcePixels[j7] < 0)
                    litPixels[j7] = (short)(sourcePixels[j7] & 0xff00);

        }
        else
        {
            // Each colour nibble is scaled by (16 - l6) / 16 and the alpha nibble is kept. With l6
            // = 6, a channel of 15 becomes 15 * 10 / 16 = 9. Only pixels with the top bit set
            // (negative shorts) are rewritten; the rest keep whatever litPixels already held.
            for(int k7 = 0; k7 < sourcePixels.length; k7++)
                if(sourcePixels[k7] < 0)
                    litPixels[k7] = (short)(((sourcePixels[k7] & 0xf) * (16 - l6)) / 16 + (((sourcePixels[k7] & 0xf0) * (16 - l6)) / 16 & 0xf0) + (((sourcePixels[k7] & 0xf00) * (16 - l6)) / 16 & 0xf00) + (sourcePixels[k7] & 0xf000));

        }
        lastLight = l6;
      }
      directGraphics.drawPixels(cursorPixels, true, 0, 15, 56, 73, 15, 15, 0, 4444);
      directGraphics.drawPixels(litPixels, true, 0, 36, 92 + cfgP, 95 + cfgO + cfgP, 36, 25, 0, 4444);
      if(darkMode)
      {
        graphics.setColor(0xa80000);
        // The bar is bestTime / 8 pixels wide, so 800 gives 100. It uses three rows in
        // successively darker reds.
        graphics.fillRect(2, 42, bestTime / 8, 1);
        graphics.setColor(0x880000);
        graphics.fillRect(2, 43, bestTime / 8, 1);
        graphics.setColor(0x580000);
        graphics.fillRect(2, 44, bestTime / 8, 1);
      }
      byte byte12 = 0;
      // Only slots 0 to 5 are drawn, each on its own 13-pixel row starting at y 43.
      for(byte byte13 = 0; byte13 < 6; byte13++)
      {
        byte12 = 0;
        if(lineTimers[byte13] > 0)
        {
          lineTimers[byte13]--;
          // For types 1 to 3 the sound starts on the first frame after the fade-in. Both sounds
          // are stopped first so only one plays.
          if(lineTimers[byte13] == 19 && lineTypes[byte13] > 0 && lineTypes[byte13] < 4 && soundOn)
          {
            introSound.stop();
            alarmSound.stop();
            introSound.play(1);
          }
          // On expiry, type 7 becomes 8 before type 6 becomes 7. This moves a 6 one step per
          // expiry instead of straight to 8, and each step restarts a 20-frame timer.
          if(lineTimers[byte13] == 0)
          {
            // Types 10 and 12 draw a second row 13 pixels lower, on the next slot's row, so that
            // slot's timer is cleared with them. Index byte13 + 1 stays in range because the loop
            // stops at 5 and the arrays hold 7.
            if(lineTypes[byte13] == 10 || lineTypes[byte13] == 12)
              lineTimers[byte13 + 1] = 0;
            if(lineTypes[byte13] == 1 || lineTypes[byte13] == 2 || lineTypes[byte13] == 3)
              attrA = 0;
            if(lineTypes[byte13] == 7)
            {
              lineTypes[byte13] = 8;
              lineTimers[byte13] = 20;
            }
            if(lineTypes[byte13] == 6)
            {
              lineTypes[byte13] = 7;
              lineTimers[byte13] = 20;
            }
          }
          graphics.setFont(plainFont);
          byte byte14 = 13;
          byte byte15 = 43;
          // Brightness follows the timer t. From 28 down to 19 it fades in: 0x101010 * (29 - t)
          // gives 0x101010 at t = 28 and 0xA0A0A0 at t = 19. It is white from 18 to 7, then steps
          // from 0xF0F0F0 at t = 6 down to 0x909090 at t = 0.
          if(lineTimers[byte13] > 18)
            graphics.setColor((0x101010 * (29 - lineTimers[byte13])));
          else
          if(lineTimers[byte13] > 6)
            graphics.setColor(0xffffff);
          else
            graphics.setColor((0x101010 * (lineTimers[byte13] + 9)));
          switch(lineTypes[byte13])
          {
          case 1: // '\001'
            graphics.drawString(texts[31], 64, 68, graphics.TOP | graphics.HCENTER);
            graphics.drawString(texts[32], 64, 82, graphics.TOP | graphics.HCENTER);
            break;

          case 2: // '\002'
            graphics.drawString(texts[33], 64, 68, graphics.TOP | graphics.HCENTER);
            graphics.drawString(texts[34], 64, 82, graphics.TOP | graphics.HCENTER);
            break;

          case 3: // '\003'
            graphics.drawString(texts[35], 64, 68, graphics.TOP | graphics.HCENTER);
            graphics.drawString(texts[36], 64, 82, graphics.TOP | graphics.HCENTER);
            break;

          case 4: // '\004'
            graphics.drawString(texts[37], 5, byte15 + byte13 * byte14, graphics.TOP | graphics.LEFT);
            break;

          case 5: // '\005'
            graphics.drawString(String.valueOf((new StringBuffer(String.valueOf(String.valueOf(texts[38])))).append(goldAmount).append(texts[39])), 64, 75, graphics.TOP | graphics.HCENTER);
            break;

          case 6: // '\006'
            graphics.drawString(texts[40], 64, 75, graphics.TOP | graphics.HCENTER);
            break;

          case 7: // '\007'
            graphics.drawString(texts[41], 64, 75, graphics.TOP | graphics.HCENTER);
            break;

          case 13: // '\r'
            graphics.drawString(String.valueOf((new StringBuffer(String.valueOf(String.valueOf(texts[46])))).append(lineValues[byte13])), 5, (byte15 + byte13 * byte14) + byte12, graphics.TOP | graphics.LEFT);
            break;

          case 9: // '\t'
            graphics.drawString(String.valueOf((new StringBuffer(String.valueOf(String.valueOf(texts[42])))).append(lineValues[byte13])), 5, byte15 + byte13 * byte14, graphics.TOP | graphics.LEFT);
            break;

          // Type 10 has no break. After its own row it falls through to case 11 and draws
          // texts[44] with the value one row lower.
          case 10: // '\n'
            graphics.drawString(texts[43], 10, byte15 + byte13 * byte14, graphics.TOP | graphics.LEFT);
            byte12 += byte14;

          case 11: // '\013'
            graphics.drawString((new StringBuffer(String.valueOf(String.valueOf(texts[44])))).append(lineValues[byte13]).toString(), 5, (byte15 + byte13 * byte14) + byte12, graphics.TOP | graphics.LEFT);
            break;

          case 12: // '\f'
            graphics.drawString(texts[45], 10, byte15 + byte13 * byte14, graphics.TOP | graphics.LEFT);
            byte12 += byte14;
            graphics.drawString((new StringBuffer(String.valueOf(String.valueOf(texts[46])))).append(lineValues[byte13]).toString(), 5, (byte15 + byte13 * byte14) + byte12, graphics.TOP | graphics.LEFT);
            break;

          case 14: // '\016'
            graphics.drawString(String.valueOf((new StringBuffer(String.valueOf(String.valueOf(texts[47])))).append(lineValues[byte13])), 5, byte15 + byte13 * byte14, graphics.TOP | graphics.LEFT);
            break;

          case 15: // '\017'
            graphics.drawString(String.valueOf((new StringBuffer(String.valueOf(String.valueOf(texts[48])))).append(lineValues[byte13])), 5, byte15 + byte13 * byte14, graphics.TOP | graphics.LEFT);
            break;

          case 16: // '\020'
            graphics.drawString(texts[49], 5, byte15 + byte13 * byte14, graphics.TOP | graphics.LEFT);
            break;

          case 17: // '\021'
            graphics.drawString(texts[50], 5, byte15 + byte13 * byte14, graphics.TOP | graphics.LEFT);
            break;

          case 18: // '\022'
            graphics.drawString(texts[51], 5, byte15 + byte13 * byte14, graphics.TOP | graphics.LEFT);
            break;

          case 19: // '\023'
            graphics.drawString(texts[54], 64, 68, graphics.HCENTER | graphics.BOTTOM);
            graphics.drawString(texts[55], 64, 81, graphics.HCENTER | graphics.BOTTOM);
            graphics.drawString(texts[56], 64, 94, graphics.HCENTER | graphics.BOTTOM);
            graphics.drawString(texts[57], 64, 107, graphics.HCENTER | graphics.BOTTOM);
            break;

          case 8: // '\b'
            if(finished)
            {
              // Alpha sits in the top nibble. (20 - t) << 28 runs from 0x10000000 at t = 19 to
              // 0xE0000000 at t = 6, so the black overlay darkens the whole screen over the
              // countdown.
              directGraphics.setARGBColor((20 - lineTimers[byte13]) << 28);
              directGraphics.fillPolygon(edgeOffsets, 0, clipRect, 0, 4, (20 - lineTimers[byte13]) << 28);
            }
            // With fewer than 6 frames left the overlay stops and the slot is freed.
            // refreshPending makes the next paint call refreshScreen.
            if(lineTimers[byte13] < 6)
            {
              if(finished)
              {
                finished = false;
                fadeDone = true;
              }
              fired2 = false;
              lineTypes[byte13] = 0;
              refreshPending = true;
            }
            break;

          default:
            break;
          }
        }
      }

    }
  }
}
