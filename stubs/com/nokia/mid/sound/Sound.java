/*
 * Stand-in for the handset's sound chip of the Nokia UI API (a device): it takes the sound's bytes
 * and plays nothing.
 */
package com.nokia.mid.sound;

public class Sound {
    public Sound(byte[] data, int type) {
    }

    public void play(int loops) {
    }

    public void stop() {
    }
}
