// Stands in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves: only what
// the game calls, for MicroEmulator 2.0.4's J2SE graphics.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }
}
