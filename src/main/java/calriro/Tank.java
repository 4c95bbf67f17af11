package calriro;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A tank on the map: x is its centre and y its bottom, in map pixels. Direction codes are -1 up,
 * -2 down, -3 left and -4 right; action 10 stands and 11 drives.
 *
 * The .sprite file holds big-endian ints: the frame width and height, then for each direction
 * (up, down, left, right) and in it each action (stand, drive) a frame count and that many frame
 * indices into the sheet.
 */
public class Tank {

    static final byte STAND = 10;
    static final byte DRIVE = 11;

    int x;
    int y;
    int width;
    int height;
    byte direction;
    private byte action;
    /** Cleared for the frame when another tank blocks this one. */
    boolean moving;
    boolean visible;
    int speed;
    int baseSpeed;
    int range;
    int baseRange;
    int power;
    int health;
    int maxHealth;
    /** The bullet type it fires, 1 to 4. */
    byte cannonType;
    int score;
    /** What killing it is worth. */
    int exp;
    Weapon weapon;
    TileMap map;
    /** Frames shown since the last frame change. */
    int counter;
    private byte level;
    private Bullet[] bullets;
    private Image[] frames;
    private int[][] sequences;
    private int frameIndex;
    private int boundsX;
    private int boundsY;
    private int boundsWidth;
    private int boundsHeight;

    protected Tank(String spritePath, String imagePath) {
        InputStream resource = getClass().getResourceAsStream(spritePath);
        DataInputStream stream = new DataInputStream(resource);
        try {
            width = stream.readInt();
            height = stream.readInt();
            sequences = new int[8][];
            for (int i = 0; i < sequences.length; i++) {
                sequences[i] = new int[stream.readInt()];
                for (int j = 0; j < sequences[i].length; j++) {
                    sequences[i][j] = stream.readInt();
                }
            }
            stream.close();
        } catch (NullPointerException e) {
        } catch (IOException e) {
        }
        frames = GraphicsUtil.loadFrames(imagePath, width, height);
        weapon = new Weapon(10, 3, 25);
        level = 10;
        direction = -1;
        action = STAND;
        visible = true;
    }

    public final int getFrameWidth() {
        return width;
    }

    public final int getFrameHeight() {
        return height;
    }

    public final void setMap(TileMap tileMap) {
        map = tileMap;
    }

    public final void setPosition(int px, int py) {
        x = px;
        y = py;
    }

    /** The rectangle the tank's x, y may not leave. */
    public final void setBounds(int bx, int by, int bw, int bh) {
        boundsX = bx;
        boundsY = by;
        boundsWidth = bw;
        boundsHeight = bh;
    }

    public final void setBullets(Bullet[] pool) {
        bullets = pool;
    }

    public final void setType(byte type) {
        cannonType = type;
    }

    public final void setDirection(byte dir) {
        direction = dir;
    }

    public final void setAction(byte act) {
        action = act;
    }

    public final void resetFrames() {
        frameIndex = 0;
        counter = 0;
    }

    /** Keeps nothing: the scene orders tanks and buildings itself. */
    public final void setDepth(byte value) {
    }

    public final void setLevel(byte value) {
        level = value;
    }

    public final void setActive(boolean value) {
        visible = value;
    }

    public final void setVisible(boolean value) {
        visible = value;
    }

    /** The damage each of its bullets does; a tank whose level is not set has level 10. */
    public final int getAttack() {
        return power * level;
    }

    public final boolean isDead() {
        return health <= 0;
    }

    /** A dead tank disappears. */
    public final void takeDamage(int amount) {
        health -= amount;
        if (health <= 0) {
            health = 0;
            visible = false;
        }
    }

    public void addHealth(int amount) {
        health = Math.min(health + amount, maxHealth);
    }

    /** A live door kills the tank whatever its health or shield. */
    public final void kill() {
        takeDamage(health);
    }

    /**
     * One frame of the tank: the weapon's wait, the track animation and, while it drives and is
     * not blocked, a step of speed pixels. Walls, the map edges and the bounds stop it.
     */
    public final void move() {
        weapon.update();
        int[] sequence = sequence();
        if (++counter >= 2) {
            counter = 0;
            frameIndex = (frameIndex + 1) % sequence.length;
        }
        if (!moving || action != DRIVE) {
            return;
        }
        int nx = x;
        int ny = y;
        switch (direction) {
            case -1:
                ny -= speed;
                break;
            case -2:
                ny += speed;
                break;
            case -3:
                nx -= speed;
                break;
            case -4:
                nx += speed;
                break;
        }
        if (canStand(nx, ny)) {
            x = nx;
            y = ny;
        } else {
            moving = false;
        }
    }

    private boolean canStand(int nx, int ny) {
        int left = nx - width / 2;
        int top = ny - height;
        int right = left + width - 1;
        int bottom = ny - 1;
        if (nx < boundsX || nx > boundsX + boundsWidth || ny < boundsY || ny > boundsY + boundsHeight
                || left < 0 || top < 0 || right >= map.width || bottom >= map.height) {
            return false;
        }
        for (int row = top / map.tileHeight; row <= bottom / map.tileHeight; row++) {
            for (int col = left / map.tileWidth; col <= right / map.tileWidth; col++) {
                if (map.isWall(row, col)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Fires the first idle bullet of its pool from the muzzle, when the weapon is ready. */
    public final void fire() {
        if (!weapon.isReady()) {
            return;
        }
        for (int i = 0; i < bullets.length; i++) {
            if (!bullets[i].active) {
                weapon.shoot();
                bullets[i].setType(cannonType);
                bullets[i].setDirection(direction);
                switch (direction) {
                    case -1:
                        bullets[i].setOffset(x, y - height);
                        break;
                    case -2:
                        bullets[i].setOffset(x, y);
                        break;
                    case -3:
                        bullets[i].setOffset(x - width / 2, y - height / 2);
                        break;
                    default:
                        bullets[i].setOffset(x + width / 2, y - height / 2);
                        break;
                }
                bullets[i].setOwner(this);
                bullets[i].setActive(true);
                return;
            }
        }
    }

    /** The frames of the current direction and action. */
    private int[] sequence() {
        return sequences[(-direction - 1) * 2 + action - STAND];
    }

    /** Draws the current frame with its bottom centre at the given screen point. */
    public final void drawAt(Graphics g, int sx, int sy) {
        int[] sequence = sequence();
        g.drawImage(frames[sequence[frameIndex % sequence.length]], sx - width / 2, sy - height, 0);
    }
}
