import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

// Loads tile set and overlay images into pixel tables, and renders the tile layers
// and sprites of the board into the column buffers.
public class GameCanvas extends Canvas implements Runnable {
	public Player player;
	public byte[][] resourceData = { null, null, null };
	public Image bufferImage;
	public int[] clip = { 0, 0, 160, 160 };
	public byte mode;
	public byte subMode;
	public byte modeStep;
	public boolean active;
	public byte camX = 0;
	public byte endIndex = 64;
	public Image tempImage;
	public int viewDir;
	public int screenX;
	public int screenY;
	public byte tileParamLow;
	public byte tileParamHigh;
	public byte patternIndex;
	public byte loadedPatternIndex;
	public byte pendingLevelSet;
	public byte currentLevelSet;
	public int[] tileStates;
	public int[] drawnTileStates;
	public byte[] spriteIndices;
	public byte[] drawnSpriteIndices;
	public byte[] spriteValues;
	public byte[] drawnSpriteValues;
	public int[] spriteFrames;
	public int[] drawnSpriteFrames;
	public byte visibleCount;
	public byte spriteCount;
	public byte tileEntryCount;
	public byte loadedTileSets;
	public byte tileEntryId;
	public byte lastTileEntryId;
	public byte[] visibleRows;
	public byte[] visibleColumns;
	public int[] depthBuffer;
	public short[] columnData;
	public byte[] columnShade;
	public short[][] textures;
	public short[] overlayPixels;
	public short[] tilePixels;
	public short[] tileBuffer;
	public short[] decorPixels;
	public short[] iconPixels;
	public short[][] patternPixels;
	public int[][] tileMap;
	public int[][] spriteTable;
	public int[][] tileEntries;

	/**
	 * Each call allocates fresh pixel arrays. An arg other than 1, 2 or 3 leaves all four tables
	 * zero-filled and sets no flag bit.
	 */
	public void loadTileSet(int arg) {

		tilePixels = new short[900];
		tileBuffer = new short[900];
		decorPixels = new short[462];
		iconPixels = new short[225];

		if (arg == 1) {
			// If loading fails, the error is only printed and tempImage keeps what it held (each
			// load here leaves it null). drawImage below then receives that value.
			try {
				tempImage = Image.createImage((String) "/z1.png");
			} catch (Exception e) {
				e.printStackTrace();
			}

			// The 72x25 sheet holds three regions side by side: tiles 36x25 at x 0 (900 pixels),
			// icon 15x15 at x 36 (225) and decor 21x22 at x 51 (462), so 36+15+21 = 72.
			Image z1 = Image.createImage(72, 25);
			Graphics ggs = z1.getGraphics();
			// 0x14 is Graphics.TOP | Graphics.LEFT.
			ggs.drawImage(tempImage, 0, 0, 0x14);
			tempImage = null;

			DirectGraphics dr = DirectUtils.getDirectGraphics(ggs);
			// 4444 is DirectGraphics.TYPE_USHORT_4444_ARGB. The scan length equals the width, so
			// rows pack densely into exactly 36*25 entries.
			dr.getPixels(tilePixels, 0, 36, 0, 0, 36, 25, 4444);
			dr.getPixels(iconPixels, 0, 15, 36, 0, 15, 15, 4444);

			// Pixels equal to -256 become 0, which has zero alpha in ARGB 4444 and so draws
			// transparent.
			for (int i = 0; i < tilePixels.length; ++i) {
				if (tilePixels[i] == -256) {
					tilePixels[i] = 0;
				}
			}

			for (int i = 0; i < iconPixels.length; ++i) {
				if (iconPixels[i] == -256) {
					iconPixels[i] = 0;
				}
				if (iconPixels[i] == -4096) {
					iconPixels[i] = -20736;
				}
			}

			dr.getPixels(decorPixels, 0, 21, 51, 0, 21, 22, 4444);

			// No replacement value equals a value tested after it, so each pixel is remapped at
			// most once and the test order does not change the result.
			for (int i = 0; i < decorPixels.length; ++i) {
				if (decorPixels[i] == -256) {
					decorPixels[i] = 0;
				}

				if (decorPixels[i] == -241) {
					decorPixels[i] = 12130;
				}

				if (decorPixels[i] == -16) {
					decorPixels[i] = 28514;
				}

				if (decorPixels[i] == -3856) {
					decorPixels[i] = -24686;
				}

				if (decorPixels[i] == -4081) {
					decorPixels[i] = -16400;
				}
			}

			// Bit 0 marks set 1 as loaded. Sets 2 and 3 use bits 1 and 2, and the other bits are
			// kept.
			loadedTileSets = (byte) (loadedTileSets & ~1 | 1);
		}

		// The sheet layout and remapping match set 1; only the file and the flag bit differ.
		if (arg == 2) {
			try {
				tempImage = Image.createImage((String) "/z2.png");
			} catch (Exception e) {
				e.printStackTrace();
			}

			Image z1 = Image.createImage(72, 25);
			Graphics ggs = z1.getGraphics();
			ggs.drawImage(tempImage, 0, 0, 0x14);

			DirectGraphics dr = DirectUtils.getDirectGraphics(ggs);
			dr.getPixels(tilePixels, 0, 36, 0, 0, 36, 25, 4444);
			dr.getPixels(iconPixels, 0, 15, 36, 0, 15, 15, 4444);
			dr.getPixels(decorPixels, 0, 21, 51, 0, 21, 22, 4444);

			tempImage = null;

			for (int i = 0; i < tilePixels.length; ++i) {
				if (tilePixels[i] == -256) {
					tilePixels[i] = 0;
				}
			}

			for (int i = 0; i < iconPixels.length; ++i) {
				if (iconPixels[i] == -256) {
					iconPixels[i] = 0;
				}
				if (iconPixels[i] == -4096) {
					iconPixels[i] = -20736;
				}
			}

			for (int i = 0; i < decorPixels.length; ++i) {
				if (decorPixels[i] == -256) {
					decorPixels[i] = 0;
				}

				if (decorPixels[i] == -241) {
					decorPixels[i] = 12130;
				}

				if (decorPixels[i] == -16) {
					decorPixels[i] = 28514;
				}

				if (decorPixels[i] == -3856) {
					decorPixels[i] = -24686;
				}

				if (decorPixels[i] == -4081) {
					decorPixels[i] = -16400;
				}
			}

			loadedTileSets = (byte) (loadedTileSets & ~2 | 2);
		}

		if (arg == 3) {
			try {
				tempImage = Image.createImage((String) "/z3.png");
			} catch (Exception e) {
				e.printStackTrace();
			}

			Image z1 = Image.createImage(72, 25);
			Graphics ggs = z1.getGraphics();
			ggs.drawImage(tempImage, 0, 0, 0x14);

			DirectGraphics dr = DirectUtils.getDirectGraphics(ggs);
			dr.getPixels(tilePixels, 0, 36, 0, 0, 36, 25, 4444);
			dr.getPixels(iconPixels, 0, 15, 36, 0, 15, 15, 4444);
			dr.getPixels(decorPixels, 0, 21, 51, 0, 21, 22, 4444);

			tempImage = null;

			for (int i = 0; i < tilePixels.length; ++i) {
				if (tilePixels[i] == -256) {
					tilePixels[i] = 0;
				}
			}

			for (int i = 0; i < iconPixels.length; ++i) {
				if (iconPixels[i] == -256) {
					iconPixels[i] = 0;
				}
				if (iconPixels[i] == -4096) {
					iconPixels[i] = -20736;
				}
			}

			for (int i = 0; i < decorPixels.length; ++i) {
				if (decorPixels[i] == -256) {
					decorPixels[i] = 0;
				}

				if (decorPixels[i] == -241) {
					decorPixels[i] = 12130;
				}

				if (decorPixels[i] == -16) {
					decorPixels[i] = 28514;
				}

				if (decorPixels[i] == -3856) {
					decorPixels[i] = -24686;
				}

				if (decorPixels[i] == -4081) {
					decorPixels[i] = -16400;
				}
			}

			loadedTileSets = (byte) (loadedTileSets & ~4 | 4);
		}
	}

	/**
	 * overlayPixels is not allocated here. It must already hold the chosen region: 22*23 = 506,
	 * 52*13 = 676 or 50*13 = 650 entries. Other arg values do nothing.
	 */
	public void loadOverlay(int arg) {

		if (arg == 1) {

			try {
				tempImage = Image.createImage((String) "/oS2.png");
			} catch (Exception e) {
				e.printStackTrace();
			}

			Image piece = Image.createImage(22, 23);
			Graphics gg = piece.getGraphics();
			gg.drawImage(tempImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			tempImage = null;

			DirectGraphics directo = DirectUtils.getDirectGraphics(gg);
			directo.getPixels(overlayPixels, 0, 22, 0, 0, 22, 23, 4444);
		}

		if (arg == 2) {

			try {
				tempImage = Image.createImage((String) "/oS1.png");
			} catch (Exception e) {
				e.printStackTrace();
			}

			Image orb = Image.createImage(52, 13);
			Graphics ggo = orb.getGraphics();
			ggo.drawImage(tempImage, 0, 0, 0x14);
			tempImage = null;

			DirectGraphics dir = DirectUtils.getDirectGraphics(ggo);
			dir.getPixels(overlayPixels, 0, 52, 0, 0, 52, 13, 4444);
		}
		if (arg == 3) {

			try {
				tempImage = Image.createImage((String) "/oS1.png");
			} catch (Exception e) {
				e.printStackTrace();
			}

			Image orb = Image.createImage(50, 13);
			Graphics ggo = orb.getGraphics();
			// Drawing at (-1, -13) puts the source region starting at (1, 13) into the 50x13
			// buffer.
			ggo.drawImage(tempImage, -1, -13, 0x14);
			tempImage = null;

			DirectGraphics dir = DirectUtils.getDirectGraphics(ggo);
			dir.getPixels(overlayPixels, 0, 50, 0, 0, 50, 13, 4444);
		}
	}

	// Draws the layers of every visible cell; which layers and their order depend on the view direction.
	private void drawLayers() {
		// Each tileMap cell packs four 4-bit face fields, zero meaning no face: face 1 in bits
		// 0-3, face 2 in bits 9-12, face 3 in bits 16-19 and face 4 in bits 23-26.
		for (byte loopCount = 0; loopCount < visibleCount; loopCount++) {

			// viewDir 0..47 selects the faces that can be visible. Other values draw nothing. The
			// depth test is strict, so on equal depth the face drawn first keeps the column.
			switch (viewDir) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 45:
			case 46:
			case 47:
				if ((tileMap[visibleRows[loopCount]][visibleColumns[loopCount]] << 12) >>> 28 != 0) {
					drawTileLayer(3, visibleColumns[loopCount], visibleRows[loopCount]);
				}
				if ((tileMap[visibleRows[loopCount]][visibleColumns[loopCount]] << 5) >>> 28 != 0) {
					drawTileLayer(4, visibleColumns[loopCount], visibleRows[loopCount]);
				}
				if ((tileMap[visibleRows[loopCount]][visibleColumns[loopCount]] << 19) >>> 28 != 0) {
					drawTileLayer(2, visibleColumns[loopCount], visibleRows[loopCount]);
				}
				break;
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
				if ((tileMap[visibleRows[loopCount]][visibleColumns[loopCount]] << 12) >>> 28 != 0) {
					drawTileLayer(3, visibleColumns[loopCount], visibleRows[loopCount]);
				}
				if ((tileMap[visibleRows[loopCount]][visibleColumns[loopCount]] << 5) >>> 28 != 0) {
					drawTileLayer(4, visibleColumns[loopCount], visibleRows[loopCount]);
				}
				break;
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
				if ((tileMap[visibleRows[loopCount]][visibleColumns[loopCount]] << 5) >>> 28 != 0) {
					drawTileLayer(4, visibleColumns[loopCount], visibleRows[loopCount]);
				}
				if ((tileMap[visibleRows[loopCount]][visibleColumns[loopCount]] << 28) >>> 28 != 0) {
					drawTileLayer(1, visibleColumns[loopCount], visibleRows[loopCount]);
				}
				if ((tileMap[visibleRows[loopCount]][visibleColumns[loopCount]] << 12) >>> 28 != 0) {
					drawTileLayer(3, visibleColumns[loopCount], visibleRows[loopCount]);
				}
				break;
			case 16:
			case 17:
			case 18:
			case 19:
			case 20:
				if ((tileMap[visibleRows[loopCount]][visibleColumns[loopCount]] << 5) >>> 28 != 0) {
					drawTileLayer(4, visibleColumns[loopCount], visibleRows[loopCount]);
				}
				if ((tileMap[visibleRows[loopCount]][visibleColumns[loopCount]] << 28) >>> 28 != 0) {
					drawTileLayer(1, visibleColumns[loopCount], visibleRows[loopCount]);
				}
				break;
			case 21:
			case 22:
			case 23:
			case 24:
			case 25:
			case 26:
			case 27:
				if ((tileMap[visibleRows[loopCount]][visibleColumns[loopCount]] << 28) >>> 28 != 0) {
					drawTileLayer(1, visibleColumns[loopCount], visibleRows[loopCount]);
				}
				if ((tileMap[visibleRows[loopCount]][visibleColumns[loopCount]] << 19) >>> 28 != 0) {
					drawTileLayer(2, visibleColumns[loopCount], visibleRows[loopCount]);
				}
				if ((tileMap[visibleRows[loopCount]][visibleColumns[loopCount]] << 5) >>> 28 != 0) {
					drawTileLayer(4, visibleColumns[loopCount], visibleRows[loopCount]);
				}
				break;
			case 28:
			case 29:
			case 30:
			case 31:
			case 32:
				if ((tileMap[visibleRows[loopCount]][visibleColumns[loopCount]] << 28) >>> 28 != 0) {
					drawTileLayer(1, visibleColumns[loopCount], visibleRows[loopCount]);
				}
				if ((tileMap[visibleRows[loopCount]][visibleColumns[loopCount]] << 19) >>> 28 != 0) {
					drawTileLayer(2, visibleColumns[loopCount], visibleRows[loopCount]);
				}
				break;
			case 33:
			case 34:
			case 35:
			case 36:
			case 37:
			case 38:
			case 39:
				if ((tileMap[visibleRows[loopCount]][visibleColumns[loopCount]] << 19) >>> 28 != 0) {
					drawTileLayer(2, visibleColumns[loopCount], visibleRows[loopCount]);
				}
				if ((tileMap[visibleRows[loopCount]][visibleColumns[loopCount]] << 12) >>> 28 != 0) {
					drawTileLayer(3, visibleColumns[loopCount], visibleRows[loopCount]);
				}
				if ((tileMap[visibleRows[loopCount]][visibleColumns[loopCount]] << 28) >>> 28 != 0) {
					drawTileLayer(1, visibleColumns[loopCount], visibleRows[loopCount]);
				}
				break;
			case 40:
			case 41:
			case 42:
			case 43:
			case 44:
				if ((tileMap[visibleRows[loopCount]][visibleColumns[loopCount]] << 19) >>> 28 != 0) {
					drawTileLayer(2, visibleColumns[loopCount], visibleRows[loopCount]);
				}
				if ((tileMap[visibleRows[loopCount]][visibleColumns[loopCount]] << 12) >>> 28 != 0) {
					drawTileLayer(3, visibleColumns[loopCount], visibleRows[loopCount]);
				}
				break;
			}

		}
	}

	// Projects one side of a cell and fills the covered screen columns where it is nearer than what is there.
	private void drawTileLayer(int layerIndex, int colonne, int ligne) {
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
		switch (layerIndex) {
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
		int tile = tileMap[ligne][colonne] << shift >>> 28;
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
			updateTile(tile, colonne, ligne);
			split = true;
			break;
		case 14:
		case 15:
			updateSprite(tile - 14, colonne, ligne, layerIndex);
			split = true;
			break;
		}

		// projectPoint reports through screenX/screenY, so each result is copied before the next
		// call.
		projectPoint((colonne << 8) + startX, (ligne << 8) + startY);
		int x0 = this.screenX;
		int y0 = this.screenY;

		projectPoint((colonne << 8) + endX, (ligne << 8) + endY);
		int x1 = this.screenX;
		int y1 = this.screenY;

		if (split) {
			projectPoint((colonne << 8) + midX, (ligne << 8) + midY);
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

			byte shade = (byte) (tileMap[ligne][colonne] << shadeShift >>> 29);
			// Drawn columns are limited to camX..endIndex-1. leftWidth and rightWidth use the
			// unclipped x0, so a clipped face keeps its texture position.
			if (x1 < camX) {
				first = camX - x1;
			}

			if (x0 > endIndex) {
				x0 = endIndex;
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
							columnData[screenCol] = (short) (tile | texBase + texStep * (col << 5) / leftWidth << 6 | 0x6000);
						} else {
							columnData[screenCol] = (short) (tile | texMid + texStep * (col - leftWidth << 5) / rightWidth << 6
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
						columnData[screenCol] = (short) (tile | (col << 6) / width << 6 | 0x6000);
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
	private void updateSprite(int slot, int arg, int arg2, int arg3) {

		int checkKnights = 0;
		int setVisibility = 0;
		boolean div = false;
		int arg4 = arg | arg2 << 5 | arg3 << 10;

		for (byte r = 0; r < spriteCount; ++r) {

			if (spriteTable[r][3] == arg4) {
				setVisibility = spriteTable[r][0];
				checkKnights = setVisibility & 1023;
				// The low 4 bits hold spriteTable[r][4], later passed as the frame, and the bits
				// above hold spriteTable[r][0].
				spriteFrames[slot] = spriteTable[r][4] | setVisibility << 4;

				if (checkKnights == 15) {
					// Example: spriteTable[r][7] = 30 gives (10+30)*22/80 = 11.
					spriteValues[slot] = (byte) ((10 + spriteTable[r][7]) * 22 / 80);
				}
				if (checkKnights == 14) {
					spriteValues[slot] = (byte) (spriteTable[r][7]);
				}
				spriteIndices[slot] = r;
				div = true;
				break;
			}
		}
		// Redraws run only when values differ from the drawn copies. Clearing those copies forces
		// a redraw.
		if (div && spriteFrames[slot] != drawnSpriteFrames[slot]) {
			compositeFrame(setVisibility, spriteFrames[slot] & 15, 1, 1, slot);
			drawnSpriteFrames[slot] = spriteFrames[slot];
		}
		if (div && (spriteIndices[slot] != drawnSpriteIndices[slot] || spriteValues[slot] != drawnSpriteValues[slot])) {
			if (checkKnights == 15) {
				drawSide(spriteValues[slot], slot);
			}
			if (checkKnights == 14) {
				drawArms(spriteValues[slot], slot);
			}

			drawnSpriteIndices[slot] = spriteIndices[slot];
			drawnSpriteValues[slot] = spriteValues[slot];
		}

	}

	private void updateTile(int arg, int xPos, int yPos) {
		// The key is column | row<<5 | tile<<10. It may equal either tileEntries[cnt][0] or [1],
		// and the first match wins.
		int layerIndex = xPos | yPos << 5 | arg << 10;
		int layerJ = 0;
		int layerB = 0;
		int tilePibOffsetX2 = 0;
		byte checkKnights = 0;
		boolean drawEnd = false;
		for (byte cnt = 0; cnt < tileEntryCount; ++cnt) {
			if (tileEntries[cnt][0] == layerIndex || tileEntries[cnt][1] == layerIndex) {
				// Fields: bits 0-3 low param, 4-7 high param, 8-11 pending level set, 12-13
				// layerJ, and bit 15 enables the pattern and level-set switch.
				tilePibOffsetX2 = tileEntries[cnt][2];
				tileParamLow = (byte) (tilePibOffsetX2 & 15);
				tileParamHigh = (byte) (tilePibOffsetX2 >>> 4 & 15);

				pendingLevelSet = (byte) (tilePibOffsetX2 >>> 8 & 15);

				if (tileParamLow == 1 || tileParamHigh == 1) {
					// Folding currentLevelSet in at bit 15 makes a level-set change recomposite
					// this slot when either param is 1. The value read is the one before
					// buildLevel below.
					checkKnights = currentLevelSet;
				}

				tileStates[arg - 10] = tileEntries[cnt][0] | checkKnights << 15;

				if (tileStates[arg - 10] != drawnTileStates[arg - 10]) {
					drawEnd = true;
				}

				tileEntryId = (byte) (tileEntries[cnt][0]);

				layerB = tilePibOffsetX2 >> 15 & 1;

				layerJ = tilePibOffsetX2 >>> 12 & 3;

				break;
			}
		}
		// Only on a new entry. Clearing both sprite slot caches forces them to recomposite on
		// their next update.
		if (layerB == 1 && tileEntryId != lastTileEntryId) {
			patternIndex = (byte) (tilePibOffsetX2 >>> 8 & 7);
			for (byte b = 0; b < 2; ++b) {
				drawnSpriteFrames[b] = 0;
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
							textures[30 + (b)][(row + piPos[j][0] + b) * 32 + column + piPos[j][1]] = patternPixels[patternIndex * 2
									+ piPos[j][2]][row * 4 + column];
						}
					}
				}
			}

			loadedPatternIndex = patternIndex;
		}

		// The level is rebuilt before the composite below runs.
		if (layerB == 1 && pendingLevelSet != currentLevelSet) {
			buildLevel(pendingLevelSet);
			currentLevelSet = pendingLevelSet;
		}

		if (drawEnd) {
			compositeFrame(arg, tileParamLow, tileParamHigh, layerJ, 0);
			drawnTileStates[arg - 10] = tileStates[arg - 10];
		}
	}
}
