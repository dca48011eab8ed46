/*
 * Starts the application by showing the splash canvas on its own thread, then replaces it with a
 * GameCanvas when the splash calls showGame. Clearing logoCanvas in showGame is what lets startApp
 * and pauseApp forward show and hide notifications to the game canvas.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet {

    private static MainMidlet instance;
    public static Display display = null;
    private static LogoCanvas logoCanvas;
    public static String version;

    private GameCanvas gameCanvas;

    public MainMidlet() {
        instance = this;
        version = instance.getAppProperty("MIDlet-Version");
        display = Display.getDisplay(this);

        // The splash starts only when nothing is displayed yet, and it runs on a new thread so the
        // constructor returns at once.
        if (display.getCurrent() == null) {
            logoCanvas = new LogoCanvas(this);
            display.setCurrent(logoCanvas);
            new Thread(logoCanvas).start();
        }
    }

    public void startApp() {
        if (logoCanvas == null && gameCanvas != null)
            gameCanvas.showNotify();
    }

    public void pauseApp() {
        if (logoCanvas == null && gameCanvas != null)
            gameCanvas.hideNotify();
    }

    public void destroyApp(boolean unconditional) {
    }

    public static void quit() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }

    public final void showGame() {
        logoCanvas = null;
        gameCanvas = new GameCanvas();
        gameCanvas.setFullScreenMode(true);
        display.setCurrent(gameCanvas);
    }

}
