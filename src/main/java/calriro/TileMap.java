package calriro;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The stage's tile map. The .mp file holds big-endian ints: rows, cols, then for each cell, row by
 * row, its tile index in the tileset and 1 when it is a wall or 0 when it is not.
 */
public final class TileMap {

    Camera camera;
    int tileWidth;
    int tileHeight;
    int rows;
    int cols;
    /** Size in pixels. */
    int width;
    int height;
    private Image[] tiles;
    private int[][] cells;
    private boolean[][] walls;
    /** The cells in view, worked out by update. */
    private int firstRow;
    private int lastRow;
    private int firstCol;
    private int lastCol;

    /** A missing or short map file leaves the cells read so far and the rest empty. */
    public TileMap(String tilesetPath, int tileW, int tileH, String mapPath) {
        tileWidth = tileW;
        tileHeight = tileH;
        tiles = GraphicsUtil.loadFrames(tilesetPath, tileW, tileH);
        InputStream resource = getClass().getResourceAsStream(mapPath);
        DataInputStream stream = new DataInputStream(resource);
        try {
            rows = stream.readInt();
            cols = stream.readInt();
            width = cols * tileW;
            height = rows * tileH;
            cells = new int[rows][cols];
            walls = new boolean[rows][cols];
            for (int row = 0; row < rows; row++) {
                for (int col = 0; col < cols; col++) {
                    cells[row][col] = stream.readInt();
                    walls[row][col] = stream.readInt() != 0;
                }
            }
            stream.close();
        } catch (NullPointerException e) {
        } catch (IOException e) {
        }
    }

    public final void setCamera(Camera cam) {
        camera = cam;
    }

    public final boolean isWall(int row, int col) {
        return walls[row][col];
    }

    public final void update() {
        firstRow = Math.max(0, camera.y / tileHeight);
        lastRow = Math.min(rows - 1, (camera.y + camera.height) / tileHeight);
        firstCol = Math.max(0, camera.x / tileWidth);
        lastCol = Math.min(cols - 1, (camera.x + camera.width) / tileWidth);
    }

    /** Draws the cells in view; the HUD covers what reaches below the view. */
    public final void paint(Graphics g) {
        for (int row = firstRow; row <= lastRow; row++) {
            for (int col = firstCol; col <= lastCol; col++) {
                g.drawImage(tiles[cells[row][col]], col * tileWidth - camera.x, row * tileHeight - camera.y, 0);
            }
        }
    }
}
