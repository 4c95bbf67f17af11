package calriro;

import javax.microedition.lcdui.Graphics;

/**
 * The battle view: x and y are its top-left corner in map pixels, width and height its size on
 * screen. It is kept inside the map given by setMap. The canvas also updates and paints it once
 * a frame; in menu mode it leaves the menus alone.
 */
public final class Camera {

    private static Camera instance;

    int x;
    int y;
    int width;
    int height;
    private TileMap map;
    private boolean menuMode;
    /** While frozen the view does not scroll. */
    private boolean frozen;
    private int shakeFrames;
    private int shakeX;
    private int shakeY;
    private int shakeOffsetX;
    private int shakeOffsetY;

    private Camera() {
    }

    public static Camera getInstance() {
        if (instance == null) {
            instance = new Camera();
        }
        return instance;
    }

    /** The view's top-left corner on screen stays at 0, 0: everything is drawn at map - view. */
    public final void setViewport(int left, int top, int viewWidth, int viewHeight) {
        width = viewWidth;
        height = viewHeight;
    }

    public final void setMap(TileMap tileMap) {
        map = tileMap;
        refresh();
    }

    public final void setPosition(int px, int py) {
        x = px;
        y = py;
        refresh();
    }

    public final void scroll(int dx, int dy) {
        if (!frozen) {
            setPosition(x + dx, y + dy);
        }
    }

    /** Moves the view back inside the map. */
    public final void refresh() {
        if (map == null) {
            return;
        }
        x = Math.max(0, Math.min(x, map.width - width));
        y = Math.max(0, Math.min(y, map.height - height));
    }

    public final void setFrozen(boolean value) {
        frozen = value;
    }

    public final void setMenuMode(boolean value) {
        menuMode = value;
    }

    /** Shakes the view for the given frames, dx and dy pixels to either side. */
    public final void shake(int frames, int dx, int dy) {
        shakeFrames = frames;
        shakeX = dx;
        shakeY = dy;
    }

    /** Runs the shake down one frame; the view is back in place when it ends. */
    public final void update() {
        if (menuMode || shakeFrames <= 0) {
            return;
        }
        shakeFrames--;
        x -= shakeOffsetX;
        y -= shakeOffsetY;
        int sign = shakeFrames % 2 == 0 ? 1 : -1;
        shakeOffsetX = shakeFrames > 0 ? sign * shakeX : 0;
        shakeOffsetY = shakeFrames > 0 ? sign * shakeY : 0;
        x += shakeOffsetX;
        y += shakeOffsetY;
    }

    /**
     * Sets no clip: the battle draws at map - view and its HUD covers the screen below the view,
     * while a clip left here would outlast the frame and cut the screens that keep their last
     * picture, such as the minimap.
     */
    public final void paint(Graphics g) {
    }
}
