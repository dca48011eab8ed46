import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.log.Logger;
import org.microemu.log.LoggingEvent;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Test helper: runs the real MainMidlet in MicroEmulator 2.0.4 without a window, in this JVM, on a
 * 128x160 screen, with the attributes of target/shooter.jad (written by the pom) and a fresh
 * in-memory record store. Keys go through MicroEmulator's event thread, as its window delivers
 * them; digits, '*' and '#' are Canvas.KEY_NUM0..9, KEY_STAR, KEY_POUND.
 *
 * <pre>
 * Emulator emu = Emulator.start();      // stop() it in an @After
 * GameCanvas game = emu.game();         // after the logo
 * emu.tap(Canvas.KEY_NUM5);
 * emu.waitFor(() -> !game.fading, 2000);
 * </pre>
 */
public class Emulator implements AutoCloseable {

    public static final int SOFT1 = -6, SOFT2 = -7, SELECT = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    /** Shared by all runs: each new one would start threads of its own. */
    private static final InputMethod INPUT = new J2SEInputMethod();
    private static final FontManager FONTS = new J2SEFontManager();

    static {
        // MicroEmulator's own log: warnings and errors only, without its call-location lines.
        Logger.removeAllAppenders();
        Logger.addAppender(e -> {
            if (e.getLevel() >= LoggingEvent.WARN) {
                System.err.println("MicroEmulator: " + e.getMessage());
                if (e.getThrowable() != null) {
                    e.getThrowable().printStackTrace();
                }
            }
        });
    }

    public final MainMidlet midlet;
    private final RecordStoreManager store;
    private final Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());

    /** Starts the MIDlet with a fresh, empty record store. */
    public static Emulator start() {
        return new Emulator(new MemoryRecordStoreManager());
    }

    /** Stops this MIDlet and starts a new one on the same record store, as a phone would. */
    public Emulator restart() {
        stop();
        return new Emulator(store);
    }

    private Emulator(RecordStoreManager store) {
        System.setProperty("java.awt.headless", "true");
        this.store = store;
        final DisplayComponent screen = new NoUiDisplayComponent();
        EmulatorContext context = new EmulatorContext() {
            final DeviceDisplay display = new J2SEDeviceDisplay(this);

            public DisplayComponent getDisplayComponent() { return screen; }
            public InputMethod getDeviceInputMethod() { return INPUT; }
            public DeviceDisplay getDeviceDisplay() { return display; }
            public FontManager getDeviceFontManager() { return FONTS; }
            public InputStream getResourceAsStream(String name) { return MainMidlet.class.getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        };
        Common common = new Common(context);
        String jad = System.getProperty("midlet.jad", "target/shooter.jad");
        if (!new File(jad).isFile()) {
            throw new IllegalStateException(jad + " missing: the build writes it (mvn generate-resources)");
        }
        common.initParams(new ArrayList<String>(Arrays.asList("--resizableDevice", "128", "160",
                "--appclassloader", "system", "MainMidlet", "--propertiesjad", jad)),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        common.setRecordStoreManager(store);
        common.initMIDlet(true);
        midlet = (MainMidlet) MIDletBridge.getCurrentMIDlet();
        sync(); // Display.setCurrent only queues the change on the event thread
    }

    public Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    /** True once the MIDlet is destroyed (MainMidlet.quit, or stop). */
    public boolean destroyed() {
        return MIDletBridge.getMIDletContext(midlet) == null;
    }

    /** Waits for the game canvas (the logo takes about 3 s) to paint its first screen and returns it. */
    public GameCanvas game() {
        waitFor(() -> current() instanceof GameCanvas && !((GameCanvas) current()).firstPaint, 10000);
        sync();
        return (GameCanvas) current();
    }

    /** The game's settings record (store "rl3ddw", record 1) as stored now. */
    public static byte[] stored() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("rl3ddw", false);
        try {
            return rs.getRecord(1);
        } finally {
            rs.closeRecordStore();
        }
    }

    /** Key down, delivered to the current Canvas on the event thread; returns once handled. */
    public void press(int keyCode) {
        access().keyPressed(keyCode);
        sync();
    }

    public void release(int keyCode) {
        access().keyReleased(keyCode);
        sync();
    }

    /** Press and release. */
    public void tap(int keyCode) {
        press(keyCode);
        release(keyCode);
    }

    /** Returns once the event thread has handled everything queued before. */
    public void sync() {
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(midlet).callSerially(done::countDown);
        try {
            if (!done.await(5, TimeUnit.SECONDS)) {
                throw new AssertionError("event thread busy for 5 s");
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Polls every 10 ms until the condition holds; fails after timeoutMillis. */
    public void waitFor(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in " + timeoutMillis + " ms");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Destroys the MIDlet and ends the threads started since it was launched (the game loop never
     * returns by itself).
     */
    @SuppressWarnings("deprecation")
    public void stop() {
        MIDletAccess ma = destroyed() ? null : MIDletBridge.getMIDletAccess(midlet);
        if (ma != null) {
            DisplayAccess da = ma.getDisplayAccess();
            try {
                ma.destroyApp(true);
            } catch (Exception e) {
                // a MIDlet that refuses is stopped all the same
            }
            if (da != null) {
                da.clean();
            }
        }
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(t) && t != Thread.currentThread() && !t.isDaemon()) {
                try {
                    t.stop();
                } catch (UnsupportedOperationException e) {
                    t.interrupt();
                }
            }
        }
    }

    public void close() {
        stop();
    }

    private DisplayAccess access() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }
}
