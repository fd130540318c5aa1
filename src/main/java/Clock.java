import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Paces the frames of the screen flow and turns decoded tile sets into images.
 */
abstract class Clock extends GameScreen {
    /**
     * The time of the frame being painted, in milliseconds.
     */
    static long now;

    Clock(boolean flag) {
        super(flag);
    }

    abstract void paintScreen(Graphics graphics);

    /**
     * Waits until about 50 ms have passed since the previous frame. run's lastFrameTime is the
     * start of its previous loop, which lags a frame behind: pacing from it gives 25 ms frames.
     */
    void drawGame(Graphics graphics) {
        long wait = now + 50L - System.currentTimeMillis();
        try {
            if (wait > 0L) {
                Thread.sleep(wait);
            }
        } catch (InterruptedException e) {
        }
        now = System.currentTimeMillis();
        paintScreen(graphics);
    }

    /**
     * Makes one image per frame from the frame's columns of the strip; a palette value with alpha
     * 0 is transparent.
     */
    static TileSet readTileSet(short id, DataInputStream stream) throws Exception {
        TileSet set = readData(id, stream);
        int frames = set.frameWidth.length;
        set.images = new Image[frames];
        set.dy = new short[frames];
        for (int i = 0; i < frames; i++) {
            int width = set.frameWidth[i];
            int[] rgb = new int[width * set.cellHeight];
            for (int p = 0; p < rgb.length; p++) {
                int v = set.pixels[p / width * set.stripWidth + set.frameX[i] + p % width];
                rgb[p] = (v >> 12 & 15) * 0x11000000 | (v >> 8 & 15) * 0x110000 | (v >> 4 & 15) * 0x1100 | (v & 15) * 0x11;
            }
            set.images[i] = Image.createRGBImage(rgb, width, set.cellHeight, true);
        }
        set.pixels = null;
        return set;
    }
}
