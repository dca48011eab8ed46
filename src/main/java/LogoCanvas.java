/*
 * Plays a splash animation into an off-screen image and then hands control to the game. A thread
 * started on this canvas runs run(), which loads byte grids from resources, calls drawStep once
 * per step and then asks the MIDlet to show the game. Each step randomly promotes grid cells from
 * a low palette index to a high one, with a chance that grows with the step, and paints the newly
 * promoted cells into the buffer. It then forces a repaint so paint() copies the buffer to the
 * screen. The grids are static and changed in place, so loadData must run before any drawing.
 */
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class LogoCanvas extends Canvas implements Runnable {

    public MainMidlet midlet;
    public Image buffer;
    private static final int stateIdle = 1, stateLoad = 2, stateShow = 3, stateFade = 4, stateDone = 5;
    /**
     * frameMode starts at 4, so savedFrameMode is 4, useSmallLayout is true, dissolveEnabled is
     * false and stepCount is 44; those finals are fixed at class initialisation, so later changes
     * to frameMode affect only the per-step sleep in drawStep.
     */
    public static int frameMode = 4;

    public static int savedFrameMode = frameMode;
    public static final boolean useSmallLayout = savedFrameMode != 1 && savedFrameMode != 2;
    public static final boolean dissolveEnabled = savedFrameMode == 1;
    /**
     * A logo cell starts at index 0 to 2 and dissolve moves it to index 3 to 5, the upper half
     * that drawGrid paints after step 0.
     */
    public static int[] greyPalette = { rgb(84, 84, 84), rgb(84, 84, 84),
            rgb(84, 84, 84), rgb(255, 255, 255), rgb(40, 40, 150),
            rgb(255, 153, 0) };
	public static int logoCols;
	public static int logoRows;
	public static byte[][] logoGrid;
    /**
     * Bar cells go from index 0 to 1; with two entries, only index 1 is in the upper half and gets
     * drawn.
     */
    public static int[] accentPalette = { rgb(255, 255, 255), rgb(255, 153, 0) };
    public static final int barLength = 88;
    public static final int barRows = 5;
    public static byte[][] barGrid;
    /**
     * Url cells go from 0 to 2 and from 1 to 3; indices 0 and 1 are never painted, because the url
     * grid is drawn without paintAll.
     */
    public static int[] urlPalette = { rgb(255, 255, 255), rgb(255, 255, 255),
            rgb(255, 255, 255), rgb(255, 153, 0) };
	public static int urlCols;
	public static int urlRows;
	public static byte[][] urlGrid;
    /**
     * Number of animation steps; with the small layout, 44 steps at 50 ms each give about 2.2
     * seconds of sleep on top of drawing time.
     */
    public static final int stepCount = useSmallLayout ? 44
            : dissolveEnabled ? 20 : 30;
	public static int logo2Cols;
	public static int logo2Rows;
	public static byte[][] logo2Grid;
    public static final int layoutSingle = 1, layoutDouble = 2, layoutTriple = 3;
    private int layout = layoutSingle;
    public static boolean debug = true;

    public boolean finished = false;

    public static final int modeDefault = 1;

    private int phase = stateIdle;
    private String statusText = "";

    private Graphics bufferGraphics;
    public int canvasHeight;
    public int canvasWidth;
    private Random random;

    /**
     * Creates a full-screen off-screen image of the canvas size; all drawing goes into it through
     * bufferGraphics.
     */
    public LogoCanvas(MainMidlet midlet) {
        this.random = new Random(System.currentTimeMillis());
        this.midlet = midlet;
        this.setFullScreenMode(true);
        this.canvasHeight = this.getHeight();
        this.canvasWidth = this.getWidth();
        this.buffer = Image.createImage(canvasWidth, canvasHeight);
        this.bufferGraphics = buffer.getGraphics();
    }

    /**
     * Runs every step in order, since each step builds on the cells promoted and muted by the
     * steps before it.
     */
    public void drawAll(Image[] offBuffer) {
        for (int step = 0; step < stepCount; ++step) {
            this.drawStep(step);
        }
    }

    /**
     * Each resource holds one byte of column count, one byte of row count, then rows times columns
     * bytes, read row by row into a grid; read returns 0 to 255, so a grid is at most 255 by 255.
     * Any failure, including a missing resource, is only printed and leaves the later grids null.
     */
    public void loadData() {
        try {
            DataInputStream inputStream = new DataInputStream(this.getClass()
                    .getResourceAsStream("/lm.bin"));
            logoCols = inputStream.read();
            logoRows = inputStream.read();
            logoGrid = new byte[logoRows][logoCols];
            for (int i = 0; i < logoRows; i++) {
                inputStream.readFully(logoGrid[i]);
            }
            inputStream.close();
            // The second logo is loaded only for the single layout, which is the only layout that
            // draws it.
            if (layout == layoutSingle) {
                inputStream = new DataInputStream(this.getClass()
                        .getResourceAsStream("/lm2.bin"));
                logo2Cols = inputStream.read();
                logo2Rows = inputStream.read();
                logo2Grid = new byte[logo2Rows][logo2Cols];
                for (int i = 0; i < logo2Rows; i++) {
                    inputStream.readFully(logo2Grid[i]);
                }
                inputStream.close();
            }
            // The bars have no resource: a zero-filled grid whose cells all start at index 0 and
            // appear as they are promoted.
            barGrid = new byte[barRows][barLength];
            inputStream = new DataInputStream(this.getClass()
                    .getResourceAsStream("/url.bin"));
            urlCols = inputStream.read();
            urlRows = inputStream.read();
            urlGrid = new byte[urlRows][urlCols];
            for (int i = 0; i < urlRows; i++) {
                inputStream.readFully(urlGrid[i]);
            }
            inputStream.close();
        } catch (Exception ex) {
            if (debug) {
                System.out.println("ex loading lm logo");
            }
            ex.printStackTrace();
        }
    }

    public void dissolve(byte[][] graph, byte fromDot, byte toDot, int level) {
        try { // Promote random points
            if (dissolveEnabled) {
                // Draws 20 random values once per call and picks one by (col * row) % 20, so cells
                // with equal products switch together; every cell in row 0 or column 0 uses the
                // first value.
                int[] diffRnd = new int[20];
                int len = diffRnd.length;
                int row, col;
                for (row = 0; row < len; row++) {
                    diffRnd[row] = Math.abs(random.nextInt() % 100);
                }
                int cols = graph[0].length;
                int rows = graph.length;
                for (row = 0; row < rows; row++) {
                    for (col = 0; col < cols; col++) {
                        if ((graph[row][col] == fromDot)
                                && (diffRnd[(col * row) % len] < level)) {
                            graph[row][col] = toDot;
                        }
                    }
                }
            } else {
                // Draws a fresh random number for each cell.
                for (int row = 0; row < graph.length; row++) {
                    for (int col = 0; col < graph[0].length; col++) {
                        if ((graph[row][col] == fromDot)
                                && (Math.abs(random.nextInt() % 100) < level)) {
                            graph[row][col] = toDot;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // A null grid, such as logo2Grid when it was not loaded, throws inside the try and is
            // only logged when debug is set.
            if (debug) {
                System.out.println("ex processing logo");
                ex.printStackTrace();
            }
        }
    }

    /**
     * Draws one animation frame: promotes cells in every grid by the step's percentage, draws the
     * promoted cells into the buffer, may sleep, then forces a synchronous repaint so the frame is
     * shown before the next step.
     */
    public void drawStep(int step) {

        if (step < stepCount) {
            int shift = 0;
            // When dissolve is enabled, steps in the last third are drawn only when even;
            // otherwise every step draws.
            if (!dissolveEnabled || step < stepCount * 2 / 3
                    || step % 2 == 0) {
                // The logo moves up and the url moves down by a sixtieth of the height, for
                // example 5 pixels on a 320-pixel screen.
                shift = canvasHeight / 60;
                // Only the first step clears the buffer to white; later steps paint over it, so
                // earlier cells stay visible.
                if (step == 0) {
                    bufferGraphics.setColor(255, 255, 255);
                    bufferGraphics.fillRect(0, 0, this.getWidth(),
                            this.getHeight());
                }
                // Maps the step to a percentage: with 44 steps, step 0 gives 0, step 22 gives 50
                // and the last step, 43, gives 97.
                int normalizedStep = step * 100 / stepCount;
                if (layout == layoutSingle) {
                    dissolve(logoGrid, (byte) 0, (byte) 3, normalizedStep);
                    dissolve(logoGrid, (byte) 1, (byte) 4, normalizedStep);
                    dissolve(logo2Grid, (byte) 0, (byte) 3, normalizedStep);
                    dissolve(logo2Grid, (byte) 2, (byte) 5, normalizedStep);
                } else {
                    dissolve(logoGrid, (byte) 0, (byte) 3, normalizedStep);
                    dissolve(logoGrid, (byte) 1, (byte) 4, normalizedStep);
                    dissolve(logoGrid, (byte) 2, (byte) 5, normalizedStep);
                }
                dissolve(barGrid, (byte) 0, (byte) 1, normalizedStep);
                dissolve(urlGrid, (byte) 0, (byte) 2, normalizedStep);
                dissolve(urlGrid, (byte) 1, (byte) 3, normalizedStep);
                if (layout == layoutDouble) {
                    // Cells are 2 pixels with a 1-pixel gap, a pitch of 3, and the logo is centred
                    // on a 240-pixel width.
                    drawGrid(bufferGraphics, logoGrid, (canvasWidth - 240) / 2, ((canvasHeight - 30 - 10) / 2) - shift, 2, 1, greyPalette, step == 0, true);
                    // The top bar must be drawn before the bottom bar from the same barGrid: the
                    // top call does not mute, so the bottom call still sees the promoted cells,
                    // paints them and then sets them to -1.
                    drawGrid(bufferGraphics, barGrid, 0, 0, 2, 1, accentPalette, false, false);
                    drawGrid(bufferGraphics, barGrid, 0, this.getHeight() - 15, 2, 1, accentPalette, false, true);
                } else if (layout == layoutTriple) {
                    drawGrid(bufferGraphics, logoGrid, (canvasWidth - 160) / 2, ((canvasHeight - 20 - 10) / 2) - shift, 1, 1, greyPalette, step == 0, true);
                    drawGrid(bufferGraphics, barGrid, 0, 0, 1, 1, accentPalette, false, false);
                    drawGrid(bufferGraphics, barGrid, 0, this.getHeight() - 10, 1, 1, accentPalette, false, true);
                } else if (layout == layoutSingle) {
                    // Both logos share one horizontal origin, with the second drawn 30 pixels
                    // higher; step == 0 paints all their grey cells once as the starting picture.
                    drawGrid(bufferGraphics, logoGrid, (canvasWidth - 126) / 2, ((canvasHeight
                            - 20 - 10) / 2)
                            - shift, 1, 1, greyPalette, step == 0, true);
                    drawGrid(bufferGraphics, logo2Grid, (canvasWidth - 126) / 2, ((canvasHeight
                            - 20 - 10) / 2)
                            - 30 - shift, 1, 1, greyPalette, step == 0, true);
                    drawGrid(bufferGraphics, barGrid, 0, 0, 1, 1, accentPalette, false, false);
                    drawGrid(bufferGraphics, barGrid, 0, this.getHeight() - 10, 1, 1, accentPalette, false, true);
                }
                // The url uses 1-pixel cells without gaps, so urlCols is also its width in pixels;
                // it appears only as its cells are promoted.
                drawGrid(bufferGraphics, urlGrid, (canvasWidth - urlCols) / 2, ((canvasHeight
                        + 30 - 10) / 2)
                        + shift, 1, 0, urlPalette, false, true);
            }
            // Slows the animation by 50 ms per step for frame modes 3 and 4.
            if (frameMode == 3
                    || frameMode == 4) {
                try {
                    Thread.sleep(50);
                } catch (Exception ex) {
                }
            }
        }
        this.repaint();
        this.serviceRepaints();
    }

    /**
     * Paints each non-negative cell whose palette index is in the upper half of the palette, or
     * every non-negative cell when paintAll is set, as a pxSize square at a pitch of pxSize +
     * pxInterval. With mute, upper-half cells are set to -1 after painting, so later steps neither
     * repaint nor promote them. Every row is scanned using the first row's length.
     */
    public void drawGrid(Graphics bufferGraphics, byte[][] graph, int left,
            int top, int pxSize, int pxInterval, int[] palette, boolean paintAll,
            boolean mute) {
        for (int row = 0; row < graph.length; row++) {
            for (int col = 0; col < graph[0].length; col++) {
                if ((graph[row][col] >= 0)
                        && (paintAll || (graph[row][col]) >= palette.length / 2)) {
                    bufferGraphics.setColor(palette[graph[row][col]]);
                    bufferGraphics.fillRect(left + col * (pxSize + pxInterval),
                            top + row * (pxSize + pxInterval), pxSize, pxSize);
                    if (mute && (graph[row][col]) >= palette.length / 2) {
                        graph[row][col] = -1;
                    }
                }
            }
        }
    }

    /**
     * Packs the components into 0xRRGGBB, masking each to 8 bits; rgb(255, 153, 0) gives 0xFF9900.
     */
    public static final int rgb(int r, int g, int b) {
        return ((r & 255) << 16) + ((g & 255) << 8) + (b & 255);
    }

    public void paint(Graphics g) {
        // Only copies the buffer; the drawing itself happens in drawStep on the splash thread.
        g.drawImage(buffer, 0, 0, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Body of the splash thread: waits for the buffer graphics, loads the grids before drawing
     * needs them, plays all steps, holds the last frame for 300 ms and then switches to the game.
     */
    public void run() {
        while (bufferGraphics == null) {
            repaint();
            serviceRepaints();
        }
        loadData();
        drawAll(null);
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
        }
        midlet.showGame();
    }
}
