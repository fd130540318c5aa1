/*
 * Draws a grid of tile images and paints only the cells that overlap a 128x144 view. The
 * constructor takes the tile images and per-tile pixel offsets from a TileSet and allocates one
 * byte per cell in row-major order. Callers fill cells and set offsetX and offsetY, the map's
 * position on screen, before calling paint.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap {
    int offsetX, offsetY;
    short[] tileDx, tileDy;
    Image[] tileImages;
    byte[] cells;		
    int mapHeight, mapWidth;
    int tileWidth, tileHeight;
    int pixelWidth, pixelHeight;

    public TileMap(int tileCol, int tileRow, TileSet ts, int tileW, int tileH) {
        tileImages = ts.images;
        tileDx = ts.dx;
        tileDy = ts.dy;
        mapWidth = tileCol;
        mapHeight = tileRow;
        cells = new byte[mapWidth * mapHeight];
        tileWidth = tileW;
        tileHeight = tileH;
        pixelWidth = tileWidth * mapWidth;
        pixelHeight = tileHeight * mapHeight;
    }

    public void release() {
        cells = null;
        tileDy = null;
        tileDx = null;
        tileImages = null;
    }

    public void paint(Graphics g) {
        int ox, oy;
        // Map pixel at the view's top-left corner, allowing for the graphics translation.
        ox = -offsetX - g.getTranslateX();
        oy = -offsetY - g.getTranslateY();
        int clipRight, clipBottom, x, y, col, row, offset;
        int startcol, endcol, startrow, endrow, tile;
        clipRight = ox + 128;
        clipBottom = oy + 144;
        // Columns and rows overlapping the view, clamped to the map: with 16-pixel tiles and ox
        // 40, the first column is 2 and the last is 167/16, column 10.
        startcol = (ox>0)?(ox/tileWidth):0;
        startrow = (oy>0)?(oy/tileHeight):0;
        endcol = (clipRight>pixelWidth)?(mapWidth-1):((clipRight-1)/tileWidth);
        endrow = (clipBottom>pixelHeight)?(mapHeight-1):((clipBottom-1)/tileHeight);

        offset = startrow * mapWidth;
        // Screen position of the first drawn tile.
        x = startcol * tileWidth + offsetX;
        y = startrow * tileHeight + offsetY;
        for (row = startrow; row <= endrow; row++) {
            int tileX = x;
            for (col = startcol; col <= endcol; col++) {
                // cell values are 1-based tile indices, 0 means empty
                if ((tile = cells[offset + col]) != 0) {
                    tile--;
                    // Each tile has its own pixel offsets.
                    g.drawImage(tileImages[tile], tileX+tileDx[tile], y+tileDy[tile], Graphics.TOP | Graphics.LEFT);
                }
                tileX += tileWidth;
            }
            offset += mapWidth;
            y += tileHeight;
        }
    }
}
