import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends Canvas implements Runnable {

	private static final byte TEXTS_COUNT		= 58;


	public Player player;

	public byte[][] frameData = { null, null, null };

	public byte flagByte;

	public int[] backgroundOffsets = { 0, 0x80, 0x80, 0 };
	public int[] and = { 0, 0, 160, 160 };

	public byte selectedIndex;

	public String[] texts = new String[TEXTS_COUNT];
	public String[][] labelGroups;


	public short frameCounter;
	public byte blockPhase;
	public byte ammo;

	public byte actionCode;

	/**
	 * Layout of settings record 1: byte 0 is goldAmount, bytes 1 to 4 are muteOn, soundOn,
	 * hintEnabled and flagA, and byte 5 is selectedIndex. These defaults are what a first run
	 * stores.
	 */
	public byte[] dirDeltas = { 0, 0, 1, 1, 1, -1 };
	/**
	 * -2 differs from every track and from -1, so the first real request always builds a player.
	 */
	public byte currentTrack = -2;

	public boolean flagA;
	public boolean soundOn;
	public boolean hintEnabled;
	public boolean locked;

	public byte camX = 0;
	public byte endIndex = 64;
	public byte clampLimit = 40;
	public byte bandHigh = 39;
	public byte bandLow = 4;
	public byte channelStep = 2;

	public boolean darkMode;
	public boolean muteOn;

	/**
	 * Row n holds 2n and 2n + 1, picking the pair of hitbox rows for the upward and downward
	 * halves.
	 */
	public static final byte[][] pairTable = { { 0, 1 }, { 2, 3 }, { 4, 5 }, { 6, 7 }, { 8, 9 }, { 10, 11 }, { 12, 13 },
			{ 14, 15 }, { 16, 17 }, { 18, 19 }, { 20, 21 },
			{ 22, 23 }, { 24, 25 }, { 26, 27 }, { 28, 29 }, { 30, 31 }, { 32, 33 }, { 34, 35 }, { 36, 37 } };

	public int angleIndex;
	public int playerX;
	public int playerY;

	public byte goldAmount;

	public short[] kickOffsetsA;
	public int[] colorBuffer;
	public short[] columnPixels;
	public byte[] columnShade;
	public short[] pixels;
	public short[][] hitboxes;

	public int[][] tileMap;
	public int[][] spriteData;
	public byte[][] byteRows14;
	public int[][] matrix9Data;
	public int[][] matrix3Data;































	private void fillOutputBuffer() {
		for (int i = camX; i < endIndex; i++) {
			short a = columnPixels[i];
			// The unsigned shift keeps this non-negative, so channelStep (2) keeps the divisor
			// above zero.
			int limit = (colorBuffer[i] >>> 0xa) + channelStep;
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
				d3 = kickOffsetsA[columnShade[i]];

			short[] rowPlus = hitboxes[b1];
			short[] rowMinus = hitboxes[b2];

			int dy = limit > clampLimit ? clampLimit : limit;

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
























	private void loadHpTable(int levelNum) throws IOException {
		DataInputStream stream = new DataInputStream(getClass()
				.getResourceAsStream(String.valueOf(String.valueOf(new StringBuffer("/hp").append(levelNum).append(".l")))));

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

		byteRows14 = new byte[stream.readByte()][14];
		for (int l = 0; l < byteRows14.length; l++) {
			for (int i2 = 0; i2 < 0xe; i2++) {
				byteRows14[l][i2] = stream.readByte();
			}
		}

		matrix9Data = new int[stream.readByte()][9];
		for (int startRow = 0; startRow < matrix9Data.length; startRow++) {
			for (int startCol = 0; startCol < matrix9Data[0].length; startCol++) {
				matrix9Data[startRow][startCol] = stream.readInt();
			}
		}

		matrix3Data = new int[stream.readByte()][3];
		for (int startRow = 0; startRow < matrix3Data.length; startRow++) {
			for (int startCol = 0; startCol < matrix3Data[0].length; startCol++) {
				matrix3Data[startRow][startCol] = stream.readInt();
			}
		}
		stream.close();
	}

	/*
	 * syncSettings acts as a bridge between the game's internal variables and
	 * persistent storage (the RMS).
	 * 
	 * @param isTopScore true writes record 1 from memory, false reads it back
	 * into memory (creating it with the default values on the first run).
	 * 
	 * @param directWrite when writing: true stores goldAmount in byte 0, false
	 * stores the option flags and selectedIndex in bytes 1 to 5.
	 */
	public void syncSettings(boolean isTopScore, boolean directWrite) {

		// Initialize the RecordStore object to null
		RecordStore rmsStore = null;

		try {

			// 1. OPEN RMS: Opens or creates the record store named "rl3ddw".
			// true ensures the store is created if it doesn't exist (needed for
			// the first run).

			rmsStore = RecordStore.openRecordStore("rl3ddw", true);

			if (isTopScore) {

				// 2. WRITE OPERATIONS (STORING DATA)

				if (directWrite)
					// Set save data
					dirDeltas[0] = (byte) goldAmount;
				else {

					// Set the option flags
					dirDeltas[1] = (byte) (muteOn ? 1 : 0);
					dirDeltas[2] = (byte) (soundOn ? 1 : 0);
					dirDeltas[3] = (byte) (hintEnabled ? 1 : 0);
					dirDeltas[4] = (byte) (flagA ? 1 : 0);
					dirDeltas[5] = selectedIndex;
				}
				// Write the local byte array (dirDeltas) into Record ID 1.
				rmsStore.setRecord(1, dirDeltas, 0, 6);
			} else {

				// 3. READ OPERATIONS (LOADING DATA)

				// Check if the game has been saved before.
				if (rmsStore.getNumRecords() > 0) {
					// Read the stored data from Record ID 1 back into the local
					// array.
					dirDeltas = rmsStore.getRecord(1);
				} else {

					// Store the default values as the first record.
					rmsStore.addRecord(dirDeltas, 0, 6);
				}

				// Restore the read values (from the byte array) back into the
				// game's operational boolean flags.
				muteOn = (dirDeltas[1] != 0);
				soundOn = (dirDeltas[2] != 0);
				hintEnabled = (dirDeltas[3] != 0);
				flagA = (dirDeltas[4] != 0);

				selectedIndex = dirDeltas[5];
			}
		} catch (Exception ex) {

			// Prints any error to the console.
			System.out.println(ex);
		} finally {
			try {

				// 4. CLOSE RMS: Closes the record store.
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
		frameData[0] = new byte[mainMidi.available()];

		DataInputStream fiMidi = new DataInputStream(getClass().getResourceAsStream("bonus.mid"));
		frameData[1] = new byte[fiMidi.available()];

		DataInputStream verMidi = new DataInputStream(getClass().getResourceAsStream("samopal.mid"));
		frameData[2] = new byte[verMidi.available()];

		mainMidi.readFully(frameData[0]);
		fiMidi.readFully(frameData[1]);
		verMidi.readFully(frameData[2]);

		try {
			mainMidi.close();
			fiMidi.close();
			verMidi.close();
		} catch (Exception ex) {
		}
	}

	private void playMusic(int trackIndex) {
		try {
			// -1 only stops the current player. Asking for the current track rewinds and restarts
			// it without rebuilding.
			if (trackIndex != -1 && currentTrack != trackIndex) {
				currentTrack = (byte) trackIndex;
				Player newPlayer = Manager.createPlayer(new ByteArrayInputStream(frameData[trackIndex]), "audio/midi");
				newPlayer.realize();
				newPlayer.prefetch();
				if (trackIndex == 0) {
					// Track 0 (hudba.mid) loops forever, and the others play once.
					newPlayer.setLoopCount(-1);
				} else {
					newPlayer.setLoopCount(1);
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
		short[] tempData = new short[25];
		int writeIndex = 0;
		frameCounter = 0;
		while (frameCounter < ch.length) {
			// Each comma (44) marks one entry. The two characters before it form the code and the
			// text runs to the CR (13). For example, "en,English" gives "en" and "English".
			if (ch[frameCounter] == 44) {
				tempData[writeIndex] = ch[frameCounter - 2];
				tempData[writeIndex + 1] = ch[frameCounter - 1];
				tempData[writeIndex + 2] = frameCounter;
				writeIndex += 3;
			}
			frameCounter++;
		}

		labelGroups = new String[2][writeIndex / 3];
		frameCounter = 0;

		// Stops at the first empty slot, so the entry count is limited by tempData, not
		// labelGroups.
		while (tempData[frameCounter] != 0) {
			labelGroups[0][frameCounter / 3] = String.valueOf(String.valueOf(
					new StringBuffer(String.valueOf(String.valueOf((char) tempData[frameCounter])))
							.append("").append((char) tempData[frameCounter + 1])));
			int startIndex = tempData[frameCounter + 2] + 1;
			labelGroups[1][frameCounter / 3] = "";
			while (startIndex < ch.length && ch[startIndex] != 13) {
				labelGroups[1][frameCounter / 3] = String
						.valueOf(String.valueOf(labelGroups[1][frameCounter / 3]))
						.concat(String.valueOf(String.valueOf((char) ch[startIndex])));
				startIndex++;
			}
			frameCounter += 3;
		}
	}

	private void loadText(String filename) {
		short[] ch = readUtf8Chars(String.valueOf(String.valueOf(new StringBuffer("/text-").append(filename).append(".txt"))));
		int startIndex = 0;
		frameCounter = 0;

		while (frameCounter < texts.length) {
			texts[frameCounter] = "";

			// Every one of the 58 lines must end in CR LF, including the last, and the two bytes
			// are skipped below.
			while (ch[startIndex] != 13 && ch[startIndex + 1] != 10) {
				texts[frameCounter] = String.valueOf(String.valueOf(texts[frameCounter])).concat(String
						.valueOf(String.valueOf((char) ch[startIndex++])));
			}

			startIndex += 2;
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
