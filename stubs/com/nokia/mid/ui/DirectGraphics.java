// Stands in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves: only what
// the game calls, for MicroEmulator 2.0.4, whose Graphics are J2SEDisplayGraphics (a java.awt
// Graphics2D over the mutable image or the screen). Its own drawRGB writes straight into the
// image, ignoring translation, clip and alpha, so pixels and translucent fills go through the
// Graphics2D here.
package com.nokia.mid.ui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.device.DisplayGraphics;
import org.microemu.device.j2se.J2SEDisplayGraphics;

public class DirectGraphics {

    /** 16-bit pixels 0xARGB, 4 bits a channel. */
    public static final int TYPE_USHORT_4444_ARGB = 4444;
    /** 16-bit pixels 0x0RGB, 4 bits a channel. */
    public static final int TYPE_USHORT_444_RGB = 444;

    /** Scratch for drawPixels, shared and grown as needed. */
    private static BufferedImage scratch;
    private static int[] scratchData;

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    public void setARGBColor(int argb) {
        g.setColor(argb & 0xFFFFFF);
    }

    /** Reads the pixels of the image this Graphics draws on; each 8-bit channel keeps its top 4 bits. */
    public void getPixels(short[] pix, int offset, int scanlength, int x, int y, int w, int h, int format) {
        Image image = ((DisplayGraphics) g).getImage();
        int[] row = new int[w];
        for (int j = 0; j < h; j++) {
            image.getRGB(row, 0, w, x + g.getTranslateX(), y + g.getTranslateY() + j, w, 1);
            for (int i = 0; i < w; i++) {
                int c = row[i];
                int s = (c >> 12 & 0xF00) | (c >> 8 & 0xF0) | (c >> 4 & 0xF);
                if (format == TYPE_USHORT_4444_ARGB) {
                    s |= c >>> 16 & 0xF000;
                }
                pix[offset + j * scanlength + i] = (short) s;
            }
        }
    }

    /** Draws 4-bit-a-channel pixels (n becomes n*17); alpha counts only with transparency and 4444. */
    public void drawPixels(short[] pix, boolean transparency, int offset, int scanlength, int x, int y,
            int w, int h, int manipulation, int format) {
        if (w <= 0 || h <= 0) {
            return;
        }
        boolean alpha = transparency && format == TYPE_USHORT_4444_ARGB;
        synchronized (DirectGraphics.class) {
            if (scratch == null || scratch.getWidth() < w || scratch.getHeight() < h) {
                int sw = scratch == null ? w : Math.max(w, scratch.getWidth());
                int sh = scratch == null ? h : Math.max(h, scratch.getHeight());
                scratch = new BufferedImage(sw, sh, BufferedImage.TYPE_INT_ARGB);
                scratchData = ((DataBufferInt) scratch.getRaster().getDataBuffer()).getData();
            }
            int stride = scratch.getWidth();
            for (int j = 0; j < h; j++) {
                int src = offset + j * scanlength;
                int dst = j * stride;
                for (int i = 0; i < w; i++) {
                    int s = pix[src + i];
                    int c = (s & 0xF00) << 12 | (s & 0xF0) << 8 | (s & 0xF) << 4;
                    int a = alpha ? (s >> 12 & 0xF) * 0x11 : 0xFF;
                    scratchData[dst + i] = a << 24 | c | c >> 4;
                }
            }
            if (g instanceof J2SEDisplayGraphics) {
                ((J2SEDisplayGraphics) g).getGraphics().drawImage(scratch, x, y, x + w, y + h, 0, 0, w, h, null);
            } else {
                g.drawRGB(scratchData, 0, stride, x, y, w, h, alpha);
            }
        }
    }

    public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argb) {
        fill(new int[] { x1, x2, x3 }, new int[] { y1, y2, y3 }, 3, argb);
    }

    public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argb) {
        int[] xs = new int[nPoints];
        int[] ys = new int[nPoints];
        System.arraycopy(xPoints, xOffset, xs, 0, nPoints);
        System.arraycopy(yPoints, yOffset, ys, 0, nPoints);
        fill(xs, ys, nPoints, argb);
    }

    /** Fills with the ARGB colour blended over what is there; the Graphics keeps its own colour. */
    private void fill(int[] xs, int[] ys, int n, int argb) {
        Graphics2D g2 = ((J2SEDisplayGraphics) g).getGraphics();
        Color old = g2.getColor();
        g2.setColor(new Color(argb, true));
        g2.fillPolygon(xs, ys, n);
        g2.setColor(old);
    }
}
