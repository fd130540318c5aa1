import javax.microedition.lcdui.Image;

/**
 * Framed image data as GameScreen.readData decodes it: frame i is the columns frameX[i] to
 * frameX[i] + frameWidth[i] - 1 of a strip stripWidth pixels wide and cellHeight high, whose
 * ARGB 4444 values pixels holds. dx holds each frame's left trim and rightTrim its right trim;
 * images and dy are made from them by Clock.readTileSet.
 */
class TileSet {
    int cellWidth, cellHeight, stripWidth;
    short[] dx, dy, rightTrim, frameWidth, frameX, pixels;
    Image[] images;

    void release() {
        images = null;
        pixels = null;
        dx = dy = rightTrim = frameWidth = frameX = null;
    }
}
