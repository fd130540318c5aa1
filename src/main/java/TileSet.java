import javax.microedition.lcdui.Image;

/**
 * Framed image data as GameScreen.readData decodes it: frame i is the columns if_[i] to
 * if_[i] + new_[i] - 1 of a strip byte_ pixels wide and cellHeight high, whose pixels int_ holds
 * as ARGB 4444 values. dx holds each frame's left trim and for_ its right trim; images and dy are
 * made from them by Clock.readTileSet.
 */
class TileSet {
    int cellWidth, cellHeight, byte_;
    short[] dx, dy, for_, new_, if_, int_;
    Image[] images;

    void release() {
        images = null;
        int_ = null;
        dx = dy = for_ = new_ = if_ = null;
    }
}
