import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Night vision, automap, level end, death, pause and the level-skip sequence (jobs.md A11, A12,
 * A15 and C), played through the real MIDlet with keys.
 */
public class ProgressTest {

    private Emulator emu;
    private GameCanvas game;

    @After
    public void stop() {
        if (emu != null) {
            emu.stop();
        }
    }

    @Test
    public void nightVisionFromABatteryTogglesWithPoundDrainsAndEndsWhenEmpty() throws Exception {
        play(2, 2); // level 3
        at(25, 11, 36); // setup: two cells east of the battery at (24,11), facing west
        emu.press(Emulator.UP);
        emu.waitFor(() -> game.darkMode, 3000); // the battery switches it on
        emu.release(Emulator.UP);
        assertTrue(queued(4));
        frames(2);
        for (int i = 0; i < 10240; i++) { // the 128x80 view: red only
            assertEquals(0, game.pixels[i] & 0xff);
        }
        emu.tap(Canvas.KEY_POUND);
        emu.waitFor(() -> !game.darkMode, 1000);
        short kept = game.nightVisionCharge;
        frames(3);
        assertEquals(kept, game.nightVisionCharge); // off: no drain
        emu.tap(Canvas.KEY_POUND);
        emu.waitFor(() -> game.darkMode, 1000);
        frames(3);
        assertTrue(game.nightVisionCharge < kept);
        between(() -> game.nightVisionCharge = 3); // setup: skips the rest of the 1000 frames
        emu.waitFor(() -> !game.darkMode, 1000);
        frames(2);
        assertTrue(game.nightVisionCharge < 0);
        boolean colour = false;
        for (int i = 0; i < 10240; i++) {
            colour |= (game.pixels[i] & 0xff) != 0;
        }
        assertTrue(colour);
        emu.tap(Canvas.KEY_POUND); // empty: it does not come on
        frames(3);
        assertFalse(game.darkMode);
    }

    @Test
    public void sevenShowsTheMapAroundThePlayerAndAnyKeyReturnsToPlay() throws Exception {
        play(0, 0); // level 1 at (4,5): wall at (1,5), floor at (3,5), door D1 at (8,5)
        emu.tap(Canvas.KEY_NUM7);
        emu.waitFor(() -> game.inMenu, 1000);
        List<String> map = painted();
        assertTrue(map.contains("ff0000 64,80")); // the player, centred
        assertTrue(map.contains("ffffff 49,80"));
        assertTrue(map.contains("999999 84,80"));
        assertFalse(map.stream().anyMatch(r -> r.endsWith(" 59,80")));
        int x = game.playerX, ammo = game.weapon1Ammo;
        emu.press(Emulator.UP); // the game stands still under the map, and this key leaves it
        emu.waitFor(() -> !game.inMenu && !game.mapShown, 1000);
        emu.release(Emulator.UP);
        emu.tap(Canvas.KEY_NUM7);
        emu.waitFor(() -> game.inMenu, 1000);
        emu.tap(Emulator.SELECT); // fire, here only back to play
        emu.waitFor(() -> !game.inMenu, 1000);
        frames(3);
        assertEquals(x, game.playerX);
        assertEquals(ammo, game.weapon1Ammo);
    }

    @Test
    public void theExitLoadsTheNextLevelWhereThePlayerStandsAndStoresItForThePicker() throws Exception {
        play(0, 0);
        at(19, 9, 12); // setup: a cell west of the level-1 exit at (20,9), facing it
        emu.press(Emulator.UP);
        emu.waitFor(() -> game.transitionTimer > 0, 2000);
        emu.release(Emulator.UP);
        frames(1);
        int x = game.playerX, y = game.playerY, angle = game.angleIndex;
        emu.waitFor(() -> game.currentLevel == 1, 2000);
        frames(1);
        assertTrue(queued(5)); // "Level 1 cleared!"
        assertEquals(x, game.playerX); // level 2's own start is (19,9)
        assertEquals(y, game.playerY);
        assertEquals(angle, game.angleIndex);
        assertTrue(sprite(20, 28, 3)); // level 2's exit
        assertEquals(1, Emulator.stored()[0]);

        emu = emu.restart();
        game = emu.game();
        emu.tap(Emulator.SELECT);
        emu.tap(Emulator.SELECT); // New game now opens the picker
        assertEquals(4, game.screenState);
        emu.tap(Emulator.LEFT); // wraps to the highest level reached: level 2
        assertEquals(1, game.selectedLevel);
    }

    @Test
    public void finishingALevelBelowTheStoredOneKeepsTheStoredLevel() throws Exception {
        play(2, 0); // level 3 reached, level 1 picked
        at(19, 9, 12); // setup, as above
        emu.press(Emulator.UP);
        emu.waitFor(() -> game.currentLevel == 1, 3000);
        emu.release(Emulator.UP);
        assertEquals(2, Emulator.stored()[0]);
    }

    @Test
    public void theLastSwitchShowsTheEndMessageThenAboutWithNoGameToResume() throws Exception {
        play(5, 5);
        at(23, 28, 24); // setup: facing the end switch on the wall at (23,29)
        emu.tap(Canvas.KEY_STAR);
        emu.waitFor(() -> game.currentLevel == 6, 2000);
        assertTrue(queued(6));
        emu.waitFor(() -> game.inMenu, 5000);
        assertEquals(3, game.screenState);
        assertFalse(game.gameInProgress);
        assertEquals(5, Emulator.stored()[0]);
        emu.tap(Emulator.SELECT);
        assertEquals(0, game.screenState);
        emu.tap(Emulator.SOFT2); // nothing to resume
        assertTrue(game.inMenu && !game.pauseTogglePending);
    }

    @Test
    public void atHealthZeroThePlayerStopsGameOverShowsThenTheMenuWithNoGameToResume() throws Exception {
        play(0, 0);
        between(() -> game.pendingDamage = 99); // setup: a hit of 99, as enemies add it
        emu.waitFor(() -> game.playerHealth == 0, 1000);
        int x = game.playerX, angle = game.angleIndex;
        emu.press(Emulator.UP);
        emu.press(Emulator.RIGHT);
        frames(3);
        assertEquals(x, game.playerX);
        assertEquals(angle, game.angleIndex);
        assertTrue(queued(7));
        emu.release(Emulator.UP);
        emu.release(Emulator.RIGHT);
        emu.waitFor(() -> game.inMenu, 5000);
        assertEquals(0, game.screenState);
        assertFalse(game.gameInProgress);
        emu.tap(Emulator.SOFT2); // nothing to resume
        assertTrue(game.inMenu && !game.pauseTogglePending);
    }

    @Test
    public void leftSoftKeyOrAMidletPauseKeepTheGameAndRightSoftKeyResumesIt() throws Exception {
        play(0, 0);
        emu.tap(Emulator.SOFT1);
        emu.waitFor(() -> game.inMenu, 1000);
        assertEquals(0, game.screenState);
        assertTrue(game.gameInProgress);
        emu.tap(Emulator.SOFT2);
        emu.waitFor(() -> !game.inMenu, 1000);

        emu.press(Emulator.UP);
        int x = game.playerX;
        emu.waitFor(() -> game.playerX > x, 1000);
        MIDletBridge.getMIDletAccess(emu.midlet).pauseApp(); // as the phone does on a call
        emu.waitFor(() -> game.inMenu, 1000);
        assertEquals(0, game.screenState);
        assertTrue(game.gameInProgress);
        emu.tap(Emulator.SOFT2);
        emu.waitFor(() -> !game.inMenu, 1000);
        frames(1);
        int still = game.playerX;
        frames(3);
        assertEquals(still, game.playerX); // the held key was dropped with the pause
        emu.release(Emulator.UP);
    }

    @Test
    public void rightThreeNineDownReleasedJumpsOneLevelUpToTheLastWithoutStoringIt() throws Exception {
        play(4, 4);
        emu.tap(Emulator.RIGHT);
        emu.tap(Canvas.KEY_NUM3);
        emu.tap(Canvas.KEY_POUND); // breaks the sequence
        emu.tap(Canvas.KEY_NUM9);
        emu.tap(Emulator.DOWN);
        frames(3);
        assertEquals(4, game.currentLevel);
        skip();
        emu.waitFor(() -> game.currentLevel == 5 && !game.inMenu, 5000);
        assertEquals(25 * 256 + 128, game.playerX); // level 6's own start
        assertEquals(4, Emulator.stored()[0]);
        skip(); // not past level 6
        frames(3);
        assertEquals(5, game.currentLevel);
        assertFalse(game.inMenu);
    }

    @Test
    public void aNewGameChosenDuringTheLevelEndCountdownStartsOnLevelOne() throws Exception {
        play(0, 0);
        at(19, 9, 12); // setup, as above
        emu.press(Emulator.UP);
        emu.waitFor(() -> game.transitionTimer > 0, 2000);
        emu.release(Emulator.UP);
        emu.tap(Emulator.SOFT1); // paused with the countdown running
        emu.waitFor(() -> game.inMenu, 1000);
        assertTrue(game.transitionTimer > 0);
        emu.tap(Emulator.SELECT); // New game
        emu.waitFor(() -> !game.inMenu && game.playerX == 4 * 256 + 128, 5000);
        frames(12);
        assertEquals(0, game.currentLevel);
        assertEquals(0, Emulator.stored()[0]);
    }

    /**
     * Fresh store; with stored > 0 the record says that level index was reached, the MIDlet is
     * restarted and the picker goes right `level` times. Waits until level index `level` plays.
     */
    private void play(int stored, int level) throws Exception {
        emu = Emulator.start();
        game = emu.game();
        emu.tap(Emulator.SELECT); // title
        emu.tap(Emulator.SELECT); // first-run language
        if (stored > 0) {
            RecordStore rs = RecordStore.openRecordStore("rl3ddw", false);
            rs.setRecord(1, new byte[] {(byte) stored, 0, 1, 1, 1, 0}, 0, 6);
            rs.closeRecordStore();
            emu = emu.restart();
            game = emu.game();
            emu.tap(Emulator.SELECT); // title
            emu.tap(Emulator.SELECT); // New game: the picker
            for (int i = 0; i < level; i++) {
                emu.tap(Emulator.RIGHT);
            }
        }
        emu.tap(Emulator.SELECT);
        emu.waitFor(() -> game.gameInProgress && !game.inMenu && game.currentLevel == level, 10000);
        frames(1);
    }


    /** Setup: puts the player at the centre of cell (col,row) facing angle, between two frames. */
    private void at(int col, int row, int angle) {
        between(() -> {
            game.playerX = col * 256 + 128;
            game.playerY = row * 256 + 128;
            game.angleIndex = angle;
        });
    }

    /** Runs setup on the game's state while its loop sleeps between two frames. */
    private void between(Runnable setup) {
        Thread loop = null;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement e : t.getStackTrace()) {
                if (e.getClassName().equals("GameCanvas") && e.getMethodName().equals("run")) {
                    loop = t.isAlive() ? t : loop;
                }
            }
        }
        final Thread l = loop;
        emu.waitFor(() -> {
            StackTraceElement[] s = l.getStackTrace();
            return s.length > 1 && s[0].getMethodName().startsWith("sleep");
        }, 2000);
        setup.run();
    }

    /** Waits for n play frames (blinkPhase flips once a frame). */
    private void frames(int n) {
        for (int i = 0; i < n; i++) {
            boolean b = game.blinkPhase;
            emu.waitFor(() -> game.blinkPhase != b, 1000);
        }
    }

    /** Releases Right, 3, 9, Down in play: the level-skip sequence. */
    private void skip() {
        emu.tap(Emulator.RIGHT);
        emu.tap(Canvas.KEY_NUM3);
        emu.tap(Canvas.KEY_NUM9);
        emu.tap(Emulator.DOWN);
    }

    /** Whether the loaded level has a sprite of this code at the centre of cell (col,row). */
    private boolean sprite(int code, int col, int row) {
        for (int[] s : game.spriteData) {
            if ((s[0] & 0x3ff) == code && s[1] == col * 256 + 128 && s[2] == row * 256 + 128) {
                return true;
            }
        }
        return false;
    }

    /** The colours and places of the rectangles the game's paint fills now (on the event thread). */
    private List<String> painted() {
        final List<String> out = new ArrayList<String>();
        final Graphics g = new Graphics() {
            int colour;
            public void setColor(int rgb) { colour = rgb; }
            public void setFont(Font font) {}
            public void setClip(int x, int y, int w, int h) {}
            public void fillRect(int x, int y, int w, int h) { out.add(Integer.toHexString(colour) + " " + x + "," + y); }
            public void drawRGB(int[] rgb, int off, int scan, int x, int y, int w, int h, boolean a) {}
            public void drawImage(Image img, int x, int y, int anchor) {}
            public void drawString(String s, int x, int y, int anchor) {}
        };
        Display.getDisplay(emu.midlet).callSerially(() -> game.paint(g));
        emu.sync();
        return out;
    }

    private boolean queued(int type) {
        for (int i = 0; i < 6; i++) {
            if (game.lineTypes[i] == type && game.lineTimers[i] > 0) {
                return true;
            }
        }
        return false;
    }
}
