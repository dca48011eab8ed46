import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

import com.nokia.mid.sound.Sound;

/**
 * Play (jobs.md A10, A11): a new game, moving, weapons, enemies, pickups, doors, keys, switches and
 * the health station, played with keys through the real MIDlet. Sprite rows, doors and cells are
 * those of the level files 1.l to 6.l; cells are (column, row), angles 0..47 with 0 north.
 */
public class PlayTest {

    private static final int FIRE = Canvas.KEY_NUM5, STAR = Canvas.KEY_STAR;

    private Emulator emu;
    private GameCanvas game;
    private volatile int vibrations;
    private Tones pickupTone, lockTone;

    @After
    public void stop() {
        if (emu != null) {
            emu.stop();
        }
    }

    @Test
    public void newGameLoadsLevel1IntoPlayWithTheViewAndTheHud() throws Exception {
        start(0);
        emu.tap(Emulator.SELECT); // New game: with no level reached it loads at once
        assertEquals(6, game.screenState);
        emu.waitFor(() -> !game.inMenu, 10000);
        assertTrue(game.gameInProgress);
        assertEquals(0, game.currentLevel);
        assertEquals(4 * 256 + 128, game.playerX);
        assertEquals(5 * 256 + 128, game.playerY);
        assertEquals(12, game.angleIndex);
        assertEquals(1, game.currentWeapon);
        emu.waitFor(() -> game.currentAmmo == 12 && !game.firstFrame && !game.digitsDirty, 2000);
        emu.sync();
        BufferedImage s = screen();
        assertEquals("ammo 12, health 99, armour 0", "12 99 0", hud(s));
        int[] strip = new int[5 * 6]; // the compass: k.png, its left copy at x 86 - angle
        game.compassImage.getRGB(strip, 0, 5, 0, 0, 5, 6);
        for (int i = 0; i < strip.length; i++) {
            assertEquals(strip[i] & 0xFFFFFF, s.getRGB(74 + i % 5, 11 + i / 5) & 0xFFFFFF);
        }
        Set<Integer> view = new HashSet<Integer>(); // walls, floor, ceiling, weapon, crosshair
        for (int i = 0; i < 128 * 80; i++) {
            view.add(s.getRGB(i % 128, 40 + i / 128));
        }
        assertTrue(view.size() + " colours", view.size() > 4);
    }

    @Test
    public void keysWalkTurnAndSidestepAndWallsStopThePlayer() throws Exception {
        start(0);
        play(1); // at (4,5) facing east
        tapUntil(Canvas.KEY_NUM6, () -> game.angleIndex == 13);
        tapUntil(Canvas.KEY_NUM4, () -> game.angleIndex == 12);
        step(Canvas.KEY_NUM2, 1216, 1408); // one frame: 64 forward
        step(Canvas.KEY_NUM8, 1152, 1408);
        step(Canvas.KEY_NUM3, 1152, 1440); // 32 to the right: south while facing east
        step(Canvas.KEY_NUM1, 1152, 1408);
        // Held, each ends with the player's box (95 each side) against the wall it walked to.
        walk(Canvas.KEY_NUM1, 1152, 2 * 256 + 95); // north
        walk(Canvas.KEY_NUM8, 2 * 256 + 95, 607); // west
        walk(Canvas.KEY_NUM2, 8 * 256 - 96, 607); // east
        walk(Canvas.KEY_NUM3, 1952, 8 * 256 - 96); // south, past the health pickup (kept at 99)
    }

    @Test
    public void fireSpendsAmmoAndZeroCyclesTheWeaponsTheEmptyOneSwitchesAway() throws Exception {
        start(5);
        play(2); // at (19,9) facing west
        emu.waitFor(() -> game.weaponDropOffset == 0, 2000); // the weapon is up
        BufferedImage screen = screen();
        int flash = rgb(game.muzzleFlashPixels[5 * 21 + 3]); // a texel of the flash drawn at (82, 85)
        emu.tap(FIRE);
        spin(() -> (screen.getRGB(82 + 3, 85 + 5) & 0xFFFFFF) == flash, 1000); // for one frame
        spin(() -> !game.flashPending, 1000);
        assertEquals(11, game.weapon1Ammo);
        assertEquals("the shot sound", 2, game.currentTrack);
        emu.waitFor(() -> !game.digitsDirty, 1000);
        emu.sync();
        assertTrue(hud(screen()).startsWith("11 "));
        // to (17,9), sidestep south to (17,11), then back east over weapon 2 at (19,11)
        for (int x = 4928; x >= 4480; x -= 64) {
            final int to = x;
            tapUntil(Canvas.KEY_NUM2, () -> game.playerX == to);
        }
        hold(Canvas.KEY_NUM1, () -> game.playerY == 12 * 256 - 96);
        hold(Canvas.KEY_NUM8, () -> game.weapon2Ammo == 8);
        emu.waitFor(() -> game.currentWeapon == 2 && game.currentAmmo == 8, 2000);
        assertTrue((game.ownedWeapons & 2) != 0);
        assertTrue(told(10, 8));
        tapUntil(Canvas.KEY_NUM0, () -> game.currentWeapon == 1); // 2 -> (3 not owned) -> 1
        tapUntil(Canvas.KEY_NUM0, () -> game.currentWeapon == 2);
        assertEquals("weapon 3 was never taken out", 0, game.ownedWeapons & 4);
        emu.waitFor(() -> game.pendingWeapon == 0, 1000);
        for (int n = 7; n >= 0; n--) {
            shoot();
            assertEquals(n, game.weapon2Ammo);
        }
        emu.waitFor(() -> game.currentWeapon == 1 && game.currentAmmo == 11, 2000);
    }

    @Test
    public void aSoldierSeesShootsAndHurtsArmourFirstAndTwoShotsKillItIntoACorpse()
            throws Exception {
        start(0);
        play(1);
        hold(Canvas.KEY_NUM2, () -> game.playerArmor == 15); // the armour at (6,5)
        int[] soldier = game.spriteData[4]; // walking west from (16,8)
        place(13, 8, 12);
        emu.waitFor(() -> game.playerHealth < 99, 20000);
        assertEquals(0, game.playerArmor);
        assertTrue(vibrations > 0); // the hit marks' vibration (on by default)
        for (int tries = 0; hp(soldier) == 50 && tries < 10; tries++) {
            aim(soldier);
            shoot();
        }
        assertEquals(25, hp(soldier));
        assertTrue("flash", (soldier[0] & 0x100000) != 0);
        List<Integer> frames = new ArrayList<Integer>();
        for (int tries = 0; (soldier[0] & 1023) == 1 && tries < 10; tries++) {
            aim(soldier);
            shoot();
        }
        collectUntilCorpse(soldier, frames);
        assertEquals(Arrays.asList(15, 16, 17, 18, 19), frames);
        assertEquals(0, game.tileMap[soldier[2] >> 8][soldier[1] >> 8] & 0x20000000);
    }

    @Test
    public void aSightingAlmostAlongAColumnAcrossACellBoundaryStaysInsideTheMap() throws Exception {
        start(0);
        play(1);
        menu(); // the game loop idles while the line is checked
        int[] soldier = game.spriteData[4];
        soldier[1] = 14 * 256; // on the boundary of columns 13 and 14
        soldier[2] = 8 * 256 + 128;
        game.playerX = soldier[1] - 8; // 8 units aside, 18 rows down: slope * x passes 2^31
        game.playerY = 6858;
        assertFalse(game.isLineClear((byte) 4)); // walls between, and no map row out of range
    }

    @Test
    public void anExplosiveBlowsUpHurtingThePlayerAndTheHeavySoldierBesideItWhoShootsBack()
            throws Exception {
        start(5, 0); // vibration off
        play(3);
        int[] heavy = game.spriteData[3], barrel = game.spriteData[4];
        place(26, 15, 18); // the barrel (27,16) straight ahead, the heavy soldier (28,17) behind
        shoot();
        emu.waitFor(() -> (barrel[0] & 1023) == 0, 3000);
        assertEquals("scorched floor", 8, game.tileMap[16][27] & 0x7F);
        assertTrue(game.playerHealth + " health", game.playerHealth <= 99 - 20);
        assertEquals(125 - 100, hp(heavy));
        emu.waitFor(() -> game.playerHealth < 99 - 20, 10000); // and it shoots
        assertEquals(0, vibrations);
        for (int tries = 0; (heavy[0] & 1023) == 40 && tries < 10; tries++) {
            aim(heavy);
            shoot();
        }
        List<Integer> frames = new ArrayList<Integer>();
        collectUntilCorpse(heavy, frames);
        assertEquals(Arrays.asList(16, 17, 18, 51), frames);
    }

    @Test
    public void sentriesIdleWhileThePlayerKeepsStillWakeToAShotOrAMoveAndDieIntoCorpses()
            throws Exception {
        start(5);
        play(2);
        int[] sentry = game.spriteData[4]; // static, at (16,17)
        place(18, 15, 30); // it is straight ahead, south-west
        Thread.sleep(300);
        assertEquals(28, sentry[4]);
        assertEquals(99, game.playerHealth);
        shoot(); // the gunshot wakes it
        assertEquals(75 - 25, hp(sentry));
        emu.waitFor(() -> game.playerHealth < 99, 5000);
        shoot();
        shoot();
        List<Integer> frames = new ArrayList<Integer>();
        collectUntilCorpse(sentry, frames);
        assertEquals(Arrays.asList(16, 17, 18, 32), frames);

        menu();
        play(6);
        int[] walker = game.spriteData[2]; // wanders from (14,21)
        place(16, 19, 24);
        aim(walker); // turning wakes it
        emu.waitFor(() -> game.playerHealth < 99, 5000);
        for (int tries = 0; (walker[0] & 1023) == 26 && tries < 20; tries++) {
            aim(walker);
            shoot();
        }
        frames.clear();
        collectUntilCorpse(walker, frames);
        assertEquals(Arrays.asList(16, 17, 18, 32), frames);
    }

    @Test
    public void pickupsGiveAmmoAndArmourWithAMessageAndAToneAndHealthIsLeftAtFull()
            throws Exception {
        start(0);
        play(1);
        hold(Canvas.KEY_NUM2, () -> game.playerX >= 1920); // over (5,5), (6,5) and (7,5)
        assertEquals(12 + 12, game.weapon1Ammo);
        assertEquals(15, game.playerArmor);
        emu.waitFor(() -> told(9, 24) && told(15, 15) && !game.digitsDirty, 1000);
        assertEquals(2, pickupTone.played);
        assertEquals("health is taken only below 99", 10, game.spriteData[3][0] & 1023);
        emu.sync();
        assertEquals("24 99 15", hud(screen()));
    }

    @Test
    public void pickupsStopAtTheirCaps() throws Exception {
        start(5);
        play(1);
        place(4, 5, 12, () -> {
            game.weapon1Ammo = 55;
            game.playerArmor = 90;
            game.playerHealth = 90;
        });
        hold(Canvas.KEY_NUM2, () -> game.playerX >= 1920);
        emu.waitFor(() -> told(9, 60) && told(15, 99) && told(14, 99), 1000);
        assertEquals(60, game.weapon1Ammo);
        assertEquals(99, game.playerArmor);
        assertEquals(99, game.playerHealth);
        menu();
        play(2);
        place(20, 15, 12, () -> game.weapon2Ammo = 30);
        hold(Canvas.KEY_NUM2, () -> game.weapon2Ammo == 32); // weapon-2 ammo at (21,15)
        emu.waitFor(() -> told(11, 32), 1000);
    }

    @Test
    public void theBatteryChargesNightVisionAndKeys2And3UnlockTheirDoors() throws Exception {
        start(5);
        play(3);
        place(25, 11, 36);
        hold(Canvas.KEY_NUM2, () -> game.nightVisionCharge > 0); // the battery at (24,11)
        emu.waitFor(() -> game.darkMode && told(4, -1), 1000);
        assertTrue(game.nightVisionCharge > 900);
        assertEquals(1, pickupTone.played);
        menu();
        play(5);
        place(6, 5, 24);
        assertTrue((game.doorStates[0][4] & 1 << 23) != 0); // K2 (21,19) is locked
        hold(Canvas.KEY_NUM2, () -> game.hasKey2); // key 2 at (6,6)
        emu.waitFor(() -> told(17, -1), 1000);
        assertEquals(0, game.doorStates[0][4] & 1 << 23);
        assertFalse(game.hasKey1 || game.hasKey3);
        menu();
        play(6);
        place(14, 4, 24);
        assertTrue((game.doorStates[1][4] & 1 << 23) != 0); // K3 (29,22) is locked
        hold(Canvas.KEY_NUM2, () -> game.hasKey3); // key 3 at (14,5)
        emu.waitFor(() -> told(18, -1), 1000);
        assertEquals(0, game.doorStates[1][4] & 1 << 23);
    }

    @Test
    public void weapon3IsWonByPickingItUpAndZeroSkipsTheWeaponNotOwned() throws Exception {
        start(5);
        play(4);
        place(16, 26, 36);
        hold(Canvas.KEY_NUM2, () -> game.weapon3Ammo == 6); // weapon 3 at (15,26)
        emu.waitFor(() -> game.currentWeapon == 3 && (game.ownedWeapons & 4) != 0, 2000);
        assertTrue(told(12, 6));
        place(13, 26, 36, () -> game.weapon3Ammo = 20);
        hold(Canvas.KEY_NUM3, () -> game.weapon3Ammo == 24); // its ammo at (13,25), capped
        emu.waitFor(() -> told(13, 24), 1000);
        tapUntil(Canvas.KEY_NUM0, () -> game.currentWeapon == 1);
        tapUntil(Canvas.KEY_NUM0, () -> game.currentWeapon == 3);
        assertEquals("weapon 2, not owned, was never taken out", 0, game.ownedWeapons & 2);
    }

    @Test
    public void aLockedDoorStopsThePlayerAndNamesItsKeyTheKeyOpensItAndItClosesBehind()
            throws Exception {
        start(5);
        play(2);
        int[] door = game.doorStates[1]; // (21,7), locked, key 1
        place(20, 7, 12);
        emu.press(Canvas.KEY_NUM2);
        emu.waitFor(() -> told(1, -1) && lockTone.played > 0, 2000);
        Thread.sleep(200);
        emu.release(Canvas.KEY_NUM2);
        assertEquals(21 * 256 - 96, game.playerX);
        assertEquals(256, door[5]);

        place(16, 15, 12);
        hold(Canvas.KEY_NUM2, () -> game.hasKey1); // key 1 at (17,15)
        emu.waitFor(() -> told(16, -1) && !game.iconsDirty, 1000);
        assertEquals("the key tune", 1, game.currentTrack);
        assertEquals(0, door[4] & 1 << 23);
        emu.sync();
        assertEquals(rgb(game.key1Icon[0]), screen().getRGB(8, 136) & 0xFFFFFF); // its icon

        place(20, 7, 12);
        hold(Canvas.KEY_NUM2, () -> game.playerX >= 23 * 256 + 128); // through it
        assertTrue(door[5] < 256);
        emu.waitFor(() -> door[5] == 256 && (game.tileMap[7][21] & 1 << 30) != 0, 8000);
        Player tune = game.player;
        shoot(); // the shot sound replaces the key tune, whose player is closed
        assertEquals(2, game.currentTrack);
        assertEquals(Player.CLOSED, tune.getState());
    }

    @Test
    public void aWallSwitchWorksItsDoorAndTheStationHealsWhileStarIsHeldUntilItRunsOut()
            throws Exception {
        start(0);
        play(1);
        int[] door = game.doorStates[2], lever = game.spriteData[6];
        int[] station = game.spriteData[7];
        place(27, 18, 0); // under the switch (27,19) but facing away
        emu.tap(STAR);
        Thread.sleep(200);
        assertEquals(256, door[5]);
        place(27, 18, 24);
        emu.tap(STAR);
        emu.waitFor(() -> door[5] == 0, 3000);
        assertEquals(1, lever[7]);
        Thread.sleep(300);
        assertEquals("it stays open", 0, door[5]);
        emu.tap(STAR);
        emu.waitFor(() -> door[5] == 256, 3000);
        assertEquals(0, lever[7]);

        place(4, 25, 36, () -> game.playerHealth = 60); // before the station on the wall (3,25)
        hold(STAR, () -> game.playerHealth >= 80);
        Thread.sleep(100);
        int healed = game.playerHealth;
        Thread.sleep(200);
        assertEquals("only while held", healed, game.playerHealth);
        hold(STAR, () -> game.playerHealth == 99);
        assertEquals(50 - 40, station[7]); // 2 a frame from 60: the last +2 is cut to 99
        place(4, 25, 36, () -> game.playerHealth = 60);
        hold(STAR, () -> game.playerHealth == 70);
        emu.press(STAR);
        Thread.sleep(200);
        emu.release(STAR);
        assertEquals("it ran out", 70, game.playerHealth);
        assertEquals(0, station[7]);
    }

    // ---- helpers ----

    /** A fresh run whose record says level index reached (sound and vibration on, music off). */
    private void start(int reached) throws Exception {
        start(reached, 1);
    }

    private void start(int reached, int vibration) throws Exception {
        emu = Emulator.start();
        // Written while the logo shows, before the game canvas reads the record.
        RecordStore rs = RecordStore.openRecordStore("rl3ddw", true);
        rs.addRecord(new byte[] {(byte) reached, 0, 1, 0, (byte) vibration, 0}, 0, 6);
        rs.closeRecordStore();
        final Device device = DeviceFactory.getDevice();
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(),
                new Class<?>[] {Device.class}, (p, m, a) -> {
                    if (m.getName().equals("vibrate")) {
                        vibrations++;
                    }
                    return m.invoke(device, a);
                }));
        game = emu.game();
        assertEquals(reached, game.saveData[0]);
        // Test dressing: the placeholder digits all look alike, so digit d gets grey d * 0x11.
        for (int d = 0; d < 10; d++) {
            Arrays.fill(game.digitSprites[d], (short) (0xF000 | d * 0x111));
            Arrays.fill(game.smallDigitSprites[d], (short) (0xF000 | d * 0x111));
        }
        game.alarmSound = pickupTone = new Tones();
        game.introSound = lockTone = new Tones();
        emu.tap(Emulator.SELECT); // ends the title
        assertEquals(0, game.screenState);
    }

    /** From the main menu: New game, the level (1-based) in the picker when it shows, play. */
    private void play(int level) {
        emu.tap(Emulator.SELECT);
        if (game.screenState == 4) {
            while (game.selectedLevel != level - 1) {
                emu.tap(Emulator.RIGHT);
            }
            emu.tap(Emulator.SELECT);
        }
        emu.waitFor(() -> !game.inMenu, 10000);
        assertEquals(level - 1, game.currentLevel);
    }

    /**
     * Setup only: pauses to the menu (the game loop idles there), puts the player on the centre of
     * a cell facing angle, runs the extra setup, and resumes.
     */
    private void place(int col, int row, int angle, Runnable setup) throws Exception {
        menu();
        for (int[] line : game.tileMap) {
            for (int c = 0; c < 32; c++) {
                line[c] &= ~(1 << 22); // the player's marks
            }
        }
        game.playerX = col * 256 + 128;
        game.playerY = row * 256 + 128;
        game.angleIndex = angle;
        setup.run();
        emu.tap(Emulator.SOFT2);
        emu.waitFor(() -> !game.inMenu, 2000);
    }

    /** Pauses to the main menu (the left soft key). */
    private void menu() throws Exception {
        emu.tap(Emulator.SOFT1);
        emu.waitFor(() -> game.inMenu, 2000);
        Thread.sleep(100); // the frame that paused ends
    }

    private void place(int col, int row, int angle) throws Exception {
        place(col, row, angle, () -> {});
    }

    private void hold(int key, BooleanSupplier until) {
        emu.press(key);
        try {
            emu.waitFor(until, 5000);
        } finally {
            emu.release(key);
        }
    }

    private void tapUntil(int key, BooleanSupplier until) {
        emu.tap(key);
        emu.waitFor(until, 2000);
    }

    /** A tap moves the player to (x, y) and no further. */
    private void step(int key, int x, int y) throws Exception {
        tapUntil(key, () -> game.playerX == x && game.playerY == y);
        Thread.sleep(100);
        assertEquals(x + "," + y, x * 100000 + y, game.playerX * 100000 + game.playerY);
    }

    /** Holding the key brings the player to (x, y), where a wall keeps it. */
    private void walk(int key, int x, int y) throws Exception {
        emu.press(key);
        emu.waitFor(() -> game.playerX == x && game.playerY == y, 3000);
        Thread.sleep(150);
        emu.release(key);
        assertEquals(x + "," + y, x * 100000 + y, game.playerX * 100000 + game.playerY);
    }

    /** Fires once: one ammo less, then waits until the flash (and the hit it applies) is over. */
    private void shoot() {
        int before = ammo();
        emu.tap(FIRE);
        emu.waitFor(() -> ammo() == before - 1, 1000);
        spin(() -> !game.flashPending, 1000);
    }

    private int ammo() {
        return game.currentWeapon == 1 ? game.weapon1Ammo : game.currentWeapon == 2 ? game.weapon2Ammo : game.weapon3Ammo;
    }

    /** Turns with 4 and 6 and sidesteps with 1 and 3 until the sprite is straight ahead. */
    private void aim(int[] sprite) throws InterruptedException {
        for (int i = 0; i < 40; i++) {
            int dx = sprite[1] - game.playerX, dy = sprite[2] - game.playerY, now = game.angleIndex;
            int want = (int) Math.round(Math.atan2(dx, -dy) * 24 / Math.PI + 48) % 48;
            double side = dx * Math.cos(now * Math.PI / 24) + dy * Math.sin(now * Math.PI / 24);
            if (want != now) {
                int key = (want - now + 48) % 48 <= 24 ? Canvas.KEY_NUM6 : Canvas.KEY_NUM4;
                tapUntil(key, () -> game.angleIndex != now);
            } else if (Math.abs(side) > 16) {
                emu.tap(side > 0 ? Canvas.KEY_NUM3 : Canvas.KEY_NUM1);
                Thread.sleep(80); // a wall may stop it
            } else {
                return;
            }
        }
    }

    /** The death frames (15 up) a dying sprite shows, up to its corpse (code 3). */
    private void collectUntilCorpse(int[] sprite, List<Integer> frames) {
        long end = System.currentTimeMillis() + 3000;
        while ((sprite[0] & 1023) != 3 && System.currentTimeMillis() < end) {
            int c = sprite[0] & 1023, f = sprite[4]; // code 2 first shows the frame it died in
            boolean dying = c == 17 || c == 18 || c == 2 && f >= 15 && f <= 19;
            if (dying && (frames.isEmpty() || frames.get(frames.size() - 1) != f)) {
                frames.add(f);
            }
            Thread.yield();
        }
        assertEquals(3, sprite[0] & 1023);
        if (frames.get(frames.size() - 1) != sprite[4]) {
            frames.add(sprite[4]);
        }
    }

    /** Polls without sleeping, for states that last one frame. */
    private static void spin(BooleanSupplier until, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!until.getAsBoolean()) {
            assertTrue("condition not met in " + ms + " ms", System.currentTimeMillis() < end);
            Thread.yield();
        }
    }

    private static int hp(int[] sprite) {
        return sprite[0] >>> 10 & 1023;
    }

    /** Message type with its value (-1: any) is in a message slot. */
    private boolean told(int type, int value) {
        for (int i = 0; i < 6; i++) {
            if (game.lineTypes[i] == type && (value < 0 || game.lineValues[i] == value)) {
                return true;
            }
        }
        return false;
    }

    /** A 4-bit-a-channel pixel as the screen shows it opaque. */
    private static int rgb(int p) {
        return (p >> 8 & 15) * 0x110000 | (p >> 4 & 15) * 0x1100 | (p & 15) * 0x11;
    }

    /** The HUD numbers as shown: "ammo health armour". */
    private static String hud(BufferedImage s) {
        return digit(s, 6, 125) * 10 + digit(s, 15, 125) + " "
                + (digit(s, 105, 125) * 10 + digit(s, 114, 125)) + " "
                + (digit(s, 111, 134) * 10 + digit(s, 117, 134));
    }

    private static int digit(BufferedImage s, int x, int y) {
        return (s.getRGB(x + 2, y + 2) & 0xFF) / 0x11;
    }

    /** The emulator's screen as the game last painted it. */
    private static BufferedImage screen() throws Exception {
        Field f = Common.class.getDeclaredField("emulatorContext");
        f.setAccessible(true);
        EmulatorContext c = (EmulatorContext) f.get(MIDletBridge.getMicroEmulator());
        J2SEMutableImage image = (J2SEMutableImage) c.getDisplayComponent().getDisplayImage();
        return (BufferedImage) image.getImage();
    }

    /** Counts the tones the game plays (the Nokia stand-in plays nothing). */
    private static class Tones extends Sound {
        volatile int played;

        Tones() {
            super(null, 1);
        }

        public void play(int loops) {
            played++;
        }
    }
}
