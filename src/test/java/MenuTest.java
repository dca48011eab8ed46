import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Start-up and menus (jobs.md A1-A9, A13, A16), played through the real MIDlet with keys. */
public class MenuTest {

    private Emulator emu;
    private GameCanvas game;

    @After
    public void stop() {
        if (emu != null) {
            emu.stop();
        }
    }

    @Test
    public void logoHandsOverToTheTitleWhichShowsItsArtPlaysMusicAndAnyKeyEnds() {
        emu = Emulator.start();
        assertTrue(emu.current() instanceof LogoCanvas);
        game = emu.game();
        assertTrue(game.fading);
        assertEquals(0, game.currentTrack);
        assertEquals(Player.STARTED, game.player.getState());
        List<Object> title = painted();
        assertTrue(game.backdropImage != null && title.contains(game.backdropImage)); // sp60.png
        assertTrue(game.logoImage != null && title.contains(game.logoImage));

        emu.tap(Canvas.KEY_NUM7); // the map key in play: here it only ends the title
        assertFalse(game.fading);
        assertFalse(game.mapShown);
        assertEquals(10, game.screenState);
        assertEquals(Player.STARTED, game.player.getState()); // the music goes on in the menus
    }

    @Test
    public void firstRunPickerStoresTheLanguageAndTheNextStartOpensTheMenuInIt() throws Exception {
        begin();
        assertEquals(10, game.screenState);
        String[] langs = lines("/lang.txt");
        List<Object> shown = painted();
        for (String lang : langs) {
            assertTrue(lang, shown.contains(lang.substring(3)));
        }
        emu.tap(Emulator.UP); // past the first: wraps to the last
        assertEquals(langs.length - 1, game.languageIndex);
        emu.tap(Emulator.DOWN); // past the last: back to the first
        assertEquals(0, game.languageIndex);

        emu.tap(Emulator.SELECT);
        assertEquals(0, game.screenState);
        assertEquals(0, Emulator.stored()[5]);
        String[] texts = lines("/text-" + langs[0].substring(0, 2) + ".txt");
        assertArrayEquals(texts, game.texts);

        restart();
        assertEquals(0, game.screenState);
        assertArrayEquals(texts, game.texts);
    }

    @Test
    public void mainMenuShowsFiveEntriesWrapsBothWaysAndExitQuits() {
        begin();
        emu.tap(Emulator.SELECT);
        assertEquals(Arrays.asList(game.texts).subList(0, 5), painted());
        for (int i = 1; i <= 5; i++) {
            emu.tap(Emulator.DOWN);
            assertEquals(i % 5, game.menuSelection);
        }
        emu.tap(Emulator.UP); // from the first entry up to Exit
        assertEquals(4, game.menuSelection);
        // The quit leaves no display to sync with, so this key goes in without the harness' sync.
        MIDletBridge.getMIDletAccess(emu.midlet).getDisplayAccess().keyPressed(Emulator.SELECT);
        emu.waitFor(emu::destroyed, 2000);
    }

    @Test
    public void optionsChangeEachRowStoreBytes1To5OnLeavingAndTheNextStartRestoresThem()
            throws Exception {
        begin();
        emu.tap(Emulator.SELECT);
        open(2);
        emu.tap(Emulator.RIGHT); // view
        emu.tap(Emulator.DOWN);
        emu.tap(Emulator.RIGHT); // sound
        emu.tap(Emulator.DOWN);
        emu.tap(Emulator.LEFT); // music: stops at once
        assertEquals(Player.PREFETCHED, game.player.getState());
        emu.tap(Emulator.DOWN);
        emu.tap(Emulator.RIGHT); // vibration
        emu.tap(Emulator.DOWN);
        emu.tap(Emulator.DOWN); // past the last row: back to the first
        assertEquals(0, game.optionSelection);
        emu.tap(Emulator.UP); // and up past the first to the language row
        assertEquals(4, game.optionSelection);
        emu.tap(Emulator.LEFT); // the language cycles within the list, both ways
        emu.tap(Emulator.RIGHT);
        assertEquals(0, game.pendingLanguage);
        List<Object> shown = painted();
        for (int i = 6; i <= 13; i++) { // labels and values: view Small, the rest Off
            assertEquals(game.texts[i], i != 10 && i != 12, shown.contains(game.texts[i]));
        }
        assertTrue(shown.contains(game.labelGroups[1][0]));
        assertArrayEquals(new byte[] {0, 0, 1, 1, 1, 0}, Emulator.stored()); // nothing stored yet

        emu.tap(Emulator.SOFT2);
        assertEquals(0, game.screenState);
        assertArrayEquals(new byte[] {0, 1, 0, 0, 0, 0}, Emulator.stored());

        restart();
        assertTrue(game.smallViewSelected);
        assertFalse(game.soundOn || game.musicEnabled || game.vibrationOn);
        assertNull(game.player); // music off: the title was silent
        open(2);
        emu.tap(Emulator.DOWN);
        emu.tap(Emulator.DOWN);
        emu.tap(Emulator.RIGHT); // music on: starts at once
        assertEquals(Player.STARTED, game.player.getState());
    }

    @Test
    public void helpPagesAndTheTextScrolledPageByPageToItsEndThenBack() {
        begin();
        emu.tap(Emulator.SELECT);
        open(1);
        assertTrue(painted().containsAll(Arrays.asList(game.texts).subList(14, 20)));
        emu.tap(Emulator.DOWN);
        assertEquals(5, game.screenState);
        emu.tap(Emulator.DOWN);
        assertEquals(7, game.screenState);
        emu.tap(Emulator.UP); // up on the first page: back to page 2
        assertEquals(5, game.screenState);
        emu.tap(Emulator.DOWN);

        // Every page's lines fit the 128 px screen at x 4, and together they are the whole text.
        Font font = game.boldFont;
        List<String> read = new ArrayList<String>();
        for (int page = 0; page == game.helpPage; page++) {
            for (Object line : painted()) {
                String s = ((String) line).trim();
                assertTrue(s + " is " + font.stringWidth(s) + " px", 4 + font.stringWidth(s) <= 128);
                read.add(s);
            }
            emu.tap(Emulator.DOWN);
        }
        assertEquals(game.texts[26].trim(), String.join(" ", read));
        assertEquals(game.lastHelpPage, game.helpPage); // stopped at the last page

        emu.tap(Emulator.SOFT2);
        assertEquals(0, game.screenState);
        assertEquals(0, game.helpPage);
    }

    @Test
    public void aboutShowsTheCreditsAndTheMidletVersionAndAnyKeyReturns() throws Exception {
        begin();
        emu.tap(Emulator.SELECT);
        open(3);
        Properties jad = new Properties();
        try (InputStream in = new FileInputStream(System.getProperty("midlet.jad", "target/shooter.jad"))) {
            jad.load(in);
        }
        List<Object> shown = painted();
        assertTrue(shown.contains(game.texts[28] + " " + jad.getProperty("MIDlet-Version")));
        assertTrue(shown.stream().anyMatch(s -> ((String) s).startsWith(game.texts[27] + " ")));
        emu.tap(Canvas.KEY_POUND);
        assertEquals(0, game.screenState);
    }

    @Test
    public void newGameLoadsAtOnceUntilALevelIsReachedThenThePickerOffersLevelsUpToIt()
            throws Exception {
        begin();
        emu.tap(Emulator.SELECT);
        emu.tap(Emulator.SELECT); // New game, with no level reached
        assertEquals(6, game.screenState);
        RecordStore rs = RecordStore.openRecordStore("rl3ddw", false);
        rs.setRecord(1, new byte[] {2, 0, 1, 1, 1, 0}, 0, 6); // level index 2 reached
        rs.closeRecordStore();

        restart();
        emu.tap(Emulator.SELECT);
        assertEquals(4, game.screenState);
        assertTrue(painted().containsAll(Arrays.asList(game.texts[24], game.texts[5], "1")));
        emu.tap(Emulator.LEFT); // left from level 1 wraps to the highest reached
        assertTrue(painted().contains("3"));
        emu.tap(Emulator.RIGHT); // and right past it back to 1
        assertEquals(0, game.selectedLevel);
        emu.tap(Emulator.RIGHT);
        emu.tap(Emulator.SOFT1);
        assertEquals(6, game.screenState);
        emu.waitFor(() -> game.currentLevel == 1, 5000);
    }

    /** Starts on a fresh record store and ends the title with a key. */
    private void begin() {
        emu = Emulator.start();
        game = emu.game();
        emu.tap(Emulator.SELECT);
    }

    /** Starts again on the same record store and ends the title with a key. */
    private void restart() {
        emu = emu.restart();
        game = emu.game();
        emu.tap(Emulator.SELECT);
    }


    /** From the first main-menu entry, moves down to the entry and selects it. */
    private void open(int entry) {
        for (int i = 0; i < entry; i++) {
            emu.tap(Emulator.DOWN);
        }
        emu.tap(Emulator.SELECT);
        assertEquals(entry, game.screenState);
    }

    /** A text resource's lines, without the leading byte-order mark. */
    private static String[] lines(String path) throws Exception {
        byte[] b = Files.readAllBytes(Paths.get(MenuTest.class.getResource(path).toURI()));
        return new String(b, StandardCharsets.UTF_8).substring(1).split("\r\n");
    }

    /** The strings and images the game's paint draws now, in order (run on the event thread). */
    private List<Object> painted() {
        final List<Object> out = new ArrayList<Object>();
        final Graphics g = new Graphics() {
            public void setColor(int rgb) {}
            public void setFont(Font font) {}
            public void setClip(int x, int y, int w, int h) {}
            public void fillRect(int x, int y, int w, int h) {}
            public void drawRGB(int[] rgb, int off, int scan, int x, int y, int w, int h, boolean a) {}
            public void drawImage(Image img, int x, int y, int anchor) { out.add(img); }
            public void drawString(String s, int x, int y, int anchor) { out.add(s); }
        };
        Display.getDisplay(emu.midlet).callSerially(() -> game.paint(g));
        emu.sync();
        return out;
    }
}
