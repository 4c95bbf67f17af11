package calriro;

/**
 * A box on the map. x and y are map pixels, screenX and screenY the same point in the view, worked
 * out by each subclass's update. Every object starts active; a bullet's type change clears it.
 */
public class Collidable {

    int x;
    int y;
    int width;
    int height;
    int screenX;
    int screenY;
    boolean active = true;
    boolean visible;
    TileMap map;

    /** Hands over the map the object lives on; its camera gives the view. */
    public final void load(TileMap tileMap) {
        map = tileMap;
    }

    public void setActive(boolean value) {
        active = value;
    }

    public final void setVisible(boolean value) {
        visible = value;
    }

    public final void setPosition(int px, int py) {
        x = px;
        y = py;
    }
}
