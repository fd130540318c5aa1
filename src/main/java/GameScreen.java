/*
 * Provides the full-screen canvas base with a repaint loop, sound playback, vibration, key mapping
 * and a loader for framed image data. The constructor reads every sound from one resource,
 * playSound and stopSound keep at most one sound in currentSound, and run repaints through the
 * subclass's drawGame until stopThread clears the thread. readData reuses the shared shortBuffer
 * as scratch while decoding.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

abstract class GameScreen extends FullCanvas implements Runnable {
    static Sound[] sounds;
    /**
     * Grown scratch table reused across readData calls; resetShortBuffer shrinks it back to one
     * element.
     */
    static short[] shortBuffer = new short[1];
    static long lastFrameTime;
    static Sound currentSound;
    Thread thread;

    static void updateSound() {
        if (!MainScreen.optionSound || !MainScreen.optionMusic) {
            stopSound(0);
        }

        if (MainScreen.state != 2 && MainScreen.optionMusic) {
            playSound(0);
        }
    }

    static void resetShortBuffer() {
        GameScreen.shortBuffer = new short[1];
    }

    /**
     * Reads a lookup table of shorts, header values, per-frame pairs, then data bytes that are
     * each an index into that table.
     */
    static TileSet readData(short id, DataInputStream stream) throws Exception {
        TileSet data = new TileSet();
        int count = stream.readShort();
        if (count > shortBuffer.length) {
            shortBuffer = new short[count];
        }

        short[] palette = shortBuffer;
        for (int i = count; --i >= 0;) {
            palette[i] = stream.readShort();
        }

        data.cellWidth = stream.readShort();
        data.cellHeight = stream.readShort();
        short frames = stream.readShort();
        data.dx = new short[frames];
        data.rightTrim = new short[frames];
        data.frameWidth = new short[frames];
        data.frameX = new short[frames];
        data.stripWidth = 0;
        for (int i = frames; --i >= 0;) {
            // Frames are filled last to first; each frame's width is cellWidth minus the two values
            // read, for example 10 - 2 - 3 = 5.
            data.frameWidth[i] = (short)(data.cellWidth - (data.dx[i] = stream.readShort()) - (data.rightTrim[i] = stream.readShort()));
            data.stripWidth += data.frameWidth[i];
        }

        // Prefix sums give each frame's starting column: widths {5, 4} give frameX {0, 5}.
        for (int i = 1; i < data.frameWidth.length; i++) {
            data.frameX[i] = (short)(data.frameX[i - 1] + data.frameWidth[i - 1]);
        }

        // One byte per cell over the total width times cellHeight: widths summing to 9 with cellHeight = 3 read 27
        // bytes.
        short[] imageData = data.pixels = new short[count = data.stripWidth * data.cellHeight];
        for (int i = count; --i >= 0;) {
            imageData[i] = palette[stream.read()];
        }

        return data;
    }

    /**
     * Digits, star and hash pass through unchanged; -6 gives 1, -7 and -8 give 2, -1 to -5 give 3
     * to 7, and anything else gives 0.
     */
    static int mapKey(int key) {
        switch (key) {
        case 35:
        case 48:
        case 49:
        case 50:
        case 51:
        case 52:
        case 53:
        case 54:
        case 55:
        case 56:
        case 57:
        case 42:
            break;
        case -8:
        case -7:
            return 2;
        case -6:
            return 1;
        case -5:
            return 7;
        case -4:
            return 6;
        case -3:
            return 5;
        case -2:
            return 4;
        case -1:
            return 3;
        default:
            return 0;
        }
        return key;
    }

    /**
     * snd.bin holds a one-byte count, then each sound as a two-byte big-endian length and its
     * bytes, e.g. 0x01 0x20 means 288 bytes.
     */
    GameScreen(boolean flag) {
        try {
            InputStream stream = "L".getClass().getResourceAsStream("/snd.bin");
            sounds = new Sound[stream.read()];
            for (int i = 0; i < sounds.length; i++) {
                byte[] array = new byte[stream.read() << 8 | stream.read()];
                new DataInputStream(stream).readFully(array);
                sounds[i] = new Sound(array, 1);
            }
            stream.close();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    abstract void drawGame(Graphics graphics);

    public void paint(Graphics graphics) {
        drawGame(graphics);
    }

    /**
     * Stops any current sound first so only one plays; index 0 passes 200 to play and every other
     * index passes 1.
     */
    static void playSound(int soundIndex) {
        try {
            if (currentSound != null) {
                currentSound.stop();
            }
            currentSound = sounds[soundIndex];
            currentSound.play(soundIndex == 0 ? 200 : 1);
        } catch (Exception exception) {
            exception.printStackTrace();
            currentSound = null;
        }
    }

    /**
     * Each frame sleeps 3 ms, repaints and waits for the paint to finish, so frames never overlap.
     */
    public void run() {
        Thread currentThread = Thread.currentThread();
        try {
            // The loop ends once stopThread or a new startThread replaces the thread field.
            while(currentThread == this.thread) {
                long frameStart = System.currentTimeMillis();
                Thread.sleep(3L);
                this.repaint();
                this.serviceRepaints();
                lastFrameTime = frameStart;
                Thread.yield();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public synchronized void startThread() {
        this.thread = new Thread(this);
        this.thread.start();
    }

    public synchronized void stopThread() {
        this.thread = null;
    }

    static void stopSound(int sound) {
        try {
            if (currentSound != null) {
                currentSound.stop();
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        currentSound = null;
    }

    /**
     * Restarts vibration for 200 ms at level 50 only when MainScreen.optionVibration is set; device errors are ignored.
     */
    static void vibrate() {
        try {
            if (MainScreen.optionVibration) {
                DeviceControl.stopVibra();
                DeviceControl.startVibra(50, 200L);
            }
        } catch (Exception exception) {
        }
    }
}
