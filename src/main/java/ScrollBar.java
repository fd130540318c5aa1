/*
 * A positioned sprite: one frame of a tile set, drawn at x, y and shifted by that frame's offsets.
 * Its collision rectangle stays relative to the position, so moving never changes the box.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A sprite showing one frame of a tile set at a position, with a collision rectangle relative to
 * that position.
 */
class ScrollBar {
    TileSet tiles;
    int frame, width, height, x, y;
    int boxX, boxY, boxWidth, boxHeight;

    /**
     * The collision box covers the whole width and height until setCollisionRect narrows it.
     */
    ScrollBar(TileSet tiles, int width, int height) {
        this.tiles = tiles;
        this.width = width;
        this.height = height;
        setCollisionRect(0, 0, width, height);
    }

    void setFrame(int frame) {
        this.frame = frame;
    }

    void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    void setCollisionRect(int x, int y, int width, int height) {
        boxX = x;
        boxY = y;
        boxWidth = width;
        boxHeight = height;
    }

    /**
     * Both boxes are turned into screen rectangles, position plus offset, before the overlap test.
     */
    boolean collides(ScrollBar other) {
        int left = x + boxX;
        int top = y + boxY;
        int otherLeft = other.x + other.boxX;
        int otherTop = other.y + other.boxY;
        return Game.overlaps(left, top, left + boxWidth, top + boxHeight, otherLeft, otherTop, otherLeft + other.boxWidth, otherTop + other.boxHeight);
    }

    void paint(Graphics g) {
        g.drawImage(tiles.images[frame], x + tiles.dx[frame], y + tiles.dy[frame], Graphics.TOP | Graphics.LEFT);
    }

    /**
     * paint reads tiles, so it must not be called after release.
     */
    void release() {
        tiles = null;
    }
}
