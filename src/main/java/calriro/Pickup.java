package calriro;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A pickup lying on the map, x and y its centre. Type 1 repairs, 2 shields (wudi), 3 doubles the
 * exp of kills, 4 speeds the tank up and 5 lengthens its range.
 */
public final class Pickup {

    /** One 24x24 frame a type, type 1 first. */
    private static Image[] images;
    private byte type;
    boolean active;
    int x;
    int y;
    private TileMap map;
    private int screenX;
    private int screenY;

    public Pickup(byte type) {
        this.type = type;
    }

    public static boolean isValidType(byte type) {
        return type >= 1 && type <= 5;
    }

    public final void place(TileMap tileMap, int px, int py) {
        map = tileMap;
        x = px;
        y = py;
    }

    public final void init() {
        if (images == null) {
            images = GraphicsUtil.loadFrames("/item/items.png", 24, 24);
        }
        active = true;
        update();
    }

    public final void update() {
        screenX = x - map.camera.x;
        screenY = y - map.camera.y;
    }

    public final void paint(Graphics g) {
        if (active) {
            g.drawImage(images[type - 1], screenX - 12, screenY - 12, 0);
        }
    }

    public final void applyTo(OrangeTank player) {
        switch (type) {
            case 1:
                player.addHealth(100);
                break;
            case 2:
                player.setWudi(true);
                break;
            case 3:
                player.setDoubleExp(true);
                break;
            case 4:
                player.activateSpeedBoost(2);
                break;
            case 5:
                player.boostRange(50);
                break;
        }
    }

    public final void dispose() {
        active = false;
        map = null;
    }
}
