// Stands in for the phone's Nokia UI API tone player (com.nokia.mid.sound.Sound), a device that
// no registry serves: it keeps the game running and plays nothing.
package com.nokia.mid.sound;

public class Sound {

    public Sound(byte[] data, int type) {
    }

    public void play(int loops) {
    }

    public void stop() {
    }
}
